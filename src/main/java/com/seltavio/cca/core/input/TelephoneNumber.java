package com.seltavio.cca.core.input;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import com.zentatix.android.everycallcontrol.R;

import java.util.Locale;

import unnamed.AppContext;
import unnamed.BlacklistEntry;
import unnamed.ContactLookup;

/**
 * A phone number as the app keeps it: the text it was given, the region it was read in and, when
 * libphonenumber could read it, the parsed number. {@link #toString()} is the canonical form (E.164
 * where the number could be parsed) under which numbers are stored and compared.
 */
public class TelephoneNumber {

	/**
	 * How much of a number a rule matches. The rule's number holds the whole number (FULL), the
	 * country and area code (AREA_CODE), the country code (WHOLE_COUNTRY), the leading digits
	 * (PARTIAL) or a pattern with '*' (any digits) and '?' (one digit) (ARBITRARY).
	 */
	public enum Mask {
		FULL(R.string.mask_full),
		AREA_CODE(R.string.mask_area),
		ARBITRARY(R.string.mask_arbitrary),
		WHOLE_COUNTRY(R.string.mask_country),
		PARTIAL(R.string.mask_partial);

		private final int labelRes;

		Mask(int labelRes) {
			this.labelRes = labelRes;
		}

		/** The name of the mask for the picker. */
		public int label() {
			return labelRes;
		}
	}

	/**
	 * Reads typed or received numbers in the phone's home region.
	 */
	public static class Parser {

		public TelephoneNumber parse(String number) {
			return new TelephoneNumber(number, getHomeRegion());
		}

		/** The area code pattern of the number's area; null when the number has no area code. */
		public TelephoneNumber parseAreaCode(String number) {
			TelephoneNumber parsed = parse(number);
			return forAreaCode(parsed.getAreaCode(), parsed.getRegion());
		}
	}

	private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

	private final String raw;
	private final String region;
	private final Phonenumber.PhoneNumber parsed;
	/** Set only on numbers made by {@link #forAreaCode(String, String)}. */
	private String areaCode;
	/** Set only on ARBITRARY rule numbers (see {@link #setArbitrary(String)}). */
	private String arbitrary;

	public TelephoneNumber(String number, String country) {
		this.raw = number == null ? "" : number.trim();
		this.region = TextUtils.isEmpty(country) ? getHomeRegion() : country.toUpperCase(Locale.US);
		this.parsed = isAlphanumeric() || isPrivate() || isUnknown() ? null : parse(this.raw, this.region);
	}

	private static Phonenumber.PhoneNumber parse(String number, String region) {
		if (number.isEmpty()) return null;
		try {
			return util.parse(number, region);
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * The region of the phone's network, else of its SIM, else of the locale.
	 */
	public static String getHomeRegion() {
		String region = null;
		Context context = AppContext.getContext();
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				region = tm.getNetworkCountryIso();
				if (TextUtils.isEmpty(region)) region = tm.getSimCountryIso();
			}
		}
		if (TextUtils.isEmpty(region)) region = Locale.getDefault().getCountry();
		return TextUtils.isEmpty(region) ? "US" : region.toUpperCase(Locale.US);
	}

	/**
	 * The pattern number of an area code of a region, as AREA_CODE rules keep it; null when no
	 * number of the region has this area code.
	 */
	public static TelephoneNumber forAreaCode(String areaCode, String region) {
		String digits = areaCode == null ? "" : areaCode.replaceAll("[^0-9]", "");
		if (digits.isEmpty() || !hasAreaCode(digits, region)) return null;
		TelephoneNumber number = new TelephoneNumber("+" + util.getCountryCodeForRegion(region) + digits, region);
		number.areaCode = digits;
		return number;
	}

	/** Whether an example number of the region, given this area code, is a valid number there. */
	private static boolean hasAreaCode(String digits, String region) {
		for (PhoneNumberUtil.PhoneNumberType type : new PhoneNumberUtil.PhoneNumberType[]{
				PhoneNumberUtil.PhoneNumberType.FIXED_LINE, PhoneNumberUtil.PhoneNumberType.MOBILE}) {
			Phonenumber.PhoneNumber example = util.getExampleNumberForType(region, type);
			if (example == null) continue;
			int length = util.getLengthOfGeographicalAreaCode(example);
			String nsn = util.getNationalSignificantNumber(example);
			if (length != digits.length() || length >= nsn.length()) continue;
			try {
				Phonenumber.PhoneNumber candidate = util.parse(digits + nsn.substring(length), region);
				if (util.isValidNumberForRegion(candidate, region)) return true;
			} catch (NumberParseException e) {
				// not a number of the region
			}
		}
		return false;
	}

	/**
	 * E.164 where the number could be parsed, else the text as given.
	 */
	@Override
	public String toString() {
		if (parsed == null) return raw;
		return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TelephoneNumber && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * The number for display: national format for numbers of the home region, international
	 * format for others, the text as given where it is no valid number.
	 */
	public String getFormatted() {
		if (!isValid()) return raw;
		String home = getHomeRegion();
		return util.format(parsed, home.equals(util.getRegionCodeForNumber(parsed))
				? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	/**
	 * The number as a rule with the mask shows it: the pattern of an ARBITRARY rule, the country
	 * or area code or leading digits followed by '*', or the formatted number (FULL).
	 */
	public String format(Mask mask) {
		int countryCode = util.getCountryCodeForRegion(getRegion());
		switch (mask == null ? Mask.FULL : mask) {
			case ARBITRARY:
				return getArbitrary();
			case WHOLE_COUNTRY:
				return "+" + countryCode + "*";
			case AREA_CODE:
				return "+" + countryCode + " " + getAreaCode() + "*";
			case PARTIAL:
				return toString() + "*";
			default:
				return getFormatted();
		}
	}

	/**
	 * The digits as dialled within the number's country (with the national prefix).
	 */
	public String getNumber() {
		if (parsed == null) return raw;
		return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceAll("[^0-9]", "");
	}

	/**
	 * The ISO region of the number, or the region it was read in where it has none.
	 */
	public String getRegion() {
		if (parsed != null) {
			String r = util.getRegionCodeForNumber(parsed);
			if (r == null) r = util.getRegionCodeForCountryCode(parsed.getCountryCode());
			if (r != null && !PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(r) && !"ZZ".equals(r)) return r;
		}
		return region;
	}

	/**
	 * The area code (national destination code) of the number, "" where it has none. A pattern
	 * made by {@link #forAreaCode(String, String)}, read back from storage, is the country code
	 * followed by the area code alone.
	 */
	public String getAreaCode() {
		if (areaCode != null) return areaCode;
		if (parsed == null) return "";
		String nsn = util.getNationalSignificantNumber(parsed);
		if (!isValid()) return isComplete() ? "" : nsn;
		int length = util.getLengthOfGeographicalAreaCode(parsed);
		return length > 0 && length <= nsn.length() ? nsn.substring(0, length) : "";
	}

	public PhoneNumberUtil.PhoneNumberType getType() {
		return isValid() ? util.getNumberType(parsed) : PhoneNumberUtil.PhoneNumberType.UNKNOWN;
	}

	/**
	 * The label of the number's line type (mobile, landline...).
	 */
	public int getTypeLabelRes() {
		switch (getType()) {
			case MOBILE: return R.string.phone_type_mobile;
			case FIXED_LINE: return R.string.phone_type_fixed_line;
			case FIXED_LINE_OR_MOBILE: return R.string.phone_type_fixed_or_mobile;
			case TOLL_FREE: return R.string.phone_type_toll_free;
			case PREMIUM_RATE: return R.string.phone_type_premium_rate;
			case SHARED_COST: return R.string.phone_type_shared_cost;
			case VOIP: return R.string.phone_type_voip;
			case PERSONAL_NUMBER: return R.string.phone_type_personal;
			case PAGER: return R.string.phone_type_pager;
			case UAN: return R.string.phone_type_uan;
			case VOICEMAIL: return R.string.phone_type_voicemail;
			default: return R.string.phone_type_regular;
		}
	}

	/**
	 * A text describing the number's verdict; it takes the spam word as its argument.
	 */
	public int getDescriptionRes() {
		if (isPrivate()) return R.string.private_number;
		if (isUnknown()) return R.string.unknown_number;
		if (isSpam()) return R.string.caller_id_overlay_reason_reported;
		return R.string.caller_id_overlay_reason_not_spam;
	}

	public boolean isEmpty() {
		return raw.isEmpty();
	}

	/**
	 * A withheld number: no number given, or the provider's marks for a restricted caller.
	 */
	public boolean isPrivate() {
		return raw.isEmpty() || raw.equals("-2") || raw.equalsIgnoreCase("private")
				|| raw.equalsIgnoreCase("restricted") || raw.equalsIgnoreCase("anonymous");
	}

	/**
	 * A caller whose number the network does not know (the provider's unknown and payphone marks).
	 */
	public boolean isUnknown() {
		return raw.equals("-1") || raw.equals("-3") || raw.equalsIgnoreCase("unknown");
	}

	/**
	 * A real number: neither withheld nor unknown.
	 */
	public boolean isKnown() {
		return !isPrivate() && !isUnknown();
	}

	/**
	 * A sender name instead of a number (SMS sender ids such as "BANK").
	 */
	public boolean isAlphanumeric() {
		return raw.matches(".*[A-Za-z].*") && !isPrivate() && !isUnknown();
	}

	public boolean isValid() {
		return parsed != null && util.isValidNumber(parsed);
	}

	/**
	 * Long enough to be a number of its country.
	 */
	public boolean isComplete() {
		return parsed != null && util.isPossibleNumber(parsed);
	}

	/**
	 * A number of another country than the phone's home region.
	 */
	public boolean isInternational() {
		return parsed != null && parsed.getCountryCode() != util.getCountryCodeForRegion(getHomeRegion());
	}

	/**
	 * A short number (service or SMS short code) of the region it was read in.
	 */
	public boolean isShortCode() {
		if (parsed == null || isValid()) return false;
		return ShortNumberInfo.getInstance().isPossibleShortNumberForRegion(parsed, region);
	}

	/**
	 * Emergency numbers and dial codes (starting with '*' or '#').
	 */
	public boolean isSpecial() {
		return raw.startsWith("*") || raw.startsWith("#")
				|| (!raw.isEmpty() && ShortNumberInfo.getInstance().isEmergencyNumber(raw, region));
	}

	/**
	 * A number that can't be kept as a rule: neither a valid nor a possible number of a country.
	 */
	public boolean isTemporary() {
		return parsed == null || !util.isPossibleNumber(parsed);
	}

	/**
	 * On the local copy of the community blacklist.
	 */
	public boolean isSpam() {
		return isKnown() && new BlacklistEntry().load(toString(), false).find() != null;
	}

	/**
	 * Saved among the phone's contacts.
	 */
	public boolean isNamed() {
		return isKnown() && ContactLookup.findByNumber(this) != null;
	}

	/**
	 * Keeps a pattern with '*' (any digits) and '?' (at most one digit) for an ARBITRARY rule.
	 */
	public void setArbitrary(String pattern) {
		this.arbitrary = pattern;
	}

	/**
	 * The pattern of an ARBITRARY rule: the one set, else the text the number was made from.
	 */
	public String getArbitrary() {
		return arbitrary != null ? arbitrary : raw;
	}

	/**
	 * Whether {@code number} is matched by this number taken as a rule pattern with the mask.
	 */
	public boolean matches(TelephoneNumber number, Mask mask) {
		if (number == null) return false;
		String candidate = number.toString();
		switch (mask == null ? Mask.FULL : mask) {
			case ARBITRARY:
				// Without a '+' the pattern may match with or without the leading plus: "12*"
				// matches "+1234" and "1234".
				String pattern = getArbitrary();
				String regex = (pattern.contains("+") ? "" : "\\+?")
						+ pattern.replace("*", ".*").replace("+", "\\+").replace("?", ".?");
				return candidate.matches(regex);
			case WHOLE_COUNTRY:
				return parsed != null && number.parsed != null && parsed.getCountryCode() == number.parsed.getCountryCode();
			case AREA_CODE:
				if (parsed == null || getAreaCode().isEmpty()) return false;
				return candidate.startsWith("+" + parsed.getCountryCode() + getAreaCode());
			case PARTIAL:
				return !toString().isEmpty() && candidate.startsWith(toString());
			default:
				return toString().equals(candidate);
		}
	}
}
