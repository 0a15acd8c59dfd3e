/*
 * Stand-in for Play services' com.google.android.gms.tasks.Task: the result of an asynchronous call.
 * The stand-ins finish their work at once, so a task is created complete (Tasks.forResult/forException)
 * and its listeners are called on the main thread, as the library does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
	private final T result;
	private final Exception exception;

	Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
		if (exception == null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
		return this;
	}

	public Task<T> addOnFailureListener(final OnFailureListener listener) {
		if (exception != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
		return this;
	}
}
