package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.openMainScreen;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.returningUser;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.shown;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.sys.permissions.Permission;
import com.zentatix.android.everycallcontrol.MessagesFragment;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.theme.PreviewActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.ComplaintFragment;
import com.seltavio.cca.ui.CCANavBar.NavBarBtn;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BlacklistEntry2;
import unnamed.DialogUtils;
import unnamed.DrawerItem;

/**
 * Lookup, its comments and real name (J55-J58), the report form (J59, J60) with the caller types of
 * the first sync, the messages screen (J62, Settings row 3) with its rows' conversations and row menu
 * (J63, J65) and the call-screen theme preview (J75),
 * each started where its user starts it, with reports from other devices on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LookupReportMessagesTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = MainActivityTest.serve(null);
		// Community rows, newest first: 0 is +14155550123, 1 to 7 are +12125550147.
		for (int i = 0; i < 7; i++) {
			report("+12125550147", "Comment " + i + " on this caller", "Scam", "Card Services");
		}
		report("+14155550123", "A survey about nothing", "Survey", "");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Posts a request to the server stand-in as another device would. */
	private static String post(String command, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Option.INTERNAL_SERVER_URL.getString() + command).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-Device-Id", "other-device-" + System.nanoTime());
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return in.next();
		}
	}

	private static void report(String number, String comment, String type, String name) throws Exception {
		post("report", "{\"phone_number\":\"" + number + "\",\"comment\":\"" + comment + "\",\"type\":\"" + type
				+ "\",\"caller_name\":\"" + name + "\"}");
	}

	/** Activity -> Community -> the report row -> Lookup, once its answer and first comments are in. */
	private static View lookupFromCommunity(MainActivity main, int row) throws Exception {
		main.bottomNavBar.tabLayout.getTabAt(1).view.performClick();
		waitFor(() -> {
			RecyclerView rows = main.findViewById(R.id.recentActivityItems);
			return rows != null && rows.findViewHolderForAdapterPosition(row) != null;
		});
		((RecyclerView) main.findViewById(R.id.recentActivityItems)).findViewHolderForAdapterPosition(row).itemView.performClick();
		View view = shown(main).getView();
		waitFor(() -> view.findViewById(R.id.lookup_form).getVisibility() == View.GONE);
		return view;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** On screen: shown and inside the window. */
	private static boolean onScreen(View root, int id) {
		View view = root.findViewById(id);
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private static AlertDialog dialog() {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static Fragment fromDrawer(MainActivity main, DrawerItem item) {
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
		clickRow(main.drawerRecycler, item.ordinal());
		return shown(main);
	}

	private static void clickRow(RecyclerView rows, int position) {
		rows.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 720, 10000);
		rows.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	private static Fragment settingsRow(MainActivity main, int row) {
		main.bottomNavBar.tabLayout.getTabAt(4).view.performClick();
		clickRow(shown(main).getView().findViewById(R.id.rvGeneralSettings), row);
		return shown(main);
	}

	@Test
	public void lookupFromACommunityReportShowsWhatIsKnownOfTheNumber() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();

		View result = lookupFromCommunity(main, 1);
		assertEquals("Card Services", text(result, R.id.callerID));
		assertEquals("Scam", text(result, R.id.phone_type));
		assertEquals("New York, NY", text(result, R.id.location));
		assertEquals("7 complaints", text(result, R.id.report_filed_count));
		assertTrue(onScreen(result, R.id.callerID) && onScreen(result, R.id.report_filed_count) && onScreen(result, R.id.complaint_btn));

		main.onBackPressed();
		result = lookupFromCommunity(main, 0);
		assertEquals("Possible spammer", text(result, R.id.callerID));
		assertEquals("Survey", text(result, R.id.phone_type));
		assertEquals("San Francisco, CA", text(result, R.id.location));

		// Offline, the lookup answers with the no-connection message.
		main.onBackPressed();
		idle();
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		((RecyclerView) main.findViewById(R.id.recentActivityItems)).findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals(main.getString(R.string.msg_no_internet_connection), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void realNameCostsOneCreditAndNeedsOne() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		View result = lookupFromCommunity(main, 1);
		assertEquals("3 lookups left", text(result, R.id.lookups_remaining));

		result.findViewById(R.id.reverse_lookup_btn).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !result.findViewById(R.id.reverse_lookup_btn).isEnabled());
		assertEquals("2 lookups left", text(result, R.id.lookups_remaining));
		assertEquals("Card Services", text(result, R.id.callerID));

		// No credit left: the store is offered and nothing is spent.
		main.onBackPressed();
		View other = lookupFromCommunity(main, 0);
		Option.INTERNAL_LOOKUPS_LEFT.set(0);
		other.findViewById(R.id.reverse_lookup_btn).performClick();
		assertEquals(main.getString(R.string.no_credits_message), shadowOf(dialog()).getMessage().toString());
		assertTrue(other.findViewById(R.id.reverse_lookup_btn).isEnabled());
	}

	@Test
	public void commentsComeFiveAtATimeAndTheTopOneOpensInFull() throws Exception {
		report("+13125550111", "", "Robocall", "");
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		View result = lookupFromCommunity(main, 2);
		ListView comments = result.findViewById(android.R.id.list);
		// Five comments between the header and the footer.
		waitFor(() -> comments.getAdapter().getCount() == 7);
		assertEquals("All comments (7)", text(result, R.id.comments_all_comments_text));

		assertEquals(View.VISIBLE, result.findViewById(R.id.btn_load_more).getVisibility());
		result.findViewById(R.id.comments_footer).performClick();
		waitFor(() -> comments.getAdapter().getCount() == 9);
		assertEquals(View.GONE, result.findViewById(R.id.btn_load_more).getVisibility());

		assertTrue(onScreen(result, R.id.top_comment_block));
		result.findViewById(R.id.top_comment_block).performClick();
		assertEquals("Comment 6 on this caller", text(dialog().getWindow().getDecorView(), R.id.comment));

		// A number reported without comments says so under an empty list.
		main.onBackPressed();
		View silent = lookupFromCommunity(main, 0);
		waitFor(() -> silent.findViewById(R.id.empty).isShown());
		assertEquals(main.getString(R.string.lookup_reports_empty), text(silent, R.id.empty));
	}

	@Test
	public void backToTheFormWhileMoreCommentsAreOnTheWayKeepsTheForm() throws Exception {
		returningUser();
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
		((BaseFragment) shown(main)).getNavBar().getButton(NavBarBtn.BTN_LOOKUP).performClick();
		View lookup = shown(main).getView();
		assertEquals(View.VISIBLE, lookup.findViewById(R.id.lookup_form).getVisibility());
		((EditText) lookup.findViewById(R.id.number_for_lookup)).setText("+12125550147");
		lookup.findViewById(R.id.go_lookup).performClick();
		waitFor(() -> lookup.findViewById(R.id.lookup_form).getVisibility() == View.GONE);
		ListView comments = lookup.findViewById(android.R.id.list);
		waitFor(() -> comments.getAdapter().getCount() == 7);

		// Load more, then Back to the empty form before the next page is asked for.
		lookup.findViewById(R.id.comments_footer).performClick();
		main.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, lookup.findViewById(R.id.lookup_form).getVisibility());
		Thread.sleep(1200);
		idle();
		assertEquals(View.VISIBLE, lookup.findViewById(R.id.lookup_form).getVisibility());
	}

	@Test
	public void reportFromTheLookupOpensTheFormAndBlocksTheNumber() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		View result = lookupFromCommunity(main, 1);

		result.findViewById(R.id.complaint_btn).performClick();
		Fragment form = shown(main);
		assertTrue(form instanceof ComplaintFragment);
		assertEquals("+1 212-555-0147", text(form.getView(), R.id.phonenumber));
		BlacklistEntry2 rule = new BlacklistEntry2();
		rule.loadByNumber(AppContext.numberParser.parse("+12125550147"));
		assertEquals(Constants.PermissionType.BLACK_LIST, rule.listType);
	}

	@Test
	public void firstStartSyncsTheCallerTypesThatAReportSendsAndThenBlocks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Permission.GROUP_CRITICAL.getPermissions());
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		MainActivityTest.walkWizard(main);
		for (int i = 0; i < 80 && Option.INTERNAL_LAST_SYNC_TIME.getLong() == 0; i++) {
			Thread.sleep(100);
			idle();
		}

		View form = fromDrawer(main, DrawerItem.MORE_REPORT_SPAM).getView();
		Spinner types = form.findViewById(R.id.caller_type);
		assertEquals(7, types.getAdapter().getCount());
		types.setSelection(2);
		((EditText) form.findViewById(R.id.phonenumber)).setText("+1 213 555 0199");
		((EditText) form.findViewById(R.id.callername)).setText("Fake Bank");
		((EditText) form.findViewById(R.id.comment)).setText("ok");
		form.findViewById(R.id.complain_btn_send).performClick();
		assertEquals(main.getString(R.string.complaint_not_enough_comment_length), ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.comment)).setText("Says my card is blocked");
		form.findViewById(R.id.complain_btn_send).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		BlacklistEntry2 rule = new BlacklistEntry2();
		rule.loadByNumber(AppContext.numberParser.parse("+12135550199"));
		assertEquals(Constants.PermissionType.BLACK_LIST, rule.listType);
		assertEquals("Fake Bank", rule.name);
		assertTrue(post("lookup", "{\"phone_number\":[{\"phone_number\":\"+12135550199\"}]}").contains("\"caller_type\":\"Scam\""));
	}

	/** The system SMS store with three messages; no MMS. */
	public static class SmsStore extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if ("sms".equals(uri.getAuthority())) {
				long now = System.currentTimeMillis();
				cursor.addRow(new Object[]{1L, "+16175550100", "See you at six", now - 86400000L, 2, 3L, 1});
				cursor.addRow(new Object[]{2L, "+12125550147", "Card blocked, call us now", now - 7200000L, 1, 2L, 1});
				cursor.addRow(new Object[]{3L, "+14155550123", "Your parcel is waiting", now - 3600000L, 1, 1L, 0});
			}
			return cursor;
		}
	}

	@Test
	public void messagesOpenFromTheDrawerAndTheSettingsRow() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		// Without the SMS permissions and role the screen asks for them.
		View screen = fromDrawer(main, DrawerItem.SMS_MMS).getView();
		assertTrue(onScreen(screen, R.id.message_permission_enable));

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Permission.GROUP_SMS.getPermissions());
		shadowOf(app).grantPermissions(Permission.CHANGE_NETWORK_STATE.getPermissions());
		shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
		shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
		Robolectric.buildContentProvider(SmsStore.class).create("sms");
		Robolectric.buildContentProvider(SmsStore.class).create("mms");
		main.onBackPressed();
		ListView list = fromDrawer(main, DrawerItem.SMS_MMS).getView().findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("(415) 555-0123", text(list.getChildAt(0), R.id.contact_name));
		assertEquals("Your parcel is waiting", text(list.getChildAt(0), R.id.message_preview));

		main.onBackPressed();
		Fragment messages = settingsRow(main, 3);
		assertTrue(messages instanceof MessagesFragment);
		ListView again = messages.getView().findViewById(android.R.id.list);
		waitFor(() -> again.getChildCount() == 3);
	}

	/** The phone's SMS store: the texts added to it, which it deletes by id as the system's does. */
	public static class SmsThreads extends ReadOnlyProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, thread_id INTEGER, read INTEGER)");
			return true;
		}

		/** Adds a received text, hours old, to the thread. */
		void add(String address, String body, int hours, long thread) {
			db.execSQL("INSERT INTO sms (address, body, date, type, thread_id, read) VALUES (?, ?, ?, 1, ?, 1)",
					new Object[]{address, body, System.currentTimeMillis() - hours * 3600000L, thread});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return "sms".equals(uri.getAuthority()) ? db.query("sms", projection, selection, args, null, null, order) : new MatrixCursor(projection);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("sms", selection, args);
		}
	}

	private SmsThreads sms;

	/**
	 * The messages screen from the drawer, with the SMS permissions and role, and four texts from two
	 * numbers: the newest thread from +1 212-555-0147 (row 0), the other from the contact Ann (row 1).
	 */
	private ListView messagesOfTwoThreads(MainActivity main) throws Exception {
		PhoneContacts.install().add("Ann", "+16175550100");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Permission.GROUP_SMS.getPermissions());
		shadowOf(app).grantPermissions(Permission.CHANGE_NETWORK_STATE.getPermissions());
		shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
		shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
		sms = Robolectric.buildContentProvider(SmsThreads.class).create("sms").get();
		Robolectric.buildContentProvider(SmsThreads.class).create("mms");
		sms.add("+16175550100", "Lunch tomorrow?", 5, 1);
		sms.add("+16175550100", "See you at six", 4, 1);
		sms.add("+12125550147", "Your card is blocked", 3, 2);
		sms.add("+12125550147", "Call us now", 1, 2);
		ListView list = fromDrawer(main, DrawerItem.SMS_MMS).getView().findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Ann (2)", text(list.getChildAt(1), R.id.contact_name));
		return list;
	}

	/** The conversation screen that the messages screen started: it takes the number as its title and closes. */
	private static String conversationOpened(MainActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), intent.getComponent().getClassName());
		DialogUtils.setContactTitle("");
		assertTrue(Robolectric.buildActivity(ComposeActivity.class, intent).create().get().isFinishing());
		return DialogUtils.contactTitle;
	}

	@Test
	public void tappingAMessageRowOpensItsConversation() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		ListView list = messagesOfTwoThreads(main);

		list.getChildAt(0).performClick();
		assertEquals("+12125550147", conversationOpened(main));
		list.getChildAt(1).performClick();
		assertEquals("+16175550100", conversationOpened(main));
	}

	@Test
	public void theRowMenuActsOnItsRowAndDeletesTheThread() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		ListView list = messagesOfTwoThreads(main);

		// A contact's row shows the number with its phone type; a stranger's row offers "Add to contacts", a contact's does not.
		assertEquals("(617) 555-0100 (Mobile)", text(list.getChildAt(1), R.id.phone_type));
		list.getChildAt(0).findViewById(R.id.panel).performClick();
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.add_contact).isVisible());
		// The action button opens the menu of its row: "Send message" opens that row's conversation.
		list.getChildAt(1).findViewById(R.id.panel).performClick();
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.add_contact).isVisible());
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.message, 0);
		assertEquals("+16175550100", conversationOpened(main));

		// A long press opens the menu of the pressed row; Delete removes its thread, here and in the phone.
		list.getChildAt(0).performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.remove, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Ann (2)", text(list.getChildAt(0), R.id.contact_name));
		try (Cursor left = sms.query(Uri.parse("content://sms"), new String[]{"address"}, null, null, null)) {
			assertEquals(2, left.getCount());
			while (left.moveToNext()) {
				assertEquals("+16175550100", left.getString(0));
			}
		}
	}

	@Test
	public void themePreviewShowsTheChosenCallScreen() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		settingsRow(main, 2).getView().findViewById(R.id.themeApp).performClick();
		View themes = shown(main).getView();
		assertTrue(((CheckBox) themes.findViewById(R.id.cbBlack)).isChecked());
		themes.findViewById(R.id.imgPreview).performClick();
		assertEquals(main.getColor(R.color.colorDefaultBlack), previewBackground(main));

		themes.findViewById(R.id.cbBlue).performClick();
		assertEquals("BLUE", Option.GENERAL_CALLSCREEN_THEME.getString());
		themes.findViewById(R.id.imgPreview).performClick();
		assertEquals(main.getColor(R.color.call_screen_blue_bg), previewBackground(main));
	}

	/** Starts the preview the theme screen asked for; the colour of its mock call screen. */
	private static int previewBackground(MainActivity main) {
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		View screen = preview.getSupportFragmentManager().getFragments().get(0).getView();
		assertTrue(onScreen(screen, R.id.txtName) && onScreen(screen, R.id.imgBack));
		return ((ColorDrawable) screen.getBackground()).getColor();
	}
}
