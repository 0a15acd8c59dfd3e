package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.sys.permissions.Permission;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.promo.PromoActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.CCHDevicePromoFragment;
import com.zentatix.android.everycallcontrol.ui.customview.bottomappbar.TabIcon;
import com.zentatix.android.everycallcontrol.ui.fragments.ComplaintFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.CallFilterFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;
import com.zentatix.android.everycallcontrol.ui.fragments.recent.RecentCallLogFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.recent.RecentCallsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.recentActivity.RecentActivityFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.GeneralSettingsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.support.SupportFragment;
import com.zentatix.android.everycallcontrol.ui.activities.dialer.DialerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import com.seltavio.cca.core.stat.Analytics;
import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.DrawerItem;
import unnamed.EventReporter;
import unnamed.PromoType;

/**
 * Group A jobs of the main screen (J2–J7, J9–J12) and what it starts itself (dial pad J28, disconnect
 * check J52, purchase check J85, promo J86, ads J89, feedback J100), driven from MainActivity as the
 * system and the user drive it, with the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = serve(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the server stand-in (with the given data file, or its own) and points the app at it. */
	static StubServer serve(Path data) throws Exception {
		StubServer stub = data == null ? new StubServer(0) : new StubServer(0, data);
		Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + stub.start() + "/api/");
		return stub;
	}

	/** A user who gave the phone, contacts and overlay permissions and has been through the first run. */
	static void returningUser() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CRITICAL.getPermissions());
		ShadowSettings.setCanDrawOverlays(true);
		Option.INTERNAL_IS_FIRST_RUN.set(false);
	}

	/** Launches the main screen and goes through the setup wizard as the user does. */
	static ActivityController<MainActivity> openMainScreen(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		walkWizard(controller.get());
		return controller;
	}

	/** Next on each page; OK on each dialog the pages raise. */
	static void walkWizard(MainActivity main) {
		for (int i = 0; i < 20 && main.wizard.getVisibility() == View.VISIBLE; i++) {
			main.findViewById(R.id.first_start_wizard_next_btn).performClick();
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
			}
		}
		assertEquals(View.GONE, main.wizard.getVisibility());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Runs the main looper until the condition holds (background jobs answer from other threads). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the window's frames for a second: the drawer slides as it is drawn. */
	private static void animate(MainActivity main) {
		View window = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			window.draw(canvas);
		}
	}

	static Fragment shown(MainActivity main) {
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The next service intent started for CCAService with the category, or null. */
	private static Intent nextServiceStart(String category) {
		for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
			if (CCAService.class.getName().equals(i.getComponent().getClassName()) && i.hasCategory(category)) {
				return i;
			}
		}
		return null;
	}

	/** A Play Store app that opens market links. */
	private static void installPlayStore() {
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, launcher);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, market);
	}

	@Test
	public void firstStartShowsTheWizardThenTheMainScreen() {
		shadowOf(app()).grantPermissions(Permission.GROUP_CRITICAL.getPermissions());
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(View.VISIBLE, main.wizard.getVisibility());
		assertEquals(CCAService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(Preferences.isOnboarding());

		walkWizard(main);

		assertFalse(Preferences.isOnboarding());
		assertTrue(shown(main) instanceof RecentCallsFragment);
		assertNotNull(nextServiceStart(CCAService.CATEGORY_START));
	}

	@Test
	public void spamRoleAndOverlayResultsMoveTheWizardOn() {
		shadowOf(app()).grantPermissions(Permission.GROUP_CRITICAL.getPermissions());
		shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(settings);
		IntentFilter overlay = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		overlay.addCategory(Intent.CATEGORY_DEFAULT);
		overlay.addDataScheme("package");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(settings, overlay);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

		// Next up to the permission page, which asks for the call-screening role.
		Intent roleRequest = null;
		for (int i = 0; i < 10 && roleRequest == null; i++) {
			main.findViewById(R.id.first_start_wizard_next_btn).performClick();
			idle();
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			roleRequest = started == null ? null : started.intent;
		}
		assertNotNull(roleRequest);
		shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
		shadowOf(main).receiveResult(roleRequest, android.app.Activity.RESULT_OK, null);
		idle();

		// The role granted moves the wizard on; the last page asks for drawing over other apps.
		Intent overlayRequest = null;
		for (int i = 0; i < 10 && overlayRequest == null; i++) {
			main.findViewById(R.id.first_start_wizard_next_btn).performClick();
			idle();
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			if (started != null) {
				assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
				overlayRequest = started.intent;
			}
		}
		assertNotNull(overlayRequest);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(main).receiveResult(overlayRequest, android.app.Activity.RESULT_OK, null);

		assertTrue(Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean());
		assertEquals(View.GONE, main.wizard.getVisibility());
		assertTrue(shown(main) instanceof RecentCallsFragment);
	}

	@Test
	public void tabsShowTheirScreensAndTheLastTabComesBack() {
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		assertTrue(shown(main) instanceof RecentCallsFragment);

		main.bottomNavBar.tabLayout.getTabAt(4).view.performClick();
		assertTrue(shown(main) instanceof GeneralSettingsFragment);
		main.bottomNavBar.tabLayout.getTabAt(3).view.performClick();
		assertTrue(shown(main) instanceof CallFilterFragment);
		controller.pause().stop().destroy();

		assertTrue(shown(openMainScreen(new Intent(Intent.ACTION_MAIN)).get()) instanceof CallFilterFragment);
	}

	@Test
	public void fabDialsOnRecentsAndOpensTheRuleMenuElsewhere() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(app()).clearNextStartedActivities();

		main.bottomNavBar.fab.performClick();
		assertEquals(DialerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		main.bottomNavBar.tabLayout.getTabAt(3).view.performClick();
		idle();
		main.bottomNavBar.fab.performClick();
		assertTrue(main.bottomNavBar.isExpanded());
		assertNull(shadowOf(app()).getNextStartedActivity());
		main.bottomNavBar.fab.performClick();
		assertFalse(main.bottomNavBar.isExpanded());
	}

	@Test
	public void menuKeyOpensTheDrawerWhoseRowsAct() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		animate(main);
		assertTrue(main.drawerLayout.isDrawerVisible(main.leftDrawer));

		RecyclerView rows = main.drawerRecycler;
		rows.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 10000);
		shadowOf(app()).clearNextStartedActivities();
		rows.findViewHolderForAdapterPosition(DrawerItem.RATE_US.ordinal()).itemView.performClick();
		idle();
		assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
		animate(main);
		assertFalse(main.drawerLayout.isDrawerVisible(main.leftDrawer));

		rows.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 10000);
		rows.findViewHolderForAdapterPosition(DrawerItem.MORE_REPORT_SPAM.ordinal()).itemView.performClick();
		assertTrue(shown(main) instanceof ComplaintFragment);
	}

	@Test
	public void cchRowOpensThePromoPageWithNothingOverIt() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		animate(main);
		RecyclerView rows = main.drawerRecycler;
		rows.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 10000);
		rows.findViewHolderForAdapterPosition(DrawerItem.MORE_CCH_PROMO.ordinal()).itemView.performClick();
		assertTrue(shown(main) instanceof CCHDevicePromoFragment);
		animate(main);

		// The page hides the bottom bar; the folded "+" sheet stays below the window.
		assertFalse(main.bottomNavBar.isVisible());
		assertTrue(main.findViewById(R.id.bottomDialog).getY() >= main.getWindow().getDecorView().getHeight());
	}

	@Test
	public void intentsFromNotificationsAndLinksOpenTheirScreens() {
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();

		controller.newIntent(new Intent(main, MainActivity.class).addCategory(CCAService.CATEGORY_SUPPORT));
		assertTrue(shown(main) instanceof SupportFragment);
		controller.newIntent(new Intent(main, MainActivity.class).addCategory(CCAService.CATEGORY_PURCHASES));
		assertTrue(shown(main) instanceof MySubscriptions);
		controller.newIntent(new Intent(main, MainActivity.class).addCategory(CCAService.CATEGORY_SUPPORT));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://purchases")));
		assertTrue(shown(main) instanceof MySubscriptions);

		// A VIEW launch starts the main screen again as MAIN and closes.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://purchases"));
		MainActivity viewed = Robolectric.buildActivity(MainActivity.class, view).create().get();
		Intent relaunch = shadowOf(viewed).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
		assertEquals(view.getData(), relaunch.getData());
		assertTrue(viewed.isFinishing());
	}

	@Test
	public void widgetActionOpensItsScreenAndBackClosesTheApp() {
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		Option.INTERNAL_WIDGET_ACTION.set(4);
		controller.pause().resume();
		MainActivity main = controller.get();
		assertTrue(shown(main) instanceof ComplaintFragment);

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backInLegacyModeClosesTheApp() {
		returningUser();
		Option.GENERAL_USE_LEGACY_MODE.set(true);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		assertTrue(shown(main) instanceof RecentActivityFragment);

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void refusedMandatoryUpdateTurnsCallControlOff() throws Exception {
		server.stop();
		Path data = Files.createTempFile("stubserver", ".json");
		String json = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8");
		Files.write(data, json.replaceFirst("\"min_version_code\"\\s*:\\s*0", "\"min_version_code\": 2147483647").getBytes("UTF-8"));
		server = serve(data);
		returningUser();
		Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		controller.pause().resume();
		waitFor(Preferences::isUpdateMandatory);

		controller.pause().resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		shadowOf(app()).clearStartedServices();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertFalse(Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean());
		assertNotNull(nextServiceStart(CCAService.CATEGORY_STOP));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void reviewPromptAfterTheFirstBlockedCallOpensTheStoreOnce() {
		installPlayStore();
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		new EventReporter().report(Analytics.Event.BLOCKED_CALL, null);
		controller.pause().resume();
		idle();

		MainActivity.PromptDialog prompt = (MainActivity.PromptDialog) main.getSupportFragmentManager().findFragmentByTag("prompt");
		shadowOf(app()).clearNextStartedActivities();
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.zentatix.android.everycallcontrol", shadowOf(app()).getNextStartedActivity().getDataString());

		controller.pause().resume();
		idle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("prompt"));
	}

	@Test
	public void advertisingIdCheckStoresTheDeviceId() throws Exception {
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		controller.pause().resume();
		Option.INTERNAL_ADVERTISING_ID.set("");
		Option.INTERNAL_NEED_USE_ADVERTISING_ID.set(false);

		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.seltavio.cch.intent.INTENT_ACTION_CHECK_ADV_ID"));

		waitFor(() -> !Option.INTERNAL_ADVERTISING_ID.getString().isEmpty());
		assertTrue(Option.INTERNAL_NEED_USE_ADVERTISING_ID.getBoolean());
	}

	/** The next activity started for the class, or null. */
	private static Intent nextStart(Class<?> screen) {
		for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
			if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void dialPadFromTheFabCallsTheTypedNumber() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(app()).clearNextStartedActivities();
		main.bottomNavBar.fab.performClick();
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, nextStart(DialerActivity.class)).setup().get();
		idle();
		for (int key : new int[] {R.id.dialpad_key_2, R.id.dialpad_key_1, R.id.dialpad_key_2}) {
			dialer.findViewById(key).performClick();
		}
		dialer.findViewById(R.id.dialpad_call).performClick();
		assertEquals("tel:212", shadowOf(app().getSystemService(TelecomManager.class)).getLastOutgoingCall().address.toString());
	}

	@Test
	public void disconnectCheckAfterAnOsUpdateDecidesTheHangUpModeAndTheWarningBar() {
		returningUser();
		Option.INTERNAL_OS_VERSION.set("an older build");
		BlockMode.setPrimary(BlockMode.PICKUP_HANGUP);
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		assertTrue(Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean());
		assertEquals(android.os.Build.VERSION.INCREMENTAL, Option.INTERNAL_OS_VERSION.getString());
		assertEquals(BlockMode.PICKUP_HANGUP, BlockMode.getPrimary());
		assertEquals(View.GONE, controller.get().findViewById(R.id.topWarning).getVisibility());

		// Without a working disconnect, hanging up falls back to voicemail under a warning bar.
		Option.INTERNAL_IS_DISCONNECT_AVAILABLE.set(false);
		controller.pause().resume();
		idle();
		assertEquals(BlockMode.VOICE_MAIL, BlockMode.getPrimary());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.topWarning).getVisibility());
	}

	@Test
	public void purchaseCheckTakesBackAPremiumTheStoreDoesNotKnow() throws Exception {
		returningUser();
		Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		waitFor(() -> !Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && main.adView != null);
	}

	@Test
	public void duePromoOffersTheLimitedPlanOnceAndItsUpgradeOpensTheMainScreen() {
		returningUser();
		Option.INTERNAL_SHOW_PROMO_POPUP_TIME.set(System.currentTimeMillis() - 1000);
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		Intent promo = nextStart(PromoActivity.class);
		assertEquals(PromoType.LIMITED.name(), promo.getStringExtra(PromoActivity.TYPE_EXTRA));
		controller.pause().resume();
		assertNull(nextStart(PromoActivity.class));

		PromoActivity screen = Robolectric.buildActivity(PromoActivity.class, promo).setup().get();
		idle();
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.btnUpgrade).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(nextStart(MainActivity.class).hasCategory(CCAService.INTENT_CATEGORY));
	}

	@Test
	public void bannerAdIsAskedForWhileAdsAreOnAndHiddenWithoutFill() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		idle();
		assertNotNull(main.findViewById(R.id.main_adview));
		assertEquals(View.GONE, main.findViewById(R.id.banner_place).getVisibility());
	}

	@Test
	public void needsWorkOnTheReviewPromptSendsTheFeedbackToTheServer() throws Exception {
		installPlayStore();
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		new EventReporter().report(Analytics.Event.BLOCKED_CALL, null);
		controller.pause().resume();
		idle();
		MainActivity.PromptDialog prompt = (MainActivity.PromptDialog) controller.get().getSupportFragmentManager().findFragmentByTag("prompt");
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) feedback.findViewById(R.id.user_feedback)).setText("  More languages please ");
		feedback.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> server.feedback.contains("More languages please"));
	}

	@Test
	public void aTappedBlockedCallNotificationOpensRecentsAtTheBlockedCalls() {
		returningUser();
		Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
		Option.BLOCKING_PRIVATE_CALLS.set(true);
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		controller.pause().stop();
		// A private call, as the phone state reports it, is blocked and notified
		CallService.screen(app(), new Call("", "", true), null, false);
		Robolectric.buildService(CCAService.class, nextServiceStart(CCAService.CATEGORY_BLOCKED)).create().startCommand(0, 1);
		android.app.NotificationManager notifications = app().getSystemService(android.app.NotificationManager.class);
		Intent tap = shadowOf(shadowOf(notifications).getNotification(AppContext.CallControl.NOTIFICATION_BLOCKED_ID).contentIntent).getSavedIntent();

		controller.restart();
		controller.newIntent(tap);
		controller.resume();
		MainActivity main = controller.get();
		assertTrue(((TabIcon) main.bottomNavBar.findViewById(R.id.imgIco)).badge);
		assertEquals(1, ((RecentCallsFragment) shown(main)).viewPager.getCurrentItem());
		// The Blocked page, loaded before the call, lists it now
		assertEquals(1, ((RecentCallLogFragment) shown(main).getChildFragmentManager().findFragmentByTag("f1")).callLogAdapter.getItemCount());
		assertNull(shadowOf(notifications).getNotification(AppContext.CallControl.NOTIFICATION_BLOCKED_ID));
	}

	@Test
	public void aBlockedCallSinceTheLastVisitOpensRecentsAtTheBlockedCalls() {
		returningUser();
		Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
		Option.BLOCKING_PRIVATE_CALLS.set(true);
		CallService.screen(app(), new Call("", "", true), null, false);

		RecentCallsFragment recents = (RecentCallsFragment) shown(openMainScreen(new Intent(Intent.ACTION_MAIN)).get());
		assertEquals(1, recents.viewPager.getCurrentItem());
		assertEquals(1, ((RecentCallLogFragment) recents.getChildFragmentManager().findFragmentByTag("f1")).callLogAdapter.getItemCount());
	}

	@Test
	public void theBlockedCallsPageListsOnlyBlockedCallsAfterTheScreenIsRecreated() {
		returningUser();
		Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
		Option.BLOCKING_PRIVATE_CALLS.set(true);
		CallService.screen(app(), new Call("", "", true), null, false);
		CallLogEntry answered = new CallLogEntry();
		answered.number = AppContext.numberParser.parse("+12125550101");
		answered.date = System.currentTimeMillis() - 60000L;
		answered.type = CallLog.Calls.INCOMING_TYPE;
		answered.reason = PhoneNumberFilter.Reason.NONE;
		answered.contentTypes = EnumSet.of(Constants.ContentType.CALL);
		answered.save();

		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		RecentCallsFragment recents = (RecentCallsFragment) shown(controller.get());
		assertEquals(1, ((RecentCallLogFragment) recents.getChildFragmentManager().findFragmentByTag("f1")).callLogAdapter.getItemCount());

		controller.recreate();
		recents = (RecentCallsFragment) shown(controller.get());
		assertEquals(1, ((RecentCallLogFragment) recents.getChildFragmentManager().findFragmentByTag("f1")).callLogAdapter.getItemCount());
	}
}
