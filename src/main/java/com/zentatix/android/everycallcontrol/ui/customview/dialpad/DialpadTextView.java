/*
 * A text view sized and drawn to the tight pixel bounds of its text glyphs rather than the usual
 * font line box. onMeasure reads the text and measures its bounds, and draw uses those saved
 * bounds, so a measure pass must come before drawing.
 */
package com.zentatix.android.everycallcontrol.ui.customview.dialpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class DialpadTextView extends AppCompatTextView {

    /**
     * Filled in onMeasure; draw uses this copy rather than reading getText again.
     */
    public String text;
    public final Rect textBounds = new Rect();

    public DialpadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        final Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Only the text is drawn. Shifting by the bounds places the glyph box at the origin: if
        // the bounds' top is -30, the baseline lands at y = 30.
        canvas.drawText(text, -textBounds.left, -textBounds.top, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        text = getText().toString();
        getPaint().getTextBounds(text, 0, text.length(), textBounds);
        // The text bounds are the desired size, and resolveSize clips them to the parent's limits
        // or uses an exact size it imposes.
        setMeasuredDimension(
                View.resolveSize(textBounds.width(), widthMeasureSpec),
                View.resolveSize(textBounds.height(), heightMeasureSpec)
        );
    }
}
