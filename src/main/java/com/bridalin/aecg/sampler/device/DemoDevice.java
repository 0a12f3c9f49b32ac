/*
 * Simulates an ECG device without hardware. The constructor loads 18 demo channels. start
 * schedules a timer task that copies 50 frames into a shared buffer every 100 ms and then notifies
 * the listener, which gives 500 frames per second to match sampleRate. stop cancels the task,
 * while connect and close only change the connection state and report it.
 */
package com.bridalin.aecg.sampler.device;

import com.bridalin.aecg.sampler.common.DataRef;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DemoDevice extends IDevice {
    /**
     * Holds 18-short frames, or 12-short frames in XYZ mode; this class only appends, and
     * consumers reach the list through getRecivedBuffer.
     */
    private ArrayList buffer = new ArrayList();
    Timer timer = new Timer();
    SamplingTask sampleTask;
    short[][] samples;
    /**
     * Read position in every demo channel, kept across tasks so that a restart resumes where the
     * last task stopped.
     */
    int sampleIndex = 0;

    public DemoDevice(int ecgType) {
        this.ecgType = ecgType;
        DemoData demoData = new DemoData();
        samples = demoData.init();
        sampleRate = 500;
        uVpb = 0.9;
        connectionStatus = DeviceStatus.Disconnected;
        for (int i = 0; i < 18; i ++) {
            leadStatus[i] = true;
        }
    }

    @Override
    public void query() {
        start();
    }

    @Override
    public void powerOn() {

    }

    @Override
    public void powerOff() {

    }

    @Override
    public ArrayList<short[]> getRecivedBuffer() {
        return buffer;
    }

    @Override
    public ArrayList<Byte> getQueryInfo() {
        return null;
    }

    @Override
    public void setEcgType(int ecgType) {
        if (this.ecgType != ecgType) {
            this.ecgType = ecgType;
            DemoData demoData = new DemoData();
            samples = demoData.init();
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
        if (!isSampling) {
            // A fresh task is created on each start because a TimerTask that was scheduled and
            // cancelled cannot be scheduled again.
            sampleTask = new SamplingTask();
            isSampling = true;
            // adStatus must be above 0, otherwise onDataRecived drops the notification.
            setAdStatus(2);
            timer.scheduleAtFixedRate(sampleTask, 100L,100L);
        }
    }

    @Override
    public void stop() {
        adStatus = 0;
        if (isSampling) {
            isSampling = false;
            sampleTask.cancel();
        }
    }

    @Override
    public void close() {
        adStatus = 0;
        connectionStatus = DeviceStatus.Disconnected;
        onConnectionChanged();
    }

    @Override
    public void connect() {
        connectionStatus = DeviceStatus.Connected;
        onConnectionChanged();
    }

    class SamplingTask extends TimerTask {
        @Override
        public synchronized void run() {
            for (int i = 0; i < 50; i ++) {
                short[] datapack = new short[18];
                for (int ii = 0; ii < 18; ii ++) {
                    datapack[ii] = samples[ii][sampleIndex];
                }

                if (ecgType != DataRef.ecgType.leadXYZ) {
                    buffer.add(datapack);
                } else {
                    short[] subdata = deriveLeads(datapack, 1.0f);
                    buffer.add(subdata);
                }
                sampleIndex ++;
                // Wrapping at 499 makes the read position cycle through indices 0 to 498, so each
                // demo row must hold at least 499 values.
                if (sampleIndex >= 499) {
                    sampleIndex = 0;
                }
            }
            if (isSampling) {
                onDataRecived();
            }
        }
    }
}
