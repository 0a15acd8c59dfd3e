/*
 * Launch screen that turns the legacy-UI preference off, checks Google Play services only while no
 * preferences exist, then opens MainActivity with the launch intent's data URI. attachBaseContext
 * wraps the base context with the stored language before the activity is created.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zentatix.android.everycallcontrol.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.LocaleHelper;

public class SplashActivity extends AppCompatActivity {

	/**
	 * True when services are available or only need an update. Otherwise a resolvable error shows
	 * the library's dialog and an unrecoverable one shows a toast and finishes; both return false
	 * so openMain is skipped.
	 */
	public final boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS && result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, 9000).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.toast_playservices_unrecoverable), Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Only the data URI is carried over, not extras or action; finishing takes the splash off the
	 * back stack.
	 */
	public final void openMain(Intent newIntent) {
		Intent intent = new Intent(this, MainActivity.class);

		if (newIntent != null) {
			intent.setData(newIntent.getData());
		}

		startActivity(intent);
		finish();
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.applyStoredLanguage(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created with it.
		setTheme(R.style.SplashTheme);

		super.onCreate(savedInstanceState);

		final Preferences.Option legacyUI = Preferences.Option.GENERAL_USE_LEGACY_MODE;
		if (legacyUI.isSet()) {
			legacyUI.set(Boolean.FALSE);
		}

		// PlayServices check is performed only when no settings have been applied yet
		if (Preferences.getAll().length > 0 || checkPlayServices()) {
			// With stored preferences, || skips checkPlayServices and MainActivity opens at once;
			// a failed check leaves the activity on the error dialog or finished.
			openMain(getIntent());
		}
	}

}
