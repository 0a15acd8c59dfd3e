package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.openMainScreen;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.returningUser;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.serve;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.shown;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar.NavBarBtn;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactTNFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DialerFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.FavoritesFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.RecentCallInfoFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.recent.RecentCallsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.recentActivity.RecentActivityFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.EnumSet;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;
import unnamed.ContactListAdapter;
import unnamed.ContactLookup;
import unnamed.EventReporter;
import unnamed.ReportRequest;

/**
 * Recents, call details, contacts, favourites, the DIAL-opened dialer, the Activity tab, the community
 * stats card and the analytics that count the calls (J7, J13-J21, J23-J26, J30, J102, J122), driven
 * from the main screen as the user drives it, with calls logged by the app and contacts in the phone's
 * contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecentsAndContactsTest {
	private StubServer server;
	private PhoneContacts contacts;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = serve(null);
		returningUser();
		contacts = PhoneContacts.install();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static CallLogEntry call(String number, long minutesAgo, int type, boolean blocked) {
		CallLogEntry entry = new CallLogEntry();
		entry.number = new TelephoneNumber(number, "US");
		entry.date = System.currentTimeMillis() - minutesAgo * 60000;
		entry.type = type;
		entry.blocked = blocked;
		entry.reason = blocked ? PhoneNumberFilter.Reason.BLACK_LIST : PhoneNumberFilter.Reason.NONE;
		entry.duration = 65;
		entry.save();
		return entry;
	}

	/** Calls from two numbers, the newest blocked: the Recents rows are 0199, 0101, 0101. */
	private static MainActivity mainWithCalls() {
		call("+12125550101", 60, CallLog.Calls.INCOMING_TYPE, false);
		call("+12125550101", 10, CallLog.Calls.OUTGOING_TYPE, false);
		call("+13125550199", 1, CallLog.Calls.INCOMING_TYPE, true);
		return openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** Taps the row of the Recents page; the details screen opens. */
	private static RecentCallInfoFragment openDetails(MainActivity main, int row) {
		RecyclerView list = main.findViewById(R.id.call_log);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		return (RecentCallInfoFragment) shown(main);
	}

	private static AlertDialog latestDialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static BlacklistEntry2 ruleOf(String number) {
		return new BlacklistEntry2().setNumber(new TelephoneNumber(number, "US"));
	}

	private static void grantContacts() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CONTACTS.getPermissions());
	}

	@Test
	public void aRecentCallOpensItsDetailsWithTheNumbersCallHistory() {
		CallLogEntry longer = call("+12125550101", 20, CallLog.Calls.INCOMING_TYPE, false);
		longer.duration = 754;
		longer.save();
		call("+12125550101", 30, CallLog.Calls.MISSED_TYPE, false);
		CallLogEntry mobile = call("+14155550123", 5, CallLog.Calls.MISSED_TYPE, false);
		mobile.phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		mobile.save();
		MainActivity main = mainWithCalls();
		// A number with a phone type shows it under the number, whatever the type of the call
		TextView numberType = openDetails(main, 1).getView().findViewById(R.id.number_type);
		assertEquals("Mobile", numberType.getText().toString());
		main.onBackPressed();
		idle();

		View details = openDetails(main, 2).getView();
		assertEquals("(212) 555-0101", ((TextView) details.findViewById(R.id.name)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.blocked_reason).getVisibility());
		// Nobody's contact and no phone type: no label
		assertEquals("", ((TextView) details.findViewById(R.id.number_type)).getText().toString());

		details.findViewById(R.id.call_history).performClick();
		ViewGroup history = latestDialog().findViewById(R.id.content_container);
		assertEquals(7, history.getChildCount()); // four calls and the dividers between them
		String[][] rows = {{main.getString(R.string.call_outgoing), "01:05"}, {main.getString(R.string.call_incoming), "12:34"},
				{main.getString(R.string.call_missed), "00:00"}, {main.getString(R.string.call_incoming), "01:05"}};
		for (int i = 0; i < rows.length; i++) {
			View row = history.getChildAt(2 * i);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.call_type)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.duration)).getText().toString());
		}
	}

	@Test
	public void blockAndAllowFromTheDetailsSaveRulesButNotForAPrivateNumber() {
		call("-2", 120, CallLog.Calls.INCOMING_TYPE, false);
		MainActivity main = mainWithCalls();
		openDetails(main, 0).getView().findViewById(R.id.block_caller).performClick();
		assertEquals(Constants.PermissionType.BLACK_LIST, ruleOf("+13125550199").listType);
		assertTrue(shown(main) instanceof ContactTNFragment);

		main.onBackPressed();
		main.onBackPressed();
		idle();
		openDetails(main, 1).getView().findViewById(R.id.allow_number).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Constants.PermissionType.WHITE_LIST, ruleOf("+12125550101").listType);

		main.onBackPressed();
		idle();
		openDetails(main, 3).getView().findViewById(R.id.block_caller).performClick();
		assertEquals(main.getString(R.string.msg_sorry_no_number), ShadowToast.getTextOfLatestToast());
		assertEquals(2, new BlacklistEntry2().queryAll().getCount());
	}

	@Test
	public void aMissedCallWithoutANumberIsListedAsPrivateOrUnknown() {
		Robolectric.buildService(CCAService.class, new Intent(RuntimeEnvironment.getApplication(), CCAService.class)
				.addCategory(CCAService.CATEGORY_START)).create().startCommand(0, 1);
		ringAndHangUp("-1");
		ringAndHangUp("");
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		RecyclerView list = main.findViewById(R.id.call_log);
		String[] words = {main.getString(R.string.number_private), main.getString(R.string.number_unknown)};
		for (int row = 0; row < words.length; row++) {
			View item = list.findViewHolderForAdapterPosition(row).itemView;
			assertEquals(words[row], ((TextView) item.findViewById(R.id.call_log_name)).getText().toString());
		}
	}

	/** The phone rings with a call from the number and goes idle, as the phone-state broadcast tells. */
	private static void ringAndHangUp(String number) {
		for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
			idle();
		}
	}

	private static PhoneNumberFilter.Reason loggedReason(String number) {
		CallLogEntry entry = logged(number);
		return entry.blocked ? entry.reason : null;
	}

	private static CallLogEntry logged(String number) {
		Cursor log = new CallLogEntry().queryAll();
		try {
			while (log.moveToNext()) {
				CallLogEntry entry = new CallLogEntry().fromCursor(log);
				if (entry.number.toString().equals(number)) return entry;
			}
			throw new AssertionError("no call from " + number + " logged");
		} finally {
			log.close();
		}
	}

	private static boolean textBlocked(String number) {
		return PhoneNumberFilter.resolve(AppContext.numberParser.parse(number), Constants.ContentType.SMS).isBlocked();
	}

	@Test
	public void aContactsSwitchesDecideWhetherItsCallsAndTextsAreBlocked() throws Exception {
		grantContacts();
		long ann = contacts.add("Ann Smith", "+12125550101", "+12125550111");
		long bob = contacts.add("Bob Jones", "+12125550102");
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		waitFor(() -> new ContactLookup().load(String.valueOf(bob)).id == bob);

		// Ann's messages alone are blocked, Bob's calls alone
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://contact/" + ann)));
		ContactFragment contact = (ContactFragment) shown(main);
		assertEquals(3, contact.phonesList.getChildCount()); // two numbers and the divider
		((CompoundButton) main.findViewById(R.id.switchNoMessages)).performClick();
		main.onBackPressed();
		idle();
		ContactLookup saved = new ContactLookup().load(String.valueOf(ann));
		assertEquals(Constants.PermissionType.BLACK_LIST, saved.listType);
		assertEquals(EnumSet.of(Constants.ContentType.SMS, Constants.ContentType.MMS), saved.channels);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://contact/" + bob)));
		assertTrue(shown(main) instanceof ContactFragment);
		((CompoundButton) main.findViewById(R.id.switchNoCall)).performClick();
		main.onBackPressed();
		idle();

		Robolectric.buildService(CCAService.class, new Intent(main, CCAService.class).addCategory(CCAService.CATEGORY_START)).create().startCommand(0, 1);
		for (String number : new String[]{"+12125550111", "+12125550102", "+12125550177"}) {
			ringAndHangUp(number);
		}
		assertNull(loggedReason("+12125550111"));
		assertEquals(PhoneNumberFilter.Reason.BLACK_LIST, loggedReason("+12125550102"));
		assertNull(loggedReason("+12125550177"));
		// A contact's calls are logged under the contact, with the number's phone type; a stranger's under the number
		assertEquals("Ann Smith", logged("+12125550111").name);
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, logged("+12125550102").phoneType);
		assertNull(logged("+12125550177").name);
		assertTrue(textBlocked("+12125550111"));
		assertFalse(textBlocked("+12125550102"));
		assertFalse(textBlocked("+12125550177"));

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://contact/" + ann)));
		((ContactFragment) shown(main)).phonesList.getChildAt(2).performClick();
		assertTrue(shown(main) instanceof ContactTNFragment);
	}

	@Test
	public void theDialerBlocksATypedNumberAndSaysWhenThereIsNoVoicemail() {
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550177")));
		BaseFragment dialer = (BaseFragment) shown(main);
		assertTrue(dialer instanceof DialerFragment);

		dialer.getNavBar().getButton(NavBarBtn.BTN_BLOCK).performClick();
		AlertDialog confirm = latestDialog();
		CompoundButton dontShowAgain = (CompoundButton) confirm.getWindow().getDecorView().findViewWithTag("dialog_cb");
		assertEquals(View.VISIBLE, dontShowAgain.getVisibility());
		dontShowAgain.performClick();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, new BlacklistEntry2().queryList(Constants.PermissionType.BLACK_LIST).getCount());
		assertTrue(Option.INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW.getBoolean());

		main.findViewById(R.id.btn_1).performLongClick();
		assertEquals(main.getString(R.string.error_voicemail_not_ready), ((TextView) latestDialog().findViewById(R.id.dialog_msg)).getText().toString());
	}

	@Test
	public void favouritesFromTheDialerAddEachPickedContactOnce() {
		grantContacts();
		long ann = contacts.add("Ann Smith", "+12125550101", "+12125550111");
		long bob = contacts.add("Bob Jones", "+12125550102");
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550177")));
		((BaseFragment) shown(main)).getNavBar().getButton(NavBarBtn.BTN_FAVORITE).performClick();
		FavoritesFragment favourites = (FavoritesFragment) shown(main);

		for (long picked : new long[]{ann, bob, ann}) {
			favourites.getNavBar().getButton(NavBarBtn.BTN_PLUS).performClick();
			idle();
			ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
			shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + picked)));
			idle();
		}
		assertEquals(2, favourites.getListView().getCount());
		assertEquals(View.GONE, favourites.getView().findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void savingAFavouritesNumberWithNoneChosenKeepsItUnchosen() {
		grantContacts();
		long ann = contacts.add("Ann Smith", "+12125550101", "+12125550111");
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550177")));
		((BaseFragment) shown(main)).getNavBar().getButton(NavBarBtn.BTN_FAVORITE).performClick();
		FavoritesFragment favourites = (FavoritesFragment) shown(main);
		favourites.getNavBar().getButton(NavBarBtn.BTN_PLUS).performClick();
		idle();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + ann)));
		idle();

		// Ann has two numbers and none is chosen yet: the change dialog opens with no row checked
		favourites.getListView().getChildAt(0).performLongClick();
		AlertDialog change = latestDialog();
		assertEquals(2, change.getListView().getCount());
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shown(main) instanceof FavoritesFragment);
		assertEquals(1, favourites.getListView().getCount());
	}

	@Test
	public void theTabStripsStayAboveTheirPages() {
		MainActivity main = mainWithCalls();
		assertStripAbovePages(main.findViewById(R.id.tabLayout), main.findViewById(R.id.viewPager));
		main.bottomNavBar.tabLayout.getTabAt(1).view.performClick();
		idle();
		assertStripAbovePages(main.findViewById(R.id.tabHost), main.findViewById(R.id.recentActivityViewPager));
	}

	private static void assertStripAbovePages(TabLayout strip, View pages) {
		int[] stripAt = new int[2];
		int[] pagesAt = new int[2];
		strip.getLocationInWindow(stripAt);
		pages.getLocationInWindow(pagesAt);
		assertTrue(stripAt[1] + strip.getHeight() <= pagesAt[1]);
		// the labels are laid out in the strip
		assertTrue(strip.getTabAt(0).getCustomView().getWidth() > 0);
	}

	@Test
	public void theStatsLinkShowsTheCommunityFiguresOnlyDuringATrial() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		for (String number : new String[]{"+13125550198", "+13125550199"}) {
			Protocol.send(new ReportRequest(new TelephoneNumber(number, "US"), "", "Scam", ""));
		}
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://stats")));
		assertNull(shadowOf(main).getNextStartedActivity());

		Option.IS_TRIAL_ENABLED.set(true);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://stats")));
		Intent card = shadowOf(main).getNextStartedActivity();
		CommunityStatsNotificationActivity stats = Robolectric.buildActivity(CommunityStatsNotificationActivity.class, card).setup().get();
		waitFor(() -> stats.findViewById(R.id.stats_notifications).getVisibility() == View.VISIBLE);
		TextView reported = stats.findViewById(R.id.reported);
		assertEquals("2", reported.getText().toString());
		assertEquals(stats.getString(R.string.stats_label_reports), ((TextView) ((ViewGroup) reported.getParent()).getChildAt(1)).getText().toString());
		assertEquals("Buy Pro", ((TextView) ((ViewGroup) stats.findViewById(R.id.buy_pro_button)).getChildAt(0)).getText().toString());

		stats.findViewById(R.id.buy_pro_button).performClick();
		Intent buy = shadowOf(stats).getNextStartedActivity();
		assertTrue(buy.hasCategory(CCAService.INTENT_CATEGORY));
		assertTrue(stats.isFinishing());
	}

	@Test
	public void clearingTheRecentCallsAfterConfirmingKeepsTheBlockedOnes() throws Exception {
		MainActivity main = mainWithCalls();
		((RecentCallsFragment) shown(main)).getToolbar().getMenu().performIdentifierAction(R.id.clear_recent_calls, 0);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RecyclerView list = main.findViewById(R.id.call_log);
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		assertEquals(1, new CallLogEntry().count(null, null));
		assertEquals(CallLog.Calls.CONTENT_URI, shadowOf(main.getContentResolver()).getDeletedUris().get(0));
	}

	@Test
	public void theContactsPageListsThePhonesContactsUnderTheirInitials() throws Exception {
		grantContacts();
		contacts.add("Bob Jones", "+12125550102");
		long ann = contacts.add("Ann Smith", "+12125550101");
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		waitFor(() -> new ContactLookup().load(String.valueOf(ann)).id == ann);
		((RecentCallsFragment) shown(main)).tabLayout.getTabAt(2).view.performClick();
		idle();
		RecyclerView list = main.findViewById(R.id.contacts_list);
		ContactListAdapter.ContactViewHolder first = (ContactListAdapter.ContactViewHolder) list.findViewHolderForAdapterPosition(0);
		assertEquals("Ann Smith", first.name.getText().toString());
		assertEquals("A", first.header.getText().toString());
		assertEquals("B", ((ContactListAdapter.ContactViewHolder) list.findViewHolderForAdapterPosition(1)).header.getText().toString());

		first.itemView.performClick();
		assertEquals(ann, shown(main).getArguments().getLong(ContactFragment.extraIdKey));
	}

	@Test
	public void aCallFromTheDialerIsPlacedAndCountedByTheAppsAnalytics() {
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550177")));
		shown(controller.get()).getView().findViewById(R.id.call_btn_layout).performClick();
		assertEquals(Intent.ACTION_CALL, shadowOf(controller.get()).getNextStartedActivity().getAction());

		// The app registers its analytics providers when it starts; one of them counts the dials.
		Cursor dials = new EventReporter().query(new int[]{Analytics.Event.NUMBER_DIALED.ordinal()});
		assertTrue(dials.moveToFirst());
		assertEquals(1, ((EventReporter) new EventReporter().fromCursor(dials)).count);
	}

	@Test
	public void theActivityTabShowsTheCommunitysFiguresAndTheWeeksOwnCallsByType() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		for (String number : new String[]{"+13125550198", "+13125550199"}) {
			Protocol.send(new ReportRequest(new TelephoneNumber(number, "US"), "", "Scam", ""));
		}
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		// The header shows the community's figures of the last server sync.
		ServerSync.syncNow();
		waitFor(() -> Preferences.Option.COMMUNITY_STATS.getString().contains("\"reports\":2"));
		RoboCursor calls = new RoboCursor();
		calls.setColumnNames(Arrays.asList(CallLog.Calls.DATE, CallLog.Calls.TYPE));
		long now = System.currentTimeMillis();
		calls.setResults(new Object[][]{{now, CallLog.Calls.INCOMING_TYPE}, {now, CallLog.Calls.MISSED_TYPE},
				{now, CallLog.Calls.INCOMING_TYPE}, {now, CallLog.Calls.REJECTED_TYPE}});
		shadowOf(main.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);

		main.bottomNavBar.tabLayout.getTabAt(1).view.performClick();
		waitFor(() -> {
			TextView reported = main.findViewById(R.id.recent_activity_header_number_reported_num);
			return reported != null && "2".equals(reported.getText().toString());
		});
		((RecentActivityFragment) shown(main)).tabLayout.getTabAt(1).view.performClick();
		idle();
		assertEquals("4", ((TextView) main.findViewById(R.id.total_calls_week)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.incoming_week)).getText().toString());
		assertEquals("0", ((TextView) main.findViewById(R.id.outgoing_week)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.missed_week)).getText().toString());
	}
}
