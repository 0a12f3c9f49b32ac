/*
 * Callback interface to which protocol errors are passed as ErrorInfo objects.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

public interface ErrorHandler
{

    void onError(ErrorInfo errorInfo);

}
