/*
 * Holds the patient and exam-request details for one ECG exam as plain public fields, with no
 * behaviour beyond two sex checks. Sex is a string code compared against the Male and Female
 * constants.
 */
package com.bridalin.aecg.sampler.model;

import java.util.Date;

public class ExamInfo {
	/**
	 * The sex field is matched against these two codes. Any other value, null included, counts as
	 * neither male nor female.
	 */
	public static final String Male = "1";// sex;
	public static final String Female = "0";// sex;
	public String Hospital;
	public String patName;// name;

	public String sex;

	public String age;


    public String patientId;// 检查的唯一ID

    public Date birthdayResult;
	public String birthday;
	public int ageResult=0;
    public String nation; //民族

	public String outHosNo;
    public String inHosNo;
	public String CaseNo;
	public String CarPlateNo;
	public String CallSign;

	public String examOrder;
    public String PatientNote;//病人标示

	public String info1;
	public String info2;
	public String bedNo;


	public String examId;
	public String examItem;//项目编码，属于扩展字段， 对应HIS平台病历信息中的examItem（与之前系列设备相同）

	public String lodgeDept;
	public String lodgeDoctor;
	public String lodgeComment;// "无";信息

	public String NTU;
	public String costType;// "院内记账";// 计费类型(院内记账、免费、院外现结、院外结算)
	public String idCardNo;// 18位非空
	public String idCardNO;// ;可空(IMEI)
	public String telephone;
	public String address;
	public boolean pacemaker= false;

	//retrieve
	public String requestTime="";// 申请时间
	/**
	 * The retrieve fields start as empty strings, not null, so they can be read or concatenated
	 * before they are filled.
	 */
	public String orderName="";
	public String orderNo="";
	public String orderStatus="";

	public String addition;

	//tcm
	public String patientHeight;
	public String patientWeight;

	/**
	 * Calling equals on the constant makes a null sex return false instead of throwing.
	 */
	public boolean isFemale() {
		return (Female.equals(sex));
	}

	public boolean isMale() {
		return (Male.equals(sex));
	}
}
