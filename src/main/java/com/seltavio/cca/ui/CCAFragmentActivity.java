package com.seltavio.cca.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import com.zentatix.android.everycallcontrol.R;

import unnamed.BaseFragment;
import unnamed.DialogUtils;
import unnamed.LogHelper;

/**
 * Base of the app's activities: opens fragments into R.id.fragment_container and passes permission
 * and activity results on.
 */
public class CCAFragmentActivity extends FragmentActivity {

	/**
	 * Opens the fragment on top of the current one; Back returns to it.
	 *
	 * @param source the fragment, activity or listener that asks (for the log and the keyboard)
	 */
	@Nullable
	public Fragment showFragment(Object source, Class<?> fragmentClass, Bundle args) {
		return showFragment(source, fragmentClass, args, true, false);
	}

	/**
	 * @param clearBackStack the screens opened before are dropped first, so Back returns to the tab
	 */
	@Nullable
	public Fragment showFragment(Object source, Class<?> fragmentClass, Bundle args, boolean addToBackStack, boolean clearBackStack) {
		return showFragment(source, fragmentClass, args, addToBackStack, clearBackStack, true);
	}

	/**
	 * @return the fragment shown, or null when it cannot be made or the state is already saved
	 */
	@Nullable
	public Fragment showFragment(Object source, Class<?> fragmentClass, Bundle args, boolean addToBackStack, boolean clearBackStack, boolean animate) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isStateSaved() || isFinishing()) {
			return null;
		}
		Fragment fragment;
		try {
			fragment = (Fragment) fragmentClass.newInstance();
		} catch (Exception e) {
			LogHelper.logErrorWithTrace(this, "Cannot open " + fragmentClass.getName(), e);
			return null;
		}
		if (fragment instanceof BaseFragment) {
			args = ((BaseFragment) fragment).buildArguments(args);
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		LogHelper.logInfo(source, "open " + fragmentClass.getSimpleName());
		if (source instanceof Fragment && ((Fragment) source).getView() != null) {
			DialogUtils.hideKeyboard(this, ((Fragment) source).getView());
		}
		if (clearBackStack) {
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		String tag = fragmentClass.getName();
		FragmentTransaction ft = fm.beginTransaction();
		if (animate) {
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
		}
		ft.replace(R.id.fragment_container, fragment, tag);
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		ft.commit();
		return fragment;
	}

	/**
	 * Opens the store, where the user can buy what a gate refused; the origin names the gate. The
	 * activity that holds the store overrides this; the others have none to show.
	 */
	public void openStore(String origin) {
		LogHelper.logWarning(this, "No store in this activity for " + origin);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Results of the activities started by the fragments also reach the fragments that listen for
	 * ACTIVITY_RESULT_RECEIVED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Permission.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		NotificationManager.post(NotificationManager.Event.ACTIVITY_RESULT_RECEIVED, this,
				new NotificationManager.ActivityResult(requestCode, resultCode, data));
	}
}
