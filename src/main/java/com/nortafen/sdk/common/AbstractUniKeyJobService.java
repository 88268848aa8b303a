package com.nortafen.sdk.common;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * A job service whose jobs run as {@link AbstractUniKeyJobServiceTask}s; a task that ends is
 * removed from it.
 */
public abstract class AbstractUniKeyJobService extends JobService {

    /** Forgets the task that ran the job with these parameters. */
    public abstract void removeTask(JobParameters jobParameters);
}
