/*
 * Callbacks an IDevice uses to report new data, data errors, and connection, sample-rate and
 * battery changes.
 */
package com.bridalin.aecg.sampler.device;

public interface IDeviceListener {
    public void onDataRecived();
    public void onDataError();
    public void onConnectionStatusChanged(int connectionStatus);
    public void onReceiveSampleRateInfo(int sampleRate);
    public void OnBatteryVoltageChanged(int voltage);
}
