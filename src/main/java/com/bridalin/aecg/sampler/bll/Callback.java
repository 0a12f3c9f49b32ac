package com.bridalin.aecg.sampler.bll;

/**
 * Receives loading, success and failure notices for one request whose result type is T.
 */
public interface Callback<T>{
     
    
    /**
     * 加载中，通知界面显示loading
     */
     void  onLoading();

    /**
     * 成功获取消息
     * @param t 泛型类型，为界面使用的数据集类型
     */
     void onSuccess(T t);

    /**
     * @param msgCode 错误代码
     * @param msg 错误消息
     */
     void onFail(int msgCode,String msg);
}
