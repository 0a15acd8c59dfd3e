package com.seltavio.cca.ui.push;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.stat.Analytics;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONObject;

import unnamed.EventReporter;
import unnamed.SimCards;
import unnamed.LogHelper;

/**
 * Answers a push that names values to report. The payload is a comma-separated list of dot paths
 * into the BUILD, SETTINGS and EXTRA objects, for example "SETTINGS.GENERAL.*".
 */
public class InfoRequest extends PushPayload {

	// Flattens a nested object into dest, replacing the trailing "*" of the path with each key
	private void putNestedValues(String level, JSONObject dest, JSONObject nestedObject) {

		Iterator<String> objKeys = nestedObject.keys();

		while (objKeys.hasNext()) {

			String objKey = objKeys.next();
			Object o = nestedObject.opt(objKey);

			if (o == null)
				continue;

			// Everything from the first "*" to the end is replaced by the key. For example, level
			// "SETTINGS.GENERAL.*" with key "X" gives "SETTINGS.GENERAL.X".
			String path = level.replaceAll("\\*.*$", objKey);

			if (o instanceof JSONObject) {
				// Appending ".*" lets the next level replace it again, so nested keys become
				// dotted paths.
				putNestedValues(path + ".*", dest, (JSONObject) o);
			} else {
				try {
					dest.put(path, o);
				} catch (Throwable t) {
					// Ignore
				}
			}
		}
	}

	@Override
	public boolean run(RunContext c, Context ctx) {

		LogHelper.logDebug(this, "Received info request payload");

		// sequence is set before the context check, so it is filled in even when the method returns
		// false.
		if (sequence == 0)
			sequence = this.id + 1;

		// Only the receive context does the work. Every other context returns false.
		if (c != RunContext.PUSH_CONTEXT_RECEIVE)
			return false;

		if (TextUtils.isEmpty(this.content)) {
			LogHelper.logDebug(this, "Info request is empty. Ignoring.");
			return true;
		}

		// The response is sent with the push token, so without a token there is nothing to send
		// to. The request still returns true.
		if (TextUtils.isEmpty(Preferences.Option.INTERNAL_PUSH_NOTIFICATION_TOKEN.getString())) {
			LogHelper.logDebug(this, "We don't have FCM token, we can't deliver information without the token.");
			return true;
		}

		LogHelper.logDebug(this, "Processing info request payload");

		JSONObject all = new JSONObject();

		try {

			JSONObject build = new JSONObject();
			Field[] buildFields = Build.class.getFields();

			for (Field f : buildFields) {
				try {
					// Build fields are static, so get(null) reads them. Fields of type Object are
					// left out.
					if (!f.getType().equals(Object.class))
						build.put(f.getName().toUpperCase(), f.get(null));

				} catch (Throwable t) {
					// Ignore
				}
			}

			all.put("BUILD", build);

		} catch (Throwable t) {
			// Ignore
		}

		JSONObject settings = new JSONObject();
		JSONObject general = new JSONObject();
		JSONObject internal = new JSONObject();
		JSONObject blocking = new JSONObject();
		JSONObject other = new JSONObject();

		Preferences.Option[] allSettings = Preferences.Option.values();

		for (Preferences.Option item : allSettings) {

			if (item.toString().matches("^GENERAL_.*")) {

				try {
					// replace removes every "GENERAL_", not just the prefix. For example,
					// "GENERAL_FOO" becomes "FOO".
					String name = item.toString().toUpperCase().replace("GENERAL_", "");
					general.put(name, item.getValue().toString());
				} catch (Throwable t) {
					// Ignore
				}

			} else if (item.toString().matches("^INTERNAL_.*")) {

				try {
					String name = item.toString().toUpperCase().replace("INTERNAL_", "");
					internal.put(name, item.getValue().toString());
				} catch (Throwable t) {
					// Ignore
				}

			} else if (item.toString().matches("^BLOCKING_.*")) {

				try {
					String name = item.toString().toUpperCase().replace("BLOCKING_", "");
					blocking.put(name, item.getValue().toString());
				} catch (Throwable t) {
					// Ignore
				}

			} else {

				try {
					String name = item.toString().toUpperCase();
					other.put(name, item.getValue().toString());
				} catch (Throwable t) {
					// Ignore
				}
			}
		}

		try {
			settings.put("GENERAL", general);
		} catch (Throwable t) {
			// Ignore
		}

		try {
			settings.put("INTERNAL", internal);
		} catch (Throwable t) {
			// Ignore
		}

		try {
			settings.put("BLOCKING", blocking);
		} catch (Throwable t) {
			// Ignore
		}

		try {
			settings.put("OTHER", other);
		} catch (Throwable t) {
			// Ignore
		}

		try {
			all.put("SETTINGS", settings);
		} catch (Throwable t) {
			// Ignore
		}

		JSONObject extra = new JSONObject();

		try {
			extra.put("SIM_COUNT", SimCards.getCount());
		} catch (Throwable t) {
			// Ignore
		}

		try {
			extra.put("DEVICE_LOCALE", Resources.getSystem().getConfiguration().locale.toString());
		} catch (Throwable t) {
			// Ignore
		}

		EventReporter statEvents = new EventReporter();

		int[] evTypes = new int[] {
			Analytics.Event.INCOMING_CALL.ordinal(),
			Analytics.Event.INCOMING_SMS.ordinal(),
			Analytics.Event.INCOMING_MMS.ordinal(),
			Analytics.Event.BLOCKED_CALL.ordinal(),
			Analytics.Event.BLOCKED_SMS.ordinal(),
			Analytics.Event.BLOCKED_MMS.ordinal(),
			Analytics.Event.NUMBER_DIALED.ordinal()
		};

		Cursor c1 = statEvents.query(evTypes);

		if (c1 != null && c1.moveToFirst()) {

			do {
				statEvents.fromCursor(c1);

				try {
					extra.put(statEvents.type.toString().toUpperCase(), statEvents.count);
				} catch (Throwable t) {
					// Ignore
				}

			} while (c1.moveToNext());
		}

		try {
			all.put("EXTRA", extra);
		} catch (Throwable t) {
			// Ignore
		}

		final JSONObject values = new JSONObject();
		// The payload is uppercased so its paths match the upper-case keys built above.
		String[] payloadItems = TextUtils.split(this.content.toUpperCase(), ",");

		for (String payloadItem : payloadItems) {

			payloadItem = payloadItem.trim();
			String[] payloadLevels = TextUtils.split(payloadItem, "\\.");
			JSONObject parent = all;

			for (String payloadLevel : payloadLevels) {

				payloadLevel = payloadLevel.trim();

				// A "*" copies every value under the current object, keyed from the whole item.
				// Anything after it in the path is ignored.
				if (payloadLevel.equals("*")) {

					putNestedValues(payloadItem, values, parent);
					break;
				}

				// An unknown level makes the whole item contribute nothing.
				if (!parent.has(payloadLevel))
					break;

				try {
					Object entry = parent.get(payloadLevel);

					// A non-object value is stored as a string under the full requested path.
					if (!(entry instanceof JSONObject)) {
						values.put(payloadItem, entry.toString());
					} else {
						parent = (JSONObject) entry;
					}

				} catch (Throwable t) {
					// Ignore
				}
			}
		}

		// The send runs on its own thread, so the network call does not block the caller. run
		// returns without waiting for it.
		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {
				Protocol.sendInfoResponse(Preferences.Option.INTERNAL_PUSH_NOTIFICATION_TOKEN.getString(), values);
			}
		});

		thr.start();

		Bundle params = new Bundle();
		params.putString("Payload Type", "" + this.type);
		Analytics.logEvent(this, Analytics.Event.PUSH_NOTIFICATION_EXECUTED, params);

		return true;
	}
}
