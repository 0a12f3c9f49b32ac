package com.bridalin.aecg.sampler.device.protocol;

/**
 * 处理从 SimpleByteCache 中移除的内容
 */

public interface ByteCacheRecovery {
    /**
     * Receives a byte array the cache no longer needs, for example to pool.
     */
    void recovery(byte[] data);
}
