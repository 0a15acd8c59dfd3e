/*
 * Base for fragments that inflate a layout chosen in initViews, can obtain a fragment-scoped view
 * model, and show its loading state and errors. onCreateView runs initViews before inflating.
 * onViewCreated then creates the view model, observes it against the view lifecycle and builds the
 * error dialog. showFragment replaces content in the host activity's container, so the host has to
 * be a BaseActivity.
 */
package com.zentatix.android.everycallcontrol.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zentatix.android.everycallcontrol.R;

import unnamed.BaseViewModel;
import unnamed.ListUtils;
import unnamed.DialogUtils;
import unnamed.ProgressDialogHelper;

public abstract class BaseFragment<T extends BaseViewModel> extends unnamed.BaseFragment {

	public AlertDialog errorDialog;
	public T viewModel;
	public final ListUtils listUtils = new ListUtils();
	public @LayoutRes int layoutResId;
	/** The header view a screen gives in initViews, null for none. */
	public View headerView;
	public Class<? extends T> viewModelClass;

	public final boolean hasFragment(@NonNull Fragment fragment) {
		FragmentManager fm = requireActivity().getSupportFragmentManager();
		return fm.findFragmentByTag(fragment.getClass().getName()) != null;
	}

	/**
	 * Null until onViewCreated, and stays null when no viewModelClass is set.
	 */
	public final T getViewModel() {
		return viewModel;
	}

	/**
	 * Observers are bound to the view lifecycle, so they are removed when the view is destroyed
	 * and added again when onViewCreated runs for a new view.
	 */
	public final void observeViewModel() {
		viewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
			if (isLoading) {
				ProgressDialogHelper.show();
			} else {
				ProgressDialogHelper.hide();
			}
		});
		viewModel.getError().observe(getViewLifecycleOwner(), this::handleError);
		onViewModelReady();
	}

	/**
	 * Null is ignored, so a cleared error is not shown again. Any other error is shown, reported
	 * and cleared.
	 */
	private void handleError(final Throwable error) {
		if (error == null) {
			return;
		}
		showErrorDialog(error);
		viewModel.reportError(error);
		viewModel.clearError();
	}

	public abstract void onViewModelReady();

	public abstract void initViews();

	public final void removeFragment(@NonNull Fragment fragment) {
		requireActivity().getSupportFragmentManager().popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public final void showErrorDialog(final Throwable error) {
		if (error != null) {
			errorDialog.setMessage(error.getMessage());
			errorDialog.show();
			TextView messageView = errorDialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setGravity(Gravity.CENTER);
			}
		}
	}

	/**
	 * The keyboard is hidden first so it does not stay over the new screen. The activity's
	 * fragment manager is used, so this replaces the host's content rather than a child area, with
	 * all animations set to zero. A fragment of the same class is popped first, and the commit is
	 * skipped once state is saved.
	 */
	public final void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
		DialogUtils.hideKeyboard(requireActivity(), getView());
		final FragmentManager fm = requireActivity().getSupportFragmentManager();

		if (hasFragment(fragment)) {
			removeFragment(fragment);
		}
		FragmentTransaction fragmentTransaction = fm.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.setCustomAnimations(0, 0, 0, 0)
				.replace(((BaseActivity) getActivity()).containerId, fragment, fragment.getClass().getName());
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(fragment.getClass().getName());
		}
		if (!fm.isStateSaved()) {
			fragmentTransaction.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses set layoutResId here, for example through setLayoutResId, before it is
		// inflated.
		initViews();
		return inflater.inflate(layoutResId, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view model is scoped to this fragment, so it lives across view recreation but not
		// past the fragment's destruction.
		if (viewModelClass != null) {
			ViewModelProvider viewModelProvider = new ViewModelProvider(this);
			viewModel = viewModelProvider.get(viewModelClass);
			observeViewModel();
		}
		// Without an attached context, the dialog is not built and errorDialog keeps its previous
		// value.
		Context context = getContext();
		if (context == null) {
			return;
		}
		errorDialog = DialogUtils.createBuilder(context)
				.setNegativeButton(R.string.ok_btn, null)
				.create();

		// After the first dismissal a fresh dialog replaces the old one. The replacement has no
		// dismiss listener, so later dismissals keep reusing it.
		errorDialog.setOnDismissListener(__ -> {
			errorDialog = DialogUtils.createBuilder(context)
					.setNegativeButton(R.string.ok_btn, null)
					.create();
		});
	}

	public final void setViewModelClass(Class<? extends T> viewModelClass) {
		this.viewModelClass = viewModelClass;
	}

	public final void setLayoutResId(@LayoutRes int layoutResId) {
		this.layoutResId = layoutResId;
	}
}
