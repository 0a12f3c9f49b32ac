package com.bridalin.aecg.sampler.app.ecgview;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.bridalin.aecg.sampler.app.MainActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.sample.SampleActivity;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.Ecg;

import hospital.FtpStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The ECG library from the launcher: ECGs stored as the sampling screen stores them are listed by
 * filter, search and page, uploaded to the web service and the FTP stand-ins, deleted and recorded
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgLibTest {
    /**
     * Replaced in every setup, so each test gets a server that no earlier test has stopped.
     */
    private FtpStandIn ftp;
    /**
     * Shared by the server, which writes uploaded files here, and by ftpLead, which reads them
     * back.
     */
    private final File ftpFolder = new File("target/ftp-library");

    @Before
    public void startServers() throws Exception {
        loginTo(startWeb());
        File[] old = ftpFolder.listFiles();
        if (old != null) for (File f : old) f.delete();
        // Port 0 is passed in; useFtp reads the port actually served back through getPort.
        ftp = new FtpStandIn(0, ftpFolder);
    }

    @After
    public void stopServers() {
        closeAll();
        ftp.stop();
    }

    /**
     * Returns null once an ECG has been deleted, which the delete test relies on.
     */
    static Ecg stored(UUID id) {
        return bll().getById(id, 0, false);
    }

    static EcgLibActivity openLibrary(MainActivity main) {
        clickText(main, R.string.activity_main_btn_lib);
        return next(main);
    }

    static ListView rows(EcgLibActivity lib) {
        return lib.findViewById(R.id.ecgLibActivityListView);
    }

    /**
     * Collects the patient names of the current page only, in adapter order, by asking the adapter
     * for each row with no view to reuse.
     */
    static List<String> names(EcgLibActivity lib) {
        ListAdapter rows = rows(lib).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, rows(lib));
            names.add(((TextView) row.findViewById(R.id.itemEcgLibTextViewPatientName)).getText().toString());
        }
        return names;
    }

    /**
     * Fails the test when the name is not on the current page, rather than returning -1 to the
     * caller.
     */
    static int position(EcgLibActivity lib, String name) {
        int p = names(lib).indexOf(name);
        assertTrue(name + " listed", p >= 0);
        return p;
    }

    /** Ticks the named patient's row as the user taps its box. */
    static void tick(EcgLibActivity lib, String name) {
        // The box is clicked rather than set, so the tick goes through the row's own click
        // handling as a tap would.
        View row = rows(lib).getAdapter().getView(position(lib, name), null, rows(lib));
        CheckBox box = row.findViewById(R.id.itemEcgLibCheckBox);
        box.performClick();
        assertTrue(box.isChecked());
    }

    static String page(EcgLibActivity lib) {
        return text(lib, R.id.ecgLibActivityTextViewPageIndex);
    }

    /** The page buttons have no ids: first, previous, (label), next, last in the bar. */
    static void pageButton(EcgLibActivity lib, int index) {
        // Buttons are found by their place among the page label's siblings: 0 first, 1 previous, 3
        // next, 4 last.
        ViewGroup bar = (ViewGroup) lib.findViewById(R.id.ecgLibActivityTextViewPageIndex).getParent();
        assertTrue(bar.getChildAt(index).performClick());
    }

    static void search(EcgLibActivity lib, String word) {
        // Idling the main looper lets the action bar and its search view be built before they are
        // searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SearchView search = find(lib.getWindow().getDecorView(), SearchView.class, null);
        assertNotNull("search in the action bar", search);
        // Passing true submits the query, which is what makes the list reload.
        search.setQuery(word, true);
    }

    /** Uploads the ticked rows from the menu; returns the dialog's final message. */
    static String upload(EcgLibActivity lib) {
        // Clearing the shadow's dialog record makes getLatestDialog return this upload's dialog,
        // not one left by an earlier step.
        ShadowDialog.reset();
        assertTrue(shadowOf(lib).clickMenuItem(R.id.ecgLibMenuUpload));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        // The message is polled until the totals appear; the full text is returned so tests
        // compare succeeded and failed counts exactly.
        waitFor("upload finished", () -> message.getText().toString().startsWith("Upload finished"));
        return message.getText().toString();
    }

    @Test
    public void theListIsFilteredAndPaged() throws Exception {
        // Worked numbers: 53 not-uploaded rows at 50 to a page give "1/2", with 3 rows left for
        // page 2.
        for (int i = 0; i < 53; i++) store("Wang " + i, 0, 12, 1, 100 + i);
        Ecg sent = store("Li Na", 0, 12, 1, 5);
        sent.status = 3;
        bll().updateStatus(sent);
        // This registration is left out of the default list: page 2 then holds just the three last
        // Wang rows.
        store("Zhou Min", 0, 12, 0, 1);  // registered only

        EcgLibActivity lib = openLibrary(launch());
        assertEquals("not uploaded, newest first, 50 to a page", "1/2", page(lib));
        List<String> shown = names(lib);
        assertEquals(50, shown.size());
        assertEquals("Wang 0", shown.get(0));
        // Next, first, last and previous are pressed in turn; last and next both land on the 3-row
        // page.
        pageButton(lib, 3);
        assertEquals("2/2", page(lib));
        assertEquals(List.of("Wang 50", "Wang 51", "Wang 52"), names(lib));
        pageButton(lib, 0);
        assertEquals("1/2", page(lib));
        pageButton(lib, 4);
        assertEquals(3, names(lib).size());
        pageButton(lib, 1);
        assertEquals("1/2", page(lib));

        // The uploaded filter shows only the ECG whose status was set to 3.
        lib.findViewById(R.id.ecgLibActivityRadioUpload).performClick();
        assertEquals("1/1", page(lib));
        assertEquals(List.of("Li Na"), names(lib));
        View row = rows(lib).getAdapter().getView(0, null, rows(lib));
        // The row's gender, age and parameter fields carry these formatted texts for the stored
        // ECG.
        assertEquals("Male", ((TextView) row.findViewById(R.id.itemEcgLibTextViewGender)).getText().toString());
        assertEquals("40 years", ((TextView) row.findViewById(R.id.itemEcgLibTextViewAge)).getText().toString());
        assertEquals("HR = 75 bpm", ((TextView) row.findViewById(R.id.itemEcgLibTextViewParameter)).getText().toString());

        // All 55 rows give two pages again, and the registration and the uploaded ECG now lead the
        // list.
        lib.findViewById(R.id.ecgLibActivityRadioAll).performClick();
        assertEquals("1/2", page(lib));
        assertEquals(List.of("Zhou Min", "Li Na"), names(lib).subList(0, 2));
    }

    /** The search word used to be dropped by the page buttons: page 2 then listed everyone. */
    @Test
    public void theSearchHoldsAcrossPages_aFilterClearsIt() throws Exception {
        // 52 Wang rows and 3 Li rows: 55 in all, 52 matching "wang".
        for (int i = 0; i < 52; i++) store("Wang " + i, 0, 12, 1, 100 + i);
        for (int i = 0; i < 3; i++) store("Li " + i, 0, 12, 1, 200 + i);

        EcgLibActivity lib = openLibrary(launch());
        lib.findViewById(R.id.ecgLibActivityRadioAll).performClick();
        search(lib, "wang");
        assertEquals("1/2", page(lib));
        // With the search kept, page 2 holds the 2 matches past the first 50.
        pageButton(lib, 3);
        assertEquals("2/2", page(lib));
        assertEquals(List.of("Wang 50", "Wang 51"), names(lib));

        search(lib, "li");
        assertEquals("1/1", page(lib));
        assertEquals(List.of("Li 0", "Li 1", "Li 2"), names(lib));
        // Picking a filter drops the search: all 55 not-uploaded rows return, so page 2 has 5.
        lib.findViewById(R.id.ecgLibActivityRadioUnupload).performClick();
        assertEquals("1/2", page(lib));
        pageButton(lib, 3);
        assertEquals(5, names(lib).size());
    }

    /**
     * Two ECGs go up, one of them without a clinical history (null, as registration stores a
     * hospital order that has none); the third, registered but never recorded, cannot: the dialog
     * counts all three.
     */
    @Test
    public void threeAreUploadedByHttpOneFails() throws Exception {
        // Each ECG's status before upload is checked after it: uploaded ones read 3, the failed
        // registration keeps 1.
        Ecg recorded = store("Li Na", 0, 12, 10, 2);
        Ecg registered = store("Zhou Min", 0, 12, 0, 1);
        Ecg noHistory = store("Sun Li", 0, 12, 10, 3);
        // The history is cleared and written back, so the upload reads it as null from storage.
        noHistory.addtion = null;
        assertTrue(bll().update(noHistory));

        EcgLibActivity lib = openLibrary(launch());
        lib.findViewById(R.id.ecgLibActivityRadioAll).performClick();
        tick(lib, "Li Na");
        tick(lib, "Zhou Min");
        tick(lib, "Sun Li");
        assertEquals("Upload finished. Total: 3, succeeded: 2, failed: 1", upload(lib));
        assertEquals(3, stored(recorded.id).status);
        assertEquals(3, stored(noHistory.id).status);
        assertEquals(1, stored(registered.id).status);
    }

    /** Without a login nothing is sent. */
    @Test
    public void uploadingAsksForALoginFirst() throws Exception {
        // Removing the stored user name is the missing login; the dialog then shows the login
        // message and the ECG keeps status 2.
        prefs().edit().remove(Config.Username).commit();
        Ecg recorded = store("Li Na", 0, 12, 10, 2);
        EcgLibActivity lib = openLibrary(launch());
        tick(lib, "Li Na");
        ShadowDialog.reset();
        assertTrue(shadowOf(lib).clickMenuItem(R.id.ecgLibMenuUpload));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(lib.getString(R.string.activity_ecg_lib_msg9), message.getText().toString());
        assertEquals(2, stored(recorded.id).status);
    }

    static void useFtp(FtpStandIn ftp) {
        prefs().edit().putBoolean(Config.IsFtpServer, true).putString(Config.Server, "ftp://127.0.0.1:" + ftp.getPort())
                .putString(Config.Username, FtpStandIn.USER).putString(Config.FtpPassword, FtpStandIn.PASSWORD).commit();
    }

    /** The ECG's XML file on the FTP stand-in; returns the samples of the named lead. */
    static short[] ftpLead(File folder, Ecg ecg, String lead) throws Exception {
        // The file is named after the ECG id, and its root carries the same id as the Guid
        // attribute.
        File xml = new File(folder, ecg.id + ".xml");
        assertTrue(xml + " on the FTP server", xml.isFile());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        assertEquals(ecg.id.toString(), root.getAttribute("Guid"));
        NodeList data = root.getElementsByTagName("Data");
        for (int i = 0; i < data.getLength(); i++) {
            Element d = (Element) data.item(i);
            // Only the Data element whose Lead attribute matches is decoded; with no match the
            // test fails after the loop.
            if (!lead.equals(d.getAttribute("Lead"))) continue;
            // The MIME decoder accepts line breaks inside the Base64 text.
            byte[] b = Base64.getMimeDecoder().decode(d.getTextContent());
            short[] samples = new short[b.length / 2];
            // Samples are 16-bit little-endian: bytes 0x34, 0x12 give 0x1234 (4660); bytes 0xFF,
            // 0xFF give -1, since the high byte keeps its sign. An odd last byte is dropped by the
            // halving above.
            for (int n = 0; n < samples.length; n++) samples[n] = (short) (b[2 * n] & 0xFF | b[2 * n + 1] << 8);
            return samples;
        }
        throw new AssertionError("no lead " + lead);
    }

    /**
     * A 9-lead ECG holds 9 channels (V1, V3, V5 at 6, 7, 8): its upload used to fail on channel 10.
     * A registered patient without a recording, last in the list, fails and still ends the upload.
     */
    @Test
    public void ecgsAreUploadedByFtpNineLeadsWithTheirChestLeads() throws Exception {
        useFtp(ftp);
        Ecg adult = store("Li Na", 0, 12, 10, 2);
        // Here the chest leads V1, V3 and V5 sit in data indexes 6, 7 and 8, which the assertions
        // below compare.
        Ecg child = store("Tom Reed", 1, 9, 10, 1);
        // Ticked last, this registration fails, and the dialog still reaches its final count of 3.
        store("Zhou Min", 0, 12, 0, 3);
        EcgLibActivity lib = openLibrary(launch());
        lib.findViewById(R.id.ecgLibActivityRadioAll).performClick();
        tick(lib, "Li Na");
        tick(lib, "Tom Reed");
        tick(lib, "Zhou Min");
        assertEquals("Upload finished. Total: 3, succeeded: 2, failed: 1", upload(lib));
        // For the adult, index 1 holds lead II.
        assertArrayEquals(adult.data[1], ftpLead(ftpFolder, adult, "II"));
        assertArrayEquals(child.data[6], ftpLead(ftpFolder, child, "V1"));
        assertArrayEquals(child.data[7], ftpLead(ftpFolder, child, "V3"));
        assertArrayEquals(child.data[8], ftpLead(ftpFolder, child, "V5"));
        assertEquals(3, stored(adult.id).status);
        assertEquals(3, stored(child.id).status);
    }

    /**
     * The FTP address as Settings keeps it when typed with a trailing slash still uploads; with the
     * server down the dialog says so and its OK button closes it (both used to hang or crash).
     */
    @Test
    public void ftpAddressWithASlashUploads_aServerDownIsReported() throws Exception {
        useFtp(ftp);
        // The address now ends in a slash, as Settings may keep it; a single ticked ECG gives
        // totals 1, 1, 0.
        prefs().edit().putString(Config.Server, "ftp://127.0.0.1:" + ftp.getPort() + "/").commit();
        Ecg sent = store("Li Na", 0, 12, 10, 2);
        Ecg kept = store("Wang Fang", 0, 12, 10, 1);
        EcgLibActivity lib = openLibrary(launch());
        tick(lib, "Li Na");
        assertEquals("Upload finished. Total: 1, succeeded: 1, failed: 0", upload(lib));
        assertEquals(3, stored(sent.id).status);

        // With the server stopped, the second upload must end in the connect-failure message.
        ftp.stop();
        tick(lib, "Wang Fang");
        ShadowDialog.reset();
        assertTrue(shadowOf(lib).clickMenuItem(R.id.ecgLibMenuUpload));
        // This dialog is the AppCompat kind, unlike the platform dialog the delete confirmation
        // shows.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        waitFor("the failure", () -> lib.getString(R.string.ftp_connect_fail).equals(message.getText().toString()));
        // An enabled OK button means the user can close the dialog after the failure.
        assertTrue(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(2, stored(kept.id).status);
    }

    /**
     * A 5-minute ECG (over 90000 points a lead) used to lose each lead's start to the lead before
     * it; one interpreted without a beat (its measurements stored without RR) failed its file.
     */
    @Test
    public void longAndBeatlessEcgsAreUploadedByFtp() throws Exception {
        useFtp(ftp);
        // The fourth argument of 300 here is the five-minute length the comment above names.
        Ecg fiveMinutes = store("Li Na", 0, 12, 300, 2);
        Ecg beatless = store("Tom Reed", 0, 12, 10, 1);
        // The cleared RR is written through updateParams, the path that stores measurements.
        beatless.RR = null;  // what the interpretation gives when it finds no beat
        assertTrue(bll().updateParams(beatless));
        EcgLibActivity lib = openLibrary(launch());
        tick(lib, "Li Na");
        tick(lib, "Tom Reed");
        assertEquals("Upload finished. Total: 2, succeeded: 2, failed: 0", upload(lib));
        assertArrayEquals(fiveMinutes.data[1], ftpLead(ftpFolder, fiveMinutes, "II"));
        // Index 11 is the last of the twelve leads, V6, checked whole so no part of it has moved
        // into another lead.
        assertArrayEquals(fiveMinutes.data[11], ftpLead(ftpFolder, fiveMinutes, "V6"));
        assertEquals(3, stored(beatless.id).status);
    }

    @Test
    public void tickedEcgsAreDeletedAfterConfirming() throws Exception {
        Ecg a = store("Li Na", 0, 12, 1, 3);
        Ecg b = store("Wang Fang", 0, 12, 1, 2);
        store("Zhou Min", 0, 12, 1, 1);
        EcgLibActivity lib = openLibrary(launch());
        tick(lib, "Li Na");
        tick(lib, "Wang Fang");
        ShadowDialog.reset();
        assertTrue(shadowOf(lib).clickMenuItem(R.id.ecgLibMenuDelete));
        // Idling shows the confirmation; the second idle lets the deletion and list refresh finish
        // before the names are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("Zhou Min"), names(lib));
        assertNull(stored(a.id));
        assertNull(stored(b.id));
    }

    @Test
    public void recordAgainOpensSamplingForTheTickedEcg() throws Exception {
        store("Li Na", 0, 12, 1, 2);
        Ecg again = store("Wang Fang", 0, 12, 1, 1);
        MainActivity main = launch();
        EcgLibActivity lib = openLibrary(main);
        tick(lib, "Wang Fang");
        assertTrue(shadowOf(lib).clickMenuItem(R.id.ecgLibMenuEcgAgain));
        // The ticked ECG's id is put in the preferences as the queue id before the sampling screen
        // exists.
        assertEquals(again.id.toString(), prefs().getString(Config.QueueId, null));
        // Returning the library's result to the launcher is what makes the sampling screen open.
        returnResult(main, lib);
        SampleActivity sample = next(main);
        assertEquals("Wang Fang", text(sample, R.id.sampleActivityTextViewPatientName));
        // The queue id is gone once sampling has opened for that patient.
        assertNull(prefs().getString(Config.QueueId, null));
    }
}
