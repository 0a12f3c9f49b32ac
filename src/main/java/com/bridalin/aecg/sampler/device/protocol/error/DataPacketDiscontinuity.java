/*
 * Error code -1001 reporting that packets between two indices of a byte array are not continuous;
 * errorMessage dumps the whole array in hex and names both indices.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.Util;

/**
 * 数据包不连续
 */
public class DataPacketDiscontinuity extends ErrorInfo
{

    private byte[] data;

    private int startIndex;
    private int endIndex;

    public DataPacketDiscontinuity(byte[] data, int startIndex, int endIndex)
    {
        super(-1001);
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据%s中, " + // 字节数组
                "数据包<%d>到<%d>之间不连续", // 起始参数, 结束参数
                Util.byteData2String(data, true), startIndex, endIndex);
    }
}
