package unnamed;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.seltavio.cca.core.social.SocialNetwork;

import java.util.Arrays;

/**
 * Sign-in with Facebook. As with EverycallerSocialNetwork, disconnect() signs in at Facebook and
 * then reports onConnected (a LoginErrorHandler listener sends LOGIN), connect() reports
 * onAuthorized once signed in; a failed Facebook login reports onError.
 */
public class FacebookSocialNetwork extends SocialNetwork {
	private CallbackManager callbackManager;
	private Runnable afterSignIn;

	public FacebookSocialNetwork() {
		permissions = new String[]{"public_profile", "email"};
	}

	@Override
	protected void init() {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				AccessToken.setCurrentAccessToken(result.getAccessToken());
				Runnable action = afterSignIn;
				afterSignIn = null;
				if (action != null)
					action.run();
			}

			@Override
			public void onCancel() {
				afterSignIn = null;
			}

			@Override
			public void onError(FacebookException error) {
				afterSignIn = null;
				LogHelper.logWarning(FacebookSocialNetwork.this, "Facebook login failed: " + error.getMessage());
				listener.onError(FacebookSocialNetwork.this);
			}
		});
	}

	private void signIn(Runnable action) {
		if (AccessToken.getCurrentAccessToken() != null) {
			action.run();
			return;
		}
		afterSignIn = action;
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void connect() {
		signIn(new Runnable() {
			@Override
			public void run() {
				listener.onAuthorized(FacebookSocialNetwork.this);
			}
		});
	}

	@Override
	public void disconnect() {
		signIn(new Runnable() {
			@Override
			public void run() {
				listener.onConnected(FacebookSocialNetwork.this);
			}
		});
	}

	@Override
	public String getToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : token.getToken();
	}

	@Override
	public String getId() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : token.getUserId();
	}
}
