package com.bridalin.aecg.sampler.app;

import android.os.Handler;
import android.os.Looper;

import com.bridalin.aecg.sampler.bll.AppExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The app's executors: disk and network work off the main thread, results posted to it. */
public class DefAppExecutors implements AppExecutors {
    private static DefAppExecutors instance;

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor networkIO = Executors.newFixedThreadPool(3);
    private final Executor mainThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static synchronized DefAppExecutors getInstance() {
        if (instance == null) {
            instance = new DefAppExecutors();
        }
        return instance;
    }

    @Override
    public Executor diskIO() {
        return diskIO;
    }

    @Override
    public Executor mainThread() {
        return mainThread;
    }

    @Override
    public Executor networkIO() {
        return networkIO;
    }
}
