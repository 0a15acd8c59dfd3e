package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.AllowedListFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.callfilter.BlockedListFragment;

/**
 * Pages of the call filter screen: the blocked numbers and the allowed numbers.
 */
public class CallFilterPagerAdapter extends FragmentStateAdapter {

	private static final int[] TITLES = {R.string.blocked_numbers, R.string.allowed_numbers};

	private final Fragment host;
	private final int pageCount;

	public CallFilterPagerAdapter(@NonNull Fragment host, int pageCount) {
		super(host);
		this.host = host;
		this.pageCount = pageCount;
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		if (position == 0)
			return BlockedListFragment.newInstance();
		return AllowedListFragment.newInstance();
	}

	@Override
	public int getItemCount() {
		return pageCount;
	}

	public View createTabView(int position) {
		return inflateTabView(position, false);
	}

	public View createSelectedTabView(int position) {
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
