/*
 * Base for ECG sampling devices that holds the state shared by subclasses and callers: sampling
 * and connection status, sample rate, the uVpb scale, per-lead flags and ecg type. It also holds
 * fixed command frames and forwards device events to a single IDeviceListener. Subclasses
 * implement the lifecycle, and destroy runs stop, waits 500 ms, then runs close. deriveLeads turns
 * one raw frame into a 12-slot frame with three computed leads.
 */
package com.bridalin.aecg.sampler.device;

import java.util.ArrayList;

public abstract class IDevice {
    public static final String VHDEVICE12 = "AVHCVA";
    public static final String VHDEVICE18 = "AVHCV_BT";
    public static final String VHDEVICESERIAL = "Serial";


    public static final byte[] responseTag = {0x56, 0x48, 0x42, 0x49, 0x4F, 0x4D};
    public static final byte[] cmdStart = {58, 80, 1, 0, (byte)139};
	public static final byte[] cmdStop = {58, 81, 0, (byte)139};
	public static final byte[] cmdZero = {58, 96, 0, (byte)154};
    public static final byte[] querySN = {58, 64, 0, 122};
    public static final byte[] queryBatteryVolume = {58, 70, 0, (byte)128};
    public static final byte[] queryBatteryHealth = {58, 71, 0, (byte)129};
    public static final byte[] cmdPacemaker = {58, 84, 1, 0, 0};
	
	public int batteryVoltage = -1;
    public boolean pacemaker = false;

    public int adStatus = 0; // 2 while sampling, 0 when stopped or closed
    public int ecgType = 0;  // 4 = derive three leads from the raw channels
    public double uVpb = 0.4;
    public int sampleRate = 500;
    /**
     * Volatile because callers set it while sampling threads, such as DemoDevice's timer task,
     * read it.
     */
    public volatile boolean isSampling = false;
    public int connectionStatus = DeviceStatus.Disconnected;
    public boolean[] leadStatus = new boolean[18];
    /**
     * Only one listener is held, so setting another replaces it; with none set, events are
     * dropped.
     */
    private IDeviceListener listener;

    private final float unitScale = 1.0f;
    private final float coefC = 3.27f;
    private final float coefD = 3.32f;
    private final float coefE = 3.74f;
    private final float coefF = 4.59f;
    private final float coefG = 1.28f;
    private final float coefH = 6.56f;
    private final float coefI = 1.18f;
    private final float coefJ = 2.9f;
    private final float coefK = 1.53f;
    private final float unitScale2 = 1.0f;
    private final float coefM = 7.15f;
    private final float coefN = 13.3f;

    public int getAdStatus() {
        return adStatus;
    }

    public abstract void query();

    public abstract void powerOn();

    public abstract void powerOff();

    public abstract ArrayList<short[]> getRecivedBuffer();

    public abstract ArrayList<Byte> getQueryInfo();

    public void setEcgType(int ecgType) {
        this.ecgType = ecgType;
    }

    public abstract void reset();

    public abstract void start();

    public abstract void stop();

    public abstract void close();

    public abstract void connect();

    public void delay(int time) {
        try {
            // An interruption is printed and swallowed, so destroy still goes on to close.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        stop();
        delay(500);
        close();
    }

    public void setAdStatus(int status) {
        adStatus = status;
    }

    public void setPacemaker(boolean pacemaker) {
        this.pacemaker = pacemaker;
    }

    /**
     * Copies the first three bytes of cmdPacemaker, sets byte 3 to 1 or 0, and makes the last byte
     * the byte-wrapped sum of all earlier bytes; for true, 58+84+1+1 = 144, which is stored as
     * -112.
     */
    public byte[] getCmdPacemaker(boolean isPacemaker) {
        byte[] pm = new byte[cmdPacemaker.length];
        for (int i = 0; i < 3; i ++) {
            pm[i] = cmdPacemaker[i];
        }

        pm[3] = isPacemaker ? (byte)1 : 0;
        pm[pm.length-1] = 0;
        for (int i = 0; i < pm.length - 1; i ++) {
            pm[pm.length-1] += pm[i];
        }

        return pm;
    }

    public void setIDeviceListener(IDeviceListener listener) {
        this.listener = listener;
    }

    public void onConnectionChanged() {
        if (listener != null) {
            listener.onConnectionStatusChanged(connectionStatus);
        }
    }

    public void onDataRecived() {
        // Data notifications are suppressed while adStatus is 0, that is after stop or close, or
        // before start sets it.
        if (listener != null && adStatus > 0) {
            listener.onDataRecived();
        }
    }

    public void onDataError() {
        if (listener != null) {
            listener.onDataError();
        }
    }

    protected int specSampleRate = 0;

    public void setSpecSampleRate(int sampleRate) {
        specSampleRate = sampleRate;
    }

    public void onReceiveSampleRateInfo(int sampleRate) {
        // The rate is stored before the listener is told, so a listener that reads sampleRate sees
        // the new value.
        this.sampleRate = sampleRate;
        if (listener != null) {
            listener.onReceiveSampleRateInfo(sampleRate);
        }
    }

    public void OnBatteryVoltageChanged() {
        if (listener != null) {
            listener.OnBatteryVoltageChanged(batteryVoltage);
        }
    }

    /**
     * Reads channels 1 to 6 of data, so the array needs at least 7 entries; returns a new 12-slot
     * array with the computed leads in slots 0 to 2 and zeros in the rest.
     */
    protected short[] deriveLeads(short[] data, float scaleV) {
        float F = data[1];
        float I = data[2];
        float NA = data[3];
        float NB = data[4];
        float NC = data[5];
        float NF = data[6];

        short[] subData = new short[12];

        // 高频MV4
        subData[0] = (short)(((NB - NA) * 4.59f / 5.87f + NA - F) * 7.15f / 9.150887f);
        // 高频CV6
        subData[1] = (short)(1.53f * NC / 4.4300003f - NF);
        // 高频MV2
        subData[2] = (short)((((I - NA) * 3.74f / 7.06f + NA - F) * 3.27f / 5.0287533f + F
                - ((NB - NC) * 1.18f / 7.74f + NC)) * 13.3f / 15.443751f);

        // Scaling runs after the first short cast, so the value is truncated twice, and the
        // default 1.0 skips it; each cast truncates toward zero, e.g. CV6 with NC 443 and NF 100
        // is about 153 - 100 = 53 before the cast.
        if (scaleV != 1f) {
            for (int i = 0; i < 3; i ++) {
                subData[i] = (short) (subData[i] * scaleV);
            }
        }

        for (int i = 3; i < 12; i ++) {
            subData[i] = 0;
        }

        return subData;
    }
}
