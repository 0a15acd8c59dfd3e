package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.AllowedListFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.BlockedListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The call filter tabs: the first page is the blocked list, the second the allowed list, each tab
 * titled by its page.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFilterPagerAdapterTest {

	@Test
	public void tabsHandOnTheBlockedAndTheAllowedList() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment host = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

		CallFilterPagerAdapter adapter = new CallFilterPagerAdapter(host, 2);
		assertEquals(2, adapter.getItemCount());
		assertTrue(adapter.createFragment(0) instanceof BlockedListFragment);
		assertTrue(adapter.createFragment(1) instanceof AllowedListFragment);
		TextView allowed = adapter.createSelectedTabView(1).findViewById(R.id.screens_tab_title);
		assertEquals(activity.getString(R.string.allowed_numbers), allowed.getText().toString());
		assertTrue(allowed.isSelected());
	}
}
