/*
 * Lets the user edit the measured ECG intervals, axes, voltages and diagnosis text of an EcgEdit
 * passed in the intent extras under Config.EditEcgDiag. onCreate binds the fields, then loads the
 * object and fills them. Text watchers on RR and QT write those values straight into the object
 * and refill the read-only HR, QTcB and QTcF fields as the user types. The OK handler copies the
 * other fields into the same object, marks it diagnosed when text is present, and returns it as
 * the activity result before finishing.
 */
package com.bridalin.aecg.sampler.app.ecgview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.EcgEdit;

public class EditDiagActivity extends BaseActivity {

    /**
     * Shared by the watchers, UpdateValus and the OK handler; this same object is returned to the
     * caller.
     */
    EcgEdit ecgEdit;
    private EditText editTextDiag;
    private EditText editTextHR;
    private EditText editTextRR;
    private EditText editTextQRS;
    private EditText editTextPR;
    private EditText editTextQT;
    private EditText editTextQTcB;
    private EditText editTextQTcF;

    private EditText editTextPxis;
    private EditText editTextQRSaxis;
    private EditText editTextTaxis;

    private EditText editTextSV1;
    private EditText editTextRV5;
    private EditText editTextRV1;
    private EditText editTextSV5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_diag);
        setupToolbar();
        setTitle(R.string.frag_edit_diag_title);
        // Fields and watchers must exist before UpdateValus sets their text.
        init();

        Bundle bundle = getIntent().getExtras();
        ecgEdit = (EcgEdit) bundle.getSerializable(Config.EditEcgDiag);
        if(ecgEdit != null) UpdateValus();
    }

    private void init(){
        editTextDiag = findViewById(R.id.ActivityEditDiagEditTextDiag);

        editTextHR = findViewById(R.id.ActivityEditDiagEditTextHR);
        // Without a key listener the field cannot be typed into; HR is written only by the RR
        // watcher and UpdateValus.
        editTextHR.setKeyListener(null);

        editTextRR = findViewById(R.id.ActivityEditDiagEditTextRR);
        editTextQRS = findViewById(R.id.ActivityEditDiagEditTextQRS);
        editTextPR = findViewById(R.id.ActivityEditDiagEditTextPR);
        editTextQT = findViewById(R.id.ActivityEditDiagEditTextQT);
        editTextQTcB = findViewById(R.id.ActivityEditDiagEditTextQTcB);
        // QTcB and QTcF are likewise filled only from computed values.
        editTextQTcB.setKeyListener(null);
        editTextQTcF = findViewById(R.id.ActivityEditDiagEditTextQTcF);
        editTextQTcF.setKeyListener(null);

        editTextPxis = findViewById(R.id.ActivityEditDiagEditTextPaxis);
        editTextQRSaxis = findViewById(R.id.ActivityEditDiagEditTextQRSaxis);
        editTextTaxis = findViewById(R.id.ActivityEditDiagEditTextTaxis);

        editTextSV1 = findViewById(R.id.ActivityEditDiagEditTextSV1);
        editTextRV5 = findViewById(R.id.ActivityEditDiagEditTextRV5);
        editTextRV1 = findViewById(R.id.ActivityEditDiagEditTextRV1);
        editTextSV5 = findViewById(R.id.ActivityEditDiagEditTextSV5);

        //EditText if RR change auto calc HR
        editTextRR.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing RR sets msRR to 0 and blanks HR, but leaves the QTc fields as they
                // were.
                if (TextUtils.isEmpty(charSequence)) {
                    ecgEdit.msRR = 0;
                    editTextHR.setText("");
                } else {
                    // The typed RR is parsed as whole milliseconds straight into the object.
                    ecgEdit.msRR = Integer.valueOf(charSequence.toString());
                    // Only RR from 200 to 2000 ms updates HR, by integer division: RR 800 gives
                    // 60000 / 800 = 75 bpm, and RR 1000 gives 60. Outside that range HR keeps its
                    // previous text.
                    if (ecgEdit.msRR >= 200 && ecgEdit.msRR <= 2000) {
                        int hr = 60 * 1000 / ecgEdit.msRR;
                        editTextHR.setText(String.valueOf(hr));
                        // QT is re-read so the corrected values follow the new RR, but only when
                        // QT lies between 100 and 1000 ms.
                        String stringQT = editTextQT.getText().toString();
                        if (!TextUtils.isEmpty(stringQT)) {
                            ecgEdit.msQT = Integer.valueOf(stringQT);
                            if (ecgEdit.msQT >= 100 && ecgEdit.msQT <= 1000) {
                                editTextQTcB.setText(String.valueOf(ecgEdit.QTcB()));
                                editTextQTcF.setText(String.valueOf(ecgEdit.QTcF()));
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editTextQT.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing QT sets msQT to 0 and clears both corrected values. An empty RR field
                // counts as 0 and fails the range check, so QTc is left unchanged.
                if (TextUtils.isEmpty(charSequence)) {
                    ecgEdit.msQT = 0;
                    editTextQTcB.setText("");
                    editTextQTcF.setText("");
                } else {
                    ecgEdit.msRR = Integer.valueOf(validateStrig(editTextRR.getText().toString()));
                    ecgEdit.msQT = Integer.valueOf(charSequence.toString());
                    // Both values must be in range; otherwise QTcB and QTcF keep their previous
                    // text.
                    if (ecgEdit.msRR >= 200 && ecgEdit.msRR <= 2000 && ecgEdit.msQT >= 100 && ecgEdit.msQT <= 1000) {
                        editTextQTcB.setText(String.valueOf(ecgEdit.QTcB()));
                        editTextQTcF.setText(String.valueOf(ecgEdit.QTcF()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable){
            }
        });
    }

    /**
     * Fills the fields from ecgEdit. An msRR of 0 or less counts as no measurement and blanks
     * every numeric field.
     */
    private void UpdateValus(){
        if(ecgEdit.msRR >0) {
            int hr = ecgEdit.bpmHR();
            // The corrected values are taken before any setText. Setting the RR and QT text fires
            // the watchers, which overwrite msRR and msQT from the field text.
            int qtcB = ecgEdit.QTcB();
            int qtcF = ecgEdit.QTcF();
            if(hr > 0) editTextHR.setText(String.valueOf(hr));
            else editTextHR.setText("");
            editTextRR.setText(String.valueOf(ecgEdit.msRR));
            if(ecgEdit.msQRS > 0) editTextQRS.setText(String.valueOf(ecgEdit.msQRS));
            else editTextQRS.setText("");
            editTextPR.setText(String.valueOf(ecgEdit.msPR));
            // A QT under 100 ms is shown blank. Clearing the QT field fires its watcher, which
            // sets msQT to 0.
            if(ecgEdit.msQT >= 100) {
                editTextQT.setText(String.valueOf(ecgEdit.msQT));
                editTextQTcB.setText(String.valueOf(qtcB));
                editTextQTcF.setText(String.valueOf(qtcF));
            } else {
                editTextQT.setText("");
                editTextQTcB.setText("");
                editTextQTcF.setText("");
            }
            editTextPxis.setText(String.valueOf(ecgEdit.Paxis));
            editTextQRSaxis.setText(String.valueOf(ecgEdit.QRSaxis));
            editTextTaxis.setText(String.valueOf(ecgEdit.Taxis));

            //mV
            editTextSV1.setText(String.valueOf(ecgEdit.mvSV1));
            editTextRV5.setText(String.valueOf(ecgEdit.mvRV5));
            editTextRV1.setText(String.valueOf(ecgEdit.mvRV1));
            editTextSV5.setText(String.valueOf(ecgEdit.mvSV5));
        } else {
            // Clearing RR here also fires its watcher, so msRR becomes 0 even if it was negative.
            editTextHR.setText("");
            editTextRR.setText("");
            editTextQRS.setText("");
            editTextPR.setText("");
            editTextQT.setText("");
            editTextQTcB.setText("");
            editTextQTcF.setText("");
            editTextPxis.setText("");
            editTextQRSaxis.setText("");
            editTextTaxis.setText("");
            editTextSV1.setText("");
            editTextRV5.setText("");
            editTextRV1.setText("");
            editTextSV5.setText("");
        }
        // The diagnosis text is restored in both branches.
        editTextDiag.setText(ecgEdit.result);
    }

    /**
     * Maps a field without digits (empty, or a lone sign or point) to "0" so the numeric parse
     * yields 0 instead of failing.
     */
    private String validateStrig(String string){
        // For example "-" and "." become "0", while "-12" and "1.5" are returned unchanged.
        if(TextUtils.isEmpty(string.replaceAll("[-.]", ""))) return "0";
        else return string;
    }

    /**
     * HR, RR and QT are not read here, because the watchers already wrote msRR and msQT (0 once
     * cleared).
     */
    public void buttonOK_onClick(View view){
        // Blank fields are stored as 0.
        ecgEdit.msQRS = Integer.valueOf(validateStrig(editTextQRS.getText().toString()));
        ecgEdit.msPR = Integer.valueOf(validateStrig(editTextPR.getText().toString()));
        ecgEdit.Paxis = Integer.valueOf(validateStrig(editTextPxis.getText().toString()));
        ecgEdit.QRSaxis = Integer.valueOf(validateStrig(editTextQRSaxis.getText().toString()));
        ecgEdit.Taxis = Integer.valueOf(validateStrig(editTextTaxis.getText().toString()));
        ecgEdit.mvRV5 = Float.valueOf(validateStrig(editTextRV5.getText().toString()));
        ecgEdit.mvSV1 = Float.valueOf(validateStrig(editTextSV1.getText().toString()));
        ecgEdit.mvSV5 = Float.valueOf(validateStrig(editTextSV5.getText().toString()));
        ecgEdit.mvRV1 = Float.valueOf(validateStrig(editTextRV1.getText().toString()));
        ecgEdit.result = editTextDiag.getText().toString();
        // diagnosed is 1 exactly when the diagnosis text is non-empty.
        if(TextUtils.isEmpty(ecgEdit.result)) ecgEdit.diagnosed = 0;
        else ecgEdit.diagnosed = 1;

        Bundle bundle = new Bundle();
        bundle.putSerializable(Config.EditEcgDiag, ecgEdit);
        Intent intent = new Intent();
        intent.putExtras(bundle);

        // The caller receives the edited object in the result intent under the same key it was
        // passed in with.
        setResult(Activity.RESULT_OK, intent);

        // The soft keyboard is hidden only when a view has focus, because its window token is
        // needed.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        finish();
    }

}
