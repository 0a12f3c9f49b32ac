/*
 * Turns stored filter settings into configured ECG filter objects and runs sample buffers through
 * them. The caller passes in the preferences, sample rate and channel count. It injects the
 * NotchBaselineFilter and BasicFilters objects through the setters, then calls initFilters, which
 * reads the low-pass level, notch level and EMG switch from preferences and creates the filters.
 * filter applies both stages to every buffer in place, and destroy releases both objects.
 */
package com.bridalin.aecg.sampler.app.sample;

import android.content.SharedPreferences;
import android.util.Log;

import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.hspecgfilters.NotchBaselineFilter;
import com.bridalin.hspecgotherfilters.BasicFilters;

import java.util.ArrayList;

public class PerformFilters {


    static int dur;
    // 基线校正
    private boolean baselineFilterSwitch;
    /**
     * initFilters always sets this to 0.0, so BasicFilters.create gets a zero high-pass value
     * rather than a stored one.
     */
    private double hpFilter;
    private int lpFilter;
    // EMG 滤波开关
    private boolean noiseFilterSwitch;
    private int notchFilter;
    private int sampleRate;
    private int chNum;

    private int heartRate;

    private SharedPreferences sharedPreferences;

    /**
     * Both objects come from the setters, and destroy nulls them after releasing them.
     */
    NotchBaselineFilter notchBaselineFilter = null;
    BasicFilters basicFilters = null;

    public PerformFilters(SharedPreferences sharedPreferences, int sampleRate, int chNum) {
        this.sharedPreferences = sharedPreferences;
        this.sampleRate = sampleRate;
        this.chNum = chNum;
    }

    public boolean isBaselineFilterSwitch() {
        return baselineFilterSwitch;
    }

    public double getHpFilter() {
        return hpFilter;
    }

    public int getLpFilter() {
        return lpFilter;
    }

    public boolean isNoiseFilterSwitch() {
        return noiseFilterSwitch;
    }

    public int getNotchFilter() {
        return notchFilter;
    }

    public NotchBaselineFilter getNotchBaselineFilter() {
        return notchBaselineFilter;
    }

    public void setNotchBaselineFilter(NotchBaselineFilter notchBaselineFilter) {
        this.notchBaselineFilter = notchBaselineFilter;
    }

    public void setBasicFilters(BasicFilters basicFilters) {
        this.basicFilters = basicFilters;
    }

    /**
     * Call this after the setters. When the stored notch level is above zero, create is called on
     * notchBaselineFilter directly, so it must already be set. Absent keys give 0 or false, and a
     * notch level of 0 skips the notch/baseline stage here and in filter.
     */
    public void initFilters() {

        hpFilter = 0.0;
        this.lpFilter = sharedPreferences.getInt(Config.LpFilter, 0);
        // 工频消噪电平
        this.notchFilter = sharedPreferences.getInt(Config.NotchFilter, 0);
        // 基线校正关闭
        this.baselineFilterSwitch = false;
        // EMG 滤波开关
        this.noiseFilterSwitch = sharedPreferences.getBoolean(Config.NoiseFilter, false);
        Log.i("HpassFilter:", Double.toString(this.hpFilter));
        Log.i("LpassFilter:", Integer.toString(this.lpFilter));
        Log.i("NotchFilter:", Integer.toString(this.notchFilter));
        Log.i("Baseline:", Boolean.toString(baselineFilterSwitch));
        Log.i("EMGFilter:", Boolean.toString(noiseFilterSwitch));
        // 工频消噪、基线校正
        if (this.notchFilter > 0) {
            // 工频消噪电平 > 0，设置值有效
            if (!this.notchBaselineFilter.create("licensee@filters.example", this.notchFilter, this.chNum))
                Log.w("NotchBaselineFilter", "Create error!");
        }
        // 滤波
        if (this.basicFilters != null) {
            // A failed create is only logged; basicFilters stays non-null, so filter still calls
            // sFilter on it.
            if (!this.basicFilters.create("licensee@filters.example", this.notchFilter, this.lpFilter,
                    (float) this.hpFilter, this.noiseFilterSwitch, this.chNum))
                Log.w("BasicFilter", "Create error!");
        }
    }

    public void destroy() {
        if (notchBaselineFilter != null)
            notchBaselineFilter.destroy();
        if (basicFilters != null)
            basicFilters.destroy();
        notchBaselineFilter = null;
        basicFilters = null;
    }

    /**
     * Each buffer goes through the notch/baseline stage first, then the basic stage. The result is
     * the last positive value sFilter returned, or 0 if none was positive or the list is empty;
     * returns 0, 72, 0 over three buffers give 72.
     */
    public int filter(int groupNo, ArrayList<short[]> shorts) {
        short[] buffer = null;
        int count = shorts.size();
        short result = 0;
        for (int n = 0; n < count; n++) {
            buffer = shorts.get(n);
            if (this.notchFilter > 0)
                // 工频消噪电平 > 0，设置值有效
                notchBaselineFilter(groupNo, buffer);
            if (this.basicFilters != null) {
                short m = this.basicFilters.sFilter(buffer);
                if (m > 0) result = m;
            }
        }
        return result;
    }

    // 工频消噪、基线校正
    private void notchBaselineFilter(int groupNo, short[] data) {
        notchBaselineFilter.sFilter(data);
    }

}
