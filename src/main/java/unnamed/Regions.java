package unnamed;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.seltavio.cca.core.input.TelephoneNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The regions an area code typed by the user may belong to: those that share the country calling
 * code of the phone's home region (the home region first), such as the countries of the North
 * American numbering plan.
 */
public class Regions {

	private Regions() {
	}

	private static List<String> list() {
		String home = TelephoneNumber.getHomeRegion();
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		List<String> regions = new ArrayList<>();
		regions.add(home);
		for (String region : util.getRegionCodesForCountryCode(util.getCountryCodeForRegion(home))) {
			if (!regions.contains(region)) regions.add(region);
		}
		return regions;
	}

	public static int count() {
		return list().size();
	}

	/** The region at the position, the home region first. */
	public static String get(int position) {
		return list().get(position);
	}

	/** The regions by their names (true) or codes (false), in the order of {@link #get(int)}. */
	public static Map<String, String> getRegionMap(boolean byName) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String region : list()) {
			map.put(byName ? new Locale("", region).getDisplayCountry() : region, region);
		}
		return map;
	}
}
