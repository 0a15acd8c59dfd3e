package com.seltavio.cca.ui.interview;

import android.content.Context;
import androidx.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;

import unnamed.LogHelper;
import com.seltavio.cca.sys.permissions.Permission;

/**
 * Base class for interview slides
 */
public abstract class Slide extends LinearLayout {
    public Slide(Context context) {
        super(context);
    }

    /**
     * Fills the dynamic content of the view
     */
    public void populate() { }

    /**
     * Refresh slide content based on settings values
     */
    public void refresh() { }

    /**
     * Called after a required permission was granted
     */
    public void onPermissionGranted(Permission permission) { }

    /**
     * Called after a required permission was denied
     */
    public void onPermissionDenied(Permission permission) { }

    /**
     * Saves the current settings for this slide
     */
    public void saveSettings() { }

    /**
     * Called by the host once the slide is shown; a slide that needs no input may move on itself
     */
    public void autoAdvance() { }

    /**
     * Called by the host when it leaves the slide, to let go of what the slide holds
     */
    public void cleanup() { }

    protected abstract int getLayoutId();

    /**
     * Create a slide using reflection by class and context
     */
    @Nullable
    public static Slide createSlide(Context context,  Class<? extends Slide> cls) {
        // Returns null rather than throwing if the class has no public (Context) constructor or
        // its constructor fails. The failure is logged.
        Slide slide = null;
        try {
            Constructor<? extends Slide> ctor = cls.getConstructor(Context.class);
            slide = ctor.newInstance(context);
        } catch (Throwable t) {
            LogHelper.logErrorWithTrace(context, "Error inflating slide", t);
        }

        return slide;
    }

    public final void inflateLayout() {
        // A style id of -1 means the context's own inflater is used. Any other value inflates
        // through a themed wrapper.
        int styleId = getStyleId();
        LayoutInflater factory = null;
        factory = styleId == -1
            ? (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            : LayoutInflater.from(new ContextThemeWrapper(getContext(), styleId));
        // The layout is attached to this slide as its root, and populate() runs only after that,
        // so findViewById calls in populate succeed.
        factory.inflate(getLayoutId(), this, true);
        populate();
    }

    /**
     * Specifies a custom style that can be used to inflate the slide's layout.
     */
    public int getStyleId() {
        // -1 means no custom style.
        return -1;
    }

    public final void inflateWithStyle(int styleId) {
        // Always themes with the given style and ignores getStyleId().
        LayoutInflater factory = LayoutInflater.from(new ContextThemeWrapper(getContext(), styleId));
        factory.inflate(getLayoutId(), this, true);
        populate();
    }
}
