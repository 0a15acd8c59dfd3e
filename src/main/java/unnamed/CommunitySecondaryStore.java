package unnamed;

import com.seltavio.cca.core.data.table.NameOverride;

/**
 * The caller names the community gave for numbers, kept as automatic name overrides.
 */
public class CommunitySecondaryStore {

	public long count() {
		return new NameOverride().count(NameOverride.TYPE + " = ?",
				new String[]{String.valueOf(NameOverride.OverrideType.OVERRIDE_AUTO.ordinal())});
	}
}
