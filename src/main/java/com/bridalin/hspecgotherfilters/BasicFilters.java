/*
 * Exposes native methods only; the static block loads their library before any of them can run.
 */
package com.bridalin.hspecgotherfilters;

public class BasicFilters {

    static{
        System.loadLibrary("hspecgBasicFilters");
    }

    public native boolean create(String val, int sf, int lf, float lfg, boolean bp, int filterOrder);
    public native void destroy();
    public native short sFilter(short[] val);

}
