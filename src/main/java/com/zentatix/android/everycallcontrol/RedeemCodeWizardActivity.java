/*
 * Runs a short redeem-code wizard as a row of Slide views that replace each other inside one
 * container. onCreate fills an ordered list of slide classes and shows the first one.
 * showNextSlide finds the current slide's class in that list and moves to the one after it, and
 * stepping past the last slide finishes the activity. showSlide builds each slide by reflection,
 * adds it to the container, and slides the old slide off while the new one fades in. currentSlide
 * is the shared state: it is cleaned up on every switch, on finish and on destroy, and refreshed
 * on resume.
 */
package com.zentatix.android.everycallcontrol;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.ViewGroup;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.interview.Slide;
import com.seltavio.cca.ui.redeemcodewizard.RedeemCodeWizardFinishSlide;
import com.seltavio.cca.ui.redeemcodewizard.RedeemCodeWizardSlide;

import java.util.ArrayList;

import unnamed.LogHelper;
import unnamed.ProgressDialogHelper;

public class RedeemCodeWizardActivity extends CCAFragmentActivity {

    /**
     * The slide on screen. It is null before the first slide is shown and after finish.
     */
    public Slide currentSlide;

    public boolean showPromoOnExit = true;
    /**
     * The wizard order. It is filled in onCreate, so showNextSlide and goToSlide must not run
     * before onCreate.
     */
    private ArrayList<Class<? extends Slide>> slideClasses;

    @TargetApi(11)
    private void animateOutSlide(final Slide slide, boolean slideToLeft, final ViewGroup v) {
        // Moves the old slide one full width left or right over 200 ms. When that ends, the slide
        // is removed and the current slide's alpha rises to 1, undoing the 0 alpha that showSlide
        // set.
        slide.animate().translationX(slideToLeft ? -slide.getWidth() : slide.getWidth()).setDuration(200L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.removeView(slide);
                if (currentSlide != null) {
                    currentSlide.animate().alpha(1.0f).setDuration(200L);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
    }

    /**
     * The outgoing slide is cleaned up before the new one is built. If building fails, the method
     * logs and returns with currentSlide unchanged.
     */
    private void showSlide(final Class<? extends Slide> slideClassRes, boolean slideToLeft) {
        if (currentSlide != null)
            currentSlide.cleanup();

        Slide newSlide;
        ViewGroup v = (ViewGroup) findViewById(R.id.redeem_code_wizard_main_container);

        try {
            // Each Slide subclass needs a public constructor that takes a single Context.
            newSlide = slideClassRes.getConstructor(new Class[]{Context.class}).newInstance(this);
            newSlide.inflateLayout();
            // Only a slide that replaces another starts invisible, so the first slide appears at
            // once without a fade.
            if (currentSlide != null) {
                newSlide.setAlpha(0f);
            }
            v.addView(newSlide);
        } catch (Throwable t) {
            LogHelper.logErrorWithTrace(this, "Error inflating slide", t);
            return;
        }
        Slide oldSlide = currentSlide;
        currentSlide = newSlide;
        if (oldSlide == null) {
            return;
        }
        animateOutSlide(oldSlide, slideToLeft, v);
    }

    public void showNextSlide() {
        Class<? extends Slide> nextSlide = null;
        if (currentSlide != null) {
            // indexOf gives -1 for a class not in the list, which turns into 0. From
            // RedeemCodeWizardSlide (index 0) the next is index 1. From the finish slide, 2 equals
            // the size 2, so nextSlide stays null and goToSlide finishes.
            int i = slideClasses.indexOf(currentSlide.getClass());
            i++;
            if (i < slideClasses.size()) {
                nextSlide = slideClasses.get(i);
            }
        }
        goToSlide(nextSlide);
    }

    public void goToSlide(@Nullable Class<? extends Slide> slideClass) {
        if (slideClass == null) {
            finish();
            return;
        } else if (slideClasses.indexOf(slideClass) == -1) {
            LogHelper.logWarning(this, "Slide " + slideClass.getSimpleName() + " is not in the sequence!");
            return;
        }
        showSlide(slideClass, true);
    }

    @Override
    public void finish() {
        if (currentSlide != null) {
            currentSlide.cleanup();
        }
        currentSlide = null;
        // Pairs with the register call in onCreate.
        ScreenLockReceiver.unregister(this);

        if (showPromoOnExit && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
            Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
            // the promo popup is currently never requested
            if (false && !CCHDevice.hasAnyDevice()) {
                Preferences.Option.INTERNAL_SHOW_PROMO_POPUP.set(true);
            }
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole wizard rather than going to the previous slide.
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.redeem_code_wizard_main);
        ScreenLockReceiver.register(this);
        slideClasses = new ArrayList<>();
        slideClasses.add(RedeemCodeWizardSlide.class);
        slideClasses.add(RedeemCodeWizardFinishSlide.class);
        showSlide(slideClasses.get(0), true);
    }

    @Override
    public void onDestroy() {
        // finish sets currentSlide to null, so a slide cleaned up there is not cleaned up twice.
        if (currentSlide != null) {
            currentSlide.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressDialogHelper.attach(this);
        if (currentSlide != null) {
            currentSlide.refresh();
        }
    }
}
