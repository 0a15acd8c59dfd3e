package unnamed;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reverse (real name) lookup of numbers. The server spends one of the device's lookup credits
 * per number and answers with the credits left.
 */
public class ReverseLookupRequest implements ServerRequest {
	public HashMap<String, Result> results = new HashMap<>();
	private final JSONArray phoneNumbers = new JSONArray();

	public void addNumber(TelephoneNumber number, boolean called) {
		try {
			final JSONObject obj = new JSONObject();
			obj.put("phone_number", number.toString());
			obj.put("country", number.getRegion());
			obj.put("called", called ? 1 : 0);
			phoneNumbers.put(obj);
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to add number", e);
		}
	}

	@Override
	public String getCommand() {
		return "reverse_lookup";
	}

	@Override
	public JSONObject buildRequest() {
		final JSONObject request = new JSONObject();
		try {
			request.put("phone_number", phoneNumbers);
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to build request", e);
		}
		return request;
	}

	@Override
	public void parseResponse(String response) {
		results.clear();
		try {
			final JSONObject obj = new JSONObject(response);
			if (obj.has("credits"))
				Preferences.Option.INTERNAL_LOOKUPS_LEFT.set(obj.optInt("credits"));
			final JSONArray array = obj.optJSONArray("results");
			for (int i = 0, n = array == null ? 0 : array.length(); i < n; ++i) {
				final Result result = new Result(array.optJSONObject(i));
				results.put(result.number, result);
			}
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to parse response", e);
		}
	}

	public static final class Result implements Serializable {
		public String number;
		/** The real name; empty when the server knows none. */
		public String name;
		public String location;
		/** The caller type the community reported, if any. */
		public String details;
		public int spamLevel;

		private Result(JSONObject json) {
			number = json.optString("phone_number");
			name = json.optString("real_name");
			location = json.optString("location");
			details = json.optString("details");
			spamLevel = json.optInt("spam_level");
		}

		public static Result empty() {
			return new Result(new JSONObject());
		}
	}
}
