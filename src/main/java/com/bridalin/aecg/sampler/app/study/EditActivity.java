/*
 * Edits the patient and request details of one stored ECG record and returns the updated record to
 * the caller as the "ecg" result extra. onCreate loads the record by the UUID passed as "id",
 * fills the form and wires the listeners. The age field, the year/day radio buttons and the
 * date-of-birth picker keep age and birth date in step through the shared curDate, mDate and
 * dobChanged fields. A query box, filled by hand or by the barcode scanner, asks ExamInfoListBLL
 * for exam requests, and the answer arrives through onLoading, onSuccess and onFail. A single
 * result fills the form, while several open a picker dialog whose choice is inserted as a new
 * record. Saving validates the name and age, writes the form back into the record and updates it
 * through EcgBLL.
 */
package com.bridalin.aecg.sampler.app.study;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bridalin.aecg.sampler.app.DatePickerFragment;
import com.bridalin.aecg.sampler.app.DefAppExecutors;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.barcode.BarcodeScannerActivity;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.bll.ExamInfoListBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.InputFilterMinMax;
import com.bridalin.aecg.sampler.common.Utils;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * todo 把类变量按功能集中放置
 */
public class EditActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerFragment.DatePickerListener, com.bridalin.aecg.sampler.bll.Callback<List<ExamInfo>>, ExamInfoListDialog.OnExamSelected {

    /**
     * Request code for the scanner activity result. It shares the value 1 with the camera
     * permission code, which works because activity results and permission results arrive through
     * separate callbacks.
     */
    private static final int RqCode_Scan = 1;
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private EditText editTextQuery;
    private EditText editTextPatientName;
    private EditText editTextAge;
    private EditText editTextInpatientNo;
    private EditText editTextOutpatientNo;
    private EditText editTextPatientId;
    private EditText editTextBedNo;
    private EditText editTextApplyNo;
    private EditText editTextApplyDept;
    private EditText editTextApplyDoctor;
    private EditText editTextClinicDiag;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private RadioButton radioUnknown;
    private RadioButton radioYear;
    private RadioButton radioDay;
    private EditText editTextQueryPrefix;
    private CheckBox chkBoxQueryFrefix;
    private Button buttonQuery;
    private ImageButton imageButtonScan;
    private RelativeLayout layoutProgress;
    private SharedPreferences sharedPreferences;
    /**
     * Record being edited. loadData loads it, and buttonSave_onClick writes the form back into it.
     */
    private Ecg ecg;
    private AlertDialog alertDialogValidate;
    private EcgBLL ecgBLL = new EcgBLL(this);
    private CheckBox chkPatirntPM;
    private String msg1;
    private String msg2;
    private String msg3;
    private String msg7;
    //  检测数据是否测试演示数据
    private boolean isDemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the default locale to the resources before setContentView, so the layout and the
        // strings read below resolve with it.
        loadLocale();

        setContentView(R.layout.activity_edit);

        // 加载替换资源字符串
        loadResource();
        editTextQuery = findViewById(R.id.editActivityEditTextQuery);
        editTextPatientName = findViewById(R.id.editActivityEditTextPatientName);
        editTextAge = findViewById(R.id.editActivityEditTextAge);
        editTextInpatientNo = findViewById(R.id.editActivityEditTextInpatientNo);
        editTextOutpatientNo = findViewById(R.id.editActivityEditTextOutpatientNo);
        editTextPatientId = findViewById(R.id.editActivityEditTextPatientId);
        editTextBedNo = findViewById(R.id.editActivityEditTextBedNo);
        editTextApplyNo = findViewById(R.id.editActivityEditTextRecordNo);
        editTextApplyDept = findViewById(R.id.editActivityEditTextApplyDept);
        editTextApplyDoctor = findViewById(R.id.editActivityEditTextApplyDoctor);
        editTextClinicDiag = findViewById(R.id.editActivityEditTextClinicDiag);
        radioMale = findViewById(R.id.editActivityRadioMale);
        radioFemale = findViewById(R.id.editActivityRadioFemale);
        radioUnknown = findViewById(R.id.editActivityRadioUnknown);
        radioYear = findViewById(R.id.editActivityRadioYear);
        radioDay = findViewById(R.id.editActivityRadioDay);
        chkBoxQueryFrefix = findViewById(R.id.editActivityCheckboxQueryPrefix);
        editTextQueryPrefix = findViewById(R.id.editActivityEditTextQueryPrefix);
        chkBoxQueryFrefix.setOnCheckedChangeListener(this);
        buttonQuery = findViewById(R.id.editActivityButtonQuery);
        imageButtonScan = findViewById(R.id.editActivityImageButtonScan);
        buttonQuery.setOnClickListener(this);
        imageButtonScan.setOnClickListener(this);
        radioYear.setOnClickListener(this);
        radioDay.setOnClickListener(this);
        layoutProgress = findViewById(R.id.editActivityLayoutProgress);
        textViewDOB = findViewById(R.id.editActivityTextViewPatientDOB);
        chkPatirntPM = findViewById(R.id.editActivityCheckBoxPM);

        // The dialog's title, message and button come from msg1 to msg3, so this must run after
        // loadResource.
        initDialogValidate();
        // loadData needs the views found above, and isDemo can only be computed after loadData has
        // loaded ecg.
        loadData();
        isDemo = ecgBLL.isDemo(ecg);
        textViewDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                // The picker opens on the current birth date, and the chosen date comes back
                // through onDatePicker.
                DatePickerFragment dialog = DatePickerFragment.newInstance(mDate);
                dialog.setImplistener(true);
                dialog.show(fragmentManager, "patient.dob");
            }
        });
        // The watcher is attached only after loadData has set the stored age, so loading does not
        // replace the stored birth date with one computed from the age.
        editTextAge.addTextChangedListener(ageWatcher);
    }

    /**
     * Caches the strings used by the validation dialog, the query error toast and the demo name
     * suffix.
     */
    void loadResource() {
        msg1 = getString(R.string.activity_edit_msg1);
        msg2 = getString(R.string.activity_edit_msg2);
        msg3 = getString(R.string.activity_edit_msg3);
        msg7 = getString(R.string.activity_edit_msg7);
        demo = getString(R.string.activity_sample_tv_demo);
    }

    private void loadLocale() {
        // todo 最终都是执行到这里，使用当前系统默认语言设置便可
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, dm);
    }

    /**
     * Builds the validation-failure dialog. Its single button has an empty handler and simply
     * closes it.
     */
    private void initDialogValidate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg1);
        builder.setMessage(msg2);
        builder.setPositiveButton(msg3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogValidate = builder.create();
    }

    /**
     * Copies the record whose UUID is under "id" in the intent extras into the form. Age unit "y"
     * selects years with an input range of 0–150, and any other unit selects days with 0–730.
     * curDate becomes the record date, or now when there is none, and is the reference for every
     * age/birth-date conversion. mDate falls back to curDate when no birth date is stored.
     * fillExamInfo also calls this to restore the stored values.
     */
    private void loadData() {
        Bundle argumentBundle = this.getIntent().getExtras();
        UUID ecgId = (UUID) argumentBundle.get("id");
        ecg = ecgBLL.getById(ecgId, 0, false);
        editTextPatientName.setText(ecg.patientName);
        if (ecg.gender == 1)
            radioMale.setChecked(true);
        else if (ecg.gender == 0)
            radioFemale.setChecked(true);
        else
            radioUnknown.setChecked(true);
        editTextAge.setText(String.valueOf(ecg.age));
        if(ecg.ageUnit.equals("y")){
            radioYear.setChecked(true);
            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0","150")});
        }else {
            radioDay.setChecked(true);
            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "730")});
        }
        editTextInpatientNo.setText(ecg.inPatientNo);
        editTextOutpatientNo.setText(ecg.outPatientNo);
        editTextPatientId.setText(ecg.patientId);
        editTextBedNo.setText(ecg.bedNo);
        editTextApplyNo.setText(ecg.applyNo);
        editTextApplyDept.setText(ecg.applyDept);
        editTextApplyDoctor.setText(ecg.applyDoctor);
        editTextClinicDiag.setText(ecg.clinicDiag);
        if (ecg.recordDate != null) {
            curDate = ecg.recordDate;
        } else
            curDate = new Date();

        if (ecg.patientDob != null) {
            mDate = ecg.patientDob;
        } else
            mDate = curDate;

        textViewDOB.setText(dateFormat.format(mDate));

        chkPatirntPM.setChecked(ecg.extPaceMaker.equals("1"));

        sharedPreferences = getSharedPreferences(Config.SharedPreferencesName,
                Context.MODE_PRIVATE);
        isFtpServer = sharedPreferences.getBoolean(Config.IsFtpServer, false);
        String username = sharedPreferences.getString(Config.Username, null);
        // The query controls are hidden when no username is stored or FTP server mode is on.
        // INVISIBLE keeps their layout space, so the rest of the form does not shift.
        if (TextUtils.isEmpty(username) || isFtpServer) {
            this.findViewById(R.id.editActivityTextViewQuery).setVisibility(View.INVISIBLE);
            editTextQuery.setVisibility(View.INVISIBLE);
            buttonQuery.setVisibility(View.INVISIBLE);
            imageButtonScan.setVisibility(View.INVISIBLE);
            chkBoxQueryFrefix.setVisibility(View.INVISIBLE);
            editTextQueryPrefix.setVisibility(View.INVISIBLE);
        }

        String prefix = sharedPreferences.getString(Config.QueryFrefix, "");

        boolean addPrefix = sharedPreferences.getBoolean(Config.QueryFrefixAdd, false);
        editTextQueryPrefix.setText(prefix);
        chkBoxQueryFrefix.setChecked(addPrefix);
        // With the prefix option ticked and a non-empty prefix, the query box starts with the
        // prefix and the cursor after it, so the user only types the rest.
        if (addPrefix
                && !prefix.equals("")) {
            editTextQuery.setText(prefix);
            queryCursorToEnd();
        }
    }

    /**
     * EditText text is an Editable, which extends Spannable, so the cursor is moved after the last
     * character.
     */
    private void queryCursorToEnd() {
        Editable etext = editTextQuery.getText();
        if (etext instanceof Spannable) {
            Spannable spanText = (Spannable) etext;
            Selection.setSelection(spanText, etext.length());
        }
    }

    /**
     * Reacts only when the prefix box becomes ticked. Example: prefix "ZY" and query "123" give
     * "ZY123", while "ZY123" stays as it is, so ticking again does not double the prefix. With an
     * empty prefix every text already starts with it, so only an empty query is rewritten, to
     * itself.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked)
            return;
        String content = editTextQuery.getText().toString();
        String mpreFix = editTextQueryPrefix.getText().toString();
        if (content.equals("")
                || !content.startsWith(mpreFix)) {
            editTextQuery.setText(mpreFix + content);
            queryCursorToEnd();
        }

    }

    /**
     * Saves the prefix text and tick state so that loadData restores them next time. commit writes
     * synchronously, before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        String prefix = editTextQueryPrefix.getText().toString();
        boolean add = chkBoxQueryFrefix.isChecked();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Config.QueryFrefixAdd, add);
        editor.putString(Config.QueryFrefix, prefix);
        editor.commit();
        super.onDestroy();
    }

    /**
     * When validation fails, shows the dialog and keeps the form open. Otherwise copies every
     * field back into ecg, updates it through EcgBLL and returns it as the "ecg" extra with
     * RESULT_OK.
     */
    public void buttonSave_onClick(View arg) throws IOException {
        if (!validate()) {
            if (alertDialogValidate == null)
                initDialogValidate();
            alertDialogValidate.show();
            return;
        }

        ecg.patientName = editTextPatientName.getText().toString();
        // For demo data the demo label is appended in brackets, so a name N becomes "N[label]". A
        // name that already contains the label is left as it is, so repeated saves do not stack
        // the suffix.
        if(isDemo)
        {
            String patientName = ecg.patientName;
            if (patientName.contains(demo)) {
                //不添加后缀
            } else {
                // 添加后缀
                ecg.patientName = patientName + "[" + demo + "]";
            }
        }
        if (radioMale.isChecked())
            ecg.gender = 1;
        else if (radioFemale.isChecked())
            ecg.gender = 0;
        else
            ecg.gender = -1;
        // This parse cannot fail here, because validate has already parsed the same text.
        ecg.age = Integer.valueOf(editTextAge.getText().toString());
        if (radioYear.isChecked())
            ecg.ageUnit = "y";
        else
            ecg.ageUnit = "d";
        ecg.inPatientNo = editTextInpatientNo.getText().toString();
        ecg.outPatientNo = editTextOutpatientNo.getText().toString();
        ecg.patientId = editTextPatientId.getText().toString();
        ecg.bedNo = editTextBedNo.getText().toString();
        ecg.applyNo = editTextApplyNo.getText().toString();
        ecg.applyDept = editTextApplyDept.getText().toString();
        ecg.applyDoctor = editTextApplyDoctor.getText().toString();
        ecg.clinicDiag = editTextClinicDiag.getText().toString();
        //增加=clinicDiag|applyNo
        StringBuilder stringBuilder = new StringBuilder();
        // addtion joins diagnosis and apply number with "|". For example, "chest pain" and "A100"
        // give "chest pain|A100". Without an apply number it is cleared.
        if (!TextUtils.isEmpty(ecg.applyNo)) {
            ecg.addtion = stringBuilder.append(ecg.clinicDiag).append("|").append(ecg.applyNo).toString();
        } else {
            ecg.addtion = "";
        }
        // mDate holds the birth date last set by the picker, the age watcher or the unit buttons.
        ecg.patientDob = mDate;

        ecg.extPaceMaker = chkPatirntPM.isChecked() ? "1" : "0";

        ecgBLL.update(ecg);

        Intent i = new Intent();
        i.putExtra("ecg", ecg);
        setResult(RESULT_OK, i);
        finish();
    }

    public void buttonCancel_onClick(View arg0) {
        finish();
    }

    /**
     * Dispatches the query button, the scan button and the two age-unit radio buttons. The radios
     * are listened to by click, so the setChecked calls elsewhere do not come through here.
     */
    @Override
    public void onClick(View view) {
        // == edittextbuttton 查询
        if (view.getId() == R.id.editActivityButtonQuery) {
            String queryId = editTextQuery.getEditableText().toString();
            // An empty query box starts no query.
            if (!TextUtils.isEmpty(queryId)) {
                query(editTextQuery.getText().toString());
            }
            // == edittextbuttton扫描
        } else if (view.getId() == R.id.editActivityImageButtonScan) {
            launchBarcodeScannerActivity(view);
        } else if (view.getId() == R.id.editActivityRadioYear) {
            // Switching to years sets the 0–150 limit. An existing age above 150, possible after
            // entering days, is cleared and the birth date is computed from 0. Clearing the text
            // fires the watcher with an empty string, which leaves mDate alone, so the date set
            // just below stands.
            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0","150")});
            String age = editTextAge.getText().toString();
            if (!TextUtils.isEmpty(age)) {
                int hosAge = Integer.valueOf(age);
                if (hosAge > 150)
                    editTextAge.setText("");
                hosAge = hosAge > 150 ? 0 : hosAge;
                mDate = Utils.getDOB(curDate, hosAge);
                textViewDOB.setText(dateFormat.format(mDate));
            }
        } else if (view.getId() == R.id.editActivityRadioDay) {
            // Switching to days reads the same number as days and passes it negated to getDOB, the
            // same sign convention the watcher uses. For example, 10 becomes getDOB(curDate, -10).
            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "730")});
            String age = editTextAge.getText().toString();
            if (!TextUtils.isEmpty(age)) {
                int hosAge = Integer.valueOf(age);
                mDate = Utils.getDOB(curDate, -hosAge);
                textViewDOB.setText(dateFormat.format(mDate));
            }
        }
    }

    DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(new Date());
    DateFormat dateFormat = DateFormat.getDateInstance();
    private TextView textViewDOB;
    /**
     * Reference date for converting between age and birth date: the record date, or the load time
     * when the record has none.
     */
    private Date curDate = null;
    /**
     * Birth date shown in textViewDOB and saved into the record.
     */
    private Date mDate = null;
    /**
     * Set by onDatePicker so that the watcher skips recomputing mDate for the age text the picker
     * writes.
     */
    private boolean dobChanged = false;
    private static final int REQUEST_DATE = 3;
    private boolean isFtpServer = false;

    /**
     * Reuses one ExamInfoListBLL and binds this activity as its callback each time. The department
     * number comes from the preferences, "" when unset. Progress and results arrive through
     * onLoading, onSuccess and onFail.
     */
    private void query(String queryId) {
        if (bll == null) {
            bll = new ExamInfoListBLL(this, DefAppExecutors.getInstance(), this);
        } else {
            bll.setCallback(this);
        }

        String deptNo = getSharedPreferences(Config.SharedPreferencesName,
                Context.MODE_PRIVATE).getString(Config.deptNo, "");

        bll.getExamInfoList(queryId, deptNo);
    }

    /**
     * Kept so that onExamSelected can dismiss the list dialog.
     */
    private ExamInfoListDialog dialog = null;

    @Override
    public void onExamSelected(ExamInfo result) {
        //  关闭对话
        if (dialog != null)
            dialog.dismiss();

        // Builds a new record with a random id from the chosen exam and inserts it, instead of
        // changing the record being edited. That new record is what is returned. A negative
        // ageResult means days, so -15 becomes age 15 with unit "d".
        Ecg ecg = new Ecg();
        ecg.id = UUID.randomUUID();
        ecg.age = result.ageResult;
        if (ecg.age >= 0)
            ecg.ageUnit = "y";
        else {
            ecg.age = -ecg.age;
            ecg.ageUnit = "d";
        }

        ecg.patientName = result.patName;
        if (result.isMale())
            ecg.gender = 1;
        else if (result.isFemale())
            ecg.gender = 0;
        else
            ecg.gender = -1;

        ecg.patientDob = result.birthdayResult;
        ecg.extPaceMaker = result.pacemaker ? "1" : "0";

        // The exam item defaults to "ECG" when the request has none.
        ecg.extExamItem = TextUtils.isEmpty(result.examItem) ? "ECG"
                : result.examItem;

        ecg.inPatientNo = result.inHosNo;
        ecg.outPatientNo = result.outHosNo;
        ecg.patientId = result.patientId;
        ecg.bedNo = result.bedNo;
        ecg.applyNo = result.examId;
        ecg.applyDept = result.lodgeDept;
        ecg.applyDoctor = result.lodgeDoctor;
        ecg.clinicDiag = result.lodgeComment;
        ecg.addtion = result.addition;
        // The new record is marked not done yet and is dated now.
        ecg.status = DataRef.ecgStatus.undone;
        ecg.recordDate = new Date();

        EcgBLL bll = new EcgBLL(this);
        try {
            bll.insert(ecg);
        } catch (Exception e) {
            Toast.makeText(this, "EditActivity.saveEcg() error," + e.getMessage(), Toast.LENGTH_LONG).show();

            VHLog.Info("AddStudyFragment.saveEcg()出错," + e.getMessage());
            return;
        }

        Intent i = new Intent();
        i.putExtra("ecg", ecg);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Undoes what onLoading did before looking at the data. A null or empty list only shows a
     * toast. A single exam fills the form directly with no dialog. Several exams open the list
     * dialog, and the choice returns through onExamSelected.
     */
    @Override
    public void onSuccess(List<ExamInfo> data) {
        buttonQuery.setEnabled(true);
        imageButtonScan.setEnabled(true);
        layoutProgress.setVisibility(View.INVISIBLE);
        // 新增:如果没数据没提醒
        if (data == null || data.size() == 0) {
            Toast.makeText(EditActivity.this, "empty data", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (data.size() == 1) {
            fillExamInfo(data.get(0));
            return;
        }

        // show dialog
        dialog = ExamInfoListDialog.createInstance(data, this);
        dialog.show(getSupportFragmentManager(), "exam_list_dialog");
    }

    @Override
    public void onFail(int err, String ex) {
        // A missing department number shows the message supplied by the BLL. Any other error shows
        // the generic query-failure string.
        if (err == ExamInfoListBLL.DEPT_NO_NOT_SET) {
            Toast.makeText(EditActivity.this, ex, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(EditActivity.this, R.string.activity_edit_msg7,
                    Toast.LENGTH_SHORT).show();
        }
        buttonQuery.setEnabled(true);
        imageButtonScan.setEnabled(true);
        layoutProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Disables both query triggers while a query runs, so no second query starts until onSuccess
     * or onFail enables them again.
     */
    @Override
    public void onLoading() {
        layoutProgress.setVisibility(View.VISIBLE);
        imageButtonScan.setEnabled(false);
        buttonQuery.setEnabled(false);
    }

    /**
     * Start an Activity that handles a QR code Scanner.
     *
     * @param view Button that launched the Zxing Barcode Scanner. This is passed
     *             to us by the Android operating system.
     */
    public void launchBarcodeScannerActivity(View view) {
        launchActivity(BarcodeScannerActivity.class);
    }

    private Class<?> mClss;

    /**
     * Start an Activity based on a class name.
     *
     * @param clss the class name (subclass of Activity) that we'll launch.
     */
    public void launchActivity(Class<?> clss) {
        // Without camera permission, the target class is kept in mClss so that
        // onRequestPermissionsResult can start it once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, clss);
            startActivityForResult(intent, RqCode_Scan);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request delivers an empty grantResults array and is handled as a denial.
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    if (mClss != null) {
                        Intent intent = new Intent(this, mClss);
                        startActivityForResult(intent, RqCode_Scan);
                    }
                } else {
                    // Permission denied
                    Toast.makeText(this,
                            "Please grant camera permission to use the QR Scanner",
                            Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The scanner returns its code under "queryId". It is placed in the query box as is,
        // without the prefix, and queried when non-empty.
        if (requestCode == RqCode_Scan) {
            if (resultCode == RESULT_OK) {
                String examId = data.getStringExtra("queryId");
                editTextQuery.setText(examId);
                if (!TextUtils.isEmpty(examId))
                    query(examId);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A future date is clamped to curDate. The age comes from getAge, and a negative result is
     * taken as a count of days. dobChanged is set first so the watcher ignores the age text
     * written here. Otherwise the chosen date would be replaced by one recomputed from the
     * whole-number age.
     */
    @Override
    public void onDatePicker(Date date) {
        dobChanged = true;
        mDate = date;
        if (date.getTime() > curDate.getTime())
            mDate = curDate;
        textViewDOB.setText(dateFormat.format(mDate));
        int age = Utils.getAge(mDate, curDate);
        if (age < 0) {
            radioDay.setChecked(true);
            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "730")});
            editTextAge.setText(String.valueOf(Math.abs(age)));
        } else {
            radioYear.setChecked(true);
            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "150")});
            editTextAge.setText(String.valueOf(Math.abs(age)));
        }
    }

    /**
     * Requires only a non-empty name and age text that parses as an int. The age range is limited
     * by the input filters alone.
     */
    boolean validate() {
        String nameString = editTextPatientName.getText().toString();
        if (TextUtils.isEmpty(nameString)) {
            return false;
        }

        String ageString = editTextAge.getText().toString();
        if (TextUtils.isEmpty(ageString)) {
            return false;
        }

        try {
            Integer.parseInt(ageString);
            //年龄最大值未做限制
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    /**
     * Copies one exam into the form without saving, so the user must still press save. A negative
     * age string means days: "-20" gives 20 with Day selected. The radio is set before the text,
     * so the watcher recomputes the birth date in the right unit. If the name or age then fails
     * validation, loadData restores the stored record and the remaining fields are skipped.
     */
    void fillExamInfo(ExamInfo examInfo) {
        editTextPatientName.setText(examInfo.patName);
        if (!TextUtils.isEmpty(examInfo.age)) {
            int hosAge = Integer.valueOf(examInfo.age);
            if (hosAge < 0) {
                radioDay.setChecked(true);
                editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "730")});
                editTextAge.setText(String.valueOf(Math.abs(hosAge)));
            } else {
                radioYear.setChecked(true);
                editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "150")});
                editTextAge.setText(String.valueOf(Math.abs(hosAge)));
            }
        }
        if (!validate()){
            loadData();
            return;
        }

        // Sex "0" selects female and "1" selects male. Any other value selects unknown.
        if (examInfo.sex.equals("0"))
            radioFemale.setChecked(true);
        else if (examInfo.sex.equals("1"))
            radioMale.setChecked(true);
        else
            radioUnknown.setChecked(true);

        editTextInpatientNo.setText(examInfo.inHosNo);
        editTextOutpatientNo.setText(examInfo.outHosNo);
        editTextPatientId.setText(examInfo.patientId);
        editTextBedNo.setText(examInfo.bedNo);
        editTextApplyNo.setText(examInfo.examId);
        editTextApplyDept.setText(examInfo.lodgeDept);
        editTextApplyDoctor.setText(examInfo.lodgeDoctor);
        editTextClinicDiag.setText(examInfo.lodgeComment);
    }


    private String demo;
    // 年龄改变时，对应修改出生日期
    private TextWatcher ageWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Skips one change made by onDatePicker and clears the flag, so the picked birth date
            // is kept.
            if (dobChanged) {
                dobChanged = false;
                return;
            }
            String age = s.toString();
            int hosAge = 0;
            if (!TextUtils.isEmpty(age)) {
                hosAge = Integer.valueOf(age);
                // Days are passed negated so that getDOB can tell them from years. For example, 10
                // with Day checked gives getDOB(curDate, -10). Empty text leaves the birth date
                // unchanged.
                hosAge = radioDay.isChecked() ? -hosAge : hosAge;
                mDate = Utils.getDOB(curDate, hosAge);
                textViewDOB.setText(dateFormat.format(mDate));
            }

            dobChanged = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private ExamInfoListBLL bll = null;
    /**
     * Message 1 carries an ExamInfo that fills the form. Message 2 carries an error shown after
     * msg7. Both hide the progress layout and enable the query button again.
     */
    Handler asyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    layoutProgress.setVisibility(View.GONE);
                    buttonQuery.setEnabled(true);

                    ExamInfo examInfo = (ExamInfo) msg.obj;
                    fillExamInfo(examInfo);

                    break;
                case 2:
                    layoutProgress.setVisibility(View.GONE);
                    buttonQuery.setEnabled(true);
                    String error = msg.obj.toString();
                    Toast.makeText(
                            EditActivity.this,
                            msg7 + error,
                            Toast.LENGTH_SHORT).show();
                    break;
            }

            super.handleMessage(msg);
        }

    };

}
