package com.torbeno.util.job;

import android.util.Log;

import com.firebase.jobdispatcher.JobService;

import unnamed.LookupRequest;

public class CCScheduler extends JobService {
    // Called when the dispatcher starts the job with the request's tag
    @Override
    public boolean a(LookupRequest p) {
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
    public boolean b(LookupRequest p) {
        ScheduledJob job = ScheduledJob.find(p.getTag());
        if (job == null) {
            Log.e("Scheduler", "Supposed to stop a job but no job found.");
            return false;
        }

        return job.stop();
    }
}
