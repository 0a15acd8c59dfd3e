package unnamed;

import com.seltavio.cca.core.input.TelephoneNumber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report (complaint) about a number, sent with Protocol.send. The server stores it; its reports
 * make up the spam level, names, comments and statistics of later lookups.
 */
public class ReportRequest implements ServerRequest {
	public TelephoneNumber number;
	public String comment = "";
	/** Caller type id (or label) the reporter picked. */
	public String type = "";
	/** Caller name the reporter gave. */
	public String name = "";
	/** 1 reports the number as spam, 0 as not spam. */
	public int flags = 1;
	/** Category title the reporter picked. */
	public String category = "";
	public Integer rating;
	/** Spam level the server gives the number after this report. */
	public int spamLevel;

	public ReportRequest(TelephoneNumber number) {
		this.number = number;
	}

	public ReportRequest(TelephoneNumber number, String comment, String type, String name) {
		this.number = number;
		this.comment = comment;
		this.type = type;
		this.name = name;
	}

	@Override
	public String getCommand() {
		return "report";
	}

	@Override
	public JSONObject buildRequest() {
		final JSONObject request = new JSONObject();
		try {
			request.put("phone_number", number == null ? "" : number.toString());
			request.put("country", number == null ? "" : number.getRegion());
			request.put("comment", comment == null ? "" : comment);
			request.put("type", type == null ? "" : type);
			request.put("caller_name", name == null ? "" : name);
			request.put("report_type", flags);
			request.put("category", category == null ? "" : category);
			if (rating != null)
				request.put("rating", rating);
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to build request", e);
		}
		return request;
	}

	@Override
	public void parseResponse(String response) {
		try {
			spamLevel = new JSONObject(response).optInt("spam_level");
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to parse response", e);
		}
	}
}
