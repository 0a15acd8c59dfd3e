package com.seltavio.cca.ui.cchwizard;

import android.content.Context;

import com.seltavio.cca.ui.Slide;
import com.seltavio.cch.ble.hardware.BLEDevice;

/**
 * Base for wizard slides that act on one picked BLE device.
 */
public abstract class BLESlide extends Slide {

    public BLEDevice pickedDevice = null;

    public BLESlide(Context context) {
        super(context);
    }
}
