/*
 * Shows SMS and MMS messages in the list machinery inherited from RecentcallsFragment, and adds
 * message-specific toolbar, menus, filters and deletion. Each onResume checks the SMS permissions
 * and default-SMS-app status. When they are missing it clears the list and shows a permission
 * panel; otherwise startLoading runs. startLoading picks the filter, calls refreshList to query
 * CallLogEntry, and registers for sync events, which handleSyncEvent turns into the nav bar
 * spinner. The inherited fields filterOption, needsReload and cursorAdapter are shared across
 * these methods, with needsReload gating every requery. showItemMenu and onCreateContextMenu build
 * matching menus, and both route clicks to onContextItemSelected.
 */
package com.zentatix.android.everycallcontrol;

import com.zentatix.android.everycallcontrol.ui.activities.ComposeActivity;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.CallControlFileProvider;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.observer.NotificationManager.Event;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBar.NavBarBtn;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;

import unnamed.AdHelper;
import unnamed.AppContext;
import unnamed.BrowserUtils;
import unnamed.CallLogAdapter;
import unnamed.CallLogEntry;
import unnamed.CallLogExporter;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import unnamed.MessageStore;
import unnamed.PermissionHelper;

public class MessagesFragment extends RecentcallsFragment {
	/** Boolean argument: opened from the settings in place of the external messaging app. */
	public static final String TYPE_EXTRA = MessagesFragment.class.getName() + ".TYPE_EXTRA";

	/**
	 * Set by setupToolbar and read by both menu builders to hide items that duplicate bar buttons,
	 * so it is null until setupToolbar has run.
	 */
	private CCANavBar navBar;

	/**
	 * Saved in onPause as the first visible row and restored by refreshList, so returning to the
	 * tab keeps the scroll position; 0 shows the top on first load.
	 */
	private int listPosition = 0;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void dismissPopupMenu() {
		if (popupMenu != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			popupMenu.dismiss();
	}

	private boolean hasRequiredPermissions() {
		// SMS group is always required, plus either network-state or write-settings access, e.g.
		// SMS granted with only WRITE_SETTINGS passes.
		return Permission.GROUP_SMS.isGranted() && (Permission.CHANGE_NETWORK_STATE.isGranted() || Permission.WRITE_SETTINGS.isGranted());
	}

	private boolean requestRequiredPermissions() {
		// Returns true as soon as a request call returns true; otherwise returns the result of the
		// second request.
		boolean hasPermission;

		hasPermission = Permission.GROUP_SMS.request(this);
		if (hasPermission)
			return true;

		// Exact string match: "6.0" asks for WRITE_SETTINGS, while "6.0.1" or "7.0" ask for
		// CHANGE_NETWORK_STATE.
		if (Build.VERSION.RELEASE.equals("6.0"))
			hasPermission = Permission.WRITE_SETTINGS.request(this);
		else
			hasPermission = Permission.CHANGE_NETWORK_STATE.request(this);

		return hasPermission;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
		private PopupItemClickListener() {
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return MessagesFragment.this.onContextItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void showItemMenu(View anchor) {
		// Only one popup stays open, because the field is overwritten just below.
		dismissPopupMenu();

		popupMenu = new PopupMenu(activity, anchor);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		popupMenu.setOnMenuItemClickListener(new PopupItemClickListener());

		// Compares the anchor with the More button found by its tag in this fragment's view.
		if (anchor.getId() == getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE).getId()) {
			Menu menu = popupMenu.getMenu();
			menuInflater.inflate(R.menu.recent_calls_menu, menu);
			MenuItem hideBlocked = menu.findItem(R.id.hide_blocked);
			MenuItem showBlocked = menu.findItem(R.id.show_blocked);
			// Blocked toggles and device items do not apply to messages and are hidden; the null
			// checks allow menus without them.
			if (hideBlocked != null)
				hideBlocked.setVisible(false);
			if (showBlocked != null)
				showBlocked.setVisible(false);
			MenuItem hideCCHDevice = menu.findItem(R.id.hide_cchdevice);
			if (hideCCHDevice != null)
				hideCCHDevice.setVisible(false);
			MenuItem showCCHDevice = menu.findItem(R.id.show_cchdevice);
			if (showCCHDevice != null)
				showCCHDevice.setVisible(false);
			// Top-level items appear only when the bar lacks that button. In legacy mode the bar
			// has only PLUS and MORE, so lookup and block show here but plus does not.
			menu.findItem(R.id.lookup_top_level).setVisible(!navBar.hasButton(CCANavBar.NavBarBtn.BTN_LOOKUP));
			menu.findItem(R.id.block_top_level).setVisible(!navBar.hasButton(CCANavBar.NavBarBtn.BTN_BLOCK));
			menu.findItem(R.id.plus_top_level).setVisible(!navBar.hasButton(CCANavBar.NavBarBtn.BTN_PLUS));
		} else if (getView().findViewWithTag(R.id.panel) != null) {
			menuInflater.inflate(R.menu.recent_calls_additional_menu, popupMenu.getMenu());
			// When the selected row is scrolled off screen, no view is returned and add_contact
			// keeps its default visibility.
			View selected = getListItemView(cursorAdapter.selectedPosition);
			if (selected != null) {
				CallLogEntry entry = cursorAdapter.getCallAt(selected);
				MenuItem item = popupMenu.getMenu().findItem(R.id.add_contact);
				if (item != null)
					item.setVisible(!entry.hasContact());
			}

			// Highlight the details item
			MenuItem item = popupMenu.getMenu().findItem(R.id.details);
			if (item != null) {
				// The whole title is colored by a span covering 0 to its length.
				SpannableString s = new SpannableString(item.getTitle().toString());
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.image_bg)), 0, s.length(), 0);
				item.setTitle(s);
			}

			// Force icons support
			try {
				// Reflection finds PopupMenu's "mPopup" helper and calls setForceShowIcon(true) so
				// menu icons are drawn. Any failure is only printed, and the menu then shows
				// without icons.
				Field[] fields = popupMenu.getClass().getDeclaredFields();
				for (Field field : fields) {
					if ("mPopup".equals(field.getName())) {
						field.setAccessible(true);
						Object menuPopupHelper = field.get(popupMenu);
						Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
						Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
						setForceIcons.invoke(menuPopupHelper, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getView().findViewWithTag(R.id.panel_edit_btn) != null) {
			Menu menu = popupMenu.getMenu();
			menuInflater.inflate(R.menu.recent_calls_contact_menu, menu);
			MenuItem item = menu.findItem(R.id.details);
			// Overrides the inflated title of the details item.
			item.setTitle(R.string.menu_item_details);		
		} else if (getView().findViewWithTag(R.id.panel_complaint_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_add_menu, popupMenu.getMenu());
			MenuItem item = popupMenu.getMenu().findItem(R.id.remove);
			item.setTitle(R.string.menu_item_delete);
		}

		// Shown for every branch, even when no branch inflated a menu.
		popupMenu.show();
	}

	@Override
	public void handleItemClick(View view, CallLogEntry entry, boolean isItem) {
		// Only edit-button clicks that are not item clicks get showNumberChooser first. If it
		// consumes the click, the super handler is skipped.
		if (view != null && view.getId() == R.id.panel_edit_btn && view.getId() != R.id.panel) {
			if (entry == null)
				entry = cursorAdapter.getCallAt(view);
			if (!isItem && showNumberChooser(view, entry))
				return;
		} else {
			super.handleItemClick(view, entry, isItem);
			return;
		}

		// Reached when the number chooser did not consume the click, or when the click was an item
		// click.
		super.handleItemClick(view, entry, isItem);
	}

	@Override
	protected void handleSyncEvent(Event e, Object sender) {
		// A missing or non-ContentType sender is treated as SMS.
		ContentType type = ContentType.SMS;
		if (sender != null && sender instanceof ContentType)
			type = (ContentType) sender;

		// Call-log syncs are ignored. On finish the spinner stays on while either message type is
		// still syncing, e.g. SMS finishing during an MMS sync keeps it spinning.
		if (e == Event.DATA_SYNC_BEGIN && type != ContentType.CALL)
			getNavBar().setProgress(true);
		else if (e == Event.DATA_SYNC_FINISH && type != ContentType.CALL)
			getNavBar().setProgress(MessageStore.isSyncing(ContentType.SMS) || MessageStore.isSyncing(ContentType.MMS));
	}

	@Override
	public void onNavBarButton(NavBarBtn id) {
		// PLUS opens the composer; every other button keeps the inherited behavior.
		if (id == NavBarBtn.BTN_PLUS) {
			Intent intent = new Intent(activity, ComposeActivity.class);
			startActivity(intent);
		} else
			super.onNavBarButton(id);
	}

	@Override
	public void setupToolbar() {
		// Cached for the menu builders; the four branches cover each combination of legacy mode
		// and messaging enabled.
		CCANavBar navBar = getNavBar();
		this.navBar = navBar;

		// Legacy with messaging: the filter view is made visible and the bar gets only PLUS and
		// MORE.
		if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && Preferences.isMessagingEnabled()) {
			navBar.setTitle("");
			navBar.clearButtons();
			filterBar = navBar.getFilterView();
			filterBar.setVisibility(View.VISIBLE);
			filterBar.removeAllViews();
			filterBar.addOption(R.string.filter_all, FilterOptions.FO_ALL).addOption(R.string.filter_blocked, FilterOptions.FO_BLOCKED);
			filterBar.select(filterOption);

			navBar.setButtons(EnumSet.of(
					NavBarBtn.BTN_PLUS,
					NavBarBtn.BTN_MORE
					), R.menu.recent_calls_menu);
		} else if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && Preferences.isMessagingEnabled()) {
			// Non-legacy with messaging: all four buttons, with the same All/Blocked filter
			// options; the filter view's visibility is not changed here.
			navBar.setTitle("");

			navBar.setButtons(EnumSet.of(
					NavBarBtn.BTN_LOOKUP,
					NavBarBtn.BTN_BLOCK,
					NavBarBtn.BTN_PLUS,
					NavBarBtn.BTN_MORE
					), R.menu.recent_calls_menu);

			filterBar = navBar.getFilterView();
			filterBar.removeAllViews();
			filterBar.addOption(R.string.filter_all, FilterOptions.FO_ALL).addOption(R.string.filter_blocked, FilterOptions.FO_BLOCKED);
			filterBar.select(filterOption);
		} else if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !Preferences.isMessagingEnabled()) {
			// Legacy without messaging: only a title and no buttons.
			navBar.setTitle(R.string.legacy_messaging);
			navBar.clearButtons();
		} else if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !Preferences.isMessagingEnabled()) {
			// Non-legacy without messaging: empties the filter options and sets the title.
			filterBar = navBar.getFilterView();
			filterBar.removeAllViews();
			navBar.setTitle(R.string.legacy_messaging);
		}
	}

	@Override
	protected void fillHelpOverlay(HelpOverlayViewContainer helpOverlayContainer, ViewGroup root, View anchor) {
		// The first overlay gets the generic help. With an anchor, a second overlay is added and
		// the messaging page loads into it; without one, the page loads into the first overlay.
		HelpOverlayView lv = helpOverlayContainer.addOverlay();

		showHelpOverlay(lv, root, anchor);
		lv = anchor != null ? helpOverlayContainer.addOverlay() : lv;

		/* Messages Help */
		lv.loadPage("messaging.html");

		/* Show the overlay */
		helpOverlayContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFilterChanged(Object id, boolean isSubID) {
		// Picking the current option does nothing. Otherwise needsReload is set so refreshList
		// actually requeries, then the tab badges are updated.
		if (id == filterOption)
			return;

		filterOption = (FilterOptions) id;

		needsReload = true;
		refreshList();

		((MainActivity) activity).updateBadges();
	}

	@Override
	public boolean onItemMenuSelected(MenuItem item, CallLogEntry entry, boolean isItem) {
		switch (item.getItemId()) {
		case R.id.remove:
			// The first-time text is used only when the app need not be the default SMS app and
			// the prompt flag is still set.
			final boolean isFirst = !AppContext.requiresDefaultSmsApp() && Preferences.Option.INTERNAL_PROMT_DELETE_MESSAGE.getBoolean();

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialogContent = inflater.inflate(R.layout.dialer_dialog, null);

			AlertDialog.Builder alert = DialogUtils.createBuilder(activity);
			TextView tv = (TextView) dialogContent.findViewById(R.id.dialog_msg);
			tv.setText(getString(isFirst ? R.string.alert_remove_message_from_list_firsttime
					: R.string.alert_remove_messageitem_from_list_msg));

			alert.setTitle(R.string.alert_remove_messageitem_from_list_title)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_remove, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Deletion runs only on the positive button; cancel just closes the dialog.
					removeSelectedEntries();
				}
			})
			.setNegativeButton(R.string.dialog_btn_cancel, null);
			final AlertDialog alertDialog = alert.create();

			// The custom layout is attached after create with zero padding.
			alertDialog.setView(dialogContent, 0, 0, 0, 0);
			alertDialog.show();

			// The first-time text is shown only once
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs on any dismissal, remove or cancel alike.
					Preferences.Option.INTERNAL_PROMT_DELETE_MESSAGE.set(false);
				}
			});

			return true;
		default:
			return super.onItemMenuSelected(item, entry, isItem);
		}
	}

	@Override
	public boolean onPermissionGranted(Permission permission) {
		// Stays null below Android O; this value is what requestDefaultSmsApp receives.
		Activity activity = null;
	
		switch (permission) {
		case CHANGE_NETWORK_STATE:
		case WRITE_SETTINGS:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				activity = this.activity;
			break;
		case GROUP_SMS:
			// An SMS grant starts the second-stage request and stops early while the combined
			// check still fails. Permissions not listed here return without asking to become the
			// default SMS app. Every path returns false.
			requestRequiredPermissions();
			if (hasRequiredPermissions()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					activity = this.activity;
			} else
				return false;
			break;
		default:
			return false;
		}
		AppContext.requestDefaultSmsApp(activity);
		return false;

	}

	@Override
	protected void startLoading() {
		// wasBlocked means items with the true flag exist and messaging is enabled. isBlocked
		// covers those items with messaging disabled, or any items with the false flag.
		boolean wasBlocked = (Preferences.hasItems(ContentType.SMS, true) || Preferences.hasItems(ContentType.MMS, true)) && Preferences.isMessagingEnabled();
		boolean isBlocked = ((Preferences.hasItems(ContentType.SMS, true) || Preferences.hasItems(ContentType.MMS, true)) && !Preferences.isMessagingEnabled()) ||
				Preferences.hasItems(ContentType.SMS, false) || Preferences.hasItems(ContentType.MMS, false);

		// Each branch keeps an already chosen filter. With messaging enabled and SMS items flagged
		// true, a null filter becomes FO_BLOCKED, and in every other case FO_ALL; only the
		// non-legacy fallback also updates badges.
		if (wasBlocked)
			filterOption = filterOption == null ? FilterOptions.FO_BLOCKED : filterOption;
		else if (isBlocked)
			filterOption = filterOption == null ? FilterOptions.FO_ALL : filterOption;
		else if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
			filterOption = filterOption == null ? FilterOptions.FO_ALL : filterOption ;
			((MainActivity) activity).updateBadges();
		} else
			filterOption = filterOption != null ? filterOption : FilterOptions.FO_ALL;

		// filterBar stays null until setupToolbar has built it.
		if (filterBar != null)
			filterBar.select(filterOption);


		// A reload is forced only while the adapter has no cursor, so a resume with loaded data
		// skips the query unless something else sets needsReload.
		needsReload = !hasLoadedData();
		refreshList();
		
		// Data and sync events from CallLogEntry and MessageStore reach this fragment; the sync
		// ones drive handleSyncEvent.
		NotificationManager.register(
				this, EnumSet.of(Event.DATA_UPDATE, Event.DATA_SYNC_BEGIN, Event.DATA_SYNC_FINISH),
				CallLogEntry.class, MessageStore.class);

		AppContext.messageObserver.register();
		MessageStore.refresh();
		CCAService.start(activity);

		// Sets the spinner's starting state, since a sync may already be running before
		// registration.
		getNavBar().setProgress(MessageStore.isSyncing(ContentType.SMS) || MessageStore.isSyncing(ContentType.MMS));
	}

	/**
	 * True once the list holds the messages of an earlier load.
	 */
	private boolean hasLoadedData() {
		return cursorAdapter != null && cursorAdapter.getCursor() != null;
	}

	@Override
	protected void refreshList() {
		// Returning here leaves needsReload set, so a later call retries once permissions and
		// default-app status allow it.
		if (!needsReload || !hasRequiredPermissions() || (AppContext.requiresDefaultSmsApp() && !AppContext.isDefaultSmsApp()))
			return;

		needsReload = false;

		boolean isBlocked = true;
		// A switch on a null enum throws NullPointerException, so filterOption must be set first,
		// as startLoading and onFilterChanged do. FO_ALL clears isBlocked and falls through, so
		// both cases share one query: ALL passes (true, false) and BLOCKED passes (false, true).
		switch (filterOption) {
		case FO_ALL:
			isBlocked = false;
		case FO_BLOCKED:
			LogHelper.logDebug(this, "Filter option is " + (isBlocked ? "BLOCKED" : "ALL"));
			cursorAdapter.changeCursor(new CallLogEntry().queryList(!isBlocked, isBlocked));
			break;
		}

		cursorAdapter.selectedPosition = selectedPosition;		
		
		// If the list view is not available, the IllegalStateException is ignored and scroll
		// restore and ads are skipped.
		try {
			getListView().setSelection(listPosition);
			AdHelper.refreshAds2(getListView(), "YOUR_AD_UNIT_ID");
		} catch (IllegalStateException e) { }
    }

	@Override
	protected void exportCallLog() {
		// A true result from the storage request ends the export here.
		if (Permission.GROUP_STORAGE.request(this))
			return;

		File logFile = CallControlFileProvider.getFile("messages-log.csv");
		// A missing file or a failed write shows an error toast and nothing is shared.
		if (logFile == null || !CallLogExporter.exportCallLog(activity, logFile, false)) {
			Toast.makeText(activity, activity.getString(R.string.export_messageslog_exception), Toast.LENGTH_SHORT).show();
			return;
		}

		// Shares through the provider's content URI rather than a file path.
		BrowserUtils.shareFile(
				activity,
				activity.getString(R.string.export_messageslog_subject),
				activity.getString(R.string.export_messageslog_message),
				CallControlFileProvider.getUri(logFile));
	}

	@Override
	protected void confirmEmptyList() {
		// No dialog appears for an empty list.
		if (listAdapter.getCount() == 0)
			return;

		AlertDialog.Builder alert = DialogUtils.createBuilder(activity);
		alert.setMessage(getString(R.string.alert_empty_current_list_msg, 
				getString(filterOption == FilterOptions.FO_BLOCKED ? R.string.msg_all_messages_blocked : R.string.msg_all_messages)))
				.setTitle(R.string.alert_empty_list_title)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_empty_list_clear,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Blocked clears only blocked local entries. All deletes every row of the
						// system SMS and MMS tables as well as all local entries.
						switch (filterOption) {
						case FO_BLOCKED:
							new CallLogEntry().deleteBlocked();
							break;
						case FO_ALL:
							activity.getContentResolver().delete(AppContext.SmsTable.CONTENT_URI, null, null);
							activity.getContentResolver().delete(AppContext.MmsTable.CONTENT_URI, null, null);
							new CallLogEntry().deleteAll();
							break;
						}
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null);
		AlertDialog alertDialog = alert.create();

		alertDialog.show();
	}

	@Override
	protected void removeSelectedEntries() {
		// The inherited removal runs first; message entries then also have their related messages
		// deleted below.
		super.removeSelectedEntries();

		View selected = getListItemView(cursorAdapter.selectedPosition);
		CallLogEntry entry = cursorAdapter.getCallAt(selected);
		// Call entries need nothing more here.
		if (entry != null && entry.getContentType() != ContentType.CALL) {
			Cursor cursor = null;
			
			// Looks up by thread when one is known and by number otherwise.
			if(entry.threadId > 0) 
				cursor = entry.queryByThread(entry.threadId, entry.blocked);
			else
				cursor = entry.queryMessages(entry.number, entry.blocked);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<Long> smsItems = new ArrayList<Long>();
				ArrayList<Long> mmsItems = new ArrayList<Long>();

				// For each row with a thread, the thread is queried again and only messages whose
				// status equals the selected entry's status are kept. A row without a thread is
				// kept only when its own status matches.
				do {
					CallLogEntry e = new CallLogEntry().fromCursor(cursor);
					ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();
					if(e.threadId > 0){
						Cursor c = entry.queryByThread(e.threadId, e.blocked);
						if(c != null && c.moveToFirst()) {
							do{
								CallLogEntry c2 = new CallLogEntry().fromCursor(c);
								if(entry.status == c2.status)
									entries.add(c2);
							}while(c.moveToNext());
						}
						if(c != null)
							c.close();									
					} else if(entry.status == e.status) {
						entries.add(e);
					}

					// Messages with a provider id (above 0) are batched by type; those without one
					// are deleted directly.
					for(CallLogEntry c2 : entries){
						if(c2.getContentType() == ContentType.SMS) {
							if(c2.messageId > 0)
								smsItems.add(c2.messageId);
							else
								c2.delete();
						}
						if(c2.getContentType() == ContentType.MMS) {
							if(c2.messageId > 0)
								mmsItems.add(c2.messageId);
							else
								c2.delete();							
						}
					}
				} while (cursor.moveToNext());

				if (smsItems.size() > 0) {
					Long[] ids = smsItems.toArray(new Long[smsItems.size()]);
					// Provider ids are deleted in one batch per type. Local copies go only when
					// the provider delete succeeds or the entry is blocked.
					if (entry.deleteFromProvider(ContentType.SMS, ids) || entry.blocked)
						entry.deleteLocal(ids);
				}

				if (mmsItems.size() > 0) {
					Long[] ids = mmsItems.toArray(new Long[mmsItems.size()]);
					if (entry.deleteFromProvider(ContentType.MMS, ids) || entry.blocked)
						entry.deleteLocal(ids);
				}
			}
			// Closed whether or not the cursor had rows.
			if (cursor != null)
				cursor.close();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Closes any context menu already open before building this one.
		activity.closeContextMenu();

		MenuInflater menuInflater = activity.getMenuInflater();

		// Mirrors showItemMenu's branches without the highlight or forced icons, matching the More
		// button through navBar instead of a tag lookup.
		if (v.getId() == navBar.getButton(NavBarBtn.BTN_MORE).getId()) {
			menuInflater.inflate(R.menu.recent_calls_menu, menu);
			MenuItem hideBlocked = menu.findItem(R.id.hide_blocked);
			if (hideBlocked != null)
				hideBlocked.setVisible(false);
			MenuItem showBlocked = menu.findItem(R.id.show_blocked);
			if (showBlocked != null)
				showBlocked.setVisible(false);
					
			MenuItem hideCCHDevice = menu.findItem(R.id.hide_cchdevice);
			if (hideCCHDevice != null)
				hideCCHDevice.setVisible(false);
			MenuItem showCCHDevice = menu.findItem(R.id.show_cchdevice);
			if (showCCHDevice != null)
				showCCHDevice.setVisible(false);
			
			menu.findItem(R.id.lookup_top_level).setVisible(!navBar.hasButton(NavBarBtn.BTN_LOOKUP));
			menu.findItem(R.id.block_top_level).setVisible(!navBar.hasButton(NavBarBtn.BTN_BLOCK));
			menu.findItem(R.id.plus_top_level).setVisible(!navBar.hasButton(NavBarBtn.BTN_PLUS));
		} else if (getView().findViewWithTag(R.id.panel) != null) {
			menuInflater.inflate(R.menu.recent_calls_additional_menu, menu);
			View selected = getListItemView(cursorAdapter.selectedPosition);
			if (selected != null) {
				CallLogEntry entry = cursorAdapter.getCallAt(selected);
				MenuItem item = menu.findItem(R.id.add_contact);
				if (item != null)
					item.setVisible(!entry.hasContact());
			}
		} else if (getView().findViewWithTag(R.id.panel_edit_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_contact_menu, menu);
			MenuItem item = menu.findItem(R.id.details);
			item.setTitle(R.string.menu_item_details);
		} else if (getView().findViewWithTag(R.id.panel_complaint_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_add_menu, menu);
			MenuItem item = menu.findItem(R.id.remove);
			item.setTitle(R.string.menu_item_delete);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		// Message rows use their own layout in place of the call-log one.
		if (cursorAdapter != null)
			cursorAdapter.layoutId = R.layout.messages_list_item;

		// When the app must be the default SMS app, the first-time delete text is turned off, so
		// the remove dialog always shows the standard message.
		if (AppContext.requiresDefaultSmsApp()) {
			if (Preferences.Option.INTERNAL_PROMT_DELETE_MESSAGE.getBoolean())
				Preferences.Option.INTERNAL_PROMT_DELETE_MESSAGE.set(false);
		}

		return view;
	}

	@Override
	public void onPause() {
   		// Drops the pending badge runnable so it cannot run while paused.
   		handler.removeCallbacksAndMessages(null);

   		dismissPopupMenu();

		// Read back by refreshList's setSelection.
		listPosition = getListView().getFirstVisiblePosition();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		final View view = getView();
		if (view == null)
			return;

		View emptyView = view.findViewById(R.id.empty);
		if (emptyView != null)
			emptyView.setVisibility(View.GONE);

		View permissionBlock = view.findViewById(R.id.message_permission_block);
		// Blocked state clears the list. The permission layout is inflated into the empty
		// container on the first time only; later resumes just show it again.
		if (!hasRequiredPermissions() || (AppContext.requiresDefaultSmsApp() && !AppContext.isDefaultSmsApp())) {
			cursorAdapter.changeCursor(null);
			LayoutInflater inflater;

			if (permissionBlock == null) {
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.message_permission, (ViewGroup) view.findViewById(android.R.id.empty));

				final View enablePermissionBtn = view.findViewById(R.id.message_permission_enable);
				enablePermissionBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When this returns false, the app asks to become the default SMS app,
						// passing the activity only on O and above.
						boolean hasPermission = requestRequiredPermissions();
						if (hasPermission)
							;
						else
							AppContext.requestDefaultSmsApp(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O? activity : null);
					}
				});
			} else
				permissionBlock.setVisibility(View.VISIBLE);

		} else if (permissionBlock != null && permissionBlock.getVisibility() == View.VISIBLE && AppContext.isDefaultSmsApp() && hasRequiredPermissions()) {
			// The panel was showing and everything is now in place: hide it, rebuild the view with
			// fresh arguments, confirm with a toast and refresh permission state on M and above.
			permissionBlock.setVisibility(View.GONE);
			onViewCreated(view, buildArguments(new Bundle()));

			permissionBlock.setVisibility(View.GONE);

			Toast.makeText(activity, R.string.msg_cc_is_now_default_messaging_app, Toast.LENGTH_LONG).show();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			 	PermissionHelper.refresh();
		}

		
		// Mark messages as viewed and refresh the tab badges shortly after resuming
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Preferences.markViewed(ContentType.SMS);
				Preferences.markViewed(ContentType.MMS);
				((MainActivity) activity).updateBadges();
			}
		}, 100);
		
		// Reset a pending widget action shortly after resuming
		new Handler().postDelayed(new Runnable() {
	        public void run() {
	        	if(Preferences.Option.INTERNAL_WIDGET_ACTION.getInt() == 1)
	        		Preferences.Option.INTERNAL_WIDGET_ACTION.set(-1);
	        	}
		},5L);
		
		// Runs on every resume; both delayed runnables run after it.
		startLoading();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Repeats the layout assignment from onCreateView, so an adapter that was null there still
		// gets the message row layout once it exists.
		if (cursorAdapter != null)
			cursorAdapter.layoutId = R.layout.messages_list_item;
	}
}
