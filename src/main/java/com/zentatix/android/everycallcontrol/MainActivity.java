/*
 * Hosts the app's main screen: a bottom tab bar, a navigation drawer and one fragment container,
 * with a setup wizard shown in front until terms are accepted and critical permissions are
 * granted. onCreate either shows the wizard or calls setupMainScreen, which starts the background
 * service, wires the drawer and tabs, and shows the cached fragment for the selected tab. onResume
 * finishes pending setup, re-routes the current intent through onNewIntent, and runs the ad,
 * update, promo and disconnect checks. Tab fragments are created once per tab ID and swapped by
 * showFragment, and a back-stack listener decides whether the MoPub banner fits the top fragment.
 * A nested dialog fragment asks for reviews from counted events and records each shown prompt type
 * as one bit in a preference.
 */
package com.zentatix.android.everycallcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.adapter.DrawerListAdapter;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.cache.PhoneNumberFilterCache;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.core.social.SocialNetwork;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.CCTabIcon;
import com.seltavio.cca.ui.push.PushNotification;
import com.seltavio.cca.ui.push.PushPayload;
import com.seltavio.cca.ui.startwizard.WizardView;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import unnamed.AppContext;
import unnamed.BackHandler;
import unnamed.BaseFragment;
import unnamed.BrowserUtils;
import unnamed.CallerIdListener;
import unnamed.CommunityBlacklistPromo;
import unnamed.DialogUtils;
import unnamed.DisconnectHelper;
import unnamed.EventReporter;
import unnamed.LoginErrorHandler;
import unnamed.Logger;
import unnamed.MessageStore;
import unnamed.MigrationHelper;
import unnamed.OverlayDialog;
import unnamed.PermissionHelper;
import unnamed.ProgressDialogHelper;
import unnamed.PromoDialog;
import unnamed.PurchaseManager;
import unnamed.StateProvider;

/**
 * Implements the notification, MoPub interstitial and banner listener interfaces itself, so those
 * callbacks arrive directly on this activity.
 */
public class MainActivity extends CCAFragmentActivity implements
        NotificationManager.Listener, MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener, CallerIdListener, StateProvider
{
  /**
   * Fragments for which the back-stack listener hides the banner; contains is matched against
   * topFragment.getClass(), so only these exact classes count and subclasses do not.
   */
  private static final List<? extends Class<? extends Fragment>> bannerHiddenFragments = Arrays.asList(
      DialerFragment.class,
      LookupFragment.class,
      MoreSettingsFragment.class,
      CallerIdSettingsFragment.class,
      CommunityTypesFragment.class,
      PurchaseFragment.class,
      TutorialsFragment.class,
      DndFragment.class,
      DndAllowtocallFragment.class,
      DndAllowtocallGroupsFragment.class
  );

  private static final List<? extends Class<? extends Fragment>> tabFragments = Arrays.asList(
      ContactsFragment.class,
      ComplaintFragment.class,
      RecentcallsFragment.class,
      MessagesFragment.class,
      DndFragment.class
  );

  /**
   * Bundle key for showBanner, written in onSaveInstanceState and read back in onCreate with a
   * default of true.
   */
  static private final String bannerStatusKey =
      MainActivity.class.getCanonicalName() + ".BANNER_STATUS";

  /**
   * Weak so that static access does not keep a destroyed activity in memory; it is set in onCreate
   * and not cleared anywhere here.
   */
  private static WeakReference<MainActivity> instanceRef = null;
  
  public static MainActivity getInstance() {
    // Returns null before the first onCreate or after the referenced activity has been
    // garbage-collected.
    return instanceRef == null ? null : instanceRef.get();
  }

  private DrawerLayout drawerLayout;
  private ListView drawerList;
  private LinearLayout drawerPanel;

  /**
   * Created lazily by showPromoPopup and reused; dismissed and nulled in onDestroy.
   */
  private Dialog promoDialog;

  /**
   * Snapshot of the rules' modified-at time taken in onResume; onPause compares it with the stored
   * value and calls AppContext.onRulesChanged if rules changed while the screen was in front.
   */
  private long lastRulesModifiedAt = 0;
  /**
   * Set when the drawer's synchronize item starts a sync and cleared once the completion dialog is
   * shown, so syncs started elsewhere do not pop the dialog.
   */
  private boolean waitingForCommunitySync = false;

  /**
   * Created in onPostResume when OverlayDialog reports a pending tour, and dismissed in onPause.
   */
  private OverlayDialog activeTour = null;

  /**
   * Whether the top fragment allows the banner; recomputed by the back-stack listener and kept
   * across recreation under bannerStatusKey.
   */
  private boolean showBanner = true;
  /**
   * ID of the tab view whose fragment is shown when the back stack is empty; persisted to
   * INTERNAL_LAST_SELECTED_TAB whenever selectTab runs.
   */
  private int selectedTabId = R.id.dialer;

  /**
   * Per-fragment state bundles keyed by fragment tag; stays null until setupMainScreen, and both
   * getFragmentState and putFragmentState do nothing while it is null.
   */
  public Bundle savedFragmentsState;
  /**
   * Tab view ID to fragment map, so each tab's fragment is built once and reused on every switch.
   */
  private SparseArray<Fragment> fragmentCache;

  /**
   * Recomputes the bottom layout and banner visibility; registered in onCreate and also invoked by
   * hand from showFragment.
   */
  public FragmentManager.OnBackStackChangedListener backStackListener;

  /**
   * Created with the activity, so its posts run on the main thread; used to defer layout and
   * dialog work until the current UI pass is done.
   */
  private Handler handler = new Handler();
  private View selectedTab;
  /**
   * Tab fragment most recently shown by showFragment; detached on the next switch before the
   * replacement is attached.
   */
  private Fragment
      currentFragment = null;
  /**
   * wizardFinished gates finishSetup: it stays false until onWizardCompleted, so finishSetup calls
   * made earlier return at once.
   */
  private boolean
      initialized = false,
      wizardFinished = false;

  /**
   * Banner view inflated by loadBannerAd; null until then, and showBannerAd hides the banner area
   * while it is null or not yet loaded.
   */
  private MoPubView bannerView = null;
  private boolean bannerLoaded = false;
  public MoPubInterstitial interstitial;
  /**
   * Set before the first ad load so later maybeLoadInterstitial calls only re-show the banner;
   * reset in onDestroy.
   */
  boolean interstitialLoading = false;

  /**
   * Separate listener object so the DATA_SYNC_FINISH subscription can be added in onResume and
   * removed in onPause without touching this activity's own subscriptions.
   */
  private DataSyncListener dataSyncListener = new DataSyncListener();

  /**
   * True after {@link #onStart}, false after {@link #onStop}, reset to null on resume.
   */
  private Boolean started = null;

  /**
   * indicates if the app was launched from homescreen widget.
   */
  private boolean launchedFromWidget = false;

  /**
   * Compared by reference, because onResume feeds getIntent() back into onNewIntent on every
   * resume and the same deep-link intent must not open its screen twice.
   */
  private Intent lastHandledIntent = null;

  /**
   * The setup wizard view found in onCreate; onBackPressed and resumeWizard use it without a null
   * check, so both rely on onCreate having reached setContentView.
   */
  private WizardView wizard = null;
  private PurchaseManager purchaseManager = new PurchaseManager();

  /**
   * Builds the feedback dialog; the neutral button sends the trimmed text, and empty or
   * whitespace-only text just cancels. The context must be a MainActivity, because sendFeedback
   * casts it to one.
   */
  public static void showFeedbackDialog(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View dialogView = inflater.inflate(R.layout.dialog_user_feedback, null);
    if (dialogView == null) {
      Logger.error(context, "Dialog not inflated");
      return;
    }
    // Final so the click listener below can read the text field when the button is pressed.
    final EditText feedbackInput = (EditText) dialogView.findViewById(R.id.user_feedback);
    DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // A missing field or null text leaves the dialog untouched rather than sending anything.
        if (feedbackInput == null || feedbackInput.getText() == null) return;
        String feedback = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
          dialog.cancel();
          return;
        }
        sendFeedback(feedback, context);
        dialog.cancel();
      }
    };
    // Send sits on the neutral button; the negative button has no listener and only closes the
    // dialog.
    AlertDialog dialog = DialogUtils.builder(context)
        .setTitle(R.string.dialog_user_feedback_title)
        .setNegativeButton(R.string.cancel_btn, null)
        .setNeutralButton(R.string.dialog_user_feedback_send, sendListener)
        .create();
    // The view is set after create so 16dp horizontal padding can be applied around the input.
    dialog.setView(dialogView, DialogUtils.dpToPx(16), 0, DialogUtils.dpToPx(16), 0);
    dialog.show();
    // Forces the keyboard open so the user can type at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  /**
   * Clears the selected state on every ImageButton or CCTabIcon in the tab panel, then selects the
   * given tab, stores its ID in the field and in INTERNAL_LAST_SELECTED_TAB, so a later
   * setupMainScreen reopens it.
   */
  private void selectTab(View tab) {
    ViewGroup panel = (ViewGroup) findViewById(R.id.panel_block);
    for (int i = 0, sz = panel.getChildCount(); i < sz; i++) {
      View child = panel.getChildAt(i);
      if (child == null) continue;
      if (child instanceof ImageButton || child instanceof CCTabIcon) child.setSelected(false);
    }
    tab.setSelected(true);
    selectedTab = tab;
    selectedTabId = tab.getId();
    Preferences.Option.INTERNAL_LAST_SELECTED_TAB.set(selectedTabId);
  }

  /**
   * Maps a fragment's type to its tab ID and highlights that tab; null or any other fragment type
   * leaves the current selection unchanged.
   */
  private void selectTabForFragment(Object fragment) {
    if (fragment == null) return;

    int tabId = -1;
    if (fragment instanceof RecentActivityFragment) {
      tabId = R.id.recent_activity;
    } else if (fragment instanceof DialerFragment) {
      tabId = R.id.dialer;
    } else if (fragment instanceof MessagesFragment) {
      tabId = R.id.messages;
    } else if (fragment instanceof RecentcallsFragment) {
      tabId = R.id.rCalls;
    } else if (fragment instanceof ContactsFragment) {
      tabId = R.id.contacts;
    } else {
      return;
    }

    selectTab(findViewById(tabId));
  }

  /**
   * Displays the selected fragment.
   * 
   * @param f    fragment that should be displayed
   * @return     always true
   */
  private boolean showFragment(Fragment f) {
    // The help overlay is hidden on every tab switch so it never covers the new fragment.
    View blackContainer = findViewById(R.id.help_overlay_container);
    if (blackContainer != null) blackContainer.setVisibility(View.GONE);
    FragmentManager fm = getSupportFragmentManager();
    try {
      // Pops the whole back stack so the tab fragment becomes the top; the IllegalStateException
      // thrown once state is saved is ignored so the switch still goes ahead.
      fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } catch (IllegalStateException ex) {
    }
    FragmentTransaction transaction = fm.beginTransaction();
    // The previous tab fragment is detached in the same transaction that attaches the new one, so
    // only one stays attached to the container.
    if (currentFragment != null) {
      transaction.detach(currentFragment);
      currentFragment = null;
    }
    // commitAllowingStateLoss lets the switch run even after onSaveInstanceState, when a plain
    // commit would throw.
    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        .replace(R.id.fragment_container, f).attach(f)
        .commitAllowingStateLoss();
    currentFragment = f;
    // A replace that is not added to the back stack does not fire the back-stack listener, so it
    // is called here to refresh banner visibility for the new fragment.
    if (backStackListener != null) backStackListener.onBackStackChanged();
    return true;
  }

  /**
   * performClick goes through TabClickListener, so the click switches fragments exactly as a user
   * tap would; in legacy mode the tab bar is hidden and the highlight is removed again.
   */
  private void clickTab(int tabId) {
    View tab = findViewById(tabId);
    if (tab != null) tab.performClick();
    if (selectedTab != null && Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean())
      selectedTab.setSelected(false);
  }

  /**
   * Starts CCAService and sets up the drawer and the tabs.
   * @param savedInstanceState    last saved instance state
   */
  private void setupMainScreen(Bundle savedInstanceState) {
    // The service is started with CATEGORY_START before any UI setup, so blocking runs even while
    // the screen is still being built.
    final Intent ccaService = new Intent(getApplicationContext(), CCAService.class);
    ccaService.addCategory(CCAService.CATEGORY_START);
    AppContext.startService(this, ccaService);

    if (!Permission.GROUP_CRITICAL.isGranted()) {
      // Hide the progress dialog that might have appeared on ToS screen
      ProgressDialogHelper.hide();
    }

    // The drawer stays locked closed from onCreate until the main screen exists.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    drawerPanel = (LinearLayout) findViewById(R.id.left_drawer);
    drawerList = (ListView) findViewById(R.id.left_drawer_list);
    drawerList.setAdapter(new DrawerListAdapter(this));
    // Only state changes matter: the adapter is refreshed each time the drawer starts or stops
    // moving so its items show current state.
    drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {}

      @Override
      public void onDrawerOpened(View drawerView) {}

      @Override
      public void onDrawerClosed(View drawerView) {}

      @Override
      public void onDrawerStateChanged(int newState) {
        ((DrawerListAdapter) drawerList.getAdapter()).notifyDataSetChanged();
      }
    });
    drawerList.setOnItemClickListener(new DrawerItemListener());

    // Kept if it already exists, because setupMainScreen can run again and the cached fragments
    // must be reused.
    if (fragmentCache == null) fragmentCache = new SparseArray<Fragment>();

    // A missing fragments bundle means a fresh start, so a new bundle is created and the last tab
    // stored in preferences is used; -1 there means nothing was stored and the dialer default
    // stays.
    if (savedInstanceState != null) savedFragmentsState = savedInstanceState.getBundle("fragmentsState");
    boolean updateView = savedFragmentsState == null;
    if (updateView) {
      savedFragmentsState = new Bundle();
      int lastSelectedTab = Preferences.Option.INTERNAL_LAST_SELECTED_TAB.getInt();
      if (lastSelectedTab != -1) selectedTabId = lastSelectedTab;
    }

    // Legacy mode always opens the legacy tab; with legacy mode off, a stored legacy tab ID falls
    // back to the dialer.
    if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) selectedTabId = R.id.legacy_tab;
    if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && selectedTabId == R.id.legacy_tab)
      selectedTabId = R.id.dialer;

    // On a fresh start the tab fragment is shown; if the stored ID has no fragment,
    // getOrCreateFragment returns null and recent_activity is used instead.
    if (updateView) {
      Fragment f = getOrCreateFragment(selectedTabId);
      if (f == null) {
        selectedTabId = R.id.recent_activity;
        f = getOrCreateFragment(selectedTabId);
      }
      showFragment(f);
      Preferences.Option.INTERNAL_LAST_SELECTED_TAB.set(selectedTabId);
    }

    // The tab is highlighted only when no pushed fragment is on top of the tab fragment.
    selectedTab = findViewById(selectedTabId);
    if (getSupportFragmentManager().getBackStackEntryCount() == 0)
      selectedTab.setSelected(true);

    // Only these five tab views get the shared listener here; the legacy tab gets none.
    final MainActivity.TabClickListener tabClickListener = new MainActivity.TabClickListener();
    findViewById(R.id.recent_activity).setOnClickListener(tabClickListener);
    findViewById(R.id.rCalls).setOnClickListener(tabClickListener);
    findViewById(R.id.contacts).setOnClickListener(tabClickListener);
    findViewById(R.id.dialer).setOnClickListener(tabClickListener);
    findViewById(R.id.messages).setOnClickListener(tabClickListener);

    // Run the resume logic again to finish initialization
    if (!Permission.GROUP_CRITICAL.isGranted()) {
      onResume();
    }
  }

  /**
   * Runs the upload through BackgroundWorker with the text as its parameter; any error from the
   * send is ignored and the job still calls finish. The thank-you toast is shown at once, not
   * after the send completes.
   */
  private static void sendFeedback(String feedback, Context context) {
    BackgroundWorker.execute("feedback", (MainActivity) context, new BackgroundJob() {
      public void run(BackgroundWorker service, Intent intent, String param) {
        try {
          Protocol.sendFeedback(param);
        } catch (Throwable e) {
        }
        service.finish(intent);
      }
    }, feedback);

    Toast.makeText(context, R.string.msg_thank_you, Toast.LENGTH_LONG).show();
  }

  /**
   * The first call with ads allowed marks loading, inflates the banner and starts the interstitial
   * load; later calls only re-show the banner until onDestroy resets the flag. Disabled ads or the
   * ad-free state stop it before anything is loaded.
   */
  private void maybeLoadInterstitial() {
    if (interstitialLoading) {
      showBannerAd();
      return;
    }
    if (!AppContext.areAdsEnabled() || AppContext.isAdFree()) return;

    interstitialLoading = true;

    loadBannerAd();

    // The listener is set before load so the loaded and failed callbacks reach this activity.
    interstitial = new MoPubInterstitial(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
    interstitial.setInterstitialAdListener(this);
    interstitial.load();
  }

  /**
   * Shows the promo dialog once: it needs the show flag and at least one promo offer, and the flag
   * is cleared after showing so the next resume does not show it again.
   */
  private void showPromoPopup() {
    if (!Preferences.Option.INTERNAL_SHOW_PROMO_POPUP.getBoolean() || Preferences.getPromoOffers().length == 0) return;

    if (promoDialog == null) {
      // Material dialog theme on Lollipop and later, Holo light before.
      promoDialog = new PromoDialog(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
          android.R.style.Theme_Material_Light_Dialog : android.R.style.Theme_Holo_Light);
    }
    if (!promoDialog.isShowing()) {
      promoDialog.show();
      Preferences.Option.INTERNAL_SHOW_PROMO_POPUP.set(false);
    }
  }

  /**
   * Checks once per OS build whether calls can be ended programmatically and
   * shows the warning bar when they cannot.
   */
  private void checkDisconnectMode() {
    if (!AppContext.canCheckDisconnect()) return;
    // A stored OS incremental build string that differs from the running one re-arms the check, so
    // each OS update is probed once.
    if (!Preferences.Option.INTERNAL_NEED_CHECK_DISCONNECT_MODE.getBoolean() && !Preferences.Option.INTERNAL_OS_VERSION.getString().equals(Build.VERSION.INCREMENTAL)) {
      Preferences.Option.INTERNAL_NEED_CHECK_DISCONNECT_MODE.set(true);
    }
    // The probe runs only while the call state is 0 (idle); if DisconnectHelper reports it
    // unchecked the flag stays set and the probe is retried on a later resume.
    if (Preferences.Option.INTERNAL_NEED_CHECK_DISCONNECT_MODE.getBoolean() && AppContext.telephony.getCallState() == 0) {
      DisconnectHelper.check(this, true);
      if (!DisconnectHelper.isChecked()) return;
      Constants.BlockMode oldMode = Constants.BlockMode.getCurrent();
      Preferences.Option.INTERNAL_NEED_CHECK_DISCONNECT_MODE.set(false);
      Preferences.Option.INTERNAL_OS_VERSION.set(Build.VERSION.INCREMENTAL);
      // Availability is cleared before probing, so a failed endCall leaves it false.
      Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.set(false);

      // Block mode is switched to IGNORE for the endCall probe; it is restored only when the
      // probe succeeds, and otherwise stays IGNORE.
      Constants.BlockMode.setCurrent(Constants.BlockMode.IGNORE);
      boolean disconnectOK = true;
      // Any Throwable from endCall counts as failure and leads to the warning dialog.
      try { AppContext.telephony.getTelephonyService().endCall(); } catch (Throwable t) { disconnectOK = false; }
      if (disconnectOK) {
        Constants.BlockMode.setCurrent(oldMode);
        Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.set(true);
      } else {
        DialogUtils.showDisconnectWarning(this);
      }
    }
    // The top warning bar is shown only when disconnect is unavailable and the user has not hidden
    // the warning.
    final View warning = findViewById(R.id.topWarning);
    if (warning != null)
      warning.setVisibility(Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() || AppContext.isDisconnectWarningHidden() ? View.GONE : View.VISIBLE);
  }

  /**
   * Inflates the MoPub view into banner_place and starts loading; onBannerLoaded then shows it.
   * Only reached through maybeLoadInterstitial's first pass, so the view is inflated once per
   * activity.
   */
  private void loadBannerAd() {
    getLayoutInflater().inflate(R.layout.mopub_view, (ViewGroup) findViewById(R.id.banner_place), true);
    bannerView = (MoPubView) findViewById(R.id.mopub_adview);
    if (bannerView == null) return;
    MoPub.onStart(this);
    bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
    bannerView.setBannerAdListener(this);
    bannerView.loadAd();
  }

  /**
   * Returns the saved bundle for a fragment tag, or null when no state exists yet.
   */
  @Override
  public Bundle getFragmentState(String fragmentTag) {
    if (savedFragmentsState == null) return null;
    return savedFragmentsState.getBundle(fragmentTag);
  }

  /**
   * Creates a new Fragment the first time for a given ID
   * and preserves it for further use.
   * 
   * @param fragmentId  ID of tab from the bottom panel
   * @return            The fragment to display
   */
  protected Fragment getOrCreateFragment(int fragmentId) {
    Fragment fragment = null;
    // A cached fragment is returned as is, so each tab keeps one instance and its state.
    if (fragmentCache != null) fragment = fragmentCache.get(fragmentId);
    if (fragment != null) return fragment;

    if (fragmentId == R.id.recent_activity) {
      fragment = new RecentActivityFragment();
    } else if (fragmentId == R.id.contacts) {
      fragment = new ContactsFragment();
    } else if (fragmentId == R.id.dialer) {
      fragment = new DialerFragment();
    } else if (fragmentId == R.id.rCalls) {
      fragment = new RecentcallsFragment();
    } else if (fragmentId == R.id.messages) {
      fragment = new MessagesFragment();
    } else if (fragmentId == R.id.legacy_tab) {
      fragment = new LegacyFragment();
    } else {
      // Unknown IDs return null and cache nothing; setupMainScreen relies on this to fall back to
      // recent_activity.
      Logger.debug(this, "fragment ID " + fragmentId + " does not exist");
      return null;
    }
    // If fragmentCache has not been created yet the put throws and is ignored, so the new fragment
    // is returned uncached.
    try {
      fragmentCache.put(fragmentId, fragment);
    } catch (Throwable e) {
      // ignored
    }
    Logger.info(this, "fragment ID " + fragmentId + " created");
    return fragment;
  }

  /**
   * Delegates to the base class, then moves the tab highlight to match the opened fragment unless
   * the legacy tab is the selected one.
   */
  @Nullable
  @Override
  public Fragment openFragment(final Object source, Class<?> fragmentClass,
      Bundle args, boolean addToBackStack, boolean forceAllow) {
    final Fragment f = super.openFragment(source, fragmentClass, args, addToBackStack, forceAllow);

    if (selectedTab != null && selectedTab.getId() != R.id.legacy_tab) selectTabForFragment(f);

    return f;
  }

  /**
   * Returns at once until the wizard has finished. It subscribes to RESTORE_PURCHASE_COMPLETE
   * before starting the restore so the completion event cannot be missed, and shows a progress
   * dialog that onNotification hides. It then accepts terms, logs the setup language, rebuilds the
   * number filter cache and builds the main screen.
   */
  public void finishSetup(Bundle savedInstanceState) {
    if (!wizardFinished) return;
    if (wizard != null) wizard.setVisibility(View.GONE);
    if (!Preferences.Option.MIGRATION_IS_SUCCESS.getBoolean())
      MigrationHelper.migrate();

    NotificationManager.subscribe(this,
        EnumSet.of(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE));
    purchaseManager.restore();
    ProgressDialogHelper.show(R.string.loading);

    Preferences.acceptTerms();
    Analytics.logEvent(this, Analytics.Event.TOS_ACCEPTED);
    String lang = Resources.getSystem().getConfiguration().locale.toString();
    Bundle params = new Bundle();
    params.putString("Setup Language", lang);
    Analytics.logEvent(this, Analytics.Event.LANGUAGE_SYSTEM, params);
    PhoneNumberFilterCache.rebuild();
    setupMainScreen(savedInstanceState);
  }

  /**
   * Any event other than RESTORE_PURCHASE_COMPLETE hides progress, may show the sync-complete
   * dialog and starts ads. RESTORE_PURCHASE_COMPLETE runs one-time first-run work 100ms later on
   * the UI thread; onResume also calls this method directly with that event when the app version
   * changes.
   */
  @Override
  public void onNotification(NotificationManager.Event eventType, Class<?> sender, Object param) {
    if (eventType != NotificationManager.Event.RESTORE_PURCHASE_COMPLETE) {
      ProgressDialogHelper.hide();
      if (eventType == NotificationManager.Event.SERVER_SYNC_COMMUNITY_COMPLETE && waitingForCommunitySync) {
        // The dialog is built only when the sync was started from the drawer, after a 1ms post so
        // it appears after the current UI work.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                final AlertDialog dialog = DialogUtils.builder((Context) MainActivity.this)
                    .setMessage(R.string.dlg_sync_complete_text)
                    .setNegativeButton(null, null)
                    .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }).create();

                dialog.show();
                // The message view and positive button exist only after show, so they are centered
                // and stretched to full width afterwards.
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);

                android.widget.Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                button.setLayoutParams(layoutParams);

                waitingForCommunitySync = false;
              }
            }, 1);
          }
        });
      }
      maybeLoadInterstitial();
      return;
    }
    Logger.verbose(this, "Received " + eventType + " notification from ");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
            if (!initialized) {
              NotificationManager.unsubscribe(MainActivity.this);
            }
            Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
            initialized = true;
            // First-run work happens once: the flag is cleared first, PermissionHelper.onFirstRun
            // runs, and a stored redeem code opens its wizard as a new task without history.
            if (Preferences.Option.INTERNAL_IS_FIRST_RUN.getBoolean()) {
              Preferences.Option.INTERNAL_IS_FIRST_RUN.set(false);
              PermissionHelper.onFirstRun();
              if (Preferences.hasRedeemCode()) {
                final Intent intent = new Intent();
                intent.setClass(MainActivity.this, RedeemCodeWizardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainActivity.this.startActivity(intent);
              } else if (!Preferences.Option.IS_TRIAL_ENABLED.getBoolean() && !initialized &&
                  !CCHDevice.hasAnyDevice()) {
                Preferences.Option.INTERNAL_SHOW_PROMO_POPUP.set(true);
              }
            }
            ProgressDialogHelper.hide();
            maybeLoadInterstitial();
            // onResume is run again so the main screen reflects the restored purchase state.
            onResume();
          }
        }, 100);
      }
    });
  }

  /**
   * Stores a fragment's state bundle under its tag; it is saved with the activity in
   * onSaveInstanceState.
   */
  @Override
  public void putFragmentState(String fragmentTag, Bundle state) {
    if (savedFragmentsState == null) return;
    savedFragmentsState.putBundle(fragmentTag, state);
  }

  /**
   * While the wizard is shown, GROUP_CRITICAL only advances it. After the wizard it refreshes
   * PermissionHelper and falls through into the phone and SMS case, which subscribes to sync and
   * purchase events and starts both server and message sync. Contacts starts a server sync and
   * refreshes; any other permission does nothing. Always returns true.
   */
  @Override
  public boolean onPermissionGranted(Permission granted) {
    Logger.info(this, "Permission " + granted + " granted");
    switch (granted) {
      case GROUP_CRITICAL:
        if (!wizardFinished) {
          try {
            // Failures from advancing the wizard are ignored so the permission result still
            // returns true.
            wizard.advance(false);
          } catch (Throwable e) {
            // ignored
          }
          break;
        } else {
          PermissionHelper.refresh();
        }
      case GROUP_PHONE:
      case GROUP_SMS:
        NotificationManager.subscribe(this,
            EnumSet.of(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE));
        NotificationManager.subscribe(this,
            EnumSet.of(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE));
        ServerSync.start();
        MessageStore.sync();
        break;
      case GROUP_CONTACTS:
        ServerSync.start();
        PermissionHelper.refresh();
        break;
    }
    return true;
  }

  /**
   * Relies on onCreate having set wizard.
   */
  public void resumeWizard() {
    wizard.resume();
  }

  /**
   * Shows an explanation dialog for each permission group; SYSTEM_ALERT_WINDOW is only logged,
   * other values are ignored, and the result is always true.
   */
  @Override
  public boolean onPermissionDenied(Permission denied) {
    switch (denied) {
      case GROUP_CRITICAL:
      case GROUP_PHONE:
        final int messageId = R.string.msg_cc_is_need_phone_permission_explanation_message;
        DialogUtils.showPermissionExplanation(messageId, MainActivity.this);
        break;
      case SYSTEM_ALERT_WINDOW:
        Logger.error(this, "Permission " + denied + " IS DENIED");
        break;
      case GROUP_CONTACTS:
        DialogUtils.showPermissionExplanation(R.string.msg_cc_is_need_contacts_permission_explanation_message, MainActivity.this);
        break;
      case GROUP_SMS:
        DialogUtils.showPermissionExplanation(R.string.msg_cc_is_need_sms_permission_explanation_message, MainActivity.this);
        break;
      case GROUP_STORAGE:
        DialogUtils.showPermissionExplanation(R.string.msg_cc_is_need_storage_permission_explanation_message, MainActivity.this);
        break;
    }
    return true;
  }

  /**
   * If the critical permission request returns false, setup finishes at once; otherwise onResume
   * calls finishSetup once the permission is granted while setup is still pending.
   */
  public void onWizardCompleted() {
    wizardFinished = true;
    if (!Permission.GROUP_CRITICAL.request(this)) finishSetup(null);
  }

  /**
   * The calls tab shows a badge for unread calls, and the messages tab for unread SMS or MMS.
   */
  public void refreshTabBadges() {
    ((CCTabIcon) findViewById(R.id.rCalls)).setBadge(Preferences.hasUnread(Constants.ContentType.CALL));
    ((CCTabIcon) findViewById(R.id.messages)).setBadge(
        Preferences.hasUnread(Constants.ContentType.SMS) ||
        Preferences.hasUnread(Constants.ContentType.MMS));
  }

  /**
   * While the activity is stopped it only stores the preference. When running it acts only if the
   * legacy tab is selected, and past that guard the ternary always yields recent_activity, so that
   * tab is clicked.
   */
  public void enableLegacyMode() {
    showBannerAd();
    if ((started != null) && !started) {
      Preferences.Option.GENERAL_USE_LEGACY_MODE.set(true);
      return;
    }
    if (selectedTab.getId() != R.id.legacy_tab) return;
    clickTab(selectedTab.getId() == R.id.legacy_tab ? R.id.recent_activity : selectedTab.getId());
  }

  /**
   * While stopped it only clears the preference. When running on the legacy tab it re-shows the
   * fragment for selectedTabId; on another tab it selects the legacy tab view, and if that tab was
   * recent_activity or the dialer, selectedTabId becomes the legacy tab before the fragment is
   * shown.
   */
  public void disableLegacyMode() {
    showBannerAd();
    if ((started != null) && !started) {
      Preferences.Option.GENERAL_USE_LEGACY_MODE.set(false);
      return;
    }
    if (selectedTab.getId() == R.id.legacy_tab) {
      showFragment(getOrCreateFragment(selectedTabId));
    } else {
      if (selectedTab.getId() == R.id.recent_activity || selectedTab.getId() == R.id.dialer)
        selectedTabId = R.id.legacy_tab;
      selectTab(findViewById(R.id.legacy_tab));
      showFragment(getOrCreateFragment(selectedTabId));
    }
  }

  /**
   * Subscriptions and the screen-lock receiver are released before finishing, ahead of onDestroy.
   */
  @Override
  public void finish() {
    NotificationManager.unsubscribe(this);
    ScreenLockReceiver.unregister(this);
    super.finish();
  }

  /**
   * Non-null while the update dialog is up, which stops showUpdateDialog from stacking a second
   * one; the button handlers, onStop and onDestroy clear it.
   */
  private AlertDialog statusDialog = null;
  /**
   * For a mandatory update, cancel, or a missing store, disables call control, stops the service
   * and finishes the activity. An optional update only closes the dialog. The dialog cannot be
   * dismissed with back.
   */
  public void showUpdateDialog() {
    if (Preferences.isAppUpToDate()) {
      return;
    }
    if (statusDialog != null) {
      return;
    }
    final boolean mustUpdate = Preferences.isUpdateMandatory();
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if(mustUpdate) {
          Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(false);
          Intent service = new Intent(MainActivity.this.getApplicationContext(), CCAService.class);
          service.addCategory(CCAService.CATEGORY_STOP);
          AppContext.sendToService(service);
          MainActivity.this.finish();
        }
        statusDialog = null;
      }
    };
    statusDialog = DialogUtils.builder((Context) this)
        .setTitle(mustUpdate ? R.string.status_must_to_update_title : R.string.status_need_to_update_title)
        .setMessage(mustUpdate ? R.string.status_must_to_update_msg : R.string.status_need_to_upgrade_msg)
        .setPositiveButton(R.string.status_to_update_yes_btn, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Without a store app a toast is shown and the cancel listener is reused, so a
            // mandatory update still shuts the app down.
            if (BrowserUtils.isPlayStoreAvailable()) {
              BrowserUtils.openUrl(MainActivity.this, "market://details?id=com.zentatix.android.everycallcontrol");
            } else {
              Toast.makeText(MainActivity.this, getString(R.string.error_no_play_store), Toast.LENGTH_SHORT).show();
              listener.onClick(dialog, which);
            }
            statusDialog = null;
          }
        })
        .setNegativeButton(R.string.status_to_update_cancel_btn, listener)
        .setCancelable(false)
        .create();
    statusDialog.show();
  }

  /**
   * Unless the banner exists, is allowed for the top fragment, is loaded and ads are enabled, this
   * hides the banner instead. The container's bottom margin becomes banner 50dp plus the 48dp tab
   * bar, so 98dp normally and 50dp in legacy mode; the banner sits 48dp or 0dp above the bottom.
   * The banner is shown 10ms after the container resize is posted so it appears after the resize.
   */
  public void showBannerAd() {
    if (bannerView == null
        || !showBanner
        || !bannerLoaded
        || !AppContext.areAdsEnabled()) {
      hideBannerAd();
      return;
    }
    updateLayoutForMode();
    handler.post(new Runnable() {
      @Override
      public void run() {
        final View fragmentContainer = findViewById(R.id.fragment_container);
        if (fragmentContainer == null) return;
        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
        layoutParams.bottomMargin = DialogUtils.dpToPx(
            (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() ? 0 : 48) + 50
        );
        fragmentContainer.setLayoutParams(layoutParams);
        fragmentContainer.invalidate();
      }
    });
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        final View bannerPlace = findViewById(R.id.banner_place);
        if (bannerPlace == null) return;
        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams) bannerPlace.getLayoutParams();
        layoutParams.bottomMargin = DialogUtils.dpToPx(
            Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() ? 0 : 48
        );
        bannerPlace.setLayoutParams(layoutParams);
        bannerPlace.setVisibility(View.VISIBLE);
      }
    }, 10);
  }

  public void hideBannerAd() {
    // Returns early when the banner place is missing or not on screen, which isShown also reports
    // when an ancestor is hidden.
    if (bannerView != null && showBanner && bannerLoaded) {
      AppContext.areAdsEnabled();
    }
    final LinearLayout bannerPlace = (LinearLayout) findViewById(R.id.banner_place);
    if (bannerPlace == null || !bannerPlace.isShown()) return;
    Logger.info(this, "hideAdMobBanner");
    View fragmentContainer = findViewById(R.id.fragment_container);
    if (fragmentContainer == null) return;
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
    // Resets the margin to the tab bar height; updateLayoutForMode then lowers it to 0 in legacy
    // mode.
    layoutParams.bottomMargin = DialogUtils.dpToPx(48);
    fragmentContainer.setLayoutParams(layoutParams);
    bannerPlace.setVisibility(View.GONE);
    updateLayoutForMode();
  }

  /**
   * Returns the interstitial, which stays null until maybeLoadInterstitial creates it.
   */
  public MoPubInterstitial getInterstitial() {
    return interstitial;
  }

  /**
   * Shows or hides the bottom tab panel and adjusts the bottom margin of 'fragment_container'.
   */
  private void updateLayoutForMode() {
    final View bottomPanel = findViewById(R.id.panel_block);
    if (bottomPanel == null) return;
    // Legacy mode hides the tab bar, so the container's bottom margin drops from 48dp to 0.
    bottomPanel.setVisibility(Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() ? View.GONE : View.VISIBLE);

    FrameLayout container = (FrameLayout) findViewById(R.id.fragment_container);
    if (container == null) return;

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
    params.bottomMargin = !Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() ? DialogUtils.dpToPx(48) : 0;
    container.setLayoutParams(params);
  }

  /**
   * Shows one review prompt built from event counts, skipped when the feature is off, a prompt is
   * already shown under tag "prompt", or every prompt type has been shown. Later rows can replace
   * a fragment chosen from earlier ones, and messages are summed over all SMS and MMS rows.
   * Example: BLOCKED_CALL with count 3 below Android N gives the 3rd-blocked prompt; count 1 gives
   * the calls prompt, which newInstance turns into the first-call prompt; counts 2 and 4 give
   * none.
   */
  protected void showReviewPrompt() {
    if (!Constants.Features.isReviewPromptEnabled()) return;
    final Fragment existing = getSupportFragmentManager().findFragmentByTag("prompt");
    if (existing != null) return;
    if (!LeaveReviewSuggestionDialogFragment.isPromptAvailable()) return;

    int messagesBlockedCount = 0;
    LeaveReviewSuggestionDialogFragment fragment = null;

    EventReporter reporter = new EventReporter();
    Cursor cursor = reporter.query();
    // No cursor or no rows means no prompt; the cursor is closed on every path where it exists.
    if (cursor == null) return;
    if (!cursor.moveToFirst()) {
      cursor.close();
      return;
    }
    do {
      // A fresh reporter is filled from each row, so values never carry over between rows.
      reporter = (EventReporter) (new EventReporter()).fromCursor(cursor);
      switch (reporter.event) {
        case BLOCKED_CALL:
          if (reporter.count == 3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fragment = LeaveReviewSuggestionDialogFragment.newInstance(LeaveReviewSuggestionDialogFragment.DialogType.DIALOG_TYPE_3RD_BLOCKED, reporter.count);
          } else if (reporter.count == 1 || reporter.count >= 5) {
            fragment = LeaveReviewSuggestionDialogFragment.newInstance(LeaveReviewSuggestionDialogFragment.DialogType.DIALOG_TYPE_CALLS_BLOCKED, reporter.count);
          }
          break;
        case INCOMING_SMS:
        case INCOMING_MMS:
          messagesBlockedCount += reporter.count;
          break;
        case NUMBER_DIALED:
          if (reporter.count >= 5)
            fragment = LeaveReviewSuggestionDialogFragment.newInstance(LeaveReviewSuggestionDialogFragment.DialogType.DIALOG_TYPE_NUMBERS_DIALED, reporter.count);
          break;
      }
      // Messages count only when no other prompt was picked; for example SMS 3 plus MMS 2 reaches
      // 5 and picks the messages prompt.
      if (fragment == null && messagesBlockedCount >= 5)
        fragment = LeaveReviewSuggestionDialogFragment.newInstance(LeaveReviewSuggestionDialogFragment.DialogType.DIALOG_TYPE_MESSAGES_BLOCKED, messagesBlockedCount);
    } while (cursor.moveToNext());
    cursor.close();

    // newInstance returns null for already-shown types, so fragment may still be null here.
    if (fragment != null) fragment.show(getSupportFragmentManager(), "prompt");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Social login and permission flows receive every result before the request code is reduced
    // below.
    SocialNetwork.dispatchActivityResult(requestCode, resultCode, data);
    Permission.onActivityResult(requestCode, resultCode, data);

    // strip the 0x10000 steps, keeping the last positive remainder
    int requestId = requestCode - 65536;
    while (requestId - 65536 > 0) requestId -= 65536;

    if (requestCode == 10011) {
      requestId = requestCode;
    }
    // On Android O and later, notification channel enable or disable results are handled here and
    // not forwarded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (AppContext.isChannelEnableResult(requestCode, resultCode, data)) {
        AppContext.createNotificationChannel("cca_message", "Call Control Messages",
            true);
        return;
      } else if (AppContext.isChannelDisableResult(requestCode, resultCode, data)) {
        AppContext.deleteNotificationChannel("cca_message");
        return;
      }
    }
    // Failed or empty results for ID 44 are dropped quietly, and successful ones for 44 are only
    // logged; every other result, including failures, goes to BackgroundWorker with the reduced
    // ID.
    if (resultCode != Activity.RESULT_OK || data == null) {
      if (requestId == 44) return;
      Logger.debug(this, "Warning: activity result not ok");
    } else {
      Logger.debug(this, resultCode + "  : " + data.toString());
      if (requestId == 44) {
        Logger.debug(this, resultCode + "  : " + data.toString());
        return;
      }
      Logger.debug(this, resultCode + "  : " + data.toString());
    }
    BackgroundWorker.deliverActivityResult(this, requestId, resultCode, data);
  }

  /**
   * Back is handled in a fixed order and the first step that acts returns: wizard, widget launch,
   * pending setup, community promo, help overlay, open drawer, legacy-mode return, fragment veto,
   * and finally the default back behavior.
   */
  @Override
  public void onBackPressed() {
    if (wizard.getVisibility() == View.VISIBLE) {
      wizard.back();
      return;
    }

    if (launchedFromWidget) {
      finish();
      return;
    }

    // While setup is pending, back does nothing, so the user cannot leave past the wizard this
    // way.
    if (Preferences.isSetupPending()) return;

    final OverlayDialog communityBlacklistPromo = CommunityBlacklistPromo.getCurrent();
    if (communityBlacklistPromo != null) {
      communityBlacklistPromo.dismiss();
      return;
    }

    final View helpOverlay = findViewById(R.id.help_overlay_container);
    if (helpOverlay != null && helpOverlay.getVisibility() == View.VISIBLE) {
      helpOverlay.setVisibility(View.GONE);
      return;
    }

    if (drawerLayout != null) {
      if (drawerPanel != null) {
        if (drawerLayout.isDrawerOpen(drawerPanel)) {
          drawerLayout.closeDrawer(drawerPanel);
          return;
        }
      }
    }

    final FragmentManager fm = getSupportFragmentManager();
    Fragment topFragment = null;
    final int stackSize = fm.getBackStackEntryCount();
    // The top fragment is found by using the last back-stack entry's name as its tag.
    if (stackSize > 0)
      topFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(stackSize - 1).getName());
    // In legacy mode with nothing pushed, back first returns to the legacy tab before it can leave
    // the activity.
    if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && stackSize == 0) {
      if (selectedTabId != R.id.legacy_tab) {
        selectedTabId = R.id.legacy_tab;
        selectedTab = findViewById(selectedTabId);
        showFragment(getOrCreateFragment(selectedTabId));
        return;
      }
    }

    // A top fragment can veto back through canGoBack or allowBack.
    if (topFragment != null && topFragment instanceof BaseFragment) {
      if (!((BaseFragment) topFragment).canGoBack()) return;
    }

    if (topFragment != null && topFragment instanceof BackHandler) {
      if (!((BackHandler) topFragment).allowBack()) return;
    }

    // With one entry about to be popped, the tab fragment becomes visible again, so its tab is
    // re-highlighted.
    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
      selectTab(selectedTab);
    }

    // The IllegalStateException that back-stack pops throw after state is saved is ignored.
    try {
      selectTabForFragment(currentFragment);
      super.onBackPressed();
    } catch (IllegalStateException e) {
      // ignore
    }
  }

  /**
   * Marks the banner loaded and shows it if the top fragment allows it.
   */
  @Override
  public void onBannerLoaded(MoPubView banner) {
    bannerLoaded = true;
    showBannerAd();
  }

  @Override
  public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {}

  @Override
  public void onBannerClicked(MoPubView banner) {}

  @Override
  public void onBannerExpanded(MoPubView banner) {}

  @Override
  public void onBannerCollapsed(MoPubView banner) {}

  /**
   * Order matters: the instance reference and back-stack listener are set before any early return.
   * A VIEW intent is turned into MAIN, relaunched and this instance finished before a layout is
   * set, with the messages tab stored for the new instance. After setContentView the drawer is
   * locked until the main screen exists, and either the main screen or the wizard is shown.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ScreenLockReceiver.register(this);

    MainActivity.instanceRef = new WeakReference<>(MainActivity.this);
    Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
    initialized = true;

    if (savedInstanceState != null)
      showBanner = savedInstanceState.getBoolean(bannerStatusKey, true);

    backStackListener = new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        // With an empty stack the selected tab's fragment counts as the top; a missing fragment
        // leaves the banner allowed.
        updateLayoutForMode();
        FragmentManager fm = getSupportFragmentManager();
        final int stackSize = fm.getBackStackEntryCount();
        Fragment topFragment = null;
        if (stackSize == 0) {
          topFragment = getOrCreateFragment(selectedTabId);
        } else {
          topFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(stackSize - 1).getName());
        }
        if (topFragment == null) {
          Logger.warning(this, "Fragment not found in stack! Stack size:" + stackSize);
          showBanner = true;
          return;
        }
        showBanner = !bannerHiddenFragments.contains(topFragment.getClass());
        if (showBanner)
          showBannerAd();
        else
          hideBannerAd();
      }
    };
    getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

    String action = getIntent() != null ? getIntent().getAction() : null;
    if (action != null) {
      if (Intent.ACTION_VIEW.equals(action)) {
        Preferences.Option.INTERNAL_LAST_SELECTED_TAB.set(R.id.messages);
        final Intent intent = getIntent();
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        finish();
        return;
      }
    }

    setContentView(R.layout.activity_main);

    final View warning = findViewById(R.id.topWarning);
    if (warning != null) {
      warning.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          DialogUtils.showDisconnectWarning(MainActivity.this);
        }
      });
    }

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    ProgressDialogHelper.attach(this);

    wizard = (WizardView) findViewById(R.id.wizard);
    // Computed once here and used when the wizard's last slide ends.
    final boolean rulesPresent = Preferences.getPromoOffers().length > 0;
    wizard.setOnAfterLastSlideHandler(new Runnable() {
      @Override
      public void run() {
        // Without promo offers the wizard ends through onWizardCompleted and its permission
        // request; with offers, terms are accepted and the main screen is set up directly.
        if (!rulesPresent) {
          onWizardCompleted();
        } else {
          Preferences.acceptTerms();
          wizard.setVisibility(View.GONE);
          setupMainScreen(savedInstanceState);
        }
      }
    });
    wizard.setOnAfterPermissionSlideHandler(new Runnable() {
      @Override
      public void run() {
        // If the request returns false the wizard moves on at once; otherwise onPermissionGranted
        // advances it after the grant.
        if (!Permission.GROUP_CRITICAL.request(MainActivity.this)) {
          wizard.advance(false);
        }
      }
    });

    final Boolean firstRun = Preferences.Option.INTERNAL_IS_FIRST_RUN.getBoolean();
    // The main screen opens directly when the critical permission is granted, setup is not pending
    // on a first run, and promo offers exist; otherwise the service is stopped and the wizard
    // shown, with FRESH_START logged on a first run with setup pending.
    if (Permission.GROUP_CRITICAL.isGranted() &&
        (!firstRun || !Preferences.isSetupPending()) &&
        rulesPresent) {
      Preferences.acceptTerms();
      maybeLoadInterstitial();
      setupMainScreen(savedInstanceState);
    } else {
      if (firstRun && Preferences.isSetupPending())
        Analytics.logEvent(this, Analytics.Event.FRESH_START);
      stopService(new Intent(this, CCAService.class));
      wizard.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Releases subscriptions, dialogs and both ad objects, detaches the wizard handler, and resets
   * interstitialLoading so a new instance loads ads again.
   */
  @Override
  public void onDestroy() {
    NotificationManager.unsubscribe(this);
    ProgressDialogHelper.hide();
    if (statusDialog != null) {
      statusDialog.dismiss();
      statusDialog = null;
    }

    if (promoDialog != null) {
      promoDialog.dismiss();
      promoDialog = null;
    }

    if (interstitial != null) {
      interstitial.destroy();
    }
    if (bannerView != null) {
      bannerView.destroy();
    }
    if (wizard != null) wizard.setOnAfterLastSlideHandler(null);

    interstitialLoading = false;

    started = false;

    MoPub.onDestroy(this);
    super.onDestroy();
  }

  /**
   * The interstitial is refreshed after a click, dismissal or show so the next one is ready.
   */
  public void onInterstitialClicked(MoPubInterstitial mPubInterstitial) {
    Logger.debug(this, "onInterstitialClicked force refresh " );
    interstitial.forceRefresh();
  }

  public void onInterstitialDismissed(MoPubInterstitial mPubInterstitial) {
    Logger.debug(this, "onInterstitialDismissed force refresh " );
    interstitial.forceRefresh();
  }

  public void onInterstitialFailed(MoPubInterstitial mPubInterstitial, MoPubErrorCode errorCode) {
    Logger.debug(this, "onInterstitialFailed with " + errorCode.name());
  }

  public void onInterstitialLoaded(MoPubInterstitial interstitial) {}

  public void onInterstitialShown(MoPubInterstitial mPubInterstitial) {
    Logger.debug(this, "onInterstitialShown force refresh " );
    interstitial.forceRefresh();
  }

  /**
   * Menu toggles the drawer and Back goes through onBackPressed; both keys count as handled even
   * when the drawer is missing.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (drawerLayout != null) {
        if (drawerPanel != null) {
          if (drawerLayout.isDrawerOpen(drawerPanel)) {
            drawerLayout.closeDrawer(drawerPanel);
          } else {
            drawerLayout.openDrawer(drawerPanel);
          }
        }
      }
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      return true;
    }
    return false;
  }

  /**
   * Also called by onResume with getIntent() on every resume, so each branch must cope with seeing
   * the same intent again. Pending PushNotification payloads get the intent first, then it is
   * routed to messages, calls, support, purchase, a callcontrol deep link or the dialer.
   */
  @Override
  public void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    final HashMap<Integer, PushPayload> payloads = PushPayload.getPending();
    for (final Integer id : payloads.keySet()) {
      final PushPayload payload = payloads.get(id);
      if ((payload instanceof PushNotification)) {
        ((PushNotification) payload).handleIntent(this, intent);
      }
    }
    // Holds when onResume passes getIntent() back in; the intent is consumed for push handling and
    // kept as the current intent.
    if (intent.equals(getIntent())) {
      PushNotification.consumeIntent(intent);
      setIntent(intent);
    }
    // A missing content type reads as -1; SMS-like intents switch to the messages tab only when
    // unread SMS or MMS exist.
    if (AppContext.isSmsIntent(intent)
        || ((intent.getIntExtra(CCAService.EXTRA_CONTENT_TYPE, -1) == Constants.ContentType.SMS.ordinal())
        || (intent.getIntExtra(CCAService.EXTRA_CONTENT_TYPE, -1) == Constants.ContentType.MMS.ordinal()))) {
      if (Preferences.hasUnread(Constants.ContentType.SMS) ||
          Preferences.hasUnread(Constants.ContentType.MMS)) {
        clickTab(R.id.messages);
        if (intent.getIntExtra(CCAService.EXTRA_CONTENT_TYPE, -1) != -1)
          CCAService.clearNotifications(this);
      }
    }
    // Calls switch to the calls tab only when unread calls exist and the content type is CALL.
    if (Preferences.hasUnread(Constants.ContentType.CALL) && intent.getIntExtra(CCAService.EXTRA_CONTENT_TYPE, -1) == Constants.ContentType.CALL.ordinal()) {
      clickTab(R.id.rCalls);
      if (intent.getIntExtra(CCAService.EXTRA_CONTENT_TYPE, -1) != -1)
        CCAService.clearNotifications(this);
    }
    // The category is removed after handling, so the repeat call from the next resume does not
    // reopen support.
    if (intent.hasCategory(CCAService.CATEGORY_SUPPORT)) {
      intent.removeCategory(CCAService.CATEGORY_SUPPORT);
      openFragment(this, SupportFragment.class, null);
      return;
    }
    if (intent.hasCategory(CCAService.CATEGORY_SUPPORT_TICKET)) {
      intent.removeCategory(CCAService.CATEGORY_SUPPORT_TICKET);
      // A missing support ID reads as 0 and opens nothing.
      final int supportId = intent.getIntExtra(CCAService.EXTRA_SUPPORT_ID, 0);
      if (supportId == 0) return;
      final Bundle params = new Bundle();
      params.putInt(SupportFragment.KEY_INCLUDE_CCH_CALL_LOGS, supportId);
      openFragment(this, SupportFragment.class, params);
      return;
    }
    // No return here, so a purchase intent can still match the deep-link or dial branches below.
    if (intent.hasCategory(CCAService.CATEGORY_PURCHASE)) {
      final String origin = intent.getStringExtra(CCAService.EXTRA_ORIGIN);
      intent.removeCategory(CCAService.CATEGORY_PURCHASE);
      final Bundle params = new Bundle();
      params.putString(PurchaseFragment.EXTRA_ORIGIN, origin);
      openFragment(this, PurchaseFragment.class, params);
    }
    final Uri data = intent.getData();
    if (data != null && data.getScheme().equals("callcontrol") && intent != lastHandledIntent) {
      lastHandledIntent = intent;
      final String authority = data.getHost();
      if (authority.equals("purchases")) {
        final Bundle params = new Bundle();
        params.putString(PurchaseFragment.EXTRA_ORIGIN, "NATIVE_BANNER");
        openFragment(this, PurchaseFragment.class, params);
      }
      if (authority.equals("contact")) {
        final String id = data.getLastPathSegment();
        final Bundle params = new Bundle();
        params.putLong(ContactFragment.EXTRA_CONTACT_ID, Long.valueOf(id));
        openFragment(this, ContactFragment.class, params);
      }
      if (authority.equals("rule")) {
        final String id = data.getLastPathSegment();
        final Bundle params = new Bundle();
        params.putLong(ContactTNFragment.EXTRA_ID_KEY, Long.valueOf(id));
        openFragment(this, ContactTNFragment.class, params, true);
      }
      // Stats open only with the trial enabled, as a separate activity without history.
      if (authority.equals("stats")) {
        if(!Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
          return;
        } else {
          Intent statsIntent = new Intent(this, CommunityStatsNotificationActivity.class);
          statsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
              Intent.FLAG_ACTIVITY_NEW_TASK |
              Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(statsIntent);
        }
      }
      return;
    }
    final String action = intent.getAction();
    // A tel number from DIAL opens the dialer fragment when it is non-empty; VIEW or MAIN stores
    // it as pending, makes the dialer the last tab and opens the dialer.
    if (action != null && !action.isEmpty() && data != null &&
        (intent.getAction().equals(Intent.ACTION_DIAL) || intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_MAIN)) &&
        data.getScheme().equals("tel")) {
      final String phoneNumber = data.getSchemeSpecificPart();
      if(intent.getAction().equals(Intent.ACTION_DIAL)) {
        if (!phoneNumber.isEmpty()) {
          Bundle params = new Bundle();
          params.putString("PhoneNumber", phoneNumber);
          params.putBoolean("FromDialIntent", true);
          openFragment(this, DialerFragment.class, params);
        }
      } else {
        DialerFragment.pendingPhoneNumber = phoneNumber;
        Preferences.Option.INTERNAL_LAST_SELECTED_TAB.set(R.id.dialer);
        BrowserUtils.openDialer(this, phoneNumber);
      }
    }
  }

  /**
   * On first run the subscriptions stay so the purchase-restore event can still arrive; otherwise
   * they are dropped. The sync listener is unregistered, any tour dismissed, and a change in the
   * rules' modified-at time since onResume is reported.
   */
  @Override
  public void onPause() {
    if (!Preferences.Option.INTERNAL_IS_FIRST_RUN.getBoolean())
      NotificationManager.unsubscribe(this);

    dataSyncListener.unregister();

    if (activeTour != null) {
      activeTour.dismiss();
      activeTour = null;
    }

    if (lastRulesModifiedAt != Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong())
      AppContext.onRulesChanged();

    super.onPause();
    if (bannerView != null) {
      MoPub.onPause(this);
    }
  }

  /**
   * Runs after the resume is complete: the review prompt, a pending tour, and pending push
   * payloads in the app-open context. A payload that throws is aborted, and only unfinished
   * payloads are kept, keyed by header ID, replacing the pending map.
   */
  @Override
  public void onPostResume() {
    super.onPostResume();

    showReviewPrompt();

    if (OverlayDialog.isPending()) activeTour = new OverlayDialog(this);

    started = null;

    final HashMap<Integer, PushPayload> payloads = PushPayload.getPending();
    final HashMap<Integer, PushPayload> waitingPayloads = new HashMap<Integer, PushPayload>();
    for (Integer id : payloads.keySet()) {
      PushPayload payload = payloads.get(id);
      try {
        payload.execute(PushPayload.RunContext.PUSH_CONTEXT_APP_OPEN, this);
      } catch (Throwable e) {
        payload.abort();
      }
      if (!payload.isFinished()) {
        waitingPayloads.put(payload.getHeader().getId(), payload);
      }
    }
    PushPayload.setPending(waitingPayloads);
  }

  /**
   * Permission results go to Permission, which in turn calls onPermissionGranted or
   * onPermissionDenied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Runs after onCreate; restores the selected tab, defaulting to recent_activity, and highlights
   * it only with an empty back stack outside legacy mode.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
    if (selectedTab != null) {
      selectedTab.setSelected(false);
    }
    selectedTabId = savedState.getInt("selectedMenuItem", R.id.recent_activity);
    selectedTab = findViewById(selectedTabId);
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean())
        selectedTab.setSelected(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Snapshot that onPause compares against to detect rule changes.
    lastRulesModifiedAt = Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong();

    DisconnectHelper.check(this);

    if (bannerView != null) {
      MoPub.onResume(this);
    }

    started = null;

    // While setup is pending the rest of resume is skipped; the grant is what completes setup.
    if (Preferences.isSetupPending()) {
      if (Permission.GROUP_CRITICAL.isGranted()) finishSetup(null);
      return;
    }

    showUpdateDialog();

    dataSyncListener.register(this);

    // Ads load once, when there is no banner and it is not the first run; otherwise, with ads
    // disabled, any existing ad objects are destroyed.
    if (bannerView == null && !Preferences.Option.INTERNAL_IS_FIRST_RUN.getBoolean()) {
      maybeLoadInterstitial();
    } else {
      if (!AppContext.areAdsEnabled()) {
        if (interstitial != null)
          interstitial.destroy();
        if (bannerView != null)
          bannerView.destroy();
        MoPub.onDestroy(this);
      }
    }

    final Boolean isFirstRun = Preferences.Option.INTERNAL_IS_FIRST_RUN.getBoolean();
    // On first run the current version is recorded and the rest is skipped, including badges,
    // intent routing and widget actions.
    if (isFirstRun) {
      Preferences.Option.INTERNAL_WHATS_NEW_LAST_VERSION.set(AppContext.getVersionCode());
      return;
    } else if ((Preferences.Option.INTERNAL_WHATS_NEW_LAST_VERSION.getInt()) != AppContext.getVersionCode()) {
      // A version change runs the purchase-restore path directly; the new version is stored in a
      // later post, after that path's own delayed work has been queued.
      onNotification(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE, null, null);
      handler.post(new Runnable() {
        @Override
        public void run() {
          Preferences.Option.INTERNAL_WHATS_NEW_LAST_VERSION.set(AppContext.getVersionCode());
        }
      });
    }

    refreshTabBadges();

    // The current intent is routed again on each resume, so notification and deep-link intents
    // take effect.
    onNewIntent(getIntent());

    // The legacy-mode suggestion is offered once; its accept action turns legacy mode on and then
    // runs disableLegacyMode.
    final boolean logEvent = !Preferences.Option.INTERNAL_DID_SHOW_LEGACY_MODE_SUGGESTION.getBoolean();
    if (logEvent) {
      if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
        DialogUtils.showLegacyModeSuggestion(MainActivity.this, new Runnable() {
          @Override
          public void run() {
            Preferences.Option.GENERAL_USE_LEGACY_MODE.set(true);
            disableLegacyMode();
          }
        });
      }
      Preferences.Option.INTERNAL_DID_SHOW_LEGACY_MODE_SUGGESTION.set(true);
    }

    // Widget actions run after a 1ms post; -1 means no widget launch, and any other value also
    // sets launchedFromWidget so back finishes the activity. A deep-link value of 0 opens
    // purchases once and is reset to -1.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        int widgetAction = Preferences.Option.INTERNAL_WIDGET_ACTION.getInt();

        launchedFromWidget = widgetAction != -1;

        switch (widgetAction) {
          case 4:
            openFragment(this, ComplaintFragment.class, null);
            break;
          case 0:
            openFragment(this, RecentcallsFragment.class, null);
            break;
          case 1:
            openFragment(this, MessagesFragment.class, null);
            break;
          case 2:
          case 3:
            openFragment(this, ContactsFragment.class, null);
            break;
          case 5:
            openFragment(this, DndFragment.class, null);
            break;
        }

        if (Preferences.Option.INTERNAL_DEEP_LINK.getInt() == 0) {
          openFragment(this, PurchaseFragment.class, null);
          Preferences.Option.INTERNAL_DEEP_LINK.set(-1);
        }
      }
    }, 1);

    if (AppContext.areAdsEnabled())
      showBannerAd();

    // The purchase check runs in BackgroundWorker, and its errors are ignored.
    if (AppContext.isPurchaseCheckDue()) {
      BackgroundWorker.execute("purchaseCheck", this, new BackgroundJob() {
        public void run(BackgroundWorker service, Intent intent) {
          try {
            PurchaseManager.check();
          } catch (Throwable t) {
            // ignored
          }
        }
      });
    }

    checkDisconnectMode();

    showPromoPopup();

    // With the critical permission granted the layout is set and the drawer unlocked; without it
    // progress is hidden and the drawer locked.
    if (Permission.GROUP_CRITICAL.isGranted()) {
      updateLayoutForMode();
      // unlock the drawer in case it was locked during wizard
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      return;
    }

    // If ProgressDialog is still shown hide it
    ProgressDialogHelper.hide();
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  /**
   * Keys here match those read in onCreate, setupMainScreen and onRestoreInstanceState.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);

    savedState.putInt("selectedMenuItem", selectedTabId);

    savedState.putBundle("fragmentsState", savedFragmentsState);

    savedState.putBoolean(bannerStatusKey, showBanner);
  }

  @Override
  public void onStart() {
    super.onStart();
    Analytics.startSession(this);
    // Read by enableLegacyMode and disableLegacyMode, which only store the preference while this
    // is false.
    started = true;
  }

  /**
   * The update dialog is dismissed and nulled, so showUpdateDialog can build it again on the next
   * resume.
   */
  @Override
  public void onStop() {
    if (statusDialog != null) {
      statusDialog.dismiss();
      statusDialog = null;
    }

    Analytics.endSession(this);
    super.onStop();
    started = false;
    MoPub.onStop(this);
  }

  /**
   * Refreshes tab badges when a data sync finishes; registered in onResume and unregistered in
   * onPause. The refresh is posted to the UI thread because it touches views.
   */
  class DataSyncListener implements NotificationManager.Listener {
    MainActivity activity = null;

    private DataSyncListener() {}

    public void unregister() {
      NotificationManager.unsubscribe(this);
    }

    public void register(MainActivity context) {
      activity = context;
      NotificationManager.subscribe(this, EnumSet.of(NotificationManager.Event.DATA_SYNC_FINISH));
    }

    @Override
    public void onNotification(NotificationManager.Event event, Class<?> sender, Object param) {
      // Events before register has set the activity are ignored.
      if (activity == null) return;
      if (event == NotificationManager.Event.DATA_SYNC_FINISH) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.refreshTabBadges();
          }
        });
      }
    }
  }

  /**
   * itemId is the row position and indexes DrawerListAdapter.Item.getItems() directly. Every path
   * except a throttled sync ends by checking the row, closing the drawer and persisting the tab
   * ID.
   */
  class DrawerItemListener implements AdapterView.OnItemClickListener {
    private DrawerItemListener() {}

    @Override
    public void onItemClick(AdapterView adapter, View view, int itemId, long position) {
      final DrawerListAdapter.Item item = DrawerListAdapter.Item.getItems()[itemId];
      selectedTab.setSelected(false);
      switch (item) {
        case MORE_PURCHASE:
          final Bundle args = new Bundle();
          args.putString(PurchaseFragment.EXTRA_ORIGIN, "DIRECT");
          openFragment(MainActivity.this, PurchaseFragment.class, args);
          break;
        case MORE_CCH:
          startActivity(new Intent(MainActivity.this, CCHDevicesActivity.class));
          break;
        case MORE_BACKUP:
          openFragment(MainActivity.this, MoreBackupFragment.class, null);
          break;
        case MORE_SYNCHRONIZE:
          // Syncs are limited to one per minute: if the last sync was under 60,000ms ago, the row
          // is unchecked, the drawer closed and nothing starts.
          if (System.currentTimeMillis() - Preferences.Option.INTERNAL_LAST_SYNC_TIME.getLong() < 60 * 1000) {
            drawerList.setItemChecked(itemId, false);
            view.setSelected(false);
            drawerLayout.closeDrawer(drawerPanel);
            return;
          }
          // Subscribing and setting waitingForCommunitySync before the sync starts ensures its
          // completion shows the dialog.
          ProgressDialogHelper.show(R.string.dlg_sync_title, R.string.dlg_sync_in_progress_text);
          NotificationManager.subscribe(MainActivity.this,
              EnumSet.of(NotificationManager.Event.SERVER_SYNC_COMMUNITY_COMPLETE));
          waitingForCommunitySync = true;
          ServerSync.start();
          break;
        case MORE_DND:
          openFragment(MainActivity.this, DndFragment.class, null);
          break;
        case MORE_SHARE:
          BrowserUtils.shareApp(MainActivity.this);
          // Sharing leaves the current screen, so its tab highlight is restored.
          selectedTab.setSelected(true);
          break;
        case MORE_SETTINGS:
          openFragment(MainActivity.this, MoreSettingsFragment.class, null);
          break;
        case MORE_COMMUNITY:
          openFragment(MainActivity.this, RecentActivityFragment.class, null);
          break;
        case MORE_HELP:
          openFragment(MainActivity.this, HelpFragment.class, null);
          break;
        case MORE_REPORT_SPAM:
          openFragment(MainActivity.this, ComplaintFragment.class, null);
          break;
        case MORE_ABOUT:
          openFragment(MainActivity.this, MoreAboutFragment.class, null);
          break;
        case MORE_LOGOUT:
          LoginErrorHandler.showSignOutAllDialog(MainActivity.this);
          break;
      }
      drawerList.setSelection(itemId);
      drawerList.setItemChecked(itemId, true);
      view.setSelected(true);
      drawerLayout.closeDrawer(drawerPanel);
      Preferences.Option.INTERNAL_LAST_SELECTED_TAB.set(selectedTabId);
    }
  }

  /**
   * Tapping the selected tab with nothing pushed does nothing; with pushed fragments it pops them
   * all and re-shows the tab. The IllegalStateException from a pop after state is saved is
   * ignored.
   */
  class TabClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      try {
        if (view.getId() == selectedTabId) {
          final FragmentManager fm = getSupportFragmentManager();
          if (fm.getBackStackEntryCount() == 0) return;
          fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        selectTab(view);
        showFragment(getOrCreateFragment(view.getId()));
      } catch (IllegalStateException ex) {
        // ignore
      }
    }
  }

  /**
   * Review or block-mode prompt, created through newInstance with the prompt type and count as
   * arguments; on dismissal it logs the answer and marks its type as shown so it is not offered
   * again.
   */
  public static class LeaveReviewSuggestionDialogFragment extends DialogFragment {
    /**
     * role true puts a button in the positive slot, false gives a button that runs the common
     * action, and null gives one that only closes the dialog.
     */
    enum Button {
      YES(R.string.yes_btn, true),
      NO(R.string.no_btn, false),
      CANCEL(R.string.cancel_btn, null),
      NEEDS_WORK(R.string.btn_needs_work, false),
      LEAVE_A_REVIEW(R.string.btn_leave_review, true),

      DISCONNECT(R.string.blocking_mode_suggestion_dialog_disconnect_btn, true),
      VOICEMAIL(R.string.blocking_mode_suggestion_dialog_voicemail_btn, false);

      private int labelRes;
      private Boolean role;

      Button(int labelRes, Boolean role) {
        this.labelRes = labelRes;
        this.role = role;
      }
    }

    /**
     * Each type owns one bit, 1 << ordinal, in INTERNAL_REVIEW_PROMPT_SHOWN; with five types
     * allFlags is 31.
     */
    public enum DialogType {
      DIALOG_TYPE_CALLS_BLOCKED(R.string.msg_ask_review_on_N_blocked_calls, R.string.a_leave_review_N_blocked_calls),
      DIALOG_TYPE_NUMBERS_DIALED(R.string.msg_ask_review_on_N_placed_calls, R.string.a_leave_review_N_placed_calls),
      DIALOG_TYPE_MESSAGES_BLOCKED(R.string.msg_ask_review_on_N_blocked_messages, R.string.a_leave_review_N_sms),
      /**
       * A title of -1 means no title, as onCreateDialog checks.
       */
      DIALOG_TYPE_FIRST_CALL_BLOCKED(R.string.msg_ask_review_on_1_blocked_calls, R.string.a_leave_review_N_blocked_calls,
          -1, Analytics.Event.LEAVE_REVIEW, Button.YES, Button.NO, Button.CANCEL),
      DIALOG_TYPE_3RD_BLOCKED(R.string.blocking_mode_suggestion_dialog_msg, R.string.a_promt_to_change_blockmode,
          -1, Analytics.Event.CHANGE_BLOCK_MODE, Button.DISCONNECT, Button.VOICEMAIL, Button.CANCEL)
      ;
      private int messageRes;
      private int titleRes;
      private int personificationRes;
      private Button[] buttons;
      private Analytics.Event analyticsEvent;
      /**
       * For example DIALOG_TYPE_MESSAGES_BLOCKED has ordinal 2 and so flag 4.
       */
      private int flag = (1 << this.ordinal());

      /**
       * The static block runs after every constant is built, so all five flags are set when it ORs
       * them.
       */
      private static int allFlags = 0;
      static {
        for (DialogType t: values()) allFlags |= t.flag;
      }

      /**
       * The plain review prompt: default review title, LEAVE_REVIEW event, and review, needs-work
       * and cancel buttons.
       */
      DialogType(int messageRes, int personificationRes) {
        this(messageRes, personificationRes, R.string.menu_item_leaveReview, Analytics.Event.LEAVE_REVIEW,
            Button.LEAVE_A_REVIEW, Button.NEEDS_WORK, Button.CANCEL);
      }

      DialogType(int messageRes, int personificationRes, int titleRes,
                 Analytics.Event analyticsEvent,
                 Button... buttons) {
        this.messageRes = messageRes;
        this.titleRes = titleRes;
        this.personificationRes = personificationRes;
        this.buttons = buttons;
        this.analyticsEvent = analyticsEvent;
      }
    }

    /**
     * positiveClicked and chosenBlockMode feed the response logged in onDismiss.
     */
    private boolean
        positiveClicked = false;
    private int
        chosenBlockMode = 0;

    /**
     * Count 3 turns the calls prompt into the 3rd-blocked prompt and count 1 into the first-call
     * prompt, and null is returned when that type's bit is set; for example a shown value of 4
     * blocks the messages prompt.
     */
    public static LeaveReviewSuggestionDialogFragment newInstance(DialogType type, int count) {
      if (type == DialogType.DIALOG_TYPE_CALLS_BLOCKED && count == 3) type = DialogType.DIALOG_TYPE_3RD_BLOCKED;
      if (type == DialogType.DIALOG_TYPE_CALLS_BLOCKED && count == 1) type = DialogType.DIALOG_TYPE_FIRST_CALL_BLOCKED;
      if ((Preferences.Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt() & type.flag) == type.flag) return null;

      Bundle args = new Bundle();
      args.putSerializable("type", type);
      args.putInt("count", count);

      LeaveReviewSuggestionDialogFragment dialog = new LeaveReviewSuggestionDialogFragment();
      dialog.setArguments(args);
      return dialog;
    }

    /**
     * True while at least one type's bit is still unset.
     */
    public static boolean isPromptAvailable() {
      return (Preferences.Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt() & DialogType.allFlags) != DialogType.allFlags;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Retained so the fragment and its click state survive configuration changes.
      setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      final DialogType type = (DialogType) args.getSerializable("type");
      final int count = args.getInt("count");
      assert type != null;

      FragmentActivity activity = getActivity();
      // The 3rd-blocked prompt uses its own dialog style.
      AlertDialog.Builder builder = (type == DialogType.DIALOG_TYPE_3RD_BLOCKED) ?
          DialogUtils.builder(activity, R.style.AlertDialogCustom) : DialogUtils.builder(activity);

      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View dialogView = inflater.inflate(R.layout.first_blocked_call_layout, null);

      if (type.buttons != null) {
        // For the 3rd-blocked prompt this switches blocking to voicemail; for review prompts it
        // opens the feedback dialog.
        DialogInterface.OnClickListener commonOnClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (type == DialogType.DIALOG_TYPE_3RD_BLOCKED) {
              dismiss();
              Constants.BlockMode.setCurrent(Constants.BlockMode.VOICE_MAIL);
              chosenBlockMode = Constants.BlockMode.VOICE_MAIL.getNameRes();
              Toast.makeText(getActivity(),
                  R.string.blocking_mode_suggestion_dialog_toast_voicemail, Toast.LENGTH_LONG).show();
            } else {
              MainActivity.showFeedbackDialog(getActivity());
            }
          }
        };
        // Each builder slot holds one button. For review prompts leave-a-review is positive,
        // needs-work negative and cancel neutral; for the 3rd-blocked prompt below Lollipop,
        // cancel is negative and voicemail neutral.
        for (int i = 0; i < type.buttons.length; i++) {
          final Button buttonType = type.buttons[i];
          if (buttonType.role != null && buttonType.role) {
            builder.setPositiveButton(buttonType.labelRes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                positiveClicked = true;
                // The 3rd-blocked positive button switches blocking to pickup-and-hangup and
                // records that mode for the analytics response.
                if (type == DialogType.DIALOG_TYPE_3RD_BLOCKED) {
                  dismiss();
                  Constants.BlockMode.setCurrent(Constants.BlockMode.PICKUP_HANGUP);
                  chosenBlockMode = Constants.BlockMode.PICKUP_HANGUP.getNameRes();
                  Toast.makeText(getActivity(),
                      R.string.blocking_mode_suggestion_dialog_toast_disconnect, Toast.LENGTH_LONG).show();
                  return;
                }
                boolean message_sent = true;
                if (BrowserUtils.isPlayStoreAvailable()) {
                  BrowserUtils.openUrl(getActivity(), "market://details?id=com.zentatix.android.everycallcontrol");
                } else {
                  message_sent = false;
                  Toast.makeText(getActivity(), getString(R.string.error_no_play_store), Toast.LENGTH_SHORT).show();
                }
                // After the store opens from the first-call prompt, the calls-blocked bit is also
                // set, so the later calls prompt is not offered.
                if (message_sent) {
                  if (type == DialogType.DIALOG_TYPE_FIRST_CALL_BLOCKED) {
                    int shown = Preferences.Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt();
                    Preferences.Option.INTERNAL_REVIEW_PROMPT_SHOWN.set(shown | DialogType.DIALOG_TYPE_CALLS_BLOCKED.flag);
                  }
                  dismiss();
                }
              }
            });
          } else if (type == DialogType.DIALOG_TYPE_3RD_BLOCKED && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (type.buttons[i].role == null) {
              builder.setNegativeButton(type.buttons[i].labelRes, null);
            } else {
              builder.setNeutralButton(type.buttons[i].labelRes, commonOnClickListener);
            }
          } else if (type.buttons[i].role == null) {
            builder.setNeutralButton(type.buttons[i].labelRes, null);
          } else {
            builder.setNegativeButton(type.buttons[i].labelRes, commonOnClickListener);
          }
        }
      }

      if (type.titleRes != -1) {
        builder.setTitle(type.titleRes);
      }

      TextView message = ((TextView) dialogView.findViewById(R.id.message));
      // The message string is formatted with the event count.
      message.setText(getString(type.messageRes, count));

      ImageView icon = (ImageView) dialogView.findViewById(R.id.icon);
      ColorMatrix matrix = new ColorMatrix();
      // Saturation 0 draws the icon in grayscale.
      matrix.setSaturation(0);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      icon.setColorFilter(filter);

      AlertDialog dialog = builder.create();
      // Custom view with 16dp side and 8dp top padding.
      dialog.setView(dialogView, DialogUtils.dpToPx(16), DialogUtils.dpToPx(8), DialogUtils.dpToPx(16), 0);
      return dialog;
    }

    @Override
    public void onDestroyView() {
      // Clearing the dismiss message keeps the retained dialog from being dismissed when its view
      // is destroyed during a configuration change.
      if (getDialog() != null && getRetainInstance())
        getDialog().setDismissMessage(null);
      super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      Bundle args = getArguments();
      final DialogType type = (DialogType) args.getSerializable("type");
      final int count = args.getInt("count");
      assert type != null;

      Bundle bundle = new Bundle();
      // The 3rd-blocked prompt reports the chosen mode's name when one was picked; every other
      // case reports positive or negative.
      int responseRes = type == DialogType.DIALOG_TYPE_3RD_BLOCKED && (chosenBlockMode != 0) ? chosenBlockMode :
          positiveClicked ? R.string.a_positive : R.string.a_negative;
      bundle.putString("Response", AppContext.getContext().getString(responseRes));
      bundle.putString("Personification", AppContext.getContext().getString(type.personificationRes, count));
      Analytics.logEvent(this, type.analyticsEvent, bundle);

      // The type's bit is ORed in so the prompt is not offered again; for example shown 0 with the
      // messages prompt becomes 4.
      int shown = Preferences.Option.INTERNAL_REVIEW_PROMPT_SHOWN.getInt();
      Preferences.Option.INTERNAL_REVIEW_PROMPT_SHOWN.set(shown | type.flag);

      super.onDismiss(dialog);
    }
  }
}
