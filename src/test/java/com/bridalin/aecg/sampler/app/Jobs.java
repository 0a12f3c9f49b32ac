package com.bridalin.aecg.sampler.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bridalin.aecg.sampler.app.settings.ConfigActivity;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.model.Ecg;

import hospital.HospitalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: from the launcher, screen to screen. */
public final class Jobs {
    static ActivityController<MainActivity> mainController;
    private static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();
    private static HospitalService web;

    /**
     * Destroys every activity the helpers started in this test, as leaving the app does, and stops
     * the web service. Those of earlier tests that did not close theirs belong to an app that is
     * gone: they are dropped.
     */
    public static void closeAll() {
        if (web != null) web.stop();
        web = null;
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (a.getApplication() == RuntimeEnvironment.getApplication() && !a.isDestroyed()) started.get(i).destroy();
        }
        started.clear();
    }

    /** DataRef and the FileProvider keep the folders of the first test in this JVM: not this test's. */
    public static void freshFolders() {
        ReflectionHelpers.setStaticField(DataRef.class, "filesDirCache", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE);
    }

    /** Starts the app from its launcher intent. */
    public static MainActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull(launcher);
        mainController = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        started.add(mainController);
        return mainController.get();
    }

    public static EcgBLL bll() {
        return new EcgBLL(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers a patient and stores a recording of the given lead type as the sampling screen
     * does (channel-major samples, status 2), recorded the given minutes ago.
     */
    public static Ecg store(String name, int leadType, int channels, int seconds, int minutesAgo) throws Exception {
        Ecg ecg = new Ecg();
        ecg.id = UUID.randomUUID();
        ecg.patientName = name;
        ecg.patientId = "P-" + name;
        ecg.gender = 1;
        ecg.age = 40;
        ecg.ageUnit = "y";
        ecg.addtion = "";  // registration stores "" without a clinical history
        ecg.recordDate = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        ecg.status = 1;
        assertTrue(bll().insert(ecg));
        if (seconds == 0) return ecg;  // registered, not recorded

        ecg.sampleRate = 500;
        ecg.uVpb = 2.5;
        ecg.duration = seconds;
        ecg.dataCount = seconds * ecg.sampleRate;
        ecg.leadType = leadType;
        ecg.data = new short[channels][ecg.dataCount];
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < ecg.dataCount; i++) {
                int t = i % 400 - 200;  // an R peak every 800 ms, its height telling the channel
                ecg.data[c][i] = (short) ((100 + 20 * c) * Math.exp(-t * t / 50.0));
            }
        }
        ecg.heartRate = 75;
        ecg.highpassFilter = "0.05Hz";
        ecg.lowpassFilter = "150Hz";
        ecg.notchFilter = "50Hz";
        ecg.baselineFilter = "0.05Hz";
        ecg.smoothFilter = "OFF";
        ecg.device = "demo";
        ecg.status = 2;
        assertTrue(bll().update(ecg));
        return ecg;
    }

    /** Starts the activity that {@code from} just asked for, built from that very intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished activity's result back to the one that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", req);
        ShadowActivity s = shadowOf(finished);
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(req.intent, s.getResultCode(), s.getResultIntent());
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing the given string, as a user taps a button without an id. */
    public static void clickText(Activity a, int stringId) {
        View v = find(a.getWindow().getDecorView(), TextView.class, a.getString(stringId));
        assertNotNull("no view shows " + a.getString(stringId), v);
        assertTrue(v.performClick());
    }

    /** The first view under v of the type, showing the text unless that is null. */
    public static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static ConfigActivity openSettings(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuSetting));
        return next(main);
    }

    /** Starts the web service stand-in for this test; closeAll stops it. */
    public static HospitalService startWeb() throws IOException {
        web = new HospitalService(0, new File("stubs/server/hospital-data.json"));
        return web;
    }

    /** Points the settings at the web service stand-in, logged in as its user anna (group 12). */
    public static void loginTo(HospitalService web) {
        prefs().edit().putString(Config.Server, "127.0.0.1:" + web.getPort())
                .putString(Config.Service, "http://127.0.0.1:" + web.getPort() + HospitalService.PATH)
                .putBoolean(Config.IsFtpServer, false).putString(Config.Username, "anna")
                .putString(Config.Nickname, "Dr Anna").putString(Config.EcgGroupId, "12")
                .putString(Config.EcgGroupName, "Cardiology").commit();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
