package unnamed;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

/**
 * Rows of the call blocking settings, in screen order: the community row must stay first and
 * real-time blocking second (CallBlockingFragment finds them there).
 */
public enum CallBlockType implements BlockType {
	COMMUNITY_IQ(R.string.settings_community_iq, R.string.settings_community_iq_msg, Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST),
	REALTIME_CALLBLOCKING(R.string.settings_realtime_blocking, R.string.settings_realtime_blocking_msg, Preferences.Option.GENERAL_USE_REALTIME_CALLBLOCKING),
	SPOOFED_SIMILAR_NUMBER(R.string.settings_similar_number, R.string.scrammers_str, null),
	PRIVATE_CALLS(R.string.settings_private_calls, 0, Preferences.Option.BLOCKING_PRIVATE_CALLS),
	UNKNOWN_CALLS(R.string.settings_unknown_calls, 0, Preferences.Option.BLOCKING_UNKNOWN_CALLS),
	FAKE_CALLER_ID(R.string.settings_fake_caller_id, 0, Preferences.Option.BLOCKING_FAKE_CALLER_ID),
	NON_NUMERIC(R.string.settings_non_numeric, 0, Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID),
	EMAILED_TXT_MSG(R.string.settings_emailed_text, 0, Preferences.Option.BLOCKING_EMAILED_TEXT_MESSAGE),
	TOLL_FREE_NUMBERS(R.string.settings_toll_free, 0, Preferences.Option.BLOCKING_TOLL_FREE_NUMBERS),
	INTERNATIONAL_NUMBERS(R.string.settings_international, 0, Preferences.Option.BLOCKING_INTERNATIONAL_NUMBERS),
	BLOCK_BY_CARRIER_NAME(R.string.settings_block_by_name, R.string.settings_block_by_name_msg, null);

	private final int titleResId;
	private final int subtitleResId;
	private final Preferences.Option preference;
	private boolean enabled;

	CallBlockType(int titleResId, int subtitleResId, Preferences.Option preference) {
		this.titleResId = titleResId;
		this.subtitleResId = subtitleResId;
		this.preference = preference;
	}

	@Override
	public int getTitleResId() {
		return titleResId;
	}

	@Override
	public int getSubtitleResId() {
		return subtitleResId;
	}

	@Override
	public Preferences.Option getPreference() {
		return preference;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
