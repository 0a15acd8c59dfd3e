package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.openMainScreen;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.returningUser;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.serve;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.sys.permissions.Permission;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.DatashareAccessFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The Settings tab and the screens its rows open (J49, J68-J74, J76, J77), as the user taps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTabTest {
	private StubServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = serve(null);
		returningUser();
		controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		main = controller.get();
		main.bottomNavBar.tabLayout.getTabAt(4).view.performClick();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The row at the position of the settings list on screen. */
	private View row(int position) {
		RecyclerView list = shown(main).getView().findViewById(R.id.rvCallBlocking);
		if (list == null) list = shown(main).getView().findViewById(R.id.rvGeneralSettings);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		idle();
	}

	@Test
	public void callControlSwitchIsStoredAndTurnedOffWithoutPhonePermission() {
		main.findViewById(R.id.swEnableCallcontroll).performClick();
		assertFalse(Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean());
		main.findViewById(R.id.swEnableCallcontroll).performClick();
		assertTrue(Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean());

		// The user took the permissions back in the system settings.
		shadowOf(main.getApplication()).denyPermissions(Permission.GROUP_CRITICAL.getPermissions());
		controller.pause().resume();
		idle();
		assertFalse(((Switch) main.findViewById(R.id.swEnableCallcontroll)).isChecked());
		assertFalse(Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean());
	}

	@Test
	public void defaultDialerRowAsksTheSystemForTheDialerRole() {
		main.findViewById(R.id.generalSettingsDefaultDialer).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
		assertEquals(RoleManager.ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
	}

	@Test
	public void batteryCardAsksForTheExemptionOrGoesAwayForGood() {
		View card = main.findViewById(R.id.settings_battery_layout);
		assertEquals(View.VISIBLE, card.getVisibility());
		main.findViewById(R.id.settings_battery_disable).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		assertEquals("package:" + main.getPackageName(), request.getDataString());

		main.findViewById(R.id.settings_battery_do_not_show).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.GONE, card.getVisibility());
		assertTrue(Option.INTERNAL_DO_NOT_SHOW_BATTERY_OPTIMIZATION_DIALOG.getBoolean());
	}

	@Test
	public void thirdPartyAppsListOffersTheMessagingAppFromTheStore() {
		main.findViewById(R.id.generalSettingsThirdPartyApp).performClick();
		idle();
		DatashareAccessFragment list = (DatashareAccessFragment) shown(main);
		list.getListView().getChildAt(0).performClick();
		assertEquals("market://details?id=com.moez.QKSMS", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void blockingModesStoreTheCheckedModes() {
		tapRow(1);
		main.findViewById(R.id.rbIgnore).performClick();
		assertEquals(Constants.BlockMode.IGNORE, Constants.BlockMode.getPrimary());
		main.findViewById(R.id.rbPickupHangup).performClick();
		assertEquals(Constants.BlockMode.PICKUP_HANGUP, Constants.BlockMode.getPrimary());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		main.findViewById(R.id.rbAllow).performClick();
		assertEquals(Constants.BlockingPriority.ALLOW_LIST, Constants.BlockingPriority.getCurrent());
	}

	/** Leaves the settings screen on top and opens the row's screen again, as the user does. */
	private void reopen(int position) {
		main.onBackPressed();
		idle();
		tapRow(position);
	}

	@Test
	public void callBlockingSwitchesStoreTheirSettingsAndTheCommunityListNeedsPremium() {
		tapRow(0);
		tapRow(3);
		assertTrue(Option.BLOCKING_PRIVATE_CALLS.getBoolean());

		tapRow(0);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("purchase_dlg"));
		assertFalse(Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean());

		reopen(0);
		Option.IS_PREMIUM_SERVICE_ENABLED.set(true); // paid, as only a test may make it
		row(0).performClick();
		assertTrue(Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean());
	}

	@Test
	public void similarNumberBlockingTakesATypedNumber() {
		tapRow(0);
		tapRow(2);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0)).setText("+12125550143");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(Preferences.SixDigitBlock.getInstance().matches(new TelephoneNumber("+12125550199", "US")));
		assertEquals(main.getString(R.string.block_similar, "+1212555*"), ((TextView) row(2).findViewById(R.id.txtMsg)).getText().toString());
	}

	@Test
	public void enhancedCallerIdNeedsPremium() {
		tapRow(2);
		tapRow(1);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("purchase_dlg"));
		assertFalse(Option.GENERAL_USE_ENHANCED_CALLERID.getBoolean());

		reopen(2);
		Option.IS_PREMIUM_SERVICE_ENABLED.set(true); // paid, as only a test may make it
		row(1).performClick();
		assertTrue(Option.GENERAL_USE_ENHANCED_CALLERID.getBoolean());
	}

	@Test
	public void notificationSwitchesAreStored() {
		tapRow(4);
		tapRow(1);
		assertFalse(Option.GENERAL_NOTIFY_BLOCKED.getBoolean());
		tapRow(3);
		assertFalse(Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS.getBoolean());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void darkAppearanceIsStoredAndApplied() {
		tapRow(5);
		main.findViewById(R.id.rbThemeDark).performClick();
		idle();
		assertEquals(1, Option.INTERNAL_APPEARANCE_THEME_MODE.getInt());
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}
}
