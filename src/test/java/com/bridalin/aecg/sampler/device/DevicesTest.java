package com.bridalin.aecg.sampler.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.serialport.SerialPort;

import com.bridalin.aecg.sampler.app.Jobs;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.device.protocol.Util;

import devicesim.EcgDeviceSim;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Bluetooth 12- and 18-lead units and the serial module, connected and started as the sampling
 * screen does it, fed by the device simulator: the frames hold its waveform in the right leads.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    static final int N = 1000, FRAMES = 300;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    EcgDeviceSim sim;
    IDevice device;
    final List<short[]> frames = Collections.synchronizedList(new ArrayList<>());
    volatile int status, battery = -1, rate;

    final IDeviceListener listener = new IDeviceListener() {
        // Runs on the device thread that fills the buffer, so draining it here loses nothing.
        public void onDataRecived() {
            ArrayList<short[]> buffer = device.getRecivedBuffer();
            frames.addAll(buffer);
            buffer.clear();
        }

        public void onDataError() {
        }

        public void onConnectionStatusChanged(int connectionStatus) {
            status = connectionStatus;
        }

        public void onReceiveSampleRateInfo(int sampleRate) {
            rate = sampleRate;
        }

        public void OnBatteryVoltageChanged(int voltage) {
            battery = voltage;
        }
    };

    @After
    public void tearDown() throws Exception {
        if (device != null) device.destroy();
        if (sim != null) sim.stop();
        System.clearProperty(SerialPort.ROOT_PROPERTY);
    }

    /** I, II and the chest leads as sine waves of distinct size and frequency; III..aVF derived as the app does. */
    static short[][] wave(int leads) {
        short[][] w = new short[leads][N];
        for (int k = 0; k < N; k++) {
            for (int j = 0; j < leads; j++) {
                w[j][k] = (short) Math.round((100 + 40 * j) * Math.sin(2 * Math.PI * (j + 1) * k / N));
            }
            short i = w[0][k], ii = w[1][k];
            w[2][k] = (short) (ii - i);
            w[3][k] = (short) (-(i + ii) / 2);
            w[4][k] = (short) (i - ii / 2);
            w[5][k] = (short) (ii - i / 2);
        }
        return w;
    }

    /** Connects, then starts once the link's reader runs ("connected" comes before it), and collects frames. */
    void sample() {
        device.setIDeviceListener(listener);
        device.connect();
        Jobs.waitFor("connected", () -> status == DeviceStatus.Connected);
        Jobs.waitFor("sampling", () -> {
            device.query();
            return device.isSampling;
        });
        Jobs.waitFor(FRAMES + " frames", () -> frames.size() >= FRAMES);
    }

    /**
     * The frames are consecutive samples of w from wherever the first one lies; the derived limb
     * leads (III, aVR, aVL, aVF) may differ by up to limbSlack.
     */
    void assertFramesFollow(short[][] w, int limbSlack) {
        List<short[]> got = new ArrayList<>(frames);
        int p = 0;
        while (p < N && !matches(w, p, got.get(0), limbSlack)) p++;
        assertTrue("the first frame is not in the waveform", p < N);
        for (int f = 0; f < got.size(); f++) {
            assertEquals(w.length, got.get(f).length);
            int k = (p + f) % N;
            short[] want = new short[w.length];
            for (int j = 0; j < w.length; j++) want[j] = w[j][k];
            assertTrue("frame " + f + " " + Arrays.toString(got.get(f)) + ", sample " + k + " "
                    + Arrays.toString(want), matches(w, k, got.get(f), limbSlack));
        }
    }

    static boolean matches(short[][] w, int k, short[] frame, int limbSlack) {
        for (int j = 0; j < w.length; j++) {
            if (Math.abs(w[j][k] - frame[j]) > (j >= 2 && j <= 5 ? limbSlack : 0)) return false;
        }
        return true;
    }

    @Test
    public void bluetooth12LeadUnit() throws Exception {
        short[][] w = wave(12);
        sim = new EcgDeviceSim(w);
        sim.setBattery(73);
        BluetoothDevice unit = sim.pairBluetooth(IDevice.VHDEVICE12 + "-0001", "00:11:22:33:44:55");
        device = new VHDevice12(unit.getAddress(), 0);
        sample();
        assertFramesFollow(w, 0);
        assertEquals(73, battery);
    }

    /** The unit's ×0.398 comes after the app derives III..aVF, so those may be 2 off. */
    @Test
    public void bluetooth18LeadUnit() throws Exception {
        short[][] w = wave(18);
        sim = new EcgDeviceSim(w);
        sim.setBattery(41);
        BluetoothDevice unit = sim.pairBluetooth(IDevice.VHDEVICE18 + "-0002", "00:11:22:33:44:66");
        device = new VHDevice18(unit.getAddress(), 0);
        sample();
        assertFramesFollow(w, 2);
        assertEquals(41, battery);
    }

    @Test
    public void serialModule() throws Exception {
        short[][] w = wave(12);
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.getRoot().getPath());
        sim = new EcgDeviceSim(w);
        sim.attachSerial(tmp.getRoot(), DataRef.deviceSerialPort());
        device = new VHDeviceSerial(0);
        sample();
        assertFramesFollow(w, 0);
        assertEquals(500, rate);
        assertEquals(500, device.sampleRate);
    }

    /** Lead type 4 (Frank X, Y, Z) from the chest electrodes; with I = II = 0 they are the chest leads. */
    @Test
    public void serialModuleFrankLeads() throws Exception {
        short[][] w = wave(12);
        short[][] xyz = new short[12][N];
        for (int k = 0; k < N; k++) {
            short[] ch = new short[8];
            for (int v = 1; v <= 6; v++) ch[v] = w[5 + v][k];
            short[] x = Util.data8tXYZ(ch, 1.0F);
            for (int j = 0; j < 12; j++) xyz[j][k] = x[j];
            for (int j = 0; j < 6; j++) w[j][k] = 0;
        }
        System.setProperty(SerialPort.ROOT_PROPERTY, tmp.getRoot().getPath());
        sim = new EcgDeviceSim(w);
        sim.attachSerial(tmp.getRoot(), DataRef.deviceSerialPort());
        device = new VHDeviceSerial(4);
        sample();
        assertFramesFollow(xyz, 0);
    }
}
