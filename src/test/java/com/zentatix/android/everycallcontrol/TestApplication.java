package com.zentatix.android.everycallcontrol;

import com.seltavio.cca.core.CCAApplication;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import unnamed.ProgressDialogHelper;

/**
 * The app as the tests run it (robolectric.properties): after each test, the one progress overlay of
 * the process lets go of the test's screen, which the next test's app never had.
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
		ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "dialog", null);
		ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "shownMessage", 0);
	}
}
