/*
 * Shows the account screen: it inflates account_main, titles the nav bar and places a login slide
 * in the login_slide container. The slide is an anonymous FirstStartWizardLoginSlide that also
 * starts a server sync each time a social button reports that it is signed in. If building the
 * slide fails, the error is logged and the container stays empty.
 */
package com.zentatix.android.everycallcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.SocialButton;
import com.seltavio.cca.ui.interview.Slide;
import com.seltavio.cca.ui.startwizard.FirstStartWizardLoginSlide;

import unnamed.BaseFragment;
import unnamed.LogHelper;
import com.seltavio.cca.ui.CCANavBar;

public class AccountFragment extends BaseFragment {

	private Slide slide;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_main, container, false);
	}

	@Override
	public void setupToolbar() {
		CCANavBar b = getNavBar();
		b.setTitle(R.string.manage_account_title)
				.apply();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup slideHolderGroup = (ViewGroup)view.findViewById(R.id.login_slide);
		try {

			// Create slide instance
			slide = new FirstStartWizardLoginSlide(activity) {
				@Override
				public void stateChanged(SocialButton socialButton) {
					// The super call keeps the slide's own handling of the state change.
					super.stateChanged(socialButton);
					if(socialButton.getState() == SocialButton.SignInState.SIGNED_IN){
						// This runs on every stateChanged call that reports SIGNED_IN, so both
						// onConnected and onAuthorized on the same button each start a sync.
						ServerSync.syncNow();
					}
				}
			};

			slide.inflateLayout();
			slideHolderGroup.addView(slide);
		} catch (Throwable e) {
			LogHelper.logErrorWithTrace(this, "Error inflating slide", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getView() == null) return;


	}
}
