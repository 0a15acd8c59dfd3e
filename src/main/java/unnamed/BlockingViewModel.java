package unnamed;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.seltavio.cca.core.configuration.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the call blocking settings, one per CallBlockType in its order. The community rows show on
 * only while the premium service is on; real-time blocking also needs the community list.
 */
public class BlockingViewModel extends BaseViewModel {

	public final MutableLiveData<List<SettingItem>> items = new MutableLiveData<>();

	public BlockingViewModel(Application application) {
		super(application);
		items.setValue(buildItems());
	}

	public List<SettingItem> buildItems() {
		List<SettingItem> rows = new ArrayList<>();
		for (CallBlockType type : CallBlockType.values()) {
			boolean checked = isChecked(type);
			type.setEnabled(checked);
			String title = getApplication().getString(type.getTitleResId());
			if (type == CallBlockType.BLOCK_BY_CARRIER_NAME)
				rows.add(new SettingItem(type, title, getApplication().getString(type.getSubtitleResId())));
			else
				rows.add(new SettingItem(type, title, getSubtitle(type, checked), checked));
		}
		return rows;
	}

	public static boolean isChecked(CallBlockType type) {
		boolean premium = Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
		switch (type) {
			case COMMUNITY_IQ:
				return premium && Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean();
			case REALTIME_CALLBLOCKING:
				return premium && Preferences.Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean()
						&& Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean();
			case SPOOFED_SIMILAR_NUMBER:
				return Preferences.SixDigitBlock.getInstance().enabled;
			default:
				return type.getPreference() != null && type.getPreference().getBoolean();
		}
	}

	/**
	 * The similar-number row names the blocked prefix while it is on.
	 */
	private String getSubtitle(CallBlockType type, boolean checked) {
		if (type == CallBlockType.SPOOFED_SIMILAR_NUMBER && checked)
			return getApplication().getString(com.zentatix.android.everycallcontrol.R.string.block_similar,
					Preferences.SixDigitBlock.getInstance().getNumberLabel());
		return type.getSubtitleResId() == 0 ? "" : getApplication().getString(type.getSubtitleResId());
	}
}
