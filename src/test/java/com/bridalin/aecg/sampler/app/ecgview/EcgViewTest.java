package com.bridalin.aecg.sampler.app.ecgview;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static com.bridalin.aecg.sampler.app.cloud.CloudReportsTest.darkWaveform;
import static com.bridalin.aecg.sampler.app.ecgview.EcgLibTest.*;
import static com.bridalin.aecg.sampler.app.sample.SampleTest.openSampling;
import static com.bridalin.aecg.sampler.app.sample.SampleTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.UploadDialog;
import com.bridalin.aecg.sampler.app.sample.SampleActivity;
import com.bridalin.aecg.sampler.app.study.EditActivity;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.EcgEdit;

import hospital.FtpStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The local viewer, opened from the library or from the sampling screen's "what next" dialog:
 * the stored ECG shown, its diagnosis and patient edited, uploaded, mailed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgViewTest {
    private FtpStandIn ftp;
    /**
     * A fixed folder under target, not a temporary one, so storeAnEcg deletes files left by an
     * earlier test before each run.
     */
    private final File ftpFolder = new File("target/ftp-viewer");
    /**
     * The record most tests open; the other stored record gives the library a second row.
     */
    private Ecg ecg;

    @Before
    public void storeAnEcg() throws Exception {
        freshFolders();
        loginTo(startWeb());
        // listFiles returns null when the folder does not exist yet, hence the null check.
        File[] old = ftpFolder.listFiles();
        if (old != null) for (File f : old) f.delete();
        ftp = new FtpStandIn(0, ftpFolder);
        // Stored first so the library has a second row; aShortTraceIsNotDraggedAway opens it as
        // the 1 s trace, and it is the only row left after a delete.
        store("Li Na", 0, 12, 1, 3);
        // Kept as the record under test; anEcgIsShownWithItsWaveform expects it to show a 10 s
        // duration.
        ecg = store("Wang Fang", 0, 12, 10, 2);
    }

    @After
    public void stopServers() {
        closeAll();
        ftp.stop();
    }

    /** Opens the library from the launcher and Wang Fang's ECG from it. */
    private static EcgViewActivity open(EcgLibActivity lib) {
        // The row is looked up by patient name, so the click does not depend on list order; next()
        // returns the activity the click started.
        shadowOf(rows(lib)).performItemClick(position(lib, "Wang Fang"));
        return next(lib);
    }

    @Test
    public void anEcgIsShownWithItsWaveform() {
        EcgViewActivity view = open(openLibrary(launch()));
        assertEquals("Name: Wang Fang", text(view, R.id.ecgViewActivityTextViewPatientName));
        assertEquals("Age: 40 years", text(view, R.id.ecgViewActivityTextViewAge));
        assertEquals("Duration (s): 10", text(view, R.id.ecgViewActivityTextViewSampleDuration));
        assertEquals("HR = 75 bpm", text(view, R.id.ecgViewActivityTextViewParameter));

        // A darkWaveform value above 500 is taken to mean a trace was drawn.
        assertTrue("trace drawn", darkWaveform(view) > 500);
    }

    /** A trace narrower than the screen (Li Na's 1 s) stays at its start when dragged. */
    @Test
    public void aShortTraceIsNotDraggedAway() {
        EcgLibActivity lib = openLibrary(launch());
        shadowOf(rows(lib)).performItemClick(position(lib, "Li Na"));
        EcgViewActivity view = next(lib);
        // The darkWaveform value before the drag; an equal value afterwards means the drag left
        // the short trace where it was.
        int shown = darkWaveform(view);
        View wave = ((FrameLayout) view.findViewById(R.id.ecgViewActivityFrameLayoutEcg)).getChildAt(0);
        // A 50 px leftward drag on the waveform view, which is the frame's first child:
        // ACTION_DOWN at x = 100, then ACTION_MOVE to x = 50.
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
        assertEquals(shown, darkWaveform(view));
    }

    /** A registered patient without a recording has no waveform: the viewer says so and closes. */
    @Test
    public void anUnrecordedEcgIsNotOpened() throws Exception {
        // Stored with 0 where the other records have 1 and 10, the durations their tests expect.
        store("Zhou Min", 0, 12, 0, 1);
        EcgLibActivity lib = openLibrary(launch());
        // The All filter is chosen first so the unrecorded row is listed and position() can find
        // it.
        lib.findViewById(R.id.ecgLibActivityRadioAll).performClick();
        shadowOf(rows(lib)).performItemClick(position(lib, "Zhou Min"));
        EcgViewActivity view = next(lib);
        // The viewer finishes itself instead of showing an empty screen, and the toast gives the
        // reason.
        assertTrue(view.isFinishing());
        assertEquals(view.getString(R.string.activity_ecg_view_ecg_undone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDiagnosisIsEditedAndStored() {
        EcgLibActivity lib = openLibrary(launch());
        EcgViewActivity view = open(lib);
        // clickMenuItem returns true only if the item was found and handled.
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuDiag));
        EditDiagActivity diag = next(view);
        ((EditText) diag.findViewById(R.id.ActivityEditDiagEditTextRR)).setText("750");
        ((EditText) diag.findViewById(R.id.ActivityEditDiagEditTextQT)).setText("400");
        // The screen fills in HR from RR before OK is pressed: 60000 / 750 ms = 80 bpm.
        assertEquals("80", text(diag, R.id.ActivityEditDiagEditTextHR));
        ((EditText) diag.findViewById(R.id.ActivityEditDiagEditTextQRS)).setText("96");
        ((EditText) diag.findViewById(R.id.ActivityEditDiagEditTextDiag)).setText("Sinus rhythm");
        clickText(diag, R.string.button_ok);
        // Hands the diagnosis screen's result to the viewer, which stores it; the checks below
        // read the store after this step.
        returnResult(view, diag);

        Ecg row = stored(ecg.id);
        assertEquals("Sinus rhythm", row.result);
        assertEquals(1, row.diagnosed);
        assertEquals(80, row.heartRate);
        assertEquals("750", row.RR);
        assertEquals("400", row.QT);
        assertEquals("96", row.QRS);
        // 461 fits 400 / √0.75 ≈ 461.9 with the fraction dropped.
        assertEquals("461", row.QTc);
        assertEquals("Result: Sinus rhythm", text(view, R.id.ecgViewActivityTextViewResult));
        assertTrue(text(view, R.id.ecgViewActivityTextViewParameter).startsWith("HR = 80 bpm, RR = 750 ms, QRS = 96 ms"));

        // back in the library the row shows it
        assertTrue(shadowOf(view).clickMenuItem(android.R.id.home));
        // The viewer's result goes back to the library before its row is read.
        returnResult(lib, view);
        // The row view is rebuilt from the adapter so its text comes from the current data.
        View item = rows(lib).getAdapter().getView(position(lib, "Wang Fang"), null, rows(lib));
        assertEquals("Result: Sinus rhythm",
                ((android.widget.TextView) item.findViewById(R.id.itemEcgLibTextViewResult)).getText().toString());
    }

    /** A diagnosis typed without measurements invents none: the record's stay unset. */
    @Test
    public void aDiagnosisAloneLeavesTheMeasurementsUnset() {
        EcgViewActivity view = open(openLibrary(launch()));
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuDiag));
        EditDiagActivity diag = next(view);
        ((EditText) diag.findViewById(R.id.ActivityEditDiagEditTextDiag)).setText("Normal ECG");
        clickText(diag, R.string.button_ok);
        returnResult(view, diag);
        // Only the diagnosis text is typed: RR stays null in the store, and the parameter line
        // keeps its 75 bpm.
        assertEquals("Normal ECG", stored(ecg.id).result);
        assertNull(stored(ecg.id).RR);
        assertEquals("HR = 75 bpm", text(view, R.id.ecgViewActivityTextViewParameter));
    }

    /**
     * RR and QT typed and then cleared are not returned (they came back with the typed values and
     * were stored), and an axis left at a lone minus sign counts as 0 (it crashed OK).
     */
    @Test
    public void clearedRrAndQtAreNotReturned_aLoneMinusIsZero() {
        EcgViewActivity view = open(openLibrary(launch()));
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuDiag));
        EditDiagActivity diag = next(view);
        EditText rr = diag.findViewById(R.id.ActivityEditDiagEditTextRR);
        EditText qt = diag.findViewById(R.id.ActivityEditDiagEditTextQT);
        rr.setText("750");
        qt.setText("400");
        rr.setText("");
        qt.setText("");
        ((EditText) diag.findViewById(R.id.ActivityEditDiagEditTextPaxis)).setText("-");
        clickText(diag, R.string.button_ok);
        // The result intent is read before returnResult, to check what the screen sends apart from
        // what gets stored.
        EcgEdit edit = (EcgEdit) shadowOf(diag).getResultIntent().getSerializableExtra(Config.EditEcgDiag);
        // Cleared fields come back as 0, and the lone minus in the P axis field is read as 0 too;
        // storing that leaves RR null.
        assertEquals(0, edit.msRR);
        assertEquals(0, edit.msQT);
        assertEquals(0, edit.Paxis);
        returnResult(view, diag);
        assertNull(stored(ecg.id).RR);
    }

    @Test
    public void thePatientIsEdited() throws Exception {
        EcgViewActivity view = open(openLibrary(launch()));
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuEdit));
        EditActivity edit = next(view);
        ((EditText) edit.findViewById(R.id.editActivityEditTextPatientName)).setText("Wang Fangfang");
        // The save handler is called directly with a null View instead of clicking the button.
        edit.buttonSave_onClick(null);
        returnResult(view, edit);
        // a demo device's recording keeps its mark in the name
        assertEquals("Name: Wang Fangfang[Demo]", text(view, R.id.ecgViewActivityTextViewPatientName));
        // After the name edit, the viewer's own result is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    /** Uploaded by FTP (the settings name an FTP server), marked urgent in the dialog. */
    @Test
    public void anEcgIsUploadedAsUrgent() throws Exception {
        useFtp(ftp);
        EcgViewActivity view = open(openLibrary(launch()));
        // Clears the dialogs recorded so far, so getLatestDialog returns the upload dialog.
        ShadowDialog.reset();
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuUpload));
        UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
        CheckBox urgent = dialog.findViewById(R.id.dialogUploadCheckboxUrgence);
        // One click turns the urgent box on; the XML written to the FTP folder then carries
        // Urgence="1".
        urgent.performClick();
        assertTrue(urgent.isChecked());
        assertTrue(dialog.findViewById(R.id.dialogUploadButtonOK).performClick());
        // The test polls for the success toast instead of asserting straight away.
        waitFor("uploaded", () -> view.getString(R.string.activity_ecg_view_msg2).equals(ShadowToast.getTextOfLatestToast()));
        File xml = new File(ftpFolder, ecg.id + ".xml");
        assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("Urgence=\"1\""));
        // The stored status is 3 once the upload is done;
        // afterRecordingTheEcgIsReviewedAndUploaded expects the same value.
        assertEquals(3, stored(ecg.id).status);
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void anEcgIsDeletedFromTheViewer() {
        EcgLibActivity lib = openLibrary(launch());
        EcgViewActivity view = open(lib);
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuDelete));
        // Idling the main looper lets the confirmation dialog appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // A second idle lets the deletion triggered by the positive button run before the store is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored(ecg.id));
        returnResult(lib, view);
        // Once the library takes the viewer's result, only the first stored record is left.
        assertEquals(java.util.List.of("Li Na"), names(lib));
    }

    /** Mailed as the cloud report is, signed by the doctor of this device's settings. */
    @Test
    public void anEcgIsMailed() throws Exception {
        // Settings the mailing step reads: the doctor's name signs the report, and MailFile is set
        // to 0.
        prefs().edit().putInt(Config.MailFile, 0).putString(Config.DrName, "Dr Wu").commit();
        EcgViewActivity view = open(openLibrary(launch()));
        assertTrue(shadowOf(view).clickMenuItem(R.id.ecgViewMenuMail));
        // The chooser is started later, so the test waits until some activity has been started.
        waitFor("mail chooser", () -> shadowOf(view).peekNextStartedActivity() != null);
        // The started activity is a chooser; the send intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ECG report of:Wang Fang", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached stream is opened through the content resolver and must decode as a bitmap,
        // so the mail carries the report as an image.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    /** The sampling screen's "what next": Review opens the saved ECG, Upload sends it. */
    @Test
    public void afterRecordingTheEcgIsReviewedAndUploaded() throws Exception {
        // Sampling settings for this run, with automatic interpretation off.
        prefs().edit().putInt(Config.DeviceType, 0).putInt(Config.LeadType, 0)
                .putInt(Config.SampleDuration, 10).putBoolean(Config.AutoInterpretation, false).commit();
        Ecg queued = store("Zhou Min", 0, 12, 0, 1);
        // Queuing the unrecorded record's id saves the recording under it, which is why the viewer
        // below shows that record's name with a 10 s duration.
        prefs().edit().putString(Config.QueueId, queued.id.toString()).commit();
        SampleActivity sample = openSampling();
        // record() takes a recording and returns the dialog offered after it.
        AlertDialog next = record(sample);

        assertTrue(next.findViewById(R.id.layoutSelectOpTextViewReview).performClick());
        EcgViewActivity view = next(sample);
        assertEquals("Name: Zhou Min", text(view, R.id.ecgViewActivityTextViewPatientName));
        assertEquals("Duration (s): 10", text(view, R.id.ecgViewActivityTextViewSampleDuration));

        // The same dialog stays usable after Review, and its Upload item sends the recording;
        // success shows the viewer's upload toast.
        assertTrue(next.findViewById(R.id.layoutSelectOpTextViewUpload).performClick());
        waitFor("uploaded", () -> sample.getString(R.string.activity_ecg_view_msg2).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, stored(queued.id).status);
    }
}
