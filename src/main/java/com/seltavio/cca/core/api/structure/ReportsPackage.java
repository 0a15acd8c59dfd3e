package com.seltavio.cca.core.api.structure;

import com.seltavio.cca.core.input.TelephoneNumber;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServerRequest;

/**
 * Asks the server for one page of the community's reports (comments) on a number.
 */
public class ReportsPackage implements ServerRequest {
	public TelephoneNumber number;
	public Integer offset = 0;
	public Integer limit = 5;
	public ReportsPage page;

	@Override
	public String getCommand() {
		return "reports";
	}

	@Override
	public JSONObject buildRequest() {
		final JSONObject request = new JSONObject();
		try {
			request.put("phone_number", number == null ? "" : number.toString());
			request.put("offset", offset == null ? 0 : offset);
			request.put("limit", limit == null ? 5 : limit);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return request;
	}

	@Override
	public void parseResponse(String response) {
		try {
			page = new ReportsPage(new JSONObject(response));
		} catch (JSONException e) {
			page = new ReportsPage(new JSONObject());
		}
	}

	public static class Report implements Serializable, Comparable<Report> {
		public String author;
		public String comment;
		public long timestamp;
		public String avatarUrl;
		public String callerName;

		Report(JSONObject json) {
			author = json.optString("author");
			comment = json.optString("text");
			timestamp = json.optLong("timestamp");
			avatarUrl = json.optString("avatar_url");
			callerName = json.optString("caller_name");
		}

		/** Newest first. */
		@Override
		public int compareTo(Report other) {
			return Long.compare(other.timestamp, timestamp);
		}
	}

	public static class ReportsPage {
		/** The report shown above the list, or null. */
		public Report topReport;
		/** Reports with a comment the server holds for the number, over all pages. */
		public int totalCount;
		public Report[] reports;

		ReportsPage(JSONObject json) {
			JSONObject top = json.optJSONObject("top_report");
			topReport = top == null ? null : new Report(top);
			totalCount = json.optInt("total");
			JSONArray array = json.optJSONArray("reports");
			reports = new Report[array == null ? 0 : array.length()];
			for (int i = 0; i < reports.length; i++)
				reports[i] = new Report(array.optJSONObject(i));
		}
	}
}
