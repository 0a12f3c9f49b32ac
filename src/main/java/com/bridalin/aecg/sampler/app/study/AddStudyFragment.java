/*
 * Runs a form for entering patient and exam details for a new ECG record, typed by hand or fetched
 * from a remote query by exam ID (typed or scanned as a barcode) through ExamInfoListBLL. Query
 * callbacks either fill the form, open a selection dialog, or show an error. Saving builds an Ecg,
 * inserts it with EcgBLL, and then either returns it to the host activity and finishes, or clears
 * the form for the next registration. Age and date of birth are kept in step by a text watcher,
 * the year/day radio buttons and date-picker results, with the shared dobChanged flag stopping one
 * recalculation. The query prefix settings are loaded from SharedPreferences at start and saved
 * back on destroy.
 */
package com.bridalin.aecg.sampler.app.study;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 增加检查信息
 *
 */
public class AddStudyFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DatePickerFragment.DatePickerListener,
        com.bridalin.aecg.sampler.bll.Callback<List<ExamInfo>>
        , ExamInfoListDialog.OnExamSelected {
    /**
     * Request code for the barcode scanner activity result. REQUEST_DATE is the target request
     * code given to the date picker, and both are told apart in onActivityResult.
     */
    private static final int RqCode_Scan = 1;
    private static final int REQUEST_DATE = 3;
    private SharedPreferences sharedPreferences;

    private EditText editTextQuery;
    private EditText editTextQueryPrefix;
    private CheckBox chkBoxQueryFrefix;

    private EditText editTextPatientName;
    private EditText editTextAge;
    private RadioButton radioYear;
    private RadioButton radioDay;

    private RadioButton radioMale;
    private RadioButton radioFemale;
    private RadioButton radioUnknown;
    private EditText editTextInpatientNo;
    private EditText editTextOutpatientNo;
    private EditText editTextBedNo;
    private EditText editTextApplyNo;
    private EditText editTextPatientId;
    private EditText editTextApplyDept;
    private EditText editTextApplyDoctor;
    private EditText editTextClinicDiag;
    private EditText editTextExamItem;

    private CheckBox chkPatPacemaker;

    private Button buttonQuery;
    private ImageButton imageButtonScan;
    private RelativeLayout layoutProgress;
    private TextView textViewDOB;

    private AlertDialog alertDialogValidate;
    /**
     * Date of birth currently shown. It is written by the age watcher, the unit radio handlers,
     * date-picker results and fillExamInfo, passed to the picker as its start date, and stored by
     * saveEcg as patientDob.
     */
    private Date mDate;
    DatePickerFragment datePickerFragment = DatePickerFragment
            .newInstance(new Date());
    DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * Fixed when the fragment is created, so every age/DOB calculation uses the same reference
     * day; picked dates later than it are clamped to it.
     */
    private Date curDate = new Date();
    /**
     * Set to true just before age text is set from a known DOB, so the watcher does not replace
     * that DOB with one rebuilt from the rounded age. The watcher resets it on every text change,
     * so it skips exactly one change.
     */
    private boolean dobChanged = false;
    private boolean isFtpServer = false;
    /**
     * Created on the first query and reused afterwards with its callback set again; onDestroyView
     * cancels it.
     */
    private ExamInfoListBLL bll = null;
    /**
     * Kept so onExamSelected can dismiss the list shown when a query returns more than one exam.
     */
    private ExamInfoListDialog dialog = null;

    /**
     * Message what 1 carries an ExamInfo to fill the form, and 2 carries error text shown after
     * msg7. Both hide the progress layout and re-enable the query button, and the keyboard is
     * hidden for every message.
     */
    Handler asyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    layoutProgress.setVisibility(View.GONE);
                    buttonQuery.setEnabled(true);
                    ExamInfo studyInfo = (ExamInfo) msg.obj;
                    fillExamInfo(studyInfo);
                    break;
                case 2:
                    layoutProgress.setVisibility(View.GONE);
                    buttonQuery.setEnabled(true);
                    String err = msg.obj.toString();
                    Toast.makeText(getActivity(), msg7 + err, Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
            hideKeyboard(getView());
            super.handleMessage(msg);
        }

    };
    /**
     * Filled by loadResource, which must run before initDialogValidate because the dialog reads
     * msg1 to msg3.
     */
    private String msg1;
    private String msg2;
    private String msg3;
    private String msg4;
    private String msg5;
    private String msg6;
    private String msg7;

    /**
     * Turns a typed age into a DOB. With Day checked and "10" typed, -10 is passed to
     * Utils.getDOB; with Year checked, 10 is passed. Empty text leaves the DOB as it is.
     */
    private TextWatcher ageWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!dobChanged) {
                int age = 0;
                String ageString = s.toString();
                if (!TextUtils.isEmpty(ageString)) {
                    age = Integer.valueOf(ageString);
                    if (radioDay.isChecked()) age = -age;
                    mDate = Utils.getDOB(curDate, age);
                    textViewDOB.setText(dateFormat.format(mDate));
                }

            }
            // Reset outside the check so only the single programmatic change after a DOB selection
            // is skipped.
            dobChanged = false;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = this.getView();
        loadResource();
        editTextQuery = view.findViewById(R.id.addStudyFragEditTextQuery);
        editTextExamItem = view
                .findViewById(R.id.addStudyFragEditTextExamItem);
        editTextPatientName = view
                .findViewById(R.id.addStudyFragEditTextPatientName);
        editTextAge = view.findViewById(R.id.addStudyFragEditTextAge);
        // Starts with the year range; the Day radio handler swaps it for 0 to 730.
        editTextAge.setFilters(new InputFilter[]{
                new InputFilterMinMax("0", "150")});
        editTextInpatientNo = view
                .findViewById(R.id.addStudyFragEditTextInpatientNo);
        editTextOutpatientNo = view
                .findViewById(R.id.addStudyFragEditTextOutpatientNo);
        editTextApplyNo = view
                .findViewById(R.id.addStudyFragEditTextRecordNo);
        editTextBedNo = view
                .findViewById(R.id.addStudyFragEditTextBedNo);
        editTextPatientId = view
                .findViewById(R.id.addStudyFragEditTextPatientId);
        editTextApplyDept = view
                .findViewById(R.id.addStudyFragEditTextApplyDept);
        editTextApplyDoctor = view
                .findViewById(R.id.addStudyFragEditTextApplyDoctor);
        editTextClinicDiag = view
                .findViewById(R.id.addStudyFragEditTextClinicDiag);

        radioMale = view
                .findViewById(R.id.addStudyFragRadioMale);
        radioFemale = view
                .findViewById(R.id.addStudyFragRadioFemale);
        radioUnknown = view
                .findViewById(R.id.addStudyFragRadioUnknown);
        radioYear = view.findViewById(R.id.addStudyFragRadioYear);
        radioDay = view.findViewById(R.id.addStudyFragRadioDay);
        layoutProgress = view
                .findViewById(R.id.addStudyFragLayoutProgress);

        radioMale.setChecked(true);

        Button buttonInfo = view
                .findViewById(R.id.addStudyFragButtonSave);
        Button buttonRegister = view
                .findViewById(R.id.addStudyFragButtonReg);
        Button buttonCancel = view
                .findViewById(R.id.addStudyFragButtonCancel);
        buttonQuery = view.findViewById(R.id.addStudyFragButtonQuery);
        imageButtonScan = view
                .findViewById(R.id.addStudyFragImageButtonScan);
        chkBoxQueryFrefix = view
                .findViewById(R.id.addStudyFragCheckboxQueryPrefix);

        chkPatPacemaker = view.findViewById(R.id.addStudyFragCheckBoxPM);

        editTextQueryPrefix = view
                .findViewById(R.id.addStudyFragEditTextQueryPrefix);


        textViewDOB = view
                .findViewById(R.id.addStudyFragTextViewPatientDOB);

        // Gives the apply number and patient ID a timestamp, so a record has identifiers even
        // without a remote query.
        initApplyNo();

        buttonInfo.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonQuery.setOnClickListener(this);
        imageButtonScan.setOnClickListener(this);
        chkBoxQueryFrefix.setOnCheckedChangeListener(this);
        radioYear.setOnClickListener(this);
        radioDay.setOnClickListener(this);

        // DOB starts at the reference day, which matches an age of zero.
        mDate = curDate;
        textViewDOB.setText(dateFormat.format(mDate));

        initDialogValidate();

        // Mode 0 is Context.MODE_PRIVATE. The query row is hidden when no username is stored or
        // FTP server mode is on; INVISIBLE keeps its layout space.
        sharedPreferences = getContext().getSharedPreferences(Config.SharedPreferencesName, 0);
        isFtpServer = sharedPreferences.getBoolean(Config.IsFtpServer, false);
        String username = sharedPreferences.getString(Config.Username, null);
        if (TextUtils.isEmpty(username) || isFtpServer) {
            view.findViewById(R.id.addStudyFragTextViewQuery).setVisibility(View.INVISIBLE);
            editTextQuery.setVisibility(View.INVISIBLE);
            buttonQuery.setVisibility(View.INVISIBLE);
            imageButtonScan.setVisibility(View.INVISIBLE);
            chkBoxQueryFrefix.setVisibility(View.INVISIBLE);
            editTextQueryPrefix.setVisibility(View.INVISIBLE);
        }

        // Restores the saved prefix. When the add-prefix option was on and the prefix is
        // non-empty, the query field starts with the prefix and the caret is placed after it, so
        // typing appends the ID.
        String prefix = sharedPreferences.getString(Config.QueryFrefix, "");
        boolean checked = sharedPreferences.getBoolean(Config.QueryFrefixAdd, false);
        editTextQueryPrefix.setText(prefix);
        chkBoxQueryFrefix.setChecked(checked);
        if (checked) {
            if (!prefix.equals("")) {
                editTextQuery.setText(prefix);
                queryCursorToEnd();
            }
        }

        // Each click opens a fresh picker seeded with the current DOB and targeted at this
        // fragment with REQUEST_DATE; the REQUEST_DATE branch of onActivityResult reads the chosen
        // date from the "patient.dob" extra.
        textViewDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                DatePickerFragment dialog = DatePickerFragment.newInstance(mDate);
                dialog.setTargetFragment(AddStudyFragment.this,
                        REQUEST_DATE);
                dialog.setImplistener(false);
                dialog.show(fm, "patient.dob");
                return;

            }
        });

        editTextAge.addTextChangedListener(ageWatcher);
    }

    @Override
    public void onDatePicker(Date date) {

    }

    /**
     * Moves the caret after the last character; text that is not Spannable is left alone.
     */
    private void queryCursorToEnd() {
        CharSequence text = editTextQuery.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    /**
     * The pattern yyyyMMddHHmmss gives a 14-digit local timestamp to the second, used as both
     * apply number and patient ID. Exam item defaults to "ECG".
     */
    private void initApplyNo() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());

        editTextApplyNo.setText(timeStamp);
        editTextPatientId.setText(timeStamp);

        editTextExamItem.setText("ECG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_study, container, false);
    }

    void loadResource() {
        msg1 = getString(R.string.frag_add_study_msg1);
        msg2 = getString(R.string.frag_add_study_msg2);
        msg3 = getString(R.string.frag_add_study_msg3);
        msg4 = getString(R.string.frag_add_study_msg4);
        msg5 = getString(R.string.frag_add_study_msg5);
        msg6 = getString(R.string.frag_add_study_msg6);
        msg7 = getString(R.string.frag_add_study_msg7);
    }

    /**
     * The positive button has an empty handler, so pressing it just closes the dialog.
     */
    void initDialogValidate() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(msg1);
        dialog.setMessage(msg2);
        dialog.setPositiveButton(msg3,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialogValidate = dialog.create();
    }

    /**
     * Save and Register both validate first and show the dialog on failure. Save calls
     * saveEcg(false), which returns the record and finishes; Register calls saveEcg(true), which
     * keeps the screen and clears it. The dialog is rebuilt if it is missing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.addStudyFragButtonCancel) {
            getActivity().finish();
        } else if (id == R.id.addStudyFragButtonSave) {
            // 验证
            if (!validate()) {
                if (alertDialogValidate == null) {
                    initDialogValidate();
                }
                alertDialogValidate.show();
            } else {
                saveEcg(false);
            }
        } else if (id == R.id.addStudyFragButtonReg) {
            // 验证
            if (!validate()) {
                if (alertDialogValidate == null) {
                    initDialogValidate();
                }
                alertDialogValidate.show();
            } else {
                saveEcg(true);
            }
        } else if (id == R.id.addStudyFragButtonQuery) {
            // An empty query field starts no request.
            String examId = editTextQuery.getEditableText().toString();
            if (!TextUtils.isEmpty(examId)) {
                String queryId = editTextQuery.getText().toString();
                query(queryId);
            }

        } else if (id == R.id.addStudyFragImageButtonScan) {
            launchBarcodeScannerActivity(view);
        } else if (id == R.id.addStudyFragRadioYear) {
            // The 0 to 150 filter is installed for later edits, and the current text is checked
            // here. For example, "400" left from day mode is cleared and age becomes 0, so the DOB
            // is recomputed from the reference day with age 0.
            editTextAge.setFilters(new InputFilter[]{
                    new InputFilterMinMax("0", "150")});
            String ageString = editTextAge.getText().toString();
            int age = 0;
            if (!TextUtils.isEmpty(ageString)) {
                age = Integer.valueOf(ageString);
                if (age > 150) {
                    ageString = "";
                    editTextAge.setText(ageString);
                    age = 0;
                } else {
                    age = Integer.valueOf(ageString);
                }
                mDate = Utils.getDOB(curDate, age);
                textViewDOB.setText(dateFormat.format(mDate));
            }
        } else if (id == R.id.addStudyFragRadioDay) {
            // Day mode allows 0 to 730. The age is negated before Utils.getDOB, the same sign rule
            // the watcher uses; "30" becomes -30.
            editTextAge.setFilters(new InputFilter[]{
                    new InputFilterMinMax("0", "730")});
            String ageString = editTextAge.getText().toString();
            int age = 0;
            if (!TextUtils.isEmpty(ageString)) {
                age = -Integer.valueOf(ageString);
                mDate = Utils.getDOB(curDate, age);
                textViewDOB.setText(dateFormat.format(mDate));
            }
        }
    }

    /**
     * The department number comes from preferences and defaults to "". Results arrive through
     * onLoading, onSuccess or onFail on this fragment.
     */
    private void query(String queryId) {
        if (bll == null) {
            bll = new ExamInfoListBLL(requireContext(), DefAppExecutors.getInstance(), this);
        } else {
            bll.setCallback(this);
        }

        SharedPreferences preferences = requireContext().getSharedPreferences(Config.SharedPreferencesName, 0);
        String deptNo = preferences.getString(Config.deptNo, "");
        bll.getExamInfoList(queryId, deptNo);

    }

    @Override
    public void onSuccess(List<ExamInfo> results) {
        buttonQuery.setEnabled(true);
        imageButtonScan.setEnabled(true);
        layoutProgress.setVisibility(View.INVISIBLE);

        if (results == null || results.size() == 0) {
            Toast.makeText(requireContext(), "empty data", Toast.LENGTH_SHORT).show();
        } else if (results.size() == 1) {
            fillExamInfo(results.get(0));
        } else {
            dialog = ExamInfoListDialog.createInstance(results, this);
            dialog.show(getActivity().getSupportFragmentManager(), "exam_list_dialog");
        }
    }

    @Override
    public void onExamSelected(ExamInfo item) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Ecg ecg = new Ecg();
        ecg.id = UUID.randomUUID();
        ecg.age = item.ageResult;
        if (ecg.age >= 0) {
            ecg.ageUnit = "y";
        } else {
            ecg.age = -ecg.age;
            ecg.ageUnit = "d";
        }
        ecg.patientName = item.patName;
        if (item.isMale()) {
            ecg.gender = 1;
        } else if (item.isFemale()) {
            ecg.gender = 0;
        } else {
            ecg.gender = -1;
        }
        ecg.patientDob = item.birthdayResult;
        ecg.extPaceMaker = item.pacemaker ? "1" : "0";
        ecg.extExamItem = TextUtils.isEmpty(item.examItem) ? "ECG" : item.examItem;
        ecg.inPatientNo = item.inHosNo;
        ecg.outPatientNo = item.outHosNo;
        ecg.patientId = item.patientId;
        ecg.bedNo = item.bedNo;
        ecg.applyNo = item.examId;
        ecg.applyDept = item.lodgeDept;
        ecg.applyDoctor = item.lodgeDoctor;
        ecg.clinicDiag = item.lodgeComment;
        ecg.addtion = item.addition;
        ecg.status = DataRef.ecgStatus.undone;
        ecg.recordDate = new Date();

        EcgBLL bll = new EcgBLL(getActivity());
        try {
            bll.insert(ecg);
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    "AddStudyFragment.saveEcg() error," + e.getMessage(), Toast.LENGTH_LONG).show();
            VHLog.Info("AddStudyFragment.saveEcg()出错," + e.getMessage());
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("ecg", ecg);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onFail(int code, String err) {
        if (code == ExamInfoListBLL.DEPT_NO_NOT_SET) {
            Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), R.string.activity_edit_msg7, Toast.LENGTH_SHORT).show();
        }
        buttonQuery.setEnabled(true);
        imageButtonScan.setEnabled(true);
        layoutProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoading() {
        layoutProgress.setVisibility(View.VISIBLE);
        imageButtonScan.setEnabled(false);
        buttonQuery.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bll != null) bll.cancel();
    }

    /**
     * Acts only when checked: the prefix is added when the query is empty or does not already
     * start with it. With prefix "ZY", "123" becomes "ZY123", while "ZY123" is left as it is.
     * Unchecking removes nothing.
     */
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (isChecked) {
            String s = editTextQuery.getText().toString();
            String p = editTextQueryPrefix.getText().toString();
            if (s.equals("") || !s.startsWith(p)) {
                editTextQuery.setText(p + s);
                queryCursorToEnd();
            }
        }
    }

    @Override
    public void onDestroy() {
        String queryFrefixString = editTextQueryPrefix.getText().toString();
        boolean checked = chkBoxQueryFrefix.isChecked();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Config.QueryFrefixAdd, checked);
        editor.putString(Config.QueryFrefix, queryFrefixString);
        editor.commit();
        super.onDestroy();
    }

    /**
     * Start the BarcodeScannerActivity.
     *
     * @param view the clicked view
     */
    public void launchBarcodeScannerActivity(View view) {
        launchActivity(BarcodeScannerActivity.class);
    }


    /**
     * Holds the activity to launch while the camera permission request is pending, so
     * onRequestPermissionsResult can start it once permission is granted.
     */
    private Class<?> pendingActivityClass;


    /**
     * Shares the value 1 with RqCode_Scan, but permission results and activity results come
     * through different callbacks.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;

    /**
     * Without camera permission, this only records the target class and asks for permission;
     * otherwise it starts the activity for a RqCode_Scan result.
     */
    public void launchActivity(Class<?> activityClass) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingActivityClass = activityClass;
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
            return;
        }

        Intent intentScan = new Intent(getActivity(),
                activityClass);
        startActivityForResult(intentScan, RqCode_Scan);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingActivityClass != null) {
                        startActivityForResult(
                                new Intent(getActivity(), pendingActivityClass), RqCode_Scan);
                    }
                } else {
                    Toast.makeText(getContext(), "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RqCode_Scan:
                if (resultCode == Activity.RESULT_OK) {
                    String queryId = data.getStringExtra("queryId");
                    editTextQuery.setText(queryId);
                    if (!TextUtils.isEmpty(queryId)) {
                        query(queryId);
                        break;
                    }
                }
                break;
            case REQUEST_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    dobChanged = true;
                    mDate = new Date(data.getLongExtra("patient.dob", 0L));
                    if (mDate.getTime() > curDate.getTime()) mDate = curDate;
                    textViewDOB.setText(dateFormat.format(mDate));
                    // A negative age is treated as days. setChecked does not fire the radio click
                    // listeners, so the matching filter is installed here explicitly.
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
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Uses the given view's context and window token, so a non-null attached view is needed.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE
        );
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only requires a non-empty name and an age that parses as an int; the age range is not
     * checked here.
     */
    boolean validate() {
        // 姓名不能为空
        if (TextUtils.isEmpty(editTextPatientName.getText().toString())) {
            return false;
        }
        // 年龄不能为空
        String sAge = editTextAge.getText().toString();
        if (TextUtils.isEmpty(sAge)) {
            return false;
        }
        // 年龄必须是字符串的数字
        try {
            Integer.parseInt(sAge);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * The do/while(false) block lets break skip the age fallback once a birthday yields a non-zero
     * age. The birthday is tried with EcgDAL.string2Date and then parseDateExcludingTime. If both
     * parse attempts fail or the age comes out 0, studyInfo.age is used; if that is empty too, the
     * DOB is the reference day.
     */
    void fillExamInfo(ExamInfo studyInfo) {
        editTextPatientName.setText(studyInfo.patName);
        int age = 0;
        do {
            if (!TextUtils.isEmpty(studyInfo.birthday)) {
                mDate = EcgDAL.string2Date(studyInfo.birthday);
                if (mDate == null) {
                    mDate = EcgDAL.parseDateExcludingTime(studyInfo.birthday);
                }
                if (mDate != null) {
                    age = Utils.getAge(mDate, curDate);
                    if (age != 0) {
                        // Set before the age text changes, so the watcher keeps the parsed
                        // birthday instead of rebuilding an approximate one.
                        dobChanged = true;
                        if (age < 0) {
                            radioDay.setChecked(true);
                            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "730")});
                            editTextAge.setText(String.valueOf(Math.abs(age)));
                        } else {
                            radioYear.setChecked(true);
                            editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "150")});
                            editTextAge.setText(String.valueOf(Math.abs(age)));
                        }
                        textViewDOB.setText(dateFormat.format(mDate));
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(studyInfo.age)) {
                age = Integer.valueOf(studyInfo.age);
                if (age < 0) {
                    radioDay.setChecked(true);
                    editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "730")});
                    editTextAge.setText(String.valueOf(Math.abs(age)));
                } else {
                    radioYear.setChecked(true);
                    editTextAge.setFilters(new InputFilter[]{new InputFilterMinMax("0", "150")});
                    editTextAge.setText(String.valueOf(Math.abs(age)));
                }
                // In this fallback path dobChanged stays false, so the watcher has already
                // recomputed the DOB; it is recomputed again here for the empty-text case and then
                // displayed.
                mDate = Utils.getDOB(curDate, age);
            } else {
                mDate = curDate;
            }
            textViewDOB.setText(dateFormat.format(mDate));
        } while (false);

        // Maps "0" to female, "1" to male and anything else to unknown; sex must be non-null for
        // equals to be called.
        if (studyInfo.sex.equals("0")) {
            radioFemale.setChecked(true);
        } else if (studyInfo.sex.equals("1")) {
            radioMale.setChecked(true);
        } else {
            radioUnknown.setChecked(true);
        }

        // Fallback for the patient ID and apply number when the exam carries none.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());

        editTextInpatientNo.setText(studyInfo.inHosNo);
        editTextOutpatientNo.setText(studyInfo.outHosNo);
        editTextPatientId.setText(TextUtils.isEmpty(studyInfo.patientId) ? timeStamp : studyInfo.patientId);
        editTextBedNo.setText(studyInfo.bedNo);
        // The apply number takes the timestamp when examId is empty, and examId otherwise.
        editTextApplyNo.setText(TextUtils.isEmpty(studyInfo.examId) ? timeStamp : studyInfo.examId);
        editTextApplyDept.setText(studyInfo.lodgeDept);
        editTextApplyDoctor.setText(studyInfo.lodgeDoctor);
        editTextClinicDiag.setText(studyInfo.lodgeComment);

        // Empty exam items fall back to "ECG", as in initApplyNo.
        editTextExamItem.setText(TextUtils.isEmpty(studyInfo.examItem) ? "ECG" : studyInfo.examItem);

    }

    /**
     * An age that fails to parse is stored as 0. The unit comes from the Day radio, and gender is
     * 1, 0 or -1 from the radio group. With clinic diagnosis "AF" and apply number "123", the
     * addition field becomes "AF|123"; with no apply number it is "". With showEditDialog true,
     * failure shows msg6 and success shows msg5 and clears the form; with false, success returns
     * the record and finishes.
     */
    private void saveEcg(boolean showEditDialog) {

        Ecg ecg = new Ecg();
        ecg.id = UUID.randomUUID();
        try {
            ecg.age = Integer.parseInt(editTextAge.getEditableText().toString());
        } catch (Exception e) {
            ecg.age = 0;
        }

        int id = radioYear.isChecked() ? radioYear.getId()
                : radioDay.getId();

        if (id == R.id.addStudyFragRadioDay) {
            ecg.ageUnit = "d"; // 天
        } else {
            ecg.ageUnit = "y"; // 岁
        }

        ecg.patientName = editTextPatientName.getEditableText().toString();
        id = radioMale.isChecked() ? radioMale.getId() : radioFemale.isChecked() ? radioFemale.getId() : radioUnknown.getId();
        if (id == R.id.addStudyFragRadioMale) {
            ecg.gender = 1;
        } else if (id == R.id.addStudyFragRadioFemale) {
            ecg.gender = 0;
        } else {
            ecg.gender = -1;
        }
        ecg.patientDob = mDate;
        ecg.extPaceMaker = chkPatPacemaker.isChecked() ? "1" : "0";
        ecg.extExamItem = editTextExamItem.getEditableText().toString();
        ecg.inPatientNo = editTextInpatientNo.getEditableText().toString();
        ecg.outPatientNo = editTextOutpatientNo.getEditableText().toString();
        ecg.patientId = editTextPatientId.getEditableText().toString();
        ecg.bedNo = editTextBedNo.getEditableText().toString();
        ecg.applyNo = editTextApplyNo.getEditableText().toString();
        ecg.applyDept = editTextApplyDept.getEditableText().toString();
        ecg.applyDoctor = editTextApplyDoctor.getEditableText().toString();
        ecg.clinicDiag = editTextClinicDiag.getEditableText().toString();
        StringBuilder buffer = new StringBuilder();
        if (!TextUtils.isEmpty(ecg.applyNo)) {
            ecg.addtion = buffer.append(ecg.clinicDiag).append("|")
                    .append(ecg.applyNo).toString();
        } else {
            ecg.addtion = "";
        }
        ecg.status = DataRef.ecgStatus.undone;
        ecg.recordDate = new Date();
        EcgBLL bll = new EcgBLL(getActivity());
        try {
            bll.insert(ecg);
        } catch (Exception e) {
            if (showEditDialog) {
                Toast.makeText(getActivity(), msg6, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(),
                        "AddStudyFragment.saveEcg() error," + e.getMessage(), Toast.LENGTH_LONG).show();
                VHLog.Info("AddStudyFragment.saveEcg()出错," + e.getMessage());
            }
            return;
        }

        if (showEditDialog) {
            Toast.makeText(getActivity(), msg5, Toast.LENGTH_SHORT).show();
            clearInfo();
        } else {
            Intent intent = new Intent();
            intent.putExtra("ecg", ecg);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Gender, DOB, pacemaker and the age unit are kept. initApplyNo gives a fresh apply number and
     * resets the exam item to "ECG", but the patient ID is then set to null, so it ends empty.
     * Clearing the age fires the watcher with empty text, which leaves mDate unchanged.
     */
    private void clearInfo() {
        editTextQuery.setText(null);
        editTextPatientName.setText(null);
        editTextAge.setText(null);
        editTextInpatientNo.setText(null);
        editTextOutpatientNo.setText(null);
        initApplyNo();
        editTextBedNo.setText(null);
        editTextPatientId.setText(null);
        editTextApplyDept.setText(null);
        editTextApplyDoctor.setText(null);
        editTextClinicDiag.setText(null);
    }
}
