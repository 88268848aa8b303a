/*
 * Delivers result events to registered callbacks whose class matches a tag, posting each call
 * through an Android Handler so the callback runs on that handler's thread, not the caller's. The
 * callback set is copied from the injected set and can change later through addCallback and
 * removeCallback. All three public methods are synchronized on the manager, which also guards the
 * per-tag fire times. fireCallback drops, rather than delays, an event whose tag was already
 * delivered less than 500 ms earlier.
 */
package com.nortafen.sdk.support.protocol.callback;

import android.os.Handler;

import com.nortafen.sdk.support.logging.Unilog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the invocation and publication of Protocol events which conform to the {@link
 * BaseCallback} interface.
 */
@Singleton
public class UniKeyProtocolCallbackManager {

    private static final long DEBOUNCE_INTERVAL_MS = 500;
    /**
     * Last delivery time per tag class. It is written only when an event is actually delivered, so
     * the 500 ms window runs from the last delivered event, not the last attempt.
     */
    private HashMap<Class, Long> lastFiredTimes = new HashMap<>();
    protected final Handler handler;
    private Runnable pendingRunnable;
    private Set<BaseCallback> callbacks;

    @Inject
    public UniKeyProtocolCallbackManager(Handler handler, Set<BaseCallback<?>> callbacks) {
        this.handler = handler;
        this.callbacks = new HashSet<>(callbacks);
    }

    private static void invokeCallback(BaseCallback callback, Object result) {
        callback.onResult(result);
    }

    /**
     * A tag with no entry counts as last fired at 0, so its first event is not debounced. Example:
     * delivered at t=1000, a call at t=1300 gives 300 < 500 and is dropped, while a call at t=1600
     * gives 600 and goes through.
     */
    private boolean isDebouncing(Class clazz) {
        Long lastFiredTime = lastFiredTimes.get(clazz);
        long lastFiredMs = lastFiredTime == null ? 0 : lastFiredTime.longValue();
        return System.currentTimeMillis() - lastFiredMs < DEBOUNCE_INTERVAL_MS;
    }

    @SuppressWarnings("unused")
    public synchronized boolean addCallback(BaseCallback protocolCallback) {
        return callbacks.add(protocolCallback);
    }

    @SuppressWarnings("unchecked")
    public synchronized void fireCallback(final Class baseCallbackTag, Object result) {
        if (isDebouncing(baseCallbackTag)) {
            Unilog.i("FireCallback Debouncing " + baseCallbackTag);
            return;
        }
        lastFiredTimes.put(baseCallbackTag, System.currentTimeMillis());
        Unilog.i("BaseCallback FireCallback");
        for (BaseCallback callback : callbacks) {
            // isAssignableFrom matches callbacks whose class is the tag or a subtype of it, so one
            // fire can reach several callbacks, each posted as its own runnable.
            if (baseCallbackTag.isAssignableFrom(callback.getClass())) {
                // The field is overwritten on each match, but each lambda captures its own
                // callback and result.
                pendingRunnable = () -> invokeCallback(callback, result);
                Unilog.i("BaseCallback: onResult called for " + callback.getClass());
                handler.post(pendingRunnable);
            }
        }
    }

    @SuppressWarnings("unused")
    public synchronized boolean removeCallback(BaseCallback callback) {
        return callbacks.remove(callback);
    }
}
