/*
 * A button bound to one SocialNetwork that shows a sign-in or sign-out label and connects or
 * disconnects when clicked. The constructors read XML attributes: a label resource for each state,
 * the account type, and an optional view to hide. The account type gets or creates the network
 * with this button as its listener and sets the initial state from isConnected. A click is gated
 * by DialogUtils.isActionBlocked and by OnChangeListener.confirmStateChange, and it only starts a
 * connect or disconnect. The network's callbacks then call setState, which swaps the label and
 * notifies the listener.
 */
package com.seltavio.cca.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.api.structure.ConnectPackage;
import com.seltavio.cca.core.social.SocialNetwork;

import java.util.HashMap;

import unnamed.DialogUtils;

public class SocialButton extends Button implements ViewTreeObserver.OnGlobalLayoutListener, SocialNetwork.Listener{
	protected SocialNetwork network;
	protected SignInState state = SignInState.SIGNED_OUT;
	protected ConnectPackage.Intent intent = ConnectPackage.Intent.LOGIN;
	protected OnChangeListener changeListener = null;
	/**
	 * Read and written by outside code through the accessors; onDisconnected resets it to false.
	 */
	protected boolean confirmSignOutDialogShown = false;

	public boolean isConfirmSignOutDialogShown() {
		return confirmSignOutDialogShown;
	}

	public void setConfirmSignOutDialogShown(boolean confirmSignOutDialogShown) {
		this.confirmSignOutDialogShown = confirmSignOutDialogShown;
	}

	/**
	 * Filled with default labels before the XML is parsed, so the attributes can override them and
	 * getResourceId falls back to the defaults.
	 */
	private HashMap<SignInState, Integer> stateLabels = new HashMap<>();

	/**
	 * -1 means no view to hide was given, and onGlobalLayout then hides this button itself.
	 */
	private int hideViewId = -1;

	public static enum SignInState {
		SIGNED_IN,
		SIGNED_OUT
	}

	/**
	 * Runs inside the base constructors, so a subclass override runs before the subclass's own
	 * field initializers.
	 */
	protected void applyAttributes(Context context, AttributeSet attrs) {
		stateLabels.put(SignInState.SIGNED_IN, R.string.logout_btn);
		stateLabels.put(SignInState.SIGNED_OUT, R.string.button_signin);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SocialButton);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			// Each case is an index into R.styleable.SocialButton, so the cases must
			// follow that array's order.
			switch (attr) {
				case 0:
					stateLabels.put(SignInState.SIGNED_OUT,
							a.getResourceId(attr, stateLabels.get(SignInState.SIGNED_OUT)));
					break;
				case 1:
					stateLabels.put(SignInState.SIGNED_IN,
							a.getResourceId(attr, stateLabels.get(SignInState.SIGNED_IN)));
					break;
				case 2:
					// A missing or zero code is passed as 0 to fromCode.
					SocialNetwork.AccountType networkType = SocialNetwork.AccountType.fromCode(a.getInt(attr, 0));
					network = SocialNetwork.getOrCreate(networkType, this);
					assert network != null;
					// changeListener is still null during construction, so this initial setState
					// only sets the label.
					setState(network.isConnected() ? SignInState.SIGNED_IN : SignInState.SIGNED_OUT);
					setTag(networkType);

					break;
				case 3:
					hideViewId = a.getResourceId(attr, -1);
					// The layout listener is registered only when a hide view is given; without
					// it, no availability check runs unless a subclass registers one.
					getViewTreeObserver().addOnGlobalLayoutListener(this);
					break;
			}
		}
		a.recycle();

	}

	@Override
	public void onGlobalLayout() {
		// removeOnGlobalLayoutListener exists from API 16, and older versions use the deprecated
		// name; removing the listener makes the check run once.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		if(!network.isAvailable()) {
			View hideView = null;
			if (hideViewId != -1)
				hideView = getRootView().findViewById(hideViewId);

			// Fall back to hiding the button itself when the target view is not found
			(hideView != null ? hideView : this).setVisibility(View.GONE);
		}
	}

	public SocialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}
	public SocialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

	public void setOnChangeListener(@NonNull OnChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public SocialNetwork getNetwork() {
		return network;
	}

	public SignInState getState() {
		return state;
	}

	protected void setState(SignInState state) {
		this.state = state;
		// The label is a string resource id from stateLabels, so it follows the current state.
		this.setText(stateLabels.get(state));
		if(changeListener != null) changeListener.stateChanged(this);
	}

	public ConnectPackage.Intent getIntent() {
		return intent;
	}

	public void setIntent(ConnectPackage.Intent intent) {
		this.intent = intent;
	}

	@Override
	public boolean performClick() {
		// A blocked action returns false before super.performClick, so no OnClickListener fires
		// either.
		if(DialogUtils.isActionBlocked(getContext())) return false;

		// With no changeListener, neither branch runs and the network is untouched; the state
		// changes only later, when the network calls back.
		if (state == SignInState.SIGNED_OUT && changeListener != null
				&& changeListener.confirmStateChange(this, SignInState.SIGNED_IN)) {
			network.connect();
		} else if(changeListener != null && changeListener.confirmStateChange(this, SignInState.SIGNED_OUT)) {
			network.disconnect();
		}
		// The OnClickListener still fires after a connect or disconnect request, and its result is
		// returned.
		return super.performClick();
	}

	@Override
	public void onConnected(SocialNetwork network) {
		setState(SignInState.SIGNED_IN);
	}

	/**
	 * A network that has authorized the user (the e-mail network once its form is filled in) is
	 * signed in as well.
	 */
	@Override
	public void onAuthorized(SocialNetwork network) {
		setState(SignInState.SIGNED_IN);
	}

	@Override
	public void onDisconnected(SocialNetwork network) {
		setConfirmSignOutDialogShown(false);
		setState(SignInState.SIGNED_OUT);
	}

	@Override
	public void onError(SocialNetwork network) {
		// The dialog has only an OK button and leaves the state unchanged.
		AlertDialog.Builder alert = DialogUtils.createBuilder(getContext()).setNegativeButton(R.string.ok_btn, null);
		alert.setTitle(R.string.login_server_error_title);
		alert.setMessage(R.string.login_server_error_message);
		alert.create().show();
	}

	public static interface OnChangeListener {

		/**
		 * Called when socialbutton changes state
		 */
		public void stateChanged(SocialButton socialButton);

		/**
		 * Override to approve state change
		 * @return true to approve, false to abort state change
		 *
		 */
		public boolean confirmStateChange(SocialButton socialButton, SignInState newState);
	}
}
