// Stand-in for Firebase JobDispatcher (not served; the library is retired): schedules each job with
// Android's JobScheduler, one job id per tag, inside the job's trigger window.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class FirebaseJobDispatcher {

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Tags with equal hashCode share one job id, so one can block or replace the other; the
        // real dispatcher keys jobs by the tag itself.
        int jobId = job.tag.hashCode();
        if (!job.replaceCurrent && scheduler.getPendingJob(jobId) != null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JobService.EXTRA_TAG, job.tag);
        JobInfo info = new JobInfo.Builder(jobId, new ComponentName(context, job.service))
                .setMinimumLatency(job.trigger.windowStart * 1000L)
                .setOverrideDeadline(job.trigger.windowEnd * 1000L)
                .setPersisted(job.lifetime == Lifetime.FOREVER)
                .setExtras(extras)
                .build();
        if (scheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
            throw new ScheduleFailedException("Could not schedule job " + job.tag);
        }
    }

    public static class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
