/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws each entry as a column of stacked segments, each segment in its stack colour, with its value. */
public class BarChartRenderer {
	protected final BarChart chart;
	protected final ChartAnimator animator;
	protected final ViewPortHandler viewPortHandler;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bar = new RectF();

	public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
		this.chart = chart;
		this.animator = animator;
		this.viewPortHandler = viewPortHandler;
		valuePaint.setTextAlign(Paint.Align.CENTER);
	}

	public void drawData(Canvas canvas) {
		BarData data = chart.getData();
		if (data == null) {
			return;
		}
		float density = chart.getResources().getDisplayMetrics().density;
		for (IBarDataSet set : data.getDataSets()) {
			valuePaint.setColor(set.getValueTextColor());
			valuePaint.setTextSize(set.getValueTextSize() * density);
			for (BarEntry e : set.getEntries()) {
				float left = chart.toPixelX(e.getX() - data.getBarWidth() / 2), right = chart.toPixelX(e.getX() + data.getBarWidth() / 2);
				float sum = 0;
				float[] values = e.getYVals();
				for (int i = 0; i < values.length; i++) {
					float bottom = chart.toPixelY(sum * animator.getPhaseY());
					sum += values[i];
					float top = chart.toPixelY(sum * animator.getPhaseY());
					barPaint.setColor(set.getColor(i));
					bar.set(left, top, right, bottom);
					canvas.drawRect(bar, barPaint);
					if (set.isDrawValuesEnabled() && values[i] > 0 && bottom - top > valuePaint.getTextSize()) {
						canvas.drawText(set.getValueFormatter().getFormattedValue(values[i]), (left + right) / 2,
								(top + bottom + valuePaint.getTextSize()) / 2 - valuePaint.descent() / 2, valuePaint);
					}
				}
			}
		}
	}
}
