package com.seltavio.cca.ui;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Enter, or the keyboard's done action, hands the code on instead of typing a line.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemCodeEditTextTest {

	@Test
	public void enterAndDoneFireTheCallback() {
		RedeemCodeEditText input = new RedeemCodeEditText(RuntimeEnvironment.getApplication());
		int[] entered = {0};
		input.setOnEnterCallback(() -> entered[0]++);
		input.setText("ABC");

		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, entered[0]);
		assertEquals("ABC", input.getText().toString());

		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(2, entered[0]);
	}
}
