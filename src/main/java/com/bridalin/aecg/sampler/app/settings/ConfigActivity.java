/*
 * Settings screen that shows stored sampling, filter, device, mail, login and doctor preferences
 * and lets the user change them. onCreate picks the device-type labels, binds the views and calls
 * loadConfig, which fills each view from SharedPreferences. Each row opens a picker activity under
 * its own request code. onActivityResult switches on that code, shows the chosen label and commits
 * the new value at once. The switches and the department and query-days fields are written only by
 * saveConfig, which runs when the screen is left through back, the home item or OK.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;

import java.io.ByteArrayOutputStream;

public class ConfigActivity extends BaseActivity {

    // Request code.
    private static final int LEAD_TYPE_REQ = 1;
    /**
     * Request codes must stay distinct, since onActivityResult tells the returning activity apart
     * only by this value.
     */
    private static final int SAMPLE_DURATION_REQ = 2;
    private static final int NOTCH_FILTER_REQ = 3;
    private static final int LPASS_FILTER_REQ = 5;
    private static final int DEVICE_TYPE_REQ = 6;
    private static final int DEFAULT_MAIL_TO = 7;
    private static final int SERVER_LOGIN = 8;
    private static final int DOCTOR_INFO = 9;

    private SharedPreferences sharedPreferences;

    private TextView textViewLeadType;
    /**
     * Lead type labels, chosen in loadConfig by device kind; stored LeadType indexes point into
     * this array.
     */
    String[] leadTypeString;

    // 2: 采样时长
    private TextView textViewSampleDuration;

    // 3: 工频突波消噪电平
    private TextView textViewNotchFilter;

    private TextView textViewLpassFilter;

    // 5: 平滑滤波器
    private Switch switchSmoothFilter;

    // 6: 自动打印栅格心电图
    private Switch switchGrid;

    private TextView textViewDeviceType;
    /**
     * Set in onCreate before loadConfig, which indexes it with the stored DeviceType.
     */
    String[] deviceType;

    // 8: 自动心电分析
    private Switch switchInterpretation;

    /**
     * buttonLogin derives this from whether username is empty; it decides whether the login button
     * logs out or opens server login.
     */
    private boolean isLogin = false;
    private String server;
    private String username;
    private String nickname;
    private TextView textViewServer;
    private TextView textViewNickname;
    private TextView textViewDefaultEmail;
    private Button buttonLogin;
    /**
     * Button captions, loaded by loadResource before loadConfig because buttonLogin assigns them.
     */
    String strLogin;
    String strLogout;

    // Doctor
    private TextView textViewDoctorName;
    private String drName = "";
    private String drHospital = "";
    /**
     * Path of the signature PNG; drBmpSignature holds the bitmap decoded from it, which
     * layoutDoctor_onClick re-encodes for the doctor editor.
     */
    String drSignature = "";
    private ImageView imageViewDoctor;
    private Bitmap drBmpSignature = null;

    /**
     * Department number and query days are shown by loadConfig and persisted only by saveConfig.
     */
    private EditText deptNo;
    private EditText queryDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BridaLinApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_config);
        setupToolbar();
        setTitle(R.string.activity_config_title_settings);
        // Runs before loadConfig so the login captions exist when buttonLogin sets the button
        // text.
        loadResource();

        if (DataRef.isIntegratedDevice())
            deviceType = getResources().getStringArray(R.array.activity_config_ecg_device_ziver);
        else
            deviceType = getResources().getStringArray(R.array.activity_config_ecg_device);

        textViewServer = findViewById(R.id.configActivityTextViewServer);
        textViewNickname = findViewById(R.id.configActivityTextViewNickname);
        textViewDeviceType = findViewById(R.id.configActivityTextViewDeviceType);
        textViewLeadType = findViewById(R.id.configActivityTextViewLeadType);
        textViewSampleDuration = findViewById(R.id.configActivityTextViewDuration);
        textViewNotchFilter = findViewById(R.id.configActivityTextViewNotchFilter);
        textViewLpassFilter = findViewById(R.id.configActivityTextViewLowpassFilter);
        switchSmoothFilter = findViewById(R.id.configActivitySwitchSmoothFilter);
        switchGrid = findViewById(R.id.configActivitySwitchGridPrinting);
        switchInterpretation = findViewById(R.id.configActivitySwitchAutoInterpretation);
        textViewDoctorName = findViewById(R.id.configActivityTextViewDoctor);
        imageViewDoctor = findViewById(R.id.configActivityImageViewDoctor);
        textViewDefaultEmail = findViewById(R.id.configActivityTextViewDefaultEmail);
        buttonLogin = findViewById(R.id.configActivityButtonLogin);

        sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, MODE_PRIVATE);

        deptNo = findViewById(R.id.dept_no);
        queryDays = findViewById(R.id.query_days);
        // Runs last, after the labels, every view and the preferences are bound, since it reads
        // and writes all of them.
        loadConfig();
    }

    private void loadResource() {

        strLogin = getString(R.string.activity_config_btn_login);
        strLogout = getString(R.string.activity_config_btn_logout);

    }

    private void loadConfig() {
        // Missing keys fall back to defaults: null for the login strings, empty doctor fields,
        // index 0 for the pickers, and grid printing and auto-interpretation on.
        server = sharedPreferences.getString(Config.Server, null);
        username = sharedPreferences.getString(Config.Username, null);
        nickname = sharedPreferences.getString(Config.Nickname, null);
        drName = sharedPreferences.getString(Config.DrName, "");
        drHospital = sharedPreferences.getString(Config.DrHospital, "");
        drSignature = sharedPreferences.getString(Config.DoctorSignature, "");
        int deviceTypeIndex = sharedPreferences.getInt(Config.DeviceType, 0);
        int leadTypeIndex = sharedPreferences.getInt(Config.LeadType, 0);
        int sampleDurationIndex = sharedPreferences.getInt(Config.SampleDurationIndex, 0);
        int notchFilterIndex = sharedPreferences.getInt(Config.NotchFilterIndex, 0);
        int lpFilterIndex = sharedPreferences.getInt(Config.LpFilterIndex, 0);
        boolean isNoiseFilter = sharedPreferences.getBoolean(Config.NoiseFilter, false);
        boolean isGridPrint = sharedPreferences.getBoolean(Config.GridPrint, true);
        boolean autoInterpretation = sharedPreferences.getBoolean(Config.AutoInterpretation, true);

        int n = DataRef.isIntegratedDevice() ? R.array.leadType12 : R.array.leadType18;
        leadTypeString = getResources().getStringArray(n);
        // An index saved while the other lead array was in use may be past the end of the current
        // one, so it is reset to 0.
        if (leadTypeIndex >= leadTypeString.length)
            leadTypeIndex = 0;
        textViewDeviceType.setText(deviceType[deviceTypeIndex]);
        textViewLeadType.setText(leadTypeString[leadTypeIndex]);
        textViewSampleDuration.setText(DataRef.sampleDuration[sampleDurationIndex]);
        textViewNotchFilter.setText(DataRef.notchFilter[notchFilterIndex]);
        textViewLpassFilter.setText(DataRef.lpFilter[lpFilterIndex]);
        switchSmoothFilter.setChecked(isNoiseFilter);
        switchGrid.setChecked(isGridPrint);
        switchInterpretation.setChecked(autoInterpretation);
        // Name and hospital go on separate lines; with nothing stored this is just a line break.
        textViewDoctorName.setText(drName + "\n" + drHospital);
        showSignature(drSignature);

        // Needs username, nickname and server, which are loaded above.
        buttonLogin();

        String mailTo = sharedPreferences.getString(Config.MailTo, null);
        String mailCC = sharedPreferences.getString(Config.MailCC, null);
        int sendType = sharedPreferences.getInt(Config.MailFile, 0);
        // The summary is the file format, then the recipient and the CC, each part but the CC
        // ending in ';'. For example, PNG with recipient ward and no CC shows PNG;ward;.
        StringBuilder sb = new StringBuilder();
        if (sendType == DefaultEmailActivity.PNG)
            sb.append("PNG;");
        else
            sb.append("PDF;");
        if (!TextUtils.isEmpty(mailTo))
            sb.append(mailTo + ";");
        if (!TextUtils.isEmpty(mailCC))
            sb.append(mailCC);
        textViewDefaultEmail.setText(sb.toString());
        String sDeptNo = sharedPreferences.getString(Config.deptNo, "");
        deptNo.setText(sDeptNo);
        int queryCount = sharedPreferences.getInt(Config.queryDays, 0);
        // A stored 0, which is also the default, shows an empty field rather than 0.
        queryDays.setText(queryCount > 0 ? String.valueOf(queryCount) : "");
    }

    /**
     * drBmpSignature is reset first, so an empty path leaves it null and layoutDoctor_onClick
     * sends no image. The view is hidden when the path is empty or decoding throws. Returns the
     * decoded bitmap or null.
     */
    private Bitmap showSignature(String pathPNG) {
        drBmpSignature = null;
        if (!TextUtils.isEmpty(pathPNG)) {
            try {
                imageViewDoctor.setVisibility(View.VISIBLE);
                drBmpSignature = BitmapFactory.decodeFile(pathPNG);
                imageViewDoctor.setImageBitmap(drBmpSignature);
            } catch (Exception ex) {
                imageViewDoctor.setVisibility(View.GONE);
                Log.e("Exception: ConfigActivity::ShowSignature: ", ex.getMessage(), ex);
            }
        } else {
            imageViewDoctor.setVisibility(View.GONE);
        }
        return drBmpSignature;
    }

    // 按登录状态刷新登录按钮和用户显示.
    private void buttonLogin() {
        // Login state depends on username alone; a nickname is added in parentheses when present,
        // e.g. u1 with nickname N shows u1(N).
        if (TextUtils.isEmpty(username)) {
            isLogin = false;
            buttonLogin.setText(strLogin);
            textViewNickname.setText(null);
        } else {
            isLogin = true;
            buttonLogin.setText(strLogout);
            if (!TextUtils.isEmpty(username)) {
                String name = username;
                if (!TextUtils.isEmpty(nickname))
                    name += "(" + nickname + ")";
                textViewNickname.setText(name);
            }
        }
        // The server is shown in both states, so it stays visible after logout.
        textViewServer.setText(server);
    }

    // 更新配置.
    private void saveConfig() {
        // commit writes synchronously, so the values are stored before the activity finishes.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean isNoiseFilter = switchSmoothFilter.isChecked();
        boolean isGridPrint = switchGrid.isChecked();
        boolean isAutoInterpretation = switchInterpretation.isChecked();
        editor.putBoolean(Config.NoiseFilter, isNoiseFilter);
        editor.putBoolean(Config.GridPrint, isGridPrint);
        editor.putBoolean(Config.AutoInterpretation, isAutoInterpretation);
        Editable editable = deptNo.getText();
        String dept = editable != null ? editable.toString().trim() : "";
        editor.putString(Config.deptNo, dept);
        editable = queryDays.getText();
        int days = 0;
        // Empty or non-numeric text makes parseInt throw; the exception is swallowed and days
        // stays 0, so "" or "7d" store 0.
        try {
            days = editable != null ? Integer.parseInt(editable.toString()) : 0;
        } catch (Exception ex) {
        }
        editor.putInt(Config.queryDays, days);
        editor.commit();
    }

    public void buttonLogin_onClick(View view) {
        if (isLogin) {
            // Logout clears the group and user keys but keeps Server. putString with null removes
            // a key, so later reads get their defaults.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Config.EcgGroupId, null);
            editor.putString(Config.EcgGroupName, null);
            editor.putString(Config.Username, null);
            editor.putString(Config.Nickname, null);
            editor.commit();
            // Only username is reset in memory, which is enough for buttonLogin to show the
            // logged-out state.
            username = null;
            buttonLogin();
        } else
            startActivityForResult(new Intent(this, ConfigServerActivity.class), SERVER_LOGIN);
    }

    public void buttonOK_onClick(View view) {
        // Goes through onBackPressed so the switches and text fields are saved.
        onBackPressed();
    }

    public void layoutDeviceType_onClick(View view) {
        startActivityForResult(new Intent(this, DeviceTypeActivity.class), DEVICE_TYPE_REQ);
    }

    // 点击: 1. 选择导联类型.
    public void layoutLeadType_onClick(View view) {
        startActivityForResult(new Intent(this, LeadTypeActivity.class), LEAD_TYPE_REQ);
    }

    // 点击: 2. 选择采样时长.
    public void layoutSampleDuration_onClick(View view) {
        startActivityForResult(new Intent(this, SampleDurationActivity.class), SAMPLE_DURATION_REQ);
    }

    // 点击: 3. 选择工频突波消噪电平.
    public void layoutNotchFilter_onClick(View view) {
        startActivityForResult(new Intent(this, FilterNotchActivity.class), NOTCH_FILTER_REQ);
    }

    // 点击: 4. 选择低通滤波.
    public void layoutLowpassFilter_onClick(View view) {
        startActivityForResult(new Intent(this, FilterLpassActivity.class), LPASS_FILTER_REQ);
    }

    public void layoutDefaultEmail_onClick(View view) {
        Intent intent = new Intent(this, DefaultEmailActivity.class);
        startActivityForResult(intent, DEFAULT_MAIL_TO);
    }

    public void layoutDoctor_onClick(View view) {
        // Passes the current doctor fields plus the signature bitmap as PNG bytes, or null when no
        // bitmap was decoded. PNG is lossless, so the quality of 100 has no effect.
        Intent intent = new Intent();
        intent.putExtra(Config.DrName, drName);
        intent.putExtra(Config.DrHospital, drHospital);
        intent.putExtra(Config.DoctorSignature, drSignature);
        byte[] byteImage = null;
        if (drBmpSignature != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            drBmpSignature.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteImage = stream.toByteArray(); // getting the byte array
        }
        intent.putExtra(Config.DrBmpSignature, byteImage);
        intent.setClass(this, ConfigDoctorActivity.class);
        startActivityForResult(intent, DOCTOR_INFO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // One editor serves whichever case runs, and each picker case reads the chosen index from
        // data, shows its label and commits it. For duration, notch and low-pass, the index also
        // selects an entry in a matching DataRef value array. For example, notch index 2 stores
        // DataRef.notchFilterValue[2] under NotchFilter, the key PerformFilters.initFilters reads.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (requestCode) {
            case LEAD_TYPE_REQ:
                int leadTypeSelected = data.getIntExtra(Config.LeadType, 0);
                textViewLeadType.setText(leadTypeString[leadTypeSelected]);
                editor.putInt(Config.LeadType, leadTypeSelected);
                editor.commit();
                break;
            case SAMPLE_DURATION_REQ:
                int sampleDurationSelected = data.getIntExtra(Config.SampleDurationIndex, 0);
                textViewSampleDuration.setText(DataRef.sampleDuration[sampleDurationSelected]);
                editor.putInt(Config.SampleDurationIndex, sampleDurationSelected);
                // 原曲線圖的取樣時間.
                editor.putInt(Config.SampleDuration, DataRef.sampleDurationValue[sampleDurationSelected]);
                editor.commit();
                break;
            case NOTCH_FILTER_REQ:
                int notchFilterSelected = data.getIntExtra(Config.NotchFilterIndex, 0);
                textViewNotchFilter.setText(DataRef.notchFilter[notchFilterSelected]);
                editor.putInt(Config.NotchFilterIndex, notchFilterSelected);
                editor.putInt(Config.NotchFilter, DataRef.notchFilterValue[notchFilterSelected]);
                editor.commit();
                break;
            case LPASS_FILTER_REQ:
                int lpFilterSelected = data.getIntExtra(Config.LpFilterIndex, 0);
                textViewLpassFilter.setText(DataRef.lpFilter[lpFilterSelected]);
                editor.putInt(Config.LpFilterIndex, lpFilterSelected);
                editor.putInt(Config.LpFilter, DataRef.lpFilterValue[lpFilterSelected]);
                editor.commit();
                break;
            case DEVICE_TYPE_REQ:
                int deviceTypeSelected = data.getIntExtra(Config.DeviceType, 0);
                textViewDeviceType.setText(deviceType[deviceTypeSelected]);
                editor.putInt(Config.DeviceType, deviceTypeSelected);
                editor.commit();
                break;
            case DEFAULT_MAIL_TO:
                String mailTo = data.getStringExtra(Config.MailTo);
                String mailCC = data.getStringExtra(Config.MailCC);
                int sendType = data.getIntExtra(Config.MailFile, 0);
                // MailProteger is stored but not shown in the summary text.
                String mailProteger = data.getStringExtra(Config.MailProteger);
                StringBuilder sb = new StringBuilder();
                if (sendType == DefaultEmailActivity.PNG)
                    sb.append("PNG;");
                else
                    sb.append("PDF;");
                if (!TextUtils.isEmpty(mailTo))
                    sb.append(mailTo + ";");
                if (!TextUtils.isEmpty(mailCC))
                    sb.append(mailCC);
                textViewDefaultEmail.setText(sb.toString());
                editor.putString(Config.MailTo, mailTo);
                editor.putString(Config.MailCC, mailCC);
                editor.putInt(Config.MailFile, sendType);
                editor.putString(Config.MailProteger, mailProteger);
                editor.commit();
                break;
            case SERVER_LOGIN:
                // The server and user details are read back from preferences rather than from
                // data.
                server = sharedPreferences.getString(Config.Server, null);
                username = sharedPreferences.getString(Config.Username, null);
                nickname = sharedPreferences.getString(Config.Nickname, null);
                textViewServer.setText(server);
                if (!TextUtils.isEmpty(username)) {
                    String name = username;
                    if (!TextUtils.isEmpty(nickname))
                        name += "(" + nickname + ")";
                    textViewNickname.setText(name);
                }
                buttonLogin();
                break;
            case DOCTOR_INFO:
                // The returned doctor fields replace the stored ones, and showSignature decodes
                // the returned path again.
                drName = data.getStringExtra(Config.DrName);
                drHospital = data.getStringExtra(Config.DrHospital);
                drSignature = data.getStringExtra(Config.DoctorSignature);
                textViewDoctorName.setText(drName + "\n" + drHospital);
                showSignature(drSignature);
                editor.putString(Config.DrName, drName);
                editor.putString(Config.DrHospital, drHospital);
                editor.putString(Config.DoctorSignature, drSignature);
                editor.commit();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The home arrow goes through onBackPressed so settings are saved; every item is reported
        // as handled by returning true.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // saveConfig runs before super.onBackPressed so the values are committed before the
        // activity finishes; the caller gets RESULT_OK every time.
        saveConfig();
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }
}
