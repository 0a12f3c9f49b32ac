/*
 * Checks sampling from Bluetooth 12- and 18-lead units and from the serial module, each simulated
 * by EcgDeviceSim fed a known waveform. The saved record is compared with that waveform sample by
 * sample. wave() builds the input, sampleQueued or SampleActivity runs the screen against the
 * simulator, and assertHolds finds where the recording began in the repeating waveform, then
 * checks every sample from there. Other tests find the device's own threads by reflection to check
 * that link drops, failed connections and closing end them. tearDown closes the screens, waits for
 * the background close, stops the simulator and clears the serial root property.
 */
package com.bridalin.aecg.sampler.app.sample;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static com.bridalin.aecg.sampler.app.sample.SampleTest.sampleQueued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.serialport.SerialPort;
import android.widget.ImageView;

import com.bridalin.aecg.sampler.app.MainActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.device.DeviceStatus;
import com.bridalin.aecg.sampler.device.IDevice;
import com.bridalin.aecg.sampler.device.IDeviceListener;
import com.bridalin.aecg.sampler.device.VHDeviceSerial;
import com.bridalin.aecg.sampler.device.protocol.Util;
import com.bridalin.aecg.sampler.model.Ecg;

import devicesim.EcgDeviceSim;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Sampling from the Bluetooth 12- and 18-lead units and the serial module, each played by the
 * device simulator: the saved record holds the simulator's waveform in the right leads.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSamplingTest {
    /**
     * Samples in one period of the test waveform; assertHolds treats the simulator's data as
     * repeating every N samples.
     */
    static final int N = 1000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private EcgDeviceSim sim;

    @After
    public void tearDown() throws Exception {
        closeAll();
        Thread.sleep(800);  // the screen closes the link in the background
        if (sim != null) sim.stop();
        // Set only by the serial tests; clearing it keeps it out of later tests.
        System.clearProperty(SerialPort.ROOT_PROPERTY);
    }

    /** I, II and the chest leads as sines of distinct size and frequency; III..aVF derived as the app does. */
    static short[][] wave(int leads) {
        // Row j is lead j and column k is the sample; the sines written to rows 2 to 5 are
        // overwritten below.
        short[][] w = new short[leads][N];
        for (int k = 0; k < N; k++) {
            for (int j = 0; j < leads; j++) {
                // Lead j has amplitude 100 + 40j and j + 1 cycles per N samples: lead 0 peaks at
                // 100 with one cycle, lead 11 at 540 with 12 cycles, and lead 17 at 780, all
                // within a short.
                w[j][k] = (short) Math.round((100 + 40 * j) * Math.sin(2 * Math.PI * (j + 1) * k / N));
            }
            short i = w[0][k], ii = w[1][k];
            // III = II − I, aVR = −(I + II)/2, aVL = I − II/2 and aVF = II − I/2, using integer
            // division that truncates toward zero; for example I = 3 and II = 5 give aVR = −4.
            w[2][k] = (short) (ii - i);
            w[3][k] = (short) (-(i + ii) / 2);
            w[4][k] = (short) (i - ii / 2);
            w[5][k] = (short) (ii - i / 2);
        }
        return w;
    }

    /** The record's channels are consecutive samples of w from wherever the recording began. */
    private static void assertHolds(short[][] w, Ecg ecg, int limbSlack) {
        // The record needs one channel per row of w and exactly 5000 samples.
        assertEquals(w.length, ecg.data.length);
        assertEquals(5000, ecg.dataCount);
        int p = 0;
        while (p < N && !matches(w, p, ecg, 0, limbSlack)) p++;
        assertTrue("the record does not start in the waveform", p < N);
        for (int n = 0; n < ecg.dataCount; n++) {
            // (p + n) % N wraps, so a 5000-sample record spans five periods of w from wherever it
            // began.
            assertTrue("sample " + n, matches(w, (p + n) % N, ecg, n, limbSlack));
        }
    }

    private static boolean matches(short[][] w, int k, Ecg ecg, int n, int limbSlack) {
        for (int j = 0; j < w.length; j++) {
            // Rows 2 to 5, the derived limb leads, may differ by up to limbSlack; every other row
            // must match exactly.
            if (Math.abs(w[j][k] - ecg.data[j][n]) > (j >= 2 && j <= 5 ? limbSlack : 0)) return false;
        }
        return true;
    }

    private static void pairable() {
        // Declares Bluetooth LE support and grants the scan and connect permissions the Bluetooth
        // tests need.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The device the sampling screen drives. */
    private static IDevice device(SampleActivity s) {
        // Reads the sampling screen's private field device by reflection.
        return ReflectionHelpers.getField(s, "device");
    }

    /** Whether one of the device's own threads of this kind (its inner class) runs. */
    private static boolean runs(IDevice device, String kind) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // this$0 is an inner-class thread's reference to its enclosing instance, so only
            // threads that belong to this device count.
            if (t.getClass().getSimpleName().equals(kind)
                    && ReflectionHelpers.getField(t, "this$0") == device) return true;
        }
        return false;
    }

    private static boolean disconnected(SampleActivity s) {
        // The screen counts as disconnected when its status text equals activity_sample_msg3.
        return s.getString(R.string.activity_sample_msg3).equals(text(s, R.id.sampleActivityTextViewDeviceStatus));
    }

    /** The battery reply ('>' 'F' 1 level cks) to the queries sent before sampling is kept. */
    private static void assertQueryReplies(int battery) {
        String replies = device(SampleTest.sample).getQueryInfo().toString();
        // 62 and 70 are the character codes of '>' and 'F', so a battery of 73 is looked for as
        // "62, 70, 1, 73,".
        assertTrue(replies, replies.contains("62, 70, 1, " + battery + ","));
    }

    @Test
    public void bluetooth12LeadUnitIsSampledAndItsBatteryShown() throws Exception {
        pairable();
        short[][] w = wave(12);
        sim = new EcgDeviceSim(w);
        // The level the unit reports; it must show up in the query replies, and the battery icon
        // must be the normal image.
        sim.setBattery(73);
        sim.pairBluetooth(IDevice.VHDEVICE12 + "-0001", "00:11:22:33:44:55");
        // Third argument false: interpretation is off. Returns the record saved after sampling.
        Ecg ecg = sampleQueued(DataRef.ecgDevice.bluetooth, 0, false);
        assertHolds(w, ecg, 0);
        assertEquals("bluetooth", ecg.device);
        ImageView battery = SampleTest.sample.findViewById(R.id.sampleActivityBatteryView);
        assertEquals(R.mipmap.battery_normal, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertQueryReplies(73);
    }

    /** The unit scales by 0.398 after the app derives III..aVF, so those may be 2 off. */
    @Test
    public void bluetooth18LeadUnitGivesAllEighteenLeads() throws Exception {
        pairable();
        short[][] w = wave(18);
        sim = new EcgDeviceSim(w);
        sim.setBattery(35);
        sim.pairBluetooth(IDevice.VHDEVICE18 + "-0002", "00:11:22:33:44:66");
        // w has 18 rows, so all 18 channels are compared.
        assertHolds(w, sampleQueued(DataRef.ecgDevice.bluetooth, DataRef.ecgType.leadRB18, false), 2);
        assertQueryReplies(35);
    }

    /** The link drops while sampling: the screen shows it, and the unit's parsing thread ends. */
    private void dropWhileSampling(String name, String parser) throws Exception {
        pairable();
        sim = new EcgDeviceSim(wave(18));
        sim.pairBluetooth(name, "00:11:22:33:44:77");
        // Only the device type is set; the paired name decides which unit is used.
        prefs().edit().putInt(Config.DeviceType, DataRef.ecgDevice.bluetooth).commit();
        SampleActivity s = SampleTest.openSampling();
        IDevice device = device(s);
        // The parsing thread must be running before the drop, or seeing it end later would prove
        // nothing.
        assertTrue(runs(device, parser));
        sim.drop();
        // Both are polled together: the status text shows disconnected and the named thread has
        // ended.
        waitFor("the dropped link", () -> disconnected(s) && !runs(device, parser));
    }

    @Test
    public void bluetooth12LeadLinkDropEndsItsParsing() throws Exception {
        // The 12-lead unit parses in FrameParseThread, the 18-lead unit in SamplingThread.
        dropWhileSampling(IDevice.VHDEVICE12 + "-0003", "FrameParseThread");
    }

    @Test
    public void bluetooth18LeadLinkDropEndsItsParsing() throws Exception {
        dropWhileSampling(IDevice.VHDEVICE18 + "-0004", "SamplingThread");
    }

    /** A unit that is switched off: the connection fails and nothing reads its closed socket. */
    @Test
    public void aSwitchedOffUnitIsShownDisconnected() throws Exception {
        pairable();
        sim = new EcgDeviceSim(wave(12));
        sim.pairBluetooth(IDevice.VHDEVICE12 + "-0005", "00:11:22:33:44:88");
        // The simulated unit refuses the connection, so the device's ConnectThread ends without a
        // link.
        sim.switchOff();
        prefs().edit().putInt(Config.DeviceType, DataRef.ecgDevice.bluetooth).commit();
        MainActivity main = launch();
        clickText(main, R.string.activity_main_btn_sample);
        SampleActivity s = next(main);
        waitFor("the failed connection", () -> disconnected(s) && !runs(device(s), "ConnectThread"));
        // No reading thread is left for a connection that never opened.
        assertFalse(runs(device(s), "ConnectedThread"));
    }

    /** No serial module: the screen shows it disconnected, and leaving it ends the idle reader. */
    @Test
    public void leavingWithoutTheSerialModuleEndsItsReader() {
        // No simulator is attached under this root, so the screen finds no serial module.
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.getRoot().getPath());
        prefs().edit().putInt(Config.DeviceType, DataRef.ecgDevice.serial).commit();
        MainActivity main = launch();
        clickText(main, R.string.activity_main_btn_sample);
        SampleActivity s = next(main);
        // The reader runs even without a module; closing the screens must end it.
        waitFor("the idle reader", () -> disconnected(s) && runs(device(s), "ConnectedThread"));
        IDevice device = device(s);
        closeAll();
        waitFor("the reader to end", () -> !runs(device, "ConnectedThread"));
    }

    /** The serial module connected, closed, gone, then back: each connect tells its outcome; the last samples. */
    @Test
    public void serialModuleReconnects() throws Exception {
        // The serial port is looked up under this root, where the simulator attaches next.
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.getRoot().getPath());
        sim = new EcgDeviceSim(wave(12));
        sim.attachSerial(tmp.getRoot(), DataRef.deviceSerialPort());
        VHDeviceSerial device = new VHDeviceSerial(DataRef.ecgType.lead12);
        // The listener sets these atomics from the device's threads, and the test polls them.
        AtomicInteger status = new AtomicInteger();
        AtomicBoolean data = new AtomicBoolean();
        device.setIDeviceListener(new IDeviceListener() {
            public void onDataRecived() { data.set(true); }
            public void onDataError() { }
            public void onConnectionStatusChanged(int s) { status.set(s); }
            public void onReceiveSampleRateInfo(int rate) { }
            public void OnBatteryVoltageChanged(int v) { }
        });
        connect(device, status, DeviceStatus.Connected);
        device.close();
        // A new empty folder as the root hides the simulated port, so this connect must fail.
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.newFolder().getPath());
        connect(device, status, DeviceStatus.Disconnected);
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.getRoot().getPath());
        connect(device, status, DeviceStatus.Connected);
        // query() is sent on each poll until the device reports that it is sampling.
        waitFor("sampling", () -> { device.query(); return device.isSampling; });
        waitFor("the samples", data::get);
        device.close();
    }

    private static void connect(IDevice device, AtomicInteger status, int outcome) {
        device.connect();
        // Polls until the status leaves Connectting, then checks the outcome.
        waitFor("the connection's outcome", () -> status.get() != DeviceStatus.Connectting);
        assertEquals(outcome, status.get());
    }

    /** Declining to turn Bluetooth on ends the prompts: the request used to come back at once. */
    @Test
    public void bluetoothLeftOffIsAskedForOnce() {
        pairable();
        // With Bluetooth off, opening the sampling screen asks for it to be enabled.
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        prefs().edit().putInt(Config.DeviceType, DataRef.ecgDevice.bluetooth).commit();
        MainActivity main = launch();
        clickText(main, R.string.activity_main_btn_sample);
        SampleActivity s = next(main);
        // Idling the main looper lets the screen send its enable request.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The user declines: the screen receives RESULT_CANCELED for the request.
        shadowOf(s).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult newest = shadowOf(s).getNextStartedActivityForResult();
        // Passes when nothing more was started or the next start is a different request.
        assertFalse("asked again", newest != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(newest.intent.getAction()));
    }

    /** Frank X, Y, Z from the chest electrodes (with I = II = 0 they are the chest leads). */
    @Test
    public void serialModuleGivesTheFrankLeads() throws Exception {
        short[][] w = wave(12);
        short[][] xyz = new short[3][N];
        for (int k = 0; k < N; k++) {
            // Eight-slot frame for data8tXYZ: slots 1 to 6 take the chest leads (rows 6 to 11 of
            // w), and slots 0 and 7 stay 0.
            short[] ch = new short[8];
            for (int v = 1; v <= 6; v++) ch[v] = w[5 + v][k];
            // Expected X, Y and Z, computed by the same conversion with gain 1.0.
            short[] x = Util.data8tXYZ(ch, 1.0F);
            for (int j = 0; j < 3; j++) xyz[j][k] = x[j];
            // Rows 0 to 5 of the simulated waveform are zeroed, so the module sends I = II = 0 and
            // flat derived leads.
            for (int j = 0; j < 6; j++) w[j][k] = 0;
        }
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.getRoot().getPath());
        sim = new EcgDeviceSim(w);
        sim.attachSerial(tmp.getRoot(), DataRef.deviceSerialPort());
        // The record must hold the XYZ computed above exactly, with no slack.
        Ecg ecg = sampleQueued(DataRef.ecgDevice.serial, DataRef.ecgType.leadXYZ, false);
        assertHolds(xyz, ecg, 0);
        assertEquals("serial", ecg.device);
    }
}
