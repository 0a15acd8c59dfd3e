package com.seltavio.cca.core.api.structure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogHelper;
import unnamed.ServerRequest;

/**
 * The server's backups of this account's devices (the data each device last synced). Without a
 * device id it lists the devices that have a backup; with one it fetches that device's backup
 * (rules and settings) for a restore, and the server answers 404 when there is none.
 */
public class MigrationPackage implements ServerRequest {

	public static class RestoreDevice {
		public String name;
		public String id;
		/** When the backup was made (epoch ms). */
		public long timestamp;

		RestoreDevice(JSONObject json) {
			name = json.optString("name");
			id = json.optString("id");
			timestamp = json.optLong("timestamp");
		}
	}

	private final String deviceId;
	public final ArrayList<RestoreDevice> devices = new ArrayList<>();
	/** The fetched backup: {"rules": [...], "settings": {...}, "modified_at": ...}. */
	public JSONObject data;

	public MigrationPackage() {
		this.deviceId = null;
	}

	public MigrationPackage(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getCommand() {
		return deviceId == null ? "devices" : "restore";
	}

	@Override
	public JSONObject buildRequest() {
		final JSONObject request = new JSONObject();
		try {
			if (deviceId != null)
				request.put("device_id", deviceId);
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to build request", e);
		}
		return request;
	}

	@Override
	public void parseResponse(String response) {
		devices.clear();
		try {
			final JSONObject obj = new JSONObject(response);
			if (deviceId != null) {
				data = obj;
				return;
			}
			final JSONArray array = obj.optJSONArray("devices");
			for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++)
				devices.add(new RestoreDevice(array.optJSONObject(i)));
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to parse response", e);
		}
	}
}
