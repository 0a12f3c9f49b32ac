package com.bridalin.aecg.sampler.bll;

import java.util.concurrent.Executor;

/**
 * 线程池
 */
public interface AppExecutors {

    /**
     * 磁盘操作线程池
     * @return
     */
     Executor  diskIO();

    /**
     * 主线程
     * @return
     */
    Executor  mainThread();

    /**
     * 网络请求线程池
     * @return
     */
    Executor  networkIO();
}
