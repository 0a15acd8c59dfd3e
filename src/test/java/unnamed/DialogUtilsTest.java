package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.ui.CCAFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The gates in front of the paid features: who passes, and that a refusal leads to the store with
 * the gate's origin key.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	public static class StoreActivity extends CCAFragmentActivity {
		final List<String> storesOpened = new ArrayList<>();

		@Override
		public void openStore(String origin) {
			storesOpened.add(origin);
		}
	}

	private StoreActivity activity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		DialogUtils.setDialogVisible(false);
	}

	private static AlertDialog shownDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void featuresPassForPremiumAndTrialOnlyAndRefusalOpensTheStore() {
		assertFalse(DialogUtils.checkFeature(activity, "COMMUNITY_BLACKLIST"));
		assertFalse(DialogUtils.checkFeature(activity, "ENHANCED_CALLER_ID"));
		assertEquals(Arrays.asList("COMMUNITY_BLACKLIST", "ENHANCED_CALLER_ID"), activity.storesOpened);

		// Enhanced caller ID bought alone opens that feature and no other.
		Option.IS_ENHANCED_CALLER_ID_ENABLED.set(true);
		assertTrue(DialogUtils.checkFeature(activity, "ENHANCED_CALLER_ID"));
		assertFalse(DialogUtils.checkFeature(activity, "COMMUNITY_BLACKLIST"));

		Option.IS_ENHANCED_CALLER_ID_ENABLED.set(false);
		Option.IS_TRIAL_ENABLED.set(true);
		assertTrue(DialogUtils.checkFeature(activity, "COMMUNITY_BLACKLIST"));
		Option.IS_TRIAL_ENABLED.set(false);
		Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		assertTrue(DialogUtils.checkFeature(activity, "COMMUNITY_BLACKLIST"));
		assertEquals(3, activity.storesOpened.size());
	}

	@Test
	public void aFullListIsRefusedUntilUpgradedAndTheDialogLeadsToTheStore() {
		for (int i = 0; i < Preferences.FREE_LIST_SIZE; i++) {
			BlacklistEntry2 rule = new BlacklistEntry2();
			rule.number = new TelephoneNumber("+1212555010" + i, "US");
			rule.listType = Constants.PermissionType.BLACK_LIST;
			assertTrue(rule.save());
		}
		assertTrue(DialogUtils.checkAllowedLimit(activity, "ALLOWED_LIST_FULL"));
		assertFalse(DialogUtils.checkBlockedLimit(activity, "BLOCKED_LIST_FULL"));
		// Nothing is opened before the user asks for it.
		assertEquals(Collections.emptyList(), activity.storesOpened);
		press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("BLOCKED_LIST_FULL"), activity.storesOpened);

		Option.IS_TRIAL_ENABLED.set(true);
		assertTrue(DialogUtils.checkBlockedLimit(activity, "BLOCKED_LIST_FULL"));
	}

	@Test
	public void theDefaultDialerQuestionIsNotAskedTwiceWhileOpenOrAnswered() {
		assertNotNull(DialogUtils.showDefaultDialerDialog(activity, null));
		assertNull(DialogUtils.showDefaultDialerDialog(activity, null));
		// Cancelling it lets it be asked again.
		press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog again = DialogUtils.showDefaultDialerDialog(activity, null);
		assertNotNull(again);
		// An answered question stays answered until the screen finds the app still not default.
		press(again, DialogInterface.BUTTON_POSITIVE);
		assertNull(DialogUtils.showDefaultDialerDialog(activity, null));
		DialogUtils.setDialogVisible(false);
		assertNotNull(DialogUtils.showDefaultDialerDialog(activity, null));
	}

	@Test
	public void aLookupNeedsACreditAndCancelOpensNoStore() {
		assertFalse(DialogUtils.checkCredits(activity, "LOOKUP_NO_CREDITS"));
		press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Collections.emptyList(), activity.storesOpened);

		assertFalse(DialogUtils.checkCredits(activity, "LOOKUP_NO_CREDITS"));
		press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("LOOKUP_NO_CREDITS"), activity.storesOpened);

		Option.INTERNAL_LOOKUPS_LEFT.set(1);
		assertTrue(DialogUtils.checkCredits(activity, "LOOKUP_NO_CREDITS"));
		// Premium without credits is still refused: lookups are bought separately.
		Option.INTERNAL_LOOKUPS_LEFT.set(0);
		Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		assertFalse(DialogUtils.checkCredits(activity, "LOOKUP_NO_CREDITS"));
	}
}
