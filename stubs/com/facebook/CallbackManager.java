/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager: hands activity results to the login
 * callbacks registered with it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new com.facebook.login.LoginManager.LoginCallbackManager();
		}
	}
}
