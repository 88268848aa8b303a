/*
 * Runs a background job as an AsyncTask. Whether the task completes or is cancelled, it reports
 * the Boolean result to the owning service and then removes itself from that service by its job
 * parameters.
 */
package com.nortafen.sdk.common;

import android.app.job.JobParameters;
import android.os.AsyncTask;

import java.util.Objects;

/**
 * Abstract implementation of JobServiceTask
 *
 */
public abstract class AbstractUniKeyJobServiceTask extends AsyncTask<Void, Void, Boolean> {
    
    private final AbstractUniKeyJobService service;
    private final JobParameters jobParameters;
    
    public AbstractUniKeyJobServiceTask(AbstractUniKeyJobService service, JobParameters jobParameters) {
        this.service = Objects.requireNonNull(service);
        this.jobParameters = Objects.requireNonNull(jobParameters);
    }
    
    private void finishJob(Boolean needsReschedule) {
        // A null result skips jobFinished, so the service is not told to finish or reschedule, but
        // the task is still removed.
        if (needsReschedule != null) {
            service.jobFinished(jobParameters, needsReschedule);
        }
        service.removeTask(jobParameters);
    }
    
    @Override
    protected void onCancelled(Boolean needsReschedule) {
        finishJob(needsReschedule);
    }
    
    @Override
    protected void onPostExecute(Boolean needsReschedule) {
        finishJob(needsReschedule);
    }
}
