package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.seltavio.cca.core.social.SocialNetwork;

/**
 * Sign-in with a Google account through Play services' sign-in screen. As with
 * EverycallerSocialNetwork, disconnect() signs in and then reports onConnected (a LoginErrorHandler
 * listener sends LOGIN), connect() reports onAuthorized once signed in; a failed or unavailable
 * sign-in reports onError.
 */
public class GoogleSocialNetwork extends SocialNetwork {
	static final int REQUEST_SIGN_IN = 0x5e0;

	private GoogleSignInClient client;
	private Runnable afterSignIn;

	@Override
	protected void init() {
		client = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
	}

	/** Only where Play services' sign-in screen is there to answer. */
	@Override
	public boolean isAvailable() {
		return activity != null && client.getSignInIntent().resolveActivity(activity.getPackageManager()) != null;
	}

	private void signIn(Runnable action) {
		if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
			action.run();
			return;
		}
		afterSignIn = action;
		try {
			if (activity == null)
				throw new ActivityNotFoundException("No activity to sign in from");
			activity.startActivityForResult(client.getSignInIntent(), REQUEST_SIGN_IN);
		} catch (ActivityNotFoundException e) {
			afterSignIn = null;
			LogHelper.logWarning(this, "Google sign-in is not available");
			listener.onError(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SIGN_IN)
			return;
		final Runnable action = afterSignIn;
		afterSignIn = null;
		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(account -> {
					if (action != null)
						action.run();
				})
				.addOnFailureListener(e -> listener.onError(this));
	}

	@Override
	public void connect() {
		signIn(new Runnable() {
			@Override
			public void run() {
				listener.onAuthorized(GoogleSocialNetwork.this);
			}
		});
	}

	@Override
	public void disconnect() {
		signIn(new Runnable() {
			@Override
			public void run() {
				listener.onConnected(GoogleSocialNetwork.this);
			}
		});
	}

	@Override
	public String getToken() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		return account == null ? null : account.getIdToken();
	}

	@Override
	public String getId() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		return account == null ? null : account.getId();
	}

	@Override
	public String getDisplayName() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		return account == null ? "" : account.getDisplayName();
	}
}
