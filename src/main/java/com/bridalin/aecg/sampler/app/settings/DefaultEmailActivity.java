/*
 * Edits the default email recipients, CC, the MailProteger text and the attachment type, PNG or
 * PDF. onCreate reads the current values from shared preferences into the fields and radio
 * buttons; on integrated devices PDF is hidden and PNG forced. Leaving the screen by back or any
 * menu item reads the fields back and returns them in the result intent with RESULT_OK, without
 * writing to preferences here.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;

public class DefaultEmailActivity extends BaseActivity {

    /**
     * Attachment type codes stored under Config.MailFile and returned in the result.
     */
    public static final int PNG = 0;
    public static final int PDF = 1;

    public static final int DEFAULT_FILE = 0;// PNG;

    private EditText editMailTo;
    private EditText editMailCC;
    private EditText editProteger;
    private RadioButton radioButtonPdf;
    private RadioButton radioButtonPng;

    private String mailto;
    private String mailcc;
    private String proteger;
    /**
     * Loaded from preferences, then overwritten from the radio buttons when the screen is left.
     */
    private int fileType = DEFAULT_FILE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BridaLinApplication)getApplication()).addActivity(this);
        setContentView(R.layout.activity_default_email);

        setupToolbar();
        setTitle(R.string.activity_config_tv_default_email);

        SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        mailto      = sharedPreferences.getString(Config.MailTo, null);
        mailcc      = sharedPreferences.getString(Config.MailCC, null);
        fileType    = sharedPreferences.getInt(Config.MailFile, DEFAULT_FILE);
        proteger    = sharedPreferences.getString(Config.MailProteger, "");

        editMailTo      = findViewById(R.id.defaultEmailActivityEditTextMailTo);
        editMailCC      = findViewById(R.id.defaultEmailActivityEditTextMailCC);
        editProteger    = findViewById(R.id.defaultEmailActivityEditTextMailProteger);
        radioButtonPng  = findViewById(R.id.defaultEmailActivityRadioPng);
        radioButtonPdf  = findViewById(R.id.defaultEmailActivityRadioPdf);

        editMailTo.setText(mailto);
        editMailCC.setText(mailcc);
        editProteger.setText(proteger);

        // integrated devices only offer PNG, the PDF option is hidden
        if(DataRef.isIntegratedDevice()) {
            // Forcing PNG here makes the PNG button checked below, even if PDF was stored.
            fileType = PNG;
            radioButtonPdf.setVisibility(View.GONE);
        }

        // Any stored value other than PNG checks the PDF button.
        if(fileType == PNG) radioButtonPng.setChecked(true);
        else radioButtonPdf.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        // Values are taken from the views only at exit, so edits reach the caller only through
        // this result intent.
        mailto  = editMailTo.getText().toString();
        mailcc  = editMailCC.getText().toString();
        proteger= editProteger.getText().toString();
        // Any state where PNG is not checked maps to PDF.
        if(radioButtonPng.isChecked()) fileType = PNG;
        else fileType = PDF;

        Intent intent = new Intent();
        intent.putExtra(Config.MailTo, mailto);
        intent.putExtra(Config.MailCC, mailcc);
        intent.putExtra(Config.MailFile, fileType);
        intent.putExtra(Config.MailProteger, proteger);
        setResult(RESULT_OK, intent);

        // super.onBackPressed finishes the activity and delivers the result set above.
        super.onBackPressed();
    }
}
