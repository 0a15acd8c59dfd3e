/*
 * An image view for tab icons that adds one custom drawable state, chosen from whether it is
 * active (pressed, focused or selected) and whether it shows a badge, so a state-list drawable can
 * pick one of four images.
 */
package com.zentatix.android.everycallcontrol.ui.customview.bottomappbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zentatix.android.everycallcontrol.R;

public class TabIcon extends AppCompatImageView {

    public static final int[] stateOff = {R.attr.state_off};
    public static final int[] stateOn = {R.attr.state_on};
    public static final int[] stateOffBadge = {R.attr.state_off_badge};
    public static final int[] stateOnBadge = {R.attr.state_on_badge};
    public boolean badge = false;


    public TabIcon(Context context) {
        super(context);
    }

    public TabIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for 3 extra state slots, room for the one custom state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        // Any of pressed, focused or selected counts as on; the badge flag then picks the badge or
        // plain variant, for example selected with a badge gives state_on_badge.
        if (isPressed() || isFocused() || isSelected())
            View.mergeDrawableStates(drawableState, badge ? stateOnBadge : stateOn);
        else
            View.mergeDrawableStates(drawableState, badge ? stateOffBadge : stateOff);

        return drawableState;
    }

    /**
     * refreshDrawableState makes Android call onCreateDrawableState again, so the icon updates at
     * once.
     */
    public void setBadge(boolean status) {
        this.badge = status;
        this.refreshDrawableState();
    }
}
