package com.seltavio.cca.core.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltavio.cca.core.input.TelephoneNumber.Mask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import unnamed.AppContext;

/**
 * Reading, formatting and classifying numbers, and matching them against rule masks.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephoneNumberTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Locale.setDefault(Locale.US);
	}

	@Test
	public void readsNationalAndInternationalFormsIntoOneCanonicalNumber() {
		TelephoneNumber national = new TelephoneNumber("(212) 555-0123", "US");
		TelephoneNumber international = new TelephoneNumber("+1 212 555 0123", "DE");
		assertEquals("+12125550123", national.toString());
		assertEquals(national, international);
		assertEquals("US", international.getRegion());
		assertEquals("2125550123", national.getNumber());
		assertEquals("(212) 555-0123", national.getFormatted());
		assertEquals("212", national.getAreaCode());

		TelephoneNumber german = new TelephoneNumber("030 1234567", "DE");
		assertEquals("+49301234567", german.toString());
		assertEquals("0301234567", german.getNumber());
		assertEquals("+49 30 1234567", german.getFormatted());
		assertTrue(german.isInternational());
	}

	@Test
	public void withheldUnknownAndNamedSendersAreNoNumbers() {
		TelephoneNumber withheld = new TelephoneNumber("", "US");
		assertTrue(withheld.isPrivate());
		assertFalse(withheld.isKnown());
		assertTrue(new TelephoneNumber("-2", "US").isPrivate());
		TelephoneNumber unknown = new TelephoneNumber("-1", "US");
		assertTrue(unknown.isUnknown());
		assertFalse(unknown.isPrivate());
		assertFalse(unknown.isValid());

		// a sender name is kept as given, not read as a vanity number
		TelephoneNumber sender = new TelephoneNumber("AMAZON", "US");
		assertTrue(sender.isAlphanumeric());
		assertFalse(sender.isValid());
		assertEquals("AMAZON", sender.toString());

		TelephoneNumber garbage = new TelephoneNumber("12", "US");
		assertFalse(garbage.isValid());
		assertTrue(garbage.isTemporary());
		assertTrue(new TelephoneNumber("911", "US").isSpecial());
	}

	@Test
	public void masksMatchTheirShareOfTheNumber() {
		TelephoneNumber caller = new TelephoneNumber("+12125550123", "US");
		TelephoneNumber sameArea = new TelephoneNumber("+12129998888", "US");
		TelephoneNumber otherArea = new TelephoneNumber("+13125550123", "US");
		TelephoneNumber abroad = new TelephoneNumber("+447911123456", "GB");

		assertTrue(caller.matches(caller, Mask.FULL));
		assertFalse(caller.matches(sameArea, Mask.FULL));

		assertTrue(caller.matches(sameArea, Mask.AREA_CODE));
		assertFalse(caller.matches(otherArea, Mask.AREA_CODE));

		assertTrue(caller.matches(otherArea, Mask.WHOLE_COUNTRY));
		assertFalse(caller.matches(abroad, Mask.WHOLE_COUNTRY));

		TelephoneNumber prefix = new TelephoneNumber("+1212555", "US");
		assertTrue(prefix.matches(caller, Mask.PARTIAL));
		assertFalse(prefix.matches(sameArea, Mask.PARTIAL));

		// '*' any digits, '?' at most one; without '+' the pattern may skip the plus
		TelephoneNumber pattern = new TelephoneNumber("1212*0123", "US");
		pattern.setArbitrary("1212*0123");
		assertTrue(pattern.matches(caller, Mask.ARBITRARY));
		assertFalse(pattern.matches(otherArea, Mask.ARBITRARY));
		pattern.setArbitrary("+1212555012?");
		assertTrue(pattern.matches(caller, Mask.ARBITRARY));
		assertFalse(pattern.matches(abroad, Mask.ARBITRARY));
	}

	@Test
	public void areaCodePatternsExistOnlyForAreaCodesOfTheRegion() {
		TelephoneNumber manhattan = TelephoneNumber.forAreaCode("212", "US");
		assertNotNull(manhattan);
		assertEquals("+1212", manhattan.toString());
		assertEquals("212", manhattan.getAreaCode());
		assertEquals("+1 212*", manhattan.format(Mask.AREA_CODE));
		assertTrue(manhattan.matches(new TelephoneNumber("2125550123", "US"), Mask.AREA_CODE));
		assertNull(TelephoneNumber.forAreaCode("099", "US"));
		assertNull(TelephoneNumber.forAreaCode("", "US"));
	}
}
