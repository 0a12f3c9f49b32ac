/*
 * Lets the user pick an ECG lead configuration from a single-choice list and shows a matching
 * electrode diagram loaded from the app's assets. The starting choice comes from the saved
 * instance state if there is one, otherwise from shared preferences. It is reset to the first
 * entry when it falls outside the list offered for this device kind. Each tap updates the held
 * index and redraws the picture. Leaving through back or any toolbar item returns the index to the
 * caller as a RESULT_OK result extra, and nothing is written to preferences here.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;

import java.io.IOException;
import java.io.InputStream;

public class LeadTypeActivity extends BaseActivity {

    /**
     * Serves as both the result extra key and the log tag, and equals the preferences key the
     * stored index is read from.
     */
    private static final String KEY_SINGLE_SELECT = Config.LeadType;

    private ListView listView = null;
    /**
     * Position of the chosen row, also matched against DataRef.ecgType constants to pick the
     * picture, so list order and those constants must line up.
     */
    private int leadTypeIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BridaLinApplication)getApplication()).addActivity(this);

        setContentView(R.layout.activity_lead_type);
        setupToolbar();
        setTitle(R.string.activity_config_tv_lead_type);

        SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, MODE_PRIVATE);
        int storedLeadTypeIndex = sharedPreferences.getInt(Config.LeadType, 0);

        // A recreated activity keeps the unsaved choice the user made, and the stored value is
        // only the fallback when the bundle lacks the key.
        if(null != savedInstanceState){
            leadTypeIndex = savedInstanceState.getInt("LeadTypeIndex",storedLeadTypeIndex);
        }else{
            leadTypeIndex = storedLeadTypeIndex;
        }

        // 获取 lead type 的描述信息
        int arrayID;
        // Integrated devices get the 12-lead name list and others the 18-lead one, so the valid
        // index range depends on the device kind.
        if (DataRef.isIntegratedDevice()){
            // 12-lead
            arrayID = R.array.leadType12;
        }else{
            // 18-lead
            arrayID = R.array.leadType18;
        }
        String[] leadTypeNames = getResources().getStringArray(arrayID);
        // An index stored for the longer list can be out of range for the shorter one; for
        // example, a stored 7 with only 4 names becomes 0.
        if (leadTypeIndex >= leadTypeNames.length)
            leadTypeIndex = 0;

        listView = findViewById(R.id.leadTypeActivityListView);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, leadTypeNames);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the field changes here, since the list's own single-choice mode moves the
                // check mark.
                leadTypeIndex = i;
                showLeadTypeImage();
            }
        });

        if(leadTypeIndex >= leadTypeNames.length)
            leadTypeIndex = 0;
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The choice mode must be set first, because setItemChecked does nothing while the list is
        // in the default no-choice mode.
        listView.setItemChecked(leadTypeIndex, true);
        showLeadTypeImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putInt("LeadTypeIndex", leadTypeIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, takes the same exit path so the
        // result is always set, and returning true marks the item as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        Intent intent=new Intent();
        intent.putExtra(KEY_SINGLE_SELECT, leadTypeIndex);
        // The result is RESULT_OK even if the choice did not change, and it is set before the
        // super call closes the activity so the caller receives it.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }


    private void showLeadTypeImage(){
        ImageView imageView = findViewById(R.id.leadTypeActivityImageView);
        Bitmap bitmap = null;

        // An index matching none of the cases leaves bitmap null, so the view keeps whatever image
        // it showed before; several 18-lead variants share one picture.
        switch (leadTypeIndex){
            case DataRef.ecgType.lead12:
                bitmap = getImageFromAssetsFile("image/12.jpg");
                break;
            case DataRef.ecgType.leadBaby9:
                bitmap = getImageFromAssetsFile("image/child9.jpg");
                break;
            case DataRef.ecgType.leadBaby12:
                bitmap = getImageFromAssetsFile("image/child12.jpg");
                break;
            case DataRef.ecgType.leadRB:
            case DataRef.ecgType.leadR15:
            case DataRef.ecgType.leadB15:
            case DataRef.ecgType.leadRB18:
                bitmap = getImageFromAssetsFile("image/18.jpg");
                break;
            case DataRef.ecgType.leadXYZ:
                bitmap = getImageFromAssetsFile("image/F.jpg");
                break;
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Decodes an asset path into a bitmap, returning null and logging instead of throwing when the
     * file cannot be opened, in which case the caller skips updating the view.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap bitmap = null;
        AssetManager mgr = this.getAssets();
        try {
            InputStream is = mgr.open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(KEY_SINGLE_SELECT, "can not load image file.");
        }

        return bitmap;
    }
}
