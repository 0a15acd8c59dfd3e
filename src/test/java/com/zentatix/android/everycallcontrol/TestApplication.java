package com.zentatix.android.everycallcontrol;

import com.seltavio.cca.core.CCAApplication;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.core.sync.ServerSync;

import android.app.Dialog;

import androidx.core.content.FileProvider;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ProgressDialogHelper;

/**
 * The app as the tests run it (robolectric.properties). What the process keeps of a test's app goes
 * when the test ends, as the next test's app never had it: the sync still waiting to run is called
 * off, the test's background jobs and sync are let end, its dialogs close while its looper runs, and
 * then its screens leave the event bus, the progress overlay, the community activity store and the
 * similar-number block read from its settings go, and so do the file provider's roots in its files
 * folder.
 */
public class TestApplication extends CCAApplication implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		Future<?> sync = ReflectionHelpers.getStaticField(ServerSync.class, "pending");
		if (sync != null)
			sync.cancel(false);
		try {
			ExecutorService syncs = ReflectionHelpers.getStaticField(ServerSync.class, "executor");
			syncs.submit(() -> { }).get(5, TimeUnit.SECONDS);
			ThreadPoolExecutor jobs = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(BackgroundWorker.class, "instance"), "executor");
			for (int i = 0; i < 100 && jobs.getActiveCount() > 0; i++)
				Thread.sleep(50);
		} catch (Exception e) {
			// what still runs is left to end on its own
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				dialog.dismiss();
		((List<?>) ReflectionHelpers.getStaticField(NotificationManager.class, "registrations")).clear();
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "unnamed.ActivityFilter$Store"), "instance", null);
		ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "dialog", null);
		ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "shownMessage", 0);
		ReflectionHelpers.setStaticField(Preferences.SixDigitBlock.class, "instance", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
}
