package com.seltavio.cca.ui.cchwizard;

import android.content.Context;

import com.seltavio.cca.ui.interview.Slide;
import com.seltavio.cch.ble.hardware.BLEDevice;

/**
 * Base for wizard slides that act on one picked BLE device.
 */
public abstract class BLESlide extends Slide {

    public BLEDevice pickedDevice = null;

    public BLESlide(Context context) {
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
