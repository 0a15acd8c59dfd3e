package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.recentActivity.RecentActivityTabFragment;

/**
 * Pages of the activity tab: the community's activity and the user's own.
 */
public class ActivityPagerAdapter extends FragmentStateAdapter {

	private static final int[] TITLES = {R.string.tab_community_activity, R.string.tab_user_activity};

	private final Fragment host;
	private final int pageCount;

	public ActivityPagerAdapter(@NonNull Fragment host, int pageCount) {
		super(host);
		this.host = host;
		this.pageCount = pageCount;
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		if (position == 0)
			return RecentActivityTabFragment.newInstance(ActivityFilter.Type.COMMUNITY_ACTIVITY);
		return RecentActivityTabFragment.newInstance(ActivityFilter.Type.USER_ACTIVITY);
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
