/*
 * Offers the notch filter choices from DataRef.notchFilter as a single-choice list and returns the
 * picked position. The initial check comes from the index saved under Config.NotchFilterIndex. A
 * tap only records the position; back or any menu item returns it with RESULT_OK.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;

public class FilterNotchActivity extends BaseActivity {

    /**
     * The result key equals the preference key, so the caller can store the index as received.
     */
    private static final String KEY_SINGLE_SELECT = Config.NotchFilterIndex;

    /**
     * Index into DataRef.notchFilter, replaced on each item tap.
     */
    private int notchFilterIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BridaLinApplication)getApplication()).addActivity(this);
        setContentView(R.layout.activity_single_select);

        setupToolbar();
        setTitle(R.string.activity_config_tv_notch_filter);

        SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        notchFilterIndex = sharedPreferences.getInt(Config.NotchFilterIndex, 0);

        ListView listView = findViewById(R.id.singleSelectActivityListView);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, DataRef.notchFilter);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                notchFilterIndex = position;
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the saved index, defaulting to the first entry when nothing is stored.
        listView.setItemChecked(notchFilterIndex, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Sent even if no item was tapped; then it is the saved index.
        intent.putExtra(KEY_SINGLE_SELECT, notchFilterIndex);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }
}
