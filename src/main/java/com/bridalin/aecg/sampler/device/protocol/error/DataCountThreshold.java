package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.Util;

public class DataCountThreshold extends ErrorInfo
{

    private byte[] data;
    private int pos;
    private int p;
    private int rt;
    private int thre;

    public DataCountThreshold(byte[] data, int pos, int p, int rt, int thre)
    {
        // Code -1002. The message dumps the whole array in hex together with pos, thre, p and rt.
        super(-1002);
        this.data = data;
        this.pos = pos;
        this.p = p;
        this.rt = rt;
        this.thre = thre;
    }

    @Override
    public String errorMessage()
    {
        return String.format("数据%s中, " + // 字节数组
                "位于<%d>位置的数据包超过最大数据包长度<%d>. " + // 位置, 最大数据包长度
                "数据包长度%d?, " + // 数据包长度
                "数据字节数%d", // 数据字节数
                Util.byteData2String(data, true), pos, thre, p, rt);
    }
}
