/*
 * Working replacement for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService (the library is
 * not served here): a service that the dispatcher starts with ACTION_EXECUTE and the job's tag; it runs
 * onStartJob, and onStopJob when it is stopped while a job is still running.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {
	public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	public static final String EXTRA_TAG = "tag";

	private final Map<String, JobParameters> running = new HashMap<>();

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG), extras != null ? extras : new Bundle());
			// A job that returns true has more work pending and stays running until it is stopped.
			if (onStartJob(job)) {
				running.put(job.getTag(), job);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (JobParameters job : running.values()) {
			onStopJob(job);
		}
		running.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
