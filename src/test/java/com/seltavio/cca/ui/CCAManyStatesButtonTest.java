package com.seltavio.cca.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The weekday button cycles off, day, night on each click, before its click listener runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CCAManyStatesButtonTest {

	@Test
	public void clicksCycleTheStatesBeforeTheListenerRuns() {
		CCAManyStatesButton button = new CCAManyStatesButton(RuntimeEnvironment.getApplication());
		CCAManyStatesButton.DayState[] seen = new CCAManyStatesButton.DayState[1];
		button.setOnClickListener(v -> seen[0] = button.getDayState());
		assertTrue(button.isOff());

		button.performClick();
		assertEquals(CCAManyStatesButton.DayState.DAY, seen[0]);
		assertTrue(button.isSelected());
		button.performClick();
		assertEquals(CCAManyStatesButton.DayState.NIGHT, seen[0]);
		assertFalse(button.isDay());
		assertTrue(button.isActivated());
		button.performClick();
		assertTrue(button.isOff());
		assertFalse(button.isSelected());
	}
}
