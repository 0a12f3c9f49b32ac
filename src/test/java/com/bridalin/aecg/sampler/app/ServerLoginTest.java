package com.bridalin.aecg.sampler.app;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.settings.ConfigActivity;
import com.bridalin.aecg.sampler.app.settings.ConfigServerActivity;
import com.bridalin.aecg.sampler.common.Config;

import hospital.FtpStandIn;
import hospital.HospitalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings > Server: web service login (one or several groups) and FTP test login. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {
    private HospitalService web;
    private FtpStandIn ftp;

    @Before
    public void startStandIns() throws Exception {
        web = startWeb();
        ftp = new FtpStandIn(0, new File("target/ftp-test"));
    }

    @After
    public void stopStandIns() {
        closeAll();
        ftp.stop();
    }

    /** From the launcher's settings, logs in with the server field as typed; returns the login screen. */
    private static ConfigServerActivity login(ConfigActivity config, String server, String user, String password) {
        config.findViewById(R.id.configActivityButtonLogin).performClick();
        ConfigServerActivity login = next(config);
        ((TextView) login.findViewById(R.id.configServerActivityEditTextServer)).setText(server);
        ((TextView) login.findViewById(R.id.loginActivityEditTextUsername)).setText(user);
        ((TextView) login.findViewById(R.id.loginActivityEditTextPassword)).setText(password);
        login.findViewById(R.id.configServerActivityButtonLogin).performClick();
        return login;
    }

    private static void waitForToastOrFinish(ConfigServerActivity login) {
        waitFor("login answer", () -> login.isFinishing() || ShadowToast.getLatestToast() != null
                || shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
    }

    @Test
    public void webLoginWithOneGroupIsSavedAndShownOnTheLauncher() {
        MainActivity main = launch();
        ConfigActivity config = openSettings(main);
        ConfigServerActivity login = login(config, "127.0.0.1:" + web.getPort(), "anna", "anna123");
        waitForToastOrFinish(login);
        assertTrue(login.isFinishing());
        returnResult(config, login);
        assertEquals("anna(Dr Anna)", text(config, R.id.configActivityTextViewNickname));
        assertEquals("http://127.0.0.1:" + web.getPort() + "/services/ecgwebservice.asmx",
                prefs().getString(Config.Service, null));
        assertEquals("12", prefs().getString(Config.EcgGroupId, null));

        config.onBackPressed();
        mainController.pause().resume();
        assertEquals("anna(Dr Anna)", text(main, R.id.mainActivityTextViewUserName));
        assertEquals("Cardiology", text(main, R.id.mainActivityTextViewGroupName));
    }

    @Test
    public void severalGroupsShowTheChooserAndTheChosenOneIsSaved() {
        ConfigActivity config = openSettings(launch());
        ConfigServerActivity login = login(config, "127.0.0.1:" + web.getPort(), "li", "li123");
        waitForToastOrFinish(login);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView groups = pop.getContentView().findViewById(R.id.layoutGroupListView);
        assertEquals(3, groups.getCount());
        shadowOf(groups).performItemClick(2);
        assertTrue(login.isFinishing());
        assertEquals("Ward 5", prefs().getString(Config.EcgGroupName, null));
        assertEquals("23", prefs().getString(Config.EcgGroupId, null));
        assertEquals("Dr Li", prefs().getString(Config.Nickname, null));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndSavesNoUser() {
        ConfigActivity config = openSettings(launch());
        ConfigServerActivity login = login(config, "127.0.0.1:" + web.getPort(), "anna", "wrong");
        waitForToastOrFinish(login);
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.activity_login_msg2), ShadowToast.getTextOfLatestToast());
        assertEquals(null, prefs().getString(Config.Username, null));
    }

    @Test
    public void ftpLoginIsTestedAndStoredOnSuccessOnly() {
        ConfigActivity config = openSettings(launch());
        String server = "ftp://127.0.0.1:" + ftp.getPort();
        ConfigServerActivity bad = login(config, server, FtpStandIn.USER, "nope");
        waitForToastOrFinish(bad);
        assertEquals(bad.getString(R.string.ftp_connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(bad.isFinishing());
        assertEquals(null, prefs().getString(Config.Username, null));

        ShadowToast.reset();
        ((TextView) bad.findViewById(R.id.loginActivityEditTextPassword)).setText(FtpStandIn.PASSWORD);
        bad.findViewById(R.id.configServerActivityButtonLogin).performClick();
        waitForToastOrFinish(bad);
        assertEquals(bad.getString(R.string.ftp_connect_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());
        assertTrue(prefs().getBoolean(Config.IsFtpServer, false));
        assertEquals(FtpStandIn.USER, prefs().getString(Config.Username, null));
        assertEquals(FtpStandIn.PASSWORD, prefs().getString(Config.FtpPassword, null));
        assertEquals(server, prefs().getString(Config.EcgGroupName, null));
    }

    /** The port used to be read up to the end, so a trailing slash crashed the screen. */
    @Test
    public void anFtpAddressEndingInASlashLogsIn() {
        ConfigActivity config = openSettings(launch());
        ConfigServerActivity login = login(config, "ftp://127.0.0.1:" + ftp.getPort() + "/", FtpStandIn.USER, FtpStandIn.PASSWORD);
        waitForToastOrFinish(login);
        assertEquals(login.getString(R.string.ftp_connect_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }
}
