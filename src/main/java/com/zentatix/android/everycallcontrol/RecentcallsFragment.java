/*
 * Shows the device call log as a list filtered to all, missed or blocked calls, and turns taps on
 * rows, row panels and menu items into actions: block, allow, look up, dial, message, show
 * details, remove, clear and export. refreshList swaps a new CallLogEntry query cursor into
 * cursorAdapter, which is wrapped with ads as listAdapter and drives the list. The needsReload
 * flag gates each reload; filter changes, menu toggles and DATA_UPDATE events set it. Update
 * events are coalesced on a single-thread scheduler and then applied on the UI thread.
 * startLoading runs on every resume, picks the initial filter and registers for events; onPause
 * undoes the registration and stops the scheduler.
 */
package com.zentatix.android.everycallcontrol;

import com.zentatix.android.everycallcontrol.ui.activities.ComposeActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactTNFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactsFragment;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.RecentCallInfoFragment;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.CallControlFileProvider;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBarFilter;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;
import com.seltavio.cca.ui.help.overlay.recent_calls.HelpOverlayRecentCalls;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AdHelper;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BleUtils;
import unnamed.BlacklistEntry2;
import unnamed.BrowserUtils;
import unnamed.CallLogAdapter;
import unnamed.CallLogEntry;
import unnamed.CallLogExporter;
import unnamed.ContactInfo;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import unnamed.MessageStore;

/**
 * List fragment that acts as the click listener for rows and row panel buttons, and as the
 * listener for data and sync events from CallLogEntry and MessageStore.
 */
public class RecentcallsFragment extends BaseFragment implements View.OnClickListener, NotificationManager.EventListener {
	/**
	 * Keys for the state bundle: the filter's ordinal and the adapter's selected row.
	 */
	public static final String					EXTRA_FILTER_OPTION = RecentcallsFragment.class.getName() + ".EXTRA_FILTER_OPTION";
	protected static final String				STATE_KEY = RecentcallsFragment.class.getSimpleName() + "_state";
	protected static final String				EXTRA_SELECTED_POSITION = RecentcallsFragment.class.getName() + ".EXTRA_SELECTED_POSITION";
	/**
	 * Picks which query refreshList runs, which toggle items the More menu shows, which help page
	 * loads and which category clearCallLog empties.
	 */
	protected FilterOptions						filterOption = FilterOptions.FO_ALL;
	protected CCANavBarFilter					filterBar;
	/**
	 * Starts true so the first refreshList call loads a cursor; refreshList clears it before
	 * querying.
	 */
	protected boolean							needsReload = true;
	/**
	 * Ad-wrapped adapter built in onStart and set on the list; cursorAdapter is the inner adapter
	 * that holds the cursor and the selected row position.
	 */
	protected ListAdapter	 		 			listAdapter;
	protected CallLogAdapter	 		    	cursorAdapter;
	/**
	 * Set only by the delayed task in startLoading; onPause marks every entry read only once it is
	 * set.
	 */
	protected boolean							callControlActive = false;
	/**
	 * Carries the selection across a reload: refreshList copies it into cursorAdapter and then
	 * resets it to -1.
	 */
	protected int                               selectedPosition = -1;
	/**
	 * Created lazily by onEvent and shut down and nulled in onPause, which also drops any reload
	 * still scheduled.
	 */
	private ScheduledExecutorService			executor;
	/**
	 * The reload scheduled by the latest DATA_UPDATE; it is cancelled when a newer update arrives.
	 */
	private ScheduledFuture<?> 					pendingReload;
	/**
	 * First visible row saved in onPause and reapplied by refreshList; set back to 0 when the
	 * filter changes.
	 */
	private int 								scrollPosition = 0;
	/**
	 * At most one popup is kept; it is dismissed before a new one is built and when the fragment
	 * pauses.
	 */
	protected PopupMenu 						popupMenu = null;

	/**
	 * Add entry's number to one of blocking/filtering lists.
	 */
	private void addNumberToList(Constants.PermissionType type, CallLogEntry entry) {
		// The entry covers calls, SMS and MMS from the number. A save failure is only logged, so
		// the user gets no feedback.
		BlacklistEntry2 listEntry = new BlacklistEntry2();
		listEntry.setNumber(entry.number);
		listEntry.channels = EnumSet.of(Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS);
		listEntry.listType = type;
		listEntry.number = entry.number;
		if (entry.name != null) {
			listEntry.name = entry.name;
		}
		if (!listEntry.save()) {
			LogHelper.logWarning(this, "cant add " + entry.number + " to " + type);
		}
	}

	/**
	 * The preference is only stored under FO_ALL. needsReload is ORed with "value changed", so
	 * picking the current value adds no reload but keeps one already pending. Under other filters
	 * refreshList runs with the existing flag.
	 */
	private void setShowBlocked(boolean showBlocked) {
		if (this.filterOption == FilterOptions.FO_ALL) {
			this.needsReload |= Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.getBoolean() != showBlocked;
			Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.set(showBlocked);
		}
		refreshList();
	}

	private boolean isNumberValid(CallLogEntry entry, boolean silent) {
		// Null, private and unknown numbers cannot be dialled, messaged or listed; silent
		// suppresses the toast for callers that pick another path.
		if (entry.number == null || entry.number.isPrivate() || entry.number.isUnknown()) {
			if (!silent) {
				Toast.makeText(activity, R.string.msg_sorry_no_number, Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Same pattern as setShowBlocked, for the option that refreshList turns into the "*" query
	 * argument.
	 */
	private void setShowCchDevice(boolean showCchDevice) {
		if (this.filterOption == FilterOptions.FO_ALL) {
			this.needsReload |= Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.getBoolean() != showCchDevice;
			Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.set(showCchDevice);
		}
		refreshList();
	}

	private boolean validateNumber(CallLogEntry entry) {
		// Non-silent variant: the user sees a toast when the number is rejected.
		return this.isNumberValid(entry, false);
	}

	private void openComposeMessage(CallLogEntry entry) {
		// The composer gets the call log id, not the number, so it resolves the conversation from
		// the entry itself.
		Intent intent = new Intent(activity, ComposeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong(ComposeActivity.LOG_ID_EXTRA, entry.id);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@TargetApi(11)
	private void dismissPopupMenu() {
		// PopupMenu exists only from API 11; below that a context menu is used and there is
		// nothing to dismiss.
		if (this.popupMenu != null && Build.VERSION.SDK_INT >= 11) {
			this.popupMenu.dismiss();
		}
	}

	@Override
	public void registerNotifications() {
		super.registerNotifications();
		NotificationManager.unregister(this);
	}

	/**
	 * Confirms a list action; the positive button's string id also selects what its listener does.
	 * When alertDoNotShowOption is set and true, the dialog is skipped: the positive action runs
	 * at once and a "done" toast appears. For example, blocking with the block-list do-not-show
	 * option on adds the number and opens its tab without asking.
	 */
	public void showActionDialog(final int positiveButton, final int negativeButton, final int neutralButton, final int titleRes, final String msgText, final Preferences.Option alertDoNotShowOption, final CallLogEntry entry) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Branches on the positive button's resource id. Adding to the black list also
				// opens the number's tab; adding to the white list stays on this screen.
				if (positiveButton == R.string.to_blacklist_btn) {
					RecentcallsFragment.this.addNumberToList(Constants.PermissionType.BLACK_LIST, entry);
					RecentcallsFragment.this.openNumberTab(entry);
				}
				else if (positiveButton == R.string.to_whitelist_btn) {
					RecentcallsFragment.this.addNumberToList(Constants.PermissionType.WHITE_LIST, entry);
				}
				else if (positiveButton == R.string.lookup_btn) {
					Bundle bundle = new Bundle();
					// Lookup passes the number as text, or an empty string when no entry was
					// given.
					String nb = entry == null ? "" : entry.number.toString();
					if (TextUtils.isEmpty(nb)) {
						bundle.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
					}
					else {
						bundle.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, nb);
					}
					((MainActivity) RecentcallsFragment.this.activity).showFragment(RecentcallsFragment.this, LookupFragment.class, bundle);
				}
				// Checked on its own instead of in the else chain; it repeats the black-list
				// action for the "after report" button.
				if (positiveButton == R.string.to_blacklist_after_report_btn) {
					RecentcallsFragment.this.addNumberToList(Constants.PermissionType.BLACK_LIST, entry);
					RecentcallsFragment.this.openNumberTab(entry);
				}
			}
		};
		if (alertDoNotShowOption != null && alertDoNotShowOption.getBoolean()) {
			listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
			Toast.makeText(RecentcallsFragment.this.activity, R.string.done, Toast.LENGTH_LONG).show();
			return;
		}
		View alertLayout = DialogUtils.inflate(this.activity, R.layout.dialer_dialog);
		TextView dialog_msg = (TextView) alertLayout.findViewById(R.id.dialog_msg);
		dialog_msg.setText(msgText);
		// The checkbox writes the option as soon as it is toggled, so the choice is kept even if
		// the dialog is then dismissed.
		if (alertDoNotShowOption != null) {
			((CompoundButton) alertLayout.findViewWithTag("dialog_cb")).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					alertDoNotShowOption.set(isChecked);
				}
			});
			alertLayout.findViewWithTag("dialog_cb").setVisibility(View.VISIBLE);
		}
		else {
			alertLayout.findViewWithTag("dialog_cb").setVisibility(View.GONE);
		}
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        // A zero id omits that button or title; the negative button has no listener and only
        // closes the dialog.
        if (titleRes > 0) {
			builder.setTitle(titleRes);
		}
		if (positiveButton > 0) {
			builder.setPositiveButton(positiveButton, listener);
		}
		if (negativeButton > 0) {
			builder.setNegativeButton(negativeButton, null);
		}
		if (neutralButton > 0) {
			// The neutral button opens the advanced number screen in call-log mode for this
			// entry's id.
			builder.setNeutralButton(neutralButton, new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Bundle bundle = new Bundle();
					bundle.putLong(ContactTNFragment.extraId, entry.id);
					bundle.putInt(ContactTNFragment.extraType, ContactTNFragment.Mode.CALL_LOG.ordinal());
					((MainActivity) RecentcallsFragment.this.activity).showFragment(RecentcallsFragment.this, ContactTNFragment.class, bundle);
				}
			});
		}
		AlertDialog dialog = builder.create();
		// setView is called on the created dialog so the custom layout can be placed with zero
		// spacing.
		dialog.setView(alertLayout, 0, 0, 0, 0);
		dialog.show();
	}

	@TargetApi(11)
	public void showItemMenu(View anchor) {
		this.dismissPopupMenu();
		// The three-argument constructor with end gravity needs API 19; older versions anchor with
		// the default gravity.
		this.popupMenu = Build.VERSION.SDK_INT >= 19 ? new PopupMenu(this.activity, anchor, 5 /* Gravity.END */) : new PopupMenu(this.activity, anchor);
		MenuInflater menuInflater = this.popupMenu.getMenuInflater();
		this.popupMenu.setOnMenuItemClickListener(new PopupItemClickListener());
		if (anchor.getId() == this.getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE).getId()) {
			MenuItem showBlocked;
			MenuItem hideBlocked;
			MenuItem showCchDeviceItem;
			MenuItem hideCchDeviceItem;
			Menu menu = this.popupMenu.getMenu();
			menuInflater.inflate(R.menu.recent_calls_menu, menu);
			hideBlocked = menu.findItem(R.id.hide_blocked);
			showBlocked = menu.findItem(R.id.show_blocked);
			hideCchDeviceItem = menu.findItem(R.id.hide_cchdevice);
			showCchDeviceItem = menu.findItem(R.id.show_cchdevice);
			// Under FO_ALL only one item of each show/hide pair is visible, matching the stored
			// preference. The device pair is hidden when BLE is unsupported. Other filters hide
			// all four toggles.
			if (this.filterOption == FilterOptions.FO_ALL) {
				if (hideBlocked != null) {
					hideBlocked.setVisible(Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.getBoolean());
				}
				if (showBlocked != null) {
					showBlocked.setVisible(!Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.getBoolean());
				}
				if (hideCchDeviceItem != null) {
					hideCchDeviceItem.setVisible(BleUtils.isBleSupported() ? Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.getBoolean() : false);
				}
				if (showCchDeviceItem != null) {
					showCchDeviceItem.setVisible(BleUtils.isBleSupported() ? !Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.getBoolean() : false);
				}
			}
			else {
				if (hideBlocked != null) {
					hideBlocked.setVisible(false);
				}
				if (showBlocked != null) {
					showBlocked.setVisible(false);
				}
				if (hideCchDeviceItem != null) {
					hideCchDeviceItem.setVisible(false);
				}
				if (showCchDeviceItem != null) {
					showCchDeviceItem.setVisible(false);
				}
			}
			// Top-level lookup and block entries appear in the menu only when the nav bar lacks
			// those buttons, as in legacy mode where only More is shown.
			menu.findItem(R.id.lookup_top_level).setVisible(!this.getNavBar().hasButton(CCANavBar.NavBarBtn.BTN_LOOKUP));
			menu.findItem(R.id.block_top_level).setVisible(!this.getNavBar().hasButton(CCANavBar.NavBarBtn.BTN_BLOCK));
		}
		else if (this.getView().findViewWithTag(R.id.panel) != null || this.getView().findViewWithTag(R.id.item) != null) {
			MenuItem addContactItem;
			menuInflater.inflate(R.menu.recent_calls_additional_menu, this.popupMenu.getMenu());
			// When the selected row is off screen, no view is found and add_contact keeps its
			// default visibility; otherwise it is hidden for entries that already have a contact.
			View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
			CallLogEntry selectedEntry = selectedView != null ? this.cursorAdapter.getCallAt(selectedView) : null;
			if (selectedView != null && (addContactItem = this.popupMenu.getMenu().findItem(R.id.add_contact)) != null) {
				addContactItem.setVisible(!selectedEntry.hasContact());
			}
			MenuItem detailsItem = this.popupMenu.getMenu().findItem(R.id.details);
			if (detailsItem != null) {
				// The details title is recoloured with a span covering its full length.
				SpannableString title = new SpannableString(detailsItem.getTitle().toString());
				title.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.image_bg)), 0, title.length(), 0);
				detailsItem.setTitle(title);
			}
			// force the popup to show item icons
			try {
				Field[] fields = popupMenu.getClass().getDeclaredFields();
				for (Field field : fields) {
					if ("mPopup".equals(field.getName())){
						field.setAccessible(true);
						Object popupParent = field.get(popupMenu);
						Class<?> popupParentClass = Class.forName(popupParent.getClass().getName());
						Method method = popupParentClass.getMethod("setForceShowIcon", boolean.class);
						method.invoke(popupParent, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (this.getView().findViewWithTag(R.id.panel_edit_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_contact_menu, this.popupMenu.getMenu());
		}
		else if (this.getView().findViewWithTag(R.id.panel_complaint_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_additional_menu, this.popupMenu.getMenu());
		}
		this.popupMenu.show();
	}


	/**
	 * Dispatches a tap by view id. A non-null callLogEntry replaces the entry found from the view:
	 * showNumberChooser re-enters here with the chosen number and noNumber true, so the chooser is
	 * not shown again. nb is the label used in dialogs: the formatted number, with " (name)"
	 * appended when a name exists, or the "unknown" string when there is no number.
	 */
	public void handleItemClick(View view, CallLogEntry callLogEntry, boolean noNumber) {
		String nb;
		// Remembers the adapter's selection so the next refreshList can restore it.
		this.selectedPosition = this.cursorAdapter.selectedPosition;
        CallLogEntry entry = callLogEntry == null ? this.cursorAdapter.getCallAt(view) : callLogEntry;
		nb = this.getString(R.string.number_unknown);
		if (entry.number != null) {
			nb = entry.number.getFormatted();
			if (!TextUtils.isEmpty(entry.name)) {
				nb = nb + " (" + entry.name + ")";
			}
		}
		int viewId = view.getId();
		// Every id except the banner is handled inside this block and returns; a banner tap falls
		// through to the purchase screen at the end.
		if (viewId != R.id.banner) {
			if (viewId == R.id.item) {
                Object last;
				// SMS and MMS rows skip the menu: the entry is marked read and the composer opens.
				if (entry.contentTypes.contains(Constants.ContentType.SMS) || entry.contentTypes.contains(Constants.ContentType.MMS)) {
					entry.markRead();
					this.openComposeMessage(entry);
					return;
				}
				last = view.getTag();
				// Stores the row position for later menu handlers, then tags the view so
				// showItemMenu or onCreateContextMenu can locate it; the old tag is restored after
				// the menu opens.
				this.cursorAdapter.selectedPosition = this.cursorAdapter.getPositionOf(view);
				view.setTag(R.id.item);
				if (Build.VERSION.SDK_INT >= 11) {
					this.showItemMenu(view);
					view.setTag(last);
				}
				else {
					this.activity.openContextMenu(view);
					view.setTag(last);
				}
				return;
			}
			if (viewId == R.id.panel) {
				Object last;
                last = view.getTag();
				// A panel's tag holds its row's position as an Integer, read here before the tag
				// is swapped.
				this.cursorAdapter.selectedPosition = (Integer) last;
				view.setTag(R.id.panel);
				if (Build.VERSION.SDK_INT >= 11) {
					this.showItemMenu(view);
					view.setTag(last);
                } else {
					this.activity.openContextMenu(view);
					view.setTag(last);
				}
				return;
			}
			if (viewId == R.id.panel_block_btn) {
				// Checks run in this order: usable number, block-list limit, then the number
				// chooser for contacts with several numbers; only after all three does the
				// confirmation dialog appear.
				if (!this.validateNumber(entry)) {
					return;
				}
				if (!DialogUtils.checkBlockedLimit((MainActivity) this.activity, "BLOCKED_LIST_FULL")) {
					return;
				}
				if (!noNumber && this.showNumberChooser(view, entry)) {
					return;
				}
				this.showActionDialog(R.string.to_blacklist_btn, R.string.no_btn, R.string.to_blacklist_advanced_btn, R.string.to_blacklist_title
						, this.activity.getString(R.string.toblocklist_dialog_msg, nb), Option.INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW, entry);
				return;
			}
			if (viewId == R.id.panel_call_btn) {
				if (!this.validateNumber(entry)) {
					return;
				}
				if (!noNumber && this.showNumberChooser(view, entry)) {
					return;
				}
				// Dialling needs an attached activity and a number; without either the tap does
				// nothing.
				if (this.activity != null && entry.number != null) {
					BrowserUtils.dial(this.activity, entry.number.toString());
				}
				return;
			}
			if (viewId == R.id.panel_complaint_btn) {
                Object last;
                last = view.getTag();
				view.setTag(R.id.panel_complaint_btn);
				if (Build.VERSION.SDK_INT >= 11) {
					this.showItemMenu(view);
					view.setTag(last);
				}
				else {
					this.activity.openContextMenu(view);
					view.setTag(last);
				}
				return;
			}
			if (viewId == R.id.panel_edit_btn) {
				// Entries with a contact open the contact screen, using contactId when positive
				// and otherwise the first contact whose number matches. If no contact matches, the
				// error is logged and nothing opens.
				if (entry.hasContact()) {
					if (!noNumber && this.showNumberChooser(view, entry)) {
						return;
					}
					Bundle bundle = new Bundle();
					if (entry.contactId > 0) {
						bundle.putLong(ContactFragment.extraIdKey, entry.contactId);
					}
					else {
						ContactInfo[] ci = ContactInfo.findByNumber(entry.number);
						if (ci == null || ci.length < 1) {
							LogHelper.logError(this, "Contact not found");
							return;
						}
						bundle.putLong(ContactFragment.extraIdKey, ci[0].id);
					}
					MainActivity mainActivity = (MainActivity) this.activity;
					RecentcallsFragment recentcallsFragment = this;
					Class<ContactFragment> clazz = ContactFragment.class;
					mainActivity.showFragment(recentcallsFragment, clazz, bundle);
					return;
				}
				// Entries without a contact and without a usable number go straight to the details
				// screen; other entries get the contact menu.
				if (!this.isNumberValid(entry, true)) {
					Bundle bundle = new Bundle();
					bundle.putLong(RecentCallInfoFragment.extraId, entry.id);
					bundle.putInt(RecentCallInfoFragment.extraType, RecentCallInfoFragment.ViewMode.CALL_LOG.ordinal());
					MainActivity mainActivity = (MainActivity) this.activity;
					RecentcallsFragment recentcallsFragment = this;
					Class<RecentCallInfoFragment> clazz = RecentCallInfoFragment.class;
					mainActivity.showFragment(recentcallsFragment, clazz, bundle);
					return;
				}
                Object last = view.getTag();
				view.setTag(R.id.panel_edit_btn);
				if (Build.VERSION.SDK_INT >= 11) {
					this.showItemMenu(view);
					view.setTag(last);
				}
				else {
					this.activity.openContextMenu(view);
					view.setTag(last);
				}
				return;
			}
			if (viewId == R.id.panel_message_btn) {
				if (!this.validateNumber(entry)) {
					return;
				}
				this.openComposeMessage(entry);
				return;
			}
			if (viewId == R.id.panel_white_btn) {
				if (!this.validateNumber(entry)) {
					return;
				}
				if (!DialogUtils.checkAllowedLimit((MainActivity) this.activity, "ALLOWED_LIST_FULL")) {
					return;
				}
				if (!noNumber && this.showNumberChooser(view, entry)) {
					return;
				}
				this.showActionDialog(R.string.to_whitelist_btn, R.string.no_btn, R.string.to_allowlist_advanced_btn, R.string.to_whitelist_title
						, this.activity.getString(R.string.towhitelist_dialog_msg, nb), Option.INTERNAL_TO_WHITELIST_ALERT_DONOTSHOW, entry);
			}
			return;
		}
		// Banner taps open the purchase screen, tagged with this screen as the origin.
		Bundle bundle = new Bundle();
		bundle.putString(PurchaseFragment.EXTRA_ORIGIN, "RECENT_CALLS_BANNER");
		((MainActivity) this.activity).showFragment(this, PurchaseFragment.class, bundle);
	}

	/**
	 * Coalesces updates: each DATA_UPDATE cancels the pending reload and schedules a new one 150
	 * ms later. For example, three updates 50 ms apart give one reload about 150 ms after the
	 * last. The scheduled task hops to the UI thread before touching the list. Every event,
	 * DATA_UPDATE included, is also passed to handleSyncEvent on the UI thread.
	 */
	@Override
	public void onEvent(final NotificationManager.Event event, Class<?> cls, final Object data) {
		if (event == NotificationManager.Event.DATA_UPDATE) {
			if (this.executor == null) {
				this.executor = Executors.newSingleThreadScheduledExecutor();
			}
			if (this.pendingReload != null) {
				// cancel(false) stops a reload that has not started; one already running on the
				// executor is not interrupted.
				this.pendingReload.cancel(false);
			}
			// coalesce bursts of updates into a single reload
			this.pendingReload = this.executor.schedule(new Runnable() {

				@Override
				public void run() {
					RecentcallsFragment.this.activity.runOnUiThread(new Runnable() {
						public void run() {
							RecentcallsFragment.this.needsReload = true;
							RecentcallsFragment.this.refreshList();
						}
					});
				}
			}, 150, TimeUnit.MILLISECONDS);
		}
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RecentcallsFragment.this.handleSyncEvent(event, data);
			}
		});
	}

	/**
	 * Data that is not a ContentType counts as CALL. Only call sync begin and finish toggle the
	 * nav bar progress; other events and types are ignored.
	 */
	protected void handleSyncEvent(NotificationManager.Event event, Object data) {
		Constants.ContentType contentType = Constants.ContentType.CALL;
		if (data != null && data instanceof Constants.ContentType) {
			contentType = (Constants.ContentType) data;
		}
		if (event == NotificationManager.Event.DATA_SYNC_BEGIN && contentType == Constants.ContentType.CALL) {
			this.getNavBar().setProgress(true);
			return;
		}
		if (event == NotificationManager.Event.DATA_SYNC_FINISH && contentType == Constants.ContentType.CALL) {
			this.getNavBar().setProgress(false);
		}
	}

	/**
	 * Lookup opens with an empty number. Block opens the contacts list on the blocked filter with
	 * its add dialog open. More opens the menu anchored on the More button.
	 */
	@Override
	public void onNavBarButton(CCANavBar.NavBarBtn btn) {
		Bundle bundle;
		super.onNavBarButton(btn);
		switch (btn) {
			case BTN_LOOKUP: {
				bundle = new Bundle();
				bundle.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
				((MainActivity) this.activity).showFragment(this, LookupFragment.class, bundle);
				break;
			}
			case BTN_BLOCK: {
				bundle = new Bundle();
				bundle.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_BLOCKED.ordinal());
				bundle.putBoolean(ContactsFragment.EXTRA_OPEN_ADD_DIALOG, true);
				((MainActivity) this.activity).showFragment(this, ContactsFragment.class, bundle);
				break;
			}
			case BTN_MORE: {
				// Without a view there is no More button to anchor the menu on.
				if (this.getView() == null) {
					return;
				}
				if (Build.VERSION.SDK_INT >= 11) {
					this.showItemMenu((View) this.getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
					break;
				}
				// The context-menu path is the last case, so ending without break leaves the
				// switch.
				this.activity.openContextMenu(this.getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
			}
		}
	}

	/**
	 * Rebuilds the filter options each time; removeAllViews prevents duplicates when the toolbar
	 * is set up again. Legacy mode hides the filter bar, shows the title and keeps only More.
	 */
	@Override
	public void setupToolbar() {
		CCANavBar navBar = getNavBar();
		if (navBar == null) {
			return;
		}
		super.setupToolbar();
		this.filterBar = navBar.getFilterView();
		this.filterBar.removeAllViews();
		this.filterBar.addOption(R.string.filter_all, FilterOptions.FO_ALL).addOption(R.string.filter_missed, FilterOptions.FO_MISSED)
				.addOption(R.string.filter_blocked, FilterOptions.FO_BLOCKED);
		EnumSet<CCANavBar.NavBarBtn> buttons;
		if (Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
			this.filterBar.setVisibility(View.GONE);
			navBar.showTitle();
			buttons = EnumSet.of(CCANavBar.NavBarBtn.BTN_MORE);
		}
		else {
			buttons = EnumSet.of(CCANavBar.NavBarBtn.BTN_LOOKUP, CCANavBar.NavBarBtn.BTN_BLOCK, CCANavBar.NavBarBtn.BTN_MORE);
		}
		navBar.setButtons(buttons, R.menu.recent_calls_menu);
	}

	/**
	 * Delegates to the shared recent-calls overlay, which places its hints over the given root and
	 * row.
	 */
	protected void showHelpOverlay(HelpOverlayView helpOverlayView, ViewGroup viewGroup, View view) {
		HelpOverlayRecentCalls.getInstance().showOverlays(this, helpOverlayView, viewGroup, view);
	}

	@Override
	public void onShowHelp(HelpOverlayViewContainer helpOverlayViewContainer) {
		super.onShowHelp(helpOverlayViewContainer);
		ViewGroup viewGroup = null;
		View view = null;
		if (this.listAdapter != null && !this.listAdapter.isEmpty() && this.listAdapter.getCount() > 1) {
			ListView listView = this.getListView();
			int nextNonAdPosition = AdHelper.nextNonAdPosition(this.listAdapter, listView.getFirstVisiblePosition() + 1);
			viewGroup = (ViewGroup) this.getListItemView(nextNonAdPosition);
		}
		else if (this.listAdapter != null && !this.listAdapter.isEmpty() && this.listAdapter.getCount() == 1) {
			viewGroup = (ViewGroup) this.getListItemView(this.getListView().getFirstVisiblePosition());
		}
		view = viewGroup;
		ViewGroup rootView = (ViewGroup) this.getView().getRootView();
		if (rootView == null) {
			rootView = (ViewGroup) this.getView().findViewById(R.id.fragment_container);
		}
		this.fillHelpOverlay(helpOverlayViewContainer, rootView, view);
	}

	/**
	 * The first overlay gets the recent-calls hints. When a row exists, a second overlay is added
	 * for the filter's help page; otherwise the page loads into the first overlay.
	 */
	protected void fillHelpOverlay(HelpOverlayViewContainer helpOverlayViewContainer, ViewGroup rootView, View view) {
		String page = null;

		HelpOverlayView helpOverlayView = helpOverlayViewContainer.addOverlay();
		this.showHelpOverlay(helpOverlayView, rootView, view);
		if (view != null) {
			helpOverlayView = helpOverlayViewContainer.addOverlay();
		}
		switch (this.filterOption) {
			case FO_ALL: {
				page = "recentcalls-all.html";
				helpOverlayView.loadPage(page);
				break;
			}
			case FO_MISSED: {
				page = "recentcalls-missed.html";
				helpOverlayView.loadPage(page);
				break;
			}
			case FO_BLOCKED: {
				page = "recentcalls-blocked.html";
				helpOverlayView.loadPage(page);
				break;
			}
		}
		helpOverlayViewContainer.setVisibility(View.VISIBLE);
	}


	@Override
	public void onFilterChanged(Object option, boolean byUser) {
		super.onFilterChanged(option, byUser);
		this.needsReload = option != this.filterOption;
		if (this.needsReload && byUser) {
			switch (this.filterOption) {
				case FO_ALL: {
					new CallLogEntry().markAllAsRead();
					break;
				}
				case FO_MISSED: {
					new CallLogEntry().markSeenByType(3);
					break;
				}
				case FO_BLOCKED: {
					new CallLogEntry().markBlockedAsRead();
				}
			}
		}
		this.filterOption = (FilterOptions) option;
		if (this.needsReload) {
			this.scrollPosition = 0;
		}
		this.refreshList();
	}

	public void openNumberTab(CallLogEntry entry) {
		((MainActivity) RecentcallsFragment.this.activity).openContact(entry.number.toString(), ContactTNFragment.Mode.CALL_LOG, entry.id);
	}

	/**
	 * Shared by the popup and the context menu. callLogEntry is the selected row's entry or the
	 * number picked in the chooser, and noNumber true skips the chooser. Call and message return
	 * false when the number is rejected; the list actions return true even when they stop early.
	 */
	public boolean onItemMenuSelected(MenuItem item, CallLogEntry callLogEntry, boolean noNumber) {
		Bundle bundle = new Bundle();
		int itemId = item.getItemId();
		if (itemId == R.id.hide_blocked) {
			this.setShowBlocked(false);
			return true;
		}
		else if (itemId == R.id.show_blocked) {
			this.setShowBlocked(true);
			return true;
		}
		else if (itemId == R.id.hide_cchdevice) {
			this.setShowCchDevice(false);
			return true;
		}
		else if (itemId == R.id.show_cchdevice) {
			this.setShowCchDevice(true);
			return true;
		}
		else if (itemId == R.id.saveList) {
			this.exportCallLog();
			return true;
		}
		else if (itemId == R.id.call) {
			if (!this.validateNumber(callLogEntry)) {
				return false;
			}
			// Dialling from the menu also needs the selected row to be on screen; otherwise it
			// returns false without dialling.
			View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
			if (selectedView != null && (noNumber || !this.showNumberChooser(selectedView, callLogEntry))) {
				if (this.activity != null && callLogEntry.number != null) {
					BrowserUtils.dial(this.activity, callLogEntry.number.toString());
				}
				return true;
			}
			return false;
		}
		else if (itemId == R.id.message) {
			if (!this.validateNumber(callLogEntry)) {
				return false;
			}
			this.openComposeMessage(callLogEntry);
			return true;
		}
		else if (itemId == R.id.allow_it) {
			if (!this.validateNumber(callLogEntry)) {
				return true;
			}
			if (!DialogUtils.checkAllowedLimit((MainActivity) this.activity, "ALLOWED_LIST_FULL")) {
				return true;
			}
			View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
			if (selectedView != null) {
				if (!noNumber && this.showNumberChooser(selectedView, callLogEntry)) {
					return true;
				}
				String nb = callLogEntry == null ? "" : callLogEntry.number.toString();
				this.showActionDialog(R.string.to_whitelist_btn, R.string.no_btn, R.string.to_allowlist_advanced_btn, R.string.to_whitelist_title
						, this.activity.getString(R.string.towhitelist_dialog_msg, nb), Option.INTERNAL_TO_WHITELIST_ALERT_DONOTSHOW, callLogEntry);
			}
			return true;
		}
		else if (itemId == R.id.block_it) {
			if (!this.validateNumber(callLogEntry)) {
				return true;
			}
			if (!DialogUtils.checkBlockedLimit((MainActivity)this.activity, "BLOCKED_LIST_FULL")) {
				return true;
			}
			View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
			// Unlike the panel button, blocking from the menu adds the number straight away, with
			// no confirmation dialog.
			if (selectedView != null && (noNumber || !this.showNumberChooser(selectedView, callLogEntry))) {
				this.addNumberToList(Constants.PermissionType.BLACK_LIST, callLogEntry);
				this.openNumberTab(callLogEntry);
			}
			return true;
		}
		else if (itemId == R.id.report) {
			if (!this.validateNumber(callLogEntry)) {
				return true;
			}
			// The chooser gets the MenuItem as its anchor, so a pick re-enters this method with
			// noNumber true.
			if (noNumber || !this.showNumberChooser(item, callLogEntry)) {
				this.openNumberTab(callLogEntry);
			}
			return true;
		}
		else if (itemId == R.id.lookup) {
			if (!this.validateNumber(callLogEntry)) {
				return true;
			}
			if (noNumber || !this.showNumberChooser(item, callLogEntry)) {
				String nb = callLogEntry == null ? "" : callLogEntry.number.toString();
				if (TextUtils.isEmpty(nb)) {
					bundle.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
				}
				else {
					bundle.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, nb);
				}
				((MainActivity) this.activity).showFragment(this, LookupFragment.class, bundle);
			}
			return true;
		}
		else if (itemId == R.id.add_contact) {
			BrowserUtils.addContact(this.activity, callLogEntry.number.toString(), callLogEntry.name);
			return true;
		}
		else if (itemId == R.id.remove) {
            // Removal needs confirmation in a non-cancelable dialog; removeSelectedEntries runs
            // only on the positive button.
            View view = ((LayoutInflater) this.activity.getSystemService("layout_inflater")).inflate(R.layout.dialer_dialog, null);
            TextView dialog_msg = (TextView) view.findViewById(R.id.dialog_msg);
            dialog_msg.setText(this.getString(R.string.alert_remove_item_from_list_msg));
            AlertDialog.Builder builder = DialogUtils.createBuilder(this.activity);
            builder.setTitle(R.string.alert_remove_item_from_list_title).setCancelable(false)
				.setPositiveButton(R.string.btn_remove, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						RecentcallsFragment.this.removeSelectedEntries();
						dialog.cancel();
					}
				}).setNegativeButton(R.string.dialog_btn_cancel, null);
			AlertDialog alert = builder.create();
			alert.setView(view, 0, 0, 0, 0);
			alert.show();
			return true;
		}
		else if (itemId == R.id.details) {
			bundle.putLong(RecentCallInfoFragment.extraId, callLogEntry.id);
			bundle.putInt(RecentCallInfoFragment.extraType, RecentCallInfoFragment.ViewMode.CALL_LOG.ordinal());
			((MainActivity) RecentcallsFragment.this.activity).showFragment(RecentcallsFragment.this, RecentCallInfoFragment.class, bundle);
			return true;
		}
		else if (itemId == R.id.to_allowedlist) {
			bundle.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_ALLOWED.ordinal());
			((MainActivity) this.activity).showFragment(this, ContactsFragment.class, bundle);
			return true;
		}
		else if (itemId == R.id.to_blacklist) {
			bundle.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_BLOCKED.ordinal());
			((MainActivity) this.activity).showFragment(this, ContactsFragment.class, bundle);
			return true;
		}
		else if (itemId == R.id.emptyList) {
			this.confirmEmptyList();
			return true;
		}
		else if (itemId == R.id.help) {
			this.showHelp();
			return true;
		}
		else if (itemId == R.id.settings) {
			this.activity.onKeyUp(82, null);
			return true;
		}
		else if (itemId == R.id.lookup_top_level) {
			this.onNavBarButton(CCANavBar.NavBarBtn.BTN_LOOKUP);
			return true;
		}
		else if (itemId == R.id.block_top_level) {
			this.onNavBarButton(CCANavBar.NavBarBtn.BTN_BLOCK);
			return true;
		}
		else if (itemId == R.id.plus_top_level) {
			this.onNavBarButton(CCANavBar.NavBarBtn.BTN_PLUS);
			return true;
		}
		else {
			// From API 11 unknown items are reported as unhandled; below that the base
			// context-menu handler decides.
			if (Build.VERSION.SDK_INT >= 11 || !super.onContextItemSelected(item)) return false;
			return true;
		}
	}

	/**
	 * Lets the user pick one of the numbers linked to the entry; returns false when no chooser was shown.
	 */
	protected boolean showNumberChooser(final Object object, final CallLogEntry callLogEntry) {
		long personId = callLogEntry.contactId;
		if (personId <= 0) {
			return false;
		}
		Cursor cursor = callLogEntry.queryByPerson(callLogEntry.contactId, callLogEntry.blocked);
		if (cursor == null) {
			return false;
		}
		final ArrayList<CallLogEntry> list = new ArrayList<>();
		CallLogEntry buff = new CallLogEntry();
		if (cursor.moveToFirst()) {
			buff.fromCursor(cursor);
		}
		// The first cursor is closed before the variable is reused for the numbers query.
		cursor.close();
		cursor = buff.queryPersonNumbers(buff.contactId);
		if (cursor == null) {
			return false;
		}
		if (cursor.moveToFirst()) {
			do {
				list.add(new CallLogEntry().fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		CharSequence[] numbers = new CharSequence[list.size()];
		int i = 0;
		for (CallLogEntry entry : list) {
			numbers[i++] = TextUtils.isEmpty(entry.name) ? entry.number.getFormatted() : entry.name + " (" + entry.number.getFormatted() + ")";
		}
		AlertDialog.Builder builder = DialogUtils.createBuilder(this.activity);
		builder.setTitle(R.string.msg_choose_number);
        builder.setItems(numbers, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
				if (object instanceof View) {
					RecentcallsFragment.this.handleItemClick((View) object, list.get(which), true);
				}
                if (object instanceof MenuItem) {
                	RecentcallsFragment.this.onItemMenuSelected((MenuItem) object, list.get(which), true);
                }
			}
		});
		builder.show();
		return true;
	}

	@Override
	public void onPermissionChecked() {
		super.onPermissionChecked();
		// Nothing loads without the phone permission group.
		if (!Permission.GROUP_PHONE.isGranted()) {
			return;
		}
		this.startLoading();
	}

	/**
	 * Chooses the starting filter. Because && binds tighter than ||, the second test reads
	 * (blocked items and call control off) or unblocked items. BLOCKED wins when hasItems(CALL,
	 * true), call control is on and legacy mode is off. When neither test matches, the current
	 * filter is kept.
	 */
	protected void startLoading() {
		if (Preferences.hasItems(Constants.ContentType.CALL, true) && Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean() && !Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
			this.filterOption = FilterOptions.FO_BLOCKED;
		}
		else if (Preferences.hasItems(Constants.ContentType.CALL, true) && !Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean() || Preferences.hasItems(Constants.ContentType.CALL, false)) {
			this.filterOption = FilterOptions.FO_ALL;
		}
		this.filterBar.select(this.filterOption);
		if (Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !(this instanceof MessagesFragment)) {
			int titleRes = this.filterOption == FilterOptions.FO_BLOCKED ? R.string.legacy_blocked_log : R.string.legacy_recent_calls;
			this.getNavBar().setTitle(titleRes);
		}
		// After 100 ms: marks call control active, resets its state, marks calls viewed, refreshes
		// the service and badges, and shows help if due.
		this.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				RecentcallsFragment.this.callControlActive = true;
				AppContext.CallControl.reset();
				Preferences.markViewed(Constants.ContentType.CALL);
				CCAService.refresh(RecentcallsFragment.this.activity);
				((MainActivity) RecentcallsFragment.this.activity).updateBadges();
				if (RecentcallsFragment.this.shouldShowHelp()) {
					RecentcallsFragment.this.showHelp();
				}
			}
		}, 100);
		// Loads here only when no help is about to be shown.
		this.needsReload = !this.shouldShowHelp();
		this.refreshList();
        EnumSet<NotificationManager.Event> events = EnumSet.of(NotificationManager.Event.DATA_UPDATE, NotificationManager.Event.DATA_SYNC_BEGIN, NotificationManager.Event.DATA_SYNC_FINISH);
        // Listens for updates and sync progress from both sources; onPause unregisters.
        NotificationManager.register(this, events, CallLogEntry.class, MessageStore.class);

        // Seeds the progress indicator in case a call sync was already running before
        // registration.
        this.getNavBar().setProgress(MessageStore.isSyncing(Constants.ContentType.CALL));
	}

	/**
	 * Does nothing unless needsReload is set, and clears it before querying so nested calls do not
	 * reload twice. FO_ALL hides blocked calls unless that preference is on, and passes "*" when
	 * the device preference is on. FO_MISSED queries type 3, and FO_BLOCKED the blocked entries.
	 */
	protected void refreshList() {
		if (!this.needsReload) {
			return;
		}
		this.needsReload = false;
		switch (this.filterOption) {
			case FO_ALL: {
				LogHelper.logDebug(this, "Filter option is ALL");
                this.cursorAdapter.changeCursor(new CallLogEntry().query(
                        null, !Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.getBoolean(), true, false, Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.getBoolean() ? "*" : null));
				break;
			}
			case FO_MISSED: {
				LogHelper.logDebug(this, "Filter option is MISSED");
                this.cursorAdapter.changeCursor(new CallLogEntry().query(3, true, true, false));
				break;
			}
			case FO_BLOCKED: {
				LogHelper.logDebug(this, "Filter option is BLOCKED");
                this.cursorAdapter.changeCursor(new CallLogEntry().query(null, false, true, true));
            }
        }
		// Restores the selection saved by handleItemClick or onViewCreated; -1 means no selection.
		this.cursorAdapter.selectedPosition = this.selectedPosition;
		this.selectedPosition = -1;
		// getListView throws IllegalStateException when there is no list yet; it is swallowed so
		// the new cursor stays in place.
		try {
			ListView listView = this.getListView();
			listView.setSelection(this.scrollPosition);
            AdHelper.refreshAds2(listView, "YOUR_AD_FACILITY_ID");
		} catch (IllegalStateException ignored) {}
	}

	protected void exportCallLog() {
		// When request returns true, the export stops here.
		if (Permission.GROUP_STORAGE.request(this)) {
			return;
		}
        // Writes a CSV through the app's file provider and shares it by content URI; a missing
        // file or a failed export only shows a toast.
        File file = CallControlFileProvider.getFile("call-logs.csv");
        if (file == null || !CallLogExporter.exportCallLog(this.activity, file, true)) {
            Toast.makeText(this.activity, this.activity.getString(R.string.export_calllog_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = CallControlFileProvider.getUri(file);
        BrowserUtils.shareFile(this.activity, this.activity.getString(R.string.export_calllog_subject), this.activity.getString(R.string.export_calllog_message), uri);
    }

	protected void confirmEmptyList() {
		// An empty list opens no dialog; the message names the current category.
		if (listAdapter.getCount() == 0) {
			return;
		}
		View alertLayout = DialogUtils.inflate(this.activity, R.layout.dialer_dialog);
		TextView dialog_msg = (TextView) alertLayout.findViewById(R.id.dialog_msg);

		if (this.filterOption == FilterOptions.FO_ALL) {
			dialog_msg.setText(getString(R.string.alert_empty_current_list_msg, getString(R.string.recent_calls_category_name_all)));
		}
		else if (this.filterOption == FilterOptions.FO_MISSED) {
			dialog_msg.setText(getString(R.string.alert_empty_current_list_msg, getString(R.string.recent_calls_category_name_missed)));
		}
		else {
			dialog_msg.setText(getString(R.string.alert_empty_current_list_msg, getString(R.string.recent_calls_category_name_blocked)));
		}
        AlertDialog.Builder builder = DialogUtils.createBuilder(this.activity);
        builder.setTitle(R.string.alert_empty_list_title).setCancelable(false)
			.setPositiveButton(R.string.alert_empty_list_clear, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					RecentcallsFragment.this.clearCallLog();
					dialogInterface.cancel();
				}
			}).setNegativeButton(R.string.dialog_btn_cancel, null);
		AlertDialog alert = builder.create();
		alert.setView(alertLayout, 0, 0, 0, 0);
		alert.show();
	}

	/**
	 * Acts only on call entries of the selected row. queryEntries yields the rows behind the
	 * entry, and their system ids and local ids are collected in parallel arrays. Local rows are
	 * deleted only when the provider deletion succeeds or the entry is blocked. The cursor is
	 * closed on every path that opened it.
	 */
	protected void removeSelectedEntries() {
        CallLogEntry entry;
        Cursor cursor;
        View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
        entry = this.cursorAdapter.getCallAt(selectedView);
		if (entry == null || entry.getContentType() != Constants.ContentType.CALL) {
			return;
		}
		if ((cursor = entry.queryEntries()) != null && cursor.moveToFirst()) {
			Long[] systemIds = new Long[cursor.getCount()];
			Long[] ids = new Long[cursor.getCount()];
			int i = 0;
			do {
				CallLogEntry row = new CallLogEntry().fromCursor(cursor);
				systemIds[i] = row.messageId;
				ids[i] = row.id;
				++i;
			} while (cursor.moveToNext());
			if (systemIds.length > 0) {
				if (entry.deleteFromProvider(Constants.ContentType.CALL, systemIds) || entry.blocked) {
					entry.deleteByIds(ids);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * ALL clears local recent entries and the whole system call log. MISSED clears local missed
	 * entries and system rows of type 3. BLOCKED clears local blocked entries only.
	 */
	protected void clearCallLog() {
		if (this.filterOption == FilterOptions.FO_ALL) {
			new CallLogEntry().clearRecent();
			this.activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		}
		else if (this.filterOption == FilterOptions.FO_MISSED) {
			new CallLogEntry().clearMissed();
			this.activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, android.provider.CallLog.Calls.TYPE + "=3", null);
		}
		else if (this.filterOption == FilterOptions.FO_BLOCKED) {
			new CallLogEntry().clearBlocked();
		}
	}

	@Override
	public void onClick(View view) {
		this.handleItemClick(view, null, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The entry is null when the selected row is not on screen.
        View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
        CallLogEntry callLogEntry = selectedView != null ? this.cursorAdapter.getCallAt(selectedView) : null;
        return this.onItemMenuSelected(item, callLogEntry, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        MenuItem hideCchDeviceItem;
        MenuItem showCchDeviceItem;
        MenuItem hideBlocked;
        MenuItem showBlocked;
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		this.activity.closeContextMenu();
		MenuInflater menuInflater = this.activity.getMenuInflater();
		if (view.getId() == this.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_MORE).getId()) {
			menuInflater.inflate(R.menu.recent_calls_menu, menu);
			if (this.filterOption == FilterOptions.FO_ALL) {
                hideBlocked = menu.findItem(R.id.hide_blocked);
                if (hideBlocked != null) {
					hideBlocked.setVisible(Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.getBoolean());
				}
				showBlocked = menu.findItem(R.id.show_blocked);
				if (showBlocked != null) {
					showBlocked.setVisible(!Option.INTERNAL_CALLLOG_ALL_SHOW_BLOCKED.getBoolean());
				}
				hideCchDeviceItem = menu.findItem(R.id.hide_cchdevice);
				if (hideCchDeviceItem != null) {
					hideCchDeviceItem.setVisible(BleUtils.isBleSupported() ? Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.getBoolean() : false);
				}
				showCchDeviceItem = menu.findItem(R.id.show_cchdevice);
				if (showCchDeviceItem != null) {
					showCchDeviceItem.setVisible(BleUtils.isBleSupported() ? !Option.INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE.getBoolean() : false);
				}
			}
			else {
				hideBlocked = menu.findItem(R.id.hide_blocked);
				if (hideBlocked != null) {
					hideBlocked.setVisible(false);
				}
				showBlocked = menu.findItem(R.id.show_blocked);
				if (showBlocked != null) {
					showBlocked.setVisible(false);
				}
				hideCchDeviceItem = menu.findItem(R.id.hide_cchdevice);
				if (hideCchDeviceItem != null) {
					hideCchDeviceItem.setVisible(false);
				}
				showCchDeviceItem = menu.findItem(R.id.show_cchdevice);
				if (showCchDeviceItem != null) {
					showCchDeviceItem.setVisible(false);
				}
			}
			menu.findItem(R.id.lookup_top_level).setVisible(!this.getNavBar().hasButton(CCANavBar.NavBarBtn.BTN_LOOKUP));
			menu.findItem(R.id.block_top_level).setVisible(!this.getNavBar().hasButton(CCANavBar.NavBarBtn.BTN_BLOCK));
		}
		else if (this.getView().findViewWithTag(R.id.panel) != null || this.getView().findViewWithTag(R.id.item) != null) {
			MenuItem addContactItem;
			menuInflater.inflate(R.menu.recent_calls_additional_menu, menu);
			View selectedView = this.getListItemView(this.cursorAdapter.selectedPosition);
            CallLogEntry selectedEntry = selectedView != null ? this.cursorAdapter.getCallAt(selectedView) : null;
			if (selectedView != null && (addContactItem = menu.findItem(R.id.add_contact)) != null) {
				addContactItem.setVisible(!selectedEntry.hasContact());
			}
		}
		else if (this.getView().findViewWithTag(R.id.panel_edit_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_contact_menu, menu);
		}
		else if (this.getView().findViewWithTag(R.id.panel_complaint_btn) != null) {
			menuInflater.inflate(R.menu.recent_calls_additional_menu, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View topView = inflater.inflate(R.layout.recentcalls_main, container, false);
		ListView listView = (ListView) topView.findViewById(android.R.id.list);
		this.cursorAdapter = new CallLogAdapter(this.activity, null, this);
		this.registerForContextMenu(listView);
		return topView;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.dismissPopupMenu();
		this.onSaveInstanceState(new Bundle());
		NotificationManager.unregister(this);
		if (this.executor != null) {
			this.executor.shutdownNow();
			this.executor = null;
		}
		if (this.callControlActive) {
			new CallLogEntry().markAllAsRead();
		}
		this.scrollPosition = this.getListView().getFirstVisiblePosition();
	}

	@Override
    public void onResume() {
        super.onResume();
        this.startLoading();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 5 ms, a widget action value of 0 is replaced by -1; other values are left
				// alone.
				if (Option.INTERNAL_WIDGET_ACTION.getInt() == 0) {
					Option.INTERNAL_WIDGET_ACTION.set(-1);
				}
			}
		}, 5);
    }

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (this.filterOption != null) {
			bundle.putInt(EXTRA_FILTER_OPTION, this.filterOption.ordinal());
		}
		bundle.putInt(EXTRA_SELECTED_POSITION, this.listAdapter == null ? -1 : this.cursorAdapter.selectedPosition);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.listAdapter = (ListAdapter) AdHelper.wrapWithAds(this.activity, this.cursorAdapter);
		this.setListAdapter(this.listAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		AdHelper.destroyAds(this.listAdapter);
		this.setListAdapter(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = this.restoreState(savedInstanceState);
		FilterOptions initialFilter = FilterOptions.FO_ALL;
		if (bundle != null) {
			// The saved int indexes values(), so it must be an ordinal written by
			// onSaveInstanceState.
			initialFilter = RecentcallsFragment.FilterOptions.values()[bundle.getInt(EXTRA_FILTER_OPTION, FilterOptions.FO_ALL.ordinal())];
			this.selectedPosition = bundle.getInt(EXTRA_SELECTED_POSITION, -1);
		}
		boolean isMessages = this instanceof MessagesFragment;
		if (!isMessages) {
			this.filterBar.select(initialFilter);
		}
		if (Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !isMessages) {
			int titleRes = initialFilter == FilterOptions.FO_BLOCKED ? R.string.legacy_blocked_log : R.string.legacy_recent_calls;
			this.getNavBar().setTitle(titleRes);
		}
		Intent intent = new Intent(this.activity, CCAService.class);
		intent.addCategory(CCAService.INTENT_CATEGORY);
		AppContext.startService(this.activity, intent);
	}

	@TargetApi(11)
	class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
		private PopupItemClickListener() {
		}

		@Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return RecentcallsFragment.this.onContextItemSelected(menuItem);
        }
    }

	/**
	 * Ordinals are saved in state bundles, so reordering these constants changes which filter a
	 * saved bundle restores.
	 */
	public enum FilterOptions {

		FO_ALL,
		FO_MISSED,
		FO_BLOCKED,
		FO_WITHOUT_CCHDEVICE;
	}

}
