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
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.settings.ConfigActivity;
import com.bridalin.aecg.sampler.common.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: from the launcher, screen to screen. */
public final class Jobs {
    static ActivityController<MainActivity> mainController;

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
        return mainController.get();
    }

    /** Starts the activity that {@code from} just asked for, built from that very intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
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
        long end = System.currentTimeMillis() + 20000;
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
