package com.seltavio.cca.ui.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seltavio.cca.core.configuration.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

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
}
