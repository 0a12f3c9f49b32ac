/*
 * Splits a serial byte stream into packets headed by '>', checks each by its trailing checksum,
 * and leaves decoding to AbsSimpleDataPacketAdapter, because parsePacket is not overridden here.
 * There are no 'V' wave packets in this framing.
 */
package com.bridalin.aecg.sampler.device.protocol;

public class SerialDeviceDataPacketAdapterN extends AbsSimpleDataPacketAdapter<EcgDataPacketHandler> {

    /**
     * Cap on the payload size read from the third byte: 32 bytes.
     */
    private final int sampleSize = 16 * 2;
    /**
     * Byte-count threshold of 220 handed to the base class.
     */
    private final int packetLength = 10 * 11 * 2;
    private boolean seqInitialized = false;
    private final boolean[] leadStatus;
    private int deviceType;

    public SerialDeviceDataPacketAdapterN(int cacheLength, boolean[] leadStatus, int deviceType) {
        super(cacheLength);
        this.leadStatus = leadStatus;
        this.deviceType = deviceType;
        Util.initLeadStatus(leadStatus);
    }

    @Override
    protected int getHeaderSize() {
        return 1;
    }

    @Override
    protected int getDataCountThreshold() {
        return packetLength;
    }

    @Override
    protected int getMinPacketSize() {
        return 3;
    }

    @Override
    protected EcgDataPacketHandler getDefaultPacketHandler() {
        return NoOpEcgDataPacketHandler.INSTANCE;
    }

    @Override
    protected int getPacketLength(SimpleByteCache cache, int cntInput, int cntOut, int count, int headerPos) {
        // A '?' after the header means a three-byte packet. Otherwise the length is the unsigned
        // third byte, capped at 32, plus 4, so 0x40 gives 36.
        if (cache.getAt(headerPos + 1) == '?') {
            return 3;
        } else {
            return Math.min(cache.getAt(headerPos + 2) & 255, this.sampleSize) + 4;
        }
    }

    @Override
    protected int findHeader(SimpleByteCache cache, int start) {

        int end = cache.count() - 1;
        int headerPos = -1;
        int i = start;

        // Returns the position of the first '>' at or after start, or -1 if there is none.
        while (headerPos < 0 && i <= end) {

            if (cache.getAt(i) == '>') {
                headerPos = i;
            }

            ++i;
        }
        return headerPos;

    }

    @Override
    protected boolean validatePacket(SimpleByteCache cache, int header, int packetEnd) {
         // Every packet is checksummed. The byte at packetEnd must equal the checksum of
         // header..packetEnd-1.
         return Util.getCheckSum(cache, header, packetEnd - 1) == cache.getAt(packetEnd) ? true : false;
    }

    /**
     * Returns the array given to the constructor itself.
     */
    public boolean[] getLeadStatus() {
        return this.leadStatus;
    }

    @Override
    public void reset() {
        this.seqInitialized = false;
        super.reset();
    }
}
