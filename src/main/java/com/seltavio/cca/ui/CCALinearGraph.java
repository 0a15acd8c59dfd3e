package com.seltavio.cca.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Line graph of a number's activity (reports per month, oldest first) on the lookup screen. The
 * values are scaled so that the largest reaches the top; no data, or only zeros, draws a flat line
 * along the bottom.
 */
public class CCALinearGraph extends View {

	private int[] data;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float pointRadius;

	public CCALinearGraph(Context context) {
		super(context);
		setContext(context);
	}

	public CCALinearGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public CCALinearGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	/**
	 * Sizes the line and the points for the display of the given context.
	 */
	public void setContext(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));
		linePaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
		pointPaint.setColor(linePaint.getColor());
		pointRadius = 3 * density;
	}

	public void setData(int[] data) {
		this.data = data;
	}

	/**
	 * The y coordinate of a value: the largest value at the top edge, 0 at the bottom (both inside
	 * the padding and the point radius).
	 */
	public float getY(int value, int max, int height) {
		float top = getPaddingTop() + pointRadius;
		float bottom = height - getPaddingBottom() - pointRadius;
		if (max <= 0)
			return bottom;
		return bottom - (bottom - top) * value / max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		float left = getPaddingLeft() + pointRadius;
		float right = width - getPaddingRight() - pointRadius;
		if (data == null || data.length == 0) {
			float y = getY(0, 0, height);
			canvas.drawLine(left, y, right, y, linePaint);
			return;
		}
		int max = 0;
		for (int value : data)
			max = Math.max(max, value);
		float step = data.length > 1 ? (right - left) / (data.length - 1) : 0;
		Path path = new Path();
		for (int i = 0; i < data.length; i++) {
			float x = data.length > 1 ? left + step * i : (left + right) / 2;
			float y = getY(data[i], max, height);
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
			canvas.drawCircle(x, y, pointRadius, pointPaint);
		}
		canvas.drawPath(path, linePaint);
	}
}
