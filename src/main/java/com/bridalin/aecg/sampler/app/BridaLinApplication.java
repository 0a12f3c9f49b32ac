package com.bridalin.aecg.sampler.app;

import android.app.Activity;
import android.app.Application;

import com.bridalin.aecg.sampler.common.CrashHandler;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;

import java.util.ArrayList;
import java.util.List;

public class BridaLinApplication extends Application {

    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        VHLog.initLogFile(DataRef.getLogFile(this));
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
