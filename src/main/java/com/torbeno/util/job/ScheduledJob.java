package com.torbeno.util.job;

import com.firebase.jobdispatcher.JobParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * A piece of work that the job dispatcher runs through {@link CCScheduler}, found by its tag. A
 * job is registered under its tag when it is made; start runs the work on a thread of its own.
 */
public class ScheduledJob {

	private static final Map<String, ScheduledJob> jobs = new HashMap<>();

	private final String tag;
	private final Runnable work;
	private Thread thread;

	public ScheduledJob(String tag, Runnable work) {
		this.tag = tag;
		this.work = work;
		synchronized (jobs) {
			jobs.put(tag, this);
		}
	}

	/** The job registered under the tag, null when there is none. */
	public static ScheduledJob find(String tag) {
		synchronized (jobs) {
			return jobs.get(tag);
		}
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Runs the work unless it is running already.
	 */
	public synchronized void start(JobParameters parameters) {
		if (thread != null && thread.isAlive()) return;
		thread = new Thread(work, "ScheduledJob-" + tag);
		thread.start();
	}

	/**
	 * Interrupts the work.
	 *
	 * @return true when it was still running, so the job should run again later
	 */
	public synchronized boolean stop() {
		if (thread == null || !thread.isAlive()) return false;
		thread.interrupt();
		return true;
	}
}
