package com.seltavio.cca.receivers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The activity in front as the app's activities register, finish and the screen locks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockReceiverTest {

	@Test
	public void theLastLiveActivityIsInFrontUnlessTheScreenIsLocked() {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenLockReceiver.register(first);
		ScreenLockReceiver.register(second);
		assertSame(second, ScreenLockReceiver.getCurrentActivity());

		second.finish();
		assertSame(first, ScreenLockReceiver.getCurrentActivity());

		ScreenLockReceiver receiver = new ScreenLockReceiver();
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(ScreenLockReceiver.getCurrentActivity());
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_USER_PRESENT));
		assertSame(first, ScreenLockReceiver.getCurrentActivity());

		ScreenLockReceiver.unregister(first);
		ScreenLockReceiver.unregister(second);
		assertNull(ScreenLockReceiver.getCurrentActivity());
	}
}
