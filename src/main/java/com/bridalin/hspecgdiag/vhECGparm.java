package com.bridalin.hspecgdiag;

/**
 * Returned by native getCommonParam. JNI looks fields up by name and type, so every field,
 * including empty, must keep its name and type.
 */
public class vhECGparm {

	public short HR; // Heart Rate
	public short QTC; // Corected QT time
	public short Pd, PR, QRS, QT; // P,QRS,T wave duration and PR time 
	public short QTmin, QTminLead, QTmax, QTmaxLead, QTdis; // QT min, max, QT dispersion, and lead with QTmin, QTmax
	public short axisP, axisQRS, axisT; // Heart electrical axis by P, QRS and T wave
	public short uvSV1, uvRV6, uvRV5, uvRV1, uvSV2, uvSV5; // leads S1, V6, V5, V1 amplitude (uV)
	public char WPW; // WPW syndrome 0 - no signs of WPW, 1 - WPW type A, 2 - WPW type B
	public short[] OnOff; // 0=Q3start,1=?,2=P_on,3=P_off,4=Q_on,5=R_on,6=S_on,7=Q3end,8=T_off

	char empty;
}
