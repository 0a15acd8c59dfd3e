/*
 * Handles a deep-link URI in a short-lived activity: an action segment of "purchase" sets the
 * INTERNAL_DEEP_LINK preference, and any non-empty action opens MainActivity. onCreate routes the
 * launch intent through onNewIntent, so both entry points share handleIntent, and then finishes.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltavio.cca.ui.CCAFragmentActivity;

import java.util.Arrays;

import com.seltavio.cca.core.configuration.Preferences;

public class DeepLinksActivity extends CCAFragmentActivity {
	private void handleIntent(Intent intent) {
		Uri uri = intent.getData();

		if (uri != null) {
			// <scheme>://<host[:port]>/<app>/<platform>/<action>/<additional-path>/...?<parameters>

			String[] path = uri.getEncodedPath().split("/");
			if (path.length >= 3) {
				// "/app/android/purchase" splits into "", "app", "android", "purchase"; a platform
				// segment at index 2 is skipped, so params is ["purchase"]. Without such a segment
				// params starts at index 2.
				String[] params = Arrays.copyOfRange(path, path[2].equals("android") || path[2].equals("ios") ? 3 : 2, path.length);
				if (params.length != 0) {
					String action = params[0];
					if (action != null && !action.isEmpty()) {
						// The preference is written only when some preferences already exist.
						if (Preferences.getAll().length > 0) {
							if (params[0].equals("purchase")) {
								Preferences.Option.INTERNAL_DEEP_LINK.set(0);
							}
						}

						Intent openMainIntent = new Intent(this, MainActivity.class);
						// CLEAR_TOP closes activities above an existing MainActivity in its task
						// instead of stacking another.
						openMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(openMainIntent);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(this.getIntent());
		finish();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

}
