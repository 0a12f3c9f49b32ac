/*
 * Integer codes kept in IDevice.connectionStatus and passed to listeners.
 */
package com.bridalin.aecg.sampler.device;

public class DeviceStatus {
    public static final int Connectting = 1;
    public static final int Connected = 2;
    public static final int Disconnected = 3;
}
