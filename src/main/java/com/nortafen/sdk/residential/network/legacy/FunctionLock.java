package com.nortafen.sdk.residential.network.legacy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot gate: a caller waits until another thread releases it or the wait runs out.
 */
public class FunctionLock {
    private final CountDownLatch latch = new CountDownLatch(1);

    public void release() {
        latch.countDown();
    }

    /**
     * @param timeout milliseconds to wait at most
     */
    public void waitForRelease(long timeout) throws InterruptedException {
        latch.await(timeout, TimeUnit.MILLISECONDS);
    }
}
