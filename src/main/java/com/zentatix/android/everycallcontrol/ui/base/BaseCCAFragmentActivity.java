/*
 * Gives activities built on CCAFragmentActivity the same view-model wiring as BaseActivity. init
 * supplies the layout, view-model class and container id before super.onCreate. The loading flag
 * toggles the shared progress dialog, and errors appear in an alert. Orientation is not locked and
 * there is no fragment-swapping helper, so containerId is only stored here.
 */
package com.zentatix.android.everycallcontrol.ui.base;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.ui.CCAFragmentActivity;

import unnamed.BaseViewModel;
import unnamed.DialogUtils;
import unnamed.ProgressDialogHelper;

/**
 * Provide loading progress state to {@link CCAFragmentActivity}
 */
public abstract class BaseCCAFragmentActivity<T extends BaseViewModel> extends CCAFragmentActivity {

    public AlertDialog errorDialog;
    public T viewModel;
    public @LayoutRes
    int layoutResId;
    public Class<? extends T> viewModelClass;
    @IdRes
    public int containerId;
    /**
     * A single shared instance, so each onResume registration does not duplicate it. It shows
     * errors but does not report or clear them.
     */
    private final Observer<Throwable> resumeErrorObserver = throwable -> showErrorDialog(throwable);

    /**
     * Called only from onCreate after viewModel is assigned, so no null check is needed. For a
     * subclass with a null viewModelClass, onViewModelReady never runs.
     */
    private void observeViewModel() {
        viewModel.getLoading().observe(this, isLoading -> {
            if (isLoading) {
                ProgressDialogHelper.show();
            } else {
                ProgressDialogHelper.hide();
            }
        });
        viewModel.getError().observe(this, throwable -> handleError(throwable));
        onViewModelReady();
    }

    /**
     * Null is ignored, so a cleared error is not shown. Each non-null error is shown, reported and
     * then cleared.
     */
    private void handleError(Throwable error) {
        if (error == null) {
            return;
        }

        showErrorDialog(error);
        viewModel.reportError(error);
        viewModel.clearError();
    }

    /**
     * This method will be invoked when all viewModel-property will be initialized
     */
    public abstract void onViewModelReady();

    public abstract void init();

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


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // init must run first, because setContentView and the view-model lookup read the fields it
        // sets.
        init();
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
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
        // Re-attaches the progress helper to this activity each time it returns to the foreground.
        ProgressDialogHelper.attach(this);
        if (viewModel != null) {
            viewModel.getError().observe(this, resumeErrorObserver);
            viewModel.clearError();
        }
    }
}
