package com.seltavio.cca.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seltavio.cca.core.observer.NotificationManager;
import com.zentatix.android.everycallcontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.DeepLinkHandler;

/**
 * Navigation of the base activity: fragments opened by class onto the back stack, the arguments
 * a screen fills in, clearing the stack, results passed on as events, and deep links to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class CCAFragmentActivityTest {

	public static class HostActivity extends CCAFragmentActivity {
		final List<String> storesOpened = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			container.setId(R.id.fragment_container);
			setContentView(container);
		}

		@Override
		public void openStore(String origin) {
			storesOpened.add(origin);
		}
	}

	public static class ScreenA extends BaseFragment {
		@Override
		public Bundle buildArguments(Bundle params) {
			Bundle args = params == null ? new Bundle() : new Bundle(params);
			if (!args.containsKey("origin")) {
				args.putString("origin", "DIRECT");
			}
			return args;
		}
	}

	public static class ScreenB extends BaseFragment {
	}

	private ActivityController<HostActivity> controller;
	private HostActivity activity;
	private NotificationManager.EventListener listener;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(HostActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		if (listener != null) {
			NotificationManager.unregister(listener);
		}
	}

	private FragmentManager fm() {
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager();
	}

	@Test
	public void screensOpenOnTheBackStackWithTheArgumentsTheyComplete() {
		Fragment a = activity.showFragment(this, ScreenA.class, null);
		assertSame(a, fm().findFragmentById(R.id.fragment_container));
		assertEquals(ScreenA.class.getName(), a.getTag());
		assertEquals("DIRECT", a.getArguments().getString("origin"));

		Bundle args = new Bundle();
		args.putString("origin", "BLOCKED_LIST_FULL");
		Fragment b = activity.showFragment(a, ScreenB.class, args);
		assertEquals(2, fm().getBackStackEntryCount());
		assertEquals("BLOCKED_LIST_FULL", b.getArguments().getString("origin"));

		// A screen opened as a new root drops the others; one not added stays off the stack.
		activity.showFragment(b, ScreenA.class, null, true, true);
		assertEquals(1, fm().getBackStackEntryCount());
		activity.showFragment(b, ScreenB.class, null, false, true);
		assertEquals(0, fm().getBackStackEntryCount());
		assertTrue(fm().findFragmentById(R.id.fragment_container) instanceof ScreenB);
	}

	@Test
	public void nothingOpensOnceTheStateIsSavedOrForAClassThatIsNoFragment() {
		assertNull(activity.showFragment(this, String.class, null));
		controller.pause().stop().saveInstanceState(new Bundle());
		assertNull(activity.showFragment(this, ScreenA.class, null));
	}

	@Test
	public void activityResultsReachTheListenersAsAnEvent() {
		final List<NotificationManager.ActivityResult> results = new ArrayList<>();
		listener = (event, sender, data) -> results.add((NotificationManager.ActivityResult) data);
		NotificationManager.register(listener, EnumSet.of(NotificationManager.Event.ACTIVITY_RESULT_RECEIVED));
		Intent request = new Intent("pick");
		activity.startActivityForResult(request, 7);
		Intent data = new Intent("picked");
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		assertEquals(7, results.get(0).requestCode);
		assertEquals(Activity.RESULT_OK, results.get(0).resultCode);
		assertSame(data, results.get(0).data);
	}

	@Test
	public void aPurchaseLinkOpensTheStoreAndOtherLinksAreNotDeepLinks() {
		assertTrue(DeepLinkHandler.handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/cca/android/purchase"))));
		assertTrue(DeepLinkHandler.handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/cca/purchase?x=1"))));
		assertTrue(DeepLinkHandler.handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/cca/ios/settings"))));
		assertEquals(2, activity.storesOpened.size());
		assertEquals("DEEP_LINK", activity.storesOpened.get(0));

		assertFalse(DeepLinkHandler.handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://purchases"))));
		assertFalse(DeepLinkHandler.handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/cca"))));
		assertFalse(DeepLinkHandler.handle(activity, new Intent(Intent.ACTION_MAIN)));
		assertEquals(2, activity.storesOpened.size());
	}
}
