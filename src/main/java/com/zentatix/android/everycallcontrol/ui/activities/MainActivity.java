package com.zentatix.android.everycallcontrol.ui.activities;

import com.seltavio.cca.ui.push.PushPayload;
import com.seltavio.cca.ui.push.PushNotification;
import com.seltavio.cca.core.api.Protocol;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.AbstractPurchaseFragment;
import com.zentatix.android.everycallcontrol.ui.customview.bottomappbar.BottomNavigationAppBar;
import com.zentatix.android.everycallcontrol.ui.fragments.CCHDevicePromoFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ComplaintFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactTNFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DndAllowtocallFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DndAllowtocallGroupsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DndFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.MoreAboutFragment;
import com.zentatix.android.everycallcontrol.MoreBackupFragment;
import com.zentatix.android.everycallcontrol.MessagesFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.TutorialsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.CallFilterFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.dialpad.DialpadFragment;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mycredits.CreditsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;
import com.zentatix.android.everycallcontrol.ui.fragments.recent.RecentCallsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.recentActivity.RecentActivityFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.GeneralSettingsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.blockbynames.BlockByNamesFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.support.SupportFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.installations.FirebaseInstallations;
import com.seltavio.cca.core.CCAApplication;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.BackAwareFragment;
import unnamed.BaseFragment;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.startwizard.WizardView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import unnamed.LoginErrorHandler;
import unnamed.ActionPopup;
import unnamed.ActionType;
import com.seltavio.cca.core.stat.Analytics;
import unnamed.AppContext;
import unnamed.LogHelper;
import unnamed.PermissionHelper;
import androidx.fragment.app.DialogFragment;
import unnamed.BatteryIntents;
import unnamed.StateHost;
import unnamed.EventReporter;
import unnamed.ChoiceDialog;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import unnamed.ConfigLoader;
import unnamed.DeepLinkHandler;
import unnamed.DrawerAdapter;
import unnamed.DrawerItem;
import unnamed.ProgressDialogHelper;
import unnamed.BottomTab;
import unnamed.MigrationRunner;
import unnamed.PermissionListener;
import unnamed.PurchaseDialog;
import unnamed.PromoType;
import unnamed.PurchaseManager;
import com.seltavio.cca.core.social.SocialNetwork;
import unnamed.MessageAppInfo;
import unnamed.MessageStore;
import unnamed.StartupHelper;
import unnamed.BrowserUtils;
import unnamed.OnTabClickListener;
import com.seltavio.cca.core.cache.PhoneNumberFilterCache;
import unnamed.DialogUtils;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zentatix.android.everycallcontrol.ui.fragments.DialerFragment;

public class MainActivity extends CCAFragmentActivity implements StateHost, NotificationManager.EventListener, PermissionListener {
    /**
     * Key for showBanner in the saved instance state: onSaveInstanceState writes it and onCreate
     * reads it back with true as the default. The canonical class-name prefix keeps it apart from
     * other keys in the same bundle.
     */
    public static final String BANNER_STATUS = MainActivity.class.getCanonicalName() + ".BANNER_STATUS";
    /**
     * The back-stack listener tests the top fragment's exact class against this list with
     * contains, so a subclass of a listed fragment does not match and still gets the banner; a
     * match sets showBanner to false and hides the banner.
     */
    public static final List<? extends Class<? extends Fragment>> NO_BANNER_FRAGMENTS =
            Arrays.asList(DialpadFragment.class, LookupFragment.class, GeneralSettingsFragment.class,
                    RecentCallsFragment.class, MySubscriptions.class, CreditsFragment.class,
                    TutorialsFragment.class, DndFragment.class, DndAllowtocallFragment.class,
                    SupportFragment.class, DndAllowtocallGroupsFragment.class,
                    CCHDevicePromoFragment.class);
    public static final List<? extends Class<? extends Fragment>> WIDGET_FRAGMENTS =
            Arrays.asList(ContactsFragment.class, ComplaintFragment.class, RecentCallsFragment.class,
                    MessagesFragment.class, DndFragment.class);
    /**
     * Set to this activity in onCreate; held weakly so the static field does not keep a destroyed
     * activity alive. getInstance returns null before any onCreate and after the activity has been
     * collected.
     */
    public static WeakReference<MainActivity> instance = null;
    /**
     * Filled by the load callback in initAds and set back to null when loading fails or after
     * showFullScreenAd has shown it, so one loaded ad is shown at most once.
     */
    public InterstitialAd interstitialAd;
    /**
     * Observe sync event and refresh UI
     */
    public final DataSyncObserver syncObserver = new DataSyncObserver();
    /**
     * Registered through LocalBroadcastManager in onResume and removed in onPause, so it only
     * reacts while the activity is resumed; a null intent or an empty action is ignored.
     */
    public final BroadcastReceiver advIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) { return; }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) { return; }
            // The literal must match the action added to the IntentFilter in onResume, or the
            // receiver is registered but never called for it.
            if (action.equals("com.seltavio.cch.intent.INTENT_ACTION_CHECK_ADV_ID")) {
                fetchAdvertisingId();
            }
        }
    };
    /**
     * The fragments saved state variables
     */
    public Bundle fragmentsState;
    /**
     * Back stack listener
     */
    public FragmentManager.OnBackStackChangedListener backStackListener;
    public BottomNavigationAppBar bottomNavBar;
    public LinearLayout leftDrawer;
    public DrawerLayout drawerLayout;
    /**
     * Set in onActivityResult when the spam-role request returns while the role API is supported
     * and this app is the default dialer; with RESULT_OK it enables the custom call screen, and it
     * is reset to false after every spam-role result.
     */
    public boolean roleRequested = false;
    /** Set once the caller-ID settings have asked the user about the custom call screen. */
    public boolean customCallScreenPrompted = false;
    /**
     * While true, a SERVER_SYNC_COMMUNITY_COMPLETE event in onEvent schedules the sync-complete
     * dialog; showSyncCompleteDialog sets it back to false.
     */
    public boolean communityPending = false;
    /**
     * One of the four conditions updateBannerState needs; the back-stack listener recomputes it
     * from NO_BANNER_FRAGMENTS and it survives recreation through BANNER_STATUS.
     */
    public boolean showBanner = true;
    public TextView protectionLabel;
    public ConstraintLayout headerLayout;
    /**
     * Cache of fragments
     */
    public SparseArray<Fragment> fragmentCache;
    /**
     * Default tab; initMainScreen may replace it with the ordinal stored in
     * INTERNAL_LAST_SELECTED_TAB and forces LEGACY_ITEM or RECENTS_ITEM depending on legacy mode.
     */
    public BottomTab selectedItem = BottomTab.RECENTS_ITEM;
    public RecyclerView drawerRecycler;
    /**
     * Created on the thread that constructs the activity, so posted Runnables run on the main
     * looper; used for the short delays between UI steps below.
     */
    public final Handler handler = new Handler();
    /**
     * Holding currently shown fragment.
     */
    public Fragment currentFragment = null;
    /**
     * Premium state as last seen by this activity; checkPremiumState compares it with the stored
     * option to spot a switch from off to on before copying the new value.
     */
    public boolean premiumEnabled = false;
    /**
     * Set only by startSetup. completeSetup returns at once while it is false, and
     * onPermissionGranted uses it to choose between advancing the wizard and running the
     * post-setup registration.
     */
    public boolean setupDone = false;
    public AdView adView = null;
    /**
     * Set by the banner's onAdLoaded callback; updateBannerState shows the banner only after this
     * is true.
     */
    public boolean bannerLoaded = false;
    /**
     * Guards MobileAds.initialize and the ad loads so initAds does them once per activity
     * instance; onDestroy resets it.
     */
    public boolean adsInitialized = false;
    /**
     * Holds the last block-mode warning dialog so onDestroy can dismiss it with the activity.
     */
    public Dialog callWarningDialog;
    /**
     * Becomes true if application is in foreground
     */
    public Boolean foreground = null;
    /**
     * Dismissed and cleared in onDestroy together with the other held dialogs.
     */
    public Dialog pendingDialog;
    /**
     * Set by the widget-action Runnable in onResume whenever INTERNAL_WIDGET_ACTION is not -1;
     * onBackPressed then finishes the activity instead of navigating back.
     */
    public boolean exitOnBack = false;
    /**
     * Prevent double delivery of deep link
     */
    public Intent lastDeepLink = null;
    /**
     * Non-null means the update dialog has been built; showUpdateDialog then does not build a
     * second one. Cleared by its buttons, by onStop, by onDestroy and by onEvent once the config
     * is up to date.
     */
    public AlertDialog updateDialog = null;
    /**
     * Dismissed and cleared in onStop and onDestroy.
     */
    public AlertDialog secondaryDialog = null;
    /**
     * Holds the "already default" role dialog built in requestDefaultRoles so onDestroy can
     * dismiss it.
     */
    public AlertDialog defaultRoleDialog = null;
    /**
     * Bound in onCreate; the wizard callbacks, onActivityResult and onBackPressed call it without
     * a null check, so they rely on onCreate having reached setContentView.
     */
    public WizardView wizard = null;
    /**
     * Released in completeSetup once the wizard's purchase step is over.
     */
    public final PurchaseManager purchaseManager = new PurchaseManager();
    /**
     * Listener for tab click
     */
    public final OnTabClickListener tabClickListener = item -> selectItem(item);

    /**
     * Static so PromptDialog can open it for its host activity. Send passes the EditText to
     * onFeedbackSend; Cancel only closes the dialog.
     */
    public static void showFeedbackDialog(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_user_feedback, null);
        if (v == null) {
            LogHelper.logError(ctx, "Dialog not inflated");
            return;
        }
        EditText ufb = (EditText) v.findViewById(R.id.user_feedback);
        DialogInterface.OnClickListener onSend = (d, which) -> onFeedbackSend(ufb, ctx, d, which);
        AlertDialog alertDialog = DialogUtils.createBuilder(ctx)
                .setTitle(R.string.dialog_user_feedback_title)
                .setNegativeButton(R.string.cancel_btn, null)
                .setNeutralButton(R.string.dialog_user_feedback_send, onSend)
                .create();
        // The view is set after create() with 16 dp left and right padding and none at top and
        // bottom.
        alertDialog.setView(v, DialogUtils.dpToPx(16), 0, DialogUtils.dpToPx(16), 0);
        alertDialog.show();
        // The window exists only once the dialog is shown, so the keyboard request comes after
        // show(); it opens the keyboard with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Only results 3, 4 and 5 open the menu dialog; every other value, including the 0 that
     * handleCheckResult substitutes on failure, does nothing.
     */
    public final void applyCheckResult(Integer result) {
        int value = result;
        if (value == 3 || value == 4 || value == 5) {
            showMenuDialog();
        }
    }

    /**
     * Runs from the listener added in showHibernationDialog, after the future has completed, so
     * get() returns at once; a failed or cancelled load throws here and is treated as result 0.
     */
    private void handleCheckResult(ListenableFuture<Integer> checkResult) {
        try {
            Integer q = checkResult.get();
            applyCheckResult(q);
        } catch (Exception e) {
            applyCheckResult(0);
        }
    }

    /**
     * Each drawer item opens a fragment through the base showFragment or starts an outside
     * activity; every case breaks out to the shared tail that closes the drawer and stores the
     * tab.
     */
    private void onDrawerItemSelected(DrawerItem item) {
        Intent intent;
        Class<? extends Fragment> ft;
        switch (item) {
            case MORE_CCH_PROMO:
                PackageManager packageManager = getPackageManager();
                // A missing PackageManager or a negative isCchInstalled check shows the promo
                // fragment; otherwise the installed package is opened through its launch intent.
                if (packageManager == null || DialogUtils.isCchInstalled(packageManager) == false) {
                    showFragment(this, CCHDevicePromoFragment.class, null);
                } else {
                    intent = packageManager.getLaunchIntentForPackage("com.callcontrolhome");
                    startActivity(intent);
                }
                break;
            case MORE_HELP:
                ft = SupportFragment.class;
                showFragment(this, ft, null);
                break;
            case MORE_TOS:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms-and-privacy"));
                startActivity(intent);
                break;
            case MORE_BACKUP:
                ft = MoreBackupFragment.class;
                showFragment(this, ft, null);
                break;
            case MORE_SHARE:
                BrowserUtils.share(this);
                break;
            case RATE_US:
                String appPackageName = getPackageName();
                try {
                    // Tries the market: scheme first; when no activity handles it,
                    // ActivityNotFoundException falls through to the https store page for the same
                    // package name.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case ABOUT:
                ft = MoreAboutFragment.class;
                showFragment(this, ft, null);
                break;
            case MORE_CREDITS:
                final Bundle bundleCredits = new Bundle();
                // "DIRECT" marks the purchase screen as opened straight from the drawer; the
                // purchases item below uses the same origin.
                bundleCredits.putString(AbstractPurchaseFragment.ORIGIN_EXTRA, "DIRECT");
                ft = CreditsFragment.class;
                showFragment(this, ft, bundleCredits);
                break;
            case MORE_PURCHASES:
                Bundle bundle = new Bundle();
                bundle.putString(AbstractPurchaseFragment.ORIGIN_EXTRA, "DIRECT");
                showFragment(this, MySubscriptions.class, bundle);
                break;
            case MORE_REPORT_SPAM:
                ft = ComplaintFragment.class;
                showFragment(this, ft, null);
                break;
            case SMS_MMS:
                final MessageAppInfo sms = MessageAppInfo.find("com.moez.QKSMS");
                // An installed message app that is not the default makes this item return without
                // opening MessagesFragment.
                if (sms != null && sms.isInstalled()) {
                    if (!sms.isDefault()) {
                        sms.setEnabled(false);
                        // This break skips the fragment but still reaches the drawer close and tab
                        // save after the switch.
                        break;
                    }
                }
                ft = MessagesFragment.class;
                showFragment(this, ft, null);
                break;
            case MORE_LOGOUT:
                LoginErrorHandler.showSignOutAllDialog(this);
                break;
            case MORE_DND:
                ft = DndFragment.class;
                showFragment(this, ft, null);
                break;
            default:
                break;
        }
        // Runs for every item, including those that only start another app.
        drawerLayout.closeDrawer(leftDrawer);
        // Stores the bottom tab's ordinal, not the drawer item, so initMainScreen can restore the
        // tab on a fresh start.
        Option.INTERNAL_LAST_SELECTED_TAB.set(selectedItem.ordinal());
    }

    /**
     * Trims the text; blank input only cancels the dialog, otherwise sendFeedback queues it and
     * the dialog is cancelled afterwards. A null EditText or text returns without closing
     * anything.
     */
    public static void onFeedbackSend(EditText mfeedback, Context ctx, DialogInterface d, int w) {
        if (mfeedback == null || mfeedback.getText() == null) { return; }
        String feedback = mfeedback.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
            d.cancel();
            return;
        }
        sendFeedback(feedback, ctx);
        d.cancel();
    }

    /**
     * Passed to ChoiceDialog as a handler, hence the unused View parameter; once set,
     * initMainScreen stops calling showHibernationDialog.
     */
    public static void disableHibernationDialog(View view) {
        Option.INTERNAL_DO_NOT_SHOW_HIBERNATION_DIALOG.set(true);
    }

    private void requestSpecialAccess(View view) {
        // Request code 4345 is matched in onActivityResult, which returns at once for it.
        startActivityForResult(BatteryIntents.create(getApplicationContext(), getPackageName()), 4345);
    }

    /**
     * Marks SMS and MMS as viewed and then redraws the badges; selectItem posts it 100 ms after
     * choosing the messages tab.
     */
    private void resetSmsDefaults() {
        Preferences.markViewed(ContentType.SMS);
        Preferences.markViewed(ContentType.MMS);
        updateBadges();
    }

    /**
     * Same tab with an empty back stack does nothing; same tab with nested entries pops them all
     * and shows the tab's root again; another tab is shown after the selection is stored.
     * IllegalStateException from the fragment manager is swallowed.
     */
    private void selectItem(BottomTab item) {
        try {
            // Do nothing if selected item clicked and nested backStack empty
            if (item == selectedItem && 0 == getSupportFragmentManager().getBackStackEntryCount()) {
                return;
            }
            // Pop nested backStack but not main backStack
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (item == selectedItem && 0 != fragmentManager.getBackStackEntryCount()) {
                // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, so only this
                // activity's nested screens are removed, not the tab root.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            Fragment selectedFragment = getFragmentFor(item);
            if (selectedFragment instanceof MessagesFragment) {
                Option setting = Option.INTERNAL_DEFAULT_MESSAGE_APP;
                // An empty stored message app skips the default-app check; otherwise an installed
                // app that is not the default triggers requestDefault and the tab is not switched.
                if (!setting.getString().isEmpty()) {
                    handler.postDelayed(this::resetSmsDefaults, 100);
                    MessageAppInfo sms = MessageAppInfo.find(setting.getString());
                    if (sms != null && sms.isInstalled()) {
                        if (!sms.isDefault()) {
                            sms.requestDefault();  //trigger dialog to choose default for SMS
                            return;
                        }
                    }
                }
            }
            // The selection is stored before the fragment is shown so the back-stack listener
            // fired by showFragment already sees the new tab.
            setSelectedItem(item);
            showFragment(selectedFragment);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Static with the DialogInterface.OnClickListener signature so it can be passed as a method
     * reference.
     */
    public static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    private void showSyncCompleteDialog() {
        final AlertDialog dialog = DialogUtils.createBuilder(this)
                .setMessage(R.string.dlg_sync_complete_text)
                .setNegativeButton(null, null)
                .setPositiveButton(R.string.ok_btn, MainActivity::dismissDialog).create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        Button p = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) p.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.setLayoutParams(params);
        // Update header
        updateDrawerHeader();
        // Cleared here so a later community-sync event does not open the dialog again.
        communityPending = false;
    }

    private void scheduleCommunityRefresh() {
        // Posted with a 1 ms delay so the dialog is built from the handler queue rather than
        // inside the event dispatch.
        handler.postDelayed(this::showSyncCompleteDialog, 1);
    }

    /**
     * Runs after a restore-purchase event. A switch of premium from off to on unregisters the
     * event listener; on the first run one promo is chosen; then the progress overlay is hidden,
     * ads are set up and the resume checks are rerun.
     */
    private void checkPremiumState() {
        if (Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !premiumEnabled) {
            NotificationManager.unregister(this);
        }
        premiumEnabled = Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
        final int purchasesCount = Preferences.countPurchases();
        //promo
        if (Option.INTERNAL_IS_FIRST_RUN.getBoolean()) {
            // Cleared first so the first-run promo and PermissionHelper.onFirstRun happen only
            // once.
            Option.INTERNAL_IS_FIRST_RUN.set(false);
            PermissionHelper.onFirstRun();
            final boolean isTrial = Option.IS_TRIAL_ENABLED.getBoolean();
            PromoType promoType = null;
            if (premiumEnabled && !isTrial) {
                promoType = PromoType.PREMIUM;
                DialogUtils.showPromo(this, promoType);
            } else if (System.currentTimeMillis() - Option.INTERNAL_USER_CREATED_DATE.getLong() * 1000 <= DateUtils.DAY_IN_MILLIS) {
                promoType = PromoType.SIGN_UP;
                DialogUtils.showPromo(this, promoType);
            } else if (isTrial && purchasesCount > 0) {
                promoType = PromoType.SIGN_IN_TRIAL;
                DialogUtils.showPromo(this, promoType);
            } else if (premiumEnabled || purchasesCount > 0) {
            } else {
                promoType = PromoType.LIMITED;
                DialogUtils.showPromo(this, promoType);
            }
        }
        // Unblock UI
        ProgressDialogHelper.hide();
        // initAds does its one-time setup only when ads are enabled and the user is not ad-free,
        // so the new premium state applies here.
        initAds();
        // Calls onResume directly so the update, ad, promo and drawer checks run again with the
        // new premium state.
        onResume();
    }

    private void scheduleStartupCheck() {
        // Delayed 100 ms on the main handler; onEvent reaches it through runOnUiThread.
        handler.postDelayed(this::checkPremiumState, 100);
    }

    /**
     * This handler and the two below behave the same: when Permission.GROUP_CRITICAL.request
     * returns false the wizard advances here; otherwise onPermissionGranted later advances it,
     * because setupDone is still false during the wizard.
     */
    private void onPermissionDialogAccepted(DialogInterface d, int w) {
        if (!Permission.GROUP_CRITICAL.request(this)) {
            fetchAdvertisingId();
            wizard.nextSlide(false);
        }
    }

    private void onPermissionDialogCancelled(DialogInterface d) {
        if (!Permission.GROUP_CRITICAL.request(this)) {
            fetchAdvertisingId();
            wizard.nextSlide(false);
        }
    }

    private void onPermissionDialogNegative(DialogInterface d, int w) {
        if (!Permission.GROUP_CRITICAL.request(this)) {
            fetchAdvertisingId();
            wizard.nextSlide(false);
        }

    }

    /**
     * Runs after the wizard's permission slide. The first match wins: request the spam role
     * (result in onActivityResult under REQUEST_SPAM_ROLE), tell the user the spam role or the
     * dialer role is already held, or show the role intro when the default-dialer request is not
     * possible; otherwise nothing happens here.
     */
    private void requestDefaultRoles() {
        if (AppContext.isRoleSupported() && AppContext.isSpamAppEnabled() && !AppContext.isSpamDefault() && !AppContext.isDefaultDialer()) {
            AppContext.requestSpamRole(this);
        } else if (AppContext.isRoleSupported() && AppContext.isSpamAppEnabled() && AppContext.isSpamDefault()) {
            // Both buttons and cancelling go on like the permission handlers: request critical
            // permissions and advance the wizard when the request returns false.
            defaultRoleDialog = DialogUtils.createBuilder(this)
                    .setTitle(R.string.already_default_spam_role_title)
                    .setMessage(R.string.already_default_spam_role_text)
                    .setOnCancelListener(this::onSpamRoleDismissed)
                    .setPositiveButton(R.string.make_default_got_it, this::onSpamRoleClicked).show();
        } else if (AppContext.isDefaultDialer()) {
            defaultRoleDialog = DialogUtils.createBuilder(this)
                    .setTitle(R.string.already_default_dialer_title)
                    .setMessage(R.string.already_default_dialer_text)
                    .setOnCancelListener(this::onPermissionDialogCancelled)
                    .setPositiveButton(R.string.make_default_got_it, this::onPermissionDialogNegative).show();
        } else if (!AppContext.canRequestDefaultDialer(this)) {
            DialogUtils.showRoleIntro(this, this::onPermissionDialogAccepted);
        }
    }

    /**
     * With overlay access already granted the option is enabled and the wizard advances; otherwise
     * the system overlay screen for this package is started with code 4344, and onActivityResult
     * checks again. If no activity resolves the intent, nothing happens.
     */
    private void requestOverlayPermission() {
        if (Settings.canDrawOverlays(this)) {
            Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
            wizard.nextSlide(false);
        } else {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, 4344);
            }
        }
    }

    private void showTopWarning(View v) {
        // Keeps the dialog in callWarningDialog so onDestroy can dismiss it.
        callWarningDialog = DialogUtils.showBlockModeWarning(this, BlockMode.getPrimary(), null);
    }

    /**
     * These four row handlers each open an ActionPopup anchored to the bottom bar's fab view and
     * differ only in the ActionType passed.
     */
    private void onPhoneNumberClick(View v) {
        new ActionPopup(this, bottomNavBar.findViewById(R.id.fab), ActionType.PHOHE_NUMBER).show();
    }

    private void onSimilarNumberClick(View v) {
        new ActionPopup(this, bottomNavBar.findViewById(R.id.fab), ActionType.SIMILAR_NUMBER).show();
    }

    private void onWildCardClick(View v) {
        new ActionPopup(this, bottomNavBar.findViewById(R.id.fab), ActionType.WILD_CARD).show();
    }

    private void onAreaCodeClick(View v) {
        new ActionPopup(this, bottomNavBar.findViewById(R.id.fab), ActionType.AREA_CODE).show();
    }

    /**
     * hasPurchase was captured in onCreate. Without a purchase the normal setup path runs; with
     * one, setup is marked done and the main screen is built directly, so setupDone stays false on
     * this path.
     */
    private void onWizardFinished(boolean hasPurchase, Bundle savedInstanceState) {
        if (!hasPurchase) {
            startSetup();
        } else {
            Preferences.markSetupDone();
            wizard.setVisibility(View.GONE);
            initMainScreen(savedInstanceState);
        }
    }

    /**
     * Same continuation as the permission handlers, used for the already-default spam-role dialog.
     */
    private void onSpamRoleDismissed(DialogInterface d) {
        if (!Permission.GROUP_CRITICAL.request(this)) {
            fetchAdvertisingId();
            wizard.nextSlide(false);
        }
    }

    private void onSpamRoleClicked(DialogInterface d, int w) {
        if (!Permission.GROUP_CRITICAL.request(this)) {
            fetchAdvertisingId();
            wizard.nextSlide(false);
        }
    }

    public static void updateWhatsNewVersion() {
        // Posted from onResume after the version check so the new version code is stored once that
        // resume pass is over.
        Option.INTERNAL_WHATS_NEW_LAST_VERSION.set(AppContext.getVersionCode());
    }

    /**
     * Completion callback required by MobileAds.initialize; the status is not used.
     */
    public static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    private void showPremiumDialog(View v) {
        // Shown on a header click for premium users outside a trial, under the tag "premium_dlg".
        new PurchaseDialog().show(getSupportFragmentManager(), "premium_dlg");
    }

    private void adjustFragmentMargin() {
        View frameView = findViewById(R.id.fragment_container);
        if (frameView == null) { return; }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
        // Bottom margin is the bar height plus 50 dp of banner room: 0 + 50 = 50 dp in legacy
        // mode, 48 + 50 = 98 dp otherwise.
        int margin = Option.GENERAL_USE_LEGACY_MODE.getBoolean() ? 0 : 48;
        params.bottomMargin = DialogUtils.dpToPx(margin + 50);
        frameView.setLayoutParams(params);
        frameView.invalidate();
    }

    private void adjustBannerMargin() {
        View bannerView = findViewById(R.id.banner_place);
        if (bannerView == null) { return; }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        // The banner sits above the 48 dp bottom bar, or at the bottom in legacy mode, and becomes
        // visible only after this margin is set.
        params.bottomMargin = DialogUtils.dpToPx(Option.GENERAL_USE_LEGACY_MODE.getBoolean() ? 0 : 48);
        bannerView.setLayoutParams(params);
        bannerView.setVisibility(View.VISIBLE);
    }

    /**
     * A mandatory update disables call control, sends CCAService the stop category and closes the
     * activity; an optional one only closes the dialog. Either way the reference is cleared so
     * showUpdateDialog may build a new one.
     */
    private void onUpdateDialogClick(boolean mandatory, DialogInterface d, int w) {
        if (mandatory) {
            Option.GENERAL_ENABLE_CALL_CONTROL.set(false);
            final Intent i = new Intent(getApplicationContext(), CCAService.class);
            i.addCategory(CCAService.CATEGORY_STOP);
            AppContext.startService(i);
            finish();
        }
        updateDialog = null;
    }

    private void onUpdateStoreClick(DialogInterface.OnClickListener onClosed, DialogInterface d, int w) {
        // Without a usable store the user sees a toast and the close handler runs, so a mandatory
        // update still shuts the app down.
        if (BrowserUtils.isAvailable()) {
            BrowserUtils.openUrl(this, "market://details?id=com.zentatix.android.everycallcontrol");
        } else {
            final String error = getString(R.string.error_no_play_store);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            onClosed.onClick(d, w);
        }
        updateDialog = null;
    }

    public static MainActivity getInstance() {
        // Returns null before any onCreate or after the referenced activity has been collected.
        return (instance == null) ? null : instance.get();
    }

    public static void sendFeedback(String feedback, Context ctx) {
        // The cast requires ctx to be a MainActivity; PromptDialog passes its host activity. The
        // job swallows any send error and calls finish in every case.
        BackgroundWorker.start("feedback", (MainActivity) ctx, new BackgroundJob() {
            public void run(final BackgroundWorker w, final Intent i, String feedback) {
                try {
                    Protocol.sendFeedback(feedback);
                } catch (Throwable e) {
                }
                w.finish(i);
            }
        }, feedback);
        // The thank-you toast appears at once, without waiting for the send result.
        Toast.makeText(ctx, R.string.msg_thank_you, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs only when an identification change is pending, phone permission is granted and the
     * server is reachable. INTERNAL_BLOCK_ANY_SERVER_REQUEST is set before the "frw" job starts
     * and cleared by on_frw_success or on_frw_failure.
     */
    public final void syncAdvertisingId() {
        if (Option.INTERNAL_NEED_CHANGE_IDENTIFICATION.getBoolean()
                && Permission.GROUP_PHONE.isGranted()
                && AppContext.isServerAvailable()) {
            Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.set(true);
            BackgroundWorker.start("frw", this, new BackgroundJob() {
                public void run(final BackgroundWorker w, final Intent i) {
                    try {
                        Protocol.sync();
                        w.finish(i);
                    } catch (final Throwable e) {
                        // Any throwable from the sync is reported as an APIException with HTTP 500
                        // so the failure handler receives one error type.
                        final Protocol.APIException error = new Protocol.APIException(e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
                        w.fail(i, error);
                    }
                }


            });

        }
    }

    /**
     * Clears the whole back stack, detaches the previous tab fragment and replaces the container
     * content; commitAllowingStateLoss lets this run even after the state is saved, at the cost of
     * the change not being in that saved state.
     */
    public final void showFragment(Fragment fragment) {
        View helpOverlay = findViewById(R.id.help_overlay_container);
        if (helpOverlay != null) {
            helpOverlay.setVisibility(View.GONE);
        }
        FragmentManager sfm = getSupportFragmentManager();
        try {
            // A pop after the state is saved throws IllegalStateException; it is ignored so the
            // replace below still happens.
            sfm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
        }
        FragmentTransaction ft = sfm.beginTransaction();
        if (null != currentFragment) {
            ft.detach(currentFragment);
            currentFragment = null;
        }
        // attach re-attaches a cached tab fragment that an earlier call detached, so switching
        // back to a tab reuses its instance.
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.fragment_container, fragment).attach(fragment).commitAllowingStateLoss();
        currentFragment = fragment;
        // Notify the back stack listener directly
        if (null != backStackListener) {
            // Called by hand because this replace adds no back-stack entry, so the listener would
            // not fire and the banner and bottom-bar margins would stay as they were.
            backStackListener.onBackStackChanged();
        }
    }

    /**
     * Builds the main screen after setup: starts CCAService, wires the drawer, restores or creates
     * fragment state, picks and shows the tab, and finally checks whether the hibernation dialog
     * is needed.
     */
    public final void initMainScreen(Bundle savedInstanceState) {
        final Intent intent = new Intent(getApplicationContext(), CCAService.class);
        intent.addCategory(CCAService.CATEGORY_START);
        AppContext.startService(this, intent);
        Permission group = Permission.GROUP_CRITICAL;
        if (!group.isGranted()) {
            // Without critical permissions the progress overlay is hidden here so the screen is
            // not left blocked.
            ProgressDialogHelper.hide();
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // set up the drawer's list view with items and click listener
        leftDrawer = findViewById(R.id.left_drawer);
        drawerRecycler = findViewById(R.id.left_drawer_list);
        // Drawer clicks go to onDrawerItemSelected.
        drawerRecycler.setAdapter(new DrawerAdapter(this::onDrawerItemSelected));
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Hide (close) bottom panel if opened
                if (bottomNavBar.isExpanded()) {
                    // Opening the drawer collapses an expanded bottom panel so both are not open
                    // at once.
                    bottomNavBar.collapse();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                RecyclerView recycler = drawerRecycler;
                // The DND and purchases rows are redrawn on every drawer state change so they show
                // the current status when the drawer opens.
                recycler.getAdapter().notifyItemChanged(DrawerItem.MORE_DND.ordinal());
                recycler.getAdapter().notifyItemChanged(DrawerItem.MORE_PURCHASES.ordinal());
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        });
        boolean resetCache = false;
        if (null == fragmentCache) {
            fragmentCache = new SparseArray<>();
        }
        if (null != savedInstanceState) {
            // Restore initial state of fragments
            fragmentsState = savedInstanceState.getBundle("fragmentsState");
        }
        if (null == fragmentsState) {
            fragmentsState = new Bundle();
            // Restore last visible fragment
            Option last_selected_tab = Option.INTERNAL_LAST_SELECTED_TAB;
            int lastTab = last_selected_tab.getInt();
            // -1 means no tab was stored; a value not below the enum length is ignored and the
            // default tab stays, so a stored 2 selects BottomTab.values()[2].
            if (lastTab != -1 && lastTab < BottomTab.values().length) {
                selectedItem = BottomTab.values()[lastTab];
            }
            resetCache = true;
        }
        // Legacy mode forces the legacy tab; outside legacy mode a restored legacy tab falls back
        // to RECENTS_ITEM.
        if (Option.GENERAL_USE_LEGACY_MODE.getBoolean()) { selectedItem = BottomTab.LEGACY_ITEM; }
        if (!Option.GENERAL_USE_LEGACY_MODE.getBoolean() && selectedItem == BottomTab.LEGACY_ITEM) {
            selectedItem = BottomTab.RECENTS_ITEM;
        }
        if (resetCache) {
            Fragment newSelectedFr = getFragmentFor(selectedItem);
            // getFragmentFor returns null for any tab its switch does not build, such as
            // LEGACY_ITEM, in which case ACTIVITY_ITEM is used instead.
            if (newSelectedFr == null) {
                selectedItem = BottomTab.ACTIVITY_ITEM;
                newSelectedFr = getFragmentFor(selectedItem);
            }
            showFragment(newSelectedFr);
            // The tab actually shown is stored, so the fallback is what the next fresh start
            // restores.
            Option.INTERNAL_LAST_SELECTED_TAB.set(selectedItem.ordinal());
        }
        // The tab is marked in the bar only at the stack root; with nested screens shown the bar
        // keeps its state.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            bottomNavBar.selectTab(selectedItem);
        }
        if (!group.isGranted()) {
            // Reruns onResume so the drawer lock and overlay handling for the missing permissions
            // apply.
            onResume();
        }
        if (!Option.INTERNAL_DO_NOT_SHOW_HIBERNATION_DIALOG.getBoolean()) {
            // Starts the asynchronous config check whose result may open the menu dialog.
            showHibernationDialog();
        }
    }

    public final void loadBannerAd() {
        // The ad layout is inflated into banner_place with attachToRoot true, so main_adview can
        // be found from the activity afterwards; a layout without it stops here.
        getLayoutInflater().inflate(R.layout.ads_view, (ViewGroup) findViewById(R.id.banner_place), true);
        adView = findViewById(R.id.main_adview);
        if (adView == null) { return; }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // Marks the banner as loaded before recomputing its state so updateBannerState can
                // show it; the other callbacks only pass through to AdListener.
                bannerLoaded = true;
                updateBannerState();
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Shows a review prompt based on the recent activity log.
     */
    public void showPromptIfNeeded() {
        // Returns early when the feature is off, when a "prompt" dialog is already attached, or
        // when every prompt type has already been shown.
        if (!Constants.Features.isReviewPromptEnabled()) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("prompt") != null) {
            return;
        }
        if (!PromptDialog.shouldShowReview()) {
            return;
        }
        int blockedMessagesTotal = 0;
        // Each cursor row is read back as an EventReporter with a type and a count; the cursor is
        // closed on each path once query has returned one.
        Cursor callLog = new EventReporter().query();
        if (callLog == null) { return; }
        if (!callLog.moveToFirst()) { callLog.close(); return; }
        PromptDialog dlg = null;
        do {
            EventReporter entry = (EventReporter) new EventReporter().fromCursor(callLog);
            switch (entry.type) {
                case INCOMING_MMS:
                case INCOMING_SMS:
                    blockedMessagesTotal += entry.count;
                    break;
                case BLOCKED_CALL:
                    // Count 3 on API levels below 24 offers the block-mode prompt; count 1 or at
                    // least 5 offers the calls prompt, which newInstance turns into the first-call
                    // prompt when the count is 1. Counts 2 and 4, and 3 on API 24 and up, offer
                    // nothing.
                    if (entry.count == 3 && Build.VERSION.SDK_INT < 24) {
                        // Each matching row assigns dlg, so a later row replaces an earlier
                        // choice, and a null from newInstance for an already shown type clears it.
                        dlg = PromptDialog.newInstance(PromptDialog.PromptType.DIALOG_TYPE_3RD_BLOCKED, entry.count);
                    } else if (entry.count == 1 || entry.count >= 5) {
                        dlg = PromptDialog.newInstance(PromptDialog.PromptType.DIALOG_TYPE_CALLS_BLOCKED, entry.count);
                    }
                    break;
                case NUMBER_DIALED:
                    // A dialed-number row below 5 leaves dlg as it was; for rows BLOCKED_CALL 5
                    // then NUMBER_DIALED 2 the calls prompt for 5 stays.
                    if (entry.count >= 5) {
                        dlg = PromptDialog.newInstance(PromptDialog.PromptType.DIALOG_TYPE_NUMBERS_DIALED, entry.count);
                    }
                    break;
                default:
                    break;
            }
            // Message counts add up across rows: SMS 3 plus MMS 2 gives 5 and offers the messages
            // prompt, but only while no other prompt has been chosen.
            if (dlg == null && blockedMessagesTotal >= 5) {
                dlg = PromptDialog.newInstance(PromptDialog.PromptType.DIALOG_TYPE_MESSAGES_BLOCKED, blockedMessagesTotal);
            }
        } while (callLog.moveToNext());
        callLog.close();

        if (dlg != null) {
            // Shown under the "prompt" tag that the check at the top looks for, so a second call
            // does not stack another dialog.
            dlg.show(getSupportFragmentManager(), "prompt");
        }
    }

    public void hideWizard() {
        wizard.hide();
    }

    public void resumeWizard() {
        wizard.resume();
    }

    public void updateBannerState() {
        // Needs an ad view, banner allowed for the current fragment, a loaded ad and ads enabled;
        // otherwise the banner is hidden.
        if (adView != null && showBanner && bannerLoaded && AppContext.isAdsEnabled()) {
            updateBottomBarMargin();
            // The bottom-bar margin runs first, then the banner-aware container margin is posted,
            // and the banner margin 10 ms later, so the last two run in that order after the
            // current pass.
            handler.post(this::adjustFragmentMargin);
            handler.postDelayed(this::adjustBannerMargin, 10);
        } else {
            hideBanner();
        }
    }

    /**
     * Also marks the tab in the bottom bar, even when it returns null. A cached instance is
     * reused; otherwise one of four tab fragments is built and stored under the tab's ordinal.
     */
    public Fragment getFragmentFor(BottomTab item) {
        bottomNavBar.selectTab(item);
        Fragment c = null;
        if (fragmentCache != null) {
            c = fragmentCache.get(item.ordinal());
        }
        if (c != null) { return c; }
        switch (item) {
            case ACTIVITY_ITEM:
                c = new RecentActivityFragment();
                break;
            case RECENTS_ITEM:
                c = new RecentCallsFragment();
                break;
            case CALL_FILTER_ITEM:
                c = new CallFilterFragment();
                break;
            case SETTINGS_ITEM:
                c = new GeneralSettingsFragment();
                break;
            default:
                "fragment ID ".concat(item + " does not exist");
                // Tabs outside the switch return null and are not cached, so callers must handle
                // null.
                return null;
        }
        // save fragment to cache
        try {
            // Put fails while fragmentCache is still null; the catch swallows that and the new
            // fragment is returned without being cached.
            fragmentCache.put(item.ordinal(), c);
        } catch (Throwable e) {
        }
        LogHelper.logDebug(this, "fragment ID " + item + " created");
        return c;
    }

    public void openDialpadMenu() {
        // Reuses the phone-number row's click handler, which opens the PHOHE_NUMBER popup.
        findViewById(R.id.layPhoneNumber).performClick();
    }

    public void showMenuDialog() {
        // The first handler stops the hibernation dialog from returning; the second opens the
        // battery settings with code 4345.
        new ChoiceDialog(
                this,
                R.style.MyAlertDialogStyle,
                MainActivity::disableHibernationDialog,
                this::requestSpecialAccess
        ).show();
    }

    public final void checkPromoPopup() {
        // Premium users get neither promo.
        if (Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()) {
            return;
        }
        // With the flag set and at least one active plan the ended-trial promo shows once and the
        // limited promo is armed for a week later: set at time T it fires on the first check after
        // T + 604,800,000 ms.
        if (Option.INTERNAL_SHOW_PROMO_POPUP.getBoolean() && Preferences.getActivePlans().length > 0) {
            DialogUtils.showPromo(this, PromoType.ENDED_TRIAL);
            // Show once
            Option.INTERNAL_SHOW_PROMO_POPUP.set(false);
            // Show again a week later
            Option.INTERNAL_SHOW_PROMO_POPUP_TIME.set(System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
        }
        final Option promoTime = Option.INTERNAL_SHOW_PROMO_POPUP_TIME;
        long promoShowTime = promoTime.getLong();
        // 0 or -1 means nothing is armed; once due, the time is set to -1 before the promo shows
        // so it fires once. Right after arming, the time lies in the future, so both promos never
        // appear in the same call.
        if (0 < promoShowTime && promoShowTime < System.currentTimeMillis()) {
            promoTime.set(-1);
            DialogUtils.showPromo(this, PromoType.LIMITED);
        }
    }

    public void hideBanner() {
        LinearLayout banner = findViewById(R.id.banner_place);
        // isShown is false when the banner or one of its parents is not visible, so an already
        // hidden banner leaves the margins alone.
        if (banner == null || !banner.isShown()) { return; }
        LogHelper.logDebug(this, "hideAdMobBanner");
        View frameView = findViewById(R.id.fragment_container);
        if (frameView == null) { return; }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
        params.bottomMargin = DialogUtils.dpToPx(48);
        frameView.setLayoutParams(params);
        banner.setVisibility(View.GONE);
        // Runs after the 48 dp margin is set, so the final container margin follows the bottom
        // bar: 48 dp when shown, 0 when hidden.
        updateBottomBarMargin();
    }

    public final void checkAppUpdate() {
        // Once the update status option is true no further check is started; the cast assumes the
        // application object is a CCAApplication.
        if (Option.INTERNAL_APP_UPDATE_STATUS.getBoolean()) { return; }
        final CCAApplication application = (CCAApplication) AppContext.getApplication();
        if (application == null) { return; }
        application.checkForUpdate();
    }

    public final void updateBottomBarMargin() {
        if (bottomNavBar == null) { return; }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // instanceof also matches subclasses of these four full-screen fragments, unlike the
        // exact-class list used for the banner.
        if (Option.GENERAL_USE_LEGACY_MODE.getBoolean()
                || fragment instanceof BlockByNamesFragment
                || fragment instanceof MySubscriptions
                || fragment instanceof CCHDevicePromoFragment
                || fragment instanceof CreditsFragment) {
            bottomNavBar.hide();
        } else {
            bottomNavBar.show();
        }
        boolean hasBar = bottomNavBar.isVisible();
        FrameLayout frameView = findViewById(R.id.fragment_container);
        if (frameView == null) { return; }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
        // The container reserves 48 dp for a visible bar and none otherwise; updateBannerState
        // later adds the banner room through adjustFragmentMargin.
        params.bottomMargin = hasBar ? DialogUtils.dpToPx(48) : 0;
        frameView.setLayoutParams(params);
    }

    public void showUpdateDialog() {
        // Remove out-of-date dialog
        if (Preferences.isUpToDate()) {
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
                updateDialog = null;
            }
            return;
        } else if (updateDialog != null) {
            return;
        }
        final boolean mandatory = Preferences.isUpdateMandatory();
        final DialogInterface.OnClickListener onClosed = (d, w) -> onUpdateDialogClick(mandatory, d, w);
        updateDialog = DialogUtils.createBuilder(this)
                .setTitle(mandatory ? R.string.status_must_to_update_title : R.string.status_need_to_update_title)
                .setMessage(mandatory ? R.string.status_must_to_update_msg : R.string.status_need_to_upgrade_msg)
                .setPositiveButton(R.string.status_to_update_yes_btn, (d, w) -> onUpdateStoreClick(onClosed, d, w))
                .setNegativeButton(R.string.status_to_update_cancel_btn, onClosed)
                .setCancelable(false)
                .create();
        updateDialog.show();
        // onEvent dismisses this dialog when a main data sync completes with the config up to
        // date.
        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE));
    }

    @Override
    public Bundle getBundle(String name) {
        if (null == fragmentsState) { return null; }
        return fragmentsState.getBundle(name);
    }

    @Override
    public void putBundle(String name, Bundle b) {
        if (null == fragmentsState) { return; }
        fragmentsState.putBundle(name, b);
    }

    @Override
    public void finish() {
        // Listeners are removed before the activity closes so NotificationManager and the
        // screen-lock receiver no longer call into it.
        NotificationManager.unregister(this);
        ScreenLockReceiver.unregister(this);
        super.finish();
    }

    @Override
    public void onEvent(NotificationManager.Event event, Class<?> source, Object arg) {
        if (event == NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE) {
            // Checking config is up to date
            if (updateDialog != null && updateDialog.isShowing() && Preferences.isUpToDate()) {
                updateDialog.dismiss();
                updateDialog = null;
                NotificationManager.unregister(this);
            }
        }
        if (event == NotificationManager.Event.RESTORE_PURCHASE_COMPLETE) {
            "Received ".concat(event + " notification from ");
            // A restore-purchase event only schedules checkPremiumState on the UI thread; the
            // header, overlay and ad steps below are skipped because that check does them itself.
            runOnUiThread(this::scheduleStartupCheck);
            return;
        }
        ProgressDialogHelper.hide();
        updateDrawerHeader();
        if (event == NotificationManager.Event.SERVER_SYNC_COMMUNITY_COMPLETE && communityPending) {
            runOnUiThread(this::scheduleCommunityRefresh);
        }
        // initAds either does its one-time setup or, when already done, recomputes the banner.
        initAds();
    }

    @Override
    public boolean onPermissionRationale(Permission group) {
        switch (group) {
            case GROUP_CRITICAL:
            case GROUP_PHONE:
                DialogUtils.showPermissionRationale(R.string.msg_cc_is_need_phone_permission_explanation_message, this);
                break;
            case GROUP_CONTACTS:
                DialogUtils.showPermissionRationale(R.string.msg_cc_is_need_contacts_permission_explanation_message, this);
                break;
            case GROUP_STORAGE:
                DialogUtils.showPermissionRationale(R.string.msg_cc_is_need_storage_permission_explanation_message, this);
                break;
            case SYSTEM_ALERT_WINDOW:
                final String denyError = "Permission " + group + " IS DENIED";
                LogHelper.logError(this, denyError);
        }
        return true;
    }

    @Override
    public boolean onPermissionGranted(Permission group) {
        LogHelper.logDebug(this, "Permission " + group + " granted");
        switch (group) {
            case GROUP_CRITICAL:
                fetchAdvertisingId();
                // startSetup sets setupDone before calling here, so its call takes the post-setup
                // branch.
                if (!setupDone) {
                    try {
                        // Errors from the wizard, such as no further slide, are ignored so the
                        // grant is still reported as handled.
                        wizard.nextSlide(false);
                    } catch (Throwable ex) {
                    }
                    return true;
                }
                PermissionHelper.refresh();
                NotificationManager.register(this, EnumSet.of(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE));
                NotificationManager.register(this, EnumSet.of(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE));
                break;
            case GROUP_PHONE:
                fetchAdvertisingId();
                NotificationManager.register(this, EnumSet.of(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE));
                NotificationManager.register(this, EnumSet.of(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE));
                break;
            case GROUP_CONTACTS:
                ServerSync.requestSync();
                PermissionHelper.refresh();
                return true;
            default:
                return true;
        }
        ServerSync.requestSync();
        MessageStore.refresh();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4344) {
            // Code 4344 comes from requestOverlayPermission; only releases newer than M recheck
            // overlay access here and advance the wizard when it is granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
                    wizard.nextSlide(false);
                }
            }
            return;
        }
        // Result of the spam-role request. Critical permissions are requested again; with the
        // wizard visible and permissions granted the wizard advances, otherwise an accepted
        // request made while already default dialer enables the custom call screen.
        if (requestCode == AppContext.REQUEST_SPAM_ROLE) {
            if (AppContext.isRoleSupported() && AppContext.isDefaultDialer()) {
                roleRequested = true;
            }
            Permission group = Permission.GROUP_CRITICAL;
            group.request(this);
            if (wizard.getVisibility() == View.VISIBLE && group.isGranted()) {
                fetchAdvertisingId();
                wizard.nextSlide(false);
                return;
            }
            if (resultCode == RESULT_OK && roleRequested) {
                DialogUtils.setCustomCallScreenEnabled(true);
            }
            roleRequested = false;
            return;
        }
        // Code 4345 comes from requestSpecialAccess; nothing else is done for it.
        if (requestCode == 4345) {
            return;
        }
        // Notify about permission result
        SocialNetwork.dispatchActivityResult(requestCode, resultCode, data);
        Permission.onActivityResult(requestCode, resultCode, data);
        // Reduce the request code in steps of 0x10000, keeping the last positive value
        int maskedCode = requestCode - 65536;
        int resolvedCode = maskedCode;
        while (maskedCode > 0) {
            maskedCode -= 65536;
            if (maskedCode > 0) {
                resolvedCode = maskedCode;
            }
        }
        // Code 10011 bypasses the reduction and is passed on as it is.
        if (requestCode == 10011) {
            resolvedCode = requestCode;
        }
        // Handle default roles result
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the AppContext helpers check the raw code; the first match creates the
            // "cca_message" notification channel, the second deletes it, and either ends handling.
            if (AppContext.handleCcaResult(requestCode, resultCode, data)) {
                AppContext.createNotificationChannel("cca_message", "Call Control Messages", true);
                return;
            }
            if (AppContext.isCallControlResult(requestCode, resultCode, data)) {
                AppContext.deleteChannel("cca_message");
                return;
            }
        }
        if (resultCode == RESULT_OK && data != null) {
            String msg = resultCode + "  : " + data.toString();
            // A reduced code of 44 returns in both branches, so that result never reaches
            // BackgroundWorker whatever the result code.
            if (resolvedCode == 44) {
                return;
            }
        } else if (resolvedCode == 44) {
            return;
        }
        // Any other action id
        BackgroundWorker.handleActivityResult(this, resolvedCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (wizard.getVisibility() == View.VISIBLE) {
            wizard.handleBack();
            return;
        }
        if (exitOnBack) { finish(); } else if (bottomNavBar.isExpanded()) {
            bottomNavBar.collapse();
        } else if (Preferences.isOnboarding()) {
            return;
        } else {
            View helpOverlay = findViewById(R.id.help_overlay_container);
            if (helpOverlay != null && helpOverlay.getVisibility() == View.VISIBLE) {
                helpOverlay.setVisibility(View.GONE);
            } else if (null != drawerLayout && null != leftDrawer && drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            } else {
                FragmentManager sfm = getSupportFragmentManager();
                int backStackSize = sfm.getBackStackEntryCount();
                Fragment topFragment = null;
                if (backStackSize > 0) {
                    // The top fragment is looked up by the back-stack entry's name, so it is only
                    // found when the entry was named with the fragment's tag.
                    topFragment = sfm.findFragmentByTag(sfm.getBackStackEntryAt(backStackSize - 1).getName());
                }
                // In legacy mode, Back at the stack root first returns to the legacy tab, when it
                // has a fragment, before leaving.
                if (Option.GENERAL_USE_LEGACY_MODE.getBoolean()
                        && 0 == backStackSize && selectedItem != BottomTab.LEGACY_ITEM
                        && getFragmentFor(BottomTab.LEGACY_ITEM) != null) {
                    selectedItem = BottomTab.LEGACY_ITEM;
                    bottomNavBar.selectTab(selectedItem);
                    showFragment(getFragmentFor(selectedItem));
                    return;
                }
                // A BaseFragment returning false, or a BackAwareFragment that cannot go back,
                // consumes the press and nothing is popped.
                if (null != topFragment && topFragment instanceof BaseFragment) {
                    if (!(((BaseFragment) topFragment).handleBackPressed())) {
                        return;
                    }
                }
                if (null != topFragment && topFragment instanceof BackAwareFragment) {
                    if (!(((BackAwareFragment) topFragment).canGoBack())) {
                        return;
                    }
                }
                // With one entry left the pop returns to the tab root, so the current tab is
                // stored again first.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    setSelectedItem(selectedItem);
                }
                try {
                    syncSelectedItem(currentFragment);
                    // super.onBackPressed pops the top entry, or closes the activity at an empty
                    // stack; a pop after the state is saved throws IllegalStateException, which is
                    // ignored.
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Track screen lock state
        ScreenLockReceiver.register(this);
        // Attach main
        instance = new WeakReference<MainActivity>(this);
        premiumEnabled = Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
        // Resets the flag syncAdvertisingId sets, so it does not carry into this instance when a
        // previous sync job never reported back.
        Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.set(false);
        if (null != savedInstanceState) {
            showBanner = savedInstanceState.getBoolean(BANNER_STATUS, true);
        }
        // On each stack change: update the bottom bar, find the fragment now on top (or the tab
        // fragment at the root) and show or hide the banner by its class.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateBottomBarMargin();
                FragmentManager sfm = getSupportFragmentManager();
                int backStackSize = sfm.getBackStackEntryCount();
                Fragment newFragment = null;
                if (backStackSize == 0) {
                    // getFragmentFor also marks the tab in the bar, so returning to the root
                    // selects the tab again.
                    newFragment = getFragmentFor(selectedItem);
                } else {
                    newFragment = sfm.findFragmentByTag(sfm.getBackStackEntryAt(backStackSize - 1).getName());
                }
                // A missing fragment allows the banner but returns without touching it.
                if (null == newFragment) {
                    LogHelper.logWarning(this, "Fragment not found in stack! Stack size:" + backStackSize);
                    showBanner = true;
                    return;
                }
                showBanner = !NO_BANNER_FRAGMENTS.contains(newFragment.getClass());
                if (showBanner) {
                    updateBannerState();
                } else {
                    hideBanner();
                }
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        // Check for intents from other apps
        String actionName = getIntent() != null ? getIntent().getAction() : null;
        // An ACTION_VIEW launch rewrites the same intent to ACTION_MAIN, starts it and finishes
        // this instance before any layout is set, so none of the views below exist for it.
        if (Intent.ACTION_VIEW.equals(actionName)) {
            Intent intent = getIntent();
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            finish();
            return;
        }
        // Must come before every findViewById below; initViews needs the drawer from this layout.
        setContentView(R.layout.activity_main);
        // Bind user interface actions.
        View topWarning = findViewById(R.id.topWarning_btn);
        if (topWarning != null) { topWarning.setOnClickListener(this::showTopWarning); }
        // setup navigation drawer
        headerLayout = (ConstraintLayout) findViewById(R.id.headerDrawer);
        initViews();
        // find a BottomNavigationAppBar
        bottomNavBar = findViewById(R.id.bottonNavAppBar);
        ConstraintLayout dial_views = (ConstraintLayout) findViewById(R.id.bottomDialog);
        dial_views.findViewById(R.id.layPhoneNumber).setOnClickListener(this::onPhoneNumberClick);
        dial_views.findViewById(R.id.laySimilarNumber).setOnClickListener(this::onSimilarNumberClick);
        dial_views.findViewById(R.id.layWildCard).setOnClickListener(this::onWildCardClick);
        dial_views.findViewById(R.id.layAreaCode).setOnClickListener(this::onAreaCodeClick);
        // assign the BottomNavigationAppBar to associated bottom dial
        bottomNavBar.setBottomDialog(dial_views);
        bottomNavBar.show();
        // Set item selected listener on bar views
        bottomNavBar.setTabClickListeners(tabClickListener);
        // Needs bottomNavBar, which is bound a few lines above.
        updateBadges();
        ProgressDialogHelper.attach(this);
        // Setup wizard listener
        wizard = (WizardView) findViewById(R.id.wizard);
        // Computed once; the last-slide handler captures this value and savedInstanceState, so a
        // purchase made later during the wizard is not seen there.
        final boolean hasPurchase = Preferences.getActivePlans().length > 0;
        wizard.setOnAfterLastSlideHandler(() -> onWizardFinished(hasPurchase, savedInstanceState));
        wizard.setOnAfterPermissionSlideHandler(this::requestDefaultRoles);
        wizard.setOnAfterDrawPermissionSlideHandler(this::requestOverlayPermission);
        // Syncs the call-screen option before the wizard or the main screen is chosen.
        checkCustomCallScreen();
        // Skip the wizard if setup was already completed
        Permission group = Permission.GROUP_CRITICAL;
        // The wizard is skipped only with critical permissions granted, an active plan, and either
        // a finished first run or no onboarding; a first run during onboarding always shows the
        // wizard.
        if (group.isGranted() && (!Option.INTERNAL_IS_FIRST_RUN.getBoolean() || !Preferences.isOnboarding()) && hasPurchase) {
            Preferences.markSetupDone();
            // Ads are set up before the main screen is built, so the banner container is already
            // filled when the first tab appears.
            initAds();
            // Main screen initialization
            initMainScreen(savedInstanceState);
        } else {
            if (Option.INTERNAL_IS_FIRST_RUN.getBoolean() && Preferences.isOnboarding()) {
                Analytics.logEvent(this, Analytics.Event.FRESH_START);
            }
            // Stop call service while the wizard is shown
            stopService(new Intent(this, CCAService.class));
            wizard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        NotificationManager.unregister(this);
        ProgressDialogHelper.hide();
        if (null != updateDialog) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (null != callWarningDialog) {
            callWarningDialog.dismiss();
            callWarningDialog = null;
        }
        if (secondaryDialog != null) {
            secondaryDialog.dismiss();
            secondaryDialog = null;
        }
        if (defaultRoleDialog != null) {
            defaultRoleDialog.dismiss();
            defaultRoleDialog = null;
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        if (null != adView) {
            adView.destroy();
        }
        if (null != wizard) {
            wizard.setOnAfterLastSlideHandler(null);
        }
        adsInitialized = false;
        foreground = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Menu toggles the drawer and is reported as handled even when the drawer is not set
            // up; other keys report unhandled.
            case KeyEvent.KEYCODE_MENU: {
                if (null != drawerLayout && null != leftDrawer) {
                    if (drawerLayout.isDrawerOpen(leftDrawer)) {
                        drawerLayout.closeDrawer(leftDrawer);
                    } else {
                        drawerLayout.openDrawer(leftDrawer);
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {
                onBackPressed();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) { return; }
        // Handle new intent for each push module
        final HashMap<Integer, PushPayload> modules = PushPayload.getPending();
        // Every pending push module that is a PushNotification gets a chance to handle the intent
        // first.
        for (Integer m : modules.keySet()) {
            final PushPayload module = modules.get(m);
            if (module instanceof PushNotification) {
                final PushNotification handler = (PushNotification) module;
                handler.handleIntent(this, intent);
            }
        }
        // Intent does not override equals, so this holds when the very object from getIntent() is
        // passed, as onResume does.
        if (intent.equals(getIntent())) {
            //Store intent
            PushNotification.storeIntent(intent);
            setIntent(intent);
        }
        // Update default sms app state from intent
        ContentType kind = ContentType.SMS;
        // A dial intent or an SMS/MMS notification, with unread SMS or MMS, resets CallControl,
        // but only when the notification-kind extra is actually present.
        if (AppContext.isDialIntent(intent)
                || (intent.getIntExtra(CCAService.EXTRA_NOTIFICATION_KIND, -1) == ContentType.SMS.ordinal()
                || intent.getIntExtra(CCAService.EXTRA_NOTIFICATION_KIND, -1) == ContentType.MMS.ordinal())) {
            if (Preferences.hasUnread(ContentType.SMS) || Preferences.hasUnread(ContentType.MMS)) {
                if (intent.getIntExtra(CCAService.EXTRA_NOTIFICATION_KIND, -1) != -1) {
                    AppContext.CallControl.reset();
                }
            }
        }

        // With unread calls, an intent from a call notification also resets CallControl.
        if (Preferences.hasUnread(ContentType.CALL)) {
            kind = ContentType.CALL;
            if (intent.getIntExtra(CCAService.EXTRA_NOTIFICATION_KIND, -1) == kind.ordinal()) {
                if (intent.getIntExtra(CCAService.EXTRA_NOTIFICATION_KIND, -1) != -1) {
                    AppContext.CallControl.reset();
                }
            }
        }
        // Support fragment
        if (intent.hasCategory(CCAService.CATEGORY_SUPPORT)) {
            // Removed before showing so the replay from onResume does not open the support screen
            // again.
            intent.removeCategory(CCAService.CATEGORY_SUPPORT);
            showFragment(this, SupportFragment.class, null);
            return;
        }
        // Purchases centre fragment
        if (intent.hasCategory(CCAService.CATEGORY_PURCHASES)) {
            // The origin may be null when the extra is missing; the purchase fragment receives
            // whatever is there.
            final String purchaseSource = intent.getStringExtra(CCAService.EXTRA_ORIGIN);
            intent.removeCategory(CCAService.CATEGORY_PURCHASES);
            final Bundle bundle = new Bundle();
            bundle.putString(AbstractPurchaseFragment.ORIGIN_EXTRA, purchaseSource);
            showFragment(this, MySubscriptions.class, bundle);
        }
        // Process custom scheme
        Uri uri = intent.getData();
        // In a URI with the callcontrol scheme the host selects the screen and the last path
        // segment is parsed as a long id; host contact with last segment 42 opens ContactFragment
        // for id 42. Any such URI ends processing here, skipping DeepLinkHandler and the tel:
        // handling.
        if (uri != null && uri.getScheme().equals("callcontrol") && intent != lastDeepLink) {
            lastDeepLink = intent;
            String path = uri.getHost();
            if (path.equals("purchases")) {
                final Bundle bundle = new Bundle();
                bundle.putString(AbstractPurchaseFragment.ORIGIN_EXTRA, "NATIVE_BANNER");
                showFragment(this, MySubscriptions.class, bundle);
            }
            if (path.equals("contact")) {
                final Bundle bundle = new Bundle();
                bundle.putLong(ContactFragment.extraIdKey, Long.parseLong(uri.getLastPathSegment()));
                showFragment(this, ContactFragment.class, bundle);
            }
            if (path.equals("rule")) {
                final Bundle bundle = new Bundle();
                bundle.putLong(ContactTNFragment.extraId, Long.parseLong(uri.getLastPathSegment()));
                // Rules go through the five-argument base showFragment with true and false for its
                // two extra options.
                showFragment(this, ContactTNFragment.class, bundle, true, false);
            }
            if (path.equals("stats")) {
                // The stats screen opens only while a trial is enabled; otherwise processing stops
                // here.
                if (!Option.IS_TRIAL_ENABLED.getBoolean()) {
                    return;
                }
                Intent status = new Intent(this, CommunityStatsNotificationActivity.class);
                // NO_HISTORY keeps the stats screen out of the back stack; NEW_TASK and CLEAR_TOP
                // decide the task it opens in.
                status.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(status);
            }
            return;
        }
        // Handle deeplink
        if (DeepLinkHandler.handle(this, intent)) { return; }
        // Process DIAL and VIEW intents with data
        String actionName = intent.getAction();
        if (actionName != null && !actionName.isEmpty()) {
            uri = intent.getData();
            if (uri == null) { return; }
            // Only tel: URIs pass; DIAL, VIEW and MAIN are accepted here, but only DIAL opens the
            // dialer, with the scheme-specific part as the number, so tel:123 gives "123".
            if ((intent.getAction().equals(Intent.ACTION_DIAL)
                    || intent.getAction().equals(Intent.ACTION_VIEW)
                    || intent.getAction().equals(Intent.ACTION_MAIN))
                    && uri.getScheme().equals("tel")) {
                final String phoneNumber = uri.getSchemeSpecificPart();
                if (intent.getAction().equals(Intent.ACTION_DIAL)) {
                    Bundle params = new Bundle();
                    params.putString("PhoneNumber", phoneNumber);
                    params.putBoolean("FromDialIntent", true);
                    showFragment(this, DialerFragment.class, params);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // During the first run the NotificationManager listeners stay registered across pauses;
        // otherwise they are removed here.
        if (!Option.INTERNAL_IS_FIRST_RUN.getBoolean()) {
            NotificationManager.unregister(this);
        }
        // Remove data synchronization listener
        syncObserver.unregister();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(advIdReceiver);
        if (null != adView) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Show prompt if we need
        showPromptIfNeeded();
        // reset background flag
        foreground = null;
        // Keep only unfinished push modules after the app-open trigger
        HashMap<Integer, PushPayload> modules = PushPayload.getPending();
        // Each pending push module runs in the app-open context; a module that throws is aborted,
        // finished modules are dropped, and the rest are stored again keyed by their header id.
        HashMap<Integer, PushPayload> remainingModules = new HashMap<>();
        for (Integer m : modules.keySet()) {
            final PushPayload module = modules.get(m);
            try {
                module.execute(PushPayload.RunContext.PUSH_CONTEXT_APP_OPEN, this);
            } catch (Throwable e) {
                module.abort();
            }
            if (module.isFinished()) { continue; }
            remainingModules.put(module.getHeader().getId(), module);
        }
        PushPayload.setPending(remainingModules);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission sees the results before the framework's own handling.
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the ordinal written in onSaveInstanceState, with ACTIVITY_ITEM as the default, and
        // takes the tab the bar actually selected.
        int selected = savedInstanceState.getInt("selectedMenuItem", BottomTab.ACTIVITY_ITEM.ordinal());
        BottomTab[] items = BottomTab.values();
        BottomTab menuItem = items[selected];
        // Set menu item selected
        selectedItem = bottomNavBar.selectTab(menuItem);
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
            bottomNavBar.selectTab(selectedItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDrawerHeader();
        StartupHelper.onResumed(this);
        foreground = null;
        // During onboarding only setup completion is attempted, and completeSetup returns unless
        // startSetup has set setupDone; all the checks below are skipped.
        if (Preferences.isOnboarding()) {
            if (Permission.GROUP_CRITICAL.isGranted()) {
                completeSetup(null);
            }
            return;
        }
        showUpdateDialog();
        syncObserver.register(this);
        // A first ad setup waits until the first run is over; when ads have been turned off, an
        // existing ad view is destroyed.
        if (null == adView && !Option.INTERNAL_IS_FIRST_RUN.getBoolean()) {
            initAds();
        } else {
            if (!AppContext.isAdsEnabled()) {
                if (null != adView) {
                    adView.destroy();
                }
            }
        }
        // The first run stores the current version so the what's-new path below does not trigger,
        // and ends the resume work here.
        if (Option.INTERNAL_IS_FIRST_RUN.getBoolean()) {
            Option.INTERNAL_WHATS_NEW_LAST_VERSION.set(AppContext.getVersionCode());
            return;
        }
        // After a version change the restore-purchase path reruns checkPremiumState, and the new
        // version is stored through a post once this pass is done.
        if (Option.INTERNAL_WHATS_NEW_LAST_VERSION.getInt() != AppContext.getVersionCode()) {
            onEvent(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE, null, null);
            handler.post(MainActivity::updateWhatsNewVersion);
        }
        updateBadges();
        // Replays the activity's current intent so categories and links it still carries get
        // handled on each resume.
        onNewIntent(getIntent());
        Option didShowLegacy = Option.INTERNAL_DID_SHOW_LEGACY_MODE_SUGGESTION;
        if (!didShowLegacy.getBoolean()) {
            didShowLegacy.set(true);
        }
        // Runs 1 ms later. INTERNAL_WIDGET_ACTION 0 opens recent calls, 1 messages, 2 or 3
        // contacts, 4 the complaint form and 5 DND; -1 means no widget action.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Option action = Option.INTERNAL_WIDGET_ACTION;
                int actionId = action.getInt();
                // Any value other than -1 makes the next Back close the activity.
                exitOnBack = actionId != -1;
                switch (actionId) {
                    case 0:
                        showFragment(this, RecentCallsFragment.class, null);
                        break;
                    case 1:
                        Option sms_app = Option.INTERNAL_DEFAULT_MESSAGE_APP;
                        if (!sms_app.getString().isEmpty()) {
                            handler.postDelayed(this::resetSmsDefaults, 100);
                            MessageAppInfo sms = MessageAppInfo.find(sms_app.getString());
                            if (sms != null && sms.isInstalled()) {
                                if (!sms.isDefault()) {
                                    // trigger dialog to choose default for SMS
                                    action.set(-1);
                                    sms.requestDefault();
                                    return;
                                }
                            }
                        }
                        showFragment(this, MessagesFragment.class, null);
                        break;
                    case 2:
                    case 3:
                        showFragment(this, ContactsFragment.class, null);
                        break;
                    case 4:
                        showFragment(this, ComplaintFragment.class, null);
                        break;
                    case 5:
                        showFragment(this, DndFragment.class, null);
                        break;
                }
                Option deepLink = Option.INTERNAL_DEEP_LINK;
                // A deep-link value of 0 opens the purchases screen and disarms the value with -1.
                if(deepLink.getInt() == 0) {
                    showFragment(this, MySubscriptions.class, null);
                    deepLink.set(-1);
                }
            }

            // The Runnable's own copy; this::resetSmsDefaults inside run refers to it.
            private void resetSmsDefaults() {
                Preferences.markViewed(ContentType.SMS);
                Preferences.markViewed(ContentType.MMS);
                updateBadges();
            }

        }, 1);
        // Initialize and load ads view
        if (AppContext.isAdsEnabled()) {
            // The ad view resumes only while ads are enabled; the banner state is recomputed in
            // the same case.
            if (null != adView) {
                adView.resume();
            }
            updateBannerState();
        }
        if (AppContext.isServerAvailable()) {
            // Checks purchases in the background whenever the server is reachable; errors are
            // swallowed.
            BackgroundWorker.start("purchaseCheck", this, new BackgroundJob() {
                public void run(final BackgroundWorker w, final Intent i) {
                    try {
                        PurchaseManager.checkPurchases();
                    } catch (final Throwable e) {
                    }
                }
            });
        }
        // Disconnect support is retested, promos checked and an app update looked for on every
        // resume outside onboarding and the first run.
        checkDisconnectMode();
        checkPromoPopup();
        checkAppUpdate();
        //register broadcasts
        IntentFilter advIdIntent = new IntentFilter();
        advIdIntent.addAction("com.seltavio.cch.intent.INTENT_ACTION_CHECK_ADV_ID");
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
        // The receiver is removed again in onPause.
        lb.registerReceiver(advIdReceiver, advIdIntent);
        Permission group = Permission.GROUP_CRITICAL;
        // Without critical permissions the drawer is locked closed and the progress overlay
        // hidden, so only the permission flow stays usable.
        if (group.isGranted()) {
            updateBottomBarMargin();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            ProgressDialogHelper.hide();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selected menu item is kept to restore the tab
        outState.putInt("selectedMenuItem", selectedItem.ordinal());
        // These three values are read back in onRestoreInstanceState, initMainScreen and onCreate.
        outState.putBundle("fragmentsState", fragmentsState);
        outState.putBoolean(BANNER_STATUS, showBanner);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with Analytics.stop in onStop.
        Analytics.start(this);
        // set background flag
        foreground = true;
    }

    @Override
    public void onStop() {
        // Dialogs are dismissed on stop; updateDialog is cleared, so the next onResume builds it
        // again if the config is still outdated.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (secondaryDialog != null) {
            secondaryDialog.dismiss();
            secondaryDialog = null;
        }
        Analytics.stop(this);
        super.onStop();
        // reset background flag
        foreground = false;
    }

    public void on_check_adv_id_failure(Integer code, String message, Protocol.APIException data) {
        LogHelper.logErrorWithTrace(this, "Error getting advertising id: " + message + " (" + code + ")", data);
    }

    /**
     * A changed advertising id with active plans marks an identification change; the first time it
     * also saves the old id. With stored "A", new "B" and needUse true, the old and clean ids
     * become "A", needUse false, the change flag true, "B" is stored and a sync is attempted.
     */
    public void on_check_adv_id_success(String idValue) {
        Option current = Option.INTERNAL_ADVERTISING_ID;
        String currentId = current.getString();
        if (!TextUtils.isEmpty(currentId)
                && !currentId.equals(idValue)
                && Preferences.getActivePlans().length > 0) {
            Option needUse = Option.INTERNAL_NEED_USE_ADVERTISING_ID;
            if (needUse.getBoolean()) {
                // Set old advertising id
                Option.INTERNAL_DEVICE_OLD_IDENTIFICATION.set(currentId);
                Option.INTERNAL_DEVICE_CLEAN_IDENTIFICATION.set(currentId);
                needUse.set(false);
            }
            Option.INTERNAL_NEED_CHANGE_IDENTIFICATION.set(true);
        }
        // With no old identification saved, the next id change will save the current id again.
        if (TextUtils.isEmpty(Option.INTERNAL_DEVICE_OLD_IDENTIFICATION.getString())) {
            Option.INTERNAL_NEED_USE_ADVERTISING_ID.set(true);
        }
        current.set(idValue);
        syncAdvertisingId();
    }

    public void on_frw_failure(Integer code, String message, Protocol.APIException data) {
        // Clearing the block flag lets other server requests run; the change flag stays set, so
        // the next successful id check tries again.
        Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.set(false);
        LogHelper.logErrorWithTrace(this, "Error frw : " + message + " (" + code + ")", data);
    }

    /**
     * Clears the pending change and both saved old ids; with the old id empty, the next
     * fetchAdvertisingId runs its id check instead of returning early.
     */
    public void on_frw_success() {
        Option action = Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST;
        action.set(false);
        Option.INTERNAL_NEED_CHANGE_IDENTIFICATION.set(false);
        Option.INTERNAL_NEED_USE_ADVERTISING_ID.set(true);
        Option.INTERNAL_DEVICE_OLD_IDENTIFICATION.set("");
        Option.INTERNAL_DEVICE_CLEAN_IDENTIFICATION.set("");
        Analytics.logEvent(this, Analytics.Event.IDENTIFICATION_CHANGED);
    }

    /**
     * Save all needed data and updates UI after setup completed
     */
    public void completeSetup(Bundle savedInstanceState) {
        // Does nothing until startSetup has set setupDone, which guards the onResume call during
        // onboarding.
        if (!setupDone) { return; }
        if (null != wizard) {
            wizard.setVisibility(View.GONE);
        }
        if (!Option.MIGRATION_IS_SUCCESS.getBoolean()) {
            MigrationRunner.run();
        }
        // The restore-purchase event leads to checkPremiumState, which hides the loading overlay
        // shown below.
        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE));
        purchaseManager.release();
        // Show loading overlay
        ProgressDialogHelper.show(R.string.loading);
        // Setup done
        Preferences.markSetupDone();
        Analytics.logEvent(this, Analytics.Event.TOS_ACCEPTED);
        // Reads the system locale, not the app's, e.g. en_US, for the setup-language event.
        String lang = Resources.getSystem().getConfiguration().locale.toString();
        Bundle bundle = new Bundle();
        bundle.putString("Setup Language", lang);
        Analytics.logEvent(this, Analytics.Event.LANGUAGE_SYSTEM, bundle);
        PhoneNumberFilterCache.rebuild();
        // Show main screen
        initMainScreen(savedInstanceState);
    }

    /**
     * setupDone is set first so onPermissionGranted takes the post-setup branch and completeSetup
     * proceeds. When the request returns true, completion waits until onResume sees critical
     * permissions granted during onboarding.
     */
    public void startSetup() {
        setupDone = true;
        Permission group = Permission.GROUP_CRITICAL;
        if (!group.request(this)) {
            // Granted already (in the wizard): the grant's work after setup (sync, subscriptions) runs now.
            onPermissionGranted(group);
            completeSetup(null);
        }
    }

    public void openDrawer() {
        if (drawerLayout != null && leftDrawer != null) {
            drawerLayout.openDrawer(leftDrawer);
        }
    }

    public final void initAds() {
        // Once set up, later calls only recompute the banner; ads disabled or an ad-free user
        // leave ads uninitialized, so a later call can still set them up.
        if (adsInitialized) {
            updateBannerState();
            return;
        }
        if (!AppContext.isAdsEnabled()) { return; }
        if (AppContext.isAdFree()) { return; }
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, MainActivity::onAdsInitialized);
        // Set right after starting initialization, before any ad has loaded, so calls made
        // meanwhile do not start a second setup.
        adsInitialized = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        LogHelper.logDebug(this, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        String error = loadAdError.toString();
                        interstitialAd = null;
                    }
                });
        // Prepare banner
        loadBannerAd();
    }

    public void updateBadges() {
        bottomNavBar.setBages();
    }

    /**
     * Opens the complaint form for the number.
     */
    public void openComplaint(String number) {
        Bundle args = new Bundle();
        args.putString(ComplaintFragment.EXTRA_NUMBER, number);
        showFragment(this, ComplaintFragment.class, args);
    }

    /**
     * Opens the rule editor for the number, as a rule, a contact's number or a call-log entry.
     */
    public void openContact(String number, ContactTNFragment.Mode mode, long id) {
        Bundle args = new Bundle();
        // The mode travels as its ordinal together with the id and the number.
        args.putInt(ContactTNFragment.extraType, mode.ordinal());
        args.putLong(ContactTNFragment.extraId, id);
        args.putString(ContactTNFragment.extraPhoneNumber, number);
        showFragment(this, ContactTNFragment.class, args);
    }

    /**
     * Shows the full-screen ad that has loaded, once, while ads are on.
     */
    public void showFullScreenAd() {
        if (interstitialAd != null && AppContext.isAdsEnabled()) {
            interstitialAd.show(this);
            // Cleared after showing, so a second call does nothing until another ad has been
            // loaded.
            interstitialAd = null;
        }
    }

    /**
     * Shows the legacy tab in place of the current one.
     */
    public void openLegacyMode() {
        // Already on the legacy tab does nothing; otherwise the tab is marked, stored and its
        // fragment shown.
        if (selectedItem == BottomTab.LEGACY_ITEM) { return; }
        selectedItem = BottomTab.LEGACY_ITEM;
        bottomNavBar.selectTab(selectedItem);
        setSelectedItem(selectedItem);
        showFragment(getFragmentFor(selectedItem));
    }

    /**
     * Leaves the legacy tab for the activity tab once legacy mode is off (the older UI's name).
     */
    public void enableLegacyMode() {
        // Only leaves when the legacy tab is current; ACTIVITY_ITEM is marked, stored and shown.
        if (selectedItem != BottomTab.LEGACY_ITEM) { return; }
        selectedItem = BottomTab.ACTIVITY_ITEM;
        bottomNavBar.selectTab(selectedItem);
        setSelectedItem(selectedItem);
        showFragment(getFragmentFor(selectedItem));
    }

    /**
     * The store, opened at the purchases with the origin of the gate that sent the user.
     */
    @Override
    public void openStore(String origin) {
        final Bundle bundle = new Bundle();
        bundle.putString(AbstractPurchaseFragment.ORIGIN_EXTRA, origin);
        showFragment(this, MySubscriptions.class, bundle);
    }

    /**
     * Attempt to fetch advertising id
     */
    public void fetchAdvertisingId() {
        // Returns early when an old identification is stored, phone permission is granted and no
        // change is pending. Otherwise a single "check_adv_id" job reads the advertising id and
        // falls back to the Firebase installation id.
        StartupHelper.refresh(this);
        if (!TextUtils.isEmpty(Option.INTERNAL_DEVICE_OLD_IDENTIFICATION.getString())
                && Permission.GROUP_PHONE.isGranted()
                && !Option.INTERNAL_NEED_CHANGE_IDENTIFICATION.getBoolean()) {
            return;
        }
        BackgroundWorker.executeOnce("check_adv_id", this, new BackgroundJob() {
            public void run(final BackgroundWorker w, final Intent i) {
                try {
                    final Context appContext = AppContext.getContext();
                    if (null == appContext) {
                        throw new Throwable("no context");
                    }
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    String id = adInfo.getId();
                    // Non-alphanumerics and then zeros are stripped to test for content: "a-0b"
                    // becomes "a0b" and then "ab", so it is used; an id whose only letters or
                    // digits are 0 counts as missing.
                    if (TextUtils.isEmpty(id) || id.replaceAll("[^A-Za-z0-9]", "").replace("0", "").isEmpty()) {
                        FirebaseInstallations.getInstance().getId()
                                .addOnSuccessListener(idValue -> onIdSuccess(w, i, idValue))
                                .addOnFailureListener(e -> onIdFailure(w, i, e));
                        // Returns without finishing here; the Firebase success or failure listener
                        // finishes or fails the job later.
                        return;
                    }
                    w.finish(i, id);
                } catch (final Throwable e) {
                    final Protocol.APIException error = new Protocol.APIException(e.getMessage(),
                            HttpURLConnection.HTTP_INTERNAL_ERROR);
                    w.fail(i, error);
                }
            }

            private void onIdSuccess(final BackgroundWorker w,
                                     final Intent i,
                                     String idValue) {
                w.finish(i, idValue);
            }

            private void onIdFailure(final BackgroundWorker w,
                                     final Intent i,
                                     Exception e) {
                // Any Firebase failure is reported as "no token" with HTTP 500.
                final Protocol.APIException error = new Protocol.APIException("no token",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
                w.fail(i, error);
            }
        });
    }

    /**
     * Synchronize selected item of tab with incoming fragment
     */
    public final void syncSelectedItem(Object anObject) {
        // Only the activity and recent-calls fragments map to a tab; any other fragment leaves the
        // selection as it is.
        if (null == anObject) { return; }
        BottomTab resolvedItem = null;
        if (anObject instanceof RecentActivityFragment) {
            resolvedItem = BottomTab.ACTIVITY_ITEM;
        } else if (anObject instanceof RecentCallsFragment) {
            resolvedItem = BottomTab.RECENTS_ITEM;
        }
        if (null == resolvedItem) { return; }
        setSelectedItem(resolvedItem);
    }

    /**
     * Syncs the custom call screen setting with the call service component state
     */
    public final void checkCustomCallScreen() {
        // Nothing is synced unless this app is the default dialer. With the role API the custom
        // call screen is enabled on every call here; otherwise the option mirrors whether
        // CallService is explicitly enabled, so the default component state counts as off.
        if (!AppContext.isDefaultDialer()) { return; }
        if (AppContext.isRoleSupported()) {
            Option.INTERNAL_NEED_ENABLE_CUSTOM_CALLSCREEN.set(true);
        }
        Option need_action = Option.INTERNAL_NEED_ENABLE_CUSTOM_CALLSCREEN;
        if (need_action.getBoolean()) {
            DialogUtils.setCustomCallScreenEnabled(true);
            need_action.set(false);
            return;
        }
        final PackageManager mgr = getPackageManager();
        if (null == mgr) { return; }
        final ComponentName cmp = new ComponentName(this, CallService.class);
        int state = mgr.getComponentEnabledSetting(cmp);
        Option callscreen = Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI;
        callscreen.set(state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public final void setSelectedItem(BottomTab item) {
        // active is a field on the shared enum constant; the ordinal is stored so the tab can be
        // restored later.
        item.active = true;
        selectedItem = item;
        Option.INTERNAL_LAST_SELECTED_TAB.set(item.ordinal());
    }

    @Override
    public Fragment showFragment(Object source, Class<?> fragmentClass, Bundle args, boolean option, boolean extraOption) {
        return super.showFragment(source, fragmentClass, args, option, extraOption);
    }

    /**
     * Observe sync event and refresh UI
     */
    public static class DataSyncObserver implements NotificationManager.EventListener {
        public MainActivity activity = null;

        private void refreshBadges() {
            activity.updateBadges();
        }

        public void register(MainActivity context) {
            activity = context;
            NotificationManager.register(this, EnumSet.of(NotificationManager.Event.DATA_SYNC_FINISH));
        }

        @Override
        public void onEvent(NotificationManager.Event event, Class<?> source, Object arg) {
            if (null == activity || event != NotificationManager.Event.DATA_SYNC_FINISH) { return; }
            activity.runOnUiThread(this::refreshBadges);
        }

        public void unregister() {
            NotificationManager.unregister(this);
        }

    }

    /**
     * Checks whether the device can disconnect calls and updates the warning bar.
     */
    public final void checkDisconnectMode() {
        final boolean isCanUseOriginalDialer = AppContext.isDefaultDialer();
        // Recheck disconnect mode after an OS update
        Option intSetting = Option.INTERNAL_NEED_CHECK_DISCONNECT_MODE;
        // The test is re-armed when the stored OS incremental build differs from the running one.
        if (!intSetting.getBoolean()
                && !Option.INTERNAL_OS_VERSION.getString().equals(android.os.Build.VERSION.INCREMENTAL)) {
            intSetting.set(true);
        }
        // The test runs only while no call is active; if startup factors are not ready it returns
        // with the flag still set, skipping the warning-bar update, and tries again on a later
        // resume.
        if (intSetting.getBoolean()
                && AppContext.CallControl.getState() == TelephonyManager.CALL_STATE_IDLE) {
            // Refresh startup factors
            StartupHelper.refresh(this);
            if (!StartupHelper.isReady()) { return; }
            // Tests for disconnect compatibility
            BlockMode defaultAction = BlockMode.getPrimary();
            boolean result = true;
            intSetting.set(false);
            Option.INTERNAL_OS_VERSION.set(android.os.Build.VERSION.INCREMENTAL);
            Option.INTERNAL_IS_DISCONNECT_AVAILABLE.set(false);
            // Without the dialer role the primary mode becomes VOICE_MAIL when it resolves to
            // voicemail or pickup-hangup and this app is the default spam app, otherwise IGNORE.
            if (!isCanUseOriginalDialer) {
                if ((defaultAction.resolve() == BlockMode.VOICE_MAIL || defaultAction.resolve() == BlockMode.PICKUP_HANGUP) && (AppContext.isSpamAppEnabled() && AppContext.isSpamDefault())) {
                    BlockMode.setPrimary(BlockMode.VOICE_MAIL);
                    defaultAction = BlockMode.VOICE_MAIL;
                } else {
                    BlockMode.setPrimary(BlockMode.IGNORE);
                }
            }
            try {
                // endCall is called as a probe with no call active; any throwable marks disconnect
                // as unavailable.
                AppContext.telecom.getManager().endCall();
            } catch (Throwable ex) {
                result = false;
            }
            if (result) {
                BlockMode.setPrimary(defaultAction);
                Option.INTERNAL_IS_DISCONNECT_AVAILABLE.set(true);
            } else if (!isCanUseOriginalDialer && AppContext.isSpamAppEnabled() && !AppContext.isSpamDefault() || !AppContext.isSpamAppEnabled()) {
                callWarningDialog = DialogUtils.showBlockModeWarning(this, defaultAction, null);
            }
        }
        // Show/hide warning bar
        View warning = findViewById(R.id.topWarning);
        if (warning != null) {
            // The bar is hidden for a default dialer, for the default spam app, or when disconnect
            // works; otherwise it shows.
            warning.setVisibility(isCanUseOriginalDialer || AppContext.isSpamAppEnabled() && AppContext.isSpamDefault() || Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean()
                    ? View.GONE : View.VISIBLE);
            //Change text
            TextView warning_head = (TextView) findViewById(R.id.topWarning_header);
            if (warning_head != null) {
                // The header names the spam-app role when the role API is supported and the
                // enabled spam app is not default, otherwise the default-dialer role.
                warning_head.setText(AppContext.isRoleSupported() && AppContext.isSpamAppEnabled() && !AppContext.isSpamDefault()
                        ? R.string.warning_bar_header_caller_id_spam_app : R.string.warning_bar_header_default_dialer);
            }
            TextView warning_tap = (TextView) findViewById(R.id.topWarning_read_more);
            if (warning_tap != null) {
                warning_tap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppContext.isRoleSupported() && AppContext.isSpamAppEnabled()) {
                            AppContext.isSpamDefault();
                        }
                        final String url = "https://www.vendor.example/support/android/#default-caller-id-and-spam-detection-app";
                        final Uri uri = Uri.parse(url);
                        final PackageManager mgr = getPackageManager();
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (null != mgr && intent.resolveActivity(mgr) != null) { startActivity(intent); } else {
                            LogHelper.logWarning(this, "No app to handle this intent");
                        }
                    }
                });
            }
        }
        // Without working disconnect, a pickup-hangup primary mode falls back to VOICE_MAIL unless
        // this app is the default dialer and, with the spam app disabled, the custom call screen
        // is in use.
        if (!Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean()
                && BlockMode.getPrimary().resolve() == BlockMode.PICKUP_HANGUP
                && (!isCanUseOriginalDialer
                || !AppContext.isSpamAppEnabled() && !Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean())) {
            BlockMode.setPrimary(BlockMode.VOICE_MAIL);
        }

    }

    public final void updateDrawerHeader() {
        Drawable limited = ContextCompat.getDrawable(this, R.drawable.ic_drawer_limited);
        if (null != drawerRecycler) {
            // Redraws the purchases row so it matches the current plan.
            drawerRecycler.getAdapter().notifyItemChanged(DrawerItem.MORE_PURCHASES.ordinal());
        }
        // Show premium dialog
        final Option premium = Option.IS_PREMIUM_SERVICE_ENABLED;
        // Premium outside a trial makes the header open the premium dialog.
        if (premium.getBoolean() && !Option.IS_TRIAL_ENABLED.getBoolean()) {
            headerLayout.setOnClickListener(this::showPremiumDialog);
        }
        // Set up header
        if (Option.IS_TRIAL_ENABLED.getBoolean() || premium.getBoolean()) {
            limited.setColorFilter(ContextCompat.getColor(this, R.color.colorDefaultGreen), PorterDuff.Mode.SRC_IN);
            protectionLabel.setText(R.string.high_sidebar_header);
        } else {
            limited.setColorFilter(ContextCompat.getColor(this, R.color.colorDefaultRed), PorterDuff.Mode.SRC_IN);
            protectionLabel.setText(R.string.limited_sidebar_header);
        }
        protectionLabel.setBackground(limited);
    }

    public final void showHibernationDialog() {
        ListenableFuture<Integer> checkResult = ConfigLoader.load(this);
        // The listener runs on the main executor, so handleCheckResult may touch dialogs directly.
        checkResult.addListener(() -> handleCheckResult(checkResult), ContextCompat.getMainExecutor(this));
    }

    public final void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.isInEditMode();
        // Locked closed until initMainScreen or onResume with critical permissions unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        protectionLabel = (TextView) (findViewById(R.id.txtProtection));
        // Formatted as "v", a number, then a name in parentheses.
        String appVersion = String.format("v%d(%s)", 40157, "2.14.1");
        TextView t = findViewById(R.id.txtVersion);
        t.setText(appVersion);
        updateDrawerHeader();
    }

    /**
     * Review and block-mode prompt. INTERNAL_REVIEW_PROMPT_SHOWN holds one bit per PromptType;
     * onDismiss sets the shown type's bit and newInstance refuses types whose bit is set.
     */
    public static class PromptDialog extends DialogFragment {
        public boolean positiveClicked = false;
        public int resultResId = 0;

        /**
         * True while some type's bit is still unset: with five types allFlags is 31, so a stored
         * 31 returns false and a stored 7 returns true.
         */
        public static boolean shouldShowReview() {
            return (Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt() & PromptType.getAllFlags()) != PromptType
                    .getAllFlags();
        }

        /**
         * positive decides the dialog slot: true becomes the positive button, false the secondary
         * action, and null a button that only closes the dialog.
         */
        public enum PromptButton {
            YES(R.string.yes_btn, true),
            NO(R.string.no_btn, false),
            CANCEL(R.string.cancel_btn, null),
            NEEDS_WORK(R.string.btn_needs_work, false),
            LEAVE_A_REVIEW(R.string.btn_leave_review, true),
            DISCONNECT(R.string.blocking_mode_suggestion_dialog_disconnect_btn, true),
            VOICEMAIL(R.string.blocking_mode_suggestion_dialog_voicemail_btn, false);

            public final int textRes;
            // Is it shown as positive button
            public final Boolean positive;

            PromptButton(int textRes, Boolean positive) {
                this.textRes = textRes;
                this.positive = positive;
            }

            public Boolean getPositive() { return positive; }

            public int getTextRes() { return textRes; }

        }

        /**
         * The two-argument constructor fills in the leave-review title, the LEAVE_REVIEW event and
         * the LEAVE_A_REVIEW, NEEDS_WORK, CANCEL buttons; a title of -1 means no title.
         */
        public enum PromptType {
            DIALOG_TYPE_CALLS_BLOCKED(
                    R.string.msg_ask_review_on_N_blocked_calls,
                    R.string.a_leave_review_N_blocked_calls),
            DIALOG_TYPE_NUMBERS_DIALED(
                    R.string.msg_ask_review_on_N_placed_calls,
                    R.string.a_leave_review_N_placed_calls),
            DIALOG_TYPE_MESSAGES_BLOCKED(
                    R.string.msg_ask_review_on_N_blocked_messages,
                    R.string.a_leave_review_N_sms),
            DIALOG_TYPE_FIRST_CALL_BLOCKED(
                    R.string.msg_ask_review_on_1_blocked_calls,
                    R.string.a_leave_review_N_blocked_calls,
                    -1,
                    Analytics.Event.LEAVE_REVIEW,
                    PromptButton.YES, PromptButton.NO, PromptButton.CANCEL
            ),
            DIALOG_TYPE_3RD_BLOCKED(
                    R.string.blocking_mode_suggestion_dialog_msg,
                    R.string.a_promt_to_change_blockmode,
                    -1,
                    Analytics.Event.CHANGE_BLOCK_MODE,
                    PromptButton.DISCONNECT, PromptButton.VOICEMAIL, PromptButton.CANCEL
            );
            /**
             * Enum constants are built before this static block runs, so every flag exists when
             * they are ORed here. Reordering the constants changes the flags and the meaning of
             * bits already stored.
             */
            public static int allFlags = 0;

            static {
                for (PromptType t : values()) {
                    allFlags = allFlags | t.flag;
                }
            }

            /**
             * One bit per constant from its declaration order: DIALOG_TYPE_MESSAGES_BLOCKED has
             * ordinal 2 and flag 4.
             */
            public final int flag = 1 << ordinal();
            public final int messageRes;
            public final int titleRes;
            public final int actionRes;
            public final PromptButton[] buttons;
            public final Analytics.Event analyticsEvent;

            PromptType(int messageRes,
                       int actionRes) {
                this(
                        messageRes,
                        actionRes,
                        R.string.menu_item_leaveReview,
                        Analytics.Event.LEAVE_REVIEW,
                        PromptButton.LEAVE_A_REVIEW, PromptButton.NEEDS_WORK, PromptButton.CANCEL);
            }


            PromptType(int messageRes,
                       int actionRes,
                       int titleRes,
                       Analytics.Event analyticsEvent,
                       PromptButton... buttons) {
                this.messageRes = messageRes;
                this.titleRes = titleRes;
                this.actionRes = actionRes;
                this.buttons = buttons;
                this.analyticsEvent = analyticsEvent;
            }

            public int getFlag() { return flag; }

            public int getMessageRes() { return messageRes; }

            public int getTitleRes() { return titleRes; }

            public int getActionRes() { return actionRes; }

            public PromptButton[] getButtons() { return buttons; }

            public Analytics.Event getAnalyticsEvent() { return analyticsEvent; }

            public static int getAllFlags() {
                return allFlags;
            }

        }

        private void onPositiveClick(PromptType type, DialogInterface dialogInterface, int which) {
            // Set first so onDismiss reports a positive response.
            positiveClicked = true;
            // The block-mode prompt switches to pickup-hangup and records its description for
            // analytics; every other type opens the store listing.
            if (type == PromptType.DIALOG_TYPE_3RD_BLOCKED) {
                dismiss();
                BlockMode.setPrimary(BlockMode.PICKUP_HANGUP);
                resultResId = BlockMode.PICKUP_HANGUP.getDescriptionRes();
                Toast.makeText(getActivity(), R.string.blocking_mode_suggestion_dialog_toast_disconnect, Toast.LENGTH_LONG).show();
            } else {
                if (BrowserUtils.isAvailable()) {
                    BrowserUtils.openUrl(getActivity(), "market://details?id=com.zentatix.android.everycallcontrol");
                    // Accepting the first-call prompt also sets the calls-blocked bit, so that
                    // prompt does not follow later.
                    if (type == PromptType.DIALOG_TYPE_FIRST_CALL_BLOCKED) {
                        Option.INTERNAL_REVIEW_PROMPT_SHOWN.set(
                                Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt()
                                        | PromptType.DIALOG_TYPE_CALLS_BLOCKED.getFlag()
                        );
                    }
                    dismiss();
                } else {
                    String error = getString(R.string.error_no_play_store);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        private void onSecondaryClick(PromptType type, DialogInterface dialog, int which) {
            // The block-mode prompt switches to voicemail; other types open the feedback dialog.
            if (type == PromptType.DIALOG_TYPE_3RD_BLOCKED) {
                dismiss();
                BlockMode.setPrimary(BlockMode.VOICE_MAIL);
                resultResId = BlockMode.VOICE_MAIL.getDescriptionRes();
                Toast.makeText(getActivity(), R.string.blocking_mode_suggestion_dialog_toast_voicemail, Toast.LENGTH_LONG).show();
            } else {
                MainActivity.showFeedbackDialog(getActivity());
            }
        }



        public static PromptDialog newInstance(PromptType type, int value) {
            // A calls prompt for 3 becomes the block-mode prompt and one for 1 the first-call
            // prompt; a type whose bit is already stored yields null.
            if (type == PromptType.DIALOG_TYPE_CALLS_BLOCKED && value == 3) {
                type = PromptType.DIALOG_TYPE_3RD_BLOCKED;
            }
            if (type == PromptType.DIALOG_TYPE_CALLS_BLOCKED && value == 1) {
                type = PromptType.DIALOG_TYPE_FIRST_CALL_BLOCKED;
            }
            if ((Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt() & type.getFlag()) == type.getFlag()) {
                return null;
            }
            Bundle args = new Bundle();
            args.putSerializable("type", type);
            args.putInt("count", value);
            PromptDialog dlg = new PromptDialog();
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance is kept across configuration changes; onDestroyView clears the dismiss
            // message so the retained dialog is not dismissed when its view is torn down.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Bundle args = getArguments();
            PromptType type = (PromptType) args.getSerializable("type");
            int value = args.getInt("count");
            final FragmentActivity activity = getActivity();
            // The block-mode prompt uses its own dialog style; the others use the common builder.
            AlertDialog.Builder builder = type == PromptType.DIALOG_TYPE_3RD_BLOCKED
                    ? DialogUtils.createStyledBuilder(activity, R.style.AlertDialogCustom)
                    : DialogUtils.createBuilder(activity);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.first_blocked_call_layout, null);
            if (null != type.getButtons()) {
                final DialogInterface.OnClickListener onSecondary = (d, w) -> onSecondaryClick(type, d, w);
                // Default buttons map to LEAVE_A_REVIEW as positive, NEEDS_WORK as negative
                // opening feedback, CANCEL as neutral. The block-mode prompt puts its false button
                // (VOICEMAIL) in the neutral slot and CANCEL in the negative slot.
                for (PromptButton button : type.getButtons()) {
                    if (button.getPositive() != null && button.getPositive()) {
                        builder.setPositiveButton(button.getTextRes(), (d, w) -> onPositiveClick(type, d, w));
                    } else if (type == PromptType.DIALOG_TYPE_3RD_BLOCKED) {
                        if (button.getPositive() == null) {
                            builder.setNegativeButton(button.getTextRes(), null);
                        } else {
                            builder.setNeutralButton(button.getTextRes(), onSecondary);
                        }
                    } else {
                        if (button.getPositive() == null) {
                            builder.setNeutralButton(button.getTextRes(), null);
                        } else {
                            builder.setNegativeButton(button.getTextRes(), onSecondary);
                        }
                    }
                }
            }
            if (type.getTitleRes() != -1) {
                builder.setTitle(type.getTitleRes());
            }
            TextView message = (TextView) v.findViewById(R.id.message);
            // The count fills the message's format argument, so a count of 5 appears in the text.
            message.setText(getString(type.getMessageRes(), value));
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 draws the icon in greyscale.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            icon.setColorFilter(filter);
            final AlertDialog dlg = builder.create();
            dlg.setView(v, DialogUtils.dpToPx(16), DialogUtils.dpToPx(8), DialogUtils.dpToPx(16), 0);
            return dlg;
        }

        @Override
        public void onDestroyView() {
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Bundle args = getArguments();
            PromptType type = (PromptType) args.getSerializable("type");
            int value = args.getInt("count");
            // Block-mode choices report their mode description; otherwise the response is positive
            // or negative, with cancel and the secondary button both counting as negative.
            int responseId = resultResId == 0 ? (positiveClicked ? R.string.a_positive : R.string.a_negative) : resultResId;
            Bundle bundle = new Bundle();
            bundle.putString("Response", AppContext.getContext().getString(responseId));
            bundle.putString("Personification", AppContext.getContext().getString(type.getActionRes(), value));
            Analytics.logEvent(this, type.getAnalyticsEvent(), bundle);
            // The type's bit is stored on every dismissal, whatever was clicked, so each prompt
            // type appears once.
            Option.INTERNAL_REVIEW_PROMPT_SHOWN.set(
                    Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt() | type.getFlag());
            super.onDismiss(dialog);
        }

    }
}
