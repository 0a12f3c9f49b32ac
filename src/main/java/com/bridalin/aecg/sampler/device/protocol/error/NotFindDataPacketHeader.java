/*
 * Error code -1000 for a byte array in which no packet header was found from a start position
 * onward; the message dumps the array in hex with that position.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.Util;

/**
 * 没有找到数据包帧头
 */
public class NotFindDataPacketHeader extends ErrorInfo
{

    private byte[] data;
    private int pos;

    public NotFindDataPacketHeader(byte[] data, int startIndex)
    {
        super(-1000);
        this.data = data;
        this.pos = startIndex;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据%s中, " + // 字节数组
                "从<%d>位置开始没有找到数据包头", // 起始位置
                Util.byteData2String(data, true), pos);
    }


}
