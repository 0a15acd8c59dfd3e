package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.seltavio.cca.core.configuration.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the launcher icon opens the splash screen, which switches legacy mode off and hands over to
 * the main screen with the launch data only.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launchOpensMainWithTheLaunchDataOnly() {
		Preferences.reset();
		Preferences.Option.GENERAL_USE_LEGACY_MODE.set(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setData(Uri.parse("callcontrol://purchases")).putExtra("origin", "icon");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(launch.getData(), next.getData());
		assertNull(next.getExtras());
		assertFalse(Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean());
		assertTrue(splash.isFinishing());
	}
}
