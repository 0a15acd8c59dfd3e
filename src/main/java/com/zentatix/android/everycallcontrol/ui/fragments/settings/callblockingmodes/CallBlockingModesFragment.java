/*
 * Lets the user choose how blocked calls are handled on the primary line and the second line, and
 * whether the block list or the allow list takes priority, using three radio groups. The view
 * model's live data sets what each group shows. User checks flow back through onPrimaryChecked and
 * onSecondaryChecked. Clicks on the pickup-hangup, voice mail and secondary voice mail buttons
 * then read the stored mode and may show a warning, whose confirm callbacks commit the mode
 * through the view model. Both modes are committed again on every resume, and any tracked dialog
 * is dismissed in onDestroy.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.callblockingmodes;

import com.seltavio.cca.core.configuration.Constants;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.CallBlockingViewModel;
import unnamed.CustomCallScreenDialog;
import unnamed.DialogUtils;
import unnamed.ModeViewId;

public class CallBlockingModesFragment extends BaseFragment<CallBlockingViewModel> {
    public RadioGroup modesGroup;
    public RadioGroup secondaryGroup;
    public RadioGroup thirdGroup;
    /**
     * Holds the last warning dialog tracked here so onDestroy can dismiss it; the pickup-hangup
     * warning from the last branch of showPrimaryModeDialog is never stored in it.
     */
    public Dialog currentDialog;

    /**
     * Shows at most one warning, chosen from the dialer role, voice mail availability, spam role,
     * disconnect support and the stored primary mode. Branches are tried in order, so a VOICE_MAIL
     * mode that fails the voice mail checks can still reach the generic block mode warning.
     * Example: not the default dialer, disconnect unavailable and mode PICKUP_HANGUP skips the
     * first two branches and shows the block mode warning.
     */
    private void showPrimaryModeDialog() {
        Dialog dialog;
        // Reads the stored mode, not the radio group. A RadioButton toggles, firing the group's
        // checked-change listener, before its click listener runs.
        Constants.BlockMode blockAction = Constants.BlockMode.getPrimary();
        if ((AppContext.isDefaultDialer() || (AppContext.isVoiceMailAvailable() && AppContext.isSpamDefault())) && blockAction == Constants.BlockMode.VOICE_MAIL) {
            // No warning is shown in this case
        } else if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && AppContext.isVoiceMailAvailable() && !AppContext.isSpamDefault() && !AppContext.isDefaultDialer() && blockAction == Constants.BlockMode.VOICE_MAIL) {
            dialog = DialogUtils.showVoiceMailWarning(activity, dialog12 -> confirmVoiceMailDialog(dialog12));
            currentDialog = dialog;
        } else if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && !AppContext.isDefaultDialer() && blockAction != Constants.BlockMode.IGNORE) {
            dialog = DialogUtils.showBlockModeWarning(activity, blockAction, dialog13 -> confirmIgnoreDialog(dialog13));
            currentDialog = dialog;
        } else if (AppContext.isDefaultDialer() && !Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && blockAction == Constants.BlockMode.PICKUP_HANGUP && !Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean()) {
            // Only this branch builds and shows its dialog itself; the first callback commits the
            // mode without cancelling the dialog, and the second turns the custom call screen on.
            dialog = new CustomCallScreenDialog(activity, CustomCallScreenDialog.DialogType.CCS_ENABLE_OLD, dialog1 -> confirmPickupDialog(dialog1), v -> {
                DialogUtils.setCustomCallScreenEnabled(true);
            });
            currentDialog = dialog;
            currentDialog.show();
        } else if (isResumed() && (!AppContext.isDefaultDialer() || !Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean()) && blockAction == Constants.BlockMode.PICKUP_HANGUP) {
            DialogUtils.showPickupHangupWarning((MainActivity) activity);
        }
    }

    private void onPickupHangupClicked(View v) {
        showPrimaryModeDialog();
    }

    private void onVoiceMailClicked(View v) {
        showPrimaryModeDialog();
    }

    private void onVoiceMailSecClicked(View v) {
        showSecondaryModeDialog();
    }

    // =================== BASE =======================
    @Override
    public void initViews() {
        setLayoutResId(R.layout.call_blocking_modes_fragment);
        setViewModelClass(CallBlockingViewModel.class);
    }

    /**
     * Observing with the fragment as lifecycle owner means LiveData stops delivering once the
     * fragment is destroyed.
     */
    @Override
    public void onViewModelReady() {
        // Observe the view model's live data
        getViewModel().primaryMode.observe(this, this::updatePrimaryMode);
        getViewModel().secondaryMode.observe(this, this::updateSecondaryMode);
        getViewModel().blockListType.observe(this, this::updateBlockAllowGroup);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        getNavBar().showTitleWithBack(this.getFragmentTitle(), this::onBackClicked);
    }

    /**
     * Runs the same first three checks as showPrimaryModeDialog, but for the second-line mode and
     * committing through commitSecondaryMode; there is no pickup-hangup branch here.
     */
    public final void showSecondaryModeDialog() {
        Dialog dialog;
        Constants.BlockMode blockAction = Constants.BlockMode.getSecondLine();
        if ((AppContext.isDefaultDialer() || (AppContext.isVoiceMailAvailable() && AppContext.isSpamDefault())) && blockAction == Constants.BlockMode.VOICE_MAIL) {
            // No warning is shown in this case
        } else if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && AppContext.isVoiceMailAvailable() && !AppContext.isSpamDefault() && !AppContext.isDefaultDialer() && blockAction == Constants.BlockMode.VOICE_MAIL) {
            dialog = DialogUtils.showVoiceMailWarning(activity, dialog12 -> confirmBlockVoiceMailDialog(dialog12));
            currentDialog = dialog;
        } else if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && !AppContext.isDefaultDialer() && blockAction != Constants.BlockMode.IGNORE) {
            dialog = DialogUtils.showBlockModeWarning(activity, blockAction, dialog13 -> confirmBlockPickupDialog(dialog13));
            currentDialog = dialog;
        }
    }

    public String getFragmentTitle() {
        return getResources().getString(R.string.call_blocking_modes);
    }

    public final void confirmIgnoreDialog(DialogInterface dialog) {
        getViewModel().commitPrimaryMode();
        dialog.cancel();
    }

    public final void confirmPickupDialog(DialogInterface dialog) {
        getViewModel().commitPrimaryMode();
    }

    public final void confirmVoiceMailDialog(DialogInterface dialog) {
        getViewModel().commitPrimaryMode();
        dialog.cancel();
    }

    public final void confirmBlockVoiceMailDialog(DialogInterface dialog) {
        getViewModel().commitSecondaryMode();
        dialog.cancel();
    }

    public final void confirmBlockPickupDialog(DialogInterface dialog) {
        getViewModel().commitSecondaryMode();
        dialog.cancel();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the fragment, and clearing the field
        // drops the reference to it.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model can still be null if resume comes before it is set up; otherwise both
        // modes are re-committed each time the screen resumes.
        if (this.getViewModel() != null) {
            this.getViewModel().commitPrimaryMode();
            this.getViewModel().commitSecondaryMode();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        modesGroup = view.findViewById(R.id.radioGroup);
        // These click listeners only show warnings; the mode itself reaches the view model through
        // the group's checked-change listener.
        view.findViewById(ModeViewId.PICKUP_HANGUP.getViewId()).setOnClickListener(v -> onPickupHangupClicked(v));
        view.findViewById(ModeViewId.VOICE_MAIL.getViewId()).setOnClickListener(v -> onVoiceMailClicked(v));
        secondaryGroup = view.findViewById(R.id.radioGroup2);
        secondaryGroup.findViewById(R.id.rbVoiceMailSec).setOnClickListener(v -> onVoiceMailSecClicked(v));
        thirdGroup = view.findViewById(R.id.radioGroup3);
        // check and clearCheck calls from updatePrimaryMode fire this listener too, so updates
        // from the view model echo back into onPrimaryChecked.
        modesGroup.setOnCheckedChangeListener((group, checkedId) -> onPrimaryGroupChecked(group, checkedId));
        secondaryGroup.setOnCheckedChangeListener((group, checkedId) -> onSecondaryGroupChecked(group, checkedId));
        // This writes the setting directly, not through the view model. It relies on BlockingPriority
        // declaration order: index 0 must be BLOCK_LIST to match updateBlockAllowGroup.
        thirdGroup.setOnCheckedChangeListener((group, checkedId) -> {
            Constants.BlockingPriority[] listType = Constants.BlockingPriority.values();
            Constants.BlockingPriority.setCurrent(group.getCheckedRadioButtonId() == R.id.rbBlock ? listType[0] : listType[1]);
        });
    }

    public final void onPrimaryGroupChecked(RadioGroup radioGroup, int selectedMode) {
        // Passes the group's current checked id rather than the callback argument; after
        // clearCheck this is -1.
        getViewModel().onPrimaryChecked(radioGroup.getCheckedRadioButtonId());
    }

    public final void onSecondaryGroupChecked(RadioGroup radioGroup, int selectedId) {
        getViewModel().onSecondaryChecked(radioGroup.getCheckedRadioButtonId());
    }

    public final void onBackClicked(View v) {
        activity.onBackPressed();
    }

    public final void updateBlockAllowGroup(Constants.BlockingPriority type) {
        // Any priority other than BLOCK_LIST selects the allow button.
        int buttonId = type == Constants.BlockingPriority.BLOCK_LIST ? R.id.rbBlock : R.id.rbAllow;
        thirdGroup.check(buttonId);
    }

    public final void updatePrimaryMode(Constants.BlockMode selectedMode) {
        // Matches the resolved mode; DEFAULT clears the group, and a value not listed leaves the
        // current check in place.
        switch (selectedMode.resolve()) {
            case DEFAULT:
                modesGroup.clearCheck();
                break;
            case IGNORE:
                modesGroup.check(ModeViewId.IGNORE.getViewId());
                break;
            case VOICE_MAIL:
                modesGroup.check(ModeViewId.VOICE_MAIL.getViewId());
                break;
            case PICKUP_HANGUP:
                modesGroup.check(ModeViewId.PICKUP_HANGUP.getViewId());
                break;
        }
    }

    public final void updateSecondaryMode(Constants.BlockMode selectedMode) {
        // Only IGNORE and VOICE_MAIL have second-line buttons here, so PICKUP_HANGUP or any other
        // value leaves the group unchanged.
        switch (selectedMode.resolve()) {
            case DEFAULT:
                secondaryGroup.clearCheck();
                break;
            case IGNORE:
                secondaryGroup.check(R.id.rbIgnoreSec);
                break;
            case VOICE_MAIL:
                secondaryGroup.check(R.id.rbVoiceMailSec);
                break;
        }
    }
}
