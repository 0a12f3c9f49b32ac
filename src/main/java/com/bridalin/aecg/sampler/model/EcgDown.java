package com.bridalin.aecg.sampler.model;

/**
 * ECG 下载数据结构
 */
public class EcgDown {

	/**
	 * Dates and times in this class are unparsed strings. Unlike Ecg, this class is not
	 * Serializable.
	 */
	public int id;
	public int patient_id;
	public String patient_code;// 心电号
	public String patient_name;// 姓名
	public int sex;// 性别 {0.女, 1.男}
	public int age;

	public String dob;// 出生日期

	public String record_date;// 诊断时间
	public String date;//同record_date
	/**
	 * These status codes match Ecg.status only at 91. 92 is not among Ecg's listed values, so map
	 * it explicitly when converting.
	 */
	public int status;//诊断状态 91自动 92手动

	public String taken_by;//取心电时间

	public String last_time ;//上次检查时间
	public String last_date ;
	
	public String record_time;
	public int pps;//报告打印次数
	public String urgent;//紧急状态+1和+0
	public String criticalhandler;
	public String criticalhdesc;
	public String criticalhdate;
	public int criticalstatus;
	public String review;//复查
	public String result;
	public String hospital;
	public String ssn;

	public String approved_by;// 审核医生
	public String approved_date;// 披露时间
	public String dept;//科室
	public String hosno;//住院号
	public String hosbed;//住院床号
	
	public String hoszone;//院区
	public String clinicno;// 门诊号
    public String offset;

	public String uploaded_by;
	public String uploaded_date;// 打印申请时间
	public String signature;// 签名
    public String filter;
    public String addition;// 临床病历
    public String measures;// 测量

	public String record_no;
	public String sources;// 来源 {0: 15导映射15导 ；1：12导映射12导；2：16导映射12导}
	public int sample;
	public int lead;//导联数
    public boolean dangerous;
	public String tag;//自动代码

    public String onoffs;
	public String source;//这是设备128自动送计时判读打印时才用的(时间和结果)

	public int printed;//打印次数 1，2，3，....N

    public String title;//标题
    /**
     * This is a float, while Ecg.uVpb is a double, so copying a value from there to here keeps
     * only about 7 significant digits.
     */
    public float uvpb;//计算uvpb的ratio值
	public int adbits;

	public int height;
	public int weight;
	public int rate;
	public int duration;//采样时间

	public int uVpb_vh;//心图心声参数
}
