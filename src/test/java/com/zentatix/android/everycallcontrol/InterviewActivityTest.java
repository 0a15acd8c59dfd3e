package com.zentatix.android.everycallcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.ui.interview.AreaCodeSuggestionsSlide;
import com.seltavio.cca.ui.interview.CommunityBlacklistSlide;
import com.seltavio.cca.ui.interview.TrialCommunityBlackListSlide;
import com.seltavio.cca.ui.interview.YouRecognizedAsProSlide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppContext;

/**
 * The settings interview picks its slides from the plan (pro, trial) and the suggested area codes;
 * Back and Next walk them, and Next on the last slide closes the interview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterviewActivityTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.reset();
	}

	private static View currentSlide(InterviewActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup group = activity.findViewById(R.id.first_start_interview);
		return group.getChildAt(group.getChildCount() - 1);
	}

	private static void click(InterviewActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void proUserStartsOnTheProSlidesAndEndsOnTheAreaCodes() {
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		Preferences.Option.IS_TRIAL_ENABLED.set(false);
		Preferences.Option.INTERNAL_AREA_CODE_SUGGESTIONS.set("201,202");
		InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();

		assertTrue(currentSlide(activity) instanceof YouRecognizedAsProSlide);
		assertEquals(View.GONE, activity.findViewById(R.id.back_btn).getVisibility());
		click(activity, R.id.next_btn);
		assertTrue(currentSlide(activity) instanceof CommunityBlacklistSlide);
		click(activity, R.id.back_btn);
		assertTrue(currentSlide(activity) instanceof YouRecognizedAsProSlide);

		for (int i = 0; i < 5 && !(currentSlide(activity) instanceof AreaCodeSuggestionsSlide); i++) {
			click(activity, R.id.next_btn);
		}
		assertTrue(currentSlide(activity) instanceof AreaCodeSuggestionsSlide);
		assertEquals(activity.getString(R.string.btn_finish), ((Button) activity.findViewById(R.id.next_btn)).getText().toString());
		assertFalse(activity.isFinishing());
		click(activity, R.id.next_btn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void areaCodesTheUserUncheckedStayUncheckedWhenThePickerOpensAgain() {
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(false);
		Preferences.Option.IS_TRIAL_ENABLED.set(false);
		Preferences.Option.INTERNAL_AREA_CODE_SUGGESTIONS.set("201,202");
		InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
		for (int i = 0; i < 5 && !(currentSlide(activity) instanceof AreaCodeSuggestionsSlide); i++) {
			click(activity, R.id.next_btn);
		}

		click(activity, R.id.rdb_enable);
		ListView codes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertTrue(codes.isItemChecked(0) && codes.isItemChecked(1));
		shadowOf(codes).performItemClick(0);
		shadowOf(codes).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(activity, R.id.add_areacode);
		codes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertFalse(codes.isItemChecked(0) || codes.isItemChecked(1));
	}

	@Test
	public void trialUserGetsNoProSlidesAndTheTrialSlideLast() {
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		Preferences.Option.IS_TRIAL_ENABLED.set(true);
		Preferences.Option.INTERNAL_AREA_CODE_SUGGESTIONS.set("");
		InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();

		for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
			View slide = currentSlide(activity);
			assertFalse(slide instanceof YouRecognizedAsProSlide || slide instanceof CommunityBlacklistSlide
					|| slide instanceof AreaCodeSuggestionsSlide);
			if (slide instanceof TrialCommunityBlackListSlide) {
				break;
			}
			click(activity, R.id.next_btn);
		}
		assertTrue(currentSlide(activity) instanceof TrialCommunityBlackListSlide);
		click(activity, R.id.next_btn);
		assertTrue(activity.isFinishing());
	}
}
