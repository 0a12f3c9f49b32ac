/*
 * Shows an AlertDialog of editable ECG measurement fields and a diagnosis, filled from one shared
 * EcgEdit object and written back to it. init finds the views and attaches watchers to the RR and
 * QT fields. As the user types, those watchers store msRR and msQT in ecgEdit and refresh the
 * read-only HR and QTc fields. UpdateValus then fills every field. The OK button parses the
 * remaining fields into ecgEdit, sets the diagnosed flag and hands the object to the host
 * activity, while Cancel only dismisses. The object is saved in and restored from the instance
 * state under Config.EditEcgDiag.
 */
package com.bridalin.aecg.sampler.app.ecgview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.EcgEdit;

/**
 * Dialog for editing ECG measurements and the diagnosis text. setEcgEdit must be called before it
 * is shown, because onCreateDialog reads ecgEdit right away (a dialog re-created by the system
 * takes it back from its saved state), and the host activity must implement
 * EcgDiagResultsListener.
 */
public class EditDiagFragment extends DialogFragment {

    /**
     * Shared state: the watchers, UpdateValus and the OK button all read and write this one
     * object, and the listener receives this same instance. The watchers write msRR and msQT
     * immediately, so those two values change in the object even if the dialog is then cancelled.
     */
    EcgEdit ecgEdit;

    //view
    private EditText editTextDiag;
    private EditText editTextHR;
    private EditText editTextRR;
    private EditText editTextQRS;
    private EditText editTextPR;
    private EditText editTextQTcB;
    private EditText editTextQTcF;
    private EditText editTextQT;
    private EditText editTextPxis;
    private EditText editTextQRSaxis;
    private EditText editTextTaxis;
    private EditText editTextSV1;
    private EditText editTextRV5;
    private EditText editTextRV1;
    private EditText editTextSV5;

    public interface EcgDiagResultsListener {
        public void onConfirmEcgDiagResults(EcgEdit ecgEdit, boolean isNeedSave);
    }

    public void setEcgEdit(EcgEdit ecgEdit) {
        this.ecgEdit = ecgEdit;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the object saved by onSaveInstanceState under the same key, so a re-created
        // dialog gets its data without setEcgEdit being called again.
        if (savedInstanceState != null) ecgEdit = (EcgEdit) savedInstanceState.getSerializable(Config.EditEcgDiag);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflate = getActivity().getLayoutInflater();
        View view = inflate.inflate(R.layout.fragment_edit_diag, null);
        // init must come first: UpdateValus writes into the views it finds, and because the
        // watchers are already attached, UpdateValus's setText calls on RR and QT also run them.
        init(view);
        UpdateValus();
        builder.setTitle(R.string.frag_edit_diag_title);

        builder.setView(view)
                // 添加按钮
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Empty fields, or a lone sign or point, are saved as 0. msRR and msQT
                        // are not read here; the watchers have already stored them (0 once
                        // cleared).
                        ecgEdit.msQRS = Integer.valueOf(validateStrig(editTextQRS.getText().toString()));
                        ecgEdit.msPR = Integer.valueOf(validateStrig(editTextPR.getText().toString()));
                        ecgEdit.Paxis = Integer.valueOf(validateStrig(editTextPxis.getText().toString()));
                        ecgEdit.QRSaxis = Integer.valueOf(validateStrig(editTextQRSaxis.getText().toString()));
                        ecgEdit.Taxis = Integer.valueOf(validateStrig(editTextTaxis.getText().toString()));
                        // The float fields accept a sign and a point: "-.5" keeps a digit, passes
                        // validateStrig unchanged and parses to -0.5.
                        ecgEdit.mvRV5 = Float.valueOf(validateStrig(editTextRV5.getText().toString()));
                        ecgEdit.mvSV1 = Float.valueOf(validateStrig(editTextSV1.getText().toString()));
                        ecgEdit.mvSV5 = Float.valueOf(validateStrig(editTextSV5.getText().toString()));
                        ecgEdit.mvRV1 = Float.valueOf(validateStrig(editTextRV1.getText().toString()));

                        ecgEdit.result = editTextDiag.getText().toString();
                        // Any non-empty text, even only spaces, marks the record as diagnosed (1);
                        // clearing the text sets it back to 0.
                        if (!TextUtils.isEmpty(ecgEdit.result)) {
                            ecgEdit.diagnosed = 1;
                        } else
                            ecgEdit.diagnosed = 0;

                        // The cast relies on the host activity implementing the listener.
                        // isNeedSave is always true from this dialog, and Cancel never calls the
                        // listener.
                        EcgDiagResultsListener listener = (EcgDiagResultsListener) getActivity();
                        listener.onConfirmEcgDiagResults(ecgEdit, true);
                        if (dialog != null)
                            dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only values already in ecgEdit are saved: msRR and msQT follow the watchers, while the
        // other fields reach the object only when OK is pressed.
        outState.putSerializable(Config.EditEcgDiag, ecgEdit);
    }

    /**
     * Null, empty or digitless input (a lone sign or point) becomes "0" so valueOf can parse it.
     */
    private String validateStrig(String value) {
        // Examples: "-", "." and "-." strip to "" and give "0", while "12" and "-.5" still contain
        // a digit and are returned unchanged.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.replaceAll("[-.]", "")))
            return "0";
        else
            return value;
    }

    private void init(View view) {
        editTextDiag = view.findViewById(R.id.fragmentEditDiagEditTextDiag);
        editTextHR = view.findViewById(R.id.fragEditDiagEditTextHR);
        // HR, QTcB and QTcF lose their key listener so they cannot be typed into; they are filled
        // only by the watchers and UpdateValus.
        editTextHR.setKeyListener(null);
        editTextRR = view.findViewById(R.id.fragEditDiagEditTextRR);
        editTextQRS = view.findViewById(R.id.fragEditDiagEditTextQRS);
        editTextPR = view.findViewById(R.id.fragEditDiagEditTextPR);
        editTextQT = view.findViewById(R.id.fragEditDiagEditTextQT);
        editTextQTcB = view.findViewById(R.id.fragEditDiagEditTextQTcB);
        editTextQTcB.setKeyListener(null);
        editTextQTcF = view.findViewById(R.id.fragEditDiagEditTextQTcF);
        editTextQTcF.setKeyListener(null);
        editTextPxis = view.findViewById(R.id.fragEditDiagEditTextPaxis);
        editTextQRSaxis = view.findViewById(R.id.fragEditDiagEditTextQRSaxis);
        editTextTaxis = view.findViewById(R.id.fragEditDiagEditTextTaxis);
        editTextSV1 = view.findViewById(R.id.fragEditDiagEditTextSV1);
        editTextRV5 = view.findViewById(R.id.fragEditDiagEditTextRV5);
        editTextRV1 = view.findViewById(R.id.fragEditDiagEditTextRV1);
        editTextSV5 = view.findViewById(R.id.fragEditDiagEditTextSV5);


        // Each change to RR is stored in msRR at once, also when it lies outside the accepted
        // range.
        editTextRR.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    ecgEdit.msRR = 0;
                    editTextHR.setText("");
                } else {
                    ecgEdit.msRR = Integer.valueOf(s.toString());

                    // HR and QTc are refreshed only for RR in 200..2000 ms and otherwise keep
                    // their previous text. Typing 8, 80 and then 800 leaves HR unchanged until 800
                    // gives 75.
                    if (ecgEdit.msRR >= 200 && ecgEdit.msRR <= 2000) {

                        // Integer division truncates: 700 ms gives 85 rather than 85.7. The range
                        // check keeps the divisor from being 0.
                        int hr = 60000 / ecgEdit.msRR;

                        editTextHR.setText(String.valueOf(hr));

                        // QTc depends on both intervals, so a new RR also re-reads QT from its
                        // field and refreshes QTcB and QTcF when QT is in 100..1000.
                        String value = editTextQT.getText().toString();
                        if (!TextUtils.isEmpty(value)) {
                            ecgEdit.msQT = Integer.valueOf(value);
                            if (ecgEdit.msQT >= 100 && ecgEdit.msQT <= 1000) {
                                editTextQTcB.setText(String.valueOf(ecgEdit.QTcB()));
                                editTextQTcF.setText(String.valueOf(ecgEdit.QTcF()));
                            }
                        }

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editTextQT.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    // Clearing QT blanks both QTc fields but leaves HR, which depends only on RR.
                    ecgEdit.msQT = 0;
                    editTextQTcB.setText("");
                    editTextQTcF.setText("");
                } else {
                    // RR is re-read from its own field rather than taken from msRR, which keeps
                    // the two in step.
                    String value = editTextRR.getText().toString();
                    // an empty RR field counts as 0, which fails the range check below
                    ecgEdit.msRR = TextUtils.isEmpty(value) ? 0 : Integer.valueOf(value);
                    ecgEdit.msQT = Integer.valueOf(s.toString());
                    // QTc is shown only when RR is in 200..2000 ms and QT is in 100..1000 ms.
                    // Otherwise the QTc fields keep their old text.
                    if (ecgEdit.msRR >= 200 && ecgEdit.msRR <= 2000 && ecgEdit.msQT >= 100 && ecgEdit.msQT <= 1000) {

                        editTextQTcB.setText(String.valueOf(ecgEdit.QTcB()));
                        editTextQTcF.setText(String.valueOf(ecgEdit.QTcF()));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Fills every field from ecgEdit. Setting the RR and QT text runs the watchers from init,
     * which overwrite msRR and msQT with the parsed text. A QT below 100 is shown empty, and the
     * watcher then sets msQT to 0.
     */
    private void UpdateValus() {
        // With no RR, RR, HR and QTc are left empty; the other measurements are shown when set.
        if (ecgEdit.msRR > 0) {
            // Computed before any setText, so these come from the values on entry, not from what
            // the watchers write during the fill.
            int hr = ecgEdit.bpmHR();
            int qtcb = ecgEdit.QTcB();
            int qtcf = ecgEdit.QTcF();
            // HR stays blank when bpmHR gives 0 or less.
            if (hr > 0)
                editTextHR.setText(String.valueOf(hr));
            else
                editTextHR.setText("");

            editTextRR.setText(String.valueOf(ecgEdit.msRR));
            if (ecgEdit.msQRS > 0)
                editTextQRS.setText(String.valueOf(ecgEdit.msQRS));
            else
                editTextQRS.setText("");
            // In this branch PR, the axes and the voltages are shown even when 0, with floats as
            // "0.0". The else branch leaves zeros blank instead.
            editTextPR.setText(String.valueOf(ecgEdit.msPR));
            if (ecgEdit.msQT >= 100) {
                editTextQT.setText(String.valueOf(ecgEdit.msQT));
                // These overwrite whatever QTc text the QT watcher has just set with the values
                // computed on entry.
                editTextQTcB.setText(String.valueOf(qtcb));
                editTextQTcF.setText(String.valueOf(qtcf));
            } else {
                editTextQT.setText("");
                editTextQTcB.setText("");
                editTextQTcF.setText("");
            }

            editTextPxis.setText(String.valueOf(ecgEdit.Paxis));
            editTextQRSaxis.setText(String.valueOf(ecgEdit.QRSaxis));
            editTextTaxis.setText(String.valueOf(ecgEdit.Taxis));
            editTextSV1.setText(String.valueOf(ecgEdit.mvSV1));
            editTextRV5.setText(String.valueOf(ecgEdit.mvRV5));
            editTextRV1.setText(String.valueOf(ecgEdit.mvRV1));
            editTextSV5.setText(String.valueOf(ecgEdit.mvSV5));

        } else {
            // Without a positive RR, zeros show as empty fields. On OK, validateStrig turns those
            // blanks back into 0, so unchanged values survive a confirm.
            editTextHR.setText("");
            editTextRR.setText("");
            editTextQRS.setText(ecgEdit.msQRS > 0 ? String.valueOf(ecgEdit.msQRS) : "");
            editTextPR.setText(ecgEdit.msPR != 0 ? String.valueOf(ecgEdit.msPR) : "");
            editTextQT.setText(ecgEdit.msQT >= 100 ? String.valueOf(ecgEdit.msQT) : "");
            editTextQTcB.setText("");
            editTextQTcF.setText("");
            editTextPxis.setText(ecgEdit.Paxis != 0 ? String.valueOf(ecgEdit.Paxis) : "");
            editTextQRSaxis.setText(ecgEdit.QRSaxis != 0 ? String.valueOf(ecgEdit.QRSaxis) : "");
            editTextTaxis.setText(ecgEdit.Taxis != 0 ? String.valueOf(ecgEdit.Taxis) : "");
            editTextSV1.setText(ecgEdit.mvSV1 != 0 ? String.valueOf(ecgEdit.mvSV1) : "");
            editTextRV5.setText(ecgEdit.mvRV5 != 0 ? String.valueOf(ecgEdit.mvRV5) : "");
            editTextRV1.setText(ecgEdit.mvRV1 != 0 ? String.valueOf(ecgEdit.mvRV1) : "");
            editTextSV5.setText(ecgEdit.mvSV5 != 0 ? String.valueOf(ecgEdit.mvSV5) : "");
        }
        editTextDiag.setText(ecgEdit.result);
    }

}
