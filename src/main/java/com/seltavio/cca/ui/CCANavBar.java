package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class CCANavBar extends Toolbar {
	public enum NavBarBtn { BTN_BACK, BTN_CUSTOM, BTN_PLUS, BTN_MORE, BTN_LOOKUP, BTN_FAVORITE, BTN_BLOCK, BTN_BACKUP }
	public enum NavBarToggler { TGL_PHONE_STAR }
	public interface Listener { }
	public CCANavBar(Context context, AttributeSet attrs) { super(context, attrs); }
}
