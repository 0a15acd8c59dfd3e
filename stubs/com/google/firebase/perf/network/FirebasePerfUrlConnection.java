/*
 * Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.network.FirebasePerfUrlConnection,
 * whose build plugin wraps URL.openConnection() and URL.getContent() to time network requests. There is
 * no Firebase service here: the connection and the content are passed on as they are.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.net.URL;

public class FirebasePerfUrlConnection {
	private FirebasePerfUrlConnection() {
	}

	public static Object instrument(Object connection) throws IOException {
		return connection;
	}

	public static Object getContent(URL url) throws IOException {
		return url.getContent();
	}
}
