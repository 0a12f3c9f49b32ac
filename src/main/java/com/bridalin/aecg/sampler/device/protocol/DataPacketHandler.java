/*
 * Callback for one complete data packet cut from the byte stream.
 */
package com.bridalin.aecg.sampler.device.protocol;

/**
 * 数据包处理
 */

public interface DataPacketHandler {
    void onParseDataPacket(byte[] dataPacket);
}
