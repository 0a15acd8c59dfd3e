/*
 * Settings screen for the caller ID overlay. A checkbox chooses between the toast popup and the
 * full overlay and updates a preview image and text. A seek bar sets the popup's distance from the
 * top of the screen, and while it is dragged a real overlay window is shown through WindowManager
 * at that offset. The shared LayoutParams are built in onCreateView and then used by onViewCreated
 * and the overlay methods. onStop saves both settings and starts a server sync if the sync state
 * changed since the view was created.
 */
package com.zentatix.android.everycallcontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.CallerIdPresenter;
import unnamed.DialogUtils;

public class CallerIdSettingsFragment
    extends BaseFragment {

    private CompoundButton  toastOverlayCheckBox = null;
    /**
     * Shared by the live overlay and the seek bar; its y value is the stored popup margin.
     */
    private LayoutParams    layoutParams;
    /**
     * Inflated on the first drag and reused afterwards.
     */
    private View            overlayView = null;
    private boolean         permissionGranted = false;
    /**
     * Snapshot of the server sync state taken in onViewCreated and compared in onStop.
     */
    String                  savedPreferenceKey = null;

    private void updatePreview() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Checked means the toast-style preview; unchecked means the full-screen preview.
        if (toastOverlayCheckBox.isChecked()) {
            ((TextView) view.findViewById(R.id.overlay_description)).setText(R.string
                                                                                 .msg_caller_id_toast);
            ((ImageView) view.findViewById(R.id.caller_id_preview)).setImageResource(R.drawable
                                                                                         .ic_overlay_toast);
        } else {
            ((TextView) view.findViewById(R.id.overlay_description)).setText(R.string
                                                                                 .msg_caller_id_full);
            ((ImageView) view.findViewById(R.id.caller_id_preview)).setImageResource(R.drawable
                                                                                         .ic_overlay_full);
        }
    }

    private void showOverlay() {
        // Returns without showing anything when the permission request call returns true.
        if( Permission.SYSTEM_ALERT_WINDOW.request(this) ) {
            return;
        }
        if( overlayView == null ) {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            overlayView = inflater.inflate(R.layout.caller_id_toast, null);
            Drawable backgroundDrawable = overlayView.getBackground();
            if (backgroundDrawable != null) {
                // Alpha runs from 0 to 255, so 180 leaves the background about 70 percent opaque.
                backgroundDrawable.setAlpha(180);
            }
        }
        if (overlayView == null) {
            return;
        }

        final WindowManager windowManager = (WindowManager) activity.getSystemService
            (Context.WINDOW_SERVICE);
        // Added at the start of each drag and removed at the end by hideOverlay.
        windowManager.addView(overlayView, layoutParams);
    }

    private void hideOverlay() {
        // Without the overlay permission no view was added, so there is nothing to remove.
        if( !Permission.SYSTEM_ALERT_WINDOW.isGranted() ) {
            return;
        }
        if (overlayView != null) {
            WindowManager windowManager = (WindowManager) activity.getSystemService
                (Context.WINDOW_SERVICE);
            windowManager.removeView(overlayView);
        }
    }

    @Override
    public void setupToolbar()
    {
        CCANavBar navBar = getNavBar();
        navBar.setTitle(R.string.moreSettings_caller_id).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_overlay_main, container, false);
        // TYPE_APPLICATION_OVERLAY is used from Android O onward and TYPE_SYSTEM_OVERLAY before
        // it. The window does not take input focus, and with top gravity y is the offset from the
        // top of the screen.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.WRAP_CONTENT,
                                        Build.VERSION.SDK_INT <
                                        Build.VERSION_CODES.O ? LayoutParams.TYPE_SYSTEM_OVERLAY
                             : LayoutParams.TYPE_APPLICATION_OVERLAY,
                             LayoutParams.FLAG_NOT_FOCUSABLE,
                             PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.TOP;
        layoutParams.y = Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_POPUP_MARGIN.getInt();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks again on each start until the flag records a true result.
        if( !permissionGranted ) {
            permissionGranted = Permission.SYSTEM_ALERT_WINDOW.request(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.set(toastOverlayCheckBox.isChecked());
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_POPUP_MARGIN.set(layoutParams.y);

        // Posts a notification and starts a sync only when the sync state differs from the
        // snapshot.
        if( !Preferences.Option.getServerSyncState().equals(savedPreferenceKey) ) {
            NotificationManager.post(this, null);
            ServerSync.sync();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Usable height is the screen height minus 25 dp for the status bar. The seek bar maximum
        // also leaves 128 dp for the popup. For example, on a 1920-pixel screen where those come
        // to 75 and 384 pixels, the maximum is 1461.
        int maxSafeValue = AppContext.getApplication().getResources()
            .getDisplayMetrics().heightPixels;
        int statusBarHeight = DialogUtils.dpToPx(25);
        maxSafeValue -= statusBarHeight;

        toastOverlayCheckBox = (CompoundButton) view
            .findViewById(R.id.settings_UseCallerIDToastOverlay);
        // When the overlay is not supported, toast mode is forced on and the checkbox is hidden
        // below.
        toastOverlayCheckBox
            .setChecked(Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.getBoolean()
                        || !CallerIdPresenter.isOverlaySupported());
        toastOverlayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreview();

                Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.set(toastOverlayCheckBox.isChecked());

                // Asks CCAService to refresh so the new overlay mode takes effect.
                Intent intent = new Intent(activity.getApplicationContext(), CCAService.class);
                intent.addCategory(CCAService.CATEGORY_REFRESH);
                AppContext.startService(activity, intent);
            }
        });
        if (!CallerIdPresenter.isOverlaySupported()) {
            toastOverlayCheckBox.setVisibility(View.GONE);
        }

        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(maxSafeValue
                           - DialogUtils.dpToPx(128));
        // Starts at the stored margin that onCreateView put into layoutParams.y.
        seekBar.setProgress(layoutParams.y);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Remembers the last applied value so repeated callbacks with the same progress do
            // nothing.
            int lastProgress = seekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // move the overlay preview and store the new margin
                if (lastProgress != progress) {
                    // Changes made before the overlay exists, before the first drag, are neither
                    // applied nor stored.
                    if( overlayView == null ) {
                        return;
                    }
                    lastProgress = progress;
                    layoutParams.y = progress;
                    WindowManager windowManager = (WindowManager) activity.getSystemService
                        (Context.WINDOW_SERVICE);
                    windowManager.updateViewLayout(overlayView, layoutParams);
                    Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_POPUP_MARGIN.set(layoutParams.y);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showOverlay();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hideOverlay();
            }
        });

        // Draws the preview for the stored mode and snapshots the sync state for onStop.
        updatePreview();
        savedPreferenceKey = Preferences.Option.getServerSyncState();
    }
}
