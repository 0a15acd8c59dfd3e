package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Input of a redeem code. The Enter key, or the keyboard's done/go action, hands the code to the
 * callback instead of adding a line.
 */
public class RedeemCodeEditText extends EditText {

	public interface EnterCallback {
		void onEnter();
	}

	private EnterCallback enterCallback;

	public RedeemCodeEditText(Context context) {
		super(context);
		init();
	}

	public RedeemCodeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RedeemCodeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setOnEditorActionListener((v, actionId, event) -> {
			boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enterKey)
				return fireEnter();
			return false;
		});
	}

	public void setOnEnterCallback(EnterCallback callback) {
		this.enterCallback = callback;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && enterCallback != null)
			return fireEnter();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key down of Enter is swallowed so that no line break or focus move happens before the
		// key up fires the callback.
		if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && enterCallback != null)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	private boolean fireEnter() {
		if (enterCallback == null)
			return false;
		enterCallback.onEnter();
		return true;
	}
}
