/*
 * Runs a settings slideshow through an ordered list of slide classes, built in onCreate from
 * preferences and feature flags. The back and next buttons save the current slide's settings and
 * step one place through that list, and next on the last slide shows a toast and finishes. Each
 * slide is built by reflection from its Context constructor and added over the previous one, which
 * then slides out and is removed while the new one fades in. Permission results go to Permission,
 * whose callbacks are passed on to the current slide.
 */
package com.zentatix.android.everycallcontrol;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.interview.AreaCodeSuggestionsSlide;
import com.seltavio.cca.ui.interview.CommunityBlacklistSlide;
import com.seltavio.cca.ui.interview.PrivateUnknownSlide;
import com.seltavio.cca.ui.interview.Slide;
import com.seltavio.cca.ui.interview.SpamTextSlide;
import com.seltavio.cca.ui.interview.TrialCommunityBlackListSlide;
import com.seltavio.cca.ui.interview.YouRecognizedAsProSlide;

import java.util.ArrayList;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Constants;
import unnamed.LogHelper;
import unnamed.PermissionListener;
import com.seltavio.cca.sys.permissions.Permission;

public class InterviewActivity extends Activity implements PermissionListener {

	/**
	 * Null until the first showSlide succeeds; its position is found with indexOf on its class,
	 * which works because each class is added at most once.
	 */
	private Slide currentSlide;
	private ArrayList<Class<? extends Slide>> slideClasses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interview);
		ScreenLockReceiver.register(this);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Class<? extends Slide> next = null;
				if(currentSlide != null){
					currentSlide.saveSettings();
					// On the first slide the index is -1, so next stays null and nothing happens.
					int slideIndex = slideClasses.indexOf(currentSlide.getClass()) - 1;
					if(slideIndex >= 0)
						next = slideClasses.get(slideIndex);
				}
				if(next != null) showSlide(next, false);
			}
		});
		findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Class<? extends Slide> next = null;
				if(currentSlide != null){
					currentSlide.saveSettings();
					// Example: with three slides and the current one at index 2, the index is 3,
					// which is not less than 3, so the toast shows and the activity finishes.
					int slideIndex = slideClasses.indexOf(currentSlide.getClass()) + 1;
					if(slideIndex < slideClasses.size())
						next = slideClasses.get(slideIndex);
				}
				if(next != null)
					showSlide(next, true);
				else {
					Toast.makeText(InterviewActivity.this,
							getString(R.string.interview_toast_on_finish),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		slideClasses = new ArrayList<>();
		// Slideshow of necessary settings
		if(Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()){
			slideClasses.add(YouRecognizedAsProSlide.class);
			slideClasses.add(CommunityBlacklistSlide.class);
		}
		if (Constants.Features.isSpamTextSupported()) slideClasses.add(SpamTextSlide.class);
		slideClasses.add(PrivateUnknownSlide.class);
		// The area code slide is added only when there are suggestions to show.
		if (Preferences.getSuggestedAreaCodes().length > 0)
			slideClasses.add(AreaCodeSuggestionsSlide.class);
		if(Preferences.Option.IS_TRIAL_ENABLED.getBoolean()){
			slideClasses.add(TrialCommunityBlackListSlide.class);
		}
		// PrivateUnknownSlide is always added, so the list is never empty and get(0) always has a
		// slide.
		showSlide(slideClasses.get(0), true);
	}

	@Override
	public void onBackPressed() {
		// Back is routed through the back button, so on the first slide it does nothing and does
		// not close the activity.
		findViewById(R.id.back_btn).performClick();
	}

	private void showSlide(final Class<? extends Slide> slideClass, boolean isNext) {
		ViewGroup group = (ViewGroup)findViewById(R.id.first_start_interview);
		Slide slide;
		try {
			// Every slide class needs a public constructor taking a Context; otherwise the
			// exception is caught below and the current slide stays.
			slide = slideClass
					.getConstructor(Context.class)
					.newInstance(this);

			slide.inflateLayout();
			// A replacing slide starts invisible and fades in when the old slide's animation ends;
			// the first slide appears at full opacity.
			if (android.os.Build.VERSION.SDK_INT > 11 && currentSlide != null) {
				slide.setAlpha(0f);
			}
			group.addView(slide);
			int indexOfNextSlide = slideClasses.indexOf(slideClass);
			// Example: with four slides, index 3 is the last one, so the button reads Finish.
			if(indexOfNextSlide >= slideClasses.size() - 1){
				((Button) findViewById(R.id.next_btn)).setText(R.string.btn_finish);
			} else {
				((Button) findViewById(R.id.next_btn)).setText(R.string.btn_next);
			}
			// The back button is hidden on the first slide, where it would do nothing.
			findViewById(R.id.back_btn).setVisibility(indexOfNextSlide <= 0 ? View.GONE : View.VISIBLE);
		} catch (Throwable e){
			LogHelper.logErrorWithTrace(this, "Error inflating slide", e);
			return;
		}
		// currentSlide is swapped before the animation starts, so onAnimationEnd fades in the new
		// slide.
		Slide previousSlide = currentSlide;
		currentSlide = slide;
		if(previousSlide != null)
			animateSlideOut(previousSlide, isNext, group);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(currentSlide != null) currentSlide.refresh();
	}


	@Override
	public void finish() {
		// Unregistering here pairs with the register in onCreate for every finish() path,
		// including the one from the next button.
		ScreenLockReceiver.unregister(this);
		super.finish();
	}

	/**
	 * Start animating, if possible, and remove view
	 */
	@TargetApi(11)
	private void animateSlideOut(final Slide out, boolean isNext, final ViewGroup group) {
		if (Build.VERSION.SDK_INT > 11) {
			// Example: a slide 1080 px wide moves to -1080 on next and to +1080 on back.
			out.animate().translationX(isNext ? -out.getWidth() : out.getWidth())
					.setDuration(200)
					.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						@TargetApi(12)
						public void onAnimationEnd(Animator animation) {
							group.removeView(out);
							// This reads currentSlide when the animation ends, so it fades
							// whichever slide is current at that moment.
							currentSlide.animate().alpha(1f).setDuration(200);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
		} else
			group.removeView(out);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		Permission.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onPermissionGranted(Permission permission) {
		if(currentSlide != null)
			currentSlide.onPermissionGranted(permission);
		return true;
	}

	@Override
	public boolean onPermissionDenied(Permission permission) {
		if(currentSlide != null)
			currentSlide.onPermissionDenied(permission);
		return true;
	}

}
