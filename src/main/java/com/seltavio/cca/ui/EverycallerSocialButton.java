/*
 * A sign-in button for a network cast to EverycallerSocialNetwork, which collects an e-mail and
 * password through a separate sign-in form instead of connecting on a bare click. The form's view
 * id comes from an XML attribute, and the form is looked up after the first global layout, which
 * also makes this button the form's listener. When the form reports sign-in or sign-up, the button
 * stores the credentials on the network, sets the matching intent and runs the base click logic.
 */
package com.seltavio.cca.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.seltavio.cca.core.api.structure.ConnectPackage;

import unnamed.EverycallerSocialNetwork;
import com.zentatix.android.everycallcontrol.R;

public class EverycallerSocialButton
		extends SocialButton
		implements EveryCallerSignInForm.Listener{

	private EveryCallerSignInForm signInForm;

	private int signInFormId;

	public EverycallerSocialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EverycallerSocialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		// While signed out, a click only opens the form and returns false, so no click listener
		// fires until the form calls back.
		if(state == SignInState.SIGNED_OUT){
			signInForm.show();
			return false;
		}
		return super.performClick();
	}

	@Override
	protected void applyAttributes(Context context, AttributeSet attrs) {
		super.applyAttributes(context,attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EverycallerSocialButton);
		final int N = a.getIndexCount();
		for(int i = 0; i < N; ++i){
			switch (a.getIndex(i)){
				// Index 0 of R.styleable.EverycallerSocialButton holds the form's view id, which
				// is resolved only once layout has run.
				case 0:
					getViewTreeObserver().addOnGlobalLayoutListener(this);
					signInFormId = a.getResourceId(i, -1);
					break;
			}
		}
		a.recycle();
	}

	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();

		// The lookup goes through the root view because the form can live anywhere in the window's
		// hierarchy, not just under this button.
		setSignInForm((EveryCallerSignInForm) getRootView().findViewById(signInFormId));
	}

	public void setSignInForm(EveryCallerSignInForm form){
		signInForm = form;
		signInForm.setListener(this);
	}

	@Override
	public void onSignIn(String username, String password) {
		intent = ConnectPackage.Intent.LOGIN;
		((EverycallerSocialNetwork) network).setEmail(username);
		((EverycallerSocialNetwork) network).setPassword(password);
		// Calling the base class skips this class's signed-out form check, so the change
		// listener's confirmation and the network connect run with the credentials just set.
		super.performClick();
	}

	@Override
	public void onSignUp(String username, String password) {
		intent = ConnectPackage.Intent.REGISTER;
		((EverycallerSocialNetwork) network).setEmail(username);
		((EverycallerSocialNetwork) network).setPassword(password);
		super.performClick();
	}
}
