package com.bridalin.hspecgdiag;

public class RestEcgDiag {

    static {
        // The library loads once, when the class is initialized. If it cannot be loaded, the first
        // use of the class fails rather than each native call.
        System.loadLibrary("hspecgEcgDiag");
    }

    public native short[] getCSEdata12FromRaw(byte[] in_buffer_c);

    // init method
    public native boolean init(String sex);

    //Destructor
    public native void destroy();

    // Automatic ECG processing
    public native boolean autoProcess(short data[][], short sampling, short cst_use_length,
                                      int channels, double uvpb, byte channel_order, short vindex, short rtype);

    // Common ECG settings manual change
    public native boolean commonManualChanged(short rcodes_full[]);

    // Individual ECG settings manual change
    public native boolean individualManualChanged(short modifiedOnOffs[][]);

    //get this functions when autoProcess and manualProcess methods was successful
    public native short getTemplChNumber();

    public native short getTemplLength();

    public native short[][] getAllTemplData();

    public native short[] getTemplData(short channel);

    /**
     * HspecgDiag.getRcodes calls getFirstRcode once, then getNextRcode until it returns 0 or less.
     */
    public native short getFirstRcode();

    public native short getNextRcode();

    public native short getCriticalValue();

    public native vhECGparm getCommonParam();

    public native vhECGlead[] getLEADParam();

    public native void setVindex(short voltageIndex, short mvDevide);

    public native long[] getBeatsPos();
}
