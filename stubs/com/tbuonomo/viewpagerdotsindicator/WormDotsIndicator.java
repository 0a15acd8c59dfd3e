/*
 * Working replacement for WormDotsIndicator (com.tbuonomo.viewpagerdotsindicator, not served here): one dot
 * a page of the attached ViewPager, the current page's dot drawn wide and filled, following the scroll.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WormDotsIndicator extends View {
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint wormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private ViewPager pager;
	private float position;

	public WormDotsIndicator(Context context) {
		this(context, null);
	}

	public WormDotsIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setStyle(Paint.Style.STROKE);
		dotPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		dotPaint.setColor(Color.GRAY);
		wormPaint.setColor(Color.DKGRAY);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		position = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int page, float offset, int offsetPixels) {
				position = page + offset;
				invalidate();
			}
		});
		invalidate();
	}

	private int count() {
		return pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (Math.max(count(), 1) * 24 * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (16 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = count();
		if (n == 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float size = 12 * density, step = 24 * density;
		float left = (getWidth() - n * step) / 2f + (step - size) / 2f, top = (getHeight() - size) / 2f;
		for (int i = 0; i < n; i++) {
			rect.set(left + i * step, top, left + i * step + size, top + size);
			canvas.drawOval(rect, dotPaint);
		}
		// The worm stretches from the current dot towards the next one while the pager scrolls.
		int page = (int) position;
		float offset = position - page;
		float start = left + page * step + (offset > 0.5f ? (offset - 0.5f) * 2 * step : 0);
		float end = left + page * step + size + Math.min(offset * 2, 1f) * step;
		rect.set(start, top, Math.min(end, left + (n - 1) * step + size), top + size);
		canvas.drawRoundRect(rect, size / 2, size / 2, wormPaint);
	}
}
