package unnamed;

import android.app.Application;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.role.RoleManager;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.sys.permissions.Permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;


/**
 * App-wide access to the running Application and what hangs on it. The Application sets itself
 * here first thing in its onCreate(); everything else reads it through these statics.
 */
public class AppContext {

    private static Application application;

    /** Reads phone numbers in the phone's home region. */
    public static final com.seltavio.cca.core.input.TelephoneNumber.Parser numberParser =
            new com.seltavio.cca.core.input.TelephoneNumber.Parser();

    /** The system SMS table. */
    public static class SmsTable {
        public static final android.net.Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;
    }

    /** The system MMS table. */
    public static class MmsTable {
        public static final android.net.Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;
    }

    /** Sends the text of a message that is sent again (the compose screen's resend). */
    public static final MessageSender mmsSender = new MessageSender();

    public static class MessageSender {
        /** Sends body to number in as many parts as it needs; metaThreadId and latestId name the thread it belongs to. */
        public void sendMms(com.seltavio.cca.core.input.TelephoneNumber number, String body, long metaThreadId, long latestId) {
            android.telephony.SmsManager manager = getContext().getSystemService(android.telephony.SmsManager.class);
            if (manager == null) manager = android.telephony.SmsManager.getDefault();
            manager.sendMultipartTextMessage(number.toString(), null, manager.divideMessage(body == null ? "" : body), null, null);
            LogHelper.logInfo(AppContext.class, "Message sent again in thread " + metaThreadId + " after " + latestId);
        }
    }

    /** Imports the new messages (MessageStore.refresh) whenever the system SMS/MMS stores change. */
    public static final MessageObserver messageObserver = new MessageObserver();

    public static class MessageObserver extends android.database.ContentObserver {
        private boolean registered;

        MessageObserver() {
            super(null);
        }

        /** Starts watching the system message stores, once; without read access it stays off. */
        public synchronized void register() {
            if (registered) {
                return;
            }
            try {
                getContext().getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, this);
                registered = true;
            } catch (SecurityException e) {
                LogHelper.logWarning(AppContext.class, "No access to the message stores: " + e.getMessage());
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            MessageStore.refresh();
        }
    }

    /** Shows the user that a CCH device's stored record changed. */
    public interface PopupPresenter {
        void onDeviceUpdated(com.seltavio.cca.core.data.table.CCHDevice device);
    }

    /** Tells the open CCH screens (local ACTION_UPDATE_HEADERS) to show the device again. */
    private static final PopupPresenter presenter = new PopupPresenter() {
        @Override
        public void onDeviceUpdated(com.seltavio.cca.core.data.table.CCHDevice device) {
            Intent intent = new Intent("com.seltavio.cch.intent.ACTION_UPDATE_HEADERS");
            intent.putExtra(com.seltavio.cch.ble.hardware.BLEDevice.EXTRA_DEVICE_ADDRESS, device.address);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    };

    private AppContext() {
    }

    public static PopupPresenter getPresenter() {
        return presenter;
    }

    /**
     * Called by the Application when it starts.
     */
    public static void init(Application app) {
        application = app;
        // the settings are read from the new application's store
        Preferences.reset();
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Resources getResources() {
        return application.getResources();
    }

    public static String getAppName() {
        ApplicationInfo info = application.getApplicationInfo();
        CharSequence label = info.loadLabel(application.getPackageManager());
        return label == null ? application.getPackageName() : label.toString();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logError(AppContext.class, "Package info not found: " + e.getMessage());
            return null;
        }
    }

    /**
     * The version name of the installed package, "" when it can't be read.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code of the installed package, 0 when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        if (info == null) return 0;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * True for a debuggable build.
     */
    public static boolean isDebuggable() {
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        if (application == null) return false;
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends a broadcast that only this app's receivers get.
     */
    public static void sendBroadcast(Intent intent) {
        intent.setPackage(application.getPackageName());
        application.sendBroadcast(intent);
    }

    /**
     * Starts one of the app's services; from Android O on as a foreground service, since the app may
     * be in the background when it asks.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Starts one of the app's services from the application context.
     */
    public static void startService(Intent intent) {
        startService(application, intent);
    }

    /** The phone's telecom service. */
    public static final Telecom telecom = new Telecom();

    /**
     * Access to the telecom service, which places, answers and ends calls (Android M on).
     */
    public static class Telecom {

        private Telecom() {
        }

        public TelecomManager getManager() {
            return (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        }
    }

    /** Request code of the asks to become (or stop being) the default SMS app. */
    public static final int REQUEST_DEFAULT_SMS_APP = 0x5201;
    public static final int REQUEST_REVERT_SMS_APP = 0x5202;
    /** Request code of the asks for the dialer and call-screening roles. */
    public static final int REQUEST_DEFAULT_DIALER = 0x5203;
    /** MainActivity.onActivityResult moves the setup wizard on under this code. */
    public static final int REQUEST_SPAM_ROLE = 4342;

    /**
     * Standing of the installed version against the newest one, as the last update check found
     * (Option INTERNAL_APP_UPDATE_STATUS holds the ordinal).
     */
    public enum VersionStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        UPDATE_REQUIRED
    }

    public static VersionStatus getVersionStatus() {
        int value = Preferences.Option.INTERNAL_APP_UPDATE_STATUS.getInt();
        return value > 0 && value < VersionStatus.values().length ? VersionStatus.values()[value] : VersionStatus.UP_TO_DATE;
    }

    /**
     * The name an activity is tracked under: its class's simple name.
     */
    public static String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * True when the server may be asked: the device is online and no request is holding the others
     * back (INTERNAL_BLOCK_ANY_SERVER_REQUEST).
     */
    public static boolean isServerAvailable() {
        return isOnline() && !Preferences.Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.getBoolean();
    }

    /**
     * True when the user has signed in with an account.
     */
    public static boolean isSignedIn() {
        return !TextUtils.isEmpty(Preferences.Option.INTERNAL_ACCOUNT_TYPE.getString());
    }

    /**
     * True when the user has neither premium nor a trial: such users see ads.
     */
    public static boolean isAdFree() {
        return Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() || Preferences.Option.IS_TRIAL_ENABLED.getBoolean();
    }

    /**
     * True when ads may be shown: allowed by the server and the user is not ad-free.
     */
    public static boolean isAdsEnabled() {
        return Preferences.Option.INTERNAL_IS_ADS_ALLOWED.getBoolean() && !isAdFree();
    }

    /**
     * Opens the page about the Call Control Home device.
     */
    public static void openPromoDetails() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.productsite.example/goto?section=device-android&item=details"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(application.getPackageManager()) != null) {
            application.startActivity(intent);
        } else {
            LogHelper.logWarning(AppContext.class, "No app to open the promo details");
        }
    }

    /**
     * Rules were edited: the time is stamped, the screens showing rules hear of it, the server gets
     * the new rules and the Call Control Home devices are synchronised again.
     */
    public static void onRulesChanged() {
        Preferences.Option.INTERNAL_RULES_MODIFIEDAT.set(System.currentTimeMillis());
        NotificationManager.post(NotificationManager.Event.RULE_CHANGED, AppContext.class, null);
        ServerSync.requestSync();
        sendBroadcast(new Intent("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC"));
    }

    /**
     * Creates a notification channel (Android O on); an important one makes sound and pops up.
     */
    public static void createNotificationChannel(String id, String name, boolean important) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        android.app.NotificationManager manager = application.getSystemService(android.app.NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(id, name,
                important ? android.app.NotificationManager.IMPORTANCE_HIGH : android.app.NotificationManager.IMPORTANCE_LOW));
    }

    public static void deleteChannel(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        application.getSystemService(android.app.NotificationManager.class).deleteNotificationChannel(id);
    }

    /**
     * True for an intent that asks to dial a number (DIAL, VIEW or CALL of a tel: uri).
     */
    public static boolean isDialIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        String action = intent.getAction();
        return "tel".equals(intent.getData().getScheme())
                && (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.ACTION_CALL.equals(action));
    }

    // Default apps and roles

    /** Roles (RoleManager) exist from Android Q on. */
    public static boolean isRoleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** A default dialer can be chosen from Android M on. */
    public static boolean isDefaultDialerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean isRoleHeld(String role) {
        RoleManager manager = application.getSystemService(RoleManager.class);
        return manager != null && manager.isRoleAvailable(role) && manager.isRoleHeld(role);
    }

    private static boolean isRoleAvailable(String role) {
        RoleManager manager = application.getSystemService(RoleManager.class);
        return manager != null && manager.isRoleAvailable(role);
    }

    /**
     * True when the app is the default dialer, so its own call screen shows the calls.
     */
    public static boolean isDefaultDialer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return isRoleHeld(RoleManager.ROLE_DIALER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecom = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
            return telecom != null && application.getPackageName().equals(telecom.getDefaultDialerPackage());
        }
        return false;
    }

    private static Intent defaultDialerIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager manager = application.getSystemService(RoleManager.class);
            return manager == null ? null : manager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, application.getPackageName());
        }
        return null;
    }

    /**
     * True when the system can be asked to make the app the default dialer.
     */
    public static boolean canRequestDefaultDialer(Activity activity) {
        if (isDefaultDialer()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return isRoleAvailable(RoleManager.ROLE_DIALER);
        Intent intent = defaultDialerIntent();
        return intent != null && intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * Asks the user to make the app the default dialer; the result reaches the activity in front
     * (REQUEST_DEFAULT_DIALER).
     */
    public static void requestDefaultDialer() {
        startForResult(defaultDialerIntent(), REQUEST_DEFAULT_DIALER);
    }

    /**
     * Opens the system's default apps settings, where the user picks another dialer.
     */
    public static void revertDefaultDialer() {
        startForResult(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS : Settings.ACTION_SETTINGS), -1);
    }

    /**
     * True when the device offers the call-screening (spam) role.
     */
    public static boolean isSpamAppEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
    }

    /**
     * True when the app holds the call-screening (spam) role.
     */
    public static boolean isSpamDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    /**
     * Asks the user to give the app the call-screening role (REQUEST_SPAM_ROLE).
     */
    public static void requestSpamRole(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        RoleManager manager = activity.getSystemService(RoleManager.class);
        if (manager == null) return;
        activity.startActivityForResult(manager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_SPAM_ROLE);
    }

    /** Writing to the SMS provider needs the app to be the default SMS app from KitKat on. */
    public static boolean requiresDefaultSmsApp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * True when the app is the default SMS app (or no such thing exists, before KitKat).
     */
    public static boolean isDefaultSmsApp() {
        if (!requiresDefaultSmsApp()) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return isRoleHeld(RoleManager.ROLE_SMS);
        return application.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(application));
    }

    /**
     * Messages can be blocked where the device handles SMS.
     */
    public static boolean isSmsBlockingSupported() {
        return requiresDefaultSmsApp() && application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Asks the user to make the app the default SMS app; the app that was the default is kept for
     * {@link #revertDefaultSmsApp(Activity)}. With an activity the result reaches it
     * (REQUEST_DEFAULT_SMS_APP, see {@link #handleCcaResult}).
     */
    public static void requestDefaultSmsApp(Activity activity) {
        if (!requiresDefaultSmsApp() || isDefaultSmsApp()) return;
        String current = Telephony.Sms.getDefaultSmsPackage(application);
        if (!TextUtils.isEmpty(current)) Preferences.Option.INTERNAL_PREVIOUS_MESSAGING_APP.set(current);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager manager = application.getSystemService(RoleManager.class);
            if (manager == null) return;
            intent = manager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, application.getPackageName());
        }
        start(activity, intent, REQUEST_DEFAULT_SMS_APP);
    }

    /**
     * Gives the SMS app role back to the app that had it before; from Q on (where an app can't
     * hand the role on) the default apps settings open. REQUEST_REVERT_SMS_APP, see
     * {@link #isCallControlResult}.
     */
    public static void revertDefaultSmsApp(Activity activity) {
        String previous = Preferences.Option.INTERNAL_PREVIOUS_MESSAGING_APP.getString();
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !TextUtils.isEmpty(previous)) {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previous);
        } else {
            intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS : Settings.ACTION_SETTINGS);
        }
        start(activity, intent, REQUEST_REVERT_SMS_APP);
    }

    /**
     * True for the result of {@link #requestDefaultSmsApp} when the app became the default SMS app.
     */
    public static boolean handleCcaResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_DEFAULT_SMS_APP && isDefaultSmsApp();
    }

    /**
     * True for the result of {@link #revertDefaultSmsApp} when the app is no longer the default SMS
     * app.
     */
    public static boolean isCallControlResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_REVERT_SMS_APP && !isDefaultSmsApp();
    }

    /**
     * Voice mail is available when the phone knows a voice mail number.
     */
    public static boolean isVoiceMailAvailable() {
        TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager != null && !TextUtils.isEmpty(manager.getVoiceMailNumber());
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * From Android P on a call can no longer be sent to voice mail by ending it the old way.
     */
    public static boolean isVoicemailRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * A number is sent to voice mail through its contact's flag, which needs the contacts
     * permission.
     */
    public static boolean canSendToVoicemail() {
        return Permission.GROUP_CONTACTS.isGranted();
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            startForResult(intent, requestCode);
        }
    }

    /**
     * Starts a system screen from the activity in front, so that its result comes back; without one
     * from the application context.
     */
    private static void startForResult(Intent intent, int requestCode) {
        if (intent == null) return;
        Activity activity = ScreenLockReceiver.getCurrentActivity();
        try {
            if (activity != null && requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
            }
        } catch (RuntimeException e) {
            LogHelper.logError(AppContext.class, "Cannot open " + intent.getAction() + ": " + e.getMessage());
        }
    }

    /**
     * The phone's call state (a TelephonyManager.CALL_STATE_* value) and its current call, as the
     * in-call service (CallManager) or else the phone-state broadcast last told, and the missed and
     * blocked calls counted since the user last looked at the recent calls.
     */
    public static class CallControl {

        /** The ids of the blocked- and missed-call notifications. */
        public static final int NOTIFICATION_BLOCKED_ID = 2;
        public static final int NOTIFICATION_MISSED_ID = 3;

        private static int phoneState = android.telephony.TelephonyManager.CALL_STATE_IDLE;
        private static int serviceState = android.telephony.TelephonyManager.CALL_STATE_IDLE;
        private static int serviceCallCount;
        private static com.seltavio.cca.core.call.Call serviceCall;
        private static com.seltavio.cca.core.call.Call screenedCall;
        private static int missedCount;
        private static int blockedCount;

        private CallControl() {
        }

        public static int getState() {
            return serviceState != android.telephony.TelephonyManager.CALL_STATE_IDLE ? serviceState : phoneState;
        }

        /** The state the phone-state broadcast reported. */
        public static void setState(int state) {
            phoneState = state;
        }

        /** What the in-call service holds: the state of its calls, how many are shown and the current one. */
        public static void setServiceCalls(int state, int count, com.seltavio.cca.core.call.Call current) {
            serviceState = state;
            serviceCallCount = count;
            serviceCall = current;
        }

        /** The incoming call the number filter last looked at, while it goes on (null after). */
        public static void setScreenedCall(com.seltavio.cca.core.call.Call call) {
            screenedCall = call;
        }

        public static boolean isInCall() {
            return getState() != android.telephony.TelephonyManager.CALL_STATE_IDLE;
        }

        /**
         * The current call as the blocking and caller-ID code sees it: the in-call service's, else
         * the screened one, else the caller of a phone-state intent; null without one.
         */
        public static com.seltavio.cca.core.call.Call getActiveCall(Intent intent) {
            if (serviceCall != null) {
                return serviceCall;
            }
            if (screenedCall != null) {
                return screenedCall;
            }
            if (intent != null && intent.hasExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                return new com.seltavio.cca.core.call.Call("", intent.getStringExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER), true);
            }
            return null;
        }

        /** The calls going on: those the in-call service shows, else one while the phone is not idle. */
        public static int getCallCount() {
            return serviceCallCount > 0 ? serviceCallCount : (phoneState != android.telephony.TelephonyManager.CALL_STATE_IDLE ? 1 : 0);
        }

        /** Counts a missed (blocked false) or blocked call; returns the count of its kind. */
        public static synchronized int countCall(boolean blocked) {
            return blocked ? ++blockedCount : ++missedCount;
        }

        /** The user has seen the recent calls: the counts start again and their notifications go. */
        public static synchronized void reset() {
            missedCount = 0;
            blockedCount = 0;
            android.app.NotificationManager manager = (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_BLOCKED_ID);
            manager.cancel(NOTIFICATION_MISSED_ID);
        }
    }

    /**
     * Shows the attorney campaign page that a lookup returned (AttorneyActivity with its URL in
     * CCAService.EXTRA_URL). The Application implements it.
     */
    public interface AttorneyPopupHandler {
        void showAttorneyPopup(String url);
    }
}
