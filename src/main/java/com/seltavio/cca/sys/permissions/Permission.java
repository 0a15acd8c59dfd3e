package com.seltavio.cca.sys.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.LogHelper;
import unnamed.PermissionListener;

/**
 * The permissions the app asks for, in groups. Runtime groups are asked for with the system
 * dialog; SYSTEM_ALERT_WINDOW and WRITE_SETTINGS open their system settings screen. The activity
 * passes its onRequestPermissionsResult and onActivityResult on to the statics here, which tell the
 * asker (see {@link PermissionListener}).
 */
public enum Permission {
	/** What call control needs to work: phone state, calls, call log and contacts. */
	GROUP_CRITICAL,
	GROUP_PHONE,
	GROUP_SMS,
	GROUP_CONTACTS,
	GROUP_STORAGE,
	SYSTEM_ALERT_WINDOW,
	WRITE_SETTINGS,
	CHANGE_NETWORK_STATE,
	READ_CONTACTS;

	/** Request codes are this plus the ordinal; they stay clear of the app's other request codes. */
	private static final int REQUEST_CODE_BASE = 0x5100;

	private static WeakReference<Object> asker;

	/**
	 * The platform permissions of the group on this Android version; empty when there is nothing to
	 * ask for (SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are no runtime permissions).
	 */
	public String[] getPermissions() {
		List<String> list = new ArrayList<>();
		switch (this) {
			case GROUP_CRITICAL:
				addPhone(list);
				list.add(Manifest.permission.READ_CONTACTS);
				break;
			case GROUP_PHONE:
				addPhone(list);
				break;
			case GROUP_SMS:
				list.add(Manifest.permission.READ_SMS);
				list.add(Manifest.permission.SEND_SMS);
				list.add(Manifest.permission.RECEIVE_SMS);
				list.add(Manifest.permission.RECEIVE_MMS);
				break;
			case GROUP_CONTACTS:
				list.add(Manifest.permission.READ_CONTACTS);
				list.add(Manifest.permission.WRITE_CONTACTS);
				break;
			case GROUP_STORAGE:
				// from Android 10 on the app writes only its own files, which needs no permission
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				break;
			case CHANGE_NETWORK_STATE:
				list.add(Manifest.permission.CHANGE_NETWORK_STATE);
				break;
			case READ_CONTACTS:
				list.add(Manifest.permission.READ_CONTACTS);
				break;
			default:
				break;
		}
		return list.toArray(new String[0]);
	}

	private static void addPhone(List<String> list) {
		list.add(Manifest.permission.READ_PHONE_STATE);
		list.add(Manifest.permission.CALL_PHONE);
		list.add(Manifest.permission.READ_CALL_LOG);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			list.add(Manifest.permission.ANSWER_PHONE_CALLS);
		}
	}

	private boolean isSpecial() {
		return this == SYSTEM_ALERT_WINDOW || this == WRITE_SETTINGS;
	}

	/**
	 * True when every permission of the group is granted.
	 */
	public boolean isGranted() {
		Context context = AppContext.getContext();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		if (this == SYSTEM_ALERT_WINDOW) return Settings.canDrawOverlays(context);
		if (this == WRITE_SETTINGS) return Settings.System.canWrite(context);
		for (String permission : getPermissions()) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	/**
	 * Asks for the group when it is not granted; the outcome reaches the activity (and the
	 * fragment) as {@link PermissionListener} callbacks.
	 *
	 * @return true when a request was made, false when the group is already granted
	 */
	public boolean request(Activity activity) {
		return request(activity, activity);
	}

	/**
	 * As {@link #request(Activity)}, asked by a fragment of an activity.
	 */
	public boolean request(Fragment fragment) {
		Activity activity = fragment.getActivity();
		if (activity == null) return !isGranted();
		return request(fragment, activity);
	}

	private boolean request(Object from, Activity activity) {
		if (isGranted()) return false;
		asker = new WeakReference<>(from);
		int requestCode = REQUEST_CODE_BASE + ordinal();
		if (isSpecial()) {
			String action = this == SYSTEM_ALERT_WINDOW ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION : Settings.ACTION_MANAGE_WRITE_SETTINGS;
			Intent intent = new Intent(action, Uri.parse("package:" + activity.getPackageName()));
			try {
				activity.startActivityForResult(intent, requestCode);
			} catch (RuntimeException e) {
				LogHelper.logError(Permission.class, "No settings screen for " + this + ": " + e.getMessage());
				return false;
			}
		} else {
			ActivityCompat.requestPermissions(activity, getPermissions(), requestCode);
		}
		return true;
	}

	/**
	 * Lets the system take back the group's permissions when the app's process next ends (Android 13
	 * on; before that they can only be taken back in the system settings).
	 */
	public void revoke(Fragment fragment) {
		Context context = fragment.getContext() != null ? fragment.getContext() : AppContext.getContext();
		List<String> granted = new ArrayList<>();
		for (String permission : getPermissions()) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) granted.add(permission);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted.isEmpty()) {
			context.revokeSelfPermissionsOnKill(granted);
		}
	}

	private static Permission fromRequestCode(int requestCode) {
		int index = requestCode - REQUEST_CODE_BASE;
		return index >= 0 && index < values().length ? values()[index] : null;
	}

	/**
	 * Passed on by activities from onRequestPermissionsResult.
	 *
	 * @return true when the result belonged to a request made here
	 */
	public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Permission permission = fromRequestCode(requestCode);
		if (permission == null || permission.isSpecial()) return false;
		Object from = asker == null ? null : asker.get();
		boolean granted = grantResults != null && grantResults.length > 0;
		boolean mayAskAgain = false;
		for (int i = 0; granted && i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		Activity activity = activityOf(from);
		if (!granted && activity != null && permissions != null) {
			for (String name : permissions) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) mayAskAgain = true;
			}
		}
		notify(from, permission, granted ? 0 : mayAskAgain ? 2 : 1);
		return true;
	}

	/**
	 * Passed on by activities from onActivityResult: the return from a special permission's
	 * settings screen.
	 *
	 * @return true when the result belonged to a request made here
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Permission permission = fromRequestCode(requestCode);
		if (permission == null || !permission.isSpecial()) return false;
		Object from = asker == null ? null : asker.get();
		notify(from, permission, permission.isGranted() ? 0 : 1);
		return true;
	}

	private static Activity activityOf(Object from) {
		if (from instanceof Activity) return (Activity) from;
		if (from instanceof Fragment) return ((Fragment) from).getActivity();
		return null;
	}

	/**
	 * Tells the asker and, if it is a fragment, its activity. outcome: 0 granted, 1 denied, 2 may be
	 * asked again.
	 */
	private static void notify(Object from, Permission permission, int outcome) {
		asker = null;
		Activity activity = activityOf(from);
		List<PermissionListener> listeners = new ArrayList<>();
		if (from instanceof PermissionListener) listeners.add((PermissionListener) from);
		if (activity instanceof PermissionListener && activity != from) listeners.add((PermissionListener) activity);
		for (PermissionListener listener : listeners) {
			if (outcome == 0) {
				listener.onPermissionGranted(permission);
			} else if (outcome == 1) {
				listener.onPermissionDenied(permission);
			} else {
				listener.onPermissionRationale(permission);
			}
		}
	}
}
