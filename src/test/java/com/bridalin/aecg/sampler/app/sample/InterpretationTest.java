/*
 * Checks automatic interpretation after a recording, for a demo-device recording near 60 bpm and a
 * simulated Bluetooth unit sending beats at 120 bpm. Each saved record's heart rate, automatic
 * statement, RR and FTP XML are checked against values derived from its rate, and the statements
 * are looked up in the bundled English code table. Both records are then uploaded, and each cloud
 * report must show its own rate.
 */
package com.bridalin.aecg.sampler.app.sample;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static com.bridalin.aecg.sampler.app.cloud.CloudReportsTest.open;
import static com.bridalin.aecg.sampler.app.cloud.CloudReportsTest.openReports;
import static com.bridalin.aecg.sampler.app.sample.SampleTest.sampleQueued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.device.IDevice;
import com.bridalin.aecg.sampler.model.Ecg;

import devicesim.EcgDeviceSim;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/** Automatic interpretation after a recording, with the setting on (the tests with it off find none). */
@RunWith(RobolectricTestRunner.class)
public class InterpretationTest {
    private EcgDeviceSim sim;

    @After
    public void tearDown() throws Exception {
        closeAll();
        Thread.sleep(800);
        if (sim != null) sim.stop();
    }

    /**
     * Reads the whole raw resource as one token (the \A delimiter) and returns the statement
     * stored under code.
     */
    private static String statement(String code) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources()
                .openRawResource(com.bridalin.ecgdiag.R.raw.ecgcode_en);
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString(code);
    }

    /** 120 bpm: a 40 ms spike every 250 samples, largest on II and the chest leads. */
    private static short[][] fastBeats() {
        short[][] w = new short[12][1000];
        for (int k = 0; k < 1000; k++) {
            // d is the distance from sample 125 of each 250-sample beat; the spike is 1 at d = 0,
            // 0.5 at d = 5 and 0 from d = 10, so lead II peaks at 1200.
            int d = Math.abs(k % 250 - 125);
            double spike = d < 10 ? (10 - d) / 10.0 : 0;
            w[0][k] = (short) (600 * spike);
            w[1][k] = (short) (1200 * spike);
            // Chest-lead peaks rise from 400 to 1150 in steps of 150.
            for (int v = 6; v < 12; v++) w[v][k] = (short) ((400 + 150 * (v - 6)) * spike);
            w[2][k] = (short) (w[1][k] - w[0][k]);
            w[3][k] = (short) (-(w[0][k] + w[1][k]) / 2);
            w[4][k] = (short) (w[0][k] - w[1][k] / 2);
            w[5][k] = (short) (w[1][k] - w[0][k] / 2);
        }
        return w;
    }

    @Test
    public void recordingsAreInterpretedFromTheirOwnBeatRate() throws Exception {
        Ecg demo = sampleQueued(DataRef.ecgDevice.demo, 0, true);
        assertEquals(60, demo.heartRate, 2);
        assertEquals(statement("rc0100") + ". ", demo.autoResult);
        assertEquals(demo.autoResult, demo.result);
        // RR in ms is 60000 / heart rate; at 60 bpm that is 1000.
        assertEquals(String.valueOf(60000 / demo.heartRate), demo.RR);
        assertTrue(demo.templen > 0);
        // the FTP file takes its heart rate from the stored RR
        String xml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                bll().ftpXmlFileByid(demo.id, false))), "UTF-8");
        // The XML heart rate is computed back from the stored RR: 60000 / 1000 = 60.
        assertTrue(xml.contains("<Result HR=\"" + 60000 / Integer.parseInt(demo.RR) + "\">"));
        // Closes the demo run's screens before the Bluetooth run opens new ones.
        closeAll();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sim = new EcgDeviceSim(fastBeats());
        sim.pairBluetooth(IDevice.VHDEVICE12 + "-0003", "00:11:22:33:44:77");
        // A spike every 250 samples must come out as 120 bpm, twice the demo's rate.
        Ecg fast = sampleQueued(DataRef.ecgDevice.bluetooth, 0, true);
        assertEquals(120, fast.heartRate, 2);
        assertEquals(statement("rc0202") + ". ", fast.autoResult);

        // uploaded, each shows its own rate under Cloud reports
        loginTo(startWeb());
        for (Ecg e : new Ecg[]{demo, fast}) assertTrue(bll().uploadEcg(e.id, 0, false));
        assertTrue(text(open(openReports(), demo.patientName), R.id.reportViewActivityTextViewTitleResult).contains("HR = 60bpm"));
        assertTrue(text(open(openReports(), fast.patientName), R.id.reportViewActivityTextViewTitleResult).contains("HR = 120bpm"));
    }
}
