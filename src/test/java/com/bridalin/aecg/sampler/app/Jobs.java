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
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: from the launcher, screen to screen. */
public final class Jobs {
    static ActivityController<MainActivity> mainController;
    private static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    /**
     * Destroys every activity the helpers started in this test, as leaving the app does. Those of
     * earlier tests that did not close theirs belong to an app that is gone: they are dropped.
     */
    public static void closeAll() {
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
        View v = find(a.getWindow().getDecorView(), a.getString(stringId));
        assertNotNull("no view shows " + a.getString(stringId), v);
        assertTrue(v.performClick());
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static ConfigActivity openSettings(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuSetting));
        return next(main);
    }

    /** Points the settings at the web service stand-in, logged in as its user anna (group 12). */
    public static void loginTo(hospital.HospitalService web) {
        prefs().edit().putString(Config.Server, "127.0.0.1:" + web.getPort())
                .putString(Config.Service, "http://127.0.0.1:" + web.getPort() + hospital.HospitalService.PATH)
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
