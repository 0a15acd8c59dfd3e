package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Contact rows: the heading of a name and the numbers a row shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAdapterTest {

	@Test
	public void namesAreHeadedByTheirInitialWhenItIsInTheIndex() {
		ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), null, null);
		adapter.setAlphaIndex("AnnZedbob");
		assertEquals("A", adapter.getSection("ann"));
		assertEquals("B", adapter.getSection("Bob"));
		assertEquals("#", adapter.getSection("Carl"));
		assertEquals("#", adapter.getSection("+1 555"));
		assertEquals("#", adapter.getSection(null));
	}

	@Test
	public void numberListsReadAsCommaSeparatedNumbers() {
		assertEquals("+15551234, +15559876", ContactListAdapter.formatNumbers(",+15551234,+15559876,"));
		assertEquals("", ContactListAdapter.formatNumbers(","));
		assertEquals("", ContactListAdapter.formatNumbers(null));
	}
}
