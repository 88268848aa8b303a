/*
 * Base for network requests that run a Callable on a background thread, wait up to 60 seconds for
 * it, and report the outcome through local broadcasts. A caller sets the request config and a
 * callable, such as a NetworkRequestCallable wrapping this request, then calls execute. The
 * callable builds the subclass's UniKeyConnection, runs it, and routes the response to
 * handleSuccess or handleFailure; each calls the subclass's handleResponse and then sends the
 * subclass's broadcast action if one is defined. An AtomicBoolean lets only one of the worker and
 * the timeout path dispatch.
 */
package com.nortafen.sdk.residential.network.legacy.request;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.legacy.DefaultRequestConfig;
import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UniKeyRequest<T>
{
    /**
     * Broadcast actions have the form root + name + suffix, for example
     * "com.nortafen.kevo.request.LockChangeNameRequest.FAIL".
     */
    public static final String BROADCAST_ROOT = "com.nortafen.kevo.request.";
    public static final String FAIL = ".FAIL";
    public static final String SUCCESS = ".SUCCESS";

    private Callable callable;
    protected DefaultRequestConfig requestConfig;
    /**
     * Reset at the start of each execute and claimed with compareAndSet by whichever of the worker
     * and the timeout handler gets there first, so each execute dispatches one outcome at most.
     */
    private final AtomicBoolean dispatched = new AtomicBoolean();

    protected static String createFailureBroadcastString(String requestName)
    {
        return BROADCAST_ROOT + requestName + FAIL;
    }

    protected static String createSuccessBroadcastString(String requestName)
    {
        return BROADCAST_ROOT + requestName + SUCCESS;
    }

    /**
     * Subclasses return null when the connection cannot be built; NetworkRequestCallable then logs
     * and returns without dispatching, so no broadcast follows.
     */
    public abstract UniKeyConnection createConnection(Context context);

    public void execute(Context context)
    {
        if (context != null)
        {
            // A fresh single-thread executor per call, so each execute owns its worker and the
            // caller's thread blocks until that worker finishes or 60 seconds pass.
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            dispatched.set(false);
            // setCallable must have been called first; submitting null throws NullPointerException
            // outside the try, so it reaches the caller.
            Future future = executorService.submit(callable);
            try
            {
                // Blocks until the request completes or the timeout elapses.
                future.get(60, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                // Any exception, whether timeout, interruption or one thrown inside the callable,
                // leads to handleFailure with a null response, unless the callable has already
                // dispatched. handleResponse overrides must therefore accept null.
                Log.wtf("Timed out!", e);
                if (dispatched.compareAndSet(false, true))
                {
                    handleFailure(context, this, null);
                }
            }
            // Interrupts the worker if it is still running after a timeout; if it later finishes,
            // its compareAndSet fails and the late result is dropped.
            executorService.shutdownNow();
        }
    }

    /**
     * Both broadcast getters default to null, in which case handleSuccess and handleFailure send
     * no broadcast unless a subclass overrides them.
     */
    protected String getFailureBroadcast()
    {
        return null;
    }

    protected String getSuccessBroadcast()
    {
        return null;
    }

    /**
     * Requires setRequestConfig to have been called; the account is looked up from the config for
     * the given context.
     */
    protected String getUserId(Context context)
    {
        return requestConfig.getAccount(context).getUserId();
    }

    /**
     * The request argument, not this, supplies handleResponse and the action; execute and
     * NetworkRequestCallable both pass the same request as this. handleResponse runs before the
     * broadcast, so its work is done before listeners hear of the outcome.
     */
    public void handleFailure(Context context, UniKeyRequest request,
                              KevoResponse response)
    {
        request.handleResponse(context, response);
        String failureBroadcast = request.getFailureBroadcast();

        if (failureBroadcast != null)
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(failureBroadcast));
        }
    }

    /**
     * The default does nothing, so for subclasses that keep it, handleSuccess and handleFailure
     * reduce to sending the broadcast.
     */
    protected void handleResponse(Context context, KevoResponse<T> response)
    {
        // nothing!
    }

    /**
     * Mirrors handleFailure with the success action; it is reached only from
     * NetworkRequestCallable, never from execute's exception path.
     */
    public void handleSuccess(Context context, UniKeyRequest request,
                              KevoResponse response)
    {
        request.handleResponse(context, response);
        String successBroadcast = request.getSuccessBroadcast();
        if (successBroadcast != null)
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(successBroadcast));
        }
    }

    public void setCallable(Callable callable)
    {
        this.callable = callable;
    }

    public void setRequestConfig(DefaultRequestConfig requestConfig)
    {
        this.requestConfig = requestConfig;
    }

    public static class NetworkRequestCallable implements Callable
    {
        private UniKeyRequest request;
        private Context context;

        public NetworkRequestCallable(Context context, UniKeyRequest request)
        {
            this.request = request;
            this.context = context;
        }

        @Override
        public Object call() throws Exception
        {
            // Created before the try so that, if connect throws IOException, it is still
            // dispatched, carrying whatever fields were set before the exception.
            KevoResponse kevoResponse = new KevoResponse();
            try
            {
                UniKeyConnection connection = request.createConnection(context);
                if (connection != null)
                {
                    if (connection.connect())
                    {
                        kevoResponse.setSuccess(true).setPayload(connection.getResponse());
                    }
                    else
                    {
                        kevoResponse.setSuccess(false).setPayload(connection.getErrorResponse());
                    }
                    // Codes are recorded on both paths, after the payload, so handlers of either
                    // outcome can read them.
                    kevoResponse.setResponseCode(connection.getResponseCode())
                            .setResponseSubCode(connection.getResponseSubCode());
                }
                else
                {
                    Log.error("Received a null connection!");
                    // Returning before claiming dispatched means no dispatch at all: no exception
                    // reaches execute, so neither handleSuccess nor handleFailure runs.
                    return null;
                }
            }
            catch (IOException e)
            {
                Log.wtf("Failed to process network request!", e);
            }

            // Fails when execute's timeout path has already dispatched, so a response arriving
            // after 60 seconds is discarded.
            if (!request.dispatched.compareAndSet(false, true))
            {
                return null;
            }

            if (kevoResponse.getSuccess())
            {
                request.handleSuccess(context, request, kevoResponse);
            }
            else
            {
                request.handleFailure(context, request, kevoResponse);
            }

            return null;
        }
    }
}
