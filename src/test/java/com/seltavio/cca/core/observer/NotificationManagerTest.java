package com.seltavio.cca.core.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltavio.cca.core.observer.NotificationManager.Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The event bus: who gets which event, from which sender, on which thread.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	static class Sender {
	}

	static class SubSender extends Sender {
	}

	static class Recorder implements NotificationManager.EventListener {
		final List<String> got = new ArrayList<>();
		Thread thread;

		@Override
		public void onEvent(Event event, Class<?> sender, Object data) {
			thread = Thread.currentThread();
			got.add(event + "/" + (sender == null ? null : sender.getSimpleName()) + "/" + data);
		}
	}

	private final Recorder a = new Recorder();
	private final Recorder b = new Recorder();

	@After
	public void tearDown() {
		NotificationManager.unregister(a);
		NotificationManager.unregister(b);
	}

	@Test
	public void deliversOnlyTheRegisteredEventsFromTheRegisteredSenders() {
		NotificationManager.register(a, EnumSet.of(Event.DATA_UPDATE), Sender.class);
		NotificationManager.register(b, EnumSet.of(Event.RULE_CHANGED, Event.DATA_UPDATE));

		NotificationManager.post(Event.DATA_UPDATE, new SubSender(), "x");
		NotificationManager.post(Event.DATA_UPDATE, String.class, null);
		NotificationManager.post(Event.RULE_CHANGED, Sender.class, null);
		NotificationManager.post(Event.DATA_SYNC_FINISH, Sender.class, null);
		// without an event a post is a data update
		NotificationManager.post(new Sender(), 1);
		NotificationManager.post(null, null);

		assertEquals(List.of("DATA_UPDATE/SubSender/x", "DATA_UPDATE/Sender/1"), a.got);
		assertEquals(List.of("DATA_UPDATE/SubSender/x", "DATA_UPDATE/String/null", "RULE_CHANGED/Sender/null",
				"DATA_UPDATE/Sender/1", "DATA_UPDATE/null/null"), b.got);
	}

	@Test
	public void registeringTwiceDeliversOnceAndUnregisterStopsAll() {
		NotificationManager.register(a, EnumSet.of(Event.DATA_UPDATE));
		NotificationManager.register(a, EnumSet.of(Event.DATA_UPDATE, Event.RULE_CHANGED));
		NotificationManager.post(Event.DATA_UPDATE, Sender.class, null);
		NotificationManager.post(Event.RULE_CHANGED, Sender.class, null);
		assertEquals(2, a.got.size());

		NotificationManager.unregister(a);
		NotificationManager.post(Event.DATA_UPDATE, Sender.class, null);
		assertEquals(2, a.got.size());
	}

	@Test
	public void aListenerRemovedByAnEarlierOneGetsNothing() {
		NotificationManager.register(new NotificationManager.EventListener() {
			@Override
			public void onEvent(Event event, Class<?> sender, Object data) {
				NotificationManager.unregister(this);
				NotificationManager.unregister(b);
			}
		}, EnumSet.of(Event.DATA_UPDATE));
		NotificationManager.register(b, EnumSet.of(Event.DATA_UPDATE));
		NotificationManager.post(Event.DATA_UPDATE, Sender.class, null);
		assertTrue(b.got.isEmpty());
	}

	@Test
	public void postsFromOtherThreadsArriveOnTheMainThread() throws Exception {
		NotificationManager.register(a, EnumSet.of(Event.DATA_SYNC_FINISH));
		Thread worker = new Thread(() -> NotificationManager.post(Event.DATA_SYNC_FINISH, Sender.class, "done"));
		worker.start();
		worker.join();
		assertTrue(a.got.isEmpty());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("DATA_SYNC_FINISH/Sender/done"), a.got);
		assertSame(Looper.getMainLooper().getThread(), a.thread);
	}
}
