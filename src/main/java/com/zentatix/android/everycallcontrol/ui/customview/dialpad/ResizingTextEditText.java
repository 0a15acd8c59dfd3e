/*
 * An edit field that recomputes its text size whenever its view size or its text changes, each
 * time handing TextResizeUtils.resizeText the size it started with and a configured minimum.
 */
package com.zentatix.android.everycallcontrol.ui.customview.dialpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.zentatix.android.everycallcontrol.R;
import unnamed.TextResizeUtils;

/**
 * A subclass of EditText that resizes its text based
 * on the size of the view and the text inside.
 *
 */
public class ResizingTextEditText extends AppCompatEditText {

    public final int defaultTextSize;
    public final int minTextSize;

    public ResizingTextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, before any resize has run, so it keeps the text size set by the layout
        // attributes.
        defaultTextSize = (int) getTextSize();
        final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // Reads index 0 of the ResizingText styleable; when that attribute is absent the minimum
        // equals the default size.
        minTextSize = (int) attrArray.getDimension(0, defaultTextSize);
        attrArray.recycle();
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        TextResizeUtils.resizeText(this, defaultTextSize, minTextSize);
    }

    @Override public void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        TextResizeUtils.resizeText(this, defaultTextSize, minTextSize);
    }
}
