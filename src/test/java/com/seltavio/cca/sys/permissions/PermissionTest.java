package com.seltavio.cca.sys.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.PermissionListener;

/**
 * Asking for permission groups and handing the outcome to the activity that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

	public static class Host extends Activity implements PermissionListener {
		final List<String> got = new ArrayList<>();

		@Override
		public boolean onPermissionGranted(Permission permission) {
			got.add("granted " + permission);
			return true;
		}

		@Override
		public boolean onPermissionDenied(Permission permission) {
			got.add("denied " + permission);
			return true;
		}

		@Override
		public boolean onPermissionRationale(Permission permission) {
			got.add("rationale " + permission);
			return true;
		}
	}

	private Host host;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	private static int[] results(int count, int result) {
		int[] results = new int[count];
		java.util.Arrays.fill(results, result);
		return results;
	}

	@Test
	public void asksForAMissingGroupAndForwardsEachOutcome() {
		assertTrue(Permission.GROUP_SMS.request(host));
		ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
		assertArrayEquals(Permission.GROUP_SMS.getPermissions(), asked.requestedPermissions);
		String[] names = asked.requestedPermissions;

		assertTrue(Permission.onRequestPermissionsResult(asked.requestCode, names, results(names.length, PackageManager.PERMISSION_GRANTED)));

		Permission.GROUP_SMS.request(host);
		int[] oneRefused = results(names.length, PackageManager.PERMISSION_GRANTED);
		oneRefused[1] = PackageManager.PERMISSION_DENIED;
		Permission.onRequestPermissionsResult(asked.requestCode, names, oneRefused);

		shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
		Permission.GROUP_SMS.request(host);
		Permission.onRequestPermissionsResult(asked.requestCode, names, oneRefused);

		// an empty result is a cancelled request
		Permission.GROUP_SMS.request(host);
		Permission.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);

		assertEquals(List.of("granted GROUP_SMS", "denied GROUP_SMS", "rationale GROUP_SMS", "denied GROUP_SMS"), host.got);
		assertFalse(Permission.onRequestPermissionsResult(42, names, oneRefused));
	}

	@Test
	public void aGrantedGroupIsNotAskedFor() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CONTACTS.getPermissions());
		assertTrue(Permission.GROUP_CONTACTS.isGranted());
		assertFalse(Permission.GROUP_CONTACTS.request(host));
		assertFalse(Permission.GROUP_CRITICAL.isGranted());
	}

	@Test
	public void aSpecialPermissionIsCheckedWhenItsSettingsScreenReturns() {
		ShadowSettings.setCanDrawOverlays(false);
		assertTrue(Permission.SYSTEM_ALERT_WINDOW.request(host));
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		assertTrue(Permission.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null));
		assertEquals(List.of("granted SYSTEM_ALERT_WINDOW"), host.got);
		assertFalse(Permission.SYSTEM_ALERT_WINDOW.request(host));
	}
}
