/*
 * Implements EcgDataPacketHandler with empty callbacks, so raw packets and parsed sample arrays
 * given to the shared INSTANCE are simply dropped.
 */
package com.bridalin.aecg.sampler.device.protocol;

/**
 * 不执行任何操作的处理器
 */
class NoOpEcgDataPacketHandler implements EcgDataPacketHandler
{

    public static EcgDataPacketHandler INSTANCE = new NoOpEcgDataPacketHandler();

    private NoOpEcgDataPacketHandler()
    {
    }

    @Override
    public void onParseDataPacket(byte[] dataPacket)
    {
    }

    @Override
    public void onParseData(short[] shorts)
    {
    }


}
