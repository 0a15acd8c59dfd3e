/*
 * Working replacement for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters (the library
 * is not served here): the parameters of one job run, identified by its tag.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
	private final String tag;
	private final Bundle extras;

	public JobParameters(String tag, Bundle extras) {
		this.tag = tag;
		this.extras = extras;
	}

	public String getTag() {
		return tag;
	}

	public Bundle getExtras() {
		return extras;
	}
}
