package com.seltavio.cca.ui.cchwizard;

import android.content.Context;

import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.ui.interview.Slide;
import com.seltavio.cch.util.CCHCallLogReceiver;

/**
 * Holds the test call result, which the test activity sets before the finish slide is shown.
 */
public abstract class TestSlide extends Slide {

    public TelephoneNumber phoneNumber = null;
    /**
     * Null until a result is set.
     */
    public CCHCallLogReceiver.CCHReason reason = null;
    public boolean isBlocked = false;

    public TestSlide(Context context) {
        super(context);
    }

    /**
     * Whether the host may go on to the next slide; a slide that must first finish some work
     * starts it here and answers false.
     */
    public boolean canAdvance() {
        return true;
    }

    /**
     * Called when the host leaves this slide. Slides holding timers, scans or a device connection
     * override it to let them go.
     */
    public void cleanup() {
    }
}
