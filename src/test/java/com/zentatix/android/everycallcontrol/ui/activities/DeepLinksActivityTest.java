package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.PurchaseRecord;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * J8: a web link to the app opens the main screen; a "purchase" link makes it open the plans.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinksActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = MainActivityTest.serve(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void purchaseLinkOpensMainAtThePlans() throws Exception {
		MainActivityTest.returningUser();
		// A plan bought earlier (recorded by the test), so the main screen opens without the wizard.
		PurchaseRecord.save(new PurchaseWrapper("subs", "{\"productId\":\"plan\",\"purchaseToken\":\"t1\",\"purchaseTime\":1}", ""));
		DeepLinksActivity other = Robolectric.buildActivity(DeepLinksActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/cca/ios/help"))).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1, Option.INTERNAL_DEEP_LINK.getInt());

		DeepLinksActivity link = Robolectric.buildActivity(DeepLinksActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/cca/android/purchase"))).setup().get();
		Intent main = shadowOf(link).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
		assertTrue(link.isFinishing());

		ActivityController<MainActivity> controller = MainActivityTest.openMainScreen(main);
		controller.pause().resume();
		assertTrue(MainActivityTest.shown(controller.get()) instanceof MySubscriptions);
		assertEquals(-1, Option.INTERNAL_DEEP_LINK.getInt());
	}
}
