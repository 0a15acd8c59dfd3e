package com.seltavio.cca.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.seltavio.cca.core.api.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Background jobs: the run overload picked for the start arguments, and the outcome handed to the
 * starter's on_&lt;name&gt;_success / on_&lt;name&gt;_failure.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest {

	public static class Starter {
		final List<Object> got = new ArrayList<>();

		public void on_sum_success(Integer sum, String text) {
			got.add("sum " + sum + " " + text);
		}

		public void on_sum_failure(Integer code, String message, Protocol.APIException e) {
			got.add("fail " + code + " " + message + " " + (e == null ? null : e.getCode()));
		}

		public void on_quiet_failure() {
			got.add("quiet");
		}
	}

	public static class Page extends Fragment {
		final List<Object> got = new ArrayList<>();

		public void on_load_success(String value) {
			got.add(value);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theRunForTheArgumentsRunsAndItsResultsReachTheStarter() throws Exception {
		Starter starter = new Starter();
		BackgroundWorker.start("sum", starter, new BackgroundJob() {
			public void run(BackgroundWorker worker, Intent intent, Integer a, Integer b) {
				worker.finish(intent, a + b, "two ints");
			}

			public void run(BackgroundWorker worker, Intent intent, Integer a) {
				worker.finish(intent, a, "one int");
			}
		}, 2, 3);
		waitFor(() -> !starter.got.isEmpty());
		assertEquals(List.of("sum 5 two ints"), starter.got);
	}

	@Test
	public void failuresCarryTheServerCodeOrCountAsInternal() throws Exception {
		Starter starter = new Starter();
		BackgroundWorker.start("sum", starter, new BackgroundJob() {
			@Override
			public void run(BackgroundWorker worker, Intent intent) {
				worker.fail(intent, new Protocol.APIException("gone", 404));
			}
		});
		waitFor(() -> starter.got.size() == 1);
		BackgroundWorker.start("sum", starter, new BackgroundJob() {
			@Override
			public void run(BackgroundWorker worker, Intent intent) {
				throw new IllegalStateException("broken");
			}
		});
		waitFor(() -> starter.got.size() == 2);
		// no run() takes a String
		BackgroundWorker.start("quiet", starter, new BackgroundJob() {
		}, "text");
		waitFor(() -> starter.got.size() == 3);

		assertEquals(List.of("fail 404 gone 404", "fail 500 broken 500", "quiet"), starter.got);
	}

	@Test
	public void anOutcomeWaitsUntilItsFragmentIsBack() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Page page = new Page();
		BackgroundWorker.start("load", page, new BackgroundJob() {
			@Override
			public void run(BackgroundWorker worker, Intent intent) {
				worker.finish(intent, "loaded");
			}
		});
		waitFor(() -> false);
		assertTrue(page.got.isEmpty());

		activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
		BackgroundWorker.handleActivityResult(activity, 1, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("loaded"), page.got);
	}

	@Test
	public void executeOnceSkipsAJobStillRunning() throws Exception {
		Starter starter = new Starter();
		final List<Object[]> held = new ArrayList<>();
		BackgroundJob waiting = new BackgroundJob() {
			@Override
			public void run(BackgroundWorker worker, Intent intent) {
				synchronized (held) {
					held.add(new Object[] { worker, intent });
				}
			}
		};
		assertTrue(BackgroundWorker.executeOnce("quiet", starter, waiting));
		waitFor(() -> {
			synchronized (held) {
				return !held.isEmpty();
			}
		});
		assertFalse(BackgroundWorker.executeOnce("quiet", starter, waiting));

		((BackgroundWorker) held.get(0)[0]).fail((Intent) held.get(0)[1], new Exception());
		assertTrue(BackgroundWorker.executeOnce("quiet", starter, waiting));
		waitFor(() -> !starter.got.isEmpty());
		assertEquals(List.of("quiet"), starter.got);
	}
}
