/*
 * Draws a static mock of the call screen in one of three color themes, passed in as a serializable
 * argument. newInstance stores the theme in the arguments bundle, and onViewCreated reads it back.
 * It starts from light defaults, then overrides the background and wave drawable for black or
 * blue, or the text color and message icon for white. Finally it applies one text color to every
 * label and to the divider line.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.theme;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.PreviewSettings;
import unnamed.BaseViewModel;
import androidx.core.content.ContextCompat;

public class PreviewFragment extends BaseFragment<BaseViewModel> {
    /**
     * The key is the class's simple name plus a suffix, giving "PreviewFragment_type".
     */
    public static final String ARG_TYPE = PreviewFragment.class.getSimpleName() + "_type";

    /**
     * Stays null until onViewCreated finds arguments. When it is null or matches no branch, the
     * light defaults are used unchanged.
     */
    public PreviewSettings themeType;

    public static PreviewFragment newInstance(PreviewSettings themeType) {
        PreviewFragment fragment = new PreviewFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, themeType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.preview_fragment);
    }

    @Override
    public void onViewModelReady() {

    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            themeType = (PreviewSettings) args.getSerializable(ARG_TYPE);
        }

        TextView vendorText = view.findViewById(R.id.txtVendor);
        TextView nameText = view.findViewById(R.id.txtName);
        TextView lineTypeText = view.findViewById(R.id.txtCallControl);
        TextView numberText = view.findViewById(R.id.txtNumber);
        TextView statusText = view.findViewById(R.id.txtBlock);
        View vertLine = view.findViewById(R.id.imgLine);
        ImageView msg = view.findViewById(R.id.imgMsg);
        ConstraintLayout waves = view.findViewById(R.id.previewWaves);

        // Defaults are a light background, light-blue waves, white text and a light message icon.
        // Black and blue change only the background and waves, so they keep white text. White
        // keeps the light background but switches to black text and the dark icon.
        int bgcolor = ContextCompat.getColor(requireContext(), R.color.call_screen_light_bg);
        int waveBg = R.drawable.callscreen_waves_light_blue;
        int txtColor = ContextCompat.getColor(requireContext(), R.color.call_screen_white_text);
        int msgIcon = R.drawable.ic_msg_icon_light;

        if (themeType == PreviewSettings.BLACK) {
            bgcolor = ContextCompat.getColor(requireContext(), R.color.colorDefaultBlack);
            waveBg = R.drawable.callscreen_waves_black;

        }
        else if (themeType == PreviewSettings.BLUE) {
            bgcolor = ContextCompat.getColor(requireContext(), R.color.call_screen_blue_bg);
            waveBg = R.drawable.callscreen_waves_blue;
        }
        else if (themeType == PreviewSettings.WHITE){
            txtColor = ContextCompat.getColor(requireContext(), R.color.colorDefaultBlack);
            msgIcon = R.drawable.ic_msg_icon_dark;
        }

        waves.setBackgroundResource(waveBg);
        // The layout's root view is cast to ConstraintLayout, so the inflated root must be one or
        // the cast throws ClassCastException.
        ConstraintLayout clayout = (ConstraintLayout) view;
        clayout.setBackgroundColor(bgcolor);
        msg.setImageResource(msgIcon);

        vendorText.setTextColor(txtColor);
        nameText.setTextColor(txtColor);
        lineTypeText.setTextColor(txtColor);
        numberText.setTextColor(txtColor);
        statusText.setTextColor(txtColor);
        vertLine.setBackgroundColor(txtColor);

        // The back image hands control to the host activity's back handling rather than closing
        // this fragment directly.
        View back = view.findViewById(R.id.imgBack);
        back.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v){
        requireActivity().onBackPressed();
    }
}
