package com.bridalin.aecg.sampler.app.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.hspecgfilters.NotchBaselineFilter;
import com.bridalin.hspecgotherfilters.BasicFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The notch and basic filters as the sampling screen joins them, on a made-up ECG with mains hum. */
@RunWith(RobolectricTestRunner.class)
public class PerformFiltersTest {

    static final int FS = 500, SECONDS = 10, MAINS = 500, HIGH = 200;

    /** Filters SECONDS of the signal in batches of 50 frames; returns [50 Hz amp, 150 Hz amp, last heart rate]. */
    static double[][] run(int notch, int lp, int chNum) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE);
        prefs.edit().putInt(Config.NotchFilter, notch).putInt(Config.LpFilter, lp).commit();
        PerformFilters pf = new PerformFilters(prefs, FS, chNum);
        pf.setNotchBaselineFilter(new NotchBaselineFilter());
        pf.setBasicFilters(new BasicFilters());
        pf.initFilters();
        short[][] out = new short[FS * SECONDS][];
        int hr = 0;
        for (int t = 0; t < out.length; t += 50) {
            ArrayList<short[]> batch = new ArrayList<>();
            for (int k = t; k < t + 50; k++) {
                // 75 bpm: a 40 ms triangular spike every 400 samples (its spectrum is null at 50 and 150 Hz)
                int d = Math.abs(k % 400 - 200);
                double v = (d < 10 ? 1500 * (10 - d) / 10.0 : 0)
                        + MAINS * Math.sin(2 * Math.PI * 50 * k / FS) + HIGH * Math.sin(2 * Math.PI * 150 * k / FS);
                short[] frame = new short[chNum];
                for (int c = 0; c < chNum; c++) frame[c] = (short) Math.round(v);
                out[k] = frame;
                batch.add(frame);
            }
            hr = pf.filter(0, batch);
        }
        pf.destroy();
        // amplitudes per channel over the last 3 beats (1200 samples: whole cycles of 50 and 150 Hz)
        double[][] amp = new double[chNum][];
        for (int c = 0; c < chNum; c++)
            amp[c] = new double[]{amplitude(out, c, 50), amplitude(out, c, 150), hr};
        return amp;
    }

    static double amplitude(short[][] out, int ch, double f) {
        double re = 0, im = 0;
        int from = out.length - 1200;
        for (int k = from; k < out.length; k++) {
            re += out[k][ch] * Math.cos(2 * Math.PI * f * k / FS);
            im += out[k][ch] * Math.sin(2 * Math.PI * f * k / FS);
        }
        return 2 * Math.hypot(re, im) / 1200;
    }

    @Test
    public void notchRemovesMainsLowPassRemovesHighAndHeartRateIsMeasured() {
        // NotchFilter 50, LpFilter 0, 12-lead frames: hum gone, 150 Hz kept
        for (double[] a : run(50, 0, 12)) {
            assertTrue("50 Hz left: " + a[0], a[0] < 0.05 * MAINS);
            assertTrue("150 Hz lost: " + a[1], a[1] > 0.9 * HIGH);
            assertEquals(75, a[2], 3);
        }
        // NotchFilter 0, LpFilter 40, 18-lead frames: hum only eased by the low-pass slope, 150 Hz gone
        for (double[] a : run(0, 40, 18)) {
            assertTrue("50 Hz notched: " + a[0], a[0] > 0.4 * MAINS);
            assertTrue("150 Hz left: " + a[1], a[1] < 0.1 * HIGH);
            assertEquals(75, a[2], 3);
        }
    }
}
