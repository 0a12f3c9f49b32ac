/*
 * Drives an ECG sampler over a serial port: connect() starts a thread that tries up to three times
 * to open the port and then starts a reader thread, which reads into pooled 128-byte buffers while
 * sampling is on and posts each chunk to a handler thread. On that handler thread the packet
 * adapter frames the bytes, returns the buffer to the pool through recovery when no save file is
 * set, and calls onParseDataPacket. That callback checks sequence numbers, updates lead status and
 * collects converted frames in receivedBuffers. start() needs a live reader thread and sends stop,
 * zero, pacemaker and start commands in that order.
 */
package com.bridalin.aecg.sampler.device;

import android.os.Handler;
import android.os.Message;
import android.serialport.SerialPort;
import android.util.Log;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.device.protocol.AbsSimpleDataPacketAdapter;
import com.bridalin.aecg.sampler.device.protocol.ByteCacheRecovery;
import com.bridalin.aecg.sampler.device.protocol.EcgDataPacketHandler;
import com.bridalin.aecg.sampler.device.protocol.SerialDeviceDataPacketAdapter;
import com.bridalin.aecg.sampler.device.protocol.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过串口通信的心电采集设备
 */
public class VHDeviceSerial extends IDevice implements EcgDataPacketHandler, ByteCacheRecovery {

    private final boolean logEnabled = false;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Filled on the handler thread by onParseData; within this class it is emptied only by
     * clearBuffers in start(), and getRecivedBuffer returns this same list object.
     */
    private ArrayList receivedBuffers = new ArrayList();
    private SerialPort serialPort = null;
    private boolean portOpen = false;
    private boolean powerState = false;
    String portName;
    private int baudRate = 0;
    private final Handler dataHandler;
    private final AbsSimpleDataPacketAdapter packetAdapter;

    /**
     * Spare read buffers shared by the reader thread (obtainBuffer) and the handler thread
     * (recovery), so both lock on the list; at most poolLimit entries are kept.
     */
    private List<byte[]> bytePool;
    private final int poolLimit = 10;
    private final int bufferSize = 128;
    /**
     * Starts at 0 and is not reset by start(), so the first packet of a new run is compared with
     * the last packet of the previous run.
     */
    private byte lastPacketSN = 0;

    /**
     * Takes the most recently returned buffer from the end of the list; an empty pool yields a new
     * bufferSize array, so the pool limits reuse but not how many buffers are in flight.
     */
    private byte[] obtainBuffer() {
        byte[] bytes = null;
        synchronized (bytePool) {
            int index = bytePool.size() - 1; //得到最后一个对象
            if (index >= 0) {
                bytes = bytePool.remove(index);
            }
        }
        if (bytes == null) {
            return new byte[bufferSize];
        }
        return bytes;
    }

    private void clearBuffers() {
        receivedBuffers.clear();
    }

    public VHDeviceSerial(int ecgType) {
        this.ecgType = ecgType;
        bytePool = new ArrayList<>(poolLimit);
        uVpb = 0.397;
        sampleRate = 500;
        portName = DataRef.deviceSerialPort();
        baudRate = DataRef.deviceBaund();

        // Parsing runs on its own looper thread; message 111 carries the buffer in obj, the start
        // offset in arg1 and the byte count in arg2.
        this.dataHandler = new Handler(Util.createDataHandlerThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 111:
                        packetAdapter.receiveData((byte[]) msg.obj, msg.arg1,
                                msg.arg2);
                        break;
                }
            }
        };

        // The adapter calls back into this device both to return consumed read buffers and to
        // deliver each framed packet.
        packetAdapter = new SerialDeviceDataPacketAdapter(512, this.leadStatus, ecgType);
        packetAdapter.setByteCacheRecovery(this);
        packetAdapter.setDataPacketHandler(this);
    }

    public void connect() {
        String log;
        if (connectionStatus == DeviceStatus.Connected || connectionStatus == DeviceStatus.Connectting) {
            log = "设备已连接或正在连接，无法进行连接操作";
        } else {
            connectionStatus = DeviceStatus.Connectting;
            super.onConnectionChanged();
            connectThread = new ConnectThread();
            connectThread.start();
            log = "VhDeviceSerial,开始尝试连接Serial设备";
        }
        VHLog.Info(log);
    }

    @Override
    public void start() {
        String logInfo;
        if (connectedThread != null && connectedThread.isAlive()) {
            if (!isSampling) {
                // Parser cache and collected frames are cleared before isSampling turns on, and
                // isSampling is what lets the reader thread begin reading.
                this.packetAdapter.reset();
                clearBuffers();
                isSampling = true;
                try {
                    Log.i("VHDeviceSerial", "init device");
                    // An exception in this sequence is only logged: isSampling is already true and
                    // adStatus is still set to 2 afterwards.
                    connectedThread.write(cmdStop); //停止发送数据
                    delay(100);
                    connectedThread.write(cmdZero); //复位零点
                    delay(100);
                    byte[] pacemakerCmd = getCmdPacemaker(pacemaker);//获取起搏
                    connectedThread.write(pacemakerCmd);
                    delay(100);
                    connectedThread.write(cmdStart);//开始发送数据
                    delay(100);
                } catch (Exception e) {
                    VHLog.Info("VH DeviceSerial初始化出错，" + e.getMessage());
                }

                setAdStatus(2);
                logInfo = "VH DeviceSerial开始采样";
            } else {
                logInfo = "VH DeviceSerial正在采样，无法重新开始采样";
            }
        } else {
            logInfo = "VH DeviceSerial尚未建立连接，无法重新开始采样";
        }
        VHLog.Info(logInfo);
    }

    public void stop() {
        adStatus = 0;
        // Clearing isSampling stops the reader from reading, but the thread and port stay open so
        // start() can resume without reconnecting.
        isSampling = false;
        if (this.connectedThread != null && this.connectedThread.isAlive()) {
            try {
                connectedThread.write(cmdStop);//停止数据发送
                this.packetAdapter.resetSaveData();

                VHLog.Info("VH DeviceSerial停止采样");
            } catch (Exception e) {
                VHLog.Info("VH DeviceSerial停止采样出错，" + e.getMessage());
            }
        }

    }

    public void close() {
        adStatus = 0;
        isSampling = false;
        // After a failed read connectedThread is already null, so close() then neither closes the
        // port nor changes the status.
        if (this.connectedThread != null) {
            connectedThread.cancel();
            connectionStatus = DeviceStatus.Disconnected;
            onConnectionChanged();
        }

    }

    public void query() {
        start();
    }

    public void powerOn() {
        powerState = SerialExt.instance.powerOn();
    }

    private synchronized void restartConnectedThread() {
        // The old reader is only stopped: serialPort is already the port this connection opened.
        if (connectedThread != null) {
            connectedThread.running = false;
            connectedThread = null;
        }
        connectedThread = new ConnectedThread();
        connectedThread.start();
    }

    public void powerOff() {
        powerState = SerialExt.instance.powerOff();
    }

    class ConnectThread extends Thread {

        public void run() {
            // Each attempt waits one second first, and the first successful open ends the loop, so
            // three failures take about three seconds before Disconnected is reported.
            for (int reTry = 0; reTry < 3; ++reTry) {
                delay(1000);
                try {
                    serialPort = new SerialPort(new File(portName), baudRate);
                    portOpen = true;
                } catch (Exception e) {
                    portOpen = false;
                    VHLog.Info("打开串口异常: " + e.getMessage());
                }

                if (portOpen) {
                    connectionStatus = DeviceStatus.Connected;
                    VHLog.Info("VH DeviceSerial成功建立连接");
                    break;
                } else {
                    connectionStatus = DeviceStatus.Disconnected;
                    VHLog.Info("VH DeviceSerial未能建立连接");
                }
            }
            onConnectionChanged();
            connectThread = null;
            // The reader thread is started whether or not the port opened; with portOpen false it
            // loops without reading.
            restartConnectedThread();
        }

    }

    //接受和发送数据
    class ConnectedThread extends Thread {
        volatile boolean running = true;

        public ConnectedThread() {

        }

        public void run() {
            byte[] readerBuffer = obtainBuffer();
            while (running) {
                try {
                    // Nothing is read until sampling is on and the port is open; the condition is
                    // checked again on every pass.
                    if (isSampling && portOpen && serialPort != null) {
                        int readN = serialPort.getInputStream().read(readerBuffer);
                        if (readN != -1) {
                            Log.i("VHDeviceSerial", "receive data bytes" + readN);
                            dataHandler.obtainMessage(111, 0,
                                    readN, readerBuffer).sendToTarget();
                            // The posted array now belongs to the handler thread, so the next read
                            // goes into another buffer instead of overwriting data not yet parsed.
                            readerBuffer = obtainBuffer();
                        } else {
                            // End of stream is treated as a short pause, not as a disconnect.
                            delay(20);
                        }
                    }
                } catch (Exception e) {
                    // Any read failure ends this thread and reports a disconnect; clearing
                    // connectedThread makes start(), stop(), close() and reset() treat the device
                    // as unconnected until connect() runs again.
                    isSampling = false;
                    connectionStatus = DeviceStatus.Disconnected;
                    onConnectionChanged();
                    connectedThread = null;
                    VHLog.Info("Vhmedical Serial device连接已断开,Exception:" + e.getMessage());
                    break;
                }
            }
        }

        public void write(byte[] bytes) {
            try {
                // Commands are dropped without notice when no port is open, and write errors are
                // logged here rather than thrown to the caller.
                if (portOpen && serialPort != null) {
                    serialPort.getOutputStream().write(bytes);
                }
            } catch (Exception e) {
                VHLog.Info("VhmedicalSerial device写入命令出错，" + e.getMessage());
            }
        }

        public void cancel() {
            // running is cleared before the port is closed so the loop exits instead of reading
            // again, also when no port was open.
            running = false;
            if (serialPort != null) {
                try {
                    serialPort.tryClose();
                    serialPort = null;
                } catch (Exception e) {
                    VHLog.Info("VH DeviceSerial cancel connectedThread出错，Exception:" + e.getMessage());
                }
            }

        }

    }

    public ArrayList<short[]> getRecivedBuffer() {
        return receivedBuffers;
    }

    public ArrayList<Byte> getQueryInfo() {
        return null;
    }

    @Override
    public void onParseDataPacket(byte[] dataPacket) {
        if (Util.isEcgDataPacketN(dataPacket)) {
            byte sampleSeqNumber = Util.getEcgDataPacketSN(dataPacket);
            // Byte arithmetic wraps, so after 127 the expected number is -128. Example: last 5 and
            // received 8 logs "5 - 8"; the packet is still used and 8 becomes the new reference.
            if (sampleSeqNumber != (byte) (lastPacketSN + 1)) {
                VHLog.Info(String.format("心电数据包丢失: %d - %d", lastPacketSN, sampleSeqNumber));
            }

            lastPacketSN = sampleSeqNumber;
            // Lead status is rebuilt for every packet from its channel-status byte before the
            // channels are expanded, because the 12-lead conversion reads it.
            Util.initLeadStatus(leadStatus);
            int channel = Util.byte2Int(Util.getEcgChannelStatus(dataPacket));
            Util.updateLeadStatus(channel, leadStatus);
            // Eight raw channels become 12 leads using the lead status, or XYZ leads with factor
            // 1.0 when ecgType is leadXYZ.
            short[] data8 = Util.get8ChannelEcgData(dataPacket);
            //for multi channel
            data8 = ecgType != DataRef.ecgType.leadXYZ ?
                    Util.data8t12(data8, leadStatus)
                    : Util.data8tXYZ(data8, 1.0F);

            onParseData(data8);
        } else if (Util.isSamplingReply(dataPacket)) {
            onReceiveSampleRateInfo(Util.getSampling(dataPacket));
        } else {
            Log.i("VHDeviceSerial", "未处理解析到数据包: " + Util.byteData2String(dataPacket, true));
        }

    }

    @Override
    public void onParseData(short[] data_8t12) {
        receivedBuffers.add(data_8t12);

        // Once 30 frames are held while sampling, onDataRecived is called on every further append
        // too, since nothing in this method shrinks the list.
        if (receivedBuffers.size() >= 30 && isSampling) {
            onDataRecived();
        }
    }

    @Override
    public void recovery(byte[] buffer) {
        synchronized (bytePool) {
            // Buffers past poolLimit are simply dropped and left to the garbage collector.
            if (bytePool.size() < poolLimit) {
                bytePool.add(buffer);
            }
        }
    }

    @Override
    public void reset() {

        try {
            if (connectedThread != null && connectedThread.isAlive()) {
                // Only re-sends the zero command; the parser cache and collected frames are left
                // as they are.
                connectedThread.write(cmdZero);
            }
        } catch (Exception e) {
            VHLog.Info("VHDevice reset exception:" + e.getMessage());
        }

    }
}
