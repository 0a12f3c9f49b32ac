package com.bridalin.aecg.sampler.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.bridalin.aecg.sampler.device.protocol.ByteCacheRecovery;
import com.bridalin.aecg.sampler.device.protocol.Util;
import com.bridalin.aecg.sampler.device.protocol.error.ByteCacheDiscard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * 文件流写数据操作封装
 */
public class SaveData {
    /**
     * 写文件的输出流
     */
    private BufferedWriter writer = null;
    /**
     * 写文件的句柄
     */
    private Handler handler;
    /**
     * 待写的文件
     */
    private final File file;
    /**
     * 写入缓存数据后交给它处理已写的字节
     */
    private ByteCacheRecovery recovery = ByteCacheDiscard.INSTANCE;

    /**
     * 写数据
     * @param line 行数据
     */
    public void write(final String line){
        // Lines given after release, or when the file could not be opened, are dropped here.
        if(null != writer){
            handler.obtainMessage(111, line).sendToTarget();
        }
    }

    /**
     * 写缓存数据
     * @param data 缓存字节数据
     * @param off 头部字节偏移
     * @param len 尾部字节偏移
     */
    public void write(byte[] data, int off, int len){
        if(null != writer){
            // The array is queued, not copied; the caller must leave it unchanged until it has
            // been written.
            handler.obtainMessage(112, off, len, data).sendToTarget();
        }
    }

    /**
     * 创建写文件句柄
     */
    private void createWriter(){
        if(null == writer){
            // file must have a parent directory; the mkdirs result is not checked, so a failure
            // shows up when the stream is opened.
            final File dir = file.getParentFile();
            if(!dir.exists()){
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            try {
                // Opened with append false, so an existing file is truncated. On failure writer
                // stays null and every later write is skipped.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e("SaveData", "创建文件流异常", e);
            }
        }
    }

    /**
     * 写信息到文件中
     * @param line 待写的信息
     */
    private void writeLine(String line){
        if(null != writer){
            try {
                writer.write(line);
                writer.newLine();
            } catch (Exception e) {
                Log.e("SaveData", "写信息异常", e);
            }
        }else{
            Log.w("SaveData", "写数据时文件流未初始化或已关闭, 跳过");
        }
    }

    /**
     * 构造数据保存封装
     * @param file 待存入数据的文件
     */
    public SaveData(File file){
        this.file = file;
        // The file is opened here, before any line is given; writing and closing run on this one
        // thread, in the order messages were posted.
        final HandlerThread handlerThread = new HandlerThread("save data");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                final String line;
                switch (msg.what){
                    case 111:
                        line = (String)msg.obj;
                        break;
                    case 112: {
                        final byte[] data = (byte[]) msg.obj;
                        line = Util.byteData2String(data, msg.arg1, msg.arg2, true);
                        // The bytes are handed to recovery only after they have been turned into
                        // text.
                        recovery.recovery(data);
                        break;
                    }
                    default:
                        return;
                }
                writeLine(line);
            }
        };
        createWriter();
    }

    /**
     * 关闭文件流
     */
    private void closeWriter(){
        // Runs after everything posted before release, so those lines are written; anything posted
        // later is discarded.
        handler.removeCallbacksAndMessages(null);
        if(null != writer){
            try {
                writer.flush();
                writer.close();
            } catch (Exception e) {
                Log.e("SaveData", "关闭文件流异常", e);
            }
        }
        writer = null;
    }

    /**
     * 结束回调
     * @throws Throwable 异常
     */
    @Override
    protected void finalize() throws Throwable {
        closeWriter();
        super.finalize();
    }

    /**
     * 释放当前数据保存器并且关闭文件
     */
    @SuppressWarnings("unused")
    public void release(){
        if(null != writer){
            handler.post(this::closeWriter);
        }
        // Ends the thread once the close has run.
        handler.getLooper().quitSafely();
    }

    public void setByteCacheRecovery(ByteCacheRecovery recovery) {
        // null falls back to discarding, so recovery is never null.
        this.recovery = recovery == null ? ByteCacheDiscard.INSTANCE : recovery;
    }
}
