/*
 * Error code -1005 recording a lost range of packets by start and end index; it carries no byte
 * array, so the message holds only those two indices.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

/**
 * 数据包丢失
 */
public class DataPacketLoss extends ErrorInfo
{

    private int startIndex;
    private int endIndex;

    public DataPacketLoss(int startIndex, int endIndex)
    {
        super(-1005);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据包丢失<%d> ~ <%d>", startIndex, endIndex);
    }
}
