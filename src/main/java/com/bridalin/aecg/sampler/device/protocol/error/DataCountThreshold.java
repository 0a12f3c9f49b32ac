package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.Util;

public class DataCountThreshold extends ErrorInfo
{

    private byte[] data;
    private int pos;
    private int packetLength;
    private int dataCount;
    private int threshold;

    public DataCountThreshold(byte[] data, int pos, int packetLength, int dataCount, int threshold)
    {
        // Code -1002. The message dumps the whole array in hex together with pos, threshold,
        // packetLength and dataCount.
        super(-1002);
        this.data = data;
        this.pos = pos;
        this.packetLength = packetLength;
        this.dataCount = dataCount;
        this.threshold = threshold;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据%s中, " + // 字节数组
                "位于<%d>位置的数据包超过最大数据包长度<%d>. " + // 位置, 最大数据包长度
                "数据包长度%d?, " + // 数据包长度
                "数据字节数%d", // 数据字节数
                Util.byteData2String(data, true), pos, threshold, packetLength, dataCount);
    }
}
