/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
	public enum LegendForm {SQUARE, CIRCLE, LINE}

	public enum LegendHorizontalAlignment {LEFT, CENTER, RIGHT}

	public enum LegendVerticalAlignment {TOP, CENTER, BOTTOM}

	public enum LegendOrientation {HORIZONTAL, VERTICAL}

	private LegendForm form = LegendForm.SQUARE;
	private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
	private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
	private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
	private float formSize = 8f;
	private float formToTextSpace = 5f;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	public LegendForm getForm() {
		return form;
	}

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
		horizontalAlignment = alignment;
	}

	public LegendHorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
		verticalAlignment = alignment;
	}

	public LegendVerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setOrientation(LegendOrientation orientation) {
		this.orientation = orientation;
	}

	public LegendOrientation getOrientation() {
		return orientation;
	}

	public void setFormSize(float size) {
		formSize = size;
	}

	public float getFormSize() {
		return formSize;
	}

	public void setFormToTextSpace(float space) {
		formToTextSpace = space;
	}

	public float getFormToTextSpace() {
		return formToTextSpace;
	}
}
