package com.seltavio.cca.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.zentatix.android.everycallcontrol.ui.activities.AttorneyActivity;

import unnamed.AnalyticsTracker;
import unnamed.AppContext;
import unnamed.CcaDatabase;
import unnamed.FlurryAnalytics;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.SelectedEventTracker;

/**
 * The application: sets up what every part of the app relies on before any of them runs (the app
 * context, the settings store, the database, the screen-lock tracking), and shows the attorney
 * campaign pages that lookups return.
 */
public class CCAApplication extends Application implements AppContext.AttorneyPopupHandler {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.applyStoredLanguage(base));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.init(this);
		Preferences.getStore();
		// a stored update status is about the version it was checked for
		if (Preferences.Option.INTERNAL_APP_UPDATE_CHECKED_VERSION.getInt() != AppContext.getVersionCode()) {
			Preferences.Option.INTERNAL_APP_UPDATE_STATUS.set(AppContext.VersionStatus.UP_TO_DATE.ordinal());
		}
		new CcaDatabase(this);
		Analytics.register(new AnalyticsTracker());
		Analytics.register(new FlurryAnalytics());
		Analytics.register(new SelectedEventTracker());
		ScreenLockReceiver.init(this);
		applyLocale();
	}

	/**
	 * The user picked another language: the app's own resources (used outside the activities, by
	 * notifications and services) follow it.
	 */
	public void onLocaleChanged() {
		applyLocale();
	}

	@SuppressWarnings("deprecation")
	private void applyLocale() {
		Context localized = LocaleHelper.applyStoredLanguage(this);
		Resources resources = getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(localized.getResources().getConfiguration().locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * Asks the server, off the main thread, how this version stands against the newest one; the
	 * answer is kept for {@link Preferences#isUpToDate()} and {@link Preferences#isUpdateMandatory()}.
	 */
	public void checkForUpdate() {
		BackgroundWorker.start("check_update", this, new BackgroundJob() {
			@Override
			public void run(BackgroundWorker worker, Intent intent) {
				try {
					worker.finish(intent, Protocol.checkVersion(AppContext.getVersionCode()));
				} catch (Protocol.APIException e) {
					worker.fail(intent, e);
				}
			}
		});
	}

	public void on_check_update_success(Integer status) {
		int value = status < 0 || status >= AppContext.VersionStatus.values().length ? 0 : status;
		Preferences.Option.INTERNAL_APP_UPDATE_STATUS.set(value);
		Preferences.Option.INTERNAL_APP_UPDATE_CHECKED_VERSION.set(AppContext.getVersionCode());
	}

	public void on_check_update_failure(Integer code, String message, Protocol.APIException error) {
		LogHelper.logWarning(this, "Update check failed: " + message + " (" + code + ")");
	}

	/**
	 * Signs out of every account: the app forgets the account it signed in with.
	 */
	public void signOutAll() {
		Preferences.Option.INTERNAL_ACCOUNT_TYPE.set("");
	}

	/**
	 * Opens the attorney campaign page (AttorneyActivity) over whatever is on screen.
	 */
	@Override
	public void showAttorneyPopup(String url) {
		Intent intent = new Intent(this, AttorneyActivity.class);
		intent.putExtra(CCAService.EXTRA_URL, url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
