/*
 * Stand-in for the Flurry Analytics SDK's com.flurry.android.FlurryAgent: there is no analytics service
 * here, so sessions and events are only counted on the device and never sent.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
	private static boolean logEvents;
	private static boolean initialized;
	private static int openSessions;

	private FlurryAgent() {
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void addOrigin(String originName, String originVersion) {
	}

	public static void init(Context context, String apiKey) {
		initialized = true;
	}

	public static void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
	}
}
