/*
 * Stand-in for Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient: this host has no
 * advertising id service, so it answers as for a user who limits ad tracking (an all-zero id).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		return new Info("00000000-0000-0000-0000-000000000000");
	}

	public static final class Info {
		private final String id;

		public Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
