package com.seltavio.cca.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.TreeSet;

/**
 * Column of the initials beside a contacts list, top to bottom in alphabetical order: the distinct
 * letters of the given alphabet, in upper case.
 */
public class AlphabeticalIndexView extends View {

	private String letters = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabeticalIndexView(Context context) {
		this(context, null);
	}

	public AlphabeticalIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
		paint.setColor(0xFF757575);
	}

	/**
	 * Takes the letters of the text ("AnnBob" gives "ABNO"); other characters are left out.
	 */
	public void setAlphabet(String alphabet) {
		TreeSet<Character> set = new TreeSet<>();
		for (char c : alphabet.toCharArray())
			if (Character.isLetter(c))
				set.add(Character.toUpperCase(c));
		StringBuilder text = new StringBuilder();
		for (char c : set)
			text.append(c);
		letters = text.toString();
		invalidate();
	}

	public String getLetters() {
		return letters;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.isEmpty())
			return;
		float slot = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / letters.length();
		float x = getWidth() / 2f;
		for (int i = 0; i < letters.length(); i++) {
			float y = getPaddingTop() + slot * i + (slot - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(String.valueOf(letters.charAt(i)), x, y, paint);
		}
	}
}
