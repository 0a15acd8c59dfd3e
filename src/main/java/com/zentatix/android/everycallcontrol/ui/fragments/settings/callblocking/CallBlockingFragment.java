package com.zentatix.android.everycallcontrol.ui.fragments.settings.callblocking;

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
import unnamed.AppSettings;
import unnamed.AppSettings.SettingKey;
import unnamed.BlockType;
import unnamed.BlockedListStore;
import unnamed.BlockingRefresher;
import unnamed.BlockingViewModel;
import unnamed.CallBlockType;
import unnamed.CallDataHelper;
import unnamed.DialogUtils;
import unnamed.EventBus;
import unnamed.EventBus.EventListener;
import unnamed.EventBus.EventType;
import unnamed.LogHelper;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.PurchaseDialog;
import unnamed.SettingItem;

public class CallBlockingFragment extends BaseSettingFragment<BlockingViewModel> implements EventListener {

    public AlertDialog dialog;
    /**
     * The community row is expected at index 0. Index 1 is treated as real-time only after its
     * type is checked.
     */
    public final int firstItemIndex = 0;
    public final int secondItemIndex = 1;
    public final DialogFragment purchaseDialog = new PurchaseDialog();

    //##<Dialog: International Calls>
    public final String[] countryCodes = Locale.getISOCountries();
    public final ArrayList<String> countryNames = new ArrayList<>();
    public int selectedCountryIndex =-1;
    //##</Dialog: International Calls>

    @Override
    public void initViews() {
        setLayoutResId(R.layout.call_blocking_fragment);
        setViewModelClass(BlockingViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        // Observed with this fragment as the lifecycle owner, so updates stop when the fragment is
        // destroyed.
        getViewModel().items.observe(this, this::onItemsLoaded);
    }

    @Override
    public void setupToolbarButton() {
        super.setupToolbarButton();
        getNavBar().showTitleWithBack(getScreenTitle(), this::onBackClicked);
    }

    @Override
    public void onEvent(EventType type, Class<?> sender, Object args) {
        if(type == EventType.SERVER_SYNC_MAIN_DATA_COMPLETE){
            SettingItem item = adapter.getItem(firstItemIndex);
            // The community row is checked only when premium and the community list are both on.
            // Real-time also needs its own setting.
            boolean checked = SettingKey.IS_PREMIUM_SERVICE_ENABLED.isEnabled() &&
                    SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled();
            item.setChecked(checked);
            item.getType().setEnabled(checked);
            SettingItem rtItem = adapter.getItem(secondItemIndex);
            if(rtItem.getType() == CallBlockType.REALTIME_CALLBLOCKING){
                checked = SettingKey.IS_PREMIUM_SERVICE_ENABLED.isEnabled() &&
                        SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.isEnabled() &&
                        SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled();
                rtItem.setChecked(checked);
                rtItem.getType().setEnabled(checked);
            }
            // The adapter is refreshed through the main looper, so the redraw runs on the UI
            // thread whichever thread delivered the event.
            new Handler(Looper.getMainLooper()).post(this::refreshAdapter);
        }
    }

    public String getScreenTitle() {
        return getResources().getString(R.string.call_blocking);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fills countryNames once for each instance. The list is never cleared, so a second call
        // would add every name twice.
        loadCountryNames();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events are received only between onResume and onPause. RESTORE_PURCHASE_COMPLETE is
        // registered here, but onEvent acts only on the sync event.
        EventBus.unregister(this);
        // Only the dialer dialog is kept in this field, and it is closed when the screen pauses.
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        EventBus.register(this, EnumSet.of(EventType.SERVER_SYNC_MAIN_DATA_COMPLETE, EventType.RESTORE_PURCHASE_COMPLETE));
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

    /**
     * The adapter hands over the new checked state in "from" and the row position in "to", so
     * every branch writes the cast "from" to its setting and then redraws the row from the stored
     * value.
     */
    public final void onItemToggled(final List<SettingItem> items, Object from, Object to){
        int position = (int)to;
        SettingItem item = items.get(position);
        BlockType type = item.getType();

        if (type == CallBlockType.COMMUNITY_IQ) {
            // Check if ECC subscription is active
            if(!SettingKey.IS_PREMIUM_SERVICE_ENABLED.isEnabled() && !SettingKey.IS_TRIAL_ENABLED.isEnabled() && (Boolean) from){
                purchaseDialog.show(getFragmentManager(), "purchase_dlg");
                return;
            }
            SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.setValue((boolean) from);
            setItemChecked(SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled(), position, items);
            // The row is synced again after the confirmation check, so it shows whatever the check
            // left in the setting.
            if(!DialogUtils.checkCommunityBlacklist(((MainActivity)activity), "COMMUNITY_BLACKLIST")){
                // Requires confirmation
                setItemChecked(SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled(), position, items);
            }
            // Disable real-time call-blocking
            if(!SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled()){
                SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.setValue(false);
                if(items.get(secondItemIndex).getType() == CallBlockType.REALTIME_CALLBLOCKING) {
                    setItemChecked(SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.isEnabled(), secondItemIndex, items);
                    BlockingRefresher.refresh();
                }
            }
            return;
        }

        if(type == CallBlockType.SPOOFED_SIMILAR_NUMBER){
            // Handled in a later message on this thread's looper, after the toggle callback
            // returns. The arguments are passed in the order that applySimilarNumberToggle
            // declares.
            new Handler().post(()-> applySimilarNumberToggle(items, to, from));
            return;
        }

        //##<Private Calls>
        if (type == CallBlockType.PRIVATE_CALLS) {
            SettingKey.BLOCKING_PRIVATE_CALLS.setValue((boolean) from);
            setItemChecked(SettingKey.BLOCKING_PRIVATE_CALLS.isEnabled(), position, items);
        }
        //##</Private Calls>

        //##<Unknown Calls>
        else if (type == CallBlockType.UNKNOWN_CALLS) {
            SettingKey.BLOCKING_UNKNOWN_CALLS.setValue((boolean) from);
            setItemChecked(SettingKey.BLOCKING_UNKNOWN_CALLS.isEnabled(), position, items);
        }
        //##</Unknown Calls>

        //##<Fake Caller ID>
        else if (type == CallBlockType.FAKE_CALLER_ID) {
            SettingKey.BLOCKING_FAKE_CALLER_ID.setValue((boolean) from);
            setItemChecked(SettingKey.BLOCKING_FAKE_CALLER_ID.isEnabled(), position, items);
        }
        //##</Fake Caller ID>

        //##<Non Numeric SenderID>
        else if (type == CallBlockType.NON_NUMERIC) {
            SettingKey.BLOCKING_NON_NUMERIC_SENDER_ID.setValue((boolean) from);
            setItemChecked(SettingKey.BLOCKING_NON_NUMERIC_SENDER_ID.isEnabled(), position, items);
        }
        //##</Non Numeric SenderID>

        //##<Emailed Text Message>
        else if (type == CallBlockType.EMAILED_TXT_MSG) {
            SettingKey.BLOCKING_EMAILED_TEXT_MESSAGE.setValue((boolean) from);
            setItemChecked(SettingKey.BLOCKING_EMAILED_TEXT_MESSAGE.isEnabled(), position, items);
        }
        //##</Emailed Text Message>

        //##<Toll Free Numbers>
        else if (type == CallBlockType.TOLL_FREE_NUMBERS) {
            SettingKey.BLOCKING_TOLL_FREE_NUMBERS.setValue((boolean) from);
            setItemChecked(SettingKey.BLOCKING_TOLL_FREE_NUMBERS.isEnabled(), position, items);
        }
        //##</Toll Free Numbers>

        //##<International>
        else if(type == CallBlockType.INTERNATIONAL_NUMBERS) {
            // Stop process if disabling
            if (!((boolean) from)) {
                SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.setValue(false);
                setItemChecked(false, position, items);
                return;
            }
            // Check to see if we have a set value
            if (!SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.isEnabled()) {
                SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.setValue((boolean) from);
                showLocationDialog(position, items);
            }
        }
        //##</International>

        //##<RealTime>
        else if(type == CallBlockType.REALTIME_CALLBLOCKING) {
            // Check if Premium subscription is active
            if(!SettingKey.IS_PREMIUM_SERVICE_ENABLED.isEnabled() && !SettingKey.IS_TRIAL_ENABLED.isEnabled() && (Boolean) from){
                purchaseDialog.show(getFragmentManager(), "purchase_dlg");
                return;
            }
            // Check Community ID is enabled
            if((Boolean)from && !SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled()){
                showRealtimeConfirmDialog(position, items);
            }
            else {
                SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.setValue((boolean) from);
                BlockingRefresher.refresh();
                setItemChecked(SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.isEnabled(), position, items);
            }
        }
        //##</RealTime>
        else if(type == CallBlockType.BLOCK_BY_CARRIER_NAME){
            // && binds tighter than ||: default dialer with permission, or call screening on its
            // own, is enough.
            boolean isScreening = AppContext.isDefaultDialer() && AppContext.hasPermission() || AppContext.isCallScreening();
            if(isScreening){
                ((MainActivity)activity).showFragment(this, BlockByNamesFragment.class, null,true, true, true);
            }
            else {
                showDialerDialog();
            }
        }
    }

    public final void onItemsLoaded(final List<SettingItem> items) {
        // The toggle callback keeps this items list, so the positions it gets refer to this list.
        adapter.setItems(items, (o1, o2) -> onItemToggled(items, o1, o2));
    }

    public final void applySimilarNumberToggle(final List<SettingItem> items, Object to, Object from){
        int position = (int)to;
        applyBlockedListToggle(items.get(position), position, (boolean)from);
    }

    public final void applyBlockedListToggle(SettingItem item, int position, boolean checked){
        BlockedListStore blockedList = AppSettings.Storage.getBlockedList();
        if(checked) {
            // Check if item can be blocked
            if(!DialogUtils.checkBlockedListFull(((MainActivity)activity), "BLOCKED_LIST_FULL"))
                return;
            TelephoneNumber pn = CallDataHelper.getPhoneNumber(0);
            int size = CallDataHelper.getCallCount();
            // The number is added by itself only when exactly one call is known and that number is
            // valid, not spam, not named and not empty. Every other case falls back to typing the
            // number in.
            if(size == 1
                    && (pn != null && pn.isValid())
                    && (!pn.isSpam() && !pn.isNamed())
                    && !TextUtils.isEmpty(pn.toString())
                    && CallDataHelper.isReady()){
                // The flag is set before showSimilarNumberLabel, which draws the label only while
                // the flag is true.
                AppSettings.Storage.getBlockedList().similarNumberEnabled = true;
                AppSettings.Storage.getBlockedList().save();
                blockedList.add(pn);
                showSimilarNumberLabel(item, position);
                return;
            }
            // Enter Number Manually
            DialogUtils.showNumberInput(activity, (text)-> onNumberLookedUp(item, position, text));
            return;
        }
        // Switching off clears only the flag and the subtitle. Numbers already added stay in the
        // blocked list.
        item.setSubtitle(getResources().getString(R.string.scrammers_str));
        item.setChecked(false);
        AppSettings.Storage.getBlockedList().similarNumberEnabled = false;
        AppSettings.Storage.getBlockedList().save();
        adapter.notifyItemChanged(position, item);
    }

    public final void onNumberLookedUp(SettingItem item, int position, String number){
        // A null number means the input was dismissed, so the row is simply unchecked.
        if(number != null) {
            TelephoneNumber pn = AppContext.callControl.findPhoneNumber(number);
            if(pn.isValid()){
                AppSettings.Storage.getBlockedList().similarNumberEnabled = true;
                AppSettings.Storage.getBlockedList().add(pn);
                AppSettings.Storage.getBlockedList().save();
                showSimilarNumberLabel(item, position);
            }
            else {
                item.setSubtitle(getResources().getString(R.string.scrammers_str));
                item.setChecked(false);
                // Posted to the main looper so the toast runs after the current work ends.
                new Handler(Looper.getMainLooper()).postDelayed(this::showInvalidNumberToast, 0);
            }
        }
        else
            item.setChecked(false);
        adapter.notifyItemChanged(position, item);
    }

    public final void showSimilarNumberLabel(SettingItem item, int position){
        BlockedListStore blockedList = AppSettings.Storage.getBlockedList();
        if(blockedList.similarNumberEnabled) {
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
            // The saved country code is matched against each code ignoring case. If none matches,
            // current stays empty and selectedCountryIndex stays -1.
            if (countryCode.equalsIgnoreCase(SettingKey.BLOCKING_INTERNATIONAL_NUMBERS_COUNTRY.getValue()))
                current = new Locale("", countryCode).getDisplayName();
            Locale locale = new Locale("", countryCode);
            countryNames.add(locale.getDisplayCountry());
        }
        // Names are sorted for the picker, so an index no longer lines up with countryCodes.
        // onCountrySelected maps back by display name.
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
        countryPicker.setMaxValue(countryNames.size() - 1);
        countryPicker.setValue(selectedCountryIndex);
        countryPicker.setDisplayedValues(countryNames.toArray(new String[0]));
        DialogUtils.createDialogBuilder(activity).setTitle(R.string.confirm_location_dialog_title)
                .setMessage(R.string.confirm_location_dialog_message)
                .setView(view)
                .setNegativeButton(R.string.btn_continue, (di, wich) -> onCountrySelected(countryPicker, position, items, di, wich))
                .setOnCancelListener((di)-> onInternationalCancelled(position, items, di))
                .setPositiveButton(R.string.dialog_btn_cancel, (di, wich) -> onInternationalNegative(position, items, di, wich))
                .create().show();
    }

    public final void onCountrySelected(NumberPicker countryPicker, int position, List<SettingItem> items, DialogInterface dlg, int wich){
        selectedCountryIndex = countryPicker.getValue();
        for (String code : countryCodes) {
            // Reverse lookup by display name. The first code with a matching name wins.
            if (new Locale("", code).getDisplayCountry().equalsIgnoreCase(countryNames.get(selectedCountryIndex))) {
                SettingKey.BLOCKING_INTERNATIONAL_NUMBERS_COUNTRY.setStringValue(code);
                break;
            }
        }
        setItemChecked(SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.isEnabled(), position, items);
    }

    public final void onInternationalNegative(int position, List<SettingItem> items, DialogInterface dlg, int wich){
        SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.setValue(false);
        setItemChecked(SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.isEnabled(), position, items);
    }

    public final void onInternationalCancelled(int position, List<SettingItem> items, DialogInterface dlg){
        SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.setValue(false);
        setItemChecked(SettingKey.BLOCKING_INTERNATIONAL_NUMBERS.isEnabled(), position, items);
    }

    //##########################################//
    //  RealTime CallBlocking Dialog
    //##########################################//

    public final void showRealtimeConfirmDialog(final int position, final List<SettingItem> items){
        DialogUtils.createDialogBuilder(activity).setMessage(R.string.confirm_realtime_blocking_dialog_message)
                .setNegativeButton(R.string.btn_continue, (di, wich)-> onCommunityConfirmed(items, position, di, wich))
                .setOnCancelListener((dlg)-> onRealtimeCancelled(position, items, dlg))
                .setPositiveButton(R.string.dialog_btn_cancel, (di, wich)-> onRealtimeNegative(position, items, di, wich))
        .create().show();
    }

    public final void onRealtimeNegative(int position, List<SettingItem> items, DialogInterface dlg, int wich){
        SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.setValue(false);
        setItemChecked(SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.isEnabled(), position, items);
    }

    public final void onCommunityConfirmed(List<SettingItem> items, int position, DialogInterface dlg, int wich){
        SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.setValue(true);
        // The community row is taken to be at index 0, matching firstItemIndex.
        setItemChecked(SettingKey.GENERAL_USE_COMMUNITY_BLACKLIST.isEnabled(), 0, items);
        SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.setValue(true);
        setItemChecked(SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.isEnabled(), position, items);
    }

    public final void onRealtimeCancelled(int position, List<SettingItem> items, DialogInterface dlg){
        SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.setValue(false);
        setItemChecked(SettingKey.GENERAL_USE_REALTIME_CALLBLOCKING.isEnabled(), position, items);
    }

    //##########################################//
    //  Dialer Dialog
    //##########################################//

    public final void showDialerDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.block_by_name_make_dialer, null);
        if(view != null){
            dialog = DialogUtils.createDialogBuilder(getContext()).create();
            dialog.setView(view, 0, 0, 0, 0);
            // The dialog views exist only once the dialog is shown, so the lookups below must come
            // after show().
            dialog.show();
            TextView segmentDesc = dialog.findViewById(R.id.bbn_dialog_dialer_msg);
            // A default dialer that lacks the permission gets the spam message. Every other case
            // gets the general one.
            if(AppContext.isDefaultDialer() && !AppContext.hasPermission())
                segmentDesc.setText(R.string.block_by_names_show_by_default_spam_msg);
            else segmentDesc.setText(R.string.block_by_names_show_by_default_msg);
            Window window = dialog.getWindow();
            if(window != null){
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
        // Uses the field, so this is valid only while the dialer dialog set it.
        dialog.cancel();
    }

    public final void onEnableClicked(View v){
        // A default dialer without the permission asks for the role. Otherwise dialer settings
        // open only when the call screening role is not held yet.
        if(AppContext.isDefaultDialer() && !AppContext.hasPermission()) { AppContext.requestRole(activity); return; }
        if (!AppContext.isCallScreeningRole(activity))
            DialogUtils.showDialerSettings(activity,null);
    }
}
