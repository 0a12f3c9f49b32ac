/*
 * Declares native methods whose implementations come from a shared library, loaded once when the
 * class initializes.
 */
package com.bridalin.hspecgfilters;

public class NotchBaselineFilter {

    static{
        System.loadLibrary("hspecgFilters");
    }

    public native void init(int filter);
    public native boolean create(String val, int sf, int ch);
    public native void destroy();
    public native void iFilter(int[] val);
    public native void sFilter(short[] val);

}
