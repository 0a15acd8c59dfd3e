package com.zentatix.android.everycallcontrol;

import com.seltavio.cca.core.CCAApplication;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Future;

import unnamed.ProgressDialogHelper;

/**
 * The app as the tests run it (robolectric.properties). What the process keeps of a test's app goes
 * when the test ends, as the next test's app never had it: the screens on the event bus, the
 * progress overlay, the sync still waiting to run and the community activity store.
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
		((List<?>) ReflectionHelpers.getStaticField(NotificationManager.class, "registrations")).clear();
		Future<?> sync = ReflectionHelpers.getStaticField(ServerSync.class, "pending");
		if (sync != null)
			sync.cancel(false);
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "unnamed.ActivityFilter$Store"), "instance", null);
		ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "dialog", null);
		ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "shownMessage", 0);
	}
}
