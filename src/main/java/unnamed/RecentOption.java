package unnamed;

import com.zentatix.android.everycallcontrol.R;

/**
 * Filter of the recent list beside the lookup: recent calls or recent messages.
 */
public enum RecentOption {
	RO_RECENT_CALLS(R.string.lookup_recent_calls),
	RO_RECENT_MESSAGES(R.string.lookup_recent_messages);

	public final int labelResId;

	RecentOption(int labelResId) {
		this.labelResId = labelResId;
	}
}
