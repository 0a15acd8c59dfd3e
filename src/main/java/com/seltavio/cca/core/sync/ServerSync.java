package com.seltavio.cca.core.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.observer.NotificationManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.BlacklistEntry;
import unnamed.BlacklistEntry2;
import unnamed.LogHelper;
import unnamed.ServerRequest;

/**
 * Exchanges the user's rules and settings, and the community list, with the server: after local
 * changes (requestSync, a few seconds later so that a burst of changes goes as one), on request
 * (sync, syncNow) and on a push (SyncDeviceRequest). The server keeps the rules and settings as the
 * device's backup and answers with the community blacklist, the lookup credits and the community
 * statistics. Bus events: SERVER_SYNC_MAIN_DATA_COMPLETE after the exchange,
 * SERVER_SYNC_COMMUNITY_COMPLETE after the community list is stored.
 */
public class ServerSync implements ServerRequest {

	/** Delay that gathers the changes made in a row into one sync. */
	static final long REQUEST_DELAY_MS = 5000;
	/** The community list is downloaded at most this often, unless a sync forces it. */
	static final long COMMUNITY_INTERVAL_MS = DateUtils.DAY_IN_MILLIS;

	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledFuture<?> pending;

	private final boolean withCommunity;
	/** The server's answer: the stored rules and settings, community list, credits and stats. */
	JSONObject answer;

	ServerSync(boolean withCommunity) {
		this.withCommunity = withCommunity;
	}

	/** Syncs a few seconds from now; requests made before then are folded into that one sync. */
	public static synchronized void requestSync() {
		if (pending != null && !pending.isDone())
			pending.cancel(false);
		pending = executor.schedule(new Runnable() {
			@Override
			public void run() {
				perform(false);
			}
		}, REQUEST_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/** Syncs the rules and settings at once (in the background). */
	public static void sync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				perform(false);
			}
		});
	}

	/** Syncs at once and downloads the community list whatever its age. */
	public static void syncNow() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				perform(true);
			}
		});
	}

	/** Runs one sync on the calling thread; false when the server could not be reached or refused. */
	static boolean perform(boolean forceCommunity) {
		long lastCommunity = Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong();
		boolean withCommunity = forceCommunity
				|| Preferences.getCommunityDownloadStatus() != Constants.CommunityDownloadStatus.DOWNLOADED
				|| System.currentTimeMillis() - lastCommunity > COMMUNITY_INTERVAL_MS;
		try {
			ServerSync request = Protocol.send(new ServerSync(withCommunity));
			if (request.answer == null)
				return false;
			request.apply();
			return true;
		} catch (Protocol.APIException e) {
			LogHelper.logWarning(ServerSync.class, "Server sync failed: " + e.getCode() + " " + e.getMessage());
			if (withCommunity && Preferences.getCommunityDownloadStatus() == Constants.CommunityDownloadStatus.UNKNOWN)
				Preferences.setCommunityDownloadStatus(Constants.CommunityDownloadStatus.FAILED);
			return false;
		}
	}

	@Override
	public String getCommand() {
		return "sync";
	}

	/** The rules (one object of columns per rule) and the settings the server keeps, Do-not-disturb's with them. */
	@Override
	public JSONObject buildRequest() {
		JSONObject request = new JSONObject();
		try {
			JSONArray rules = new JSONArray();
			BlacklistEntry2 rule = new BlacklistEntry2();
			Cursor cursor = rule.queryAll();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ContentValues values = new BlacklistEntry2().fromCursor(cursor).toContentValues();
					JSONObject json = new JSONObject();
					for (String key : values.keySet())
						json.put(key, values.get(key));
					rules.put(json);
				}
				cursor.close();
			}
			request.put("rules", rules);
			JSONObject settings = new JSONObject();
			// The snapshot lists the server-kept settings as KEY=value;
			for (String item : TextUtils.split(Preferences.Option.getServerSyncState(), ";")) {
				int eq = item.indexOf('=');
				if (eq > 0)
					settings.put(item.substring(0, eq), item.substring(eq + 1));
			}
			DnD.putSettings(settings);
			request.put("settings", settings);
			request.put("modified_at", System.currentTimeMillis());
			request.put("community", withCommunity);
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to build sync request", e);
		}
		return request;
	}

	@Override
	public void parseResponse(String response) {
		try {
			answer = new JSONObject(response);
		} catch (JSONException e) {
			LogHelper.logErrorWithTrace(this, "Unable to parse sync response", e);
			answer = null;
		}
	}

	/** Stores what the server answered and tells the listeners. */
	void apply() {
		long now = System.currentTimeMillis();
		if (answer.has("credits"))
			Preferences.Option.INTERNAL_LOOKUPS_LEFT.set(answer.optInt("credits"));
		JSONArray callerTypes = answer.optJSONArray("caller_types");
		if (callerTypes != null)
			Preferences.Option.INTERNAL_CALLER_TYPES.set(callerTypes.toString());
		JSONObject stats = answer.optJSONObject("stats");
		if (stats != null)
			Preferences.Option.COMMUNITY_STATS.set(stats.toString());
		Preferences.Option.INTERNAL_LAST_SYNC_TIME.set(now);
		NotificationManager.post(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE, ServerSync.class, null);

		JSONArray community = answer.optJSONArray("community");
		if (!withCommunity || community == null)
			return;
		for (int i = 0; i < community.length(); i++) {
			JSONObject item = community.optJSONObject(i);
			String number = item == null ? "" : item.optString("phone_number");
			if (TextUtils.isEmpty(number))
				continue;
			// Entries already stored keep their data, as with a lookup.
			BlacklistEntry entry = new BlacklistEntry();
			entry.load(number, false);
			if (entry.getNumber() == null) {
				entry.setNumber(AppContext.numberParser.parse(number));
				entry.type = item.optInt("caller_type_id");
				entry.save();
			}
		}
		Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.set(now);
		Preferences.setCommunityDownloadStatus(Constants.CommunityDownloadStatus.DOWNLOADED);
		NotificationManager.post(NotificationManager.Event.SERVER_SYNC_COMMUNITY_COMPLETE, ServerSync.class, null);
	}
}
