/*
 * Shows a compact, non-interactive caller ID banner in a top window sized to its content. show
 * attaches the window through showToast on first use and then rewrites the name, number, verdict
 * and colours on each call. hide removes the window and clears toastView, so the next show
 * inflates a new one.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

public class CallerIdToast implements CallerIdPresenter.CallerIdDisplay {
    private Context context;
    /**
     * Null while no banner is attached.
     */
    private View toastView;

    public CallerIdToast(Context context) {
        this.context = context;
    }

    private void showToast() {
        this.toastView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.caller_id_toast, null);
        if (this.toastView == null) {
            return;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                DialogUtils.getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // The popup margin preference is used directly as the pixel offset below the top edge.
        params.y = Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_POPUP_MARGIN.getInt();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || this.toastView == null) return;

        wm.addView(this.toastView, params);
    }

    @Override
    public void hide() {
        // Calls after the first removal do nothing, because the field is cleared once the view is
        // detached.
        if (this.toastView == null) {
            return;
        }
        final WindowManager wmgr = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        wmgr.removeView(this.toastView);
        this.toastView = null;
    }

    @Override
    public void show(TelephoneNumber number, String currentReasonText, boolean isDND, String callerName, int complaintsCount, boolean isOutgoing, boolean active) {
        if (this.toastView == null) {
            showToast();
        }

        if (this.toastView == null) {
            return;
        }

        // When enhanced caller ID is off, the overlay option is on and active is false, the name
        // line shows the expired text instead, and the verdict line below shows the second expired
        // line.
        if (!Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean() && Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean() && !active)
            callerName = context.getString(R.string.callerid_overlay_expired_line1);

        TextView callerIdTextView = (TextView) this.toastView.findViewById(R.id.caller_id);
        // A layout without caller_id stops the update here, before the number, verdict and colours
        // are set.
        if (callerIdTextView == null) return;
        // An empty name leaves the line invisible but still taking space, unlike the full overlay,
        // which removes it.
        if (TextUtils.isEmpty(callerName)) {
            callerIdTextView.setVisibility(View.INVISIBLE);
        } else {
            callerIdTextView.setText(callerName);
            callerIdTextView.setVisibility(View.VISIBLE);
        }

        TextView callerNumberTextView = ((TextView) this.toastView.findViewById(R.id.caller_number));
        // The number is used without a null check here and in the verdict below, so callers must
        // pass a non-null number.
        callerNumberTextView.setText(number.getFormatted());

        TextView blockTextView = (TextView) this.toastView.findViewById(R.id.block_text);
        if (!Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean() && Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean() && !active) {
            blockTextView.setText(R.string.callerid_overlay_expired_line2);
        } else {
            // Without DND or complaints, the number's description resource is formatted. Otherwise
            // the reason format is used, with currentReasonText under DND and the spam label when
            // there are complaints alone.
            blockTextView.setText(this.context.getString(!isDND && complaintsCount <= 0 ? number.getDescriptionRes() : R.string.caller_id_overlay_reason, isDND ? currentReasonText : this.context.getString(R.string.caller_id_overlay_reason_spam)));
        }

        // Here the background is a plain colour resource, switched to the spam colour for any
        // complaint or DND match.
        int backgroundResource = R.color.caller_id_bg_color_not_spam;
        int backgroundIconSprite = R.drawable.ic_big_like;
        if (complaintsCount > 0 || isDND) {
            backgroundResource = R.color.caller_id_bg_color_spam;
            backgroundIconSprite = R.drawable.ic_big_skull;
        }
        this.toastView.findViewById(R.id.callerID_layout).setBackgroundResource(backgroundResource);
        ImageView bgIcon = (ImageView) this.toastView.findViewById(R.id.bg_icon);
        bgIcon.setImageResource(backgroundIconSprite);
        // The icon is removed from the layout when the DND reason text is the DND title itself.
        bgIcon.setVisibility(isDND && currentReasonText.equals(this.context.getString(PhoneNumberFilter.Reason.DND.getTitleRes())) ? View.GONE : View.VISIBLE);
    }

    /**
     * Reports the banner as non-interactive; it sets no click or touch handlers.
     */
    @Override
    public boolean isInteractive() {
        return false;
    }
}
