/*
 * Shows a compact, top-anchored window after a missed call, fills it from the LiveData fields of
 * MissedCallViewModel, and lets the user call back, text, rename, report, block or allow the
 * number. Taps mostly add PendingAction values to the pendingActions set. processPendingActions
 * carries them out through the view model and logs analytics, either when finishWithActions runs
 * on close, call-back or save, or when callBlockedData emits true. onCreate inflates the layout,
 * binds the views and then runs onNewIntent, which loads the call info and sets the blocked flag
 * that picks the colors and labels. A background job does a community lookup and then a server
 * lookup, and applyLookupResult, reached through on_lookup_success, may re-run onNewIntent with
 * the intent marked as a community block list hit; native ads are tried from three ad units in a
 * chain.
 */
package com.zentatix.android.everycallcontrol.ui.activities.missedcall;

import unnamed.ReverseLookupRequest;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseCCAFragmentActivity;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.stat.Analytics;
import unnamed.BlockReason;
import unnamed.BlacklistEntry2;
import unnamed.BroadcastActions;
import unnamed.CallUtils;
import unnamed.CallerInfo;
import unnamed.NumberType;
import unnamed.BrowserUtils;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import unnamed.PendingAction;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.Hasher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The type parameter makes the base class's viewModel a MissedCallViewModel, and init supplies the
 * layout that onCreate inflates.
 */
public class MissedCallActivity extends BaseCCAFragmentActivity<MissedCallViewModel> {

    /**
     * The class name doubles as an intent category. onNewIntent treats it like CATEGORY_BLOCKED,
     * and applyLookupResult checks it so that an intent is marked as a community hit at most once.
     */
    public static final String categoryTag = MissedCallActivity.class.getName();
    /**
     * Static so the auto-dismiss TimerTask can reach it through getSuggestionDialog. It holds the
     * latest dialog from showBlockedDialog, and onDestroy dismisses and clears it.
     */
    public static AlertDialog suggestionDialog;
    /**
     * Share of the screen width used for both the window and the name suggestion layout. On a
     * 1080-pixel-wide screen, (int) (1080 * 0.97) = 1047 pixels.
     */
    public final double widthRatio = 0.97;
    /**
     * An EnumSet, so each action is queued at most once and processPendingActions runs them in
     * enum declaration order, not in the order they were added.
     */
    public final EnumSet<PendingAction> pendingActions = EnumSet.noneOf(PendingAction.class);
    /**
     * Name from the latest lookup result; empty or null means no name was found. It is passed
     * along with REPORT.
     */
    public String customName;
    public String fallbackName;
    /**
     * Epoch milliseconds of the call, set from timestampData. It stays 0 until the view model
     * emits, and updateTimeAgo measures elapsed time against it.
     */
    public long callTimeMillis = 0L;
    /**
     * List entries for the number, supplied by the view model. While either is set,
     * applyLookupResult leaves the shown names alone and skips community flagging.
     * confirmBlockListChange and toggleBlockState read their listType.
     */
    public BlacklistEntry2 blacklistEntry;
    public ContactLookup whitelistEntry;
    public CheckBox notSpamCheckBox;
    public RelativeLayout rootView;
    public LinearLayout communityNameLayout;
    public TextView nameText;
    public EditText nameEdit;
    public TextView timeText;
    public TextView locationText;
    public LocalBroadcastManager broadcastManager;
    public TextView blockAndReportText;
    public TextView numberText;
    public TextView privateTimeText;
    public TextView missedCallText;
    public TextView suspectedSpamText;
    public LinearLayout realTimeDisabledLayout;
    public TextView typeText;
    public TextView reasonText;
    public Spinner callerTypeSpinner;
    public NativeAd nativeAd;
    public TextView blockUnblockText;
    public FrameLayout nativeAdContainer;
    /**
     * Created while the activity is constructed on the main thread, so timeUpdater and the view
     * updates it makes run there.
     */
    public final Handler handler = new Handler();
    /**
     * Re-posts itself through updateTimeAgo once a minute between onResume and onPause.
     */
    public final Runnable timeUpdater = () -> updateTimeAgo();
    /**
     * Whether the call is shown as blocked. It selects the two text colors and the Block/Unblock
     * label, and toggleBlockState flips it.
     */
    public boolean blocked = false;
    /**
     * A single static Timer shared by every instance; its one background thread runs the dialog
     * auto-dismiss tasks.
     */
    public static final Timer timer = new Timer();
    /**
     * Auto-dismiss task for the current suggestion dialog. It is cancelled when replaced, when a
     * dialog button is pressed, and in onDestroy.
     */
    private TimerTask dismissTask;

    private void cancelDismissTask() {
        // With no dialog shown yet there is nothing to cancel. Cancelling a task that has already
        // run has no effect.
        if (dismissTask != null)
            dismissTask.cancel();
    }

    private void processPendingActions() {
        // Each queued action runs once. Several of them read view state (name field, spinner,
        // checkbox) at this moment rather than when they were queued.
        for (PendingAction pendingAction : pendingActions) {
            switch (pendingAction) {
                case CALL:
                    BrowserUtils.dial(this, viewModel.phoneNumber.toString());
                    break;
                case SAVE_TO_CONTACTS:
                    // Skips saving to contacts when contactData has already supplied an entry for
                    // the number.
                    if (whitelistEntry == null) {
                        BrowserUtils.addContact(this, viewModel.phoneNumber.toString(), fallbackName);
                    }
                    break;
                case REPORT:
                    // Sends the edited name, the looked-up customName and the spinner's label. If
                    // the user chose no type, the label is the hint at position 0.
                    viewModel.reportNumber(0, nameEdit.getText().toString(), true, this, customName, callerTypeSpinner.getSelectedItem().toString());
                    break;
                case BLOCK:
                case ALLOW:
                    // BLOCK and ALLOW share one call; the action itself tells saveBlockRule which
                    // rule to write, together with the existing entry and the shown name.
                    viewModel.saveBlockRule(blacklistEntry, nameText.getText().toString(), pendingAction);
                    break;
                case UNBLOCK_ALPHANUMERIC:
                case BLOCK_ALPHANUMERIC:
                    // Both actions of each pair make the same call with the checkbox's current
                    // state, so the final checkbox state decides the setting.
                    viewModel.setBlockNonNumericSenderId(notSpamCheckBox.isChecked());
                    break;
                case UNBLOCK_PRIVATE:
                case BLOCK_PRIVATE:
                    viewModel.setBlockPrivateCalls(notSpamCheckBox.isChecked());
                    break;
                case UNBLOCK_UNKNOWN:
                case BLOCK_UNKNOWN:
                    viewModel.setBlockUnknownCalls(notSpamCheckBox.isChecked());
                    break;
                case SEND_SMS:
                    viewModel.sendSms();
                    break;
                case PURCHASE:
                    viewModel.openMainActivity();
                    break;
                default:
                    break;
            }
            // One analytics event per action, logged after the action has run, keyed "Value" with
            // the action's getValue.
            Bundle params = new Bundle();
            params.putInt("Value", pendingAction.getValue());
            Analytics.logEvent(this, Analytics.Event.MISSED_CALL_OVERLAY_ACTION_TAKEN, params);
        }
        // Emptying the set means a later call does nothing. For example, finishWithActions after
        // callBlockedData has already triggered processing repeats no action.
        pendingActions.clear();
    }

    /**
     * Must run after onCreate has inflated rootView and before onNewIntent and
     * populateCallerTypes, which use notSpamCheckBox, reasonText and the spinner.
     */
    public final void initViews() {
        nameText = rootView.findViewById(R.id.txtName);
        // Needs rootView already set, because it looks up the suggestion layout inside it.
        updateSuggestionLayoutWidth();

        numberText = rootView.findViewById(R.id.txtNumber);
        blockAndReportText = rootView.findViewById(R.id.txtBlockAndReport);
        reasonText = rootView.findViewById(R.id.txtReason);
        missedCallText = rootView.findViewById(R.id.missed_call);
        timeText = rootView.findViewById(R.id.time);
        suspectedSpamText = rootView.findViewById(R.id.suspectedSpam);
        realTimeDisabledLayout = rootView.findViewById(R.id.realTimeDisabled);
        locationText = rootView.findViewById(R.id.txtLocation);
        typeText = rootView.findViewById(R.id.txtType);
        privateTimeText = rootView.findViewById(R.id.txtPrivateTime);
        callerTypeSpinner = rootView.findViewById(R.id.callerType);
        notSpamCheckBox = rootView.findViewById(R.id.isNotSpam);
        nameEdit = rootView.findViewById(R.id.etName);
        blockUnblockText = rootView.findViewById(R.id.block_unblock);

        // These use the activity's findViewById rather than rootView's. They resolve because
        // rootView is already the content view at this point.
        LinearLayout editLay = findViewById(R.id.layEdit);
        LinearLayout callbackLay = findViewById(R.id.layCallback);
        LinearLayout messageLay = findViewById(R.id.message);


        // Clicks are routed to the small on*Clicked methods below, so each handler can be changed
        // without touching the wiring.
        rootView.findViewById(R.id.realTimeDisabledEnable).setOnClickListener(this::onRealTimeEnableClicked);
        rootView.findViewById(R.id.imgClose).setOnClickListener(this::onCloseClicked);
        rootView.findViewById(R.id.btnSave).setOnClickListener(this::onSaveClicked);
        rootView.findViewById(R.id.txtBack).setOnClickListener(this::onBackClicked);
        callbackLay.setOnClickListener(this::onCallClicked);
        editLay.setOnClickListener(this::onEditClicked);
        rootView.findViewById(R.id.layBlocker).setOnClickListener(this::onBlockerClicked);
        notSpamCheckBox.setOnClickListener(this::onNotSpamChecked);
        messageLay.setOnClickListener(this::onMessageClicked);
    }

    public final void updateSuggestionLayoutWidth() {
        int layoutWidth = (int) (getResources().getDisplayMetrics().widthPixels * widthRatio);
        communityNameLayout = rootView.findViewById(R.id.community_name_suggestion_layout1);
        // The cast requires the suggestion layout's parent to be a LinearLayout; any other parent
        // type makes this throw ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) communityNameLayout.getLayoutParams();
        params.width = layoutWidth;
        communityNameLayout.setLayoutParams(params);
    }

    public final void onCallClicked(View v) {
        callAndFinish();
    }

    public final void onSaveClicked(View v) {
        submitNameSuggestion();
    }

    public final void onNotSpamChecked(View v) {
        // The spinner is rebuilt first because its reasons depend on the checkbox;
        // confirmBlockListChange may then ask whether to move the number to a list.
        populateCallerTypes();
        confirmBlockListChange();
    }

    public final void onMessageClicked(View v) {
        // On success the window closes through onBackPressed. If sendSms throws, a short toast
        // appears and the window stays open.
        try {
            viewModel.sendSms();
            onBackPressed();
        } catch (Exception e) {
            Toast.makeText(this, "Unable to send SMS", Toast.LENGTH_SHORT).show();
        }

    }

    public final void onRealTimeEnableClicked(View v) {
        enableRealTimeBlocking();
    }

    public final void onCloseClicked(View v) {
        finishWithActions();
    }

    public final void onBackClicked(View v) {
        restoreMissedLayout();
    }

    public final void onEditClicked(View v) {
        showEditLayout();
    }

    public final void onBlockerClicked(View v) {
        // Hides the premium community notice before the block state is flipped.
        rootView.findViewById(R.id.layCommunityPremium).setVisibility(View.GONE);
        toggleBlockState();
    }

    @Override
    public void init() {
        // layoutResId is the layout onCreate inflates into rootView.
        layoutResId = R.layout.activity_missed_call;
        viewModelClass = MissedCallViewModel.class;
    }

    @Override
    public void onViewModelReady() {
        // Observers are bound to this activity's lifecycle, so values reach the views only while
        // it is started.
        viewModel.blockListData.observe(this, this::setBlacklistEntry);
        viewModel.contactData.observe(this, this::setWhitelistEntry);
        // intentData replaces the activity's intent, which confirmBlockListChange and
        // applyLookupResult later read through getIntent.
        viewModel.intentData.observe(this, this::setIntent);
        viewModel.finishedData.observe(this, this::onFinishRequested);
        viewModel.actionTextData.observe(this, this::setBlockAndReportLabel);
        viewModel.titleData.observe(this, this::setMissedCallLabel);
        viewModel.nameData.observe(this, this::setEditedName);
        viewModel.displayNameData.observe(this, this::setDisplayName);
        viewModel.timestampData.observe(this, this::setCallTime);
        viewModel.iconData.observe(this, this::setSuggestionBackground);
        viewModel.numberTypeData.observe(this, this::bindCallerType);
        // A true suspectedSpamData shows the blocked state, and a true callBlockedData runs the
        // queued actions.
        viewModel.suspectedSpamData.observe(this, this::onBlockedChanged);
        viewModel.callBlockedData.observe(this, this::onReportRequested);
        viewModel.subtitleData.observe(this, this::setNumberText);
        viewModel.countryData.observe(this, this::setLocationText);
        viewModel.callerPairData.observe(this, this::onLookupPairChanged);
    }

    public final void setBlacklistEntry(BlacklistEntry2 entry) {
        blacklistEntry = entry;
    }

    public final void setWhitelistEntry(ContactLookup entry) {
        whitelistEntry = entry;
    }

    public final void setBlockAndReportLabel(String actionText) {
        blockAndReportText.setText(actionText);
    }

    public final void setMissedCallLabel(String title) {
        missedCallText.setText(title);
    }

    public final void setEditedName(String editableName) {
        nameEdit.setText(editableName);
    }

    public final void setDisplayName(String displayName) {
        nameText.setText(displayName);
    }

    public final void setCallTime(Long timestampMillis) {
        // Unboxes the Long, so timestampData must not emit null.
        callTimeMillis = timestampMillis;
    }

    public final void setSuggestionBackground(Drawable background) {
        // Same view as communityNameLayout, looked up through the activity instead of rootView.
        findViewById(R.id.community_name_suggestion_layout1).setBackground(background);
    }

    public final void setNumberText(String subtitle) {
        numberText.setText(subtitle);
    }

    public final void setLocationText(String country) {
        locationText.setText(getString(R.string.missed_call_location, country));
    }

    public final void bindCallerType(NumberType numberType) {
        // Only PRIVATE, ALPHANUMERIC and UNKNOWN change the view; other values leave it as it is.
        // A null value would throw in the switch.
        switch (numberType) {
            case PRIVATE:
                showPrivateCaller();
                break;
            case ALPHANUMERIC:
                // The label is read from nameText at call time, so it shows whatever display name
                // has been set by then.
                showAlphanumericCaller(nameText.getText().toString());
                break;
            case UNKNOWN:
                showUnknownCaller();
                break;
        }
    }

    public final void onBlockedChanged(Boolean isBlocked) {
        // Unboxes the Boolean; false leaves the view unchanged rather than clearing the blocked
        // state.
        if (isBlocked)
            showBlockedState();
    }

    public final void onReportRequested(Boolean shouldReport) {
        // Unboxes the Boolean; only true triggers processing.
        if (shouldReport)
            processPendingActions();
    }

    public final void onLookupPairChanged(Pair<TelephoneNumber, Integer> pair) {
        // first is the number and second the reason passed to the lookup worker.
        lookupCaller(pair.first, pair.second);
    }

    public final void onFinishRequested(Boolean shouldFinish) {
        // Finishes without running processPendingActions, so any queued actions are dropped.
        if (shouldFinish)
            finish();
    }

    public final void showMissedLayout() {
        // Switches to the private-caller header and hides the call-back and edit rows. A number
        // that cannot be called back or saved has no use for them.
        rootView.findViewById(R.id.missedLayTop).setVisibility(View.GONE);
        rootView.findViewById(R.id.privateLayTop).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.missed_lay).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layCallback).setVisibility(View.GONE);
        rootView.findViewById(R.id.layEdit).setVisibility(View.GONE);
        // Also hides the spam notice and the real-time-disabled row in this layout.
        if (suspectedSpamText != null) {
            realTimeDisabledLayout.setVisibility(View.GONE);
            suspectedSpamText.setVisibility(View.GONE);
        }
    }

    public final void showEditLayout() {
        // Swaps the main content for the edit header and bottom bar; restoreMissedLayout reverses
        // these steps.
        rootView.findViewById(R.id.missedLayTop).setVisibility(View.GONE);
        rootView.findViewById(R.id.editLayTop).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.missed_lay).setVisibility(View.GONE);
        LinearLayout missedEditBottomLay = rootView.findViewById(R.id.missedEditLayBottom);
        missedEditBottomLay.setVisibility(View.VISIBLE);
    }

    public final void updateTimeAgo() {
        // Removing first leaves exactly one pending repeat whether the call comes from onResume or
        // from the runnable itself.
        handler.removeCallbacks(timeUpdater);
        long currentTime = System.currentTimeMillis();
        // Example: 40000 ms after the call, 40000 < 60000 gives just_now. At 300000 ms the
        // abbreviated relative span at minute resolution is used. With callTimeMillis still 0 the
        // difference is huge, so it always takes the span branch.
        String time = currentTime - callTimeMillis < DateUtils.MINUTE_IN_MILLIS
                ? getString(R.string.just_now)
                : DateUtils.getRelativeTimeSpanString(callTimeMillis, currentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        timeText.setText(time);
        // The normal and private layouts each show their own copy of the time.
        privateTimeText.setText(time);
        handler.postDelayed(timeUpdater, DateUtils.MINUTE_IN_MILLIS);
    }

    public void finishWithActions() {
        // The usual exit: queued actions run before the window finishes.
        processPendingActions();
        finish();
    }

    public final void callAndFinish() {
        // Queues CALL, which processPendingActions then dials along with any other queued actions.
        PendingAction.CALL.perform(this);
        finishWithActions();
    }

    private void submitNameSuggestion() {
        PendingAction.REPORT.perform(this);
        // An empty edit field is filled with the shown name first. REPORT reads nameEdit only when
        // finishWithActions processes it below, so the report carries this name.
        if (TextUtils.isEmpty(nameEdit.getText().toString()))
            nameEdit.setText(nameText.getText().toString());
        Toast.makeText(this, R.string.suggestion_name_thanks_changed_name, Toast.LENGTH_LONG).show();
        finishWithActions();

    }

    public final void enableRealTimeBlocking() {
        // Hides the prompt row at once and confirms with a long toast.
        realTimeDisabledLayout.setVisibility(View.GONE);
        viewModel.enableRealtimeBlocking();
        Toast.makeText(this, R.string.realtime_blocking_enabled, Toast.LENGTH_LONG).show();
    }

    public final void showFullProtectButton() {
        // Resets blocked to false. onNewIntent, which calls this for non-premium users, then
        // assigns blocked from viewModel.isBlocked anyway.
        blocked = false;
        LinearLayout layout = rootView.findViewById(R.id.flFullProtect);
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(this::openMainActivity);
    }

    public final void lookupCaller(TelephoneNumber phoneNumber, final int reason) {
        // No lookup for null, empty or private numbers.
        if (phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.isPrivate())
            return;
        // Runs a community lookup and then a server lookup. Each result goes to worker.finish, so
        // a successful run can deliver two results, with the server one last.
        final BackgroundJob job = new BackgroundJob() {
            public void run(BackgroundWorker worker, Intent intent, TelephoneNumber number, Integer source) {
                /* community lookup */
                ReverseLookupRequest lookup = new ReverseLookupRequest();
                lookup.addNumber(number, true);
                try {
                    lookup = Protocol.send(lookup);
                } catch (Protocol.APIException e) {
                    // A failed community lookup gives no result; the server lookup below still runs.
                    lookup = null;
                }
                if (lookup != null) {
                    // Only one number was added, so the first value is taken. An empty result map
                    // still reports a CallerInfo built from Result.empty().
                    ReverseLookupRequest.Result[] entryArray = lookup.results.values().toArray(new ReverseLookupRequest.Result[lookup.results.size()]);
                    ReverseLookupRequest.Result entry = entryArray.length > 0 ? entryArray[0] : ReverseLookupRequest.Result.empty();
                    CallerInfo info = new CallerInfo(entry);
                    worker.finish(intent, number, info, source);
                }

                /* server side lookup */
                LookupPackage record = new LookupPackage();
                record.addNumber(number, false);
                // The server request is sent with cacheEnabled off.
                record.cacheEnabled = false;
                try {
                    record = Protocol.send(record);
                    LookupPackage.Result[] entryArray = record.results.values().toArray(new LookupPackage.Result[record.results.size()]);
                    LookupPackage.Result entry = entryArray.length > 0 ? entryArray[0] : LookupPackage.Result.empty();
                    CallerInfo lookupInfo = new CallerInfo(entry);
                    worker.finish(intent, number, lookupInfo, source);
                } catch (Protocol.APIException e) {
                    // The worker's fail is given the API error, or the error wrapped with status
                    // 500 for any other Throwable, so it always receives an APIException.
                    worker.fail(intent, e);
                } catch (Throwable e) {
                    worker.fail(intent, new Protocol.APIException(e.getMessage(), 500));
                }
            }
        };
        // The worker is started under the name "lookup" with the number and reason; run receives
        // its number and source from the worker.
        BackgroundWorker.start("lookup", this, job, phoneNumber, reason);
    }


    public final void showPrivateCaller() {
        // Shows a fixed private label instead of a number, then switches to the private layout.
        typeText.setText(R.string.private_);
        showMissedLayout();
    }

    public final void showUnknownCaller() {
        typeText.setText(R.string.unknown);
        showMissedLayout();
    }


    public final void showAlphanumericCaller(String num) {
        // The sender ID itself becomes the type label, and the message row switches to the
        // non-numeric text.
        typeText.setText(num);
        showMissedLayout();
        TextView txtMsgTxt = rootView.findViewById(R.id.txtMsg_);
        txtMsgTxt.setText(R.string.mo_non_numeric);
    }

    public final void showBlockedState() {
        // Shows the spam notice and the real-time-disabled prompt, and has the view model switch
        // to the blocked overlay icon.
        if (suspectedSpamText != null) {
            realTimeDisabledLayout.setVisibility(View.VISIBLE);
            suspectedSpamText.setVisibility(View.VISIBLE);
        }
        viewModel.setOverlayIcon(R.drawable.ic_missed_blocked_overlay_bg);
    }


    public void on_lookup_success(TelephoneNumber phoneNumber, CallerInfo info, Integer labelSource) {
        // Posting to the main looper with a 1 ms delay moves the view updates onto the main
        // thread, whatever thread delivered the result.
        new Handler(Looper.getMainLooper()).postDelayed(() -> applyLookupResult(labelSource, info, phoneNumber), 1);
    }


    public final void applyLookupResult(Integer labelSource, CallerInfo info, TelephoneNumber phoneNumber) {
        // Results whose label source is the ATTORNEY reason change nothing at all.
        if (labelSource != PhoneNumberFilter.Reason.ATTORNEY.ordinal()) {
            customName = info.name;
            // Names are replaced only when the number is on neither list. An empty name falls back
            // to the number in the title and leaves the edit field empty.
            if (whitelistEntry == null && blacklistEntry == null) {
                nameText.setText(TextUtils.isEmpty(customName) ? phoneNumber.getNumber() : customName);
                nameEdit.setText(TextUtils.isEmpty(customName) ? "" : customName);
            }

            boolean nameIsNumber = TextUtils.equals(customName, phoneNumber.getNumber());

            // Example: a known number with a non-empty name different from the number shows the
            // number as subtitle. A known number without a name shows the type label in
            // parentheses. An unknown number shows an empty subtitle.
            boolean condition = phoneNumber.isKnown() && !nameIsNumber && !(TextUtils.isEmpty(customName));

            numberText.setText(condition ? phoneNumber.getNumber() : (phoneNumber.isKnown() ? "(" + getString(phoneNumber.getTypeLabelRes()) + ")" : ""));
            // missed_call_location is used only when the number is unknown; every other case uses
            // missed_call_location_.
            locationText.setText(getString((!condition && !phoneNumber.isKnown()) ? R.string.missed_call_location : R.string.missed_call_location_, info.location));
            // Community flagging needs call control and the community list enabled, a spam
            // category, and no list entry for the number.
            if (Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean()
                    && Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean()
                    && CallUtils.isCommunitySpam(info.categoryId)
                    && blacklistEntry == null
                    && whitelistEntry == null) {
                Intent intent = getIntent();

                // reportCount must be positive. Neither the service's blocked category nor
                // categoryTag may be present yet; because the server result arrives after the
                // community one, this check keeps the intent from being marked twice.
                if (info.reportCount > 0
                        && !intent.hasCategory(CCAService.CATEGORY_BLOCKED)
                        && !intent.hasCategory(categoryTag)) {
                    // Marks the intent as a community block list hit and re-applies it
                    intent.addCategory(categoryTag);
                    intent.putExtra(CCAService.EXTRA_LABEL, PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST.ordinal());
                    // A category id of 0 is not added as an extra.
                    if (info.categoryId != 0) {
                        intent.putExtra(CCAService.EXTRA_CATEGORY_ID, info.categoryId);
                    }
                    // Re-runs call info loading and the blocked check with the marked intent.
                    onNewIntent(intent);
                }
            }
        }
    }

    public final void openMainActivity(View view) {
        // Opens the main screen in a new task with the purchases category, then finishes without
        // processing queued actions.
        final Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.addCategory(CCAService.CATEGORY_PURCHASES);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Builds and shows natively templated ad.
     */
    public final void loadNativeAd() {
        // First of three ad loads. On failure loadSecondaryAd tries the second unit, whose failure
        // tries loadContainerAd. Each success shows its ad in the same TemplateView.
        new AdLoader.Builder(this, "YOUR_MISSED_CALL_AD_UNIT_ID")
                .forNativeAd(ad -> {/* callback method*/
                    displayMissedCallAd(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // The static bridge passes the outer activity, because inside the listener
                        // this refers to the AdListener.
                        loadSecondaryAd(MissedCallActivity.this);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public final void loadContainerAd() {
        new AdLoader.Builder(this, "YOUR_FALLBACK_AD_UNIT_ID")
                .forNativeAd(ad -> {/* callback method*/
                    displayBlockedAd(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Last unit in the chain: a failure here hides the ad container.
                        getNativeAdContainers(MissedCallActivity.this).setVisibility(View.GONE);

                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public final void showBlockedDialog() {


        // This local shadows the blocked field: the dialog text depends only on whether BLOCK is
        // queued.
        boolean blocked = pendingActions.contains(PendingAction.BLOCK);

        AlertDialog.Builder builder = DialogUtils.createBuilder(this)
                .setTitle(blocked ? R.string.suggestion_name_blocked_dialog_title : R.string.suggestion_name_notblocked_dialog_title)
                .setMessage(getString(R.string.suggestion_name_blocked_dialog_message,
                        numberText.getText().toString(),
                        getString(blocked ? R.string.suggestion_name_blocked_dialog_will_word : R.string.suggestion_name_blocked_dialog_wont_word)))
                .setNeutralButton(R.string.suggestion_name_blocked_dialog_undo_btn, (d, w) -> {
                    // Undo removes what the toggle queued: BLOCK and REPORT when blocking, ALLOW
                    // when allowing.
                    cancelDismissTask();
                    if (blocked) {
                        pendingActions.remove(PendingAction.BLOCK);
                        pendingActions.remove(PendingAction.REPORT);
                    } else {
                        pendingActions.remove(PendingAction.ALLOW);
                    }
                })
                .setPositiveButton(R.string.suggestion_name_blocked_dialog_gotit_btn, (d, w) -> cancelDismissTask())
                .setCancelable(true);


        suggestionDialog = builder.create();
        // If the builder yields no dialog, nothing is shown and no dismiss task is scheduled.
        if (suggestionDialog == null) return;
        suggestionDialog.show();


        // The shared static Timer dismisses the dialog after 5000 ms. If it rejects the task,
        // the dialog is dismissed at once.
        try {
            // Timer, so that the alert dialog is dismissed after 5 seconds.
            cancelDismissTask();
            // Runs on the Timer's thread and dismisses whichever dialog the static field holds
            // when it fires.
            dismissTask = new TimerTask() {
                public void run() {
                    getSuggestionDialog().dismiss();
                }
            };
            timer.schedule(dismissTask, 5000);
        } catch (Throwable t) {
            suggestionDialog.dismiss();
        }
    }

    public final void displayBlockedAd(NativeAd ad) {
        // You must call destroy on old ads when you are done with them,
        // otherwise you will have a memory leak.
        if (nativeAd != null) {
            // displayBlockedAd, displayMissedCallAd and displaySecondaryAd all release the
            // previous ad before keeping the new one, so only one ad is held at a time.
            nativeAd.destroy();
        }
        nativeAd = ad;
        // Default template styles; the ad fills the TemplateView inside nativeAdContainer, which
        // is then made visible.
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        TemplateView template = nativeAdContainer.findViewById(R.id.native_ad_layout);
        template.setStyles(styles);
        template.setNativeAd(ad);
        nativeAdContainer.setVisibility(View.VISIBLE);

    }

    /*----------------------- Broadcast Receiver -------------------------- */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Only FINISH_ACTION closes the window, and queued actions are not run. It is
            // registered in onResume and unregistered in onPause, so it acts only while the window
            // is resumed.
            if (Objects.equals(intent.getAction(), BroadcastActions.FINISH_ACTION)) {
                finish();
            }
        }
    };

    public static FrameLayout getNativeAdContainers(MissedCallActivity activity) {
        // Lets the anonymous listener in loadContainerAd reach the container through the outer
        // activity.
        return activity.nativeAdContainer;
    }

    public final void displayMissedCallAd(NativeAd ad) {
        // You must call destroy on old ads when you are done with them,
        // otherwise you will have a memory leak.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        TemplateView template = nativeAdContainer.findViewById(R.id.native_ad_layout);
        template.setStyles(styles);
        template.setNativeAd(ad);
        nativeAdContainer.setVisibility(View.VISIBLE);

    }

    public final void displaySecondaryAd(NativeAd ad) {
        // You must call destroy on old ads when you are done with them,
        // otherwise you will have a memory leak.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        TemplateView template = nativeAdContainer.findViewById(R.id.native_ad_layout);
        template.setStyles(styles);
        template.setNativeAd(ad);
        nativeAdContainer.setVisibility(View.VISIBLE);

    }

    public static void loadSecondaryAd(MissedCallActivity activity) {
        // Static bridge used by the failure listener in loadNativeAd.
        activity.loadSecondaryAdIntoContainer();
    }

    public final void loadSecondaryAdIntoContainer() {
        new AdLoader.Builder(this, "YOUR_SECONDARY_AD_UNIT_ID")
                .forNativeAd(ad -> {/* callback method*/
                    displaySecondaryAd(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        loadFallbackAd(MissedCallActivity.this);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public static void loadFallbackAd(MissedCallActivity activity) {
        // Static bridge used by the failure listener in loadSecondaryAdIntoContainer.
        activity.loadContainerAd();
    }

    public static Timer getTimer() {
        return timer;
    }

    public static AlertDialog getSuggestionDialog() {
        // May return null once onDestroy has cleared the dialog.
        return suggestionDialog;
    }

    /*----------------------- onCreate & onResume -------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the desired width to the rootView layout parameters...
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: with widthPixels 1080, the width is 1047.
        final int desired_width = (int) (metrics.widthPixels * widthRatio);
        // 16 dp converted to pixels with rounding: at density 2.75, (int) (44 + 0.5) = 44.
        final int pixels_from_top = (int) (16 * metrics.density + 0.5f);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is anchored to the top center, pushed down by that offset.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = pixels_from_top;
        // Inflated with the DialogActivity theme and no parent, so the window parameters given to
        // setContentView supply the layout.
        rootView = (RelativeLayout) LayoutInflater.from(new ContextThemeWrapper(this, R.style.DialogActivity)).inflate(layoutResId, null);
        setContentView(rootView, params);
        // Fixes the window width after the content is set, with the height wrapping the content.
        getWindow().setLayout(desired_width, WindowManager.LayoutParams.WRAP_CONTENT);
        rootView.invalidate();
        // A transparent window background leaves only rootView's own drawn background visible.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Found before any ad can load, because every display method writes into this container.
        nativeAdContainer = findViewById(R.id.native_ad_container);
        initViews();
        populateCallerTypes();
        // Runs the launch intent through onNewIntent so that blocked is set before the colors
        // below are chosen.
        onNewIntent(getIntent());

        // The first color marks the blocked state and the second the unblocked one;
        // toggleBlockState uses the same pair.
        int color = blocked ? Color.parseColor("#FF8B97") : Color.parseColor("#9FC4EF");

        missedCallText.setTextColor(color);
        timeText.setTextColor(color);
        numberText.setTextColor(color);
        reasonText.setTextColor(color);
        locationText.setTextColor(color);
        suspectedSpamText.setTextColor(color);
        blockUnblockText.setText(blocked
                ? "Unblock" : "Block");
        // Ads load only when AppContext reports them enabled.
        if (AppContext.isAdsEnabled())
            this.loadNativeAd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed to BackgroundWorker along with its request and result codes.
        BackgroundWorker.handleActivityResult(this, requestCode, resultCode, data);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        // The dismiss task is stopped first, so it cannot fire against a dialog that is being torn
        // down.
        cancelDismissTask();

        if (suggestionDialog != null) {
            suggestionDialog.dismiss();
            // The static reference is cleared so that later instances do not see this one's
            // dialog.
            suggestionDialog = null;
        }

        if (nativeAd != null) {
            // Releases the last native ad this window held.
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The view model receives reasonText directly, alongside the intent.
        viewModel.loadCallInfo(intent, reasonText);

        // Any of the three signals marks the call as blocked. The checkbox label is chosen from
        // this intent-based value, before blocked is replaced by viewModel.isBlocked at the end of
        // this method.
        blocked = intent.hasCategory(CCAService.CATEGORY_BLOCKED)
                || intent.hasCategory(categoryTag)
                || viewModel.getCallerFromIntent(intent) != null;
        notSpamCheckBox.setText(blocked ? R.string.mark_not_spam : R.string.mark_spam);
        boolean premium = viewModel.isPremiumOrTrialEnabled();
        // Users without premium or trial always see the full-protection button.
        if (!premium) {
            showFullProtectButton();
        }
        PhoneNumberFilter.Reason labelSource= viewModel.getReasonFromIntent(intent);
        // The premium community notice appears only to non-premium users whose call was labelled
        // COMMUNITY_BLACKLIST.
        rootView.findViewById(R.id.layCommunityPremium).setVisibility((premium || labelSource != PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST) ? View.GONE : View.VISIBLE);
        blocked = viewModel.isBlocked;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the minute updates and the finish receiver while paused; onResume starts both
        // again.
        if (handler != null)
            handler.removeCallbacks(timeUpdater);
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(finishReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration is repeated on every resume to match the unregister in onPause, and
        // updateTimeAgo refreshes the time immediately.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.FINISH_ACTION);
        broadcastManager.registerReceiver(finishReceiver, intentFilter);
        updateTimeAgo();
    }

    /**
     * ----------------- Dialog-----------------
     **/

    public final void onBlockConfirmed(DialogInterface di, int w) {
        // Both actions are removed first, so at most one of ALLOW and BLOCK is queued afterwards.
        pendingActions.remove(PendingAction.BLOCK);
        pendingActions.remove(PendingAction.ALLOW);
        boolean isNotSpam = notSpamCheckBox.isChecked();
        PendingAction action = isNotSpam
                ? PendingAction.ALLOW
                : PendingAction.BLOCK;

        action.perform(this);
    }

    public void confirmBlockListChange() {
        // Returns early when an existing entry already matches the choice, when the choice matches
        // how the intent was blocked, or when the target list is disabled. Example: with the box
        // checked and a blocked intent, blocked is false and wasBlocked true, so the allow-list
        // dialog is shown if that list is enabled.
        boolean isNotSpam = notSpamCheckBox.isChecked();
        boolean blocked = !isNotSpam;
        // && binds tighter than ||, so each side pairs one checkbox state with one list type.
        if (blacklistEntry != null && (!isNotSpam && blacklistEntry.listType == Constants.PermissionType.BLACK_LIST || isNotSpam && blacklistEntry.listType == Constants.PermissionType.WHITE_LIST))
            return;
        if (whitelistEntry != null && (!isNotSpam && whitelistEntry.listType == Constants.PermissionType.BLACK_LIST || isNotSpam && whitelistEntry.listType == Constants.PermissionType.WHITE_LIST))
            return;

        final Intent intent = getIntent();
        boolean wasBlocked = intent.hasCategory(CCAService.CATEGORY_BLOCKED);
        if (blocked == wasBlocked)
            return;
        if (!isNotSpam && !Preferences.isListEnabled(Constants.PermissionType.BLACK_LIST))
            return;
        if (isNotSpam && !Preferences.isListEnabled(Constants.PermissionType.WHITE_LIST))
            return;
        AlertDialog.Builder builder = DialogUtils.createBuilder(this)
                .setTitle(isNotSpam ? R.string.to_whitelist_title : R.string.to_blacklist_title)
                .setMessage(getString(isNotSpam ? R.string.towhitelist_dialog_msg : R.string.toblocklist_dialog_msg, numberText.getText().toString()))
                .setNegativeButton(R.string.no_btn, null)
                .setPositiveButton(R.string.yes_btn, this::onBlockConfirmed)
                .setCancelable(true);


        // Only the Yes button acts, through onBlockConfirmed; No and cancel leave the queued
        // actions unchanged.
        final Dialog dialog = builder.create();
        dialog.show();
    }


    public final void toggleBlockState() {
        // toBlock stays true unless either entry is already on the block list. It decides below
        // between showing the dialog and showing only a toast.
        boolean toBlock = blacklistEntry == null || blacklistEntry.listType != Constants.PermissionType.BLACK_LIST;
        toBlock = toBlock && (whitelistEntry == null || whitelistEntry.listType != Constants.PermissionType.BLACK_LIST);
        realTimeDisabledLayout.setVisibility(View.GONE);
        suspectedSpamText.setVisibility(View.GONE);
        // The current flag picks the direction: not blocked queues BLOCK and REPORT and switches
        // to the blocked colors and labels.
        if (!blocked) {/* If we want to block! */
            blocked = true;
            PendingAction.BLOCK.perform(this);
            PendingAction.REPORT.perform(this);
            viewModel.setOverlayIcon(R.drawable.ic_missed_blocked_overlay_bg);
            reasonText.setVisibility(View.VISIBLE);
            blockAndReportText.setText(R.string.unblock);
            missedCallText.setTextColor(Color.parseColor("#FF8B97"));
            timeText.setTextColor(Color.parseColor("#FF8B97"));
            numberText.setTextColor(Color.parseColor("#FF8B97"));
            reasonText.setTextColor(Color.parseColor("#FF8B97"));
            locationText.setTextColor(Color.parseColor("#FF8B97"));
            suspectedSpamText.setTextColor(Color.parseColor("#FF8B97"));
            reasonText.setText(getString(R.string.personal_block_list));
            blockUnblockText.setText("Unblock");
        } else {
            blocked = false;
            // Unblocking removes REPORT so no report is sent, then queues ALLOW.
            pendingActions.remove(PendingAction.REPORT);
            PendingAction.ALLOW.perform(this);

            reasonText.setVisibility(View.VISIBLE);
            viewModel.setOverlayIcon(R.drawable.ic_missed_overlay_bg);
            missedCallText.setTextColor(Color.parseColor("#9FC4EF"));
            timeText.setTextColor(Color.parseColor("#9FC4EF"));
            numberText.setTextColor(Color.parseColor("#9FC4EF"));
            reasonText.setTextColor(Color.parseColor("#9FC4EF"));
            locationText.setTextColor(Color.parseColor("#9FC4EF"));
            suspectedSpamText.setTextColor(Color.parseColor("#9FC4EF"));
            blockAndReportText.setText(R.string.block_and_report);
            reasonText.setText(getString(R.string.allow_list));
            blockUnblockText.setText("Block");
        }

        if (toBlock) {
            showBlockedDialog();
        } else {
            // With a block list entry present the dialog is skipped, and only an unblock shows the
            // toast.
            if (!blocked) {
                Toast.makeText(this, R.string.quickreport_sent_success_message, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * -----------------Stuff for the edit layout-----------------
     */
    public final void restoreMissedLayout() {
        // Undoes showEditLayout, bringing back the main header and content and hiding the edit
        // bar.
        rootView.findViewById(R.id.missedLayTop).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.editLayTop).setVisibility(View.GONE);
        rootView.findViewById(R.id.missed_lay).setVisibility(View.VISIBLE);
        LinearLayout missedEditBottomLay = rootView.findViewById(R.id.missedEditLayBottom);
        missedEditBottomLay.setVisibility(View.GONE);

    }

    public void populateCallerTypes() {
        // The argument is true when the box is unchecked, so the listed reasons follow the spam or
        // not-spam choice.
        SparseArray<BlockReason> reasons = Preferences.getBlockReasons(notSpamCheckBox.isChecked() == false);
        ArrayAdapter<String> callerAdapter = new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line, R.id.txtType, new ArrayList<String>());
        String hint = this.getResources().getString(R.string.choose_caller_type);
        // The hint sits at position 0, so the real reasons start at position 1.
        callerAdapter.add(hint);
        // The SparseArray is turned into an array by Hasher.toArray, and each reason's label is
        // added after the hint.
        for (BlockReason value : Hasher.toArray(reasons, BlockReason.class)) {
            callerAdapter.add(value.label);

        }
        callerTypeSpinner.setAdapter(callerAdapter);
        // Every rebuild resets the selection to the hint, which drops any earlier choice; REPORT
        // then sends the hint label unless the user picks again.
        callerTypeSpinner.setSelection(0);
    }


}
