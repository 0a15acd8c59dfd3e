package com.seltavio.cca.core.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.seltavio.cca.core.api.Protocol;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.LogHelper;

/**
 * Runs named {@link BackgroundJob}s off the UI thread and hands their outcome to the object that
 * started them (a fragment, an activity or any other object), on the main thread, by name:
 * finish(intent, results...) calls its public on_&lt;name&gt;_success(results...), fail(intent, error)
 * calls on_&lt;name&gt;_failure(Integer code, String message, error) or on_&lt;name&gt;_failure().
 * An outcome for a fragment that is not added, or an activity that is finishing or gone, waits
 * until the starter is back: it is handed on when the starter starts another job, or when its
 * activity passes on an activity result through {@link #handleActivityResult}.
 */
public class BackgroundWorker {

	/** Name of the job, in the request intent. */
	public static final String EXTRA_JOB_NAME = "com.seltavio.cca.core.service.JOB_NAME";
	/** Id of the request, in the request intent. */
	public static final String EXTRA_REQUEST_ID = "com.seltavio.cca.core.service.REQUEST_ID";

	private static final BackgroundWorker instance = new BackgroundWorker();

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Map<Integer, Request> running = new ConcurrentHashMap<>();
	private final List<Outcome> waiting = new ArrayList<>();
	private Handler mainHandler;

	private static class Request {
		final int id;
		final String name;
		final WeakReference<Object> starter;
		/** While the job's run() goes on, a result leaves the request running; it ends when run() returns. */
		volatile boolean inRun = true;
		volatile boolean handedOn;

		Request(int id, String name, Object starter) {
			this.id = id;
			this.name = name;
			this.starter = new WeakReference<>(starter);
		}
	}

	private static class Outcome {
		final Request request;
		final boolean success;
		final Object[] results;
		final Throwable error;

		Outcome(Request request, boolean success, Object[] results, Throwable error) {
			this.request = request;
			this.success = success;
			this.results = results;
			this.error = error;
		}
	}

	private BackgroundWorker() {
	}

	/**
	 * Runs the job off the UI thread, passing it the arguments after the worker and the request
	 * intent.
	 */
	public static void start(String name, Object starter, BackgroundJob job, Object... args) {
		instance.deliverWaiting(starter);
		instance.run(name, starter, job, args);
	}

	/**
	 * As {@link #start}, unless a job of that name started by the same starter is still running.
	 *
	 * @return true when the job was started
	 */
	public static boolean executeOnce(String name, Object starter, BackgroundJob job, Object... args) {
		for (Request request : instance.running.values()) {
			if (request.name.equals(name) && request.starter.get() == starter) return false;
		}
		start(name, starter, job, args);
		return true;
	}

	/**
	 * Passed on by activities from onActivityResult: outcomes waiting for this activity or one of
	 * its fragments are handed on now.
	 */
	public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		instance.deliverWaiting(activity);
	}

	/**
	 * Hands on a result of the request; the results go to on_&lt;name&gt;_success. A job may hand on
	 * several while its run() goes on; the request ends with the first result after run() returns.
	 */
	public void finish(Intent intent, Object... results) {
		Request request = intent == null ? null : running.get(intent.getIntExtra(EXTRA_REQUEST_ID, 0));
		if (request != null && request.inRun) {
			request.handedOn = true;
			if (!request.inRun) running.remove(request.id);
		} else {
			request = end(intent);
		}
		if (request != null) post(new Outcome(request, true, results == null ? new Object[] { null } : results, null));
	}

	/**
	 * Ends the request with an error; it goes to on_&lt;name&gt;_failure.
	 */
	public void fail(Intent intent, Throwable error) {
		Request request = end(intent);
		if (request != null) post(new Outcome(request, false, null, error));
	}

	private void run(final String name, Object starter, final BackgroundJob job, final Object[] args) {
		final Request request = new Request(nextId.getAndIncrement(), name, starter);
		final Intent intent = new Intent();
		intent.putExtra(EXTRA_JOB_NAME, name);
		intent.putExtra(EXTRA_REQUEST_ID, request.id);
		running.put(request.id, request);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Method method = findRun(job, args);
					if (method == null) {
						fail(intent, new IllegalArgumentException("No run() of job " + name + " takes these arguments"));
						return;
					}
					Object[] callArgs = new Object[args.length + 2];
					callArgs[0] = BackgroundWorker.this;
					callArgs[1] = intent;
					System.arraycopy(args, 0, callArgs, 2, args.length);
					method.setAccessible(true);
					method.invoke(job, callArgs);
					request.inRun = false;
					if (request.handedOn) running.remove(request.id);
				} catch (InvocationTargetException e) {
					fail(intent, e.getCause() == null ? e : e.getCause());
				} catch (Throwable e) {
					fail(intent, e);
				}
			}
		});
	}

	/**
	 * The run(worker, intent, args...) of the job that takes these arguments; one the job declares
	 * itself is preferred to a default of {@link BackgroundJob}.
	 */
	private static Method findRun(BackgroundJob job, Object[] args) {
		Method found = null;
		for (Method method : job.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals("run") || types.length != args.length + 2) continue;
			if (types[0] != BackgroundWorker.class || types[1] != Intent.class) continue;
			if (!accepts(types, 2, args)) continue;
			if (found == null || found.getDeclaringClass() == BackgroundJob.class) found = method;
		}
		return found;
	}

	private static boolean accepts(Class<?>[] types, int from, Object[] values) {
		for (int i = 0; i < values.length; i++) {
			Class<?> type = types[from + i];
			if (values[i] == null) {
				if (type.isPrimitive()) return false;
			} else if (!box(type).isInstance(values[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		return Character.class;
	}

	private Request end(Intent intent) {
		if (intent == null) return null;
		Request request = running.remove(intent.getIntExtra(EXTRA_REQUEST_ID, 0));
		if (request == null) {
			LogHelper.logWarning(this, "Outcome of an unknown or ended request dropped: " + intent.getStringExtra(EXTRA_JOB_NAME));
		}
		return request;
	}

	private synchronized Handler getMainHandler() {
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	private void post(final Outcome outcome) {
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				deliverOrWait(outcome);
			}
		});
	}

	private void deliverOrWait(Outcome outcome) {
		Object starter = outcome.request.starter.get();
		if (starter == null) return;
		if (!isReady(starter)) {
			synchronized (waiting) {
				waiting.add(outcome);
			}
			return;
		}
		deliver(starter, outcome);
	}

	/**
	 * Hands on the waiting outcomes of this starter, or of the fragments of this activity, that can
	 * be delivered now.
	 */
	private void deliverWaiting(final Object starter) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					deliverWaiting(starter);
				}
			});
			return;
		}
		List<Outcome> ready = new ArrayList<>();
		synchronized (waiting) {
			Iterator<Outcome> it = waiting.iterator();
			while (it.hasNext()) {
				Outcome outcome = it.next();
				Object target = outcome.request.starter.get();
				if (target == null) {
					it.remove();
				} else if ((target == starter || (target instanceof Fragment && ((Fragment) target).getActivity() == starter))
						&& isReady(target)) {
					it.remove();
					ready.add(outcome);
				}
			}
		}
		for (Outcome outcome : ready) {
			Object target = outcome.request.starter.get();
			if (target != null) deliver(target, outcome);
		}
	}

	private static boolean isReady(Object starter) {
		if (starter instanceof Fragment) {
			Fragment fragment = (Fragment) starter;
			return fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()
					&& !fragment.getActivity().isDestroyed();
		}
		if (starter instanceof Activity) {
			Activity activity = (Activity) starter;
			return !activity.isFinishing() && !activity.isDestroyed();
		}
		return true;
	}

	private void deliver(Object starter, Outcome outcome) {
		String name = "on_" + outcome.request.name + (outcome.success ? "_success" : "_failure");
		Object[] values = outcome.success ? outcome.results : null;
		Method method = null;
		for (Method candidate : starter.getClass().getMethods()) {
			if (!candidate.getName().equals(name)) continue;
			Class<?>[] types = candidate.getParameterTypes();
			if (outcome.success) {
				if (types.length == values.length && accepts(types, 0, values)) {
					method = candidate;
					break;
				}
			} else if (types.length == 0 || types.length == 3) {
				method = candidate;
				values = types.length == 0 ? new Object[0] : failureArguments(types[2], outcome.error);
				break;
			}
		}
		if (method == null) {
			LogHelper.logWarning(this, starter.getClass().getName() + " has no " + name + " for the outcome of its job");
			return;
		}
		try {
			method.invoke(starter, values);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			LogHelper.logError(this, "Cannot call " + name + ": " + e.getMessage());
		}
	}

	/**
	 * (code, message, error) for on_&lt;name&gt;_failure: a server error keeps its code, any other error
	 * counts as an internal one and is passed on as a server error when the method expects one.
	 */
	private static Object[] failureArguments(Class<?> errorType, Throwable error) {
		int code = error instanceof Protocol.APIException ? ((Protocol.APIException) error).getCode()
				: HttpURLConnection.HTTP_INTERNAL_ERROR;
		String message = error == null ? null : error.getMessage();
		Object value = null;
		if (errorType.isInstance(error)) {
			value = error;
		} else if (errorType.isAssignableFrom(Protocol.APIException.class)) {
			value = new Protocol.APIException(message, code);
		}
		return new Object[] { code, message, value };
	}
}
