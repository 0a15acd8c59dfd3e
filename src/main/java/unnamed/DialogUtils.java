package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.promo.PromoActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dialog builders and small UI helpers, and the gates in front of the paid features: a gate that
 * refuses opens the store with the gate's origin key.
 */
public final class DialogUtils {

	/** What a clear-log confirmation clears. */
	public enum ClearType {
		RECENT_CALLS(R.string.clear_recent_calls_message),
		BLOCKED_CALLS(R.string.clear_blocked_calls_message);

		@StringRes
		public final int messageRes;

		ClearType(@StringRes int messageRes) {
			this.messageRes = messageRes;
		}
	}

	/** Result of a number-input dialog: the text entered, or null when it was cancelled. */
	public interface StringCallback {
		void onResult(@Nullable String value);
	}

	/** The main screen's links to a contact and to a rule, by id. */
	private static final String CONTACT_LINK = "callcontrol://contact/";
	private static final String RULE_LINK = "callcontrol://rule/";

	/** The Call Control Home app. */
	private static final String CCH_PACKAGE = "com.callcontrolhome";

	private static boolean defaultDialerDialogShown;

	/** The receiver waiting for Bluetooth to come on, if any; only one is kept at a time. */
	private static android.content.BroadcastReceiver bluetoothReceiver;

	private DialogUtils() {
	}

	// Builders and views

	public static AlertDialog.Builder createBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static AlertDialog.Builder createStyledBuilder(Context context, int themeRes) {
		return new AlertDialog.Builder(context, themeRes);
	}

	public static View inflate(Context context, int layoutRes) {
		return LayoutInflater.from(context).inflate(layoutRes, null, false);
	}

	public static void hideKeyboard(Activity activity, View view) {
		if (activity == null) {
			return;
		}
		View focused = view != null ? view : activity.getCurrentFocus();
		if (focused == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	// Sizes and resources

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int getDensityDpi() {
		return Resources.getSystem().getDisplayMetrics().densityDpi;
	}

	/**
	 * @param wholeDisplay true for the whole display, false for the part left to apps
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity activity, boolean wholeDisplay) {
		DisplayMetrics metrics = new DisplayMetrics();
		if (wholeDisplay) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		return metrics.heightPixels;
	}

	/**
	 * @param asColor true gives the colour value of the attribute, false its resource id
	 */
	public static int resolveAttribute(Resources.Theme theme, int attr, boolean asColor) {
		TypedValue value = new TypedValue();
		theme.resolveAttribute(attr, value, true);
		return asColor ? value.data : value.resourceId;
	}

	/**
	 * Window type of the overlays drawn over other apps.
	 */
	@SuppressWarnings("deprecation")
	public static int getWindowType() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
	}

	/** The title (address or name) of the conversation that was opened last. */
	public static String contactTitle = "";

	public static void setContactTitle(String title) {
		contactTitle = title;
	}

	/**
	 * @return the text of an asset file, or "" when it cannot be read
	 */
	public static String readAsset(String name, Context context) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			LogHelper.logError(DialogUtils.class, "Cannot read asset " + name + ": " + e.getMessage());
			return "";
		}
	}

	/**
	 * @param seconds a call's duration
	 */
	public static String formatDuration(long seconds) {
		return DateUtils.formatElapsedTime(seconds);
	}

	/**
	 * The largest centred circle of the picture, for contact photos.
	 */
	public static Bitmap cropBitmap(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * Puts the click span where the link span was, so the link text runs app code.
	 */
	public static void replaceSpan(SpannableStringBuilder text, URLSpan span, ClickableSpan replacement) {
		int start = text.getSpanStart(span);
		int end = text.getSpanEnd(span);
		int flags = text.getSpanFlags(span);
		text.removeSpan(span);
		text.setSpan(replacement, start, end, flags);
	}

	// Dialogs

	/**
	 * Asks for a phone number.
	 *
	 * @param callback gets the number, or null when the dialog is cancelled or left empty
	 */
	public static void showNumberInput(Activity activity, StringCallback callback) {
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(R.string.enter_number_hint);
		createBuilder(activity)
				.setTitle(R.string.enter_number_title)
				.setView(input)
				.setPositiveButton(R.string.ok_btn, (dialog, which) -> {
					String number = input.getText().toString().trim();
					callback.onResult(number.isEmpty() ? null : number);
				})
				.setNegativeButton(R.string.cancel_btn, (dialog, which) -> callback.onResult(null))
				.setOnCancelListener(dialog -> callback.onResult(null))
				.show();
	}

	/**
	 * Asks before the recent calls or the blocked calls are deleted.
	 */
	public static AlertDialog showClearConfirmation(Activity activity, ClearType type, DialogInterface.OnClickListener onConfirm) {
		return createBuilder(activity)
				.setMessage(type.messageRes)
				.setPositiveButton(R.string.alert_empty_list_clear, onConfirm)
				.setNegativeButton(R.string.cancel_btn, null)
				.show();
	}

	/**
	 * Tells why a permission is needed; the settings button opens the app's system settings, where
	 * a permission refused for good can still be given.
	 */
	public static AlertDialog showPermissionRationale(@StringRes int messageRes, Activity activity) {
		return createBuilder(activity)
				.setMessage(messageRes)
				.setPositiveButton(R.string.ok_btn, null)
				.setNeutralButton(R.string.app_settings_btn, (dialog, which) -> activity.startActivity(
						new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
				.show();
	}

	/**
	 * Explains the display-over-other-apps permission.
	 *
	 * @param request the OK button asks for the permission
	 * @param cancelable the dialog may be left with Back
	 */
	public static AlertDialog showOverlayPermissionDialog(Activity activity, boolean request, boolean cancelable) {
		AlertDialog.Builder builder = createBuilder(activity)
				.setMessage(R.string.overlay_permission_message)
				.setCancelable(cancelable);
		if (request) {
			builder.setPositiveButton(R.string.ok_btn, (dialog, which) -> Permission.SYSTEM_ALERT_WINDOW.request(activity))
					.setNegativeButton(R.string.cancel_btn, null);
		} else {
			builder.setPositiveButton(R.string.ok_btn, null);
		}
		return builder.show();
	}

	/**
	 * The chosen block mode cannot work while the app is not the default dialer (or the call
	 * screening app): the user is told, and the listener runs when the dialog closes.
	 */
	public static AlertDialog showBlockModeWarning(Activity activity, Constants.BlockMode mode, @Nullable DialogInterface.OnCancelListener onClose) {
		return createBuilder(activity)
				.setTitle(mode.getDescriptionRes())
				.setMessage(R.string.block_mode_unavailable_message)
				.setPositiveButton(R.string.ok_btn, (dialog, which) -> dialog.cancel())
				.setOnCancelListener(onClose)
				.show();
	}

	/**
	 * Sending calls to voice mail is not possible on this device without the default dialer.
	 */
	public static AlertDialog showVoiceMailWarning(Activity activity, @Nullable DialogInterface.OnCancelListener onClose) {
		return createBuilder(activity)
				.setTitle(Constants.BlockMode.VOICE_MAIL.getDescriptionRes())
				.setMessage(R.string.voice_mail_unavailable_message)
				.setPositiveButton(R.string.ok_btn, (dialog, which) -> dialog.cancel())
				.setOnCancelListener(onClose)
				.show();
	}

	/**
	 * Without the call screening role the rule's action is not applied: the user may cancel (the
	 * listener resets the action) or open the role request.
	 */
	public static AlertDialog showCancelDialog(Activity activity, @Nullable DialogInterface.OnCancelListener onCancel) {
		return createBuilder(activity)
				.setMessage(R.string.screening_role_needed_message)
				.setPositiveButton(R.string.ok_btn, (dialog, which) -> AppContext.requestSpamRole(activity))
				.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.cancel())
				.setOnCancelListener(onCancel)
				.show();
	}

	/**
	 * Pick up and hang up needs the custom call screen of the default dialer.
	 */
	public static AlertDialog showPickupHangupWarning(Activity activity) {
		return createBuilder(activity)
				.setTitle(Constants.BlockMode.PICKUP_HANGUP.getDescriptionRes())
				.setMessage(R.string.pickup_hangup_warning_message)
				.setPositiveButton(R.string.ok_btn, null)
				.show();
	}

	/**
	 * Hanging up is not available on this device; OK runs the caller's action.
	 */
	public static AlertDialog showDisconnectUnavailableDialog(Activity activity, DialogInterface.OnClickListener onOk) {
		return createBuilder(activity)
				.setMessage(R.string.disconnect_unavailable_message)
				.setPositiveButton(R.string.ok_btn, onOk)
				.setCancelable(false)
				.show();
	}

	/**
	 * Before the role request: why the app wants to be the default dialer and call screening app.
	 */
	public static AlertDialog showRoleIntro(Activity activity, DialogInterface.OnClickListener onAccept) {
		return createBuilder(activity)
				.setMessage(R.string.role_intro_message)
				.setPositiveButton(R.string.ok_btn, onAccept)
				.setNegativeButton(R.string.cancel_btn, null)
				.show();
	}

	/**
	 * Asks before an action; the listeners get the dialog and the button.
	 */
	public static AlertDialog showConfirmDialog(Context context, @StringRes int messageRes,
			DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel) {
		return createBuilder(context)
				.setMessage(messageRes)
				.setPositiveButton(R.string.ok_btn, onConfirm)
				.setNegativeButton(R.string.cancel_btn, onCancel)
				.show();
	}

	/**
	 * Asks the user to make the app the default phone app; OK starts the system's request. While
	 * the question is open (or answered, until setDialogVisible(false)) it is not asked again.
	 *
	 * @return the dialog, or null when it is already showing
	 */
	@Nullable
	public static AlertDialog showDefaultDialerDialog(Activity activity, @Nullable DialogInterface.OnCancelListener onCancel) {
		if (defaultDialerDialogShown) {
			return null;
		}
		defaultDialerDialogShown = true;
		return createBuilder(activity)
				.setMessage(R.string.default_dialer_message)
				.setPositiveButton(R.string.ok_btn, (dialog, which) -> AppContext.requestDefaultDialer())
				.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.cancel())
				.setOnCancelListener(dialog -> {
					defaultDialerDialogShown = false;
					if (onCancel != null) {
						onCancel.onCancel(dialog);
					}
				})
				.show();
	}

	/**
	 * false lets the default-dialer question be asked again (the app is still not the default).
	 */
	public static void setDialogVisible(boolean visible) {
		defaultDialerDialogShown = visible;
	}

	/**
	 * No Call Control Home device answered the search.
	 */
	public static AlertDialog showNotFoundDialog(Activity activity) {
		return createBuilder(activity)
				.setTitle(R.string.cch_not_found_title)
				.setMessage(R.string.cch_not_found_message)
				.setPositiveButton(R.string.ok_btn, null)
				.show();
	}

	/**
	 * Before a device search: with Bluetooth on, returns false and the caller goes on. Otherwise
	 * asks the system to switch it on and returns true; the listener hears
	 * onBluetoothStateChanged(true) once it is on. Without Bluetooth LE a toast tells so.
	 */
	public static boolean checkBluetooth(final Activity activity, final BleDeviceRegistry.ScanListener listener) {
		android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		android.bluetooth.BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || !BleUtils.isBleSupported()) {
			Toast.makeText(activity, R.string.cch_ble_not_supported, Toast.LENGTH_LONG).show();
			return true;
		}
		if (adapter.isEnabled()) {
			return false;
		}
		final Context app = activity.getApplicationContext();
		if (bluetoothReceiver != null) {
			app.unregisterReceiver(bluetoothReceiver);
		}
		bluetoothReceiver = new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1) == android.bluetooth.BluetoothAdapter.STATE_ON) {
					app.unregisterReceiver(this);
					bluetoothReceiver = null;
					listener.onBluetoothStateChanged(true);
				}
			}
		};
		app.registerReceiver(bluetoothReceiver, new android.content.IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
		activity.startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
		return true;
	}

	/**
	 * Opens the promo screen of the kind (PromoActivity, which reads the kind's name back).
	 */
	public static void showPromo(Activity activity, PromoType type) {
		Intent intent = new Intent(activity, PromoActivity.class);
		intent.putExtra(PromoActivity.TYPE_EXTRA, type.name());
		start(activity, intent);
	}

	/**
	 * The rules that decide about the number, as HTML lines (pattern: list, mask), narrowest first;
	 * "" when there are none.
	 *
	 * @param broaderOnly leave out the rules of the number itself (FULL), to show what else applies
	 */
	public static String summaryOf(TelephoneNumber number, boolean broaderOnly) {
		Cursor cursor = new BlacklistEntry2().query(number);
		if (cursor == null) {
			return "";
		}
		Context context = AppContext.getContext();
		StringBuilder html = new StringBuilder();
		while (cursor.moveToNext()) {
			BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(cursor);
			if (broaderOnly && rule.maskType == TelephoneNumber.Mask.FULL) {
				continue;
			}
			if (html.length() > 0) {
				html.append("<br/>");
			}
			html.append(context.getString(R.string.rule_summary_line, TextUtils.htmlEncode(rule.displayName()),
					context.getString(rule.listType == Constants.PermissionType.WHITE_LIST ? R.string.rule_summary_allowed : R.string.rule_summary_blocked),
					context.getString(rule.maskType.label())));
		}
		cursor.close();
		return html.toString();
	}

	/**
	 * Opens a list entry on the main screen (its callcontrol:// links): a phone contact in the
	 * contact screen, an entry kept only for its rule in the rule editor.
	 */
	public static void openContact(ContactLookup record, Activity activity) {
		Uri link = Uri.parse((record.isInContacts ? CONTACT_LINK : RULE_LINK) + record.id);
		Intent intent = new Intent(Intent.ACTION_VIEW, link);
		intent.setPackage(activity.getPackageName());
		start(activity, intent);
	}

	/**
	 * The actions on a list entry: call or message its first number, or take it off its list.
	 */
	public static AlertDialog showActions(ContactLookup record, Activity activity) {
		String[] numbers = TextUtils.split(record.numberList.replaceAll("^,+|,+$", ""), ",");
		final String number = numbers.length > 0 ? numbers[0] : "";
		CharSequence[] actions = {
				activity.getText(R.string.entry_action_call),
				activity.getText(R.string.entry_action_message),
				activity.getText(R.string.entry_action_remove)};
		return createBuilder(activity)
				.setTitle(record.name)
				.setItems(actions, (dialog, which) -> {
					if (which == 0) {
						BrowserUtils.dial(activity, number);
					} else if (which == 1) {
						composeMessage(number);
					} else {
						record.listType = Constants.PermissionType.UNSPECIFIED;
						// an entry that is no contact is a rule (see openContact)
						if (record.isInContacts ? record.save() : new BlacklistEntry2().loadById(String.valueOf(record.id)).delete()) {
							AppContext.onRulesChanged();
						}
					}
				})
				.show();
	}

	// Settings and intents

	/**
	 * Turns the app's own call screen on or off: the setting and the call service that shows it.
	 */
	public static void setCustomCallScreenEnabled(boolean enabled) {
		Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.set(enabled);
		Context context = AppContext.getContext();
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, CallService.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Stores the language ("" for the device's) and redraws the activity of the view in it.
	 */
	public static void applyLanguage(String language, @Nullable View view) {
		Context context = view != null ? view.getContext() : AppContext.getContext();
		LocaleHelper.applyLanguage(context, language);
		if (context instanceof Activity) {
			((Activity) context).recreate();
		}
	}

	/**
	 * Opens the messaging app (the default SMS app) on a message to the number.
	 */
	public static void composeMessage(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			AppContext.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogHelper.logError(DialogUtils.class, "No messaging app: " + e.getMessage());
		}
	}

	private static void start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogHelper.logError(DialogUtils.class, "Cannot open " + intent.getComponent() + ": " + e.getMessage());
		}
	}

	public static boolean isCchInstalled(PackageManager packageManager) {
		return packageManager.getLaunchIntentForPackage(CCH_PACKAGE) != null;
	}

	/**
	 * Actions that need the network are refused offline, with a message.
	 */
	public static boolean isActionBlocked(Context context) {
		if (AppContext.isOnline()) {
			return false;
		}
		Toast.makeText(context, R.string.msg_no_internet_connection, Toast.LENGTH_LONG).show();
		return true;
	}

	// Gates in front of paid features

	private static boolean isPremiumOrTrial() {
		return Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()
				|| Preferences.Option.IS_TRIAL_ENABLED.getBoolean();
	}

	/**
	 * A paid premium subscription, not a trial.
	 */
	public static boolean hasPremiumSubscription() {
		return Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()
				&& !Preferences.Option.IS_TRIAL_ENABLED.getBoolean();
	}

	/**
	 * Premium and trial users have every feature; enhanced caller ID can also be bought alone.
	 * Anyone else is sent to the store.
	 *
	 * @param feature the origin key the store is opened with (ENHANCED_CALLER_ID, COMMUNITY_BLACKLIST...)
	 * @return true when the user may use the feature
	 */
	public static boolean checkFeature(Activity activity, String feature) {
		if (isPremiumOrTrial() || ("ENHANCED_CALLER_ID".equals(feature)
				&& Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean())) {
			return true;
		}
		openStore(activity, feature);
		return false;
	}

	/**
	 * @return true when one more number fits in the block list
	 */
	public static boolean checkBlockedLimit(Activity activity, String origin) {
		return checkListSpace(activity, Constants.PermissionType.BLACK_LIST, origin);
	}

	/**
	 * @return true when one more number fits in the allow list
	 */
	public static boolean checkAllowedLimit(Activity activity, String origin) {
		return checkListSpace(activity, Constants.PermissionType.WHITE_LIST, origin);
	}

	private static boolean checkListSpace(Activity activity, Constants.PermissionType list, String origin) {
		if (Preferences.isListEnabled(list)) {
			return true;
		}
		createBuilder(activity)
				.setTitle(list == Constants.PermissionType.BLACK_LIST ? R.string.blocked_list_full_title : R.string.allowed_list_full_title)
				.setMessage(R.string.list_full_message)
				.setNegativeButton(R.string.cancel_btn, null)
				.setPositiveButton(R.string.upgrade_btn, (dialog, which) -> openStore(activity, origin))
				.show();
		return false;
	}

	/**
	 * A lookup costs one credit.
	 *
	 * @return true when a credit is left
	 */
	public static boolean checkCredits(Activity activity, String origin) {
		if (Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt() > 0) {
			return true;
		}
		createBuilder(activity)
				.setTitle(R.string.lookup_title)
				.setMessage(R.string.no_credits_message)
				.setNegativeButton(R.string.cancel_btn, null)
				.setPositiveButton(R.string.buy_credits_btn, (dialog, which) -> openStore(activity, origin))
				.show();
		return false;
	}

	/**
	 * @param retry run from the dialog's retry button; without it the dialog only informs
	 * @return true when the device is online
	 */
	public static boolean checkConnection(Activity activity, @Nullable DialogInterface.OnClickListener retry) {
		if (AppContext.isOnline()) {
			return true;
		}
		AlertDialog.Builder builder = createBuilder(activity)
				.setMessage(R.string.msg_no_internet_connection)
				.setNegativeButton(R.string.cancel_btn, null);
		if (retry != null) {
			builder.setPositiveButton(R.string.retry_btn, retry);
		}
		builder.show();
		return false;
	}

	private static void openStore(Activity activity, String origin) {
		if (activity instanceof CCAFragmentActivity) {
			((CCAFragmentActivity) activity).openStore(origin);
		} else {
			LogHelper.logWarning(DialogUtils.class, "No store from " + activity + " for " + origin);
		}
	}
}
