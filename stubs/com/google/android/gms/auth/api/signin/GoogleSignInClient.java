/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient: gives the intent
 * of Play services' sign-in screen, which only a device with Play services can open.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
	}
}
