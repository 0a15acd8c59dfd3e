package com.torbeno.util.job;

import android.util.Log;

import com.firebase.jobdispatcher.JobService;

import com.firebase.jobdispatcher.JobParameters;

public class CCScheduler extends JobService {
    // Called when the dispatcher starts the job with the request's tag
    @Override
    public boolean onStartJob(JobParameters p) {
        ScheduledJob job = ScheduledJob.find(p.getTag());
        if (job == null) {
            Log.e("Scheduler", "Supposed to execute a job but no job found.");
            return false;
        }

        job.start(p);
        return false;
    }

    // Called when the dispatcher stops the job with the request's tag
    @Override
    public boolean onStopJob(JobParameters p) {
        ScheduledJob job = ScheduledJob.find(p.getTag());
        if (job == null) {
            Log.e("Scheduler", "Supposed to stop a job but no job found.");
            return false;
        }

        return job.stop();
    }
}
