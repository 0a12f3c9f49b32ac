package com.bridalin.aecg.sampler.model;

import java.io.Serializable;

/**
 * ECG 心电修改数据结构
 * 
 */
public class EcgEdit implements Serializable {
	public String result;// 报告结论
	public int diagnosed; //诊断类型 1人工 0自动
	public int leadType;// 导联类型
	public int msRR;// 平均RR
	public int msPR;// 平均PR
	public int msQT;// 平均QT

	public int msQRS;// 平均QRS
	public int Paxis;// Paxis
	public int QRSaxis;// QRSaxis
	public int Taxis;// Taxis
	public float mvRV5;// RV5
	public float mvSV1;// SV1
	public float mvRV1;// RV1
	public float mvSV5;// SV5

	public EcgEdit() {
		;
	}

	/**
	 * Get QTcB.
	 * @return The QTcB value.
	 */
	public int QTcB()
	{
		// Outside QT 100–1000 ms or RR 200–2000 ms the result is 0, which callers must treat as
		// "not available". QT 400 with RR 640 gives 400 / sqrt(0.64) = 500.
		if ((msQT >= 100) && (msQT <= 1000) && (msRR >= 200) && (msRR <= 2000)) {
			return (int) (msQT / Math.pow(msRR * 0.001, 0.50));
		}
		else {
			return 0;
		}
	}

	/**
	 * Get QTcF.
	 * @return The QTcF value.
	 */
	public int QTcF()
	{
		if ((msQT >= 100) && (msQT <= 1000) && (msRR >= 200) && (msRR <= 2000)) {
			// RR in seconds is raised to 0.33 and the result is truncated. QT 400 with RR 640
			// gives 400 / 0.863 ≈ 463.
			return (int) (msQT / Math.pow(msRR * 0.001, 0.33));
		}
		else {
			return 0;
		}
	}

	/**
	 * Get bpm HR.
	 * @return The bpm HR value.
	 */
	public int bpmHR()
	{
		if ((msRR >= 200) && (msRR <= 2000)) {
			// RR 800 gives 75 bpm. The RR range limits the output to 30–300 bpm, and anything
			// outside it gives 0.
			return  (int)(60000.0 / msRR);
		}
		else {
			return 0;
		}
	}

	/**
	 * Get QTcB.
	 * @param rr RR interval value.
	 * @param qt QT interval value.
	 * @return The QTcB value.
	 */
	public static int QTcB(final int rr, final int qt)
	{
		// This repeats the instance formulas and ranges, so keep the two in step. Note that the
		// arguments are rr first, then qt.
		if ((qt >= 100) && (qt <= 1000) && (rr >= 200) && (rr <= 2000)) {
			return (int) (qt / Math.pow(rr * 0.001, 0.50));
		}
		else {
			return 0;
		}
	}

	/**
	 * Get QTcF.
	 * @param rr RR interval value.
	 * @param qt QT interval value.
	 * @return The QTcF value.
	 */
	public static int QTcF(final int rr, final int qt)
	{
		if ((qt >= 100) && (qt <= 1000) && (rr >= 200) && (rr <= 2000)) {
			return (int) (qt / Math.pow(rr * 0.001, 0.33));
		}
		else {
			return 0;
		}
	}

	/**
	 * Get bpm HR.
	 * @param rr RR interval value.
	 * @return The bpm HR value.
	 */
	public static int bmpHR(final int rr)
	{
		if ((rr >= 200) && (rr <= 2000)) {
			return  (int)(60000.0 / rr);
		}
		else {
			return 0;
		}
	}

}
