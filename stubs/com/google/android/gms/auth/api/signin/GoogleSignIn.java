/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: sign-in with a Google
 * account. There is no Play services sign-in here: nobody is signed in, and a sign-in result carries no
 * account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	/** GoogleSignInStatusCodes.SIGN_IN_FAILED */
	private static final int SIGN_IN_FAILED = 12500;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return null;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		return Tasks.forException(new ApiException(SIGN_IN_FAILED, "The sign-in result holds no account"));
	}
}
