/*
 * Shows the caller ID banner as a system Toast, kept on screen by re-showing it every 1.5 seconds
 * while a call is in progress. show fills the view and calls refreshToast, which shows the toast
 * and schedules the next run on a single-thread scheduler, returning to the main thread through
 * mainHandler. hide shuts the scheduler down and cancels the toast, and a refresh also ends the
 * loop once no call is in progress. The view and toast survive hide and are reused by later shows.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallerIdToastLooping implements CallerIdPresenter.CallerIdDisplay {
    private Context context;
    /**
     * Created lazily by refreshToast and set to null by hide. Scheduled callbacks compare against
     * it to tell whether they still belong to the current loop.
     */
    private ScheduledExecutorService scheduler;
    private View view;
    private Toast toast;
    /**
     * Bound to the main looper, so the refreshes and Toast calls run on the UI thread rather than
     * the scheduler's thread.
     */
    private Handler mainHandler;

    public CallerIdToastLooping(Context context) {
        this.toast = null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    private void createToast() {
        this.view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.caller_id_toast, null);
        if (this.view == null) return;
        // The Toast uses the application context, while the layout is inflated from the held
        // context.
        this.toast = new Toast(AppContext.getContext());
        // The long duration outlasts the 1.5 second interval, so each re-show comes before the
        // previous one expires.
        this.toast.setDuration(Toast.LENGTH_LONG);
        this.toast.setView(this.view);
    }

    // Re-shows the toast every 1.5 seconds while a call is in progress
    private void refreshToast() {
        // Does nothing until createToast has produced a view.
        if (this.view == null) {
            return;
        }
        // Ends the loop and cancels the toast once no call is in progress.
        if (!AppContext.CallControl.isInCall()) {
            hide();
            return;
        }
        if (this.scheduler == null) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // Gravity is reapplied on every refresh, reading the popup margin preference each time.
        this.toast.setGravity(Gravity.TOP, 0, Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_POPUP_MARGIN.getInt());
        this.toast.show();
        // Captures this cycle's scheduler. If hide runs and a later show creates a new scheduler,
        // callbacks from the old one see the mismatch and stop instead of running alongside the
        // new loop.
        final ScheduledExecutorService current = this.scheduler;
        this.scheduler.schedule(new Runnable() {
            public void run() {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (scheduler == current) {
                            refreshToast();
                        }
                    }
                });
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void hide() {
        if (this.scheduler != null) {
            // shutdownNow drops the pending refresh. Clearing the field makes any callback already
            // posted to the main thread fail the scheduler check.
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
        if (this.toast != null) {
            // The toast is cancelled but kept, so the next show reuses it without calling
            // createToast again.
            this.toast.cancel();
        }
    }

    @Override
    public void show(TelephoneNumber number, String reason, boolean isDND, String callerName, int complaintsCount, boolean isOutgoing, boolean active) {
        if (this.view == null) {
            createToast();
        }

        if (this.view == null) {
            return;
        }

        // The same expired condition as the verdict below: enhanced caller ID off, overlay option
        // on and active false.
        if (!Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean()
                && Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean()
                && !active) {
            callerName = context.getString(R.string.callerid_overlay_expired_line1);
        }

        TextView callerIdTextView = (TextView) this.view.findViewById(R.id.caller_id);
        // A layout without caller_id returns before the loop starts, so no toast is shown.
        if (callerIdTextView == null) return;
        if (TextUtils.isEmpty(callerName)) {
            callerIdTextView.setVisibility(View.INVISIBLE);
        } else {
            callerIdTextView.setText(callerName);
            callerIdTextView.setVisibility(View.VISIBLE);
        }

        TextView callerNumberTextView = ((TextView) this.view.findViewById(R.id.caller_number));
        // The number is used without a null check, so callers must pass a non-null number.
        callerNumberTextView.setText(number.getFormatted());

        TextView blockTextView = (TextView) this.view.findViewById(R.id.block_text);
        if (!Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean()
                && Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean()
                && !active) {
            blockTextView.setText(R.string.callerid_overlay_expired_line2);
        } else {
            // Without DND or complaints, the number's description resource is formatted. Otherwise
            // the reason format is used, with the given reason under DND and the spam label
            // otherwise.
            blockTextView.setText(this.context.getString(!isDND && complaintsCount <= 0 ? number.getDescriptionRes() : R.string.caller_id_overlay_reason, isDND ? reason : this.context.getString(R.string.caller_id_overlay_reason_spam)));
        }

        int backgroundResource = R.color.caller_id_bg_color_not_spam;
        int backgroundIconSprite = R.drawable.ic_big_like;
        if (complaintsCount > 0 || isDND) {
            backgroundResource = R.color.caller_id_bg_color_spam;
            backgroundIconSprite = R.drawable.ic_big_skull;
        }

        this.view.findViewById(R.id.callerID_layout)
                .setBackgroundResource(backgroundResource);

        ImageView bgIcon = (ImageView) this.view.findViewById(R.id.bg_icon);
        bgIcon.setImageResource(backgroundIconSprite);
        // The icon is removed from the layout when the DND reason equals the DND title.
        bgIcon.setVisibility(isDND && reason.equals(this.context.getString(PhoneNumberFilter.Reason.DND.getTitleRes())) ? View.GONE : View.VISIBLE);

        // Starts the refresh loop after the view is updated; each re-show displays the view's
        // current content.
        refreshToast();
    }

    @Override
    public boolean isInteractive() {
        return false;
    }
}
