package com.seltavio.cca.core.api;

import android.os.Build;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityFilter;
import unnamed.CommunityStats;
import unnamed.LogHelper;
import unnamed.ServerRequest;

/**
 * The app's client of its backend server. Each request is a JSON object posted to
 * &lt;server&gt;/&lt;command&gt;; the answer is a JSON object, and a refused request answers with an
 * HTTP status and {"error": message}, raised here as an APIException with that status as its code.
 * A request that can't reach the server raises code -500. The server's address is the setting
 * INTERNAL_SERVER_URL.
 */
public class Protocol {

	public static class APIException extends Exception {
		private final int code;

		public APIException(String message, int code) {
			super(message);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private static final int TIMEOUT_MS = 20000;

	/** The community statistics last received from the server (with the activity or on request). */
	public static volatile CommunityStats.StatsData statsData;

	private Protocol() {
	}

	/** The id the server knows this installation by: made once, on first use. */
	public static String getDeviceId() {
		String id = Preferences.Option.INTERNAL_DEVICE_ID.getString();
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			Preferences.Option.INTERNAL_DEVICE_ID.set(id);
		}
		return id;
	}

	/**
	 * Posts a request under this device's id. While the device's id change is being announced
	 * (INTERNAL_BLOCK_ANY_SERVER_REQUEST), requests are held back as if offline.
	 */
	private static JSONObject post(String command, JSONObject body) throws APIException {
		if (Preferences.Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.getBoolean())
			throw new APIException("Server requests are on hold", -500);
		return postAlways(command, body);
	}

	private static JSONObject postAlways(String command, JSONObject body) throws APIException {
		String base = Preferences.Option.INTERNAL_SERVER_URL.getString();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + command : base + "/" + command).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("X-Device-Id", getDeviceId());
			connection.setRequestProperty("X-Device-Name", Build.MANUFACTURER + " " + Build.MODEL);
			try (OutputStream os = connection.getOutputStream()) {
				os.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : readAll(in);
			JSONObject answer = TextUtils.isEmpty(text) ? new JSONObject()
					: status == HttpURLConnection.HTTP_OK ? new JSONObject(text) : parseOrEmpty(text);
			if (status != HttpURLConnection.HTTP_OK) {
				String message = answer.optString("error", connection.getResponseMessage());
				LogHelper.logWarning(Protocol.class, command + ": " + status + " " + message);
				throw new APIException(message, status);
			}
			return answer;
		} catch (IOException e) {
			LogHelper.logWarning(Protocol.class, command + ": " + e);
			throw new APIException(e.getMessage(), -500);
		} catch (JSONException e) {
			throw new APIException("Unreadable server answer: " + e.getMessage(), 500);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static JSONObject parseOrEmpty(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			bos.write(buffer, 0, n);
		in.close();
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Sends a request package and parses the answer into it.
	 */
	public static <T extends ServerRequest> T send(T request) throws APIException {
		JSONObject answer = post(request.getCommand(), request.buildRequest());
		request.parseResponse(answer.toString());
		return request;
	}

	public static CommunityStats getCommunityStats() throws APIException {
		return keepStats(post("community_stats", new JSONObject()).optJSONObject("stats"));
	}

	/** Stores statistics from the server: in statsData and, as JSON, in COMMUNITY_STATS. */
	private static CommunityStats keepStats(JSONObject json) {
		CommunityStats stats = new CommunityStats(json == null ? new JSONObject() : json);
		statsData = stats.data;
		if (json != null)
			Preferences.Option.COMMUNITY_STATS.set(json.toString());
		return stats;
	}

	/**
	 * Fetches the recent reports and the community and user activity feeds into the
	 * ActivityFilter table, and keeps the statistics that come with them.
	 */
	public static void getRecentActivity() throws APIException {
		JSONObject answer = post("recent_activity", new JSONObject());
		ActivityFilter.replaceAll(ActivityFilter.Type.RECENT_REPORTS, answer.optJSONArray("recent_reports"));
		ActivityFilter.replaceAll(ActivityFilter.Type.COMMUNITY_ACTIVITY, answer.optJSONArray("community"));
		ActivityFilter.replaceAll(ActivityFilter.Type.USER_ACTIVITY, answer.optJSONArray("user"));
		keepStats(answer.optJSONObject("stats"));
	}

	/** Redeems a code: 404 for an unknown code, 403 for an expired or used one. */
	public static void redeemCode(String code) throws APIException {
		JSONObject body = new JSONObject();
		try {
			body.put("code", code);
		} catch (JSONException e) {
			throw new APIException(e.getMessage(), 500);
		}
		JSONObject answer = post("redeem", body);
		if (answer.has("credits"))
			Preferences.Option.INTERNAL_LOOKUPS_LEFT.set(answer.optInt("credits"));
	}

	public static void sendFeedback(String text) throws APIException {
		JSONObject body = new JSONObject();
		try {
			body.put("text", text);
		} catch (JSONException e) {
			throw new APIException(e.getMessage(), 500);
		}
		post("feedback", body);
	}

	/**
	 * Answers a push info request with the values it asked for. Called on a thread of its own, so
	 * a failure is only logged.
	 */
	public static void sendInfoResponse(String token, JSONObject values) {
		try {
			JSONObject body = new JSONObject();
			body.put("token", token);
			body.put("values", values);
			post("info_response", body);
		} catch (Throwable e) {
			LogHelper.logWarning(Protocol.class, "Info response not delivered: " + e.getMessage());
		}
	}

	/**
	 * Tells the server that the device's advertising id changed from the previous one to the current
	 * one, so that what the server holds under the previous id follows. Sent while other requests
	 * are held back.
	 */
	public static void sync() throws APIException {
		JSONObject body = new JSONObject();
		try {
			body.put("old_id", Preferences.Option.INTERNAL_DEVICE_OLD_IDENTIFICATION.getString());
			body.put("new_id", Preferences.Option.INTERNAL_ADVERTISING_ID.getString());
		} catch (JSONException e) {
			throw new APIException(e.getMessage(), 500);
		}
		postAlways("identification", body);
	}

	/**
	 * Asks the server how this version stands against the newest one.
	 *
	 * @return 0 current, 1 an update is available, 2 an update is required
	 */
	public static int checkVersion(int versionCode) throws APIException {
		JSONObject body = new JSONObject();
		try {
			body.put("version_code", versionCode);
		} catch (JSONException e) {
			throw new APIException(e.getMessage(), 500);
		}
		return post("version", body).optInt("status");
	}
}
