package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Block and allow rules: saved and read back, found for a number narrowest mask first, and kept
 * once per number.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistEntry2Test {

	private static final TelephoneNumber CALLER = new TelephoneNumber("+12125550123", "US");

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
	}

	private static BlacklistEntry2 rule(TelephoneNumber number, TelephoneNumber.Mask mask, Constants.PermissionType list) {
		BlacklistEntry2 rule = new BlacklistEntry2();
		rule.number = number;
		rule.maskType = mask;
		rule.listType = list;
		assertTrue(rule.save());
		return rule;
	}

	private static List<BlacklistEntry2> read(Cursor cursor) {
		List<BlacklistEntry2> rules = new ArrayList<>();
		while (cursor.moveToNext()) rules.add(new BlacklistEntry2().fromCursor(cursor));
		cursor.close();
		return rules;
	}

	@Test
	public void aSavedRuleReadsBackAndSetNumberReusesTheStoredRule() {
		BlacklistEntry2 rule = new BlacklistEntry2().setNumber(CALLER);
		rule.listType = Constants.PermissionType.BLACK_LIST;
		rule.channels = EnumSet.of(Constants.ContentType.SMS, Constants.ContentType.MMS);
		rule.action = Constants.BlockMode.VOICE_MAIL;
		rule.name = "Pest";
		assertTrue(rule.save());
		long modified = Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong();
		assertTrue(modified > 0);

		BlacklistEntry2 loaded = new BlacklistEntry2().loadById(String.valueOf(rule.id));
		assertEquals(CALLER, loaded.number);
		assertEquals(TelephoneNumber.Mask.FULL, loaded.maskType);
		assertEquals(Constants.PermissionType.BLACK_LIST, loaded.listType);
		assertEquals(EnumSet.of(Constants.ContentType.SMS, Constants.ContentType.MMS), loaded.channels);
		assertEquals(Constants.BlockMode.VOICE_MAIL, loaded.action);
		assertEquals("Pest", loaded.name);
		assertEquals(rule.key(), loaded.key());

		// the same number again edits the stored rule instead of adding one
		BlacklistEntry2 again = new BlacklistEntry2().setNumber(new TelephoneNumber("(212) 555-0123", "US"));
		assertEquals(rule.id, again.id);
		again.listType = Constants.PermissionType.WHITE_LIST;
		assertTrue(again.save());
		assertEquals(1, read(new BlacklistEntry2().queryAll()).size());
		assertEquals(Constants.PermissionType.WHITE_LIST, new BlacklistEntry2().loadByNumber(CALLER).listType);

		assertTrue(again.delete());
		assertEquals(0, new BlacklistEntry2().loadByNumber(CALLER).id);
	}

	@Test
	public void theRulesOfANumberComeNarrowestMaskFirst() {
		rule(CALLER, TelephoneNumber.Mask.WHOLE_COUNTRY, Constants.PermissionType.BLACK_LIST);
		rule(TelephoneNumber.forAreaCode("212", "US"), TelephoneNumber.Mask.AREA_CODE, Constants.PermissionType.WHITE_LIST);
		rule(new TelephoneNumber("+13125550123", "US"), TelephoneNumber.Mask.FULL, Constants.PermissionType.BLACK_LIST);
		rule(CALLER, TelephoneNumber.Mask.FULL, Constants.PermissionType.BLACK_LIST);

		List<BlacklistEntry2> matching = read(new BlacklistEntry2().query(CALLER));
		assertEquals(3, matching.size());
		assertEquals(TelephoneNumber.Mask.FULL, matching.get(0).maskType);
		assertEquals(TelephoneNumber.Mask.AREA_CODE, matching.get(1).maskType);
		assertEquals(TelephoneNumber.Mask.WHOLE_COUNTRY, matching.get(2).maskType);
		assertEquals("+1 212*", matching.get(1).label());

		// only the FULL rule of the number is its own
		assertEquals(TelephoneNumber.Mask.FULL, new BlacklistEntry2().loadByNumber(CALLER).maskType);
		BlacklistEntry2 byLabel = new BlacklistEntry2().parseNumber("+1 212*");
		assertEquals(Constants.PermissionType.WHITE_LIST, byLabel.listType);
		assertEquals(3, read(new BlacklistEntry2().queryList(Constants.PermissionType.BLACK_LIST)).size());
	}

	@Test
	public void fullRulesOfValidNumbersCarryTheDeviceForm() {
		BlacklistEntry2 rule = rule(CALLER, TelephoneNumber.Mask.FULL, Constants.PermissionType.BLACK_LIST);
		Cursor cursor = new BlacklistEntry2().querySelection(BlacklistEntry2.ID + " = ?", new String[]{String.valueOf(rule.id)});
		assertNotNull(cursor);
		assertTrue(cursor.moveToFirst());
		long international = cursor.getLong(cursor.getColumnIndex(BlacklistEntry2.INTERNATIONAL_NUMBER)) ^ 0xfeffffffffffffffL;
		long national = cursor.getLong(cursor.getColumnIndex(BlacklistEntry2.NATIONAL_NUMBER)) ^ 0xfeffffffffffffffL;
		cursor.close();
		assertEquals("12125550123", BcdCodec.decodeDigits(BcdCodec.longToBytes(international)));
		assertEquals("2125550123", BcdCodec.decodeDigits(BcdCodec.longToBytes(national)));

		BlacklistEntry2 area = rule(TelephoneNumber.forAreaCode("212", "US"), TelephoneNumber.Mask.AREA_CODE, Constants.PermissionType.BLACK_LIST);
		cursor = new BlacklistEntry2().querySelection(BlacklistEntry2.ID + " = ?", new String[]{String.valueOf(area.id)});
		assertTrue(cursor.moveToFirst());
		assertTrue(cursor.isNull(cursor.getColumnIndex(BlacklistEntry2.INTERNATIONAL_NUMBER)));
		cursor.close();
	}
}
