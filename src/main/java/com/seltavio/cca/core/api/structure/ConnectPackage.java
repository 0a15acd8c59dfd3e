package com.seltavio.cca.core.api.structure;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogHelper;
import unnamed.ServerRequest;

/**
 * An account request: log in, register, reassign the device to the account, or password
 * recovery; with an e-mail address and password, or with a sign-in network's token and user id.
 * The server refuses with 403 (wrong password, e-mail taken or unknown) and answers a conflict when
 * the device already belongs to another account.
 */
public class ConnectPackage implements ServerRequest {

	public enum Intent {
		LOGIN,
		REGISTER,
		PASSWORD_RECOVERY,
		REASSIGN
	}

	/** The account that the device belongs to instead, when the server reports a conflict. */
	public static class Conflict {
		public int networkCode;
		public String email;

		Conflict(JSONObject json) {
			networkCode = json.optInt("network_code");
			email = json.optString("email");
		}
	}

	private final Intent intent;
	private final int networkCode;
	private final String email;
	private final String password;
	private final String token;
	private final String id;

	/** Null unless the server reported a conflict. */
	public Conflict conflict;
	/** The account signed in to. */
	public String accountName;

	public ConnectPackage(String email, String password, Intent intent) {
		this.networkCode = 0;
		this.email = email;
		this.password = password;
		this.token = null;
		this.id = null;
		this.intent = intent;
	}

	public ConnectPackage(int networkCode, String token, String id, Intent intent) {
		this.networkCode = networkCode;
		this.email = null;
		this.password = null;
		this.token = token;
		this.id = id;
		this.intent = intent;
	}

	@Override
	public String getCommand() {
		return "connect";
	}

	@Override
	public JSONObject buildRequest() {
		final JSONObject request = new JSONObject();
		try {
			request.put("intent", intent.name());
			request.put("network", networkCode);
			if (email != null) {
				request.put("email", email);
				request.put("password", password == null ? "" : password);
			} else {
				request.put("token", token == null ? "" : token);
				request.put("id", id == null ? "" : id);
			}
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to build request", e);
		}
		return request;
	}

	@Override
	public void parseResponse(String response) {
		try {
			final JSONObject obj = new JSONObject(response);
			final JSONObject c = obj.optJSONObject("conflict");
			conflict = c == null ? null : new Conflict(c);
			accountName = obj.optString("account_name");
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to parse response", e);
		}
	}
}
