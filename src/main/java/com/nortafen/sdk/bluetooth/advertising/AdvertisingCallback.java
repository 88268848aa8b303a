/*
 * Turns the asynchronous start and stop results of an advertising set into a blocking check.
 * Either callback releases a latch, and awaitStart waits on that latch for up to 128 ms. started
 * records the outcome, and advertisingSet keeps the set returned by a successful start for later
 * updates.
 */
package com.nortafen.sdk.bluetooth.advertising;

import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;

import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdvertisingCallback extends AdvertisingSetCallback {

    /**
     * Volatile so a thread blocked in awaitStart sees the latch and flag written from the callback
     * thread.
     */
    private volatile CountDownLatch latch;
    /**
     * Starts true and is never reset by resetLatch, so a timed-out wait returns the previous
     * outcome. For example, after one failed start, a later timeout returns false.
     */
    private volatile boolean started = true;
    private AdvertisingSet advertisingSet;

    AdvertisingCallback() {
        resetLatch();
    }

    public AdvertisingSet getAdvertisingSet() {
        return advertisingSet;
    }

    /**
     * The new latch is installed before the old one is counted down, which releases any thread
     * still waiting on the old latch.
     */
    void resetLatch() {
        CountDownLatch oldLatch = latch;
        latch = new CountDownLatch(1);

        if (oldLatch != null) {
            oldLatch.countDown();
        }
    }

    /**
     * Returns started whether the wait ended through a callback or through the timeout.
     */
    public boolean awaitStart() throws InterruptedException {
        latch.await(128, TimeUnit.MILLISECONDS);
        return started;
    }

    @Override
    public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
        if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
            started = true;
            this.advertisingSet = advertisingSet;
        } else {
            Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "Received Failure: " + status);
            // ALREADY_STARTED counts as started, but advertisingSet is left as it was.
            started = (status == AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED);
        }

        latch.countDown();
    }

    @Override
    public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
        // Only a stop for the set held here clears the state.
        if (this.advertisingSet == advertisingSet) {
            started = false;
            this.advertisingSet = null;
        }

        latch.countDown();
    }
}
