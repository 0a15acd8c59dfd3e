/*
 * Lets the user pick one of three call screen themes and open a preview of it. Three check boxes
 * and three matching images share one click handler. It leaves exactly one box checked and stores
 * the chosen ThemeColor name in GENERAL_CALLSCREEN_THEME. The preview image launches
 * PreviewActivity with the PreviewSettings value that matches the checked box. On view creation
 * the stored name is read, an empty value is replaced by BLUE and saved, and the matching box is
 * checked.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.theme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.theme.PreviewActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.PreviewSettings;
import unnamed.BaseViewModel;
import unnamed.ThemeColor;
import com.seltavio.cca.core.configuration.Preferences;

public class ThemeFragment extends BaseFragment<BaseViewModel> implements View.OnClickListener {

    /**
     * These are assigned in onViewCreated, and onClick relies on them being set before any click
     * arrives.
     */
    public CheckBox blackCheck;
    public CheckBox blueCheck;
    public CheckBox whiteCheck;

    @Override
    public void initViews() {
        setLayoutResId(R.layout.theme_fragment);
        // Passes no view model class; onViewModelReady is left empty to match.
        setViewModelClass(null);
    }

    @Override
    public void onViewModelReady() {

    }

    public String getTitle() {
        return getResources().getString(R.string.theme_title);
    }

    public final void openPreview(PreviewSettings type) {
        Intent i = new Intent();
        i.setClass(requireActivity(), PreviewActivity.class);
        // NO_HISTORY keeps the preview off the back stack once it is left. CLEAR_TOP finishes any
        // activities above an existing instance, and NEW_TASK allows starting from a non-activity
        // context.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The PreviewSettings value travels as a serializable extra, and the preview reads it back
        // by casting.
        i.putExtra(PreviewActivity.TYPE_EXTRA, type);
        startActivity(i);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar()
                .showTitleWithBack(getTitle(), this::onBackClicked);
    }

    private void onBackClicked(View v){
        activity.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A box and the image of the same color act identically. Each branch unchecks the other
        // two boxes. Clicking an already checked box toggles it off first, and setChecked(true)
        // turns it back on, so one box always stays checked.
        if (v.getId() == R.id.cbBlack || v.getId() == R.id.imgBlack) {
            blackCheck.setChecked(true);
            blueCheck.setChecked(false);
            whiteCheck.setChecked(false);

            // The enum name is stored so onViewCreated can rebuild it with valueOf. DARK pairs
            // with the BLACK preview and LIGHT with WHITE.
            Preferences.Option.GENERAL_CALLSCREEN_THEME.set(ThemeColor.DARK.name());
        } else if (v.getId() == R.id.cbBlue || v.getId() == R.id.imgBlue) {
            blackCheck.setChecked(false);
            blueCheck.setChecked(true);
            whiteCheck.setChecked(false);

            Preferences.Option.GENERAL_CALLSCREEN_THEME.set(ThemeColor.BLUE.name());
        } else if (v.getId() == R.id.cbWhite || v.getId() == R.id.imgWhite) {
            blackCheck.setChecked(false);
            blueCheck.setChecked(false);
            whiteCheck.setChecked(true);

            Preferences.Option.GENERAL_CALLSCREEN_THEME.set(ThemeColor.LIGHT.name());
        } else if (v.getId() == R.id.imgPreview) {
            // The preview follows whichever box is currently checked. If none is checked, nothing
            // opens.
            if (blackCheck.isChecked()) openPreview(PreviewSettings.BLACK);
            else if (blueCheck.isChecked()) openPreview(PreviewSettings.BLUE);
            else if (whiteCheck.isChecked()) openPreview(PreviewSettings.WHITE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        blackCheck = view.findViewById(R.id.cbBlack);
        blueCheck = view.findViewById(R.id.cbBlue);
        whiteCheck = view.findViewById(R.id.cbWhite);

        ImageView preview = view.findViewById(R.id.imgPreview);

        ImageView imgBlack = view.findViewById(R.id.imgBlack);
        ImageView imgBlue = view.findViewById(R.id.imgBlue);
        ImageView imgWhite = view.findViewById(R.id.imgWhite);

        blackCheck.setOnClickListener(this);
        blueCheck.setOnClickListener(this);
        whiteCheck.setOnClickListener(this);

        preview.setOnClickListener(this);

        imgBlack.setOnClickListener(this);
        imgBlue.setOnClickListener(this);
        imgWhite.setOnClickListener(this);

        final Preferences.Option themeSetting = Preferences.Option.GENERAL_CALLSCREEN_THEME;
        String themeContent = themeSetting.getString();
        // No stored theme yet: fall back to blue and persist it
        if (themeContent.isEmpty()) {
            themeContent = ThemeColor.BLUE.name();
            themeSetting.set(themeContent);
        }
        // valueOf throws IllegalArgumentException unless the stored string is exactly the name of
        // a ThemeColor constant.
        final ThemeColor color = ThemeColor.valueOf(themeContent);

        switch (color) {
            case DARK:
                blackCheck.setChecked(true);
                break;
            case LIGHT:
                whiteCheck.setChecked(true);
                break;
            // Covers BLUE and any other ThemeColor constant, so every stored value checks some
            // box.
            default:
                blueCheck.setChecked(true);
                break;
        }
    }
}
