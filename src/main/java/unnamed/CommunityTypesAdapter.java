package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The community caller types, each with a box saying whether its callers are blocked. For the app
 * the choice is kept in INTERNAL_CHOSEN_COMMUNITY_IDS (the chosen ids joined by ','; empty for all);
 * for a Call Control Home device in the device's excluded types (ids joined by ';'). At least one
 * type stays chosen: the last box cannot be cleared.
 */
public class CommunityTypesAdapter extends ArrayAdapter<Integer> {

	private final Activity activity;
	private final List<Integer> types;
	private final CCHDevice device;

	public CommunityTypesAdapter(Activity activity, int layoutId, ArrayList<Integer> types, CCHDevice device) {
		super(activity, layoutId, types);
		this.activity = activity;
		this.types = types;
		this.device = device;
	}

	public boolean isChosen(int type) {
		if (device != null)
			return !split(device.excludedCommunityTypes, ";").contains(type);
		Set<Integer> chosen = split(Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString(), ",");
		return chosen.isEmpty() || chosen.contains(type);
	}

	/**
	 * Chooses or drops a type; returns false, changing nothing, when it would drop the last chosen
	 * type.
	 */
	public boolean setChosen(int type, boolean chosen) {
		Set<Integer> now = new LinkedHashSet<>();
		for (Integer t : types)
			if (t == type ? chosen : isChosen(t))
				now.add(t);
		if (now.isEmpty())
			return false;
		if (device != null) {
			Set<Integer> excluded = new LinkedHashSet<>(types);
			excluded.removeAll(now);
			device.setExcludedCommunityTypes(TextUtils.join(";", excluded));
			device.save();
		} else {
			Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.set(now.size() == types.size() ? "" : TextUtils.join(",", now));
		}
		return true;
	}

	private static Set<Integer> split(String ids, String separator) {
		Set<Integer> result = new LinkedHashSet<>();
		if (ids == null)
			return result;
		for (String id : TextUtils.split(ids, separator))
			if (!id.trim().isEmpty())
				result.add(Integer.parseInt(id.trim()));
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.screens_check_row, parent, false);
		CheckBox box = view.findViewById(R.id.screens_check);
		int type = types.get(position);
		SparseArray<BlockReason> reasons = Preferences.getBlockReasons();
		BlockReason reason = reasons.get(type);
		box.setText(reason != null ? reason.label : String.valueOf(type));
		box.setOnCheckedChangeListener(null);
		box.setChecked(isChosen(type));
		box.setOnCheckedChangeListener((button, checked) -> {
			if (!setChosen(type, checked))
				button.setChecked(true);
		});
		return view;
	}
}
