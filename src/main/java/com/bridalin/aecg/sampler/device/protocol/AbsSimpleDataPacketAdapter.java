/*
 * Frames a byte stream into packets: receiveData appends each chunk to a SimpleByteCache, then
 * repeatedly asks the subclass to find a header, measure the packet and validate it, and passes
 * each valid packet to the handler through parsePacket and dispatchPacket. Bytes that cannot begin
 * a valid packet are skipped and reported to the error handler, and afterwards the cache keeps
 * only the unparsed tail from the last header. Each incoming array goes either to the optional
 * SaveData writer or straight to the ByteCacheRecovery sink, which discards it by default.
 */
package com.bridalin.aecg.sampler.device.protocol;

import com.bridalin.aecg.sampler.device.SaveData;
import com.bridalin.aecg.sampler.device.protocol.error.ByteCacheDiscard;
import com.bridalin.aecg.sampler.device.protocol.error.DataCountThreshold;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketDiscontinuity;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketLenError;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketValidateError;
import com.bridalin.aecg.sampler.device.protocol.error.DummyErrorHandler;
import com.bridalin.aecg.sampler.device.protocol.error.ErrorHandler;
import com.bridalin.aecg.sampler.device.protocol.error.NotFindDataPacketHeader;

import java.io.File;

/**
 * 基于 SimpleByteCache 的实现
 */

public abstract class AbsSimpleDataPacketAdapter<T extends DataPacketHandler> {
    //是否需要解析此adapter接收到的数据
    protected boolean parseEnabled = true;

    private final SimpleByteCache byteCache;
    /**
     * When null, receiveData falls back to getDefaultPacketHandler and throws NullPointerException
     * if that is null too.
     */
    private T packetHandler = null;
    protected ErrorHandler errorHandler = DummyErrorHandler.instance;
    /**
     * Receives each input array once its bytes are offered to the cache; the setter replaces null
     * with ByteCacheDiscard.
     */
    private ByteCacheRecovery cacheRecovery = ByteCacheDiscard.INSTANCE;
    private SaveData saveData = null;

    /**
     * 取出一个完整的数据包后的分发
     */
    protected void dispatchPacket(SimpleByteCache byteCache, int offset, int length, DataPacketHandler handler) {
        byte[] dataPacket = byteCache.poll(offset, length);
        handler.onParseDataPacket(dataPacket);
    }

    /**
     * 解析一个完整的数据包, 默认直接分发
     */
    protected void parsePacket(SimpleByteCache byteCache, int offset, int length, T handler) {
        dispatchPacket(byteCache, offset, length, handler);
    }

    protected abstract int getHeaderSize();

    protected AbsSimpleDataPacketAdapter(int cacheSize) {
        this.byteCache = new SimpleByteCache(cacheSize);
    }

    protected abstract T getDefaultPacketHandler();

    /**
     * 验证数据包的完整性
     */
    protected abstract boolean validatePacket(SimpleByteCache byteCache, int packetStart, int packetEnd);

    protected abstract int getMinPacketSize();

    /**
     * 扫描数据包头
     *
     * @param cache        字节缓存
     * @param searchOffset 扫描缓存的开始位置
     * @return 找到包头则返回包头的偏移位置，否则返回负数
     */
    protected abstract int findHeader(SimpleByteCache cache, int searchOffset);

    /**
     * 获取数据包的长度
     *
     * @param cache        字节缓存
     * @param count        现有缓存数量
     * @param cntOut       新接收到的数量
     * @param cntIn        可解析的数据总量
     * @param searchOffset 包头的位置
     * @return 数据包的长度（包头+包体）, 未能获取到则返回 <= 0
     */
    protected abstract int getPacketLength(SimpleByteCache cache, int count, int cntOut, int cntIn, int searchOffset);

    protected int getDataCountThreshold() {
        return -1;
    }

    public int cacheSize() {
        return byteCache.count();
    }

    /**
     * Any previous writer is released first; the new one shares the current recovery sink.
     */
    public void initSaveData(File saveDataFile) {
        resetSaveData();
        SaveData saveData = new SaveData(saveDataFile);
        saveData.setByteCacheRecovery(cacheRecovery);
        this.saveData = saveData;
    }

    public void receiveData(byte[] data, int offset, int length) {
        // cntInput is what the cache held before, cntOut the new chunk and cntIn the total still
        // unparsed; getPacketLength sees the first two only on the first attempt, since later
        // steps zero them. Example: 3 cached bytes plus 10 new give 3, 10 and 13.
        int cntInput = byteCache.count(), cntOut = length;
        int packetStartOffset, packetLength;
        int cntIn = cntInput + cntOut;
        byteCache.offer(data, offset, length);
        if (saveData != null) {
            saveData.write(data, offset, length);
        } else {
            cacheRecovery.recovery(data);
        }

        final int minSize = getMinPacketSize();
        final int headSize = getHeaderSize();
        T packetHandler = this.packetHandler;
        if (packetHandler == null) {
            packetHandler = getDefaultPacketHandler();
        }

        if (packetHandler == null) {
            throw new NullPointerException("setDataPacketHandler(null) && defaultDataPacketHandler() == null");
        }
        int seachOffset = 0; //扫描位置
        int remaining = 0; //解析结束时剩余的数据量
        // Each pass handles one candidate header from seachOffset; after the loop, seachOffset and
        // remaining decide whether the cache is trimmed, kept or cleared.
        while (true) {
            //如果缓存的数据不够最小的一个包,或者不需要解析,结束
            if (cntIn < minSize || !parseEnabled) {
                remaining = cntIn;
                break;
            }
            //检查包头,搜索包头
            packetStartOffset = findHeader(byteCache, seachOffset);

            //没找到包头
            if (packetStartOffset < 0) {
                // With no header, seachOffset turns negative and remaining stays 0, so the whole
                // cache is cleared below.
                errorHandler.onError(new NotFindDataPacketHeader(byteCache.get(), seachOffset));
                seachOffset = packetStartOffset;
                break;
            }
            //找到的包头位置。如果与搜索位置不同,则说明前面的数据间断或抛弃了
            if (seachOffset != packetStartOffset) {
                errorHandler.onError(new DataPacketDiscontinuity(byteCache.get(), seachOffset, packetStartOffset));
                // Bytes between the search position and the header leave the count. Example: 13
                // bytes with the header at 2 leave 11.
                cntIn -= packetStartOffset - seachOffset;
                cntInput = cntOut = 0;
            }
            // 包头后没有足够的数据可以判断长度
            if (cntIn < minSize) {
                remaining = cntIn;
                seachOffset = packetStartOffset;
                break;
            }
            packetLength = getPacketLength(byteCache, cntInput, cntOut, cntIn, packetStartOffset);
            if (cntIn >= packetLength) {
                // A non-positive length always passes the cntIn check, so it is reported here
                // instead of waiting for more data.
                if (packetLength <= 0) {
                    errorHandler.onError(new DataPacketLenError(byteCache.get(), packetStartOffset, packetLength));
                } else {
                    //长度足够，开始验证
                    int packetEnd = packetStartOffset + packetLength - 1;
                    // packetEnd is inclusive: an 8-byte packet at offset 2 ends at 9.
                    if (validatePacket(byteCache, packetStartOffset, packetEnd)) {
                        parsePacket(byteCache, packetStartOffset, packetLength, packetHandler);
                        // Continuing the example, 11 bytes minus an 8-byte packet leave 3, and the
                        // scan restarts at cache offset 0.
                        cntIn -= packetLength;
                        cntInput = cntOut = 0;
                        seachOffset = 0;
                        continue;
                    }
                    errorHandler.onError(new DataPacketValidateError(byteCache.get(), packetStartOffset, packetEnd));
                }
                // 跳过当前包头继续搜索
                seachOffset = packetStartOffset + headSize;
                // Only the header bytes are skipped after a bad length or failed validation, so a
                // real header inside the rejected span can still be found on the next pass.
                cntIn -= headSize;
                cntInput = cntOut = 0;
                continue;
            }
            //数据不足一个完整的包
            int threshold = getDataCountThreshold();
            // The default threshold of -1 disables this branch; with a subclass threshold, an
            // incomplete packet with more bytes buffered than that clears the whole cache instead
            // of waiting.
            if (threshold > 0 && cntIn > threshold) {
                errorHandler.onError(new DataCountThreshold(byteCache.get(), packetStartOffset, packetLength, cntIn, threshold));
                seachOffset = -1;
            } else {
                remaining = cntIn;
                seachOffset = packetStartOffset;
            }
            break;
        }
        // 丢弃缓存前面的数据
        if (seachOffset > 0) {
            // A positive offset trims the bytes before the kept header; offset 0 with data
            // remaining keeps the cache unchanged, while a negative offset or nothing remaining
            // clears it.
            byteCache.remove(seachOffset);
        } else {
            if (remaining == 0) {
                byteCache.clear(); // 重置缓存
            }
        }
    }

    public void reset() {
        byteCache.clear();
    }

    public void resetSaveData() {
        // The field is detached before release so later chunks go to cacheRecovery, and the old
        // writer is then cut off from the recovery sink.
        SaveData saveData = this.saveData;
        this.saveData = null;
        if (saveData != null) {
            saveData.release();
            saveData.setByteCacheRecovery(null);
        }
    }

    /**
     * @param cacheRecovery 设为null只会丢弃数据
     */
    public void setByteCacheRecovery(ByteCacheRecovery cacheRecovery) {
        if (cacheRecovery == null) {
            cacheRecovery = ByteCacheDiscard.INSTANCE;
        }
        this.cacheRecovery = cacheRecovery;
        if (saveData != null) {
            saveData.setByteCacheRecovery(cacheRecovery);
        }
    }

    public void setDataPacketHandler(T handler) {
        this.packetHandler = handler;
    }

    /**
     * 设置数据包的错误接收者。
     *
     * @param errorHandler 传 null 则用 DummyErrorHandler 替代
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        if (errorHandler == null) {
            this.errorHandler = DummyErrorHandler.instance;
        } else {
            this.errorHandler = errorHandler;
        }
    }
}
