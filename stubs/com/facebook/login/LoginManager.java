/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager: signs the user in with Facebook.
 * There is neither the Facebook app nor the Facebook service here, so a login fails: the registered
 * callback gets onError on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> target = callback;
		if (target == null)
			return;
		new Handler(Looper.getMainLooper()).post(
				() -> target.onError(new FacebookException("Facebook login is not available on this device")));
	}

	/** The SDK's callback manager: the stand-in login never goes through an activity, so no result is its. */
	public static class LoginCallbackManager implements CallbackManager {
		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}
	}
}
