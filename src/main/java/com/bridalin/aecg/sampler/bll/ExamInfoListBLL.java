/*
 * Runs exam-request list queries on the network executor and reports the result to one Callback
 * through the main-thread executor. A loading flag allows one request at a time: it is set when a
 * request starts and cleared on the main thread after the callback hears the result, or by cancel.
 * The callback is held through a SoftReference and read again at each notification, so setCallback
 * or cancel before delivery changes who hears the result, if anyone does.
 */
package com.bridalin.aecg.sampler.bll;

import android.content.Context;

import com.bridalin.aecg.sampler.dal.ExamInfoListDAL;
import com.bridalin.aecg.sampler.dal.request.ExamInfoListRequest;
import com.bridalin.aecg.sampler.dal.request.ExamInfoRequest;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.lang.ref.SoftReference;
import java.util.List;

public class ExamInfoListBLL {
    /**
     * 没有设置科室号
     */
    public static final int DEPT_NO_NOT_SET = 2;
    /**
     * 请求申请单时出错
     */
    public static final int REQUEST_EXCEPTION = 1;
    private ExamInfoListDAL  examInfoListDAL;
    private AppExecutors executors;
    /**
     * The garbage collector may clear it as well as cancel, so each use checks get() for null.
     */
    private  SoftReference<Callback<List<ExamInfo>>>    callbackRef;


    /**
     * While true, new requests are ignored.
     */
    private boolean loading=false;



    /**
     * 获取申请单
     * @param lisAppNo lis申请单号，用于从LIS上读取病人信息
     * @return
     */
     public void getExamInfoList(final String lisAppNo){
         // Uses "1" as the default queryType.
         getExamInfoList(lisAppNo,"1");
    }


    /**
     *
     * @param lisAppNo lis申请单号，用于从LIS上读取病人信息
     * @return
     */
    public  void getExamInfoList(final String lisAppNo, final String queryType){
        // A call made while another request is in flight returns silently, with neither onLoading
        // nor onFail.
        if (loading) return;
        loading=true;
        if (callbackRef.get()!=null)
            callbackRef.get().onLoading();

        executors.networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // 这里发送了网络请求
                try {
                    List<ExamInfo> byRequestno = examInfoListDAL.getExamInfo(new ExamInfoRequest(lisAppNo, queryType));
                    // 根据结果返回
                    notifySuccess(byRequestno);
                } catch (Exception e) {
                    notifyFail( e.getMessage() );
                }
            }
        });
    }


    /**
     * 根据科室号获取申请单列表，未配置科室号时直接通知失败
     *
     * @param startTime
     * @param endTime
     * @param deptNo           科室号
     * @param groupId
     * @return
     */
    public  void getExamInfoList(final String startTime, final String endTime, final String deptNo, final String groupId){
        if (loading) return;
        Callback<List<ExamInfo>> callback = callbackRef.get();
        // A null or blank deptNo fails at once on the calling thread with DEPT_NO_NOT_SET, leaves
        // loading false and makes no network request.
        if (deptNo == null || deptNo.trim().length() == 0) {
            if (callback != null)
                callback.onFail(DEPT_NO_NOT_SET,"没有配置科室号");
        }else{
            loading=true;
            if (callback!=null)
                callback.onLoading();

            executors.networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ExamInfo> examInfoList = examInfoListDAL.getExamInfoList(new ExamInfoListRequest(startTime, endTime, deptNo, groupId));
                        notifySuccess(examInfoList);
                    } catch (Exception e) {
                        notifyFail( e.getMessage() );
                    }
                }
            });
        }
    }


    private void notifyFail(final String  errMsg){
        // The outer check skips posting once the request is cancelled. The inner check on the main
        // thread drops a result whose cancel ran after posting.
        if (loading)
            executors.mainThread().execute(new Runnable() {
                 @Override
                 public void run() {
                     if (!loading) return;
                     Callback<List<ExamInfo>> callback = callbackRef.get();
                     if (callback!=null)
                        callback.onFail(REQUEST_EXCEPTION,errMsg);
                     // Cleared only after the callback, so a new request started from inside
                     // onFail is still ignored.
                     loading=false;
                 }
             });
    }

    /**
     * Mirrors notifyFail; the DAL's list goes to onSuccess as a raw List.
     */
    private void  notifySuccess(final List objs ){
        if (loading)
            executors.mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (!loading) return;
                    Callback<List<ExamInfo>> callback = callbackRef.get();
                    if (callback!=null)
                        callback.onSuccess(objs);
                    loading=false;
                }
            });
    }

    public ExamInfoListBLL( Context context, AppExecutors executors,   Callback<List<ExamInfo>>   callback) {
        this.examInfoListDAL =new ExamInfoListDAL(context);
        this.executors=executors;
        this.callbackRef=new SoftReference<Callback<List<ExamInfo>> >(callback);
        loading=false;
    }

    /**
     * A result still in flight is discarded and a new request may start at once; results are heard
     * again only after setCallback.
     */
    public void cancel(){
        loading=false;
        callbackRef.clear();
    }

    /**
     * 更改接收消息的回调
     * @param callback
     */
    public void setCallback(Callback<List<ExamInfo>> callback){
        callbackRef=new SoftReference<Callback<List<ExamInfo>> >(callback);
    }


}
