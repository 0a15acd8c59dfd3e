/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final ChartAnimator animator = new ChartAnimator();
	private final ViewPortHandler viewPortHandler = new ViewPortHandler();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] extraOffsets = new float[4];
	private BarChartRenderer renderer = new BarChartRenderer(this, animator, viewPortHandler);
	private BarData data;
	private boolean fitBars;
	private float xMin, xMax, yMax;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public BarData getData() {
		return data;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public ChartAnimator getAnimator() {
		return animator;
	}

	public ViewPortHandler getViewPortHandler() {
		return viewPortHandler;
	}

	public void setRenderer(BarChartRenderer renderer) {
		this.renderer = renderer;
	}

	/** Extra space around the data, in dp: left, top, right, bottom. */
	public void setExtraOffsets(float left, float top, float right, float bottom) {
		extraOffsets[0] = left;
		extraOffsets[1] = top;
		extraOffsets[2] = right;
		extraOffsets[3] = bottom;
	}

	/** Whether the whole width of the outermost bars is inside the chart. */
	public void setFitBars(boolean fit) {
		fitBars = fit;
	}

	public float toPixelX(float x) {
		RectF c = viewPortHandler.getContentRect();
		return xMax == xMin ? c.centerX() : c.left + (x - xMin) / (xMax - xMin) * c.width();
	}

	public float toPixelY(float y) {
		RectF c = viewPortHandler.getContentRect();
		return yMax <= 0 ? c.bottom : c.bottom - y / yMax * c.height();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null) {
			return;
		}
		float d = getResources().getDisplayMetrics().density;
		float[] bounds = data.getBounds();
		float half = fitBars ? data.getBarWidth() / 2 : 0;
		xMin = bounds[0] - half;
		xMax = bounds[1] + half;
		yMax = bounds[2];
		float labelSpace = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? xAxis.getTextSize() * d * 2 : 0;
		float legendSpace = legend.isEnabled() ? Math.max(legend.getFormSize(), legend.getTextSize()) * d * 2 : 0;
		boolean bottomLabels = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		viewPortHandler.setContent(getPaddingLeft() + extraOffsets[0] * d,
				getPaddingTop() + extraOffsets[1] * d + (bottomLabels ? 0 : labelSpace),
				getWidth() - getPaddingRight() - extraOffsets[2] * d,
				getHeight() - getPaddingBottom() - extraOffsets[3] * d - legendSpace - (bottomLabels ? labelSpace : 0));
		RectF c = viewPortHandler.getContentRect();
		if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
			paint.setColor(axisLeft.getTextColor());
			canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
		}
		renderer.drawData(canvas);
		if (labelSpace > 0) {
			paint.setColor(xAxis.getTextColor());
			paint.setTextSize(xAxis.getTextSize() * d);
			paint.setTextAlign(Paint.Align.CENTER);
			float y = bottomLabels ? c.bottom + labelSpace * 0.75f : c.top - labelSpace * 0.25f;
			for (float x = bounds[0]; x <= bounds[1]; x += Math.max(xAxis.getGranularity(), 1f)) {
				canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), toPixelX(x), y, paint);
			}
		}
		if (legendSpace > 0) {
			drawLegend(canvas, d, getHeight() - getPaddingBottom() - legendSpace / 2);
		}
	}

	private void drawLegend(Canvas canvas, float d, float centerY) {
		paint.setTextSize(legend.getTextSize() * d);
		paint.setTextAlign(Paint.Align.LEFT);
		float form = legend.getFormSize() * d / 2, gap = legend.getFormToTextSpace() * d, width = 0;
		for (IBarDataSet set : data.getDataSets()) {
			for (String label : set.getStackLabels()) {
				width += form + gap + paint.measureText(label) + 2 * gap;
			}
		}
		float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? getPaddingLeft()
				: legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? getWidth() - getPaddingRight() - width
				: (getWidth() - width) / 2;
		for (IBarDataSet set : data.getDataSets()) {
			String[] labels = set.getStackLabels();
			for (int i = 0; i < labels.length; i++) {
				paint.setColor(set.getColor(i));
				if (legend.getForm() == Legend.LegendForm.CIRCLE) {
					canvas.drawCircle(x + form / 2, centerY, form / 2, paint);
				} else {
					canvas.drawRect(x, centerY - form / 2, x + form, centerY + form / 2, paint);
				}
				x += form + gap;
				paint.setColor(legend.getTextColor());
				canvas.drawText(labels[i], x, centerY - (paint.ascent() + paint.descent()) / 2, paint);
				x += paint.measureText(labels[i]) + 2 * gap;
			}
		}
	}
}
