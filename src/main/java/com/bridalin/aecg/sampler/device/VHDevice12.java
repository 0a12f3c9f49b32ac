/*
 * Drives a 12-lead ECG sampler over a Bluetooth serial (SPP) RFCOMM link. connect() starts a
 * connect thread, which on success hands the socket to a reader thread. The reader sends stop and
 * query commands, then routes incoming bytes by adStatus: with status 1 it parses replies in
 * queryBytes for the battery level, and with status 2 it appends raw bytes to sampleBytes. start()
 * sends the start sequence and launches a parse thread that finds each 8-byte header, splits the
 * next 180 bytes into ten 18-byte packets, decodes them into lead arrays and appends them to
 * receivedBuffer. The threads share the byte lists, adStatus, isSampling and the thread fields.
 */
package com.bridalin.aecg.sampler.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class VHDevice12 extends IDevice {
	private FrameParseThread parseThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	/**
	 * The reader thread appends raw sample bytes at the tail while the parse thread reads and
	 * removes from the head, hence the synchronized wrapper; a LinkedList keeps each remove(0)
	 * cheap.
	 */
	final List sampleBytes = Collections
			.synchronizedList(new LinkedList());
	/**
	 * 接收到的心电数据缓存队列
	 */
	private ArrayList receivedBuffer = new ArrayList();

	/**
	 * Holds raw reply bytes collected while adStatus is 1; the reader appends and scans them under
	 * this list's monitor, and scanned bytes are not removed, so each read rescans from the start.
	 */
	private ArrayList queryBytes = new ArrayList();

	/**
	 * Each of the 18 lead flags starts as attached; parsePacket recomputes them for every packet.
	 */
	public VHDevice12(String devid, int ecgType) {
		this.ecgType = ecgType;
		this.uVpb = 0.398;
		this.sampleRate = 500;
		this.deviceAddress = devid;
		for (int i = 0; i < 18; i++) {
			leadStatus[i] = true;
		}
	}

	private void clearBuffers() {
		sampleBytes.clear();
		receivedBuffer.clear();
	}

	/**
	 * Synchronized so two callers cannot both replace connectedThread; an existing reader is
	 * cancelled, closing its socket, before the new one takes over.
	 */
	private synchronized void startConnectedThread(BluetoothSocket socket) {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
	}

	@Override
	public ArrayList<Byte> getQueryInfo() {
		// Returns the list itself rather than a copy, so it reflects replies still arriving.
		return queryBytes;
	}

	String deviceAddress;

	@Override
	public void powerOn() {
	}

	@Override
	public void powerOff() {
	}

	@Override
	public void reset() {
	}

	@Override
	public ArrayList<short[]> getRecivedBuffer() {
		return receivedBuffer;
	}

	@Override
	public void query() {
		// Queries are resent only on a live link when not sampling; start() runs either way and
		// applies its own checks, so on a dead link it only logs.
		if (connectedThread != null && connectedThread.isAlive() && !isSampling) {
			sendQueryCommands();
		}
		start();
	}

	private void sendQueryCommands() {
		clearBuffers();
		// The reader parses queryBytes under the same lock. start() keeps the replies for
		// getQueryInfo().
		synchronized (queryBytes) {
			queryBytes.clear();
		}

		// Stopping acquisition and setting adStatus to 1 before the queries makes the reader route
		// the replies into queryBytes rather than sampleBytes; each 100 ms pause spaces the
		// commands.
		connectedThread.write(IDevice.cmdStop);
		delay(100);
		setAdStatus(1);

		connectedThread.write(IDevice.queryBatteryVolume);
		delay(100);

		connectedThread.write(IDevice.queryBatteryHealth);
		delay(100);

		connectedThread.write(IDevice.querySN);
		delay(100);
	}

	@Override
	public void start() {
		if (connectedThread == null || !connectedThread.isAlive()) {
			VHLog.Info("VH Device尚未建立连接，无法重新开始采样");
			return;
		}
		if (isSampling) {
			VHLog.Info("VH Device正在采样，无法重新开始采样");
			return;
		}
		clearBuffers();
		isSampling = true;

		Log.i("VHDevice 12-Lead", "init device");
		// The order is stop, zero, pacemaker setting, start, each followed by 100 ms; adStatus
		// changes to 2 only after the parse thread exists, so bytes arriving meanwhile follow the
		// previous status.
		connectedThread.write(IDevice.cmdStop);
		delay(100);

		connectedThread.write(IDevice.cmdZero);
		delay(100);

		connectedThread.write(getCmdPacemaker(pacemaker));
		delay(100);

		connectedThread.write(IDevice.cmdStart);
		delay(100);

		// An earlier parse thread is told to stop before a new one is created; its loop ends at
		// its next check.
		if (parseThread != null) {
			parseThread.cancel();
			parseThread = null;
		}
		parseThread = new FrameParseThread();
		parseThread.start();
		setAdStatus(2);
		VHLog.Info("VH Device开始采样");
	}

	// 两个字节分别异或0x8B解码，前一个字节为高位
	private static short readSample(byte[] buffer, int index) {
		// Yields the unsigned 16-bit value minus 32767, wrapped to a short: bytes 0xF4, 0x74
		// decode to 0x7F, 0xFF, raw 32767, result 0; raw 0x8000 gives 1 and raw 0 gives -32767.
		byte hi = (byte) (buffer[index] ^ 0x8B);
		byte lo = (byte) (buffer[index + 1] ^ 0x8B);

		// Masking lo with 0xFF stops its sign from spreading; the upper bits of hi << 8 are
		// dropped by the 0xFFFF mask.
		int value = ((lo & 0xFF) | (hi << 8));
		short val = (short) (value & 0xFFFF);
		return (short) (val - 32767);
	}

	/**
	 * Builds 12 leads from eight channels: channels 0 and 7 give the limb leads and channels 1 to
	 * 6, minus a shared offset, give V1 to V6. Division truncates toward zero and each short cast
	 * wraps. Example: channels 0 and 7 at 300 and -600 give I 900, II 600, III -300, aVR -750, aVL
	 * 600, aVF 150 and offset -100, which raises each chest lead by 100.
	 */
	private short[] deriveLimbLeads(short[] leads) {
		short[] derived = new short[12];

		int offset = (leads[0] + leads[7]) / 3;
		short leadI = (short) (leads[0] - leads[7]);
		short leadII = (short) (-leads[7]);

		short leadAVR = (short) (-(leadI + leadII) / 2);
		short leadAVL = (short) (leadI - leadII / 2);
		short leadAVF = (short) (leadII - leadI / 2);
		short leadIII = (short) (leadII - leadI);

		short leadVC1 = (short) (leads[1] - offset);
		short leadVC2 = (short) (leads[2] - offset);
		short leadVC3 = (short) (leads[3] - offset);
		short leadVC4 = (short) (leads[4] - offset);
		short leadVC5 = (short) (leads[5] - offset);
		short leadVC6 = (short) (leads[6] - offset);

		derived[0] = leadI;
		derived[1] = leadII;
		derived[2] = leadIII;
		derived[3] = leadAVR;
		derived[4] = leadAVL;
		derived[5] = leadAVF;
		derived[6] = leadVC1;
		derived[7] = leadVC2;
		derived[8] = leadVC3;
		derived[9] = leadVC4;
		derived[10] = leadVC5;
		derived[11] = leadVC6;

		return derived;
	}

	/**
	 * 解析一个18字节的采样数据包，标志位不是0x08时返回null
	 */
	private short[] parsePacket(byte[] data) {
		// A packet without the 0x08 flag yields null, and processSamples skips it.
		if (data[0] != 0x08) {
			VHLog.Info("监测到采样数据标志位不正确,不是0x08");
			return null;
		}
		// Flags are reset per packet so a lead that reattaches is shown again.
		for (int i = 0; i < 18; i++) {
			leadStatus[i] = true;
		}
		byte leadOffFlags = data[1];
		// Both top bits together mark indices 0 to 5 as off, either alone only index 1 or 2; the
		// low six bits map to indices 6 to 11. Example: flags 0xC4 turn off indices 0 to 5 and 9.
		if ((leadOffFlags & 0xC0) == 0xC0) {
			for (int i = 0; i < 6; i++) {
				leadStatus[i] = false;
			}
		} else {
			if ((leadOffFlags & 0x80) != 0)
				leadStatus[1] = false;
			if ((leadOffFlags & 0x40) != 0)
				leadStatus[2] = false;
		}
		if ((leadOffFlags & 0x20) != 0)
			leadStatus[6] = false;
		if ((leadOffFlags & 0x10) != 0)
			leadStatus[7] = false;
		if ((leadOffFlags & 0x08) != 0)
			leadStatus[8] = false;
		if ((leadOffFlags & 0x04) != 0)
			leadStatus[9] = false;
		if ((leadOffFlags & 0x02) != 0)
			leadStatus[10] = false;
		if ((leadOffFlags & 0x01) != 0)
			leadStatus[11] = false;

		// Bytes 2 to 17 hold eight big-endian channels; the six extra slots stay zero.
		short[] sixLeads = new short[14];

		for (int i = 0; i < 14; i++) {
			if (i < 8)
				sixLeads[i] = readSample(data, i * 2 + 2);
			else
				sixLeads[i] = 0;
		}

		short[] twelveLeads;
		// Only this path zeroes detached leads; the XYZ path passes the channels to deriveLeads
		// with no lead-off masking.
		if (ecgType != DataRef.ecgType.leadXYZ) {
			// 根据六导联推算标准12导联
			twelveLeads = deriveLimbLeads(sixLeads);
			for (int i = 0; i < 12; i++) {
				if (!leadStatus[i]) {
					twelveLeads[i] = 0;
				}
			}
		} else {
			twelveLeads = deriveLeads(sixLeads, 1.0f);
		}

		return twelveLeads;
	}

	@Override
	public void close() {
		// The parse thread is cancelled only inside the reader branch, so with no reader it is
		// left running.
		adStatus = 0;
		isSampling = false;
		if (connectedThread != null) {
			connectedThread.cancel();
			connectionStatus = DeviceStatus.Disconnected;
			onConnectionChanged();
			if (parseThread != null && parseThread.isAlive()) {
				parseThread.cancel();
				parseThread = null;
			}
		}

	}

	@Override
	public void stop() {
		// Flags are cleared before the link check, so a stop on a dead link still marks the device
		// idle; any exception in the stop sequence is logged, not rethrown.
		adStatus = 0;
		isSampling = false;
		if (connectedThread == null || !connectedThread.isAlive()) {
			return;
		}
		try {
			connectedThread.write(IDevice.cmdStop);
			parseThread.cancel();
			parseThread = null;
			VHLog.Info("VH Device停止采样");
		} catch (Exception ex) {
			VHLog.Info("VH Device停止采样出错，" + ex.getMessage());
		}
	}

	/**
	 * 连接蓝牙心电设备
	 */
	@Override
	public void connect() {
		String msg = "";
		// A call while connected or connecting only logs; the status becomes Connectting before
		// the thread starts, so a second call made meanwhile is refused.
		if (connectionStatus == DeviceStatus.Connected
				|| connectionStatus == DeviceStatus.Connectting) {
			msg = "设备已连接或正在连接，无法进行连接操作";
		} else {
			BluetoothAdapter blueToothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (blueToothAdapter == null) {
				msg = "设备没有蓝牙适配器";
			} else {
				// Discovery is cancelled first because an active scan slows connection setup.
				blueToothAdapter.cancelDiscovery();

				BluetoothDevice bluetoothDevice = blueToothAdapter
						.getRemoteDevice(deviceAddress);

				connectionStatus = DeviceStatus.Connectting;
				onConnectionChanged();
				connectThread = new ConnectThread(bluetoothDevice);
				connectThread.start();
				msg = "VhDevice12,开始尝试连接蓝牙设备";
			}
		}
		VHLog.Info(msg);
	}

	// 创建异步的蓝牙连接，不要阻塞主线程
	class ConnectThread extends Thread {
		BluetoothSocket socket;

		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			// 向指定的蓝牙Device请求创建socket;
			// SPP–Bluetooth Profile 蓝牙设备间服务的标识
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			try {
				tmp = device.createRfcommSocketToServiceRecord(uuid);
			} catch (IOException e) {
				VHLog.Info("VH Device create bluetooth socket 失败了。"
						+ "Exception:" + e.getMessage());
			}
			socket = tmp;
		}

		@Override
		public void run() {
			try {
				// connect() blocks until the link is up or fails, which is why it runs on this
				// thread.
				socket.connect();
				connectionStatus = DeviceStatus.Connected;
				onConnectionChanged();
				VHLog.Info("VH Device成功建立蓝牙连接");
			} catch (IOException connectException) {
				try {
					socket.close();
					VHLog.Info("vhmedicalDeivce建立蓝牙连接时出错，Exception："
							+ connectException.getMessage());
				} catch (IOException closeException) {
					VHLog.Info("vhmedicalDeivce建立蓝牙连接时出错,关闭socket失败，Exception："
							+ closeException.getMessage());
				}
				connectionStatus = DeviceStatus.Disconnected;
				onConnectionChanged();
			}
			// Cleared whether or not the attempt succeeded, so a later connect() creates a fresh
			// thread.
			connectThread = null;

			// 开启线程进行数据的发送与接收. A failed connection has closed the socket: no reader.
			if (connectionStatus == DeviceStatus.Connected)
				startConnectedThread(socket);
		}

	}

	class ConnectedThread extends Thread {
		BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		/**
		 * False for every new instance, so the constructor's query block runs once per reader.
		 */
		boolean initialized = false;

		boolean running = true;

		/**
		 * Closing the socket ends a blocked read in run() with an IOException, which the catch
		 * turns into a disconnect.
		 */
		public void cancel() {
			try {
				running = false;
				socket.close();
			} catch (IOException e) {
				VHLog.Info("VH Device cancel connectedThread出错，Exception:"
						+ e.getMessage());
			}
		}

		/**
		 * Write errors are only logged, so callers such as start() carry on with the next command.
		 */
		public void write(byte[] bytes) {
			try {
				outputStream.write(bytes);
			} catch (IOException e) {
				VHLog.Info("VhmedicalDevice往蓝牙通讯流中写入数据出错，" + e.getMessage());
			}
		}

		public ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			InputStream tmpInputStream = null;
			OutputStream tmpOutputStream = null;

			try {
				tmpInputStream = socket.getInputStream();
				tmpOutputStream = socket.getOutputStream();
			} catch (IOException e) {
				VHLog.Info("VhmedicalDevice.ConnectedThread线程初始化出错了，Exception:"
						+ e.getMessage());
			}

			inputStream = tmpInputStream;
			outputStream = tmpOutputStream;

			// These writes run on the thread constructing the reader, before run() starts; replies
			// wait in the socket stream and reach queryBytes once run() reads them with adStatus
			// at 1.
			if (!initialized) {
				write(IDevice.cmdStop);
				delay(100);

				setAdStatus(1);

				write(IDevice.queryBatteryVolume);
				delay(100);

				write(IDevice.queryBatteryHealth);
				delay(100);

				write(IDevice.querySN);
				delay(100);
				initialized = true;
			}
		}

		@Override
		public void run() {
			int amount = 0;
			byte[] buffer = new byte[1024 + 2];
			while (running) {
				try {
					int offset = 0;
					amount = inputStream.read(buffer);
					if (adStatus == 1) {
						synchronized (queryBytes) {
							for (int i = 0; i < amount; i++) {
								queryBytes.add(buffer[i]);
							}
							// 查找以'>'开头的应答，其后一个字节为类型
							while (queryBytes.size() - offset >= 5) {
								// Skips to the next reply marker while at least five bytes remain
								// from offset; the byte after the marker holds the reply type.
								while (((byte) queryBytes.get(offset)) != 62
										&& queryBytes.size() - offset >= 5) {
									offset++;
								}
								int position = ++offset;

								byte batteryLevel = -1;
								// Type 70 with next byte 1 carries the level two bytes after the
								// type; type 71 with next byte 4 carries it four bytes after and
								// needs more than five bytes past the type. Example: 62, 70, 1, 80
								// plus one more byte set the level to 80.
								switch (((byte) queryBytes.get(position))) {
								case 70: {
									if (((byte) queryBytes.get(position + 1)) == 1) {
										batteryLevel = ((byte) queryBytes.get(position + 2));
									}
									break;
								}
								case 71: {
									if (queryBytes.size() - position > 5
											&& ((byte) queryBytes.get(position + 1)) == 4) {
										batteryLevel = ((byte) queryBytes
												.get(position + 4));
									}
									break;
								}
								default:
									// 这里表示读取的信息和默认组装膜拜不吻合
									break;
								}
								// Only values 0 to 100 that differ from the current level raise
								// the event, so rescanning the same reply does not repeat it.
								if (batteryLevel >= 0 && batteryLevel <= 100 && batteryLevel != batteryVoltage) {
									batteryVoltage = batteryLevel;
									OnBatteryVoltageChanged();
								}
							}
						}
					} else if (adStatus == 2) {
						for (int i = 0; i < amount; i++) {
							sampleBytes.add(buffer[i]);
						}
					}
				} catch (IOException e) {
					// A read failure marks the link as disconnected (3), stops the parse thread,
					// clears the thread references and ends the loop.
					isSampling = false;
					connectionStatus = DeviceStatus.Disconnected;
					onConnectionChanged();
					connectedThread = null;
					if (parseThread != null)
						parseThread.cancel();
					parseThread = null;
					VHLog.Info("VhmedicalDevice蓝牙连接已断开" + ",Exception:"
							+ e.getMessage());
					break;
				}
			}
		}
	}

	/**
	 * Consumes sampleBytes as repeating groups of an 8-byte header and 180 data bytes;
	 * samplesReady selects which step runs next.
	 */
	class FrameParseThread extends Thread {
		private boolean stopped = false;

		public void cancel() {
			stopped = true;
		}

		byte[] frame = new byte[180];

		byte[] packet = new byte[18];

		private boolean samplesReady = false;

		private boolean headerSeen = false;
		private byte lastGroup = 0;

		private void processSamples() {
			// With fewer than 180 bytes it waits 25 ms and returns, and run() retries.
			if (sampleBytes.size() < 180) {
				delay(25);
				return;
			}
			for (int i = 0; i < 180; i++) {
				frame[i] = ((byte) sampleBytes.get(i));
			}

			// Removing from the head one at a time keeps any bytes the reader appended meanwhile.
			for (int i = 0; i < 180; i++) {
				sampleBytes.remove(0);
			}
			for (int i = 0; i < 10; i++) {
				for (int x = 0; x < 18; x++) {
					packet[x] = frame[x + i * 18];
				}
				short[] data = parsePacket(packet);
				if (data != null) {
					receivedBuffer.add(data);
					// Listeners are notified after each packet once 30 packets are buffered while
					// sampling; receivedBuffer is not cleared here.
					if (receivedBuffer.size() >= 30 && isSampling) {
						onDataRecived();
					}
				}
			}
			samplesReady = false;
		}

		private void parseHeader() {
			// Resynchronises byte by byte: on a tag mismatch one byte is dropped and the next call
			// retries; the error is logged only on the first mismatch after a good header.
			if (sampleBytes.size() >= 8) {
				for (int i = 0; i < 6; i++) {
					if (((byte) sampleBytes.get(i)) != responseTag[i]) {
						sampleBytes.remove(0);
						if (headerSeen) {
							VHLog.Info("不是正确的标识符VHBIOME");
							headerSeen = false;
						}
						return;
					}
				}
				// The signed byte becomes 0..255; a level is taken only when the top bit is set,
				// as value minus 128 within 0 to 100. Example: 0xD0 is 208, giving 80.
				int batteryByte = (byte) sampleBytes.get(6);
				if (batteryByte < 0)
					batteryByte += 256;
				if (batteryByte >= 128 && (batteryByte - 128) >= 0
						&& (batteryByte - 128) <= 100
						&& (batteryByte - 128) != batteryVoltage) {
					batteryVoltage = (batteryByte - 128);
					OnBatteryVoltageChanged();
				}

				// The group counter should grow by one, wrapping as a byte so 127 is followed by
				// -128; a gap, such as 5 then 7, is logged only after an earlier header.
				if ((Byte) sampleBytes.get(7) != (byte) (lastGroup + 1)
						&& headerSeen)
					VHLog.Info("group order不连续，上一个:"
							+ String.valueOf(lastGroup) + "，下一个:"
							+ sampleBytes.get(7));
				headerSeen = true;
				lastGroup = (byte) sampleBytes.get(7);
				samplesReady = true;

				// Header bytes are removed only after a full match, leaving the data bytes at the
				// head.
				for (int i = 0; i < 8; i++) {
					sampleBytes.remove(0);
				}
			} else {
				delay(25);
			}
		}

		@Override
		public void run() {
			// Runs until cancel() sets stopped; both steps pause 25 ms when data is short.
			while (!stopped) {
				while (!stopped) {
					if (samplesReady)
						processSamples();
					else
						parseHeader();
				}
			}
		}
	}
}
