package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.openMainScreen;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.returningUser;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.shown;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.MigrationPackage;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Constants.PermissionType;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.input.TelephoneNumber.Mask;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCAManyStatesButton;
import com.seltavio.cca.ui.CCAManyStatesButton.DayState;
import com.seltavio.cca.ui.CallControlWidget;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactTNFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DndAllowtocallGroupsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DndFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.CallFilterFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.blockbynames.BlockByNamesFragment;

import org.json.JSONObject;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.BlacklistEntry2;
import unnamed.BlockedNameEntry;
import unnamed.ContactGroups;
import unnamed.ContactLookup;
import unnamed.DrawerItem;

/**
 * The call filter, its rules, Do Not Disturb, the widget's refresh and block by caller name
 * (J43-J48, J50, J53, J54, J115), started from the main screen as the user starts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallFilterAndDndTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = MainActivityTest.serve(null);
		returningUser();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static BlacklistEntry2 rule(String number, Mask mask, PermissionType list, String name) {
		BlacklistEntry2 rule = new BlacklistEntry2();
		rule.number = AppContext.numberParser.parse(number);
		rule.maskType = mask;
		rule.listType = list;
		rule.name = name;
		rule.save();
		return rule;
	}

	private static BlacklistEntry2 stored(BlacklistEntry2 rule) {
		return new BlacklistEntry2().loadById(String.valueOf(rule.id));
	}

	/** Laid out with room on screen (not squeezed out by a placeholder). */
	private static boolean visible(View view) {
		return view.isShown() && view.getHeight() > 0 && view.getWidth() > 0;
	}

	private static ActivityController<MainActivity> openRule(long id) {
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://rule/" + id)));
		idle();
		return controller;
	}

	/** The "+" sheet's row, the text typed into its popup, and Block or Allow. */
	private static PopupWindow addFromPlusSheet(MainActivity main, int row, String text, boolean block) {
		main.findViewById(row).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup content = (ViewGroup) popup.getContentView();
		((EditText) content.getChildAt(1)).setText(text);
		((ViewGroup) content.getChildAt(2)).getChildAt(block ? 0 : 1).performClick();
		idle();
		return popup;
	}

	private static void openDrawerRow(MainActivity main, DrawerItem item) {
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		RecyclerView rows = main.drawerRecycler;
		rows.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 10000);
		rows.findViewHolderForAdapterPosition(item.ordinal()).itemView.performClick();
		idle();
	}

	/** Taps the row of the list that shows the text. */
	private static void clickRow(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			java.util.ArrayList<View> found = new java.util.ArrayList<>();
			row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				row.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static CCAManyStatesButton dayButton(MainActivity main, int day) {
		return ((ViewGroup) main.findViewById(R.id.weekday_settings)).getChildAt(day).findViewById(R.id.btn_weekday);
	}

	@Test
	public void callFilterTabShowsItsBlockedAndAllowedPages() {
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		main.bottomNavBar.tabLayout.getTabAt(3).view.performClick();
		assertTrue(shown(main) instanceof CallFilterFragment);

		TabLayout tabs = main.findViewById(R.id.tabLayout);
		assertEquals(2, tabs.getTabCount());
		assertTrue(visible(tabs.getTabAt(0).getCustomView()));
		assertTrue(visible(main.findViewById(R.id.header_blocked)));
		tabs.getTabAt(1).view.performClick();
		idle();
		assertTrue(visible(main.findViewById(R.id.header_allowed)));
	}

	@Test
	public void listsShowTheRulesOfTheirListAndOpenOrRemoveThem() {
		BlacklistEntry2 first = rule("+12125550111", Mask.FULL, PermissionType.BLACK_LIST, "Robocall");
		for (String number : new String[]{"+16465550000", "+13105550100", "+17185550199", "+14155550123"}) {
			rule(number, Mask.FULL, PermissionType.BLACK_LIST, null);
		}
		rule("+19175550123", Mask.FULL, PermissionType.WHITE_LIST, "Mum");
		ActivityController<MainActivity> controller = openMainScreen(new Intent(Intent.ACTION_MAIN));
		MainActivity main = controller.get();
		main.bottomNavBar.tabLayout.getTabAt(3).view.performClick();
		idle();
		RecyclerView blocked = main.findViewById(R.id.recyclerBlockedView);
		assertEquals(5, blocked.getAdapter().getItemCount());
		assertFalse(main.findViewById(R.id.header_blocked).isShown());
		assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerAllowedView)).getAdapter().getItemCount());

		// The "more" button's Remove takes a rule off its list.
		blocked.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.screens_contact_more).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(4, blocked.getAdapter().getItemCount());

		blocked.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("callcontrol://rule/" + first.id, open.getDataString());
		controller.newIntent(open);
		assertTrue(shown(main) instanceof ContactTNFragment);
		assertEquals("Robocall", ((TextView) main.findViewById(R.id.contact_phone)).getText().toString());
	}

	@Test
	public void plusSheetAddsEachKindOfRuleAndRefusesWhatIsNoNumber() {
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		main.bottomNavBar.tabLayout.getTabAt(3).view.performClick();
		idle();
		main.bottomNavBar.fab.performClick();
		assertFalse(addFromPlusSheet(main, R.id.layPhoneNumber, "+1 212 555 0111", true).isShowing());
		addFromPlusSheet(main, R.id.laySimilarNumber, "+1 646 555", true);
		addFromPlusSheet(main, R.id.layWildCard, "+4420*", true);
		addFromPlusSheet(main, R.id.layAreaCode, "415", true);
		addFromPlusSheet(main, R.id.layPhoneNumber, "+1 917 555 0123", false);

		PopupWindow refused = addFromPlusSheet(main, R.id.layPhoneNumber, "12", true);
		assertTrue(refused.isShowing());
		assertEquals(main.getString(R.string.rule_invalid_number), ShadowToast.getTextOfLatestToast());
		refused.dismiss();
		main.bottomNavBar.collapse();
		assertEquals(4, ((RecyclerView) main.findViewById(R.id.recyclerBlockedView)).getAdapter().getItemCount());
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
		idle();
		assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerAllowedView)).getAdapter().getItemCount());
		BlacklistEntry2 areaCode = new BlacklistEntry2().parseNumber("+1 415*");
		assertEquals(Mask.AREA_CODE, areaCode.maskType);
		assertEquals(PermissionType.BLACK_LIST, areaCode.listType);
	}

	@Test
	public void ruleEditorShowsItsSwitchesAndSavesThemOnBack() {
		BlacklistEntry2 rule = rule("+12125550111", Mask.FULL, PermissionType.BLACK_LIST, "Robocall");
		ActivityController<MainActivity> controller = openRule(rule.id);
		MainActivity main = controller.get();
		assertTrue(shown(main) instanceof ContactTNFragment);
		for (int id : new int[]{R.id.switchAllowAll, R.id.switchNoCall, R.id.switchNoMessages, R.id.how_to_block_text, R.id.mask_bar}) {
			assertTrue(visible(main.findViewById(id)));
		}
		main.findViewById(R.id.switchNoMessages).performClick();
		main.onBackPressed();
		idle();
		assertEquals(java.util.EnumSet.of(ContentType.CALL), stored(rule).channels);

		// A link to a rule that is gone leaves the editor.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://rule/" + (rule.id + 100))));
		idle();
		assertFalse(shown(main) instanceof ContactTNFragment);
	}

	@Test
	public void maskBarMakesAPatternThatMustMatchTheNumber() {
		BlacklistEntry2 rule = rule("+16465550000", Mask.PARTIAL, PermissionType.BLACK_LIST, null);
		MainActivity main = openRule(rule.id).get();
		((SeekBar) main.findViewById(R.id.mask_bar)).setProgress(0);
		idle();
		EditText pattern = main.findViewById(R.id.arbitrary_mask);
		assertTrue(visible(pattern));

		pattern.setText("+1999*");
		main.onBackPressed();
		idle();
		assertTrue(shown(main) instanceof ContactTNFragment);
		assertEquals(main.getString(R.string.wrong_mask_error, "+16465550000"), ShadowToast.getTextOfLatestToast());

		pattern.setText("+1646555*");
		main.onBackPressed();
		idle();
		assertEquals(Mask.ARBITRARY, stored(rule).maskType);
		assertEquals("+1646555*", stored(rule).label());
	}

	@Test
	public void headerTapEditsTheRulesNameAndNumber() {
		BlacklistEntry2 rule = rule("+12125550111", Mask.FULL, PermissionType.BLACK_LIST, "Robocall");
		MainActivity main = openRule(rule.id).get();
		main.findViewById(R.id.contact_info).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText phone = dialog.findViewById(R.id.phone_field);
		phone.setText(" ");
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(dialog.isShowing());
		assertTrue(visible(dialog.findViewById(R.id.dialog_error_msg)));

		phone.setText("+1 212 555 0112");
		((EditText) dialog.findViewById(R.id.name_field)).setText("Dentist");
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("Dentist", stored(rule).name);
		assertEquals(Mask.FULL, stored(rule).maskType);
		assertTrue(stored(rule).matches(AppContext.numberParser.parse("+12125550112")));
		assertEquals("Dentist", ((TextView) main.findViewById(R.id.contact_phone)).getText().toString());

		// A pattern typed as numbers are written blocks the numbers it covers, and the screen keeps
		// the next change.
		main.findViewById(R.id.contact_info).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.phone_field)).setText("+1 212 555 01*");
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("+121255501*", ((EditText) main.findViewById(R.id.arbitrary_mask)).getText().toString());
		assertTrue(PhoneNumberFilter.resolve(AppContext.numberParser.parse("+12125550199"), ContentType.CALL).isBlocked());
		assertFalse(PhoneNumberFilter.resolve(AppContext.numberParser.parse("+12125550299"), ContentType.CALL).isBlocked());
		main.findViewById(R.id.switchNoMessages).performClick();
		main.onBackPressed();
		idle();
		assertEquals(java.util.EnumSet.of(ContentType.CALL), stored(rule).channels);
		assertEquals(Mask.ARBITRARY, stored(rule).maskType);
		assertEquals("+121255501*", stored(rule).label());
	}

	@Test
	public void drawerOpensTheWeekWhoseDaysKeepTheirStateAndRange() {
		DnD.setDayRange(0, 22 * 60, 7 * 60, true);
		DnD.setDayRange(2, 9 * 60, 17 * 60, true);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		openDrawerRow(main, DrawerItem.MORE_DND);
		assertTrue(shown(main) instanceof DndFragment);
		assertEquals(DayState.NIGHT, dayButton(main, 0).getDayState());
		assertEquals(DayState.OFF, dayButton(main, 1).getDayState());
		assertEquals(DayState.DAY, dayButton(main, 2).getDayState());
		View wednesday = ((ViewGroup) main.findViewById(R.id.weekday_settings)).getChildAt(2);
		assertTrue(visible(dayButton(main, 6)));
		assertTrue(visible(wednesday.findViewById(R.id.timeeend)));
		assertEquals("5:00 PM", ((TextView) wednesday.findViewById(R.id.timeeend)).getText().toString());

		dayButton(main, 4).performClick();
		main.findViewById(R.id.switchNoCall).performClick();
		assertFalse(main.findViewById(R.id.weekday_settings).isShown());
		main.onBackPressed();
		idle();
		assertTrue(DnD.getDayRange(4).enabled);
		assertEquals(6 * 60, DnD.getDayRange(4).start);
		assertTrue(DnD.isNoCallEnabled());
	}

	@Test
	public void anOvernightRangeWithinOneHourShowsItsEarlierTimeFirst() {
		DnD.setDayRange(2, 10 * 60 + 45, 10 * 60 + 15, true);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		openDrawerRow(main, DrawerItem.MORE_DND);
		View wednesday = ((ViewGroup) main.findViewById(R.id.weekday_settings)).getChildAt(2);
		assertEquals("10:15 AM", ((TextView) wednesday.findViewById(R.id.timestart)).getText().toString());
		assertEquals("10:45 AM", ((TextView) wednesday.findViewById(R.id.timeeend)).getText().toString());
		assertEquals(DayState.NIGHT, dayButton(main, 2).getDayState());
	}

	/** The phone's contact groups. */
	public static class ContactGroupsProvider extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor groups = new MatrixCursor(new String[]{"_id", "title", "account_name"});
			groups.addRow(new Object[]{3, "Family", "me@example.com"});
			groups.addRow(new Object[]{7, "Coworkers", "me@example.com"});
			return groups;
		}
	}

	@Test
	public void allowedCallersPickGroupsButKeepTheLastOne() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CONTACTS.getPermissions());
		Robolectric.setupContentProvider(ContactGroupsProvider.class, ContactsContract.AUTHORITY);
		ContactGroups.reset();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		openDrawerRow(main, DrawerItem.MORE_DND);
		main.findViewById(R.id.allow_to_call_sel).performClick();
		idle();
		assertTrue(visible(main.findViewById(R.id.next_view)));
		main.findViewById(R.id.explicity_groups).performClick();
		main.findViewById(R.id.explicity_groups_sel).performClick();
		assertTrue(shown(main) instanceof DndAllowtocallGroupsFragment);

		ListView groups = main.findViewById(android.R.id.list);
		assertEquals(3, groups.getChildCount());
		for (int i = 0; i < 3; i++) {
			groups.getChildAt(i).findViewById(R.id.group_cb).performClick();
		}
		assertEquals(main.getString(R.string.error_empty_group), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new Integer[]{7}, DnD.getGroupIds());

		main.onBackPressed();
		main.onBackPressed();
		assertTrue(shown(main) instanceof DndFragment);
		assertEquals(main.getString(R.string.explicity_allowed_text) + ", " + main.getString(R.string.explicity_groups),
				((TextView) main.findViewById(R.id.selected_txt)).getText().toString());
	}

	@Test
	public void theGroupPickerCountsTheContactsOfEachGroup() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CONTACTS.getPermissions());
		Robolectric.setupContentProvider(ContactGroupsProvider.class, ContactsContract.AUTHORITY);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		ContactLookup ann = new ContactLookup();
		ann.id = 41;
		ann.name = "Ann Smith";
		ann.groupList = ";3;";
		ann.save();
		ContactGroups.reset();
		openDrawerRow(main, DrawerItem.MORE_DND);
		main.findViewById(R.id.allow_to_call_sel).performClick();
		idle();
		main.findViewById(R.id.explicity_groups).performClick();
		main.findViewById(R.id.explicity_groups_sel).performClick();
		idle();

		ListView groups = main.findViewById(android.R.id.list);
		assertEquals("(1) Family (me@example.com)", ((TextView) groups.getChildAt(1).findViewById(R.id.group_cb)).getText().toString());
	}

	/** The settings of this device's backup on the server (what its last sync left there). */
	private static JSONObject serverSettings() throws Exception {
		List<MigrationPackage.RestoreDevice> devices = Protocol.send(new MigrationPackage()).devices;
		return devices.isEmpty() ? new JSONObject() : Protocol.send(new MigrationPackage(devices.get(0).id)).data.getJSONObject("settings");
	}

	/** Runs the main looper until the sync the screens asked for (a few seconds later) left the value on the server. */
	private static void waitForServer(String key, String value) throws Exception {
		for (int i = 0; i < 150 && !value.equals(serverSettings().optString(key)); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(value, serverSettings().optString(key));
	}

	@Test
	public void dndChangesReachTheServerAndARestoreFromMyDevicesBringsThemBack() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CONTACTS.getPermissions());
		Robolectric.setupContentProvider(ContactGroupsProvider.class, ContactsContract.AUTHORITY);
		ContactGroups.reset();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		openDrawerRow(main, DrawerItem.MORE_DND);
		dayButton(main, 0).performClick();
		dayButton(main, 2).performClick();
		dayButton(main, 2).performClick();
		main.findViewById(R.id.switchNoCall).performClick();
		main.findViewById(R.id.allow_to_call_sel).performClick();
		idle();
		main.findViewById(R.id.explicity_allowed).performClick();
		main.findViewById(R.id.explicity_groups).performClick();
		main.findViewById(R.id.explicity_groups_sel).performClick();
		idle();
		waitForServer("dnd_use_groups", "true");
		// After that sync, the picker leaves Family and Coworkers chosen, and Back syncs again.
		((ListView) main.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.group_cb).performClick();
		main.onBackPressed();
		main.onBackPressed();
		main.onBackPressed();
		idle();
		waitForServer("INTERNAL_CHOSEN_CONTACTS_GROUPS", "3;7");
		JSONObject held = serverSettings();
		assertEquals("360,1080,1", held.getString("dnd_slot_0"));
		assertEquals("1260,360,1", held.getString("dnd_slot_2"));
		assertTrue(held.getBoolean("dnd_no_call"));
		assertFalse(held.getBoolean("dnd_allow_explicit"));

		// The settings here go another way; the restore takes back the device's backup.
		DnD.setDayRange(0, 22 * 60, 7 * 60, false);
		DnD.setNoCallEnabled(false);
		DnD.setAllowExplicit(true);
		DnD.setUseGroups(false);
		DnD.setGroupIds(new Integer[0]);
		openDrawerRow(main, DrawerItem.MORE_BACKUP);
		main.findViewById(R.id.server_backup_restore).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "The device's rules and settings were restored".equals(ShadowToast.getTextOfLatestToast()));

		openDrawerRow(main, DrawerItem.MORE_DND);
		assertTrue(shown(main) instanceof DndFragment);
		assertTrue(((CompoundButton) main.findViewById(R.id.switchNoCall)).isChecked());
		assertEquals(DayState.DAY, dayButton(main, 0).getDayState());
		assertEquals(DayState.NIGHT, dayButton(main, 2).getDayState());
		assertEquals(main.getString(R.string.explicity_groups), ((TextView) main.findViewById(R.id.selected_txt)).getText().toString());
		assertArrayEquals(new Integer[]{3, 7}, DnD.getGroupIds());
	}

	/** The home screen applies a widget's partial update to the widget it shows. */
	@Implements(AppWidgetManager.class)
	public static class PartialUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids) {
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			}
		}
	}

	@Test
	@Config(shadows = PartialUpdates.class)
	public void widgetOpensDndAndShowsTheNewStateWhenItCloses() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		View widget = widgets.getViewFor(widgets.createWidget(CallControlWidget.class, R.layout.widget_actions_schedule));
		TextView onOff = widget.findViewById(R.id.tv_item_on_off);
		assertEquals("Off", onOff.getText().toString());

		widget.findViewById(R.id.widget_schedule_button).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(CCAService.class, page).create().startCommand(0, 1);
		ActivityController<MainActivity> controller = openMainScreen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		idle();
		assertTrue(shown(controller.get()) instanceof DndFragment);
		controller.get().findViewById(R.id.switchNoCall).performClick();
		controller.pause().stop();

		assertEquals("On", onOff.getText().toString());
		assertEquals(controller.get().getString(R.string.explicity_allowed_text), ((TextView) widget.findViewById(R.id.tv_item_desc)).getText().toString());
	}

	@Test
	public void blockByNameFromSettingsAddsUpperCasedNamesAndDeletesThem() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		main.bottomNavBar.tabLayout.getTabAt(4).view.performClick();
		idle();
		clickRow(main.findViewById(R.id.rvGeneralSettings), "Call blocking");
		RecyclerView blocking = main.findViewById(R.id.rvCallBlocking);
		blocking.scrollToPosition(blocking.getAdapter().getItemCount() - 1);
		idle();
		clickRow(blocking, main.getString(R.string.settings_block_by_name));
		assertTrue(shown(main) instanceof BlockByNamesFragment);
		assertTrue(visible(main.findViewById(R.id.block_by_names_description)));

		for (String name : new String[]{"  acme   telemarketing ", "spam likely", "   "}) {
			main.findViewById(R.id.block_by_names_fab).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.bbn_dialog_name)).setText(name);
			dialog.findViewById(R.id.bbn_block_btn).performClick();
			idle();
		}
		ListView names = main.findViewById(R.id.block_by_names_list);
		assertEquals(2, names.getCount());
		assertEquals("ACME TELEMARKETING", ((TextView) names.getChildAt(0).findViewById(R.id.bbn_item_name)).getText().toString());
		assertTrue(visible(main.findViewById(R.id.block_by_names_fab)));

		names.getChildAt(0).findViewById(R.id.bbn_item_delete).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, names.getCount());
		assertEquals(1, new BlockedNameEntry().queryAll().getCount());
	}
}
