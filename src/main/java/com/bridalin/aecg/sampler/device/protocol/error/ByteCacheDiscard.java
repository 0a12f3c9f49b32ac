/*
 * A ByteCacheRecovery whose recovery ignores the remaining bytes, so leftover cache data is
 * dropped; INSTANCE is shared.
 */
package com.bridalin.aecg.sampler.device.protocol.error;

import com.bridalin.aecg.sampler.device.protocol.ByteCacheRecovery;

public class ByteCacheDiscard implements ByteCacheRecovery
{

    public static ByteCacheRecovery INSTANCE = new ByteCacheDiscard();

    @Override
    public void recovery(byte[] remaining)
    {

    }
}
