package com.bridalin.aecg.sampler.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.settings.ConfigActivity;
import com.bridalin.aecg.sampler.common.Config;

import static com.bridalin.aecg.sampler.app.Jobs.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The launcher and the settings screens, each reached the way a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static SharedPreferences prefs() {
        return Jobs.prefs();
    }


    /** Opens a picker row of the settings screen, picks list row {@code pos} and comes back. */
    private static void pick(ConfigActivity config, View.OnClickListener row, int listId, int pos) {
        row.onClick(null);
        Activity picker = next(config);
        ListView list = picker.findViewById(listId);
        shadowOf(list).performItemClick(pos);
        picker.onBackPressed();
        returnResult(config, picker);
    }

    @Test
    public void launcherShowsStoredUserGroupAndDevice() {
        prefs().edit().putString(Config.Username, "anna").putString(Config.Nickname, "Dr A")
                .putString(Config.EcgGroupName, "Cardiology").putInt(Config.DeviceType, 1).commit();
        MainActivity main = launch();
        assertEquals("anna(Dr A)", text(main, R.id.mainActivityTextViewUserName));
        assertEquals("Cardiology", text(main, R.id.mainActivityTextViewGroupName));
        assertEquals("Bluetooth", text(main, R.id.mainActivityTextViewDeviceType));
        assertEquals("1.0", text(main, R.id.mainActivityTextViewVersion));
        assertTrue(text(main, R.id.mainActivityTextViewFreeMemory).matches("Free memory: \\d.*"));
    }

    @Test
    public void pickersStoreTheirChoiceAndSettingsShowIt() {
        MainActivity main = launch();
        ConfigActivity c = openSettings(main);
        int list = R.id.singleSelectActivityListView;
        pick(c, c::layoutDeviceType_onClick, list, 2);
        pick(c, c::layoutLeadType_onClick, R.id.leadTypeActivityListView, 4);
        pick(c, c::layoutSampleDuration_onClick, list, 1);
        pick(c, c::layoutNotchFilter_onClick, list, 1);
        pick(c, c::layoutLowpassFilter_onClick, list, 3);
        assertEquals("Serial", text(c, R.id.configActivityTextViewDeviceType));
        assertEquals("Frank (X,Y,Z)", text(c, R.id.configActivityTextViewLeadType));
        assertEquals("20 s", text(c, R.id.configActivityTextViewDuration));
        assertEquals("50 Hz", text(c, R.id.configActivityTextViewNotchFilter));
        assertEquals("70 Hz", text(c, R.id.configActivityTextViewLowpassFilter));
        SharedPreferences p = prefs();
        assertEquals(2, p.getInt(Config.DeviceType, -1));
        assertEquals(4, p.getInt(Config.LeadType, -1));
        assertEquals(20, p.getInt(Config.SampleDuration, -1));
        assertEquals(50, p.getInt(Config.NotchFilter, -1));
        assertEquals(70, p.getInt(Config.LpFilter, -1));

        // a second round with other values, then the switches and text fields saved on the way out
        pick(c, c::layoutDeviceType_onClick, list, 0);
        pick(c, c::layoutNotchFilter_onClick, list, 2);
        assertEquals("Demo", text(c, R.id.configActivityTextViewDeviceType));
        assertEquals(60, prefs().getInt(Config.NotchFilter, -1));
        ((android.widget.Switch) c.findViewById(R.id.configActivitySwitchSmoothFilter)).setChecked(true);
        ((TextView) c.findViewById(R.id.dept_no)).setText("D7");
        ((TextView) c.findViewById(R.id.query_days)).setText("5");
        c.buttonOK_onClick(null);
        assertTrue(prefs().getBoolean(Config.NoiseFilter, false));
        assertEquals("D7", prefs().getString(Config.deptNo, null));
        assertEquals(5, prefs().getInt(Config.queryDays, 0));

        // back on the launcher, the new device shows
        mainController.pause().resume();
        assertEquals("Demo", text(main, R.id.mainActivityTextViewDeviceType));
    }

    @Test
    public void defaultEmailIsStoredAndSummarised() {
        ConfigActivity c = openSettings(launch());
        c.layoutDefaultEmail_onClick(null);
        Activity mail = next(c);
        ((TextView) mail.findViewById(R.id.defaultEmailActivityEditTextMailTo)).setText("a@b.c");
        ((TextView) mail.findViewById(R.id.defaultEmailActivityEditTextMailProteger)).setText("pw");
        ((android.widget.RadioButton) mail.findViewById(R.id.defaultEmailActivityRadioPdf)).setChecked(true);
        mail.onBackPressed();
        returnResult(c, mail);
        assertEquals("PDF;a@b.c;", text(c, R.id.configActivityTextViewDefaultEmail));
        assertEquals(1, prefs().getInt(Config.MailFile, 0));
        assertEquals("pw", prefs().getString(Config.MailProteger, null));
    }

    @Test
    public void drawnSignatureIsSavedAndShown() {
        ConfigActivity c = openSettings(launch());
        c.layoutDoctor_onClick(null);
        Activity doctor = next(c);
        ((TextView) doctor.findViewById(R.id.configDoctorActivityEditTextName)).setText("Li");
        View pad = doctor.findViewById(R.id.configDoctorActivityHandDrawView);
        pad.layout(0, 0, 200, 100);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 190, 90, 0));
        doctor.findViewById(R.id.configDoctorActivityButtonOK).performClick();
        returnResult(c, doctor);

        String path = prefs().getString(Config.DoctorSignature, null);
        assertTrue(new File(path).isFile());
        android.graphics.Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(200, png.getWidth());
        assertTrue(android.graphics.Color.red(png.getPixel(100, 50)) < 100);
        assertEquals(android.graphics.Color.WHITE, png.getPixel(190, 10));
        ImageView shown = c.findViewById(R.id.configActivityImageViewDoctor);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("Li\n", text(c, R.id.configActivityTextViewDoctor));
    }

    @Test
    public void logoutClearsTheUser() {
        prefs().edit().putString(Config.Username, "anna").putString(Config.EcgGroupName, "G")
                .putString(Config.Server, "srv").commit();
        ConfigActivity c = openSettings(launch());
        c.findViewById(R.id.configActivityButtonLogin).performClick();
        assertNull(prefs().getString(Config.Username, null));
        assertNull(prefs().getString(Config.EcgGroupName, null));
        assertEquals("srv", prefs().getString(Config.Server, null));
        assertEquals(c.getString(R.string.activity_config_btn_login),
                ((TextView) c.findViewById(R.id.configActivityButtonLogin)).getText().toString());
    }
}
