/*
 * An edit field for dialled digits that never shows a soft keyboard. It turns off text suggestions
 * and on-focus keyboard display when built, and after every focus change and touch event it hides
 * the keyboard if the input method is active for this view.
 */
package com.zentatix.android.everycallcontrol.ui.customview.dialpad;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

public class DigitsEditText extends ResizingTextEditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adds the no-suggestions flag to the existing input type, keeping the other flags.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Stops focus from opening the keyboard; the touch and focus handlers below hide it if it
        // opens anyway.
        setShowSoftInputOnFocus(false);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is bound to this view, and skips the step
        // when the service is missing.
        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs the normal touch handling first, such as cursor placement, then hides any keyboard
        // it brought up, returning super's result.
        boolean ret = super.onTouchEvent(event);
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }

        return ret;
    }
}
