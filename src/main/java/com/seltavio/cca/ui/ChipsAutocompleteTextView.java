package com.seltavio.cca.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.seltavio.cca.core.input.TelephoneNumber;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;

/**
 * Recipients field of a message: "label;;number," entries, each finished entry drawn as a chip
 * with its label. A screen that is a ChipsController.ChipsListener hears when the finished entries
 * change.
 */
public class ChipsAutocompleteTextView extends AutoCompleteTextView {

	public ChipsAutocompleteTextView(Context context) {
		super(context);
		init(context);
	}

	public ChipsAutocompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChipsAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (context instanceof ChipsController.ChipsListener)
			addTextChangedListener(new ChipsController((ChipsController.ChipsListener) context));
	}

	/**
	 * The numbers of the finished entries, in order.
	 */
	public TelephoneNumber[] getAddresses() {
		List<TelephoneNumber> numbers = new ArrayList<>();
		for (String chip : ChipsController.getChips(getText()))
			numbers.add(AppContext.numberParser.parse(ChipsController.getNumber(chip)));
		return numbers.toArray(new TelephoneNumber[0]);
	}

	/**
	 * Draws each finished entry as a chip showing its label.
	 */
	public void setChips() {
		Editable text = getText();
		for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class))
			text.removeSpan(span);
		String value = text.toString();
		int start = 0;
		for (String chip : ChipsController.getChips(value)) {
			int at = value.indexOf(chip, start);
			if (at < 0)
				continue;
			int end = value.indexOf(ChipsController.ENTRY_SEPARATOR, at + chip.length());
			text.setSpan(new ChipSpan(ChipsController.getLabel(chip)), at, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = end + 1;
		}
	}

	/**
	 * A rounded chip with a label in place of the entry's text.
	 */
	public static class ChipSpan extends ReplacementSpan {
		private final String label;

		public ChipSpan(String label) {
			this.label = label;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			return (int) (paint.measureText(label) + paint.getTextSize());
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			float padding = paint.getTextSize() / 2;
			int color = paint.getColor();
			paint.setAlpha(40);
			canvas.drawRoundRect(new RectF(x, top, x + paint.measureText(label) + 2 * padding, bottom), padding, padding, paint);
			paint.setColor(color);
			canvas.drawText(label, x + padding, y, paint);
		}
	}
}
