/*
 * Drives an 18-lead ECG recorder over a Bluetooth RFCOMM link: connect() starts ConnectThread,
 * which on success hands the socket to ConnectedThread, whose constructor sends stop and query
 * commands before its read loop starts. The read loop routes incoming bytes by adStatus: in state
 * 1 it scans queryBytes for battery replies, in state 2 it appends them to receivedBytes, and
 * otherwise it drops them. start() sends the acquisition commands, starts a SamplingThread and
 * only then switches adStatus to 2. That thread takes 8-byte headers and 300-byte blocks off
 * receivedBytes, decodes each 30-byte packet of 14 channels into 18 derived leads, and appends
 * them to ecgBuffer. stop(), close() and a socket read error each clear isSampling and cancel the
 * sampler.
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

public class VHDevice18 extends IDevice {
	
	private ConnectThread connectThread;		
	private SamplingThread samplingThread;
	private ConnectedThread connectedThread;
	/**
	 * Byte FIFO filled by ConnectedThread in sampling state and drained from the head by
	 * SamplingThread; only the sampler removes, so the indices it reads stay stable while the
	 * reader appends at the tail.
	 */
	final List receivedBytes = Collections.synchronizedList(new LinkedList());
	
	/**
	 * Decoded samples, one short[18] per packet, handed out as the same list by
	 * getRecivedBuffer().
	 */
	private ArrayList ecgBuffer = new ArrayList();	
	/**
	 * Reply bytes collected while adStatus is 1; the reader never trims it and synchronizes on it
	 * while appending and scanning.
	 */
	private ArrayList queryBytes = new ArrayList();
	/**
	 * Multiplies every derived lead, and the short cast truncates toward zero: a raw 200 becomes
	 * 79.6 and then 79.
	 */
	float amplitudeScale = 0.398f;//降低幅值
	String macAddress;
	
	/**
	 * Sets the rate to 500 samples per second and uVpb to 1, and marks all 18 leads usable until
	 * the first packet's status bits say otherwise.
	 */
	public VHDevice18(String btMACAddr, int sampleType){
		this.ecgType = sampleType;
		this.uVpb = 1;
		this.sampleRate = 500;
		this.macAddress = btMACAddr;
		for(int i=0;i<18;i++){
			leadStatus[i] = true;
		}
	}
    
    // 导联顺序: 0-5 为 I, II, III, aVR, aVL, aVF; 6-11 为 V1-V6; 12-17 为 V3R-V8R
    private short[] deriveLeads(short[] vlead){
    	// Limb leads come from channels 0 and 7 only; the other twelve channels have a common
    	// reference, their sum over 3, subtracted. Example: vlead[0]=300, vlead[7]=100 gives 200,
    	// -100, -300, -50, 250, -200 for leads 0-5 and a reference of 133, before scaling. Integer
    	// division truncates and each short cast wraps on overflow.
    	short[] leads = new short[18];
    	leads[0] = (short)(vlead[0] - vlead[7]);
    	leads[1] = (short)(0 - vlead[7]);
    	leads[2] =(short)(leads[1] - leads[0]);
    	leads[3] = (short)(-(leads[0]+leads[1])/2);
    	leads[4] = (short)(leads[0]-leads[1]/2);
    	leads[5] = (short)(leads[1]-leads[0]/2);
    	int Vwct =(vlead[0] + vlead[7])/3;
    	    	
    	leads[6] = (short)(vlead[1] - Vwct);
    	leads[7] = (short)(vlead[2] - Vwct);
    	leads[8] = (short)(vlead[3] - Vwct);
    	leads[9] = (short)(vlead[4] - Vwct);
    	leads[10] = (short)(vlead[5] - Vwct);
    	leads[11] = (short)(vlead[6] - Vwct);
    	
    	leads[12] = (short)(vlead[8] - Vwct);
    	leads[13] = (short)(vlead[9] - Vwct);
    	leads[14] = (short)(vlead[10] - Vwct);
    	leads[15] = (short)(vlead[11] - Vwct);
    	leads[16] = (short)(vlead[12] - Vwct);
    	leads[17] = (short)(vlead[13] - Vwct);
    	    	
    	for(int i=0;i<18;i++){
    		leads[i] = (short)((leads[i]* amplitudeScale));
    	}
    	
   		return leads;
    }    

	
	private void clearBuffers(){
		receivedBytes.clear();
		ecgBuffer.clear();
	}
	/**
	 * 连接成功后启动连接与蓝牙设备的线程
	 * @param newSocket BluetoothSocket实例
	 */
	private synchronized void startConnectedThread(BluetoothSocket newSocket) {
		// Closing any previous connection first leaves one reader on the socket data; the method
		// is synchronized so concurrent callers cannot interleave this swap.
		if (connectedThread != null) {		
			connectedThread.cancel();
			connectedThread = null;
		}
		
		connectedThread = new ConnectedThread(newSocket);
	    connectedThread.start();
	}
	/**
	 * Repeats the handshake sent by ConnectedThread's constructor, each command followed by a 100
	 * ms pause; callers must check that connectedThread is non-null, as query() does.
	 */
	private void sendInitCommands(){
		clearBuffers();
		// The reader parses queryBytes under the same lock. start() keeps the replies for
		// getQueryInfo().
		synchronized(queryBytes){
			queryBytes.clear();
		}
		
		connectedThread.write(cmdStop); 
		delay(100);
		// State 1 is set before the queries go out so the reader collects their replies into
		// queryBytes instead of dropping them.
		setAdStatus(1);
		connectedThread.write(queryBatteryVolume);
		delay(100);
		connectedThread.write(queryBatteryHealth);
		delay(100);
		connectedThread.write(querySN);
		delay(100);
	}
	@Override
	public void powerOn() {
		
	}
	@Override
	public void powerOff() {
		
	}
	@Override
	public synchronized void connect() {
		
		// 1: 正在连接, 2: 已连接
		if(connectionStatus == DeviceStatus.Connected ||
				connectionStatus == DeviceStatus.Connectting){
			VHLog.Info("设备已连接或正在连接，无法进行连接操作");
			return ;
		}
		
		// Without an adapter it returns before any status change, so listeners never hear of an
		// attempt.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter==null){
			VHLog.Info("设备没有蓝牙适配器");
			return;
		}		
		// An active discovery scan slows RFCOMM connection setup, so it is cancelled first.
		adapter.cancelDiscovery();
		
		BluetoothDevice btDev = adapter.getRemoteDevice(macAddress);

		// The status changes before the thread starts, so another connect() call is rejected by
		// the guard above while this attempt runs.
		connectionStatus = DeviceStatus.Connectting;
		super.onConnectionChanged();
		
    	connectThread = new ConnectThread(btDev);
    	connectThread.start();
		VHLog.Info("VHDevice,开始尝试连接蓝牙设备");
	}

	@Override
	public void close() {
		adStatus = 0;
		isSampling = false;
		// The sampler is cancelled only when a connection exists; closing the socket also makes
		// the reader's blocked read fail, which runs its own disconnect handling.
		if(connectedThread != null){
			connectedThread.cancel();
			connectionStatus = DeviceStatus.Disconnected;
			onConnectionChanged();
			if(samplingThread != null && samplingThread.isAlive()){
				samplingThread.cancel();
				samplingThread = null;
			}
		}
	}

	/**
	 * 采集数据用线程，从receivedBytes里解析电量信息以及波形信息
	 */
	class SamplingThread extends Thread{
		/**
		 * Set by cancel() from another thread; run() checks it once per header or block attempt.
		 */
		private boolean stopped = false;
		
		/**
		 * False while searching for the next 8-byte header, true while waiting for the 300-byte
		 * block that follows it; each parse method flips it.
		 */
		private boolean dataReady = false;
		
		/**
		 * Set true after each accepted header and cleared on the first tag mismatch, so a run of
		 * unmatched bytes logs once and the first header after resync skips the sequence report.
		 */
		private boolean sequenceValid = false;
		private byte lastGroupOrder = 0;

		byte[] sampleBlock = new byte[300];
		byte[] packetBuffer = new byte[30];
		
		public void cancel(){
			stopped = true;
		}
		
		/**
		 * With fewer than 300 bytes queued it waits 25 ms and returns; otherwise it copies the
		 * whole block before removing it, then splits it into ten packets.
		 */
		private void processSamples(){
			int i,j;
			
			if(receivedBytes.size()<300){
				delay(25);
				return ;
			}
			for ( i = 0; i < 300; i++)	//读取300字节的采样数据
	        {
	    		sampleBlock[i] = (Byte)receivedBytes.get(i);
	        }
			
			for (i = 0; i < 300; i++)	//收到的数据从数据缓冲区队列删除
			{
				// Removing index 0 three hundred times pops the block from the head, each removal
				// taking constant time on a linked list.
				receivedBytes.remove(0);
			}
			
			short[] leads;
			for (i = 0; i < 10; i++)
			{				
				for (j = 0; j < 30; j++)
				{
					packetBuffer[j] = sampleBlock[i * 30 + j];
				}

				leads = parsePacket(packetBuffer);				
				if(leads != null){
	                ecgBuffer.add(leads);	// 将采样获得的数据(18导）压入到采样缓冲区
	                //到达要求的采样进行后，引发数据读取事件
	                if (ecgBuffer.size() >= 50 && isSampling){
	                	onDataRecived();
	                }
				}
			}
			
			// Back to header search: every 300-byte block must follow its own header.
			dataReady = false;
		}
		
		/**
		 * Header layout is six tag bytes, a battery byte and a sequence byte; on a tag mismatch
		 * only one byte is dropped, so the parser slides forward byte by byte until the tag lines
		 * up.
		 */
		private void parseHeader(){
			if(receivedBytes.size() < 8){
				delay(25);
				return;
			}
			for(int i = 0;i < 6;i++){
				if ((Byte)receivedBytes.get(i) != responseTag[i]) {		//数据头需与标识符匹配
					receivedBytes.remove(0);	//不匹配的数据头从缓冲区队列删除
					if(sequenceValid){
						VHLog.Info("不是正确的标识符VHBIOME");
						sequenceValid = false;
					}
					return;
				}
			}

			int voltage = (Byte)receivedBytes.get(6);//电量信息从数据队列获取
			// Converts the signed byte to 0-255; a set top bit marks a battery reading in the low
			// seven bits, e.g. 0xB2 gives 178 and then 50, while 101-127 are ignored.
			if(voltage < 0) voltage += 256;
			if(voltage >= 128){		//电池信息在索引6的字节，最高位为标志
				voltage = voltage - 128;
				if(voltage>=0 && voltage<=100)
				{
					if (voltage != batteryVoltage) {
						batteryVoltage = voltage;
						OnBatteryVoltageChanged();	
					}	
				}				
			}
			
			int order = (Byte)receivedBytes.get(7);		//索引7的字节是包序列号
			// Sequence numbers compare as bytes, so after 127 the expected value is -128; a gap is
			// only logged, never rejected.
			if(order != (byte)(lastGroupOrder+1)){
				if(sequenceValid){
					VHLog.Info("group order不连续，上一个:"+lastGroupOrder+"，下一个:"+receivedBytes.get(7));
				}
			}
			sequenceValid = true;
			lastGroupOrder = (Byte)receivedBytes.get(7);
			dataReady = true;
			
			// The header is removed only after all checks, so the mismatch path above can drop one
			// byte at a time.
			for(int i=0;i<8;i++){				
				receivedBytes.remove(0);	//数据头从缓冲区队列删除
			}
		}
		
		/**
		 * Both parse methods sleep 25 ms when data is short, which keeps this loop from spinning.
		 */
		public void run() {
			while (!stopped) {
				if(dataReady){
					processSamples();
				}else{
					parseHeader();
				}
			}
		}
	}
	/**
	 * 连接蓝牙设备线程，负责读取蓝牙通讯缓冲区中的数据，放入receivedBytes
	 */
	class ConnectedThread extends Thread {
		BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        boolean running = true;
        boolean initialized = false;
        
        public void cancel() {
            try {
            	running = false;
            	socket.close();
            } catch (IOException e) {
            	VHLog.Info("VHDevice18 cancel connectedThread出错，Exception:"+e.getMessage());
            }
        }

        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                VHLog.Info("VHDevice18往蓝牙通讯流中写入数据出错，"+e.getMessage());
            }
        }
        public ConnectedThread(BluetoothSocket newSocket) {
        	socket = newSocket;
        	InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try{
            	tmpIn = newSocket.getInputStream();
                tmpOut = newSocket.getOutputStream();
            }catch(IOException e){
            	VHLog.Info("VHDevice18.ConnectedThread线程初始化出错了，Exception:"+e.getMessage());
            }
            inputStream = tmpIn;
            outputStream = tmpOut;	

            // The flag starts false, so this runs once, on the caller's thread before start();
            // replies wait in the socket until run() reads them, and adStatus is 1 by then.
            if(!initialized){
	            write(cmdStop);
	            delay(100);
	            setAdStatus(1);
	            write(queryBatteryVolume);
	            delay(100);
	            write(queryBatteryHealth);
	            delay(100);
	            write(querySN);
	            delay(100);          
	            initialized = true;
            }
        }

		@Override
		public void run() {
			// Each read returns whatever has arrived, so both paths below accept partial frames
			// and rely on later reads to complete them.
			byte[] buffer = new byte[2048];
			int size;
			int i;
			int bytePos;
			int queryPos;
			byte hitByte;		//锁定命中的Byte
			while(running){
				try{
					size = inputStream.read(buffer);		//接收数据到线程缓冲区
					// Any other adStatus, such as 0 after stop() or close(), discards the bytes
					// just read.
					switch(adStatus){
					case 1:			//查询状态
						synchronized(queryBytes){
							for(i=0;i<size;i++){
								queryBytes.add(buffer[i]);	//将线程的蓝牙缓冲区的数据添加到查询缓冲区队列
							}
							// Scanning restarts at 0 on every read over the untrimmed list, so old
							// replies are seen again; the change check below keeps the battery
							// event from repeating.
							queryPos = 0;
							while(queryBytes.size() - queryPos >= 5){
								// Advances to the next '>' marker while at least five bytes remain
								// from the current position.
								while((Byte)queryBytes.get(queryPos) != '>' && queryBytes.size() - queryPos >= 5){
									queryPos++;
								}
								// -1 means no reading was found and fails the 0-100 check below.
								hitByte = -1;
								// An 'F' reply with 0x01 holds the level three bytes after '>'; a
								// 'G' reply with 0x04 holds it five bytes after and needs seven
								// bytes from '>'. Example: '>' 'F' 0x01 0x4B gives 75.
								if((Byte)queryBytes.get(queryPos+1) == 'F'){								 
									if((Byte)queryBytes.get(queryPos+2)==1){		//第三个字节为0x01时取电量值
										bytePos = queryPos + 3;
										hitByte = (Byte)queryBytes.get(bytePos);
									}
								}else if((Byte)queryBytes.get(queryPos+1) == 'G'){
									if(queryBytes.size() - (queryPos+1) > 5 && (Byte)queryBytes.get(queryPos+2)==4){		//第三个字节为0x04时取电量值
										bytePos = queryPos + 5;
										hitByte = (Byte)queryBytes.get(bytePos);
									}
								}
								// Moving one byte past the checked marker lets the next pass find
								// the following one.
								queryPos++;
								if(hitByte >= 0 && hitByte <= 100){
									if (hitByte != batteryVoltage) {
										batteryVoltage = hitByte;
										OnBatteryVoltageChanged();	
									}
								}
							}
						}
						break;
					case 2:			//采样状态
						for(i=0;i<size;i++){
							receivedBytes.add(buffer[i]);			//将线程的蓝牙缓冲区的采样数据添加到波形缓冲区队列
					    }
						break;
					}
				}catch(IOException e){
					// A read error ends the session: sampling stops, listeners hear Disconnected,
					// and the sampler is cancelled so it stops polling receivedBytes.
					isSampling = false;						//发生错误，采样状态结束
					connectionStatus = DeviceStatus.Disconnected;
					onConnectionChanged();
		            connectedThread = null;
		            if(samplingThread != null){
		            	samplingThread.cancel();
		            }
		            samplingThread = null;
		            VHLog.Info("VHDevice18蓝牙连接已断开,"+"Exception:"+e.getMessage());

		            break;
				}
			}
		}
	}
	/**
	 * 创建与蓝牙设备的连接
	 *
	 */
	class ConnectThread extends Thread {
		BluetoothSocket socket ;	//蓝牙连接用socket

        public ConnectThread(BluetoothDevice btDev) { 
            BluetoothSocket tmpSocket = null; 
            // Standard Serial Port Profile UUID, selecting the device's serial RFCOMM service.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            // Get a BluetoothSocket to connect with the given BluetoothDevice 
            try { 
                tmpSocket = btDev.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
            	VHLog.Info("VH Device create bluetooth socket 失败了。Exception:"+e.getMessage());
            }
            socket = tmpSocket; 
        } 
        
        public void run() {
            // Connect the device through the socket. This will block 
            // until it succeeds or throws an exception 
            try { 
                socket.connect(); 
                connectionStatus = DeviceStatus.Connected;
    			onConnectionChanged();
    			VHLog.Info("VHDevice18成功建立蓝牙连接");
            } 
            catch (IOException e) { 
                // Unable to connect; close the socket
                try { 
                    socket.close();
                    VHLog.Info("VHDevice18建立蓝牙连接时出错，Exception："+e.getMessage());
                } catch (IOException e2) { 
                	VHLog.Info("VHDevice18建立蓝牙连接时出错,关闭socket失败，Exception："+e2.getMessage());
                } 
                connectionStatus = DeviceStatus.Disconnected;
    			onConnectionChanged();
            } 
            connectThread = null;
            // Do work to manage the connection (in a separate thread), only on a connected
            // socket: a failed connection has closed it.
            if(connectionStatus == DeviceStatus.Connected){
            	startConnectedThread(socket);
            }
        } 
	}
	
	
	@Override
	public void reset() {
		
	}
	@Override
	public void start() {
		// Needs a live reader and no running session; otherwise it only logs.
		if(connectedThread == null || connectedThread.isAlive()!=true){
			VHLog.Info("VHDevice18尚未建立连接，无法重新开始采样");
			return ;
		}
		if (isSampling) {
			VHLog.Info("VHDevice18正在采样，无法重新开始采样");
			return ;
		}
		
		// Old samples and unparsed wave bytes are discarded so the new session starts from a
		// header search; queryBytes is kept.
		clearBuffers();
		isSampling = true;
		
        Log.i("VHDevice 18-Lead", "init device");        
        // Stop, zero, pacemaker setting and start go out in this order, 100 ms apart, on the
        // caller's thread, so start() blocks for about 400 ms.
        connectedThread.write(cmdStop); 
		delay(100);	
        
        connectedThread.write(cmdZero);
        delay(100);
        
        connectedThread.write(getCmdPacemaker(pacemaker)); 
	    delay(100);
       
	    connectedThread.write(cmdStart);
	    delay(100);
	    
	    // Replacing any earlier sampler keeps a single consumer of receivedBytes.
	    if(samplingThread!=null){
			samplingThread.cancel();
			samplingThread = null;
		}
		
		//创建采样线程
		samplingThread = new SamplingThread();
	    samplingThread.start();
	    // State 2 is set only after the sampler runs; wave bytes that arrived earlier were parsed
	    // as query data or dropped, and the header search skips any partial frame.
	    setAdStatus(2);
				
		VHLog.Info("VH Device开始采样");
	}

	@Override
	public void query() {
		// The handshake is sent only on an idle connection; start() then runs in every case with
		// its own checks, so query() also begins sampling.
		if(connectedThread != null && connectedThread.isAlive()){			
			if(isSampling != true){
				sendInitCommands();	
			}
		}
		start();
	}
	@Override
	public void stop() {
		// Clearing adStatus first makes the reader drop bytes still arriving after the stop
		// command.
		isSampling = false;
		adStatus = 0;
		if(connectedThread != null && connectedThread.isAlive()){
			try{
				connectedThread.write(cmdStop);
	    		samplingThread.cancel();
	    		samplingThread = null;
	    		VHLog.Info("VHDevice18停止采样");
    		}catch(Exception e){
    			VHLog.Info("VHDevice18停止采样出错，"+e.getMessage());
    		}
		}		
	}

	/**
	 * Returns the list SamplingThread keeps appending to, so callers share it with that thread.
	 */
	@Override
	public ArrayList<short[]> getRecivedBuffer() {
		return ecgBuffer;
	}
	/**
	 * Returns the list the reader fills and locks on.
	 */
	@Override
	public ArrayList<Byte> getQueryInfo() {
		return queryBytes;
	}

	/**
	 * 解码两个字节的采样数据
	 * @param buffer 数据包
	 * @param startIndex 采样数据起始位置
	 * @return 解码后数值
	 */
	private static short decodeSample(byte[] buffer, int startIndex){
		// Each byte is XORed with 0x8B, and the first buffer byte becomes the high byte.
		final byte[] ox8B = {(byte)0x8B, (byte)0x8B};

		byte[] sampleBytes = new byte[2];
		sampleBytes[0] = (byte)(buffer[startIndex+1]^ox8B[1]);
		sampleBytes[1] = (byte)(buffer[startIndex] ^ ox8B[0]);
		
		short value = (short)((sampleBytes[1] << 8) | (sampleBytes[0] & 0xFF));
		value &= 0xffff;
		// Subtracting 32768 maps offset binary to signed: raw 0x0B 0x8B gives 0x8000 and then 0,
		// and 0x0B 0x8A gives 0x8001 and then 1.
		value = (short)(value-32768);
		return value;
	}
	
	
	/**
	 * 解析一个30字节数据包中的波形数据
	 * @param buffer 缓冲区
	 * @return 返回18导联波形数据
	 */
	private short[] parsePacket(byte[] buffer){
		int i;
		// The usual status is 0xC0 0x00; anything else is only logged and the packet is still
		// decoded.
		if(buffer[0] != (byte)0xc0 || buffer[1] != 0x00){
			Log.d("采样数据状态位", String.format("采样数据状态位: %02x %02x", buffer[0], buffer[1]));
		}
		// leadStatus is rebuilt on every packet, so it reflects only the latest one.
		for (i = 0; i < 18; i++) {		//初始18导联可用标志数组，所有导联可用标志置为true
			leadStatus[i] = true;
        }
		// Both top bits of the second status byte mark all six limb leads unusable; either bit
		// alone marks only lead 1 or lead 2.
		if ((buffer[1] & 0xc0) ==  0xc0)		//试模块情况
		{
			for (i = 0; i < 6; i++)
			{
				leadStatus[i] = false;
            }
		}
		else 
		{
			if ((buffer[1]& 0x80) != 0)
            {
                leadStatus[1] = false;
            }

			if ((buffer[1] & 0x40) != 0)
            {
                leadStatus[2] = false;
            }
        }
		
		// The low six bits of the second status byte map to leads 6-11 and those of the first byte
		// to leads 12-17, highest bit first: 0x22 in the second byte clears leads 6 and 10.
		if ((buffer[1] & 0x20) != 0)
        {
            leadStatus[6] = false;
        }
		
		if ((buffer[1] & 0x10) != 0)
        {
            leadStatus[7] = false;
        }

        if ((buffer[1] & 0x08) != 0)
        {
            leadStatus[8] = false;
        }

        if ((buffer[1] & 0x04) != 0)
        {
            leadStatus[9] = false;
        }
        if ((buffer[1] & 0x02) != 0)
        {
            leadStatus[10] = false;
        }

        if ((buffer[1] & 0x01) != 0)
        {
            leadStatus[11] = false;
        }

        if ((buffer[0] & 0x20) != 0)
        {
            leadStatus[12] = false;
        }

        if ((buffer[0] & 0x10) != 0)
        {
            leadStatus[13] = false;
        }

        if ((buffer[0] & 0x08) != 0)
        {
            leadStatus[14] = false;
        }

        if ((buffer[0] & 0x04) != 0)
        {
            leadStatus[15] = false;
        }
        
        if ((buffer[0] & 0x02) != 0)
        {
            leadStatus[16] = false;
        }

        if ((buffer[0] & 0x01) != 0)
        {
            leadStatus[17] = false;
        }
        
        short[] drlead = new short[14];
        short[] dleads;
        for (i = 0; i < 14; i++)	//在波形缓冲区中读取14通道波形数据
		{
			// Fourteen two-byte samples fill offsets 2-29 after the two status bytes.
			drlead[i] = decodeSample(buffer, i*2+2);

		}
		// leadXYZ data goes through the two-argument deriveLeads with amplitudeScale; every other
		// type uses the 14-channel derivation above.
		if(ecgType == DataRef.ecgType.leadXYZ) dleads = deriveLeads(drlead, amplitudeScale);
		 else  dleads = deriveLeads(drlead);
		return dleads;		
	}
}
