package com.seltavio.cca.core.service;

import android.content.Intent;

import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * A unit of work run by {@link BackgroundWorker} off the UI thread. A job declares the run(...)
 * overload that takes the worker, the request intent and the arguments given to
 * {@link BackgroundWorker#start}, in order; it ends by calling the worker's finish(...) or fail(...)
 * with the request intent. The overloads declared here fail the job: they run only when the job
 * declares no overload for the arguments it was started with.
 */
public interface BackgroundJob {

	default void run(BackgroundWorker worker, Intent intent) {
		worker.fail(intent, new IllegalArgumentException("Job has no run() for no arguments"));
	}

	default void run(BackgroundWorker worker, Intent intent, String text, Integer number) {
		worker.fail(intent, new IllegalArgumentException("Job has no run() for (String, Integer)"));
	}

	default void run(BackgroundWorker worker, Intent intent, PurchaseWrapper purchase) {
		worker.fail(intent, new IllegalArgumentException("Job has no run() for (PurchaseWrapper)"));
	}

	default void run(BackgroundWorker worker, Intent intent, TelephoneNumber number) {
		worker.fail(intent, new IllegalArgumentException("Job has no run() for (TelephoneNumber)"));
	}

	default void run(BackgroundWorker worker, Intent intent, TelephoneNumber number, Integer offset, Integer limit) {
		worker.fail(intent, new IllegalArgumentException("Job has no run() for (TelephoneNumber, Integer, Integer)"));
	}
}
