/*
 * Native method declarations; if loading their library fails, class initialization throws, so none
 * are callable.
 */
package com.bridalin.hspecgrxserial;

public class RxSerial {

    static{
        System.loadLibrary("hspecgRxSerial");
    }

    public native boolean open(String val, int port);
    public native void close();
    public native byte[] receive();
    public native int send(byte[] val);

}
