package com.bridalin.hspecgdiag;

/**
 * Filled by native code through getLEADParam. JNI finds fields by name and type, so renaming or
 * retyping any field breaks that lookup.
 */
public class vhECGlead {

	
	public short[] OnOff;
	public short PR; // PR time 
	public short Pa1; // P1 wave amplitude
	public short Pa2; // P2 wave amplitude
	public short Pd; // P wave duration 
	public short Pstatus; // P wave morphology status 0.not detected or flat, 1.positive, 2.negative, 3.biphasic, 4.triphasic
	public short QRS; // QRS time
	public short QT; // QT time
	public short Qa; // Q wave amplitude
	public short Qd; // Q wave duration
	public short Ra1; // R1 wave amplitude
	public short Ra2; // R2 wave amplitude
	public short Rd1; // R1 wave duration
	public short Rd2; // R2 wave duration
	public short Rnotch; // Wave notch amplitude
	public short Sa1; // S1 wave amplitude
	public short Sa2; // S2 wave amplitude
	public short Sd1; // S1 wave duration
	public short Sd2; // S2 wave duration
	public short Ta1; // T1 wave amplitude
	public short Ta2; // T2 wave amplitude
	public short Td; // T wave duration
	public short Tstatus; // T wave morphology status 0.not detected or flat, 1.positive, 2.negative, 3.biphasic, 4.triphasic
	/**
	 * ST is read at indexes 0–6 and STslope at 0–3, so shorter arrays fail on access.
	 */
	public short[] ST; // ST(mV) [0]-J point; [1]-20ms; [2]-40ms; [3]-60ms; [4]-80ms; [5]-ST(J+60ms); [6]-ST(J+80ms)
	public float[] STslope; // STslope(mV/100ms) [0]-20ms; [1]-40ms; [2]-60ms; [3]-80ms
 	public String morpho; // Result of morphological analysis of the given lead

}
