/*
 * Static protocol helpers for an ECG sampler: they build command packets, read fields from
 * received packets, and turn eight raw channel samples into lead values. The packets shown here
 * share one layout: first byte 0x3a, a command at index 1, a payload length at index 2, the
 * payload from index 3, and a last byte that calcCKS sets to the wrapped sum of all earlier bytes.
 * Lead-off tracking works on one boolean array: initLeadStatus sets every entry true,
 * updateLeadStatus or updateLeadStatus18 clears flagged entries, and data8t12 zeroes the leads
 * still false. Parsing work can run on the shared thread from createDataHandlerThread.
 */
package com.bridalin.aecg.sampler.device.protocol;

import android.os.HandlerThread;

import java.util.Arrays;

public class Util
{

    /**
     * Default key for encryptionDecryption; XOR with it is its own inverse.
     */
    public static final byte defaultEncryptionDecryptionFactor = (byte) 0x8b;

    /**
     * Both constants hold 0x56, so the start-collection command and incoming ECG data packets
     * share one command byte; isEcgDataPacketN tells data apart by its length byte of 18.
     */
    public static final byte startCollectionCMDN = (byte) 0x56;
    public static final byte ecgDataCMD = (byte) 0x56;
    /**
     * Start-collection request with a zero payload length; its last byte 0x90 equals what calcCKS
     * computes, since 0x3a + 0x56 + 0x00 = 0x90.
     */
    public static       byte[] startCollectionDataPacketN = new byte[]{
            (byte) 0x3a, startCollectionCMDN, (byte) 0x00, (byte) 0x90};

    /**
     * Low byte of a 16-bit value for big-endian packing: 0x1234 gives 0x34 here and 0x12 from
     * intL16H8; bits above 16 are dropped.
     */
    public static byte intL16L8(int num)
    {
        return (byte) (num & 0xff);
    }

    public static byte intL16H8(int num)
    {
        return (byte) (num >> 8 & 0xff);
    }

    public static byte encryptionDecryption(byte v)
    {
        return encryptionDecryption(v, Util.defaultEncryptionDecryptionFactor);
    }

    /**
     * XOR with the key, so one call both encodes and decodes: applying it twice with the same key
     * returns the original byte.
     */
    public static byte encryptionDecryption(byte v, byte k)
    {
        return (byte) (v ^ k);
    }

    /**
     * Masks with 0xff to read the byte as unsigned, so (byte) 0xF4 gives 244 rather than -12.
     */
    public static int byte2Int(byte low)
    {
        return (low & 0xff);
    }

    /**
     * Big-endian unsigned 16-bit value: high 0x01 and low 0xF4 give 0x01F4 = 500; both bytes are
     * masked first so sign extension cannot spill into the result.
     */
    public static int byte2Int(byte high, byte low)
    {
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /**
     * Shifts the unsigned 16-bit sample down by 32767: bytes 0x80,0x00 give 32768 - 32767 = 1, and
     * 0x00,0x00 give -32767.
     */
    public static short ecgDataByte2Short(byte high, byte low)
    {
        return (short) (byte2Int(high, low) - Short.MAX_VALUE);
    }

    /**
     * Stores in the last slot the sum of every other byte, wrapping modulo 256 in the byte
     * accumulator; the array must already be sized to include that trailing slot.
     */
    public static void calcCKS(byte[] dataPacket)
    {
        byte sum = 0x00;
        for (int i = 0; i <= dataPacket.length - 2; i++)
        {
            sum += dataPacket[i];
        }
        dataPacket[dataPacket.length - 1] = sum;
    }

    /**
     * 从数据包第5个字节起, 每两个字节解析为一个通道的心电数据, 共8个通道
     */
    public static short[] get8ChannelEcgData(byte[] data)
    {
        // Reads big-endian pairs at indices 5 to 20, after the serial number at 3 and channel
        // status at 4, so data needs at least 21 bytes or indexing throws.
        short[] shorts = new short[8];

        shorts[0] = ecgDataByte2Short(data[5], data[6]);
        shorts[1] = ecgDataByte2Short(data[7], data[8]);
        shorts[2] = ecgDataByte2Short(data[9], data[10]);
        shorts[3] = ecgDataByte2Short(data[11], data[12]);
        shorts[4] = ecgDataByte2Short(data[13], data[14]);
        shorts[5] = ecgDataByte2Short(data[15], data[16]);
        shorts[6] = ecgDataByte2Short(data[17], data[18]);
        shorts[7] = ecgDataByte2Short(data[19], data[20]);

        return shorts;
    }

    /**
     * Unpacks the first eight samples; data needs at least eight entries and leadStatus at least
     * twelve.
     */
    public static short[] data8t12(short[] data, boolean[] leadStatus)
    {
        return data8t12(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], leadStatus);
    }

    public static short[] data8t12(short data1, short data2, short data3, short data4, short data5, short data6,
                                   short data7, short data8, boolean[] leadStatus)
    {
        // Limb leads come from channels 1 and 8 with integer math; e.g. data1 = 300 and data8 =
        // -100 give I = 400, II = 100, III = -300, aVR = -250, aVL = 350, aVF = -100.
        short I = (short) (data1 - data8);
        short II = (short) -data8;
        short III = (short) (II - I);
        short aVR = (short) (-(I + II) / 2);
        short aVL = (short) (I - II / 2);
        short aVF = (short) (II - I / 2);

        // Reference subtracted from every chest channel; the division truncates toward zero, so
        // 300 + (-100) = 200 gives b = 66.
        int b = (data1 + data8) / 3;

        short V1 = (short) (data2 - b);
        short V2 = (short) (data3 - b);
        short V3 = (short) (data4 - b);
        short V4 = (short) (data5 - b);
        short V5 = (short) (data6 - b);
        short V6 = (short) (data7 - b);

        if (!leadStatus[0]) I = 0;
        if (!leadStatus[1]) II = 0;
        if (!leadStatus[2]) III = 0;
        if (!leadStatus[3]) aVR = 0;
        if (!leadStatus[4]) aVL = 0;
        if (!leadStatus[5]) aVF = 0;
        if (!leadStatus[6]) V1 = 0;
        if (!leadStatus[7]) V2 = 0;
        if (!leadStatus[8]) V3 = 0;
        if (!leadStatus[9]) V4 = 0;
        if (!leadStatus[10]) V5 = 0;
        if (!leadStatus[11]) V6 = 0;

        return new short[]
                {I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }

    /**
     * Same limb and chest arithmetic as data8t12, with channels 9 to 14 adding V7, V8, V9, V3R,
     * V4R and V5R; no lead status is applied, so nothing is zeroed here.
     */
    public static short[] data14t18(short data1, short data2, short data3, short data4, short data5, short data6,
                                    short data7, short data8, short data9, short data10, short data11, short data12,
                                    short data13, short data14)
    {
        short I = (short) (data1 - data8);
        short II = (short) -data8;
        short III = (short) (II - I);
        short aVR = (short) (-(I + II) / 2);
        short aVL = (short) (I - II / 2);
        short aVF = (short) (II - I / 2);

        int b = (data1 + data8) / 3;

        short V1 = (short) (data2 - b);
        short V2 = (short) (data3 - b);
        short V3 = (short) (data4 - b);
        short V4 = (short) (data5 - b);
        short V5 = (short) (data6 - b);
        short V6 = (short) (data7 - b);
        short V7 = (short) (data9 - b);
        short V8 = (short) (data10 - b);
        short V9 = (short) (data11 - b);
        short V3R = (short) (data12 - b);
        short V4R = (short) (data13 - b);
        short V5R = (short) (data14 - b);

        return new short[]
                {I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6, V7, V8, V9, V3R, V4R, V5R};
    }

    /**
     * 0:右上肢<br>
     * 1:左上肢<br>
     * 2:左下肢<br>
     * 3:胸1<br>
     * 4:胸2<br>
     * 5:胸3<br>
     * 6:胸4<br>
     * 7:胸5<br>
     */
    public static short[] data8tXYZ(short[] data, float VECTOR_CARDIOGRAM_GAIN)
    {
        return data8tXYZ(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7],
                VECTOR_CARDIOGRAM_GAIN);
    }

    /**
     * 0:右上肢<br>
     * 1:左上肢<br>
     * 2:左下肢<br>
     * 3:胸1<br>
     * 4:胸2<br>
     * 5:胸3<br>
     * 6:胸4<br>
     * 7:胸5<br>
     */
    public static short[] data8tXYZ(short chest1, short chest2, short chest3, short chest4, short chest5,
                                    short chest6, short chest7, short chest8, float VECTOR_CARDIOGRAM_GAIN)
    {
        // Only indices 0 to 2 (x, y, z) are filled; the other nine entries stay 0.
        short[] result = new short[12];

        // Fixed coefficients; each axis is a weighted difference of positional arguments 2 to 7,
        // computed in float.
        float c0 = 4.59f;
        float c1 = 5.87f;
        float c2 = 7.15f;
        float c13 = 9.150887f;

        float c3 = 1.18f;
        float c4 = 7.74f;

        float c5 = 1.53f;
        float c6 = 4.4300003f;

        float c7 = 3.74f;
        float c8 = 7.06f;
        float c9 = 3.27f;
        float c10 = 5.0287533f;
        float c11 = 13.3f;
        float c12 = 15.443751f;

        float x =
                ((chest5 - chest4) * c0 / c1 + chest4 - chest2) * c2 / c13;
        float y = chest6 * c5 / c6 - chest7;
        float z =
                (((chest3 - chest4) * c7 / c8 + chest4 - chest2) * c9 / c10 + chest2
                        - ((chest5 - chest6) * c3 / c4 + chest6)) * c11 / c12;

        // The gain scales each axis in float, then the cast truncates toward zero, so 12.7 with a
        // gain of 1 stores 12.
        result[0] = (short) (x * VECTOR_CARDIOGRAM_GAIN);
        result[1] = (short) (y * VECTOR_CARDIOGRAM_GAIN);
        result[2] = (short) (z * VECTOR_CARDIOGRAM_GAIN);

        return result;
    }

    public static String byteData2String(byte[] data, boolean isHex)
    {
        return byteData2String(data, 0, data.length, isHex);
    }

    /**
     * Formats bytes pos to pos+len-1 as "[a,b,...]", clamped to the array end; hex omits leading
     * zeros (0x05 prints 0x5), decimal shows signed values (0xF4 prints -12), and a pos at or past
     * the end yields "[]".
     */
    public static String byteData2String(byte[] data, int pos, int len, boolean isHex)
    {
        int limit;
        int i = pos;
        StringBuilder strb = new StringBuilder();
        strb.append('[');
        for (limit = Math.min(data.length, len + i); i < limit; i++)
        {
            if (isHex)
            {
                strb.append("0x").append(Integer.toHexString(data[i] & 0xff));
            } else
            {
                strb.append(data[i]);
            }
            // Comma only between items, so the last element has none.
            if (i != limit - 1)
            {
                strb.append(',');
            }
        }
        strb.append(']');
        return strb.toString();
    }

    /**
     * Same formatting over a SimpleByteCache, bounded by its count() and read through getAt.
     */
    public static String byteData2String(SimpleByteCache data, int pos, int len, boolean isHex)
    {
        int limit;
        int i = pos;
        StringBuilder strb = new StringBuilder();
        strb.append('[');
        for (limit = Math.min(data.count(), len + i); i < limit; i++)
        {
            if (isHex)
            {
                strb.append("0x").append(Integer.toHexString(data.getAt(i) & 0xff));
            } else
            {
                strb.append(data.getAt(i));
            }
            if (i != limit - 1)
            {
                strb.append(',');
            }
        }
        strb.append(']');
        return strb.toString();
    }


    /**
     * Serial number is the first payload byte at index 3; the channel status byte follows at index
     * 4.
     */
    public static byte getEcgDataPacketSN(byte[] dataPacket)
    {
        return dataPacket[3];
    }

    public static byte getEcgChannelStatus(byte[] dataPacket)
    {
        return dataPacket[4];
    }

    /**
     * 更新导联状态
     */
    public static void updateLeadStatus(int value, boolean[] leadStatus)
    {

        // Zero flags nothing, so nothing changes; this method only clears entries and never sets
        // them back, so initLeadStatus is the way to reset.
        if (value == 0)
        {
            return;
        }

        // Bits 0x80 and 0x40 together clear all six limb leads (indices 0 to 5); either bit alone
        // clears only II at index 1 or III at index 2. E.g. 0xC1 clears indices 0 to 5 and 11.
        if (((value & (0x80 + 0x40)) == (0x80 + 0x40)))
        {
            Arrays.fill(leadStatus, 0, 6, false);
        } else
        {
            if (((value & 0x80) == 0x80))
            {
                leadStatus[1] = false;
            }
            if (((value & 0x40) == 0x40))
            {
                leadStatus[2] = false;

            }
        }
        // Bits 0x20 down to 0x01 map one-to-one onto V1 to V6 at indices 6 to 11.
        if (((value & 0x20) == 0x20))
        {
            leadStatus[6] = false;
        }
        if (((value & 0x10) == 0x10))
        {
            leadStatus[7] = false;
        }
        if (((value & 0x8) == 0x8))
        {
            leadStatus[8] = false;
        }
        if (((value & 0x4) == 0x4))
        {
            leadStatus[9] = false;
        }
        if (((value & 0x2) == 0x2))
        {
            leadStatus[10] = false;
        }
        if (((value & 0x1) == 0x1))
        {
            leadStatus[11] = false;
        }
    }

    /**
     * The low byte is read as in updateLeadStatus, and bits 0x2000 down to 0x100 clear indices 12
     * to 17, the V7 to V5R positions of data14t18; leadStatus needs 18 entries. E.g. 0x2080 clears
     * indices 1 and 12.
     */
    public static void updateLeadStatus18(int value, boolean[] leadStatus)
    {
        if (value == 0)
        {
            return;
        }

        if (((value & 0xC0) == 0xC0))
        {
            for (int i = 0; i < 6; i++)
            {
                leadStatus[i] = false;
            }
        } else
        {
            if (((value & 0x80) != 0))
            {
                leadStatus[1] = false;
            }
            if (((value & 0x40) != 0))
            {
                leadStatus[2] = false;

            }
        }

        if (((value & 0x20) != 0))
        {
            leadStatus[6] = false;
        }
        if (((value & 0x10) != 0))
        {
            leadStatus[7] = false;
        }
        if (((value & 0x8) != 0))
        {
            leadStatus[8] = false;
        }
        if (((value & 0x4) != 0))
        {
            leadStatus[9] = false;
        }
        if (((value & 0x2) != 0))
        {
            leadStatus[10] = false;
        }
        if (((value & 0x1) != 0))
        {
            leadStatus[11] = false;
        }

        if (((value & 0x2000) != 0))
        {
            leadStatus[12] = false;
        }
        if (((value & 0x1000) != 0))
        {
            leadStatus[13] = false;
        }
        if (((value & 0x800) != 0))
        {
            leadStatus[14] = false;
        }
        if (((value & 0x400) != 0))
        {
            leadStatus[15] = false;
        }
        if (((value & 0x200) != 0))
        {
            leadStatus[16] = false;
        }
        if (((value & 0x100) != 0))
        {
            leadStatus[17] = false;
        }

    }

    /**
     * Marks every lead connected; call it before the update methods, which can only clear flags.
     */
    public static void initLeadStatus(boolean[] leadStatus)
    {
        Arrays.fill(leadStatus, true);
    }

    /**
     * Command 65 with an empty payload; its checksum 0x7b is 0x3a + 65 + 0 = 123, matching
     * calcCKS.
     */
    public static byte[] getSamplingDataPacket()
    {
        byte[] dataPacket = new byte[4];
        dataPacket[0] = (byte) 0x3a;
        dataPacket[1] = (byte) 65;
        dataPacket[2] = 0;
        dataPacket[3] = (byte) 0x7b;
        return dataPacket;
    }

    /**
     * Command 66 carrying a big-endian 16-bit value: 500 gives payload bytes 0x01, 0xF4 and
     * checksum (0x3a + 0x42 + 0x02 + 0x01 + 0xF4) mod 256 = 0x73.
     */
    public static byte[] specSamplingDataPacket(int sampling)
    {
        byte[] dataPacket = new byte[6];
        dataPacket[0] = (byte) 0x3a;
        dataPacket[1] = (byte) 66;
        dataPacket[2] = 2;
        dataPacket[3] = intL16H8(sampling);
        dataPacket[4] = intL16L8(sampling);
        dataPacket[5] = 0;
        calcCKS(dataPacket);
        return dataPacket;
    }

    /**
     * Reads the two payload bytes as an unsigned big-endian value, the layout
     * specSamplingDataPacket writes.
     */
    public static int getSampling(byte[] dataPacket)
    {
        return byte2Int(dataPacket[3], dataPacket[4]);
    }

    /**
     * Accepts either command byte used by getSamplingDataPacket (65) and specSamplingDataPacket
     * (66).
     */
    public static boolean isSamplingReply(byte[] dataPacket)
    {
        return dataPacket[1] == 66 || dataPacket[1] == 65;
    }

    /**
     * A data packet needs command 0x56 and a length byte of 18, which separates it from the
     * zero-length start-collection command that shares 0x56.
     */
    public static boolean isEcgDataPacketN(byte cmd, int length)
    {
        return cmd == ecgDataCMD && length == 18;
    }

    public static boolean isEcgDataPacketN(byte[] data)
    {
        // The length byte is read unsigned so values above 127 compare correctly.
        return isEcgDataPacketN(data[1], byte2Int(data[2]));
    }

    /**
     * With pos 0 and end at the packet's second-to-last index this gives the same sum calcCKS
     * stores, so it can be compared with the trailing byte.
     */
    public static byte getCheckSum(SimpleByteCache data, int pos, int end)
    {
        byte cs = 0x00;
        // end is an inclusive index. The sum covers pos..end and wraps modulo 256.
        for (int i = pos; i <= end; i++)
        {
            cs += data.getAt(i);
        }
        return cs;
    }


    /**
     * Single parsing thread shared by all callers, created lazily.
     */
    private static HandlerThread dataHandlerThread;

    public static HandlerThread createDataHandlerThread()
    {
        // Recreates the thread when none exists or the previous one has finished, e.g. after quit;
        // the returned thread is always already started.
        if (dataHandlerThread == null || !dataHandlerThread.isAlive())
        {
            dataHandlerThread = new HandlerThread("ecg data parse");
            dataHandlerThread.start();
        }
        return dataHandlerThread;
    }


}
