/*
 * Draws a ring chart: a full circle track in trackColor, then one stroked arc per slice, taking
 * the color from slices and the angles from arcs at the same index. setPieData turns entries into
 * arcs measured against a total. With no animation, the same list serves as both slices and arcs.
 * Otherwise the list goes to a PieAnimation that startAnimation runs. onMeasure fixes the radius,
 * the arc bounding box and the center that onDraw uses, so until a measure pass the defaults of
 * 500 and 0 apply.
 */
package com.zentatix.android.everycallcontrol.ui.customview.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;

import unnamed.ChartInterpolator;
import androidx.core.content.ContextCompat;
import unnamed.DialogUtils;
import unnamed.PieAnimation;
import unnamed.PieArc;
import unnamed.PieData;
import unnamed.PieEntry;

public class PieChart extends View {

    /**
     * Supplies the start and sweep angles in onDraw, read at the same index as slices, so it must
     * hold at least as many items as slices.
     */
    public ArrayList<PieArc> arcs = new ArrayList<>();
    /**
     * Arcs built from the latest PieData; they give the colors in onDraw and are the list handed
     * to any PieAnimation.
     */
    public ArrayList<PieArc> slices = new ArrayList<>();
    public final RectF arcBounds = new RectF(); // Bounding box of the arcs.
    public int strokeWidth;
    public float radius = 500f;
    public float centerX = 0f;
    public float centerY = 0f;

    public int trackColor = 0;

    @SuppressWarnings("unused") public PieChart(Context context) {
        super(context);
        initDefaults(context);
    }
    @SuppressWarnings("unused") public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults(context);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults(context);
    }

    public final void initDefaults(final Context context) {
        // Six density-independent pixels converted to pixels for the current screen.
        strokeWidth = DialogUtils.dpToPx(6);
        trackColor = ContextCompat.getColor(context, R.color.whiteOnBlack);
    }

    /**
     * A new stroke-only, anti-aliased paint is made on each draw, so it uses whatever strokeWidth
     * holds at that moment.
     */
    public final Paint createPaint() {
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the track.
        Paint paint = createPaint();
        paint.setColor(trackColor);
        // Drawn before the loop so the slice arcs paint over it; its radius reaches one stroke
        // width beyond radius.
        canvas.drawCircle(centerX, centerY, radius + strokeWidth, paint);

        // Colors come from the slices, angles from the (possibly animated) arcs
        for (int i = 0; i < slices.size(); i++) {
            paint.setColor(slices.get(i).getColor());
            // useCenter is false, so each slice is an open stroked arc rather than a filled wedge.
            canvas.drawArc(arcBounds, arcs.get(i).getStartAngle(), arcs.get(i).getSweepAngle(), false, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getMeasuredWidth() / 2 is integer division. Example: width 401, no padding, stroke 18 px gives
        // 200 - 36 = 164.
        this.radius = getMeasuredWidth() / 2 - getPaddingStart() - getPaddingEnd() - strokeWidth - strokeWidth;
        // The box is inset by one stroke width plus padding on each side; width and height 401, no
        // padding and stroke 18 give 18..383 on both axes, centered at 200.5.
        arcBounds.set(
                0f + strokeWidth + getPaddingStart(),
                0f + strokeWidth + getPaddingTop(),
                getMeasuredWidth() - strokeWidth - getPaddingRight(),
                getMeasuredHeight() - strokeWidth - getPaddingBottom());

        // Compute the center of the box that bounds the pie
        this.centerX = (float) arcBounds.centerX();
        this.centerY = (float) arcBounds.centerY();
    }

    public void setPieData(PieData pieData, PieAnimation animation) {
        // A null total means none was given, so the entry values are summed; entries 2, 3 and 5
        // give a total of 10.
        Float total = pieData.total;
        if (total == null) {
            float sliceSum = 0f;
            for (PieEntry slice : pieData.entries) sliceSum += slice.value;
            total = sliceSum;
        }

        this.slices = (ArrayList<PieArc>) PieEntry.toArcs(pieData.entries, total);
        // Without an animation, arcs and slices refer to the same list, so the next draw shows the
        // final angles at once.
        if (animation != null) {
            animation.setArcs(slices);
            animation.setInterpolator(new ChartInterpolator());
            startAnimation(animation);
        } else {
            arcs = slices;
        }
    }


    @Override
    public void startAnimation(final Animation animation) {
        // Any PieAnimation started on this view, through setPieData or directly, is given the
        // current slices before it runs.
        if (animation instanceof PieAnimation)
            ((PieAnimation) animation).setArcs(slices);

        super.startAnimation(animation);
    }

}
