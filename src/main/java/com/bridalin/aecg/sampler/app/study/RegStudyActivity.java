/*
 * Hosts three action-bar tabs for starting a study: add new, already registered, and the exam
 * list. Selecting a tab replaces the activityRegStudyLayout container with the matching fragment.
 * The registered and exam-list fragments set this activity's result and finish it. A scan result
 * arriving here is forwarded to the add fragment.
 */
package com.bridalin.aecg.sampler.app.study;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridalin.aecg.sampler.app.R;

import java.util.Locale;

public class RegStudyActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Used in onActivityResult to find the add fragment by its tag.
     */
    FragmentManager fm = getSupportFragmentManager();
   
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    };
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    };
    FragmentTransaction ft ;

    /**
     * Both fragments are created once per activity and reused on every tab switch.
     */
    Fragment fragmentNewStudy = new AddStudyFragment();
    Fragment fragmentRegistered = new RegistedFragment();
    private static final String TAG_STUDY_ADD = "add";
    private static final String TAG_STUDY_REG = "reg";

    String msg1;
    String msg2;
    String msg3;
   /**
    * Request code that onActivityResult checks before forwarding a scan result.
    */
   final int RqCode_Scan = 1;
   /**
    * Created the first time the third tab is selected and reused afterwards.
    */
   private ExamListFragment examListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Reapplies the default locale to the resources before the layout and strings are loaded.
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, dm);

        setContentView(R.layout.activity_reg_study);

        // Must run before initActionBar, which reads the tab titles from msg1 to msg3.
        loadResource();

        // 设置ActionBar
        this.initActionBar();
    }

    void loadResource() {
        msg1 = getString(R.string.activity_reg_study_msg1);
        msg2 = getString(R.string.activity_reg_study_msg2);
        msg3 = getString(R.string.exam_list);
    }
    /**
     * 初始化动作条
     */
    private void initActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // In tab mode, adding the first tab selects it, so onTabSelected fires for position 0 and
        // the add fragment is shown first.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab = actionBar.newTab();
        tab.setText(msg1);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        // 已登记Tab页
        tab = actionBar.newTab();
        tab.setText(msg2);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        // 检验单Tab页
        tab = actionBar.newTab();
        tab.setText(msg3);
        tab.setTabListener(this);
        actionBar.addTab(tab);
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Positions follow the order of the addTab calls: 0 is add, 1 is registered and 2 is the
        // exam list.
        switch (tab.getPosition()) {
            case 0:
                ft.replace(R.id.activityRegStudyLayout, fragmentNewStudy,TAG_STUDY_ADD);
                break;
            case 1:
                ft.replace(R.id.activityRegStudyLayout, fragmentRegistered,TAG_STUDY_REG);
                break;
            case 2:
                if (examListFragment==null){
                    examListFragment = new ExamListFragment();
                }
                ft.replace(R.id.activityRegStudyLayout,examListFragment,examListFragment.tag);
                break;
            default:
                break;
        }
    }

    /**
     * 当受试者ID扫描完成时
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 获取扫描完成结果
        if (requestCode == RqCode_Scan) {
            if (resultCode == RESULT_OK) {
                Fragment fg = fm.findFragmentByTag(TAG_STUDY_ADD);
                if(fg!=null){
                    // Only successful scans are forwarded, and only when the add fragment is
                    // registered under its tag, which happens once tab 0 has been shown.
                    fg.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }
}
