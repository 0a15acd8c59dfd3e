/*
 * Base for portrait activities that tie a fragment container and an optional view model into the
 * lifecycle. Subclasses fill layoutResId, viewModelClass and containerId in init, which onCreate
 * calls before anything reads them. When a view model exists, its loading flag drives the shared
 * progress dialog and its errors go to a reusable alert. showFragment swaps fragments into
 * containerId and tags each one with its class name.
 */
package com.zentatix.android.everycallcontrol.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zentatix.android.everycallcontrol.R;

import unnamed.BaseViewModel;
import unnamed.DialogUtils;
import unnamed.ProgressDialogHelper;

public abstract class BaseActivity<T extends BaseViewModel> extends AppCompatActivity {

	public AlertDialog errorDialog;
	public T viewModel;
	public @LayoutRes int layoutResId;
	public Class<? extends T> viewModelClass;
	@IdRes
	public int containerId;

	/**
	 * A single instance, so registering it again in each onResume does not add a second observer
	 * for the same owner. It only shows the dialog and leaves reporting and clearing to
	 * handleError.
	 */
	private final Observer<Throwable> resumeErrorObserver = throwable -> showErrorDialog(throwable);

	/**
	 * Lookup is by class name, so any fragment of the same class counts, not only this instance.
	 */
	private boolean hasFragment(@NonNull Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentByTag(fragment.getClass().getName()) != null;
	}

	private void observeViewModel() {
		if (viewModel != null) {
			viewModel.getLoading().observe(this, loading -> {
				if (loading) {
					ProgressDialogHelper.show();
				} else {
					ProgressDialogHelper.hide();
				}
			});
		}
		if (viewModel != null) {
			viewModel.getError().observe(this, e -> handleError(e));
		}
		onViewModelReady();
	}

	/**
	 * Null is ignored, so clearing the error does not reopen the dialog. Each non-null error is
	 * shown, reported and then cleared.
	 */
	private void handleError(Throwable error) {
		if (error == null) {
			return;
		}
		showErrorDialog(error);
		viewModel.reportError(error);
		viewModel.clearError();
	}

	public abstract void onViewModelReady();

	public abstract void init();

	private void removeFragment(@NonNull Fragment fragment) {
		getSupportFragmentManager().popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * The message view is looked up after show, when the dialog's views exist, and its text is
	 * centered.
	 */
	private void showErrorDialog(Throwable error) {
		if (error != null) {
			errorDialog.setMessage(error.getMessage());
			errorDialog.show();
			TextView messageView = errorDialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setGravity(Gravity.CENTER);
			}
		}
	}

	public final void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
		final FragmentManager fm = getSupportFragmentManager();
		// Back-stack entries named after the fragment's class, and everything above them, are
		// popped first, so the same class is not stacked twice.
		if (hasFragment(fragment)) {
			removeFragment(fragment);
		}
		FragmentTransaction fragmentTransaction = fm.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, 0, 0)
				.replace(containerId, fragment, fragment.getClass().getName());
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(fragment.getClass().getName());
		}
		// Once state is saved, the transaction is dropped instead of committed: the fragment is
		// not shown and no IllegalStateException is raised.
		if (!fm.isStateSaved()) {
			fragmentTransaction.commit();
		}
	}

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Orientation is fixed first. init runs before super.onCreate, so its fields are ready
		// when the layout and the view model are created.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		init();
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		// Built before the view model is observed, so the error handlers find a dialog. The OK
		// button only dismisses it.
		errorDialog = DialogUtils.createBuilder(this)
				.setNegativeButton(R.string.ok_btn, null)
				.create();
		if (viewModelClass != null) {
			ViewModelProvider viewModelProvider = new ViewModelProvider(this);
			viewModel = viewModelProvider.get(viewModelClass);
			observeViewModel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ProgressDialogHelper.attach(this);
		if (viewModel != null) {
			viewModel.getError().observe(this, resumeErrorObserver);
			viewModel.clearError();
		}
	}
}
