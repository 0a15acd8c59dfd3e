package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings rows: showing the stored state reports nothing; a user's toggle reports the new state
 * and the row, a tap on a row without a switch reports the row.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

	@Test
	public void onlyUserActionsAreReported() {
		Context context = RuntimeEnvironment.getApplication();
		List<SettingItem> items = Arrays.asList(
				new SettingItem(NotificationKind.STATUS_NOTIF, "Status", "", true),
				new SettingItem(NotificationKind.BLOCKED_NOTIF, "Blocked", "", false),
				new SettingItem(null, "Appearance", null));
		List<Object[]> events = new ArrayList<>();
		SettingsAdapter adapter = new SettingsAdapter();
		adapter.setItems(items, (value, position) -> events.add(new Object[]{value, position}));

		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(adapter);
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 2000);
		assertTrue(events.isEmpty());

		SettingsAdapter.SettingViewHolder blocked = (SettingsAdapter.SettingViewHolder) list.findViewHolderForAdapterPosition(1);
		assertEquals(false, blocked.toggle.isChecked());
		blocked.itemView.performClick();
		assertEquals(1, events.size());
		assertEquals(true, events.get(0)[0]);
		assertEquals(1, events.get(0)[1]);
		assertTrue(items.get(1).isChecked());

		SettingsAdapter.SettingViewHolder appearance = (SettingsAdapter.SettingViewHolder) list.findViewHolderForAdapterPosition(2);
		assertEquals(View.GONE, appearance.toggle.getVisibility());
		appearance.itemView.performClick();
		assertEquals(2, events.size());
		assertSame(appearance.itemView, events.get(1)[0]);
		assertEquals(2, events.get(1)[1]);
	}
}
