/*
 * Lets the user choose a sampling duration from the labels in DataRef.sampleDuration, shown in a
 * single-choice list with the index stored in shared preferences preselected. Taps only update the
 * held index. On back or any toolbar item, the index goes back to the caller as a RESULT_OK result
 * extra keyed like the preference, and the preference itself is not written here.
 */
package com.bridalin.aecg.sampler.app.settings;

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

public class SampleDurationActivity extends BaseActivity {

    /**
     * Equal to the preferences key read in onCreate, so the result extra and the stored value
     * share one name.
     */
    private static final String KEY_SINGLE_SELECT = Config.SampleDurationIndex;

    /**
     * Position in DataRef.sampleDuration, which defaults to 0 when nothing is stored.
     */
    private int sampleDurationIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BridaLinApplication)getApplication()).addActivity(this);

        setContentView(R.layout.activity_single_select);
        setupToolbar();
        setTitle(R.string.activity_config_tv_duration);

        SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, MODE_PRIVATE);
        // The index is read from preferences only, with no saved-instance bundle, so after
        // recreation the choice starts again from the stored value.
        sampleDurationIndex = sharedPreferences.getInt(Config.SampleDurationIndex, 0);

        ListView listView = findViewById(R.id.singleSelectActivityListView);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, DataRef.sampleDuration);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                sampleDurationIndex = i;
            }
        });
        // The choice mode is set before setItemChecked, which does nothing in the default
        // no-choice mode.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(sampleDurationIndex, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar up arrow, exits through onBackPressed so the result
        // is always returned.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putExtra(KEY_SINGLE_SELECT, sampleDurationIndex);
        // RESULT_OK is sent even when the selection is unchanged, and it must be set before
        // super.onBackPressed finishes the activity.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }
}
