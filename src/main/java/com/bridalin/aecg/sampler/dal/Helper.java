/*
 * Small byte utilities that drain an input stream into memory and convert a short to and from two
 * bytes in little-endian order.
 */
package com.bridalin.aecg.sampler.dal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Helper {
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int read = 0;
        while (true) {
            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            read = is.read(bytes, 0, 1024);
            if (read <= 0) {
                break;
            }
            bos.write(bytes, 0, read);
        }
        return bos.toByteArray();
    }

    public static byte[] short2ByteArray(short n){

        byte[] b = new byte[2];
        // The low byte goes first, so 0x1234 becomes {0x34, 0x12}.
        b[1] = (byte) (n >> 8);
        b[0] = (byte) (n >> 0);
        return b;

    }

    /**
     * Masking undoes sign extension, so {0x34, 0x12} gives back 0x1234.
     */
    public static short byteArray2Short(byte[] b){
        return (short) (((b[1] << 8) & 0xff00) | (b[0] & 0xff));
    }
}
