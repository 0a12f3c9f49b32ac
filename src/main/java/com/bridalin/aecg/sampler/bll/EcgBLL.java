/*
 * Business layer for ECG records. Most methods pass straight through to one EcgDAL built in the
 * constructor, but the download list is converted here into Ecg objects. downloadList maps each
 * server row's fields, decodes its date with parseDate, its measurement text with parseMeasure and
 * its adbits code into a lead type, and keeps each row that converts without error. Upload and
 * file export first load the record through getById and then hand it to the DAL.
 */
package com.bridalin.aecg.sampler.bll;

import android.content.Context;

import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.EcgDown;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EcgBLL {
	
	Context context;
	EcgDAL ecgDAL;

    /**
     * 解析下载列表中的时间
     * @param dateString
     * @return
     */
    Date parseDate(String dateString){
        // Strips the /Date( and )/ wrapper, so "/Date(1000)/" leaves "1000". Text that still is
        // not a number leaves millis at 0, so the epoch instant is returned instead of an
        // exception.
        String dateStr= dateString.replace("/Date(","").replace(")/","");
        long millis=0;
        try {  millis =Long.parseLong(dateStr);   } catch (NumberFormatException e) { }
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getTime();
    }

    /**
     * 解析心电诊断数据到包含的每个指标
     * @param measure
     * @param ecg
     */
	private  void	  parseMeasure( String measure,Ecg ecg){
	    try {
            // Only the text before the first '|' is parsed. A '|' at index 0 is not cut, since idx
            // must be above 0.
            int idx=measure.indexOf('|');
            if (idx>0) measure=measure.substring(0,idx);
            // The braces turn key:value pairs such as RR:800,QRS:90 into a JSON object.
            JSONObject jobject=new JSONObject("{" + measure+"}");
		    // Each getString throws JSONException when its key is missing. Fields assigned before
		    // that key keep their new values, and later ones keep what they held.
		    ecg.RR=jobject.getString("RR");
	    	ecg.QRS=jobject.getString("QRS");
	    	ecg.PR=jobject.getString("PR");
	    	ecg.QT=jobject.getString("QT");

	    	ecg.Paxis=jobject.getString("Paxis");
	    	ecg.QRSaxis=jobject.getString("QRSaxis");
	    	ecg.Taxis=jobject.getString("Taxis");

	    	ecg.RV1=jobject.getString("RV1");
	    	ecg.SV5=jobject.getString("SV5");
	    	ecg.RV5=jobject.getString("RV5");
	    	ecg.SV1=jobject.getString("SV1");
	    	
	    	// The key is found as a substring of the raw text and must sit after its first
	    	// character. QTC wins over QTc when both appear, and QTc stays unset when neither
	    	// does.
	    	if (measure.indexOf("QTC")>0)
	    		ecg.QTc=jobject.getString("QTC");
	    	else if (measure.indexOf("QTc")>0)
	    		ecg.QTc=jobject.getString("QTc");
	    	
	    	// QTdis is tested first because any text holding QTdis also holds QTd.
	    	if (measure.indexOf("QTdis")>0)
	    		ecg.QTd=jobject.getString("QTdis");
	    	else if (measure.indexOf("QTd")>0)
	    		ecg.QTd=jobject.getString("QTd");
	    	
	    	ecg.QTmax=jobject.getString("QTmax");
	    	ecg.QTmin=jobject.getString("QTmin");
        }
		catch (JSONException ex){
            // A JSON error is only logged, so the record is still returned with partial
            // measurements. A null measure instead throws NullPointerException from indexOf, which
            // this catch does not handle.
            VHLog.Info("EcgBLL.parseMeasure," + ex.getLocalizedMessage());
        }
          			    

		
	}
    
    /**
     * Each instance creates its own EcgDAL, and the data methods below delegate to it.
     */
    public EcgBLL(Context context){
        this.context=context;
        ecgDAL =new EcgDAL(context);
    }

    public boolean delete(UUID id) {
        return ecgDAL.delete(id);
    }

    public short[][] downloadEcgData(int serverId, int leadCount) throws Exception {
        return ecgDAL.downloadEcgData(serverId, leadCount);
    }

    
    /**
     * 												
     * 检索数据件数
     * @param qryName					患者姓名									
     * @param qryStatus 	状态
     * @return 件数
     */
    public int getCount(String qryName,int qryStatus) {
        return ecgDAL.getCount(qryName,qryStatus);
    }
    
    /**
     * 分页检索数据
     * 
     * @param qryName					患者姓名								
     * @param qryStatus 	状态
     * @param pageIndex 	第几页
     * @param pageSize 		每页多少条
     * @return
     */
    public List<Ecg> getPagedList(String qryName,
                                  int qryStatus, int pageIndex, int pageSize) {
        return ecgDAL.getPagedList( qryName,qryStatus, pageIndex, pageSize);
    }

    
    /**
     * 根据id获取心电
     * 
     * @param id 心电图id
     * @return
     */


    public Ecg getById(UUID id,int start,boolean readWindow) {
        return ecgDAL.getById(id,start,readWindow);
    }

    public boolean insert(Ecg ecg) throws IOException {
        return ecgDAL.insert(ecg);
    }

    public boolean update(Ecg ecg) throws IOException {
        return ecgDAL.update(ecg);
    }


    /**
     * 修改报告完成之后，在重新计算各参数指标
     * @param ecg
     * @return
     */
    public boolean updateParams(Ecg ecg) {
         // A JSONException is logged and reported as false, so callers cannot tell it apart from a
         // failed update.
         try {
             return ecgDAL.updateParams(ecg);
         } catch (JSONException e) {
             VHLog.error( e);
             return false;
         }
     }

    public boolean updateStatus(Ecg ecg) {
        return ecgDAL.updateStatus(ecg);
    }
    /**
     * 获取未完成的心电图
     * @return
     */
    public List<Ecg> getUndoneEcgList() {
        return  ecgDAL.getUndoneEcgList();
    }


    public boolean updateTempl(Ecg ecg) throws IOException{
        return  ecgDAL.updateTempl(ecg);
    }


    public boolean updateHeartRate(Ecg ecg) {
        return  ecgDAL.updateHeartRate(ecg);
    }

    public String ftpXmlFile(Ecg ecg,boolean urgency) throws IOException {
        return ecgDAL.ftpXmlFile(ecg,urgency);
    }

    public String ftpXmlFileByid(UUID id,boolean urgency) throws IOException {
        // The record is loaded from start 0 with readWindow false, so with all its signal data,
        // before the file is built.
        Ecg ecg = ecgDAL.getById(id, 0, false);
        return ecgDAL.ftpXmlFile(ecg,urgency);
    }


    /**
     * 上传心电
     * @param id 心电Id
     * @param isEmergency  是否急诊
     * @return
     * @throws Exception
     */
    public boolean uploadEcg(UUID id,int start, boolean isEmergency) throws Exception {
        // readWindow is true, so a record over 90000 points is read only from start, 90000 points
        // long.
        Ecg ecg = ecgDAL.getById(id,start, true);
        return ecgDAL.UploadEcg2(ecg,start,isEmergency);
    }


    /**
     * 下载心电
     * @param qryDate   0:按关键字搜索, 1:按日期搜索
     * @param qryDate_value     
     * @param startTime     开始日期
     * @param endTime 		结束日期
     * @return *
     * @throws Exception
     */
    public List<Ecg> downloadList(int qryDate,String qryDate_value, Calendar startTime, Calendar endTime) throws Exception{


        // Errors from the request itself propagate to the caller; only per-row conversion errors
        // are caught in the loop.
        List<EcgDown> ecgDownList = ecgDAL.downloadList(qryDate, qryDate_value, startTime,endTime);
        List<Ecg> ecgList=  new ArrayList<>();
        for (EcgDown obj : ecgDownList) {
            try {
                Ecg ecg=new Ecg();
                // Each row gets a fresh local UUID while the server id is kept in serverId, so the
                // same row downloaded twice gets two local ids.
                ecg.id=UUID.randomUUID();
                ecg.serverId=obj.id;
                ecg.patientName=obj.patient_name;
                ecg.patientId=obj.patient_code;

                int age=obj.age;
                // A negative age counts days: -15 becomes 15 with unit "d". Zero and above are
                // years.
                if (age>=0) {
                    ecg.age = age;
                    ecg.ageUnit = "y";
                }
                else {
                    ecg.age = Math.abs(age);
                    ecg.ageUnit = "d";
                }
                ecg.uVpb=obj.uvpb;
                ecg.sampleRate =obj.sample;
                ecg.gender=obj.sex;
                ecg.applyNo=obj.record_no;
                ecg.result=obj.result ;
                ecg.recordDate=parseDate(obj.date);                   //  "/Date(1381247637000)/"
                ecg.inPatientNo=obj.hosno;
                ecg.outPatientNo=obj.clinicno;
                ecg.bedNo=obj.hosbed;
                ecg.diagDoctor=obj.taken_by;
                ecg.heartRate=obj.rate  ;
                ecg.applyDept=obj.dept;
                ecg.applyDoctor=obj.source ;
                ecg.duration=obj.duration;

                int adbits=obj.adbits;
                // 0 stays 0, 1 to 3 become 5 to 7 (2 gives 6), 8 gives 4, and 9 to 11 give 1 to 3.
                // Any other code leaves leadType as the new Ecg holds it.
                switch (adbits){
                    case  0x00:
                        ecg.leadType=0;
                        break;
                    case 0x01:
                    case 0x02:
                    case 0x03:
                        ecg.leadType =adbits+4;
                        break;
                    case 0x08:
                        ecg.leadType = 4;//十二导
                        break;
                    case 0x09:
                        ecg.leadType = 1;//单导
                        break;
                    case 0x0A:
                        ecg.leadType = 2;//双导
                        break;
                    case 0x0B:
                        ecg.leadType =3;//三导
                        break;
                    default:
                        break;
                }

                parseMeasure(obj.measures,ecg);
                ecg.vhcloudFilters=obj.filter;


                ecg.approved_by=obj.approved_by ;
                ecg.signature=obj.signature;

                ecgList.add(ecg);
            } catch (Exception e) {
               // An exception drops only this row; the rest are still converted and returned.
               VHLog.Info("EcgBLL 解析下载列表时出错了，" + e.getLocalizedMessage());
            }
        }

        return ecgList;
    }

    /**
     * 该记录是否已存在
     * @param id
     * @return true=存在 false=不存在
     */
    public boolean exist(UUID id){
         return ecgDAL.exist(id);
    }

    /**
     * 更新心电的诊断结果
     * @param ecg
     * @return
     */
    public boolean updateResult(Ecg ecg){
         return ecgDAL.updateResult(ecg);
     }


    /**
     * 该ID是否是演示模式收集的数据
     * @param ecg
     * @return
     */
    public boolean isDemo(Ecg  ecg ){
        // True only when device is exactly "demo". A null ecg or a null device gives false rather
        // than throwing.
        if (ecg!=null  &&  ecg.device!=null && ecg.device.equals("demo"))
            return true;
        else
           return false;
    }

}
