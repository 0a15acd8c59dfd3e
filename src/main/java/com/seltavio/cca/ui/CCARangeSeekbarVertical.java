/*
 * Draws a vertical two-thumb range selector and turns touches into a selected minimum and maximum
 * of a numeric type. Both thumbs are held as normalized fractions of the track, from 0 at the top
 * to 1 at the bottom. The conversion methods map those fractions to real values and to pixel
 * offsets inside the padding. onTouchEvent picks the thumb near the touch on down and moves it
 * through trackTouchEvent. On release, stopDragging snaps both thumbs to the increment and then
 * the listener hears the new values. onDraw reads the same two fractions to paint the track, the
 * highlight and the thumbs.
 */
package com.seltavio.cca.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.zentatix.android.everycallcontrol.R;

import java.math.BigDecimal;

/**
 * Only the constructor that takes the range and a Context exists, so the view is created in code;
 * T sets the boxed type, checked by NumberType, in which selected values are returned.
 */
@SuppressLint("ViewConstructor")
public class CCARangeSeekbarVertical<T extends Number> extends ImageView {
    public static final int RED_COLOR = Color.argb(255, 220, 167, 167);
    public static final int GREEN_COLOR = Color.argb(255, 202, 220, 167);
    /**
     * The selected span between the thumbs is painted in this color.
     */
    public static final int HIGHLIGHT_COLOR = RED_COLOR;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap disabledThumb;
    private final Bitmap redThumb;
    private final Bitmap redThumbPressed;
    private final Bitmap greenThumb;
    private final Bitmap greenThumbPressed;

    private final float thumbWidth;
    /**
     * The half sizes center a thumb bitmap on the view's horizontal middle and on its y position
     * in drawThumb.
     */
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;
    private final float lineWidth = 4.0f;
    /**
     * Space kept at each end of the track, equal to half the thumb width, so a thumb at fraction 0
     * or 1 still fits inside the view.
     */
    private final float padding;

    private final T absoluteMinValue, absoluteMaxValue;
    private final NumberType numberType;
    /**
     * Double copies of the range and step are used in all arithmetic, so every supported Number
     * type is handled the same way.
     */
    private final double absoluteMinValuePrim, absoluteMaxValuePrim;
    private final double incrementPrim;
    /**
     * Thumb positions as fractions of the track, clamped to 0..1 by their setters; nothing keeps
     * the min fraction at or below the max fraction, so the thumbs may cross.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * One step as a fraction of the range, e.g. step 5 over 0..60 gives 1/12; stopDragging rounds
     * both thumbs to multiples of it.
     */
    private double normalizedIncrement = 0d;

    /**
     * Thumb grabbed by the current gesture, or null when none is; it selects the pressed bitmap
     * and decides which fraction trackTouchEvent moves.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private RectF trackRect = null;
    /**
     * Pointer whose y drives the drag; it is replaced when another finger goes down or when the
     * active one lifts.
     */
    private int activePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = 255;
    /**
     * Y of the active pointer when it went down, compared with later moves to tell when the touch
     * slop has been passed.
     */
    private float touchY;
    private int touchSlop;
    /**
     * True between startDragging and stopDragging; until it is set, moves only check the slop.
     */
    private boolean isDragging;

    /**
     * Decodes every thumb bitmap once and takes all thumb sizes from the disabled one. It fixes
     * the range and step as doubles, and NumberType.of throws here for an unsupported Number
     * class. The focus settings let the view take focus on touch, and the touch slop is read from
     * the platform configuration.
     */
    public CCARangeSeekbarVertical(T absoluteMinValue, T absoluteMaxValue, T increment, Context context) {
        super(context);
        this.disabledThumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scrubber_disabled);
        this.greenThumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scrubber_normal_green);
        this.greenThumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scrubber_pressed_green);
        this.redThumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scrubber_normal_red);
        this.redThumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scrubber_pressed_red);
        this.thumbWidth = disabledThumb.getWidth();
        this.thumbHalfWidth = 0.5f * thumbWidth;
        this.thumbHalfHeight = 0.5f * disabledThumb.getHeight();
        this.padding = thumbHalfWidth;
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMinValuePrim = absoluteMinValue.doubleValue();
        this.absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        this.incrementPrim = increment.doubleValue();
        this.normalizedIncrement = incrementPrim / (absoluteMaxValuePrim - absoluteMinValuePrim);
        this.numberType = NumberType.of(absoluteMinValue);
        this.trackRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    private double normalizeValue(T value) {
        // An empty range has no fraction to compute, so every value maps to the top.
        if (0.0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            return 0.0;
        }
        // Example: range 0..60 and value 15 give 15 / 60 = 0.25; values outside the range give
        // fractions below 0 or above 1, which the setters then clamp.
        return (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    /**
     * Picks the bitmap from the enabled state, the pressed state and the color, then draws it
     * centered horizontally on screenY.
     */
    private void drawThumb(float screenY, boolean pressed, Canvas canvas, boolean showGreen) {
        final Bitmap buttonToDraw;
        if (isEnabled()) {
            if (pressed) {
                if (showGreen) {
                    buttonToDraw = greenThumbPressed;
                } else {
                    buttonToDraw = redThumbPressed;
                }
            } else {
                if (showGreen) {
                    buttonToDraw = greenThumb;
                } else {
                    buttonToDraw = redThumb;
                }
            }
        } else {
            buttonToDraw = disabledThumb;
        }

        canvas.drawBitmap(buttonToDraw, getWidth() * 0.5f - thumbHalfWidth, screenY - thumbHalfHeight, paint);
    }

    /**
     * A thumb counts as hit when the touch is within one thumb width of its center; returns null
     * when neither thumb is near.
     */
    private Thumb getPressedThumb(float y) {
        boolean minPressed = isThumbNear(y, normalizedMinValue);
        boolean maxPressed = isThumbNear(y, normalizedMaxValue);

        // When both thumbs are in reach, a touch in the lower half takes MIN and one in the upper
        // half takes MAX, e.g. y 150 of height 200 gives 0.75 and picks MIN.
        if (minPressed && maxPressed) {
            return (y / getHeight() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minPressed) {
            return Thumb.MIN;
        } else if (maxPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    /**
     * Runs on ACTION_POINTER_UP; the index of the lifted pointer is unpacked from the action bits.
     */
    private final void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        // If the lifted finger was driving the drag, the other of the first two pointers takes
        // over, with its current y as the new reference.
        if (pointerId == activePointerId) {
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            touchY = ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private boolean isThumbNear(float y, double normalizedThumbValue) {
        return Math.abs(y - normalizedToScreenY(normalizedThumbValue)) <= thumbWidth;
    }

    /**
     * Builds a T from the fraction through numberType, applying Math.round to the fraction times
     * the range divided by the step.
     */
    private T denormalizeValue(double value) {
        return (T) numberType.toNumber(absoluteMinValuePrim + Math.round(value * (absoluteMaxValuePrim - absoluteMinValuePrim) / incrementPrim));
    }

    /**
     * Inverse of normalizedToScreenY, clamped to 0..1; a view no taller than both paddings returns
     * 0. Example: height 200, padding 10 and y 100 give 90 / 180 = 0.5.
     */
    private double screenYToNormalized(float screenCoord) {
        int height = getHeight();
        if (height <= (padding * 2)) {
            return 0.0;
        }
        double result = (screenCoord - padding) / (height - (padding * 2));
        return Math.min(1.0d, Math.max(0.0d, result));
    }

    /**
     * Example: with height 200 and padding 10, fraction 0 maps to y 10 and fraction 1 to y 190.
     */
    private float normalizedToScreenY(double normalizedCoord) {
        return (float) (padding + normalizedCoord * (getHeight() - (2 * padding)));
    }

    /**
     * Moves only the grabbed thumb to the active pointer's y; when no thumb is grabbed, nothing
     * changes.
     */
    private final void trackTouchEvent(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float y = event.getY(pointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(screenYToNormalized(y));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(screenYToNormalized(y));
        }
    }

    /**
     * The slop is scaled to screen density and is used in ACTION_MOVE to tell a drag from a tap.
     */
    private final void initTouchSlop() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Stops a parent from intercepting the rest of this gesture once a thumb is grabbed.
     */
    private void requestParentNoIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Reports the current values together with the thumb pressed at that moment, which is null
     * outside a gesture.
     */
    public void notifyValuesChanged() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), pressedThumb);
        }
    }

    void startDragging() {
        isDragging = true;
    }

    /**
     * Each fraction is rounded to the nearest step multiple, e.g. with a step of 1/12 a max of 0.3
     * becomes round(3.6) / 12 = 0.333. This runs on every ACTION_UP and on ACTION_CANCEL during a
     * drag.
     */
    void stopDragging() {
        isDragging = false;

        // snap both thumbs to the nearest increment step
        double normalizedMaxValueTemp = Math.round(normalizedMaxValue / normalizedIncrement) * normalizedIncrement;
        setNormalizedMaxValue(normalizedMaxValueTemp);

        double normalizedMinValueTemp = Math.round(normalizedMinValue / normalizedIncrement) * normalizedIncrement;
        setNormalizedMinValue(normalizedMinValueTemp);
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Converted on each call from the stored fraction, so the value follows the thumb during a
     * drag.
     */
    public T getSelectedMaxValue() {
        return denormalizeValue(normalizedMaxValue);
    }

    public T getSelectedMinValue() {
        return denormalizeValue(normalizedMinValue);
    }

    /**
     * Draws a gray line of lineWidth down the middle between the paddings, then, if the view is
     * enabled, the highlight, then both thumbs. trackRect is reused for every rectangle, so its
     * top and bottom are reset before each draw.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        trackRect.left = getWidth() * 0.5f - lineWidth * 0.5f;
        trackRect.top = padding;
        trackRect.right = trackRect.left + lineWidth;
        trackRect.bottom = getHeight() - padding;

        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        canvas.drawRect(trackRect, paint);

        if (isEnabled()) {
            // When the thumbs are in order, the span between them is highlighted.
            if (normalizedMaxValue >= normalizedMinValue) {
                trackRect.top = normalizedToScreenY(normalizedMinValue);
                trackRect.bottom = normalizedToScreenY(normalizedMaxValue);
                paint.setColor(HIGHLIGHT_COLOR);
                canvas.drawRect(trackRect, paint);
            } else {
                trackRect.top = padding;
                trackRect.bottom = normalizedToScreenY(normalizedMaxValue);
                paint.setColor(HIGHLIGHT_COLOR);
                canvas.drawRect(trackRect, paint);

                trackRect.top = normalizedToScreenY(normalizedMinValue);
                trackRect.bottom = getHeight() - padding;
                paint.setColor(HIGHLIGHT_COLOR);
                canvas.drawRect(trackRect, paint);
            }
        }

        // The min thumb uses the green bitmaps and the max thumb uses the red ones.
        drawThumb(normalizedToScreenY(normalizedMinValue), Thumb.MIN.equals(pressedThumb), canvas, true);
        drawThumb(normalizedToScreenY(normalizedMaxValue), Thumb.MAX.equals(pressedThumb), canvas, false);
    }

    /**
     * Asks for one thumb width across and 14 half heights of height, with the cast applied before
     * multiplying; e.g. a half height of 12.5 gives 12 × 14 = 168 pixels. EXACTLY takes the
     * parent's size, and AT_MOST caps the wanted size.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) thumbWidth;
        int height = 14 * (int) thumbHalfHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Expects the Bundle made by onSaveInstanceState and hands the nested parent state back to the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
    }

    /**
     * Saves only the two fractions, next to the parent state, under fixed keys.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    /**
     * A disabled view ignores touches. Every other action returns true so the rest of the gesture
     * keeps arriving here, except a down that misses both thumbs, which goes to the default
     * ImageView handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex;

                // Takes the last pointer in the event as the active one.
                pointerIndex = event.getPointerCount() - 1;

                activePointerId = event.getPointerId(pointerIndex);
                touchY = event.getY(event.findPointerIndex(activePointerId));

                pressedThumb = getPressedThumb(touchY);
                // A miss leaves pressedThumb null, so later moves change nothing.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                invalidate();
                startDragging();
                // Grabbing a thumb starts the drag at once and jumps the thumb to the touch y.
                trackTouchEvent(event);
                requestParentNoIntercept();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest finger takes over, so from now on the thumb follows its y.
                final int index = event.getPointerCount() - 1;

                touchY = event.getY(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    if (isDragging) {
                        trackTouchEvent(event);
                    } else {
                        final int pointerIndex = event.findPointerIndex(activePointerId);
                        final float y = event.getY(pointerIndex);

                        // Before a drag starts, the thumb moves only once the pointer has
                        // travelled more than touchSlop pixels from touchY.
                        if (Math.abs(y - touchY) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            trackTouchEvent(event);
                            requestParentNoIntercept();
                        }
                    }

                    // With notifyWhileDragging set, the listener hears every move while a thumb is
                    // held, before any snapping.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), pressedThumb);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag ends by applying the last y and snapping; without a drag, the same three
                // steps still move the grabbed thumb, if any, to the release point and snap both
                // thumbs.
                if (isDragging) {
                    trackTouchEvent(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    startDragging();
                    trackTouchEvent(event);
                    stopDragging();
                }
                // Cleared before notifying, so the listener receives a null thumb on release.
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), pressedThumb);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the position it reached and only snaps it; nothing is
                // reported.
                if (isDragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Clamps to 0..1 and redraws; it neither snaps to the step nor notifies the listener.
     */
    public void setNormalizedMaxValue(double value) {
        normalizedMaxValue = Math.min(1d, Math.max(0d, value));
        invalidate();
    }

    public void setNormalizedMinValue(double value) {
        normalizedMinValue = Math.min(1d, Math.max(0d, value));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * With updateImmediately set, the new listener is called at once with the current values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener, boolean updateImmediately) {
        setOnRangeSeekBarChangeListener(listener);
        if (listener != null && updateImmediately) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), pressedThumb);
        }
    }

    /**
     * With an empty range, max goes to the bottom end; otherwise a value outside the range is
     * clamped to the nearer end.
     */
    public void setSelectedMaxValue(T value) {
        if (0.0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            setNormalizedMaxValue(1.0d);
        } else {
            setNormalizedMaxValue(normalizeValue(value));
        }
    }

    /**
     * With an empty range, min goes to the top end.
     */
    public void setSelectedMinValue(T value) {
        if (0.0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            setNormalizedMinValue(0.0d);
        } else {
            setNormalizedMinValue(normalizeValue(value));
        }
    }

    public static enum Thumb {
        MIN, MAX;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * thumbId may be null, as it is on release.
         */
        void onRangeSeekBarValuesChanged(CCARangeSeekbarVertical<?> range, T minValue, T maxValue, Thumb thumbId);
    }

    /**
     * Records the boxed type the range was given in, so that denormalized doubles can be returned
     * in that type.
     */
    enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType of(E number) {
            if (number instanceof Long) {
                return LONG;
            }
            if (number instanceof Double) {
                return DOUBLE;
            }
            if (number instanceof Integer) {
                return INTEGER;
            }
            if (number instanceof Float) {
                return FLOAT;
            }
            if (number instanceof Short) {
                return SHORT;
            }
            if (number instanceof Byte) {
                return BYTE;
            }
            if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            // Any other Number subclass is rejected, so the constructor fails for it.
            throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
        }

        /**
         * Integral types are narrowed by a Java cast, which truncates toward zero, e.g. 2.9
         * becomes 2; BigDecimal is built from the double's canonical string form.
         */
        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

}
