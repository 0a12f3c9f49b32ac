/*
 * Decodes a serial ECG byte stream held in a SimpleByteCache into sample frames for an
 * EcgDataPacketHandler, as overrides of AbsSimpleDataPacketAdapter. It handles two framings. Wave
 * packets open with the seven-byte 'V'..'E' magic and carry no checksum. Short packets open with
 * one header byte and end in a checksum byte. findHeader, getPacketLength and validatePacket each
 * branch on the first byte to tell the kinds apart, and parsePacket passes short packets to the
 * base class while it decodes 308-byte wave packets itself. lastSeq and seqInitialized carry the
 * packet numbering across calls until reset.
 */
package com.bridalin.aecg.sampler.device.protocol;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketLenError;
import com.bridalin.aecg.sampler.device.protocol.error.DataPacketLoss;

public class SerialDevice18DataPacketAdapter extends AbsSimpleDataPacketAdapter<EcgDataPacketHandler> {

    /**
     * Sequence byte of the previous 308-byte wave packet; only compared once seqInitialized is
     * true.
     */
    private byte lastSeq;
    /**
     * getPacketLength matches this from index 6 down to 0 while it scans backwards.
     */
    private static final byte[] headerMagic = new byte[]{'V', 'H', 'B', 'I', 'O', 'M', 'E'};
    /**
     * Cap on the payload size read from a short packet's third byte: eight values of two bytes
     * each.
     */
    private final int sampleSize = 8 * 2;
    private final int packetLength = 832;
    private boolean seqInitialized = false;
    /**
     * The caller supplies this array and shares it. parsePacket reinitialises and updates it for
     * every 308-byte wave packet, and getLeadStatus hands the same array back.
     */
    private final boolean[] leadStatus;
    /**
     * Compared with DataRef.ecgType.leadXYZ to choose between the eight-value XYZ frame and the
     * fourteen-value frame.
     */
    private int deviceType;

    public SerialDevice18DataPacketAdapter(int cacheLength, boolean[] leadStatus, int deviceType) {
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
        // A wave packet holds no length field, so its length is taken as the distance to the next
        // header magic found in the cache.
        if (cache.getAt(headerPos) == 'V') {
            int magicIndex = 6;

            //从末尾向前查找下一个包头，确定当前包长度
            int i = count - 1;
            // The scan runs from the last cached byte down to headerPos + 7, so the current
            // packet's own magic is never matched, and it only runs once at least 315 bytes are
            // cached. When a partial match breaks, magicIndex is reset and i++ cancels the loop's
            // --i, so the same byte is tested again as a possible 'E'.
            for (startPos = headerPos + 7; count >= 315 && i >= startPos && magicIndex >= 0; --i) {
                if (cache.getAt(i) == headerMagic[magicIndex]) {
                    --magicIndex;
                } else if (magicIndex != 6) {
                    i++;
                    magicIndex = 6;
                }
            }

            // After the 'V' of the next magic matches, i stands one byte before it, so the result
            // is the distance between the two headers. For example, a header at 0 and a next 'V'
            // at 308 gives 308, the only wave length parsePacket decodes. The scan starts at the
            // end, so the last magic in the cache is the one found.
            if (magicIndex < 0) {
                return i - headerPos + 1;
            } else {
                // No later magic is cached yet, so the result is one more than the number of bytes
                // held.
                return count + 1;
            }
        } else if (cache.getAt(headerPos + 1) == '?') {
            return 3;
        } else {
            // The third byte, read unsigned, gives the payload size, capped at 16, plus 4 framing
            // bytes; 0x0A gives 14 and 0xFF gives 20.
            return Math.min(cache.getAt(headerPos + 2) & 255, this.sampleSize) + 4;
        }
    }

    @Override
    protected int findHeader(SimpleByteCache cache, int start) {

        int end = cache.count() - 1;
        int headerPos = -1;
        int i = start;

        // Returns the first header at or after start, or -1 if there is none.
        while (headerPos < 0 && i <= end) {
            if (cache.getAt(i) == 'V') {
                // A 'V' with fewer than six bytes after it is accepted as a header before its
                // magic can be checked.
                if (i <= end - 6) {
                    if (cache.getAt(i + 1) == 'H' &&
                            cache.getAt(i + 2) == 'B' &&
                            cache.getAt(i + 3) == 'I' &&
                            cache.getAt(i + 4) == 'O' &&
                            cache.getAt(i + 5) == 'M' &&
                            cache.getAt(i + 6) == 'E') {
                        headerPos = i;
                    } else {
                        // A 'V' followed by the wrong bytes is not a header; the same byte is
                        // still tested against 62 below.
                        headerPos = -1;
                    }
                } else {
                    headerPos = i;
                }
            }

            if (headerPos >= 0) {
                break;
            }

            // A byte of value 62 starts a short packet.
            if (cache.getAt(i) == 62) {
                headerPos = i;
            }

            ++i;
        }
        return headerPos;

    }

    @Override
    protected boolean validatePacket(SimpleByteCache cache, int header, int packetEnd) {
        // Wave packets are accepted without a checksum. Other packets compare the checksum of
        // bytes header..packetEnd-1 with the byte at packetEnd.
        return cache.getAt(header) == 'V' ? true : Util.getCheckSum(cache, header, packetEnd - 1) == cache.getAt(packetEnd) ? true : false;
    }

    @Override
    protected void parsePacket(SimpleByteCache cache, int start, int length, EcgDataPacketHandler packetHandler) {
        int h;
        if (length <= 100) { //短包交由基类解析
            super.parsePacket(cache, start, length, packetHandler);
        } else {
            // A long packet of any other length is reported as DataPacketLenError, but it is still
            // removed from the cache below.
            if (length != 308) {
                errorHandler.onError(new DataPacketLenError(cache.get(), start, length));
            } else { //长度大于100为波形数据
                Util.initLeadStatus(leadStatus);

                int end = start + length;

                //包序号，用于检测丢包
                byte seq = cache.getAt(start + 7);
                if (this.seqInitialized) {
                    // The expected number wraps as a byte, so a packet carrying 127 must be
                    // followed by -128. The first packet after construction or reset is only
                    // recorded, not checked.
                    if (seq != (byte) (this.lastSeq + 1)) {
                        this.errorHandler.onError(new DataPacketLoss(this.lastSeq, seq));
                    } else {
                        this.seqInitialized = true;
                    }
                } else {
                    this.seqInitialized = true;
                }

                this.lastSeq = seq;

                // 308 minus the 8 header bytes leaves 300, which makes ten groups of 30: two lead
                // bytes and fourteen two-byte values.
                for (h = start + 8; h < end; h += 30) { //每30字节为一组采样数据
                    byte p1 = cache.getAt(h);
                    byte p2 = cache.getAt(h + 1);

                    // A group whose first byte lacks both top bits is skipped and sends nothing to
                    // the handler.
                    if ((p1 & 192) != 192) {
                        continue;
                    }


                    // The low six bits of p1 sit above the eight bits of p2 to form a 14-bit lead
                    // word.
                    int lead = (p1 & 63 & 255) << 8 | p2 & 255;
                    Util.updateLeadStatus18(lead, leadStatus);

                    short p3 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 2)), Util.encryptionDecryption(cache.getAt(h + 3)));
                    short p4 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 4)), Util.encryptionDecryption(cache.getAt(h + 5)));
                    short p5 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 6)), Util.encryptionDecryption(cache.getAt(h + 7)));
                    short p6 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 8)), Util.encryptionDecryption(cache.getAt(h + 9)));
                    short p7 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 10)), Util.encryptionDecryption(cache.getAt(h + 11)));
                    short p8 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 12)), Util.encryptionDecryption(cache.getAt(h + 13)));
                    short p9 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 14)), Util.encryptionDecryption(cache.getAt(h + 15)));
                    short p10 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 16)), Util.encryptionDecryption(cache.getAt(h + 17)));
                    short p11 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 18)), Util.encryptionDecryption(cache.getAt(h + 19)));
                    short p12 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 20)), Util.encryptionDecryption(cache.getAt(h + 21)));
                    short p13 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 22)), Util.encryptionDecryption(cache.getAt(h + 23)));
                    short p14 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 24)), Util.encryptionDecryption(cache.getAt(h + 25)));
                    short p15 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 26)), Util.encryptionDecryption(cache.getAt(h + 27)));
                    short p16 = Util.ecgDataByte2Short(Util.encryptionDecryption(cache.getAt(h + 28)), Util.encryptionDecryption(cache.getAt(h + 29)));

                    if (deviceType == DataRef.ecgType.leadXYZ)
                    {
                        // For XYZ devices only the first eight of the fourteen values are passed
                        // on.
                        packetHandler.onParseData(Util.data8tXYZ(p3, p4, p5, p6, p7, p8, p9, p10, 1.0F));
                    }
                    else
                    {
                        packetHandler.onParseData(Util.data14t18(p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16));
                    }

                }

            }

            // The read point moves past the end of this packet, so any bytes cached before start
            // are dropped too.
            cache.remove(start + length);

        }
    }

    /**
     * Returns the array given to the constructor itself, so the caller sees each update.
     */
    public boolean[] getLeadStatus() {
        return this.leadStatus;
    }

    @Override
    public void reset() {
        // The next wave packet then starts a new sequence and is not compared with an old lastSeq.
        this.seqInitialized = false;
        super.reset();
    }
}
