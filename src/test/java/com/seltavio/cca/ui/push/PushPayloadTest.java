package com.seltavio.cca.ui.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.seltavio.cca.core.configuration.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import unnamed.AppContext;

@RunWith(RobolectricTestRunner.class)
public class PushPayloadTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		PushPayload.setPending(new HashMap<Integer, PushPayload>());
	}

	private static Bundle message(String type, String id, String content) {
		Bundle data = new Bundle();
		data.putString(PushPayload.KEY_TYPE, type);
		data.putString(PushPayload.KEY_ID, id);
		data.putString(PushPayload.KEY_CONTENT, content);
		return data;
	}

	@Test
	public void decodeNamesThePayloadOfEachTypeAndRefusesOthers() {
		assertTrue(PushPayload.decode(message("info", "1", "SETTINGS.*")) instanceof InfoRequest);
		assertTrue(PushPayload.decode(message("sync", "2", "x")) instanceof SyncDeviceRequest);
		assertTrue(PushPayload.decode(message("purchase_token", "3", "x")) instanceof SendPurchaseTokenRequest);
		assertTrue(PushPayload.decode(message("notification", "4", "{}")) instanceof PushNotification);
		assertNull(PushPayload.decode(message("reboot", "5", "x")));
		assertNull(PushPayload.decode(message("sync", "not a number", "x")));
	}

	@Test
	public void notificationStaysPendingUntilItsIntentIsHandled() {
		PushPayload payload = PushPayload.receive(RuntimeEnvironment.getApplication(),
				message("notification", "7", "{\"title\":\"Hello\",\"text\":\"News\"}"));
		assertFalse(payload.isFinished());
		assertEquals(payload, PushPayload.getPending().get(7));

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Intent other = new Intent().putExtra(PushNotification.EXTRA_PUSH_ID, 8);
		((PushNotification) payload).handleIntent(activity, other);
		assertFalse(payload.isFinished());

		Intent own = new Intent().putExtra(PushNotification.EXTRA_PUSH_ID, 7);
		((PushNotification) payload).handleIntent(activity, own);
		assertTrue(payload.isFinished());
		PushNotification.storeIntent(own);
		assertFalse(own.hasExtra(PushNotification.EXTRA_PUSH_ID));
	}

	@Test
	public void nothingRunsWhilePushMessagesAreOff() {
		Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS.set(false);
		assertNull(PushPayload.receive(RuntimeEnvironment.getApplication(), message("notification", "9", "{\"text\":\"x\"}")));
		assertTrue(PushPayload.getPending().isEmpty());
	}

	/** The messaging service's broadcast of a push message. */
	private static Intent push(String type, String id, String content) {
		return new Intent(PushReceiver.ACTION_RECEIVE).putExtras(message(type, id, content));
	}

	private static void runFor(long millis, BooleanSupplier until) throws InterruptedException {
		for (long end = System.nanoTime() + millis * 1000000L; System.nanoTime() < end && !until.getAsBoolean(); ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void requestsAreAnsweredOnceTheRegistrationGaveAToken() throws Exception {
		StubServer server = new StubServer(0);
		Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + server.start() + "/api/");
		try {
			Application app = RuntimeEnvironment.getApplication();
			app.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
			app.sendBroadcast(push("info", "1", "BUILD.MODEL"));
			runFor(500, () -> false);
			assertTrue(server.infoResponses.isEmpty());

			app.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION).putExtra(PushReceiver.EXTRA_REGISTRATION_ID, "token-1"));
			app.sendBroadcast(push("info", "2", "BUILD.MODEL,SETTINGS.GENERAL.ENABLE_CALL_CONTROL"));
			runFor(5000, () -> !server.infoResponses.isEmpty());
			assertEquals("token-1", server.infoResponses.get(0).get("token"));
			assertEquals(2, ((Map<?, ?>) server.infoResponses.get(0).get("values")).size());

			Preferences.Option.INTERNAL_LAST_SYNC_TIME.set(0L);
			app.sendBroadcast(push("sync", "3", "rules"));
			runFor(10000, () -> Preferences.Option.INTERNAL_LAST_SYNC_TIME.getLong() > 0);
			assertTrue(Preferences.Option.INTERNAL_LAST_SYNC_TIME.getLong() > 0);
			// An unpaid user has no purchase to send again.
			app.sendBroadcast(push("purchase_token", "4", "all"));
			runFor(500, () -> false);
			assertTrue(server.purchases.isEmpty());
		} finally {
			server.stop();
		}
	}
}
