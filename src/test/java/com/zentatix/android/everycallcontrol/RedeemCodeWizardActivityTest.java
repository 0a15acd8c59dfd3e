package com.zentatix.android.everycallcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.seltavio.cca.ui.redeemcodewizard.RedeemCodeWizardFinishSlide;
import com.seltavio.cca.ui.redeemcodewizard.RedeemCodeWizardSlide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import unnamed.AppContext;

/**
 * The redeem-code wizard shows the code slide, then the finish slide, whose button closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RedeemCodeWizardActivityTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void walksBothSlidesAndTheFinishButtonCloses() {
		RedeemCodeWizardActivity wizard = Robolectric.buildActivity(RedeemCodeWizardActivity.class).setup().get();
		assertTrue(wizard.currentSlide instanceof RedeemCodeWizardSlide);

		wizard.showNextSlide();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wizard.currentSlide instanceof RedeemCodeWizardFinishSlide);
		assertFalse(wizard.isFinishing());

		wizard.findViewById(R.id.redeem_code_wizard_start_btn).performClick();
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void backDuringTheSlideChangeClosesTheWizard() {
		RedeemCodeWizardActivity wizard = Robolectric.buildActivity(RedeemCodeWizardActivity.class).setup().get();
		wizard.showNextSlide();
		wizard.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(wizard.isFinishing());
	}
}
