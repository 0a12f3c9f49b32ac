/*
 * Edits the doctor's name, hospital and hand-drawn signature, and hands them back to the calling
 * activity as a result. onCreate fills the two text fields from the launch intent's extras and
 * decodes an optional signature image passed as a byte array. onResume then puts that bitmap into
 * the drawing view. Every way of leaving the screen (back key, toolbar item, OK button) runs
 * onBackPressed, which saves the drawing as a PNG in the signature folder and returns the name,
 * hospital and file path with RESULT_OK.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;

import java.io.File;
import java.io.FileNotFoundException;

public class ConfigDoctorActivity extends BaseActivity {

    private EditText editTextDrName;
    private EditText editTextHospital;
    private HandDrawView handDrawView;

    /**
     * Signature decoded from the launch intent. It stays null when no image bytes were passed or
     * decoding failed.
     */
    private Bitmap drBmpSignature = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BridaLinApplication)getApplication()).addActivity(this);

        setContentView(R.layout.activity_config_doctor);

        setupToolbar();
        setTitle(R.string.activity_config_doctor_title);

        editTextDrName      = findViewById(R.id.configDoctorActivityEditTextName);
        handDrawView        = findViewById(R.id.configDoctorActivityHandDrawView);
        editTextHospital    = findViewById(R.id.configDoctorActivityEditTextHospital);

        Intent intent       = getIntent();
        if(intent != null)
        {
            String drName               = intent.getStringExtra(Config.DrName);
            intent.getStringExtra(Config.DoctorSignature);
            String drHospital           = intent.getStringExtra(Config.DrHospital);

            editTextDrName.setText(drName);
            editTextHospital.setText(drHospital);

            try {
                byte[] b = intent.getByteArrayExtra(Config.DrBmpSignature);
                if(b != null) {
                    Bitmap bmpSignature = BitmapFactory.decodeByteArray(b, 0, b.length);
                    // BitmapFactory returns an immutable bitmap. Copying with the mutable flag set
                    // gives the drawing view a bitmap it can paint on.
                    drBmpSignature      = bmpSignature.copy(Bitmap.Config.RGB_565, true);
                } else {
                    drBmpSignature = null;
                }
            }catch(Exception ex) {
                // A decode failure is only logged, so the screen still opens with its text fields
                // filled.
                Log.e("Exception: ConfigDoctorActivity::onCreate: " , ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, passing the launch-intent bitmap, which may be null.
        handDrawView.setSignature(drBmpSignature);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up arrow, is treated as leaving the screen, so
        // the same save-and-return path runs.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        // An empty path means the folder could not be created. In that case nothing is written,
        // but the result below still carries the empty string under DoctorSignature.
        String signature = getSignatureFile();
        if(!TextUtils.isEmpty(signature)) {
            try {
                handDrawView.saveToFile(signature);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A failed write only shows a toast. The result is still returned with the path.
                Toast.makeText(this, "Cannot write file:" + signature, Toast.LENGTH_SHORT).show();
            }
        }

        Intent intent = new Intent();
        intent.putExtra(Config.DrName           , editTextDrName.getText().toString());
        intent.putExtra(Config.DrHospital       , editTextHospital.getText().toString());
        intent.putExtra(Config.DoctorSignature  , signature);
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    public void buttonClear_onClick(View view) {
        handDrawView.clear();
    }

    public void buttonOK_onClick(View view)
    {
        onBackPressed();
    }

    /**
     * Builds the absolute path of me.png inside the signature folder, creating the folder when it
     * is absent, and returns an empty string if mkdirs fails. The name is fixed, so each save
     * replaces the previous signature file.
     */
    private String getSignatureFile() {
        File path = DataRef.getSignatureFolderN(getApplicationContext());
        boolean bPath = path.exists();
        if(bPath==false) {
            bPath = path.mkdirs();
        }
        if(bPath==true) {
            return   new File(path, "me.png").getAbsolutePath();
        }
        else
        {
            Log.e("getSignatureFile", "Cannot create external storage directory");
        }
        return "";
    }

}
