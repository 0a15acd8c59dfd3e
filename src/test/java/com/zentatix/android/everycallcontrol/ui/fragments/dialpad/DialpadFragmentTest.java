package com.zentatix.android.everycallcontrol.ui.fragments.dialpad;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zentatix.android.everycallcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dial pad types its keys at the cursor, a long press on 0 types "+", delete removes the last
 * digit and a long press on it clears the number; the slide fraction moves the pad down.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadFragmentTest {

	@Test
	public void keysTypeAndDeleteDigits() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DialpadFragment dialpad = new DialpadFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialpad).commitNow();
		View view = dialpad.getView();

		view.findViewById(R.id.dialpad_key_0).performLongClick();
		view.findViewById(R.id.dialpad_key_1).performClick();
		view.findViewById(R.id.dialpad_key_5).performClick();
		view.findViewById(R.id.dialpad_key_star).performClick();
		assertEquals("+15*", dialpad.getNumber());

		view.findViewById(R.id.dialpad_delete).performClick();
		assertEquals("+15", dialpad.getNumber());
		view.findViewById(R.id.dialpad_delete).performLongClick();
		assertEquals("", dialpad.getNumber());

		view.layout(0, 0, 400, 600);
		dialpad.setSlideFraction(0.25f);
		assertEquals(450f, view.getTranslationY(), 0.01f);
	}
}
