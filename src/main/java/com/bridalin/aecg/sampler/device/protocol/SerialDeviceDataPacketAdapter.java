/*
 * Decodes a serial ECG byte stream held in a SimpleByteCache into sample frames for an
 * EcgDataPacketHandler, as overrides of AbsSimpleDataPacketAdapter. Wave packets open with the
 * seven-byte 'V'..'E' magic, carry no checksum, and are decoded here when they are 188 bytes long.
 * Short packets open with '>', end in a checksum byte and go to the base class parser. lastSeq and
 * seqInitialized track packet numbering across calls until reset, and each wave packet's groups
 * refresh leadStatus.
 */
package com.bridalin.aecg.sampler.device.protocol;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketLenError;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketLoss;

public class SerialDeviceDataPacketAdapter extends AbsSimpleDataPacketAdapter<EcgDataPacketHandler> {

    private byte lastSeq;
    /**
     * getPacketLength searches for this backwards, from index 6 down to 0.
     */
    private static final byte[] headerMagic = new byte[]{'V', 'H', 'B', 'I', 'O', 'M', 'E'};
    /**
     * Cap on a short packet's payload size: eight values of two bytes each.
     */
    private final int sampleSize = 8 * 2;
    private final int packetLength = 832;
    private boolean seqInitialized = false;
    /**
     * Shared with the caller. It is reinitialised for each 188-byte wave packet and set from each
     * group's lead byte.
     */
    private final boolean[] leadStatus;
    private int deviceType;

    public SerialDeviceDataPacketAdapter(int cacheLength, boolean[] leadStatus, int deviceType) {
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
        int startPos;
        if (cache.getAt(headerPos) == 'V') {
            int magicIndex = 6;

            //从末尾向前查找下一个包头，确定当前包长度
            int i = cache.count() - 1;
            // The scan runs from the last cached byte down to headerPos + 7, so the current magic
            // is skipped, and only once at least 195 bytes are cached. When a partial match
            // breaks, i++ cancels the loop's --i so the byte is retried as an 'E'.
            for (startPos = headerPos + 7; count >= 195 && i >= startPos && magicIndex >= 0; --i) {
                if (cache.getAt(i) == headerMagic[magicIndex]) {
                    --magicIndex;
                } else if (magicIndex != 6) {
                    i++;
                    magicIndex = 6;
                }
            }

            // i ends one byte before the next 'V', so headers at 0 and 188 give 188, the wave
            // length parsePacket accepts.
            if (magicIndex < 0) {
                return i - headerPos + 1;
            } else {
                // No later magic was found, so the result is one more than the cached byte count.
                return count + 1;
            }
        } else if (cache.getAt(headerPos + 1) == '?') {
            return 3;
        } else {
            // The third byte, read unsigned and capped at 16, plus 4; a value of 6 gives 10.
            return Math.min(cache.getAt(headerPos + 2) & 255, this.sampleSize) + 4;
        }
    }

    @Override
    protected int findHeader(SimpleByteCache cache, int start) {

        int end = cache.count() - 1;
        int headerPos = -1;
        int i = start;

        while (headerPos < 0 && i <= end) {
            // A 'V' with fewer than six bytes after it is taken as a header before its magic can
            // be checked.
            if (cache.getAt(i) == 'V') {
                if (i <= end - 6) {
                    if (cache.getAt(i + 1) == 'H' &&
                            cache.getAt(i + 2) == 'B' &&
                            cache.getAt(i + 3) == 'I' &&
                            cache.getAt(i + 4) == 'O' &&
                            cache.getAt(i + 5) == 'M' &&
                            cache.getAt(i + 6) == 'E') {
                        headerPos = i;
                    } else {
                        headerPos = -1;
                    }
                } else {
                    headerPos = i;
                }
            }

            if (headerPos >= 0) {
                break;
            }

            // A 'V' with a wrong magic also reaches this test.
            if (cache.getAt(i) == '>') {
                headerPos = i;
            }

            ++i;
        }
        return headerPos;

    }

    @Override
    protected boolean validatePacket(SimpleByteCache cache, int header, int packetEnd) {
        // Only non-'V' packets carry a checksum, held in the byte at packetEnd.
        return cache.getAt(header) == 'V' ? true : Util.getCheckSum(cache, header, packetEnd - 1) == cache.getAt(packetEnd) ? true : false;
    }

    @Override
    protected void parsePacket(SimpleByteCache cache, int start, int length, EcgDataPacketHandler packetHandler) {
        int h;
        if (length <= 100) { //短包交由基类解析
            super.parsePacket(cache, start, length, packetHandler);
        } else {
            // Any other long length raises DataPacketLenError, and the packet is still removed
            // below.
            if (length != 188) {
                errorHandler.onError(new DataPacketLenError(cache.get(), start, length));
            } else { //长度大于100为波形数据
                Util.initLeadStatus(leadStatus);

                int end = start + length;

                //包序号，用于检测丢包
                byte seq = cache.getAt(start + 7);
                if (this.seqInitialized) {
                    // The expected sequence wraps as a byte, so 127 is followed by -128. The first
                    // packet after construction or reset only sets lastSeq.
                    if (seq != (byte) (this.lastSeq + 1)) {
                        this.errorHandler.onError(new DataPacketLoss(this.lastSeq, seq));
                    } else {
                        this.seqInitialized = true;
                    }
                } else {
                    this.seqInitialized = true;
                }

                this.lastSeq = seq;

                int i;
                short p1, p2, p3, p4, p5, p6, p7, p8;
                // 188 minus 8 header bytes gives ten 18-byte groups. Each holds a status byte, a
                // lead byte and eight two-byte values.
                for (h = start + 8; h < end; h += 18) { //每18字节为一组采样数据
                    i = h + 1;
                    byte ledStatus = cache.getAt(h);
                    // A group whose status byte is not 8 is skipped and produces no frame.
                    if (ledStatus != 8) {
                        continue;
                    }
                    p1 = cache.getAt(i++);
                    // p1 briefly holds the lead byte, read unsigned, before it is reused for the
                    // first value.
                    Util.updateLeadStatus(p1 & 255, leadStatus);
                    p1 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p2 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p3 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p4 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p5 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p6 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p7 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));
                    p8 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(i++)), Util.encryptionDecryption(cache.getAt(i++)));

                    if (deviceType == DataRef.ecgType.leadXYZ)
                    {
                        packetHandler.onParseData(Util.data8tXYZ(p1, p2, p3, p4, p5, p6, p7, p8, 1.0F));
                    }
                    else
                    {
                        // Non-XYZ devices build the frame from the eight values together with the
                        // lead status just updated.
                        packetHandler.onParseData(Util.data8t12(p1, p2, p3, p4, p5, p6, p7, p8, leadStatus));
                    }

                }

            }

            // Moves the read point past this packet, which also drops any bytes cached before
            // start.
            cache.remove(start + length);

        }
    }

    /**
     * Returns the constructor's array itself.
     */
    public boolean[] getLeadStatus() {
        return this.leadStatus;
    }

    @Override
    public void reset() {
        // Makes the next wave packet start a fresh sequence.
        this.seqInitialized = false;
        super.reset();
    }
}
