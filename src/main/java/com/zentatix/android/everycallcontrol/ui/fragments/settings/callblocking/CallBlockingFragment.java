/*
 * Shows the call-blocking settings rows supplied by a BlockingViewModel and writes each toggle
 * straight into stored Preferences options. onItemsLoaded gives the adapter a callback that sends
 * every toggle to onItemToggled, which branches on the row's CallBlockType. Some branches save at
 * once; others open a dialog whose callbacks either save the option or set it back to false and
 * update the row. While resumed, the fragment listens for server sync completion and rebuilds the
 * first two rows from the premium and community flags. Country names for the international-calls
 * picker are built once in onCreate, and the dialog field keeps the dialer-role dialog so that
 * onPause can close it.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.callblocking;

import com.seltavio.cca.core.configuration.Preferences;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseSettingFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.blockbynames.BlockByNamesFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences.Option;
import unnamed.BlockType;
import unnamed.BlockingRefresher;
import unnamed.BlockingViewModel;
import unnamed.CallBlockType;
import unnamed.CallDataHelper;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.PurchaseDialog;
import unnamed.SettingItem;
import com.seltavio.cca.core.observer.NotificationManager.Event;
import com.seltavio.cca.core.observer.NotificationManager.EventListener;
import com.seltavio.cca.core.observer.NotificationManager;

public class CallBlockingFragment extends BaseSettingFragment<BlockingViewModel> implements EventListener {

    /**
     * Only showDialerDialog stores a dialog here; the location and real-time dialogs are not kept,
     * so onPause dismisses only the dialer dialog.
     */
    public AlertDialog dialog;
    /**
     * onEvent treats adapter position 0 as the community blacklist row without checking its type.
     * Position 1 is first checked against REALTIME_CALLBLOCKING. onCommunityConfirmed also writes
     * to row 0 directly.
     */
    public final int firstItemIndex = 0;
    public final int secondItemIndex = 1;
    /**
     * One instance is reused by both the community and real-time premium checks.
     */
    public final DialogFragment purchaseDialog = new PurchaseDialog();

    //##<Dialog: International Calls>
    public final String[] countryCodes = Locale.getISOCountries();
    /**
     * Display names are sorted alphabetically, so their indices no longer match countryCodes;
     * onCountrySelected maps a picked name back to its code by comparing names.
     */
    public final ArrayList<String> countryNames = new ArrayList<>();
    /**
     * Stays -1 until loadCountryNames finds a display name equal to the saved country's name.
     */
    public int selectedCountryIndex =-1;
    //##</Dialog: International Calls>

    @Override
    public void initViews() {
        setLayoutResId(R.layout.call_blocking_fragment);
        setViewModelClass(BlockingViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        // This fragment is the lifecycle owner, and each emitted list replaces the adapter's items
        // and rebinds the toggle callback.
        getViewModel().items.observe(this, this::onItemsLoaded);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getScreenTitle(), this::onBackClicked);
    }

    @Override
    public void onEvent(Event type, Class<?> sender, Object args) {
        // The rows are rebuilt from stored options. The community row needs premium and community
        // blacklist both on; the real-time row also needs real-time on. Example: premium=true,
        // community=true, realtime=false gives row 0 checked and row 1 unchecked. Each row type's
        // enabled flag mirrors its checked state.
        if(type == Event.SERVER_SYNC_MAIN_DATA_COMPLETE){
            SettingItem item = adapter.getItem(firstItemIndex);
            boolean checked = Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() &&
                    Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean();
            item.setChecked(checked);
            item.getType().setEnabled(checked);
            SettingItem rtItem = adapter.getItem(secondItemIndex);
            if(rtItem.getType() == CallBlockType.REALTIME_CALLBLOCKING){
                checked = Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() &&
                        Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean() &&
                        Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean();
                rtItem.setChecked(checked);
                rtItem.getType().setEnabled(checked);
            }
            // The refresh is posted to the main looper, so the adapter update runs on the UI
            // thread whichever thread delivers the event.
            new Handler(Looper.getMainLooper()).post(this::refreshAdapter);
        }
    }

    public String getScreenTitle() {
        return getResources().getString(R.string.call_blocking);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and needs only Locale and stored options, so the country list
        // is filled before any base-class setup.
        loadCountryNames();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register call in onResume, so sync events reach this fragment only
        // while it is resumed.
        NotificationManager.unregister(this);
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row so it shows option values that may have changed while the fragment was
        // paused.
        adapter.notifyDataSetChanged();
        NotificationManager.register(this, EnumSet.of(Event.SERVER_SYNC_MAIN_DATA_COMPLETE, Event.RESTORE_PURCHASE_COMPLETE));
    }

    //##########################################//
    //  ListView UI Callbacks
    //##########################################//

    private void onBackClicked(View v){
        this.activity.onBackPressed();
    }

    public final void refreshAdapter(){
        adapter.notifyDataSetChanged();
    }

    public final void onItemToggled(final List<SettingItem> items, Object from, Object to){
        // The adapter passes the row position as `to` and the new checked state as `from`. Most
        // branches save the option first and then set the row from the value read back, so the row
        // shows what was actually stored.
        int position = (int)to;
        SettingItem item = items.get(position);
        BlockType type = item.getType();

        if (type == CallBlockType.COMMUNITY_IQ) {
            // Check if ECC subscription is active
            if(!Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Option.IS_TRIAL_ENABLED.getBoolean() && (Boolean) from){
                // When enabling without premium or trial, the purchase dialog opens and nothing is
                // saved; this method does not reset the row.
                purchaseDialog.show(getFragmentManager(), "purchase_dlg");
                return;
            }
            Option.GENERAL_USE_COMMUNITY_BLACKLIST.set((boolean) from);
            setItemChecked(Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean(), position, items);
            if(!DialogUtils.checkFeature(((MainActivity)activity), "COMMUNITY_BLACKLIST")){
                // Requires confirmation
                setItemChecked(Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean(), position, items);
            }
            // Disable real-time call-blocking
            if(!Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean()){
                // Real-time blocking depends on the community blacklist, so turning community off
                // also clears real-time. The option is cleared in every case, but row 1 is updated
                // and blocking refreshed only if row 1 is the real-time row.
                Option.GENERAL_USE_REALTIME_CALLBLOCKING.set(false);
                if(items.get(secondItemIndex).getType() == CallBlockType.REALTIME_CALLBLOCKING) {
                    setItemChecked(Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean(), secondItemIndex, items);
                    BlockingRefresher.refresh();
                }
            }
            return;
        }

        if(type == CallBlockType.SPOOFED_SIMILAR_NUMBER){
            // A Handler built without a looper posts to the current thread's looper, so the
            // six-digit block logic runs after this toggle callback returns.
            new Handler().post(()-> applySimilarNumberToggle(items, to, from));
            return;
        }

        //##<Private Calls>
        if (type == CallBlockType.PRIVATE_CALLS) {
            // Each simple option below follows the same pattern: store the new state, then set the
            // row from the stored value.
            Option.BLOCKING_PRIVATE_CALLS.set((boolean) from);
            setItemChecked(Option.BLOCKING_PRIVATE_CALLS.getBoolean(), position, items);
        }
        //##</Private Calls>

        //##<Unknown Calls>
        else if (type == CallBlockType.UNKNOWN_CALLS) {
            Option.BLOCKING_UNKNOWN_CALLS.set((boolean) from);
            setItemChecked(Option.BLOCKING_UNKNOWN_CALLS.getBoolean(), position, items);
        }
        //##</Unknown Calls>

        //##<Fake Caller ID>
        else if (type == CallBlockType.FAKE_CALLER_ID) {
            Option.BLOCKING_FAKE_CALLER_ID.set((boolean) from);
            setItemChecked(Option.BLOCKING_FAKE_CALLER_ID.getBoolean(), position, items);
        }
        //##</Fake Caller ID>

        //##<Non Numeric SenderID>
        else if (type == CallBlockType.NON_NUMERIC) {
            Option.BLOCKING_NON_NUMERIC_SENDER_ID.set((boolean) from);
            setItemChecked(Option.BLOCKING_NON_NUMERIC_SENDER_ID.getBoolean(), position, items);
        }
        //##</Non Numeric SenderID>

        //##<Emailed Text Message>
        else if (type == CallBlockType.EMAILED_TXT_MSG) {
            Option.BLOCKING_EMAILED_TEXT_MESSAGE.set((boolean) from);
            setItemChecked(Option.BLOCKING_EMAILED_TEXT_MESSAGE.getBoolean(), position, items);
        }
        //##</Emailed Text Message>

        //##<Toll Free Numbers>
        else if (type == CallBlockType.TOLL_FREE_NUMBERS) {
            Option.BLOCKING_TOLL_FREE_NUMBERS.set((boolean) from);
            setItemChecked(Option.BLOCKING_TOLL_FREE_NUMBERS.getBoolean(), position, items);
        }
        //##</Toll Free Numbers>

        //##<International>
        else if(type == CallBlockType.INTERNATIONAL_NUMBERS) {
            // Stop process if disabling
            if (!((boolean) from)) {
                // Switching off needs no dialog: the option is cleared, the row is unchecked, and
                // the method returns.
                Option.BLOCKING_INTERNATIONAL_NUMBERS.set(false);
                setItemChecked(false, position, items);
                return;
            }
            // Check to see if we have a set value
            if (!Option.BLOCKING_INTERNATIONAL_NUMBERS.getBoolean()) {
                // The option is set to true before the dialog opens. Continue keeps it and records
                // a country, while both cancel paths set it back to false. If the option was
                // already on, this branch changes nothing.
                Option.BLOCKING_INTERNATIONAL_NUMBERS.set((boolean) from);
                showLocationDialog(position, items);
            }
        }
        //##</International>

        //##<RealTime>
        else if(type == CallBlockType.REALTIME_CALLBLOCKING) {
            // Check if Premium subscription is active
            if(!Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Option.IS_TRIAL_ENABLED.getBoolean() && (Boolean) from){
                purchaseDialog.show(getFragmentManager(), "purchase_dlg");
                return;
            }
            // Check Community ID is enabled
            if((Boolean)from && !Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean()){
                // Enabling real-time while the community blacklist is off asks for confirmation
                // first; Continue turns both options on.
                showRealtimeConfirmDialog(position, items);
            }
            else {
                // In every other case the new state is stored directly and blocking is refreshed
                // before the row is updated.
                Option.GENERAL_USE_REALTIME_CALLBLOCKING.set((boolean) from);
                BlockingRefresher.refresh();
                setItemChecked(Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean(), position, items);
            }
        }
        //##</RealTime>
        else if(type == CallBlockType.BLOCK_BY_CARRIER_NAME){
            // Because of how && and || combine, this is true exactly when isSpamDefault() is true;
            // the default-dialer check does not change the result.
            boolean isScreening = AppContext.isDefaultDialer() && AppContext.isSpamDefault() || AppContext.isSpamDefault();
            if(isScreening){
                ((MainActivity)activity).showFragment(this, BlockByNamesFragment.class, null,true, true, true);
            }
            else {
                showDialerDialog();
            }
        }
    }

    public final void onItemsLoaded(final List<SettingItem> items) {
        // The lambda captures this exact list, so onItemToggled indexes the same items the adapter
        // was given.
        adapter.setItems(items, (o1, o2) -> onItemToggled(items, o1, o2));
    }

    public final void applySimilarNumberToggle(final List<SettingItem> items, Object to, Object from){
        int position = (int)to;
        // The row position and checked state are unboxed here, in the same order onItemToggled
        // used.
        applyBlockedListToggle(items.get(position), position, (boolean)from);
    }

    public final void applyBlockedListToggle(SettingItem item, int position, boolean checked){
        Preferences.SixDigitBlock blockedList = Preferences.SixDigitBlock.getInstance();
        if(checked) {
            // Check if item can be blocked
            if(!DialogUtils.checkBlockedLimit(((MainActivity)activity), "BLOCKED_LIST_FULL"))
                return;
            // The number is adopted automatically only when CallDataHelper reports exactly one
            // call and its first number is valid, not spam, not named, has non-empty text, and the
            // helper is ready. In any other case the user is asked to type a number.
            TelephoneNumber pn = CallDataHelper.getPhoneNumber(0);
            int size = CallDataHelper.getCallCount();
            if(size == 1
                    && (pn != null && pn.isValid())
                    && (!pn.isSpam() && !pn.isNamed())
                    && !TextUtils.isEmpty(pn.toString())
                    && CallDataHelper.isReady()){
                // Enabling, adding the number and saving all happen before showSimilarNumberLabel,
                // which reads the enabled flag to decide whether to relabel the row.
                Preferences.SixDigitBlock.getInstance().enabled = true;
                blockedList.add(pn);
                Preferences.SixDigitBlock.getInstance().save();
                showSimilarNumberLabel(item, position);
                return;
            }
            // Enter Number Manually
            DialogUtils.showNumberInput(activity, (text)-> onNumberLookedUp(item, position, text));
            return;
        }
        // Switching off restores the default subtitle and saves enabled=false; no numbers are
        // removed from the list here.
        item.setSubtitle(getResources().getString(R.string.scrammers_str));
        item.setChecked(false);
        Preferences.SixDigitBlock.getInstance().enabled = false;
        Preferences.SixDigitBlock.getInstance().save();
        adapter.notifyItemChanged(position, item);
    }

    public final void onNumberLookedUp(SettingItem item, int position, String number){
        // A null number means no number was entered, so the row is only unchecked and nothing is
        // stored.
        if(number != null) {
            // A parsed valid number follows the same enable, add and save order as the automatic
            // path.
            TelephoneNumber pn = AppContext.numberParser.parse(number);
            if(pn.isValid()){
                Preferences.SixDigitBlock.getInstance().enabled = true;
                Preferences.SixDigitBlock.getInstance().add(pn);
                Preferences.SixDigitBlock.getInstance().save();
                showSimilarNumberLabel(item, position);
            }
            else {
                item.setSubtitle(getResources().getString(R.string.scrammers_str));
                item.setChecked(false);
                // Posting with zero delay shows the toast after the current callback finishes. The
                // stored enabled flag is left unchanged on this path.
                new Handler(Looper.getMainLooper()).postDelayed(this::showInvalidNumberToast, 0);
            }
        }
        else
            item.setChecked(false);
        // Every path ends by redrawing this row.
        adapter.notifyItemChanged(position, item);
    }

    public final void showSimilarNumberLabel(SettingItem item, int position){
        Preferences.SixDigitBlock blockedList = Preferences.SixDigitBlock.getInstance();
        // If the list is disabled, the row is left as it is.
        if(blockedList.enabled) {
            item.setChecked(true);
            item.setSubtitle(getString(R.string.block_similar, blockedList.getNumberLabel()));
            adapter.notifyItemChanged(position, item);
        }
    }

    public final void showInvalidNumberToast(){
        Toast.makeText(getContext(), getString(R.string.error_number_is_invalid), Toast.LENGTH_LONG).show();
    }

    //##########################################//
    //  INT Calls Location Dialog
    //##########################################//

    public final void loadCountryNames(){
        String current = "";
        for (String countryCode : countryCodes) {
            // The saved code is matched case-insensitively. A Locale with an empty language
            // displays just the country, so `current` is written in the same form as the list
            // entries. Example: saved "fr" matches "FR", gives "France", and after sorting
            // selectedCountryIndex becomes the index of "France".
            if (countryCode.equalsIgnoreCase(Option.BLOCKING_INTERNATIONAL_NUMBERS_COUNTRY.getString()))
                current = new Locale("", countryCode).getDisplayName();
            Locale locale = new Locale("", countryCode);
            countryNames.add(locale.getDisplayCountry());
        }
        Collections.sort(countryNames);
        for (int i = 0; i < countryNames.size(); i++) {
            if (countryNames.get(i).equalsIgnoreCase(current)) {
                selectedCountryIndex = i;
                break;
            }
        }
    }

    public final void showLocationDialog(final int position, final List<SettingItem> items){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cch_wizard_location_dialog, null);
        NumberPicker countryPicker = view.findViewById(R.id.cch_wizard_location_spinner);
        countryPicker.setMinValue(0);
        // The picker covers every list index, and the displayed-values array has exactly that many
        // entries, as NumberPicker requires.
        countryPicker.setMaxValue(countryNames.size() - 1);
        countryPicker.setValue(selectedCountryIndex);
        countryPicker.setDisplayedValues(countryNames.toArray(new String[0]));
        // Continue is placed on the negative button and Cancel on the positive one. The Cancel
        // button and a dismiss by back or outside touch both set the option back to false.
        DialogUtils.createBuilder(activity).setTitle(R.string.confirm_location_dialog_title)
                .setMessage(R.string.confirm_location_dialog_message)
                .setView(view)
                .setNegativeButton(R.string.btn_continue, (di, wich) -> onCountrySelected(countryPicker, position, items, di, wich))
                .setOnCancelListener((di)-> onInternationalCancelled(position, items, di))
                .setPositiveButton(R.string.dialog_btn_cancel, (di, wich) -> onInternationalNegative(position, items, di, wich))
                .create().show();
    }

    public final void onCountrySelected(NumberPicker countryPicker, int position, List<SettingItem> items, DialogInterface dlg, int wich){
        // The first code whose display country equals the picked name is saved. The row then shows
        // the option value, which onItemToggled already set to true.
        selectedCountryIndex = countryPicker.getValue();
        for (String code : countryCodes) {
            if (new Locale("", code).getDisplayCountry().equalsIgnoreCase(countryNames.get(selectedCountryIndex))) {
                Option.BLOCKING_INTERNATIONAL_NUMBERS_COUNTRY.set(code);
                break;
            }
        }
        setItemChecked(Option.BLOCKING_INTERNATIONAL_NUMBERS.getBoolean(), position, items);
    }

    public final void onInternationalNegative(int position, List<SettingItem> items, DialogInterface dlg, int wich){
        Option.BLOCKING_INTERNATIONAL_NUMBERS.set(false);
        setItemChecked(Option.BLOCKING_INTERNATIONAL_NUMBERS.getBoolean(), position, items);
    }

    public final void onInternationalCancelled(int position, List<SettingItem> items, DialogInterface dlg){
        Option.BLOCKING_INTERNATIONAL_NUMBERS.set(false);
        setItemChecked(Option.BLOCKING_INTERNATIONAL_NUMBERS.getBoolean(), position, items);
    }

    //##########################################//
    //  RealTime CallBlocking Dialog
    //##########################################//

    public final void showRealtimeConfirmDialog(final int position, final List<SettingItem> items){
        // Uses the same button arrangement as the location dialog: Continue is negative and Cancel
        // is positive, and both cancel paths clear real-time.
        DialogUtils.createBuilder(activity).setMessage(R.string.confirm_realtime_blocking_dialog_message)
                .setNegativeButton(R.string.btn_continue, (di, wich)-> onCommunityConfirmed(items, position, di, wich))
                .setOnCancelListener((dlg)-> onRealtimeCancelled(position, items, dlg))
                .setPositiveButton(R.string.dialog_btn_cancel, (di, wich)-> onRealtimeNegative(position, items, di, wich))
        .create().show();
    }

    public final void onRealtimeNegative(int position, List<SettingItem> items, DialogInterface dlg, int wich){
        Option.GENERAL_USE_REALTIME_CALLBLOCKING.set(false);
        setItemChecked(Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean(), position, items);
    }

    public final void onCommunityConfirmed(List<SettingItem> items, int position, DialogInterface dlg, int wich){
        // Community is switched on and shown on row 0 before real-time is enabled, so blocking is
        // refreshed only once both are set.
        Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(true);
        setItemChecked(Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean(), 0, items);
        Option.GENERAL_USE_REALTIME_CALLBLOCKING.set(true);
        BlockingRefresher.refresh();
        setItemChecked(Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean(), position, items);
    }

    public final void onRealtimeCancelled(int position, List<SettingItem> items, DialogInterface dlg){
        Option.GENERAL_USE_REALTIME_CALLBLOCKING.set(false);
        setItemChecked(Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean(), position, items);
    }

    //##########################################//
    //  Dialer Dialog
    //##########################################//

    public final void showDialerDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.block_by_name_make_dialer, null);
        if(view != null){
            // The view is attached with zero padding. The dialog is shown before findViewById
            // because its content is in place only after show().
            dialog = DialogUtils.createBuilder(getContext()).create();
            dialog.setView(view, 0, 0, 0, 0);
            dialog.show();
            TextView segmentDesc = dialog.findViewById(R.id.bbn_dialog_dialer_msg);
            // The spam-role message appears only when the app is already the default dialer but
            // does not hold the spam role; every other case gets the general message.
            if(AppContext.isDefaultDialer() && !AppContext.isSpamDefault())
                segmentDesc.setText(R.string.block_by_names_show_by_default_spam_msg);
            else segmentDesc.setText(R.string.block_by_names_show_by_default_msg);
            Window window = dialog.getWindow();
            if(window != null){
                // A transparent window background lets the inflated layout draw its own
                // background.
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            dialog.findViewById(R.id.cancel_btn).setOnClickListener(this::dismissDialog);
            dialog.findViewById(R.id.enable_btn).setOnClickListener(this::onEnableClicked);
        } else {
            LogHelper.logError(this, "Dialog not inflated");
        }
    }

    public final void dismissDialog(View v){
        // This handler is attached only inside showDialerDialog, after dialog has been assigned.
        dialog.cancel();
    }

    public final void onEnableClicked(View v){
        // As default dialer without the spam role, the spam role is requested. Otherwise, if the
        // spam role is still missing, the default dialer is reverted. If the role is already held,
        // nothing happens, and the dialog stays open in every case.
        if(AppContext.isDefaultDialer() && !AppContext.isSpamDefault()) { AppContext.requestSpamRole(activity); return; }
        if (!AppContext.isSpamDefault())
            AppContext.revertDefaultDialer();
    }
}
