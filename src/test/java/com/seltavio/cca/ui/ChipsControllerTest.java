package com.seltavio.cca.ui;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Recipients text: only entries closed by a comma are chips, and a change of them is reported once.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipsControllerTest {

	@Test
	public void finishedEntriesAreChipsWithTheirLabelAndNumber() {
		assertEquals(Arrays.asList("Ann;;+15551234", "555"), ChipsController.getChips("Ann;;+15551234, 555,78"));
		assertEquals(Collections.emptyList(), ChipsController.getChips("555"));
		assertEquals("+15551234", ChipsController.getNumber("Ann;;+15551234"));
		assertEquals("Ann", ChipsController.getLabel("Ann;;+15551234"));
		assertEquals("555", ChipsController.getLabel("555"));
	}

	@Test
	public void aChangeOfTheChipsIsReportedOnce() {
		int[] changes = {0};
		ChipsController controller = new ChipsController(() -> changes[0]++);
		controller.afterTextChanged(new SpannableStringBuilder("55"));
		assertEquals(0, changes[0]);
		controller.afterTextChanged(new SpannableStringBuilder("555,"));
		controller.afterTextChanged(new SpannableStringBuilder("555,6"));
		assertEquals(1, changes[0]);
		controller.afterTextChanged(new SpannableStringBuilder(""));
		assertEquals(2, changes[0]);
	}
}
