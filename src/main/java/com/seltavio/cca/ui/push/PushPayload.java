package com.seltavio.cca.ui.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.stat.Analytics;

import java.util.HashMap;

import unnamed.LogHelper;

/**
 * A command the server sends by push message. The message's data name the payload type, its id
 * and sequence, and its content. A payload runs first when it is received
 * (PUSH_CONTEXT_RECEIVE); one that is not finished then stays pending and runs again when the app
 * is opened (PUSH_CONTEXT_APP_OPEN).
 */
public abstract class PushPayload {

	public enum RunContext {
		PUSH_CONTEXT_RECEIVE,
		PUSH_CONTEXT_APP_OPEN
	}

	/** Identifies a payload among the pending ones. */
	public static class Header {
		private final int id;

		Header(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";
	public static final String KEY_SEQUENCE = "sequence";
	public static final String KEY_CONTENT = "content";

	private static HashMap<Integer, PushPayload> pending = new HashMap<>();

	protected long id;
	protected long sequence;
	protected String content;
	protected String type;
	boolean finished;

	/**
	 * Does the payload's work in the given context; true when it is done with, false to stay
	 * pending.
	 */
	public abstract boolean run(RunContext context, Context appContext);

	public static synchronized HashMap<Integer, PushPayload> getPending() {
		return new HashMap<>(pending);
	}

	public static synchronized void setPending(HashMap<Integer, PushPayload> payloads) {
		pending = new HashMap<>(payloads);
	}

	public Header getHeader() {
		return new Header((int) id);
	}

	public void execute(RunContext context, Context appContext) {
		if (!finished)
			finished = run(context, appContext);
	}

	/** Gives the payload up: it is finished without having run to its end. */
	public void abort() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * The payload a push message's data describe, or null for an unknown type or a message without
	 * an id.
	 */
	public static PushPayload decode(Bundle data) {
		String type = data.getString(KEY_TYPE);
		String id = data.getString(KEY_ID);
		if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id))
			return null;
		PushPayload payload;
		switch (type) {
			case "info":
				payload = new InfoRequest();
				break;
			case "sync":
				payload = new SyncDeviceRequest();
				break;
			case "purchase_token":
				payload = new SendPurchaseTokenRequest();
				break;
			case "notification":
				payload = new PushNotification();
				break;
			default:
				return null;
		}
		payload.type = type;
		payload.id = Long.parseLong(id);
		String sequence = data.getString(KEY_SEQUENCE);
		payload.sequence = TextUtils.isEmpty(sequence) || !TextUtils.isDigitsOnly(sequence) ? 0 : Long.parseLong(sequence);
		payload.content = data.getString(KEY_CONTENT, "");
		return payload;
	}

	/**
	 * Runs a received push message; a payload that is not finished is kept pending (one per id).
	 * Ignored while the user has push messages turned off.
	 */
	public static PushPayload receive(Context context, Bundle data) {
		if (!Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS.getBoolean())
			return null;
		PushPayload payload = decode(data);
		if (payload == null) {
			LogHelper.logWarning(PushPayload.class, "Unknown push message " + data);
			return null;
		}
		Bundle params = new Bundle();
		params.putString("Payload Type", "" + payload.type);
		Analytics.logEvent(payload, Analytics.Event.PUSH_NOTIFICATION_RECEIVED_PAYLOAD, params);
		try {
			payload.execute(RunContext.PUSH_CONTEXT_RECEIVE, context);
		} catch (Throwable e) {
			LogHelper.logErrorWithTrace(PushPayload.class, "Push payload failed", e);
			payload.abort();
		}
		if (!payload.isFinished()) {
			synchronized (PushPayload.class) {
				pending.put(payload.getHeader().getId(), payload);
			}
		}
		return payload;
	}
}
