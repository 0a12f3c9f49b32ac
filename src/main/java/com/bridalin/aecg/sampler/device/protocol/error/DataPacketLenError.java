package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.Util;

/**
 * 数据包长度错误
 */
public class DataPacketLenError extends ErrorInfo
{

    private byte[] data;
    private int pos;
    private int packetLength;

    public DataPacketLenError(byte[] data, int pos, int packetLength)
    {
        // Code -1003. The message reports the start position and the computed length packetLength.
        super(-1003);
        this.data = data;
        this.pos = pos;
        this.packetLength = packetLength;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据%s中, " + // 字节数组
                "从<%d>位置开始计算数据包长度错误%d", // 起始位置, 数据包长度
                Util.byteData2String(data, true), pos, packetLength);
    }
}
