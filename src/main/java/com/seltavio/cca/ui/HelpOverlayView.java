package com.seltavio.cca.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DialogUtils;

/**
 * One page of help: hints that point at views of the screen (a text placed in a direction from the
 * view, with a line to it) and the text of an HTML page from the assets at the bottom.
 */
public class HelpOverlayView extends FrameLayout {

	/** Where the hint's text goes, seen from the view it points at. */
	public enum Direction {
		NORTH(0, -1), NORTH_EAST(1, -1), NORTH_WEST(-1, -1), EAST(1, 0), WEST(-1, 0), SOUTH(0, 1), SOUTH_WEST(-1, 1);

		final int dx;
		final int dy;

		Direction(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
		}
	}

	private static class Hint {
		final View anchor;
		final String text;
		final Direction direction;
		final int offsetX;
		final int offsetY;
		final int padding;

		Hint(View anchor, String text, Direction direction, int offsetX, int offsetY, int padding) {
			this.anchor = anchor;
			this.text = text;
			this.direction = direction;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.padding = padding;
		}
	}

	private static final int TEXT_WIDTH_DP = 160;

	private final List<Hint> hints = new ArrayList<>();
	private final TextView pageText;
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Anchors of the first and the last hint of the page. */
	public View firstItem;
	public View lastItem;

	public HelpOverlayView(Context context) {
		this(context, null);
	}

	public HelpOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xB0000000);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(DialogUtils.dpToPx(14));
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(DialogUtils.dpToPx(2));
		pageText = new TextView(context);
		pageText.setTextColor(Color.WHITE);
		int pad = DialogUtils.dpToPx(16);
		pageText.setPadding(pad, pad, pad, pad);
		addView(pageText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/**
	 * @param root the view the positions are measured in (unused when the overlay covers it)
	 * @param offsetX dp from the view in the direction's horizontal sense
	 * @param offsetY dp from the view in the direction's vertical sense
	 */
	public void addHint(View anchor, String text, ViewGroup root, Direction direction, int offsetX, int offsetY) {
		addHint(anchor, text, root, direction, offsetX, offsetY, 0);
	}

	/**
	 * @param padding dp kept free around the view
	 */
	public void addHint(View anchor, String text, ViewGroup root, Direction direction, int offsetX, int offsetY, int padding) {
		if (anchor == null) {
			return;
		}
		hints.add(new Hint(anchor, text, direction, offsetX, offsetY, padding));
		if (firstItem == null) {
			firstItem = anchor;
		}
		lastItem = anchor;
		invalidate();
	}

	public View getFirstItem() {
		return hints.isEmpty() ? null : hints.get(0).anchor;
	}

	public View getLastItem() {
		return hints.isEmpty() ? null : hints.get(hints.size() - 1).anchor;
	}

	/**
	 * Shows the text of the HTML asset at the bottom of the page.
	 */
	@SuppressWarnings("deprecation")
	public void loadPage(String assetName) {
		pageText.setText(Html.fromHtml(DialogUtils.readAsset(assetName, getContext())));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] own = new int[2];
		getLocationInWindow(own);
		int textWidth = DialogUtils.dpToPx(TEXT_WIDTH_DP);
		for (Hint hint : hints) {
			if (!hint.anchor.isShown()) {
				continue;
			}
			int[] at = new int[2];
			hint.anchor.getLocationInWindow(at);
			int pad = DialogUtils.dpToPx(hint.padding);
			Rect box = new Rect(at[0] - own[0] - pad, at[1] - own[1] - pad,
					at[0] - own[0] + hint.anchor.getWidth() + pad, at[1] - own[1] + hint.anchor.getHeight() + pad);
			float fromX = box.centerX() + hint.direction.dx * box.width() / 2f;
			float fromY = box.centerY() + hint.direction.dy * box.height() / 2f;
			float toX = fromX + hint.direction.dx * DialogUtils.dpToPx(hint.offsetX);
			float toY = fromY + hint.direction.dy * DialogUtils.dpToPx(hint.offsetY);
			canvas.drawLine(fromX, fromY, toX, toY, linePaint);
			StaticLayout layout = new StaticLayout(hint.text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			float left = hint.direction.dx < 0 ? toX - textWidth : hint.direction.dx > 0 ? toX : toX - textWidth / 2f;
			float top = hint.direction.dy < 0 ? toY - layout.getHeight() : hint.direction.dy > 0 ? toY : toY - layout.getHeight() / 2f;
			left = Math.max(0, Math.min(left, getWidth() - textWidth));
			canvas.save();
			canvas.translate(left, Math.max(0, top));
			layout.draw(canvas);
			canvas.restore();
		}
	}
}
