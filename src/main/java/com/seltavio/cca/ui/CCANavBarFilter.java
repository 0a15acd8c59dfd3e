package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CCANavBarFilter extends LinearLayout {
	public CCANavBarFilter(Context context, AttributeSet attrs) { super(context, attrs); }
}
