package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The premium, trial and ads state that PurchaseManager keeps: the store stand-in leaves the user
 * unpaid; a paid state exists only where a test hands the manager owned purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
	private final List<NotificationManager.Event> events = new ArrayList<>();
	private final NotificationManager.EventListener listener = (event, sender, data) -> events.add(event);

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		new CcaDatabase(app);
		NotificationManager.register(listener, EnumSet.of(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE));
	}

	@After
	public void tearDown() {
		NotificationManager.unregister(listener);
	}

	private static Purchase owned(String sku) throws JSONException {
		return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,"
				+ "\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":true}", "signature");
	}

	private static void restore() {
		new PurchaseManager().release();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void restoreFromTheStoreStandInLeavesTheUserUnpaid() {
		// a premium flag without a purchase or a trial does not survive the check
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		Preferences.Option.IS_TRIAL_ENABLED.set(false);
		Preferences.Option.INTERNAL_IS_ADS_ALLOWED.set(false);

		restore();

		assertEquals(Collections.singletonList(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE), events);
		assertFalse(Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean());
		assertFalse(Preferences.isPremiumPurchased());
		assertTrue(Preferences.Option.INTERNAL_IS_ADS_ALLOWED.getBoolean());
		assertTrue(AppContext.isAdsEnabled());
	}

	@Test
	public void aRunningTrialKeepsPremiumWithoutAPurchase() {
		Preferences.Option.IS_TRIAL_ENABLED.set(true);
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);

		restore();

		assertTrue(Preferences.Option.IS_TRIAL_ENABLED.getBoolean());
		assertTrue(Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean());
		assertFalse(Preferences.isPremiumPurchased());
	}

	@Test
	public void aPremiumPurchaseEndsTheTrialAndTheAds() throws JSONException {
		Preferences.Option.IS_TRIAL_ENABLED.set(true);
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);

		PurchaseManager.updateState(Collections.singletonList(owned("callcontrol.all.managed.pro_lifetime")));

		assertTrue(Preferences.isPremiumPurchased());
		assertFalse(AppContext.isAdsEnabled());

		// the subscription lapsed: the store lists it no more
		PurchaseManager.updateState(Collections.<Purchase>emptyList());
		assertFalse(Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean());
		assertTrue(AppContext.isAdsEnabled());
	}

	@Test
	public void creditPacksAndNoAdsGiveNoPremium() throws JSONException {
		PurchaseManager.updateState(Arrays.asList(owned("callcontrol.all.consumable.15credits"),
				owned("callcontrol.all.managed.no_ads")));

		assertFalse(Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean());
		assertFalse(Preferences.Option.INTERNAL_IS_ADS_ALLOWED.getBoolean());
		assertFalse(AppContext.isAdsEnabled());
	}
}
