/*
 * ErrorHandler that only logs: it reads the error's code and message and writes both through
 * VHLog.Info, taking no other action; instance is shared.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.common.VHLog;

public class DummyErrorHandler implements ErrorHandler
{

    public static ErrorHandler instance = new DummyErrorHandler();

    @Override
    public void onError(ErrorInfo errorInfo)
    {
        int code = errorInfo.errorCode();
        String msg = errorInfo.errorMessage();
        VHLog.Info(String.format("发生错误！\r\n错误码: %d\r\n错误信息: %s", code, msg));
    }
}
