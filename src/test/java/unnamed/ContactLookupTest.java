package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.List;

/**
 * The copies of the contacts with their rules: found by list, text, group and number.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
		contact(1, "Bob", ",+12125550101,", ";3;", Constants.PermissionType.BLACK_LIST);
		contact(2, "alice", ",+12125550102,+13125550102,", ";3;4;", Constants.PermissionType.WHITE_LIST);
		contact(3, "Carl", ",", ";", Constants.PermissionType.UNSPECIFIED);
	}

	private static void contact(long id, String name, String numbers, String groups, Constants.PermissionType list) {
		ContactLookup contact = new ContactLookup();
		contact.id = id;
		contact.name = name;
		contact.nameAlt = name;
		contact.numberList = numbers;
		contact.groupList = groups;
		contact.listType = list;
		assertTrue(contact.save());
	}

	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<>();
		while (cursor.moveToNext()) names.add(new ContactLookup().fromCursor(cursor).name);
		cursor.close();
		return names;
	}

	@Test
	public void contactsAreFoundByListTextGroupAndNumber() {
		ContactLookup query = new ContactLookup();
		assertEquals(java.util.Arrays.asList("alice", "Bob", "Carl"), names(query.query(null, null, null, false, false, false)));
		assertEquals(java.util.Arrays.asList("alice", "Bob"), names(query.query(null, null, null, true, false, false)));
		assertEquals(java.util.Arrays.asList("Bob"), names(query.query(Constants.PermissionType.BLACK_LIST, null, null, true, false, false)));
		assertEquals(java.util.Arrays.asList("alice"), names(query.query(null, "1312", null, false, false, false)));
		assertEquals(java.util.Arrays.asList("alice"), names(query.query(null, null, new Integer[]{4}, false, false, false)));
		assertEquals(3, names(query.query(null, null, new Integer[]{ContactGroups.allContactsId}, false, false, false)).size());
		assertEquals(2, query.countGroupContacts(3));

		ContactLookup alice = ContactLookup.findByNumber(new TelephoneNumber("+13125550102", "US"));
		assertEquals(2, alice.id);
		assertTrue(alice.isLinked());
		assertFalse(alice.isBlocked());
		assertTrue(alice.isInGroups(new Integer[]{4}));
		assertFalse(alice.isInGroups(new Integer[]{5}));
		assertNull(ContactLookup.findByNumber(new TelephoneNumber("+19995550102", "US")));
		assertArrayEquals(new String[]{"+12125550101", "+12125550102"}, query.findNumbers("+1212"));
	}

	@Test
	public void aContactsRuleIsSavedAndItsStateKeyFollowsIt() {
		ContactLookup bob = new ContactLookup().load("1");
		String before = bob.getStateKey();
		bob.listType = Constants.PermissionType.WHITE_LIST;
		assertFalse(before.equals(bob.getStateKey()));
		assertTrue(bob.save());
		assertEquals(Constants.PermissionType.WHITE_LIST, new ContactLookup().load("1").listType);
		assertEquals(bob.getStateKey(), new ContactLookup().load("1").getStateKey());
	}
}
