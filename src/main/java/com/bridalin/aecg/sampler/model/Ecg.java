package com.bridalin.aecg.sampler.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * ECG 数据结构
 */
public class Ecg implements Serializable {

	public UUID id;
	public int serverId;
	public String patientId;// 心电号
	public Date patientDob;// 出生日期
	public String patientName;// 姓名
	public int gender;// 性别 {0.女, 1.男}
	public int age;
	public String ageUnit;//年龄单位

	public String bedNo;// 床号
	public String clinicDiag;// 临床诊断
	public String result;// 报告结论
	public String autoResult;// 自动报告结论
	public String notchFilter;//陷波
	public String baselineFilter;//基线漂移
	public String lowpassFilter;//低通滤波
	public String highpassFilter;//高通滤波
	public String smoothFilter;//平滑滤波
	public String vhcloudFilters;//云心描述


	public String inPatientNo;// 住院号
	public String outPatientNo;// 门诊号
	public String device;//设备id
	public String applyNo;//申请单号
	public String applyDept;//申请科室
	public String applyDoctor;//申请医生
	public String diagDoctor;// 诊断医生
	public int diagnosed;//诊断类型 1人工 0自动
	public String approved_by;// 审核医生
	public String extend;//扩展字段
	public String extExamItem; //项目编码，属于扩展字段， 其值同之前HIS平台病历信息中的 examItem
	public String extPaceMaker;

	public Date recordDate;// 记录时间
	public int status;//诊断状态 91自动 93确认 99审核
	public int leadType;// 导联类型
	public int heartRate;// 心率
	public int duration;// 采样时间
	public int sampleRate;// 采样频率
	
	public double uVpb;//计算uvpb的ratio值
	/**
	 * Must equal data[i].length for every lead. For example, sampleRate 500 and duration 10 give
	 * 5000 points per lead.
	 */
	public int dataCount;// data 的第二维度，data[lead][dataCount] lead个通道，每通道dataCount个点数
	public short[][] data;// data[lead][sampleRate*duration]
	/**
	 * This is a short, so a template longer than 32767 points cannot be described.
	 */
	public short templen;// templ 的第二维度，templ[i][templ] i个模板，模板数据长度为templ
	public short[][] templ;// templ[i][templ]
	
	public short[] OnOff;// [25]:0起跳点，1投票，2~8为8个波形的状态点
	public short[][] OnOffs;
	
	/**
	 * Measurements are kept as text here, while EcgEdit holds the same values as int milliseconds
	 * and float millivolts, so any copy between the two needs a conversion.
	 */
	public String RR;// 平均RR
	public String PR;// 平均PR
	public String QT;// 平均QT
	public String QTc;// QTcB
	public String QTcF;// QTcF
	public String QTd;// QT离散度
	public String QTmax;// QT最大值 (QTc最大值-最小值 为QT离散度)
	public String QTmin;// QT最小值
	public String QRS;// 平均QRS
	public String Paxis;// Paxis
	public String QRSaxis;// QRSaxis
	public String Taxis;// Taxis
	public String RV5;// RV5
	public String SV1;// SV1
	public String RV1;// RV1
	public String SV5;// SV5

	public String addtion;//临床病史

	public String signature;//签名
}
