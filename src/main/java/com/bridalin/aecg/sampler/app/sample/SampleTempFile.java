/*
 * Stores multichannel 16-bit samples in one temporary file and reads them back. The constructor
 * fixes the path and removes any leftover file. forOutput opens it for writing, and writeShort
 * appends one buffer per call in little-endian order and counts the calls. After closeOutput,
 * forInput and readShort read blocks sized by the channel count remembered from the last write.
 * deleteFile closes both streams and removes the file.
 */
package com.bridalin.aecg.sampler.app.sample;

import android.content.Context;
import android.util.Log;

import com.bridalin.aecg.sampler.common.DataRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SampleTempFile {

    /**
     * wsize counts writeShort calls since forOutput; chnum is the length of the last buffer
     * written and sizes readShort.
     */
    int wsize = 0;
    int chnum = 0;
    private File file;
    private String filename;
    private FileOutputStream fos;
    private FileInputStream fis;

    public SampleTempFile(Context context) {
        file = DataRef.getTempFolderN(context);
        boolean success = true;
        if (!file.exists()) {
            success = file.mkdirs();
        }
        if (success) {
            file = new File(file, "aEcgSampling.tmp");
            filename = file.getAbsolutePath();
            // A file left from an earlier run is removed so the new session starts empty.
            if (file.exists())
                file.delete();
        } else {
            // With an empty filename, forOutput and forInput fail to open the file and only print
            // the exception.
            filename = "";
            file = null;
            Log.e("TempFile.createFile", "Cannot create external storage directory");
        }
    }

    public void forOutput() {
        try {
            file = new File(filename);
            // FileOutputStream truncates any existing content.
            fos = new FileOutputStream(file);
            // 写入缓存文件大小
            wsize = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void forInput() {
        try {
            file = new File(filename);
            fis = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeOutput() {
        try {
            if (fos != null) fos.close();
        } catch (IOException ex) {
        }

    }

    public void closeInput() {
        try {
            if (fis != null) fis.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Each short is written low byte first, e.g. 0x1234 as bytes 0x34, 0x12. Returns the channel
     * count written, or 0 if the write failed.
     */
    public int writeShort(short[] buffer) {
        int n = 0;
        chnum = buffer.length;
        int ibuffer = chnum * 2;
        byte buf[] = new byte[ibuffer];
        int ix = 0;
        for (int i = 0; i < chnum; i++) {
            int s = buffer[i];
            buf[ix++] = (byte) (s & 0xff);
            buf[ix++] = (byte) ((s >> 8) & 0xff);
        }
        try {
            fos.write(buf);
            wsize++;
            n = chnum;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * Reads up to size buffers of chnum shorts, so writeShort must already have set chnum on this
     * instance. read may return fewer bytes, and an odd trailing byte is dropped. At end of stream
     * read gives -1, and -1 / 2 is 0 in Java, so the result is an empty array. On IOException the
     * result is null.
     */
    public short[] readShort(int size) {
        short s[] = null;
        int ss = chnum * size;
        int ibuffer = ss * 2;
        byte buf[] = new byte[ibuffer];
        try {
            int n = fis.read(buf);
            n = n / 2;
            s = new short[n];
            int ix = 0;
            for (int i = 0; i < n; i++) {
                // The low byte is masked to 0..255 while the high byte keeps its sign, so bytes
                // 0xFE, 0xFF rebuild -2.
                int x = buf[ix] & 0xFF;
                x |= (buf[ix + 1] << 8);
                s[i] = (short) x;
                ix += 2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    public void deleteFile() {
        closeInput();
        closeOutput();
        wsize = 0;
        if ((file != null) && file.exists())
            file.delete();
    }

    public int getSize() {
        return wsize;
    }

    public int getChnum() {
        return chnum;
    }
}
