/*
 * Shows the appearance settings screen, where a radio group picks the theme and the view model
 * holds the chosen theme. onViewCreated finds the group and attaches onThemeChecked, and the two
 * view-model observers added in onViewModelReady drive it from then on. The selectedTheme observer
 * checks the matching button, and the themes observer may open a confirm dialog. A user's pick
 * goes to the view model, and the activity is recreated only if the stored theme option changed.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.appearance;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseSettingFragment;

import java.util.List;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.AppearanceViewModel;
import unnamed.ConfirmDialog;
import unnamed.ThemeMode;

public class AppearanceFragment extends BaseSettingFragment<AppearanceViewModel> {

    public RadioGroup themeGroup;

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getTitle(), this::onBackClick);
    }

    public final void onThemeChecked(RadioGroup group, int checkedId) {

        // Read before selectTheme runs so the value can be compared with what selectTheme leaves
        // in the preference. The listener also fires when applyTheme calls check(), so this
        // comparison stops that case from recreating the activity.
        int oldThemeIndex = Preferences.Option.INTERNAL_APPEARANCE_THEME_MODE.getInt();
        getViewModel().selectTheme(group.getCheckedRadioButtonId());
        // Recreate the activity only when the stored theme actually changed
        if (oldThemeIndex != Preferences.Option.INTERNAL_APPEARANCE_THEME_MODE.getInt()) {
            activity.recreate();
        }
    }

    public final void onBackClick(View view) {
        activity.onBackPressed();
    }

    public String getTitle() {
        return getResources().getString(R.string.appearance);
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.appearance_fragment);
        setViewModelClass(AppearanceViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        // Both observers are tied to this fragment's lifecycle, so they stop delivering once it is
        // destroyed.
        getViewModel().selectedTheme.observe(this, this::applyTheme);
        getViewModel().themes.observe(this, this::observeThemes);
    }

    public final void applyTheme(Integer theme) {
        // Unboxes the Integer, so a null value throws. The stored value maps to a button: 0 checks
        // BRIGHT, 1 checks DARK and -1 checks DEFAULT. Any other value leaves the group as it is.
        switch (theme) {
            case 0:
                themeGroup.check(ThemeMode.BRIGHT.getButtonId());
                break;
            case 1:
                themeGroup.check(ThemeMode.DARK.getButtonId());
                break;
            case -1:
                themeGroup.check(ThemeMode.DEFAULT.getButtonId());
                break;
        }
    }

    public final void observeThemes(List myAppearances) {
        listUtils.forEach(myAppearances, (item, value) -> showConfirmDialog(item, value));
    }

    public final void showConfirmDialog(Object item, Object value) {
        // Only an entry whose value is 0 opens the dialog. A detached fragment has no context, so
        // it shows nothing.
        if (((Integer) value).intValue() == 0) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            new ConfirmDialog(context).show();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        themeGroup = (RadioGroup) view.findViewById(R.id.theme_radio_btn);
        themeGroup.setOnCheckedChangeListener(this::onThemeChecked);
    }
}
