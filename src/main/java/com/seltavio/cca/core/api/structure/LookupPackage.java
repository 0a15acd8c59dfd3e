/*
 * Builds the JSON body of a lookup request from phone numbers and call-log entries, then turns the
 * server's reply into per-number results. Callers fill the shared phoneNumbers array through
 * addNumber or addCall, and buildRequest wraps that array with the level flag and a consent value.
 * parseResponse refills the results map, stores the remaining lookup credits and the attorney URL,
 * and may save server-suggested names as automatic overrides.
 */
package com.seltavio.cca.core.api.structure;

import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.NameOverride;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.LogHelper;
import unnamed.ServerRequest;

public class LookupPackage implements ServerRequest {
	/**
	 * Keyed by the phone number string the server returned. It is cleared only once a response
	 * parses, so an empty or unparseable reply leaves the previous results in place.
	 */
	public HashMap<String, Result> results = new HashMap<>();
	/**
	 * Reset to an empty string when a parsed response has no attorney_request object.
	 */
	public String attorneyUrl = "";
	public boolean level;
	/** When false, a name the server suggests is not kept as an automatic name override. */
	public boolean cacheEnabled = true;
	/**
	 * Holds one JSON object per added number or call, in the order they were added; it is sent as
	 * phone_number.
	 */
	private JSONArray phoneNumbers = new JSONArray();
	
	/**
	 * Changing any code here changes the reason value the server receives, and a reason not listed
	 * is sent as -1.
	 */
	private int reasonCode(PhoneNumberFilter.Reason reason) {
		switch (reason) {
			case NONE:
				return 0;
			case BLACK_LIST:
				return 1;
			case BLACK_LIST_MASK:
				return 2;
			case WHITE_LIST:
				return 3;
			case PRIVATE_CALL:
				return 4;
			case UNKNOWN_CALL:
				return 5;
			case FAKE_CALLER:
				return 6;
			case NON_NUMERIC_CALLER:
				return 7;
			case EMAILED_TEXT_MESSAGE:
				return 8;
			case TOLL_FREE_NUMBER:
				return 9;
			case CONTACT:
				return 10;
			case COMMUNITY_BLACKLIST:
				return 11;
			case DND:
				return 12;
			case VOICE_MAILED_ANDROID:
				return 13;
			case EMERGENCY_NUMBER:
				return 14;
			case REPEATED_CALL:
				return 15;
			default:
				return -1;
		}
	}
	
	/**
	 * Types are checked in the order call, SMS, MMS, so an entry that is both a call and an SMS
	 * reports 0. An entry with none of these types reports -1.
	 */
	private int contentTypeCode(CallLogEntry entry) {
		if (entry.contentTypes.contains(Constants.ContentType.CALL))
			return 0;
		if (entry.contentTypes.contains(Constants.ContentType.SMS))
			return 1;
		if (entry.contentTypes.contains(Constants.ContentType.MMS))
			return 2;
		return -1;
	}
	
	@Override
	public String getCommand() {
		return "lookup";
	}
	
	@Override
	public JSONObject buildRequest() {
		LogHelper.begin(LogHelper.Span.of(this, "PROTO_TO_SERVER"));
		try {
			final JSONObject request = new JSONObject();
			request.put("level", level ? 1 : 0);
			request.put("phone_number", phoneNumbers);
			// Sends the inverse of the preference: when the preference is set, the value is 0,
			// otherwise 1.
			request.put("user_consent", Preferences.Option.INTERNAL_DO_NOT_SHOW_ATTORNEY_AGAIN.getBoolean() ? 0 : 1);
			LogHelper.end(LogHelper.Span.of(this, "PROTO_TO_SERVER"), true);
			return request;
		} catch (Throwable e) {
			LogHelper.logErrorWithTrace(this, "Unable to build request", e);
			LogHelper.end(LogHelper.Span.of(this, "PROTO_TO_SERVER"), false);
		}
		return null;
	}
	
	public void addNumber(TelephoneNumber number, boolean called) {
		try {
			final JSONObject obj = new JSONObject();
			obj.put("phone_number", number.toString());
			obj.put("country", number.getRegion());
			obj.put("called", called ? 1 : 0);
			phoneNumbers.put(obj);
		} catch (Throwable e) {
			// A number that fails to serialise is dropped, so numberCount does not include it.
			LogHelper.logErrorWithTrace(this, "Unable to add number", e);
		}
	}
	
	@Override
	public void parseResponse(String response) {
		LogHelper.begin(LogHelper.Span.of(this, "PROTO_FROM_SERVER"));
		// A null or empty reply returns before credits, attorneyUrl or results are touched.
		if (TextUtils.isEmpty(response)) {
			LogHelper.logWarning(this, "Empty response");
			LogHelper.end(LogHelper.Span.of(this, "PROTO_FROM_SERVER"), false);
			return;
		}
		LogHelper.logInfo(this, "Server JSON: " + response);
		JSONObject obj;
		try {
			obj = new JSONObject(response);
		} catch (Throwable ignored) {
			// the response may be a bare array of results
			try {
				final JSONObject newObj = new JSONObject();
				final JSONArray array = new JSONArray(response);
				// Wrapping the array under results lets the code below read both reply shapes
				// alike. Such a reply has no credits, so 0 is stored as the number of lookups
				// left.
				newObj.put("results", array);
				obj = newObj;
			} catch (Throwable e) {
				LogHelper.logErrorWithTrace(this, "Unable to parse response", e);
				LogHelper.end(LogHelper.Span.of(this, "PROTO_FROM_SERVER"), false);
				return;
			}
		}
		// A missing credits field reads as 0 and still overwrites the stored value.
		final int credits = obj.optInt("credits");
		Preferences.Option.INTERNAL_LOOKUPS_LEFT.set(credits);
		final JSONObject attorneyMessage = obj.optJSONObject("attorney_request");
		attorneyUrl = attorneyMessage != null ? attorneyMessage.optString("url") : "";
		
		results.clear();
		final JSONArray array = obj.optJSONArray("results");
		if (array == null) {
			LogHelper.logWarning(this, "Unable to get results. Seems like returned no 'results'");
			LogHelper.end(LogHelper.Span.of(this, "PROTO_FROM_SERVER"), false);
			return;
		}
		
		// One instance is reused for every result. withName is first called with a null name for
		// each number, and the name it then holds decides whether the suggestion is saved. apply
		// runs for every result whether or not save ran.
		final NameOverride nameOverride = new NameOverride();
		for (int i = 0, N = array.length(); i < N; ++i) {
			final Result result = new Result(array.optJSONObject(i));
			final TelephoneNumber number = AppContext.numberParser.parse(result.phoneNumber);
			nameOverride.withName(number, null);
			// save suggested name when there is no genuine name and the suggestion is not empty
			if (cacheEnabled && nameOverride.name == null && !TextUtils.isEmpty(result.callerName)) {
				nameOverride.withName(number, result.callerName, NameOverride.OverrideType.OVERRIDE_AUTO);
				nameOverride.save();
			}
			nameOverride.apply();
			// If two results share a phone number, the later one replaces the earlier in the map.
			results.put(result.phoneNumber, result);
		}
		LogHelper.end(LogHelper.Span.of(this, "PROTO_FROM_SERVER"), true);
	}
	
	public void addCall(CallLogEntry entry) {
		try {
			// Free entries are sent with lookup 0. For example, a blocked call with reason DND is
			// free, but a blocked call with reason BLACK_LIST still asks for a lookup.
			final boolean free = entry.number == null ||
					!entry.number.isValid() ||
					entry.number.isSpecial() ||
					entry.isIgnored() ||
					(entry.blocked && entry.reason != PhoneNumberFilter.Reason.WHITE_LIST &&
					entry.reason != PhoneNumberFilter.Reason.BLACK_LIST);
			
			final JSONObject obj = new JSONObject();
			// An entry without a number is still sent, with empty phone number and country.
			obj.put("phone_number", entry.number != null ? entry.number.toString() : "");
			obj.put("country", entry.number != null ? entry.number.getRegion() : "");
			obj.put("called", 1);
			obj.put("blocked", entry.blocked ? 1 : 0);
			obj.put("duration", entry.duration);
			obj.put("reason", reasonCode(entry.reason));
			obj.put("type", contentTypeCode(entry)); //1 text, 0 call
			obj.put("timestamp", entry.date);
			obj.put("lookup", free ? 0 : 1);
			// Only type 2 gives direction 2; every other type value gives 1.
			obj.put("direction", entry.type == 2 ? 2 : 1);
			phoneNumbers.put(obj);
		} catch (Throwable e) {
			LogHelper.logErrorWithTrace(this, "Unable to add number", e);
		}
	}
	
	public long numberCount() {
		return phoneNumbers.length();
	}
	
	/**
	 * One server entry; each field falls back to the org.json default when its key is absent.
	 */
	public static final class Result implements Serializable {
		public int callerTypeId;
		public String phoneNumber;
		public int spamLevel;
		public String callerName;
		public String callerType;
		public String location;
		public long complaints;
		public long blockingStats;
		public boolean relatedNumbers;
		public int[] activity;
		/** What the community says of the caller (its reported caller type). */
		public String details;
		/** First and last report on the number (epoch ms, 0 when none). */
		public long firstReported;
		public long lastReported;
		/** 1 when the number is suspected of spam without being reported as spam. */
		public int suspectFlag;
		
		private Result(JSONObject json) {
			callerTypeId = json.optInt("caller_type_id");
			phoneNumber = json.optString("phone_number");
			spamLevel = json.optInt("spam_level");
			// The stored name is whatever withName leaves for the parsed number, which need not
			// equal the raw caller_name.
			callerName = new NameOverride().withName(AppContext.numberParser.parse(phoneNumber),
					json.optString("caller_name")).name;
			callerType = json.optString("caller_type");
			location = json.optString("location");
			complaints = json.optLong("complaints");
			blockingStats = json.optLong("blocking_stats");
			relatedNumbers = json.optBoolean("related_numbers");
			details = json.optString("details");
			firstReported = json.optLong("first_reported");
			lastReported = json.optLong("last_reported");
			suspectFlag = json.optInt("suspect_flag");
			final JSONArray jsonArray = json.optJSONArray("activity");
			// activity stays null when the array is absent or empty, so readers must check for
			// null. An element that is not a number reads as 0.
			if (jsonArray != null && JSONObject.NULL != jsonArray && jsonArray.length() > 0) {
				activity = new int[jsonArray.length()];
				for (int i = 0, N = jsonArray.length(); i < N; ++i) {
					activity[i] = jsonArray.optInt(i);
				}
			} else {
				activity = null;
			}
		}
		
		/**
		 * Built from an empty object, so numbers are 0, flags false, activity null, and text
		 * fields other than callerName are empty strings.
		 */
		public static Result empty() {
			return new Result(new JSONObject());
		}
	}
}
