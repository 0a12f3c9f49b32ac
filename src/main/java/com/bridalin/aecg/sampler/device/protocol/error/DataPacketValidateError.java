/*
 * Error code -1004 for packets between two indices that fail validation; the message embeds the
 * full array in hex through Util.byteData2String, so long arrays yield long messages.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.Util;

/**
 * 数据包校验错误
 */
public class DataPacketValidateError extends ErrorInfo
{

    private byte[] data;
    private int startIndex;
    private int endIndex;

    public DataPacketValidateError(byte[] data, int startIndex, int endIndex)
    {
        super(-1004);
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据%s中, " + // 字节数组
                "数据包<%d>到<%d>之间验证数据包错误", // 起始参数, 结束参数
                Util.byteData2String(data, true), startIndex, endIndex);
    }
}
