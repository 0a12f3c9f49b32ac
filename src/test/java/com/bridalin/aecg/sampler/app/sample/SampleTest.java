/*
 * Drives the sampling screen end to end under Robolectric with the demo device. The @Before
 * settings pick device type 0, lead type 0, a 10 s duration and no automatic interpretation, and
 * each test opens the screen from the launcher through openSampling. record ticks Record and waits
 * for the dialog shown after the save. The main test picks that dialog's Frank, RB-lead, resample
 * and complete options with choose, which steers the next recording. Rows are read back through
 * bll() and checked by assertRecorded, so a recording must run its full duration before those
 * checks hold.
 */
package com.bridalin.aecg.sampler.app.sample;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.MainActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.study.RegStudyActivity;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.Ecg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;

/** Sampling with the demo device: from the launcher, register, record the set duration, save. */
@RunWith(RobolectricTestRunner.class)
public class SampleTest {

    @Before
    public void demoDeviceForTenSeconds() {
        // Committed before any screen opens, so the sampling screen starts with these values; the
        // nine-lead test changes only the lead type on top of them.
        prefs().edit().putInt(Config.DeviceType, 0).putInt(Config.LeadType, 0)
                .putInt(Config.SampleDuration, 10).putBoolean(Config.AutoInterpretation, false).commit();
    }

    @After
    public void leave() {
        closeAll();
    }

    /** The sampling screen last opened. */
    static SampleActivity sample;

    /** Samples 10 s for a queued record ("record again") with these settings; returns it as stored. */
    static Ecg sampleQueued(int deviceType, int leadType, boolean interpret) throws Exception {
        // The duration stays 10, so a full recording stores 10 × 500 values, as assertRecorded
        // expects.
        prefs().edit().putInt(Config.DeviceType, deviceType).putInt(Config.LeadType, leadType)
                .putInt(Config.SampleDuration, 10).putBoolean(Config.AutoInterpretation, interpret).commit();
        Ecg ecg = new Ecg();
        ecg.id = UUID.randomUUID();
        ecg.patientName = "Queued " + deviceType;
        ecg.ageUnit = "y";
        ecg.addtion = "";  // as registration stores it
        // Status 1 is what registration stores (RegStudyTest checks it); a full recording moves
        // the row to 2.
        ecg.status = 1;
        assertTrue(bll().insert(ecg));
        // QueueId names this row, so the sampling screen opens on its patient; the last test shows
        // it is cleared once the row is saved.
        prefs().edit().putString(Config.QueueId, ecg.id.toString()).commit();
        sample = openSampling();
        record(sample);
        // Reads the row again after the save, so callers see what reached the database.
        return bll().getById(ecg.id, 0, true);
    }

    /** Opens sampling from the launcher and waits until the device streams into the views. */
    public static SampleActivity openSampling() {
        MainActivity main = launch();
        clickText(main, R.string.activity_main_btn_sample);
        SampleActivity s = next(main);
        // Waits for views to exist and for the second view's x to rise above 0, the sign here that
        // samples are drawn; the status text must then equal activity_sample_msg2.
        waitFor("the live ECG", () -> views(s).length > 0 && views(s)[1].x > 0);
        assertEquals(s.getString(R.string.activity_sample_msg2), text(s, R.id.sampleActivityTextViewDeviceStatus));
        return s;
    }

    static EcgSampleView[] views(SampleActivity s) {
        // Flattens the canvas's rows into one array in row order; for example, index 9 in the
        // nine-lead layout is the view after the nine cells.
        LinearLayout canvas = s.findViewById(R.id.sampleActivityLayoutCanvas);
        java.util.ArrayList<EcgSampleView> found = new java.util.ArrayList<>();
        for (int r = 0; r < canvas.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) canvas.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) found.add((EcgSampleView) row.getChildAt(i));
        }
        return found.toArray(new EcgSampleView[0]);
    }

    /** Ticks Record and waits for the save; returns the "what next" dialog (not the saving one). */
    public static AlertDialog record(SampleActivity s) {
        // Clearing the dialog record first makes getLatestDialog refer only to dialogs shown
        // during this recording, not to the previous round's.
        ShadowDialog.reset();
        ((CheckBox) s.findViewById(R.id.sampleActivityCheckBoxRecord)).setChecked(true);
        // The saving dialog is also briefly the latest; only the one holding the Complete option
        // ends the wait, so the save is done when record returns.
        waitFor("the recording to be saved", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.layoutSelectOpTextViewComplete) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(AlertDialog dialog, int id) {
        // performClick returns true only when the view has a click listener, so an option that
        // does nothing fails here.
        assertTrue(dialog.findViewById(id).performClick());
    }

    /**
     * Checks a finished 10 s recording: channel count, 10 × 500 values in the count and in the
     * last channel, status 2, device "demo", a heart rate above 40 and no automatic result, since
     * interpretation is off in these settings.
     */
    private static void assertRecorded(Ecg ecg, int leadType, int channels) {
        Ecg stored = bll().getById(ecg.id, 0, true);
        assertEquals(leadType, stored.leadType);
        assertEquals(channels, stored.data.length);
        assertEquals(10 * 500, stored.dataCount);
        assertEquals(10 * 500, stored.data[channels - 1].length);
        assertEquals(2, stored.status);
        assertEquals("demo", stored.device);
        assertTrue(stored.heartRate > 40);
        assertEquals(null, stored.autoResult);
    }

    @Test
    public void registeredPatientIsSampledSavedAndRecordedAgainWithTheNamedLeadTypes() {
        SampleActivity sample = openSampling();
        // Lead type 0 lays out 13 views, one more than the 12 channels it stores.
        assertEquals(13, views(sample).length);
        waitFor("the heart rate", () -> !text(sample, R.id.sampleActivityTextViewHeartRate).isEmpty());
        int hr = Integer.parseInt(text(sample, R.id.sampleActivityTextViewHeartRate));
        assertTrue("heart rate " + hr, hr > 50 && hr < 90);

        // Registering from the sampling screen opens RegStudyActivity; returnResult hands its
        // result back, and the name then shows on the sampling screen.
        sample.findViewById(R.id.sampleActivityLayoutRegister).performClick();
        RegStudyActivity reg = next(sample);
        ((TextView) reg.findViewById(R.id.addStudyFragEditTextPatientName)).setText("Wang Fang");
        ((TextView) reg.findViewById(R.id.addStudyFragEditTextAge)).setText("52");
        reg.findViewById(R.id.addStudyFragButtonSave).performClick();
        returnResult(sample, reg);
        assertEquals("Wang Fang", text(sample, R.id.sampleActivityTextViewPatientName));

        AlertDialog next = record(sample);
        // Once sampled, the registered row leaves the undone list, so an empty list shows the save
        // reached the row registration made.
        List<Ecg> undone = bll().getUndoneEcgList();
        assertEquals(0, undone.size());
        Ecg first = bll().getPagedList(null, 0, 1, 10).get(0);
        assertEquals("Wang Fang", first.patientName);
        assertRecorded(first, 0, 12);

        // Frank shows 3 views and saves lead type 4 with 3 channels; the RB-lead choice saves lead
        // type 3 with 12. Each adds a row for the same patient.
        choose(next, R.id.layoutSelectOpTextViewExtraFrank);
        next = record(sample);
        assertEquals(3, views(sample).length);
        choose(next, R.id.layoutSelectOpTextViewExtraRBLead);
        next = record(sample);
        List<Ecg> all = bll().getPagedList(null, 0, 1, 10);
        assertEquals(3, all.size());
        // Counts rows per lead type; the three rows must give exactly one each of 0, 3 and 4.
        int[] leadTypes = new int[8];
        for (Ecg e : all) {
            Ecg stored = bll().getById(e.id, 0, false);
            assertEquals("Wang Fang", stored.patientName);
            leadTypes[stored.leadType]++;
            assertRecorded(e, stored.leadType, stored.leadType == 4 ? 3 : 12);
        }
        assertEquals(1, leadTypes[0]);
        assertEquals(1, leadTypes[3]);
        assertEquals(1, leadTypes[4]);

        // Resampling replaces the last recording instead of adding a row, so the count stays 3;
        // Complete then finishes the activity.
        choose(next, R.id.layoutSelectOpTextViewResample);
        next = record(sample);
        assertEquals(3, bll().getPagedList(null, 0, 1, 10).size());
        choose(next, R.id.layoutSelectOpTextViewComplete);
        assertTrue(sample.isFinishing());
    }

    /** Child 9 leads: the nine cells share the canvas with the rhythm strip, none left without room. */
    @Test
    public void theNineLeadScreenShowsEveryLead() {
        // Lead type 1 gives 10 views: nine cells and, at index 9, the strip whose width sets the
        // cells' width.
        prefs().edit().putInt(Config.LeadType, 1).commit();
        EcgSampleView[] v = views(openSampling());
        assertEquals(10, v.length);
        for (int i = 0; i < 9; i++) {
            // Within 3 px of a third to allow for rounding: a 1000 px strip gives 333 and accepts
            // cells from 330 to 336 px.
            assertEquals(v[9].getWidth() / 3, v[i].getWidth(), 3);
            assertEquals(v[9].getHeight(), v[i].getHeight());
        }
        // Without this, zero heights would pass the equality checks above.
        assertTrue(v[9].getHeight() > 0);
    }

    @Test
    public void recordAgainSamplesTheQueuedRecord_stoppingEarlySavesNothing() throws Exception {
        // Inserted with status 1 and named in QueueId, so the screen opens on this patient.
        Ecg queued = new Ecg();
        queued.id = UUID.randomUUID();
        queued.patientName = "Zhou Min";
        queued.ageUnit = "y";
        queued.age = 61;
        queued.status = 1;
        assertTrue(bll().insert(queued));
        prefs().edit().putString(Config.QueueId, queued.id.toString()).commit();

        SampleActivity sample = openSampling();
        assertEquals("Zhou Min", text(sample, R.id.sampleActivityTextViewPatientName));
        CheckBox recordBox = sample.findViewById(R.id.sampleActivityCheckBoxRecord);
        recordBox.setChecked(true);
        // Waits for the duration counter to leave 0, so recording has started before it is
        // stopped.
        waitFor("a second of recording", () -> !"0".equals(text(sample, R.id.sampleActivityTextViewDuration)));
        recordBox.setChecked(false);
        // Gives any save the stop might start time to finish; dataCount 0 then shows no samples
        // reached the row.
        Thread.sleep(1500);
        assertEquals(0, bll().getById(queued.id, 0, false).dataCount);

        // A full recording fills the same queued row, and saving it clears QueueId.
        record(sample);
        assertRecorded(queued, 0, 12);
        assertEquals(null, prefs().getString(Config.QueueId, null));
    }
}
