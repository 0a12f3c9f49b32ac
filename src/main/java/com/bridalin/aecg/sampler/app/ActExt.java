package com.bridalin.aecg.sampler.app;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Screen set-up shared by activities that call it before {@code super.onCreate}.
 */
public class ActExt {

    /**
     * Applies the device's current language to the resources, as RegStudyActivity and EditActivity
     * do inline, so the layout and strings loaded next follow it.
     */
    public static void resourceConfig(Resources resources) {
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
