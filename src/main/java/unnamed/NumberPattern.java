package unnamed;

import com.seltavio.cca.core.input.TelephoneNumber;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A similar-number pattern: callers whose number equals the given number except for its last
 * suffixLength digits (for the six-digit block, every number sharing the first six digits of a
 * national number). Stored as JSON text.
 */
public class NumberPattern {
	/**
	 * Digits of a national number that the six-digit block keeps.
	 */
	private static final int KEPT_DIGITS = 6;

	public boolean enabled = false;
	public TelephoneNumber number = null;
	public int suffixLength = 0;
	public TelephoneNumber.Mask mask = TelephoneNumber.Mask.ARBITRARY;

	public NumberPattern() {
	}

	/**
	 * Blocks numbers similar to this one: the national digits past the first six become wildcards.
	 */
	public void setBlockedNumber(TelephoneNumber blocked) {
		number = blocked;
		mask = TelephoneNumber.Mask.ARBITRARY;
		suffixLength = Math.max(0, nationalDigits().length() - KEPT_DIGITS);
	}

	/**
	 * The number as shown to the user, or "" when none is set.
	 */
	public String getBlockedNumber() {
		return number == null ? "" : number.getFormatted();
	}

	/**
	 * The national digits with the last suffixLength replaced by '?', e.g. "555123????".
	 */
	public String rawDigits() {
		String digits = nationalDigits();
		int kept = Math.max(0, digits.length() - suffixLength);
		StringBuilder pattern = new StringBuilder(digits.substring(0, kept));
		for (int i = kept; i < digits.length(); i++) {
			pattern.append('?');
		}
		return pattern.toString();
	}

	private String nationalDigits() {
		return number == null ? "" : number.getNumber().replaceAll("[^0-9]+", "");
	}

	/**
	 * The kept digits packed as BCD into a long; 0 when disabled or without a number.
	 */
	public long getNumericValue() {
		String digits = nationalDigits();
		if (!enabled || digits.length() <= suffixLength) {
			return 0L;
		}
		return BcdCodec.bytesToLong(BcdCodec.encodeDigits(digits.substring(0, digits.length() - suffixLength)));
	}

	/**
	 * For the device: the enabled flag, the wildcard count and the kept digits as a little-endian
	 * BCD long.
	 */
	public byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) (enabled ? 1 : 0));
		buffer.put((byte) suffixLength);
		buffer.putLong(getNumericValue());
		return buffer.array();
	}

	public String serialize() {
		JSONObject json = new JSONObject();
		try {
			json.put("enabled", enabled);
			json.put("suffix", suffixLength);
			json.put("mask", mask.name());
			if (number != null) {
				json.put("number", number.toString());
				json.put("country", number.getRegion());
			}
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Cannot store the number pattern", e);
		}
		return json.toString();
	}

	/**
	 * Reads what serialize wrote; null or unreadable text leaves the pattern as it is.
	 */
	public void load(String serialized) {
		if (serialized == null || serialized.isEmpty()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(serialized);
			enabled = json.optBoolean("enabled", false);
			suffixLength = json.optInt("suffix", 0);
			mask = TelephoneNumber.Mask.valueOf(json.optString("mask", TelephoneNumber.Mask.ARBITRARY.name()));
			number = json.has("number") ? new TelephoneNumber(json.getString("number"), json.optString("country")) : null;
		} catch (JSONException | IllegalArgumentException e) {
			LogHelper.logErrorWithTrace(this, "Cannot read the number pattern", e);
		}
	}
}
