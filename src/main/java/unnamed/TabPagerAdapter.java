package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.recent.RecentCallLogFragment;

/**
 * Pages of the recent calls screen: all recent calls, the blocked calls and the contacts.
 */
public class TabPagerAdapter extends FragmentStateAdapter {

	private static final int[] TITLES = {R.string.recents, R.string.blocked_calls, R.string.contacts};

	private final Fragment host;
	private final int pageCount;

	public TabPagerAdapter(@NonNull Fragment host, int pageCount) {
		super(host);
		this.host = host;
		this.pageCount = pageCount;
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		switch (position) {
			case 0:
				return RecentCallLogFragment.newInstance(RecentCallLogFragment.CallLogFilter.ALL);
			case 1:
				return RecentCallLogFragment.newInstance(RecentCallLogFragment.CallLogFilter.BLOCKED);
			default:
				return new ContactsFragment();
		}
	}

	@Override
	public int getItemCount() {
		return pageCount;
	}

	public View getTabView(int position) {
		return inflateTabView(position, false);
	}

	public View getSelectedTabView(int position) {
		return inflateTabView(position, true);
	}

	private View inflateTabView(int position, boolean selected) {
		View view = LayoutInflater.from(host.requireContext()).inflate(R.layout.screens_tab, null);
		TextView title = view.findViewById(R.id.screens_tab_title);
		title.setText(TITLES[position]);
		title.setSelected(selected);
		title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
