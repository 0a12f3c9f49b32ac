/*
 * Base for protocol errors: each subclass fixes a numeric code in its constructor and builds its
 * own message text.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

/**
 * 错误信息
 */
public abstract class ErrorInfo
{

    private int code;

    protected ErrorInfo(int errorCode)
    {
        code = errorCode;
    }

    public abstract String errorMessage();

    public int errorCode()
    {
        return this.code;
    }
}
