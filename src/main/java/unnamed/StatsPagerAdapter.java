package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Pages of the community statistics pager, one figure each, from the statistics last stored from
 * the server (COMMUNITY_STATS): callers blocked, calls of the most reported caller type, reports
 * filed and minutes saved.
 */
public class StatsPagerAdapter extends FragmentStatePagerAdapter {

	private static final int PAGE_COUNT = 4;

	private final Context context;

	public StatsPagerAdapter(Context context, FragmentManager fm) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.context = context;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		CommunityStats.StatsData data = loadStats();
		switch (position) {
			case 0:
				return StatsFragment.newInstance(format(data.callersBlocked), context.getString(R.string.stats_label_callers_blocked));
			case 1:
				String type = !TextUtils.isEmpty(data.blockedByTitle) ? data.blockedByTitle : context.getString(R.string.community_blacklist);
				return StatsFragment.newInstance(format(data.blockedByType), context.getString(R.string.stats_label_spammers_reported, type));
			case 2:
				return StatsFragment.newInstance(NumberFormat.getNumberInstance(Locale.getDefault()).format(data.reported),
						context.getString(R.string.stats_label_reports));
			default:
				return StatsFragment.newInstance(format(data.minutesSaved), context.getString(R.string.stats_label_minutes_saved));
		}
	}

	/**
	 * The stored statistics; a missing or broken entry reads as an empty one (all figures 0).
	 */
	private static CommunityStats.StatsData loadStats() {
		JSONObject json;
		try {
			json = new JSONObject(Preferences.Option.COMMUNITY_STATS.getString());
		} catch (JSONException e) {
			json = new JSONObject();
		}
		return new CommunityStats(json).data;
	}

	/**
	 * A decimal count grouped for the locale ("1234567" gives "1,234,567" in English); text that is
	 * no number is shown as it is.
	 */
	private static String format(String count) {
		try {
			return NumberFormat.getNumberInstance(Locale.getDefault()).format(Long.parseLong(count.trim()));
		} catch (NumberFormatException e) {
			return count;
		}
	}
}
