/*
 * Extends packet handling with a callback for decoded channel values.
 */
package com.bridalin.aecg.sampler.device.protocol;

public interface EcgDataPacketHandler extends DataPacketHandler {
    /**
     * 解析出来的实际通道值
     *
     * @param data_8tx 数据。
     */
    void onParseData(short[] data_8tx);
}
