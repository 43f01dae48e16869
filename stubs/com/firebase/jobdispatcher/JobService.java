// Stand-in for Firebase JobDispatcher's JobService (not served): an Android JobService, so the
// system's JobScheduler starts it; each run is handed to the subclass with the job's tag.
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    static final String EXTRA_TAG = "firebase_jobdispatcher_tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params.getExtras().getString(EXTRA_TAG)));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params.getExtras().getString(EXTRA_TAG)));
    }
}
