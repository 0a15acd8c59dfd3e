/*
 * Shows a full-screen caller ID window over other apps for an incoming or outgoing call, and
 * connects its buttons to call actions. On first use, show inflates and attaches the view through
 * showOverlay; every later call refills all labels, colours and listeners on that same attached
 * window. hide detaches the window and clears overlayView, which is the only state the two methods
 * share. The button handlers block the number, send reports on background threads, add a contact
 * or dial, and most of them end by asking CallerIdPresenter to dismiss. A draggable slider answers
 * or rejects the current call when it is released beyond either threshold.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.EnumSet;

public class CallerIdOverlay implements CallerIdPresenter.CallerIdDisplay {
    /**
     * Holds the attached overlay root. Null means no window is attached, and show uses that to
     * decide whether to inflate a new one.
     */
    private View overlayView;
    private Context context;

    public CallerIdOverlay(Context context) {
        this.overlayView = null;
        this.context = context;
    }

    /**
     * Applies an alpha given on the 0 to 255 scale. From Honeycomb on, it is converted to the
     * float scale, so 115 gives about 0.45 and 255 gives 1.0.
     */
    private void setViewAlpha(View view, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(((float) alpha) / 255.0f);
            return;
        }
        // Older versions only offer integer alpha on image views, so other view types such as
        // Button keep their alpha there.
        if (view instanceof ImageButton) {
            ((ImageButton) view).setAlpha(alpha);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setAlpha(alpha);
        }
    }

    @Override
    public void hide() {
        // Acts only while a view is attached and that view contains signal_animation.
        if (this.overlayView == null || this.overlayView.findViewById(R.id.signal_animation) == null) {
            return;
        }
        // Stops the looping ringing animation before the window is removed.
        this.overlayView.findViewById(R.id.signal_animation).clearAnimation();
        // Uses the application context's window manager rather than the one from the held context.
        final WindowManager wmgr = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        wmgr.removeView(this.overlayView);
        // Clearing the field lets the next show inflate and attach a fresh window.
        this.overlayView = null;
    }

    /**
     * Searches from the root view, so callers can pass any view in the hierarchy, such as the
     * dragged slider button inside its touch handler.
     */
    private void setViewAlphaById(View v, int id, int alpha) {
        setViewAlpha(v.getRootView().findViewById(id), alpha);
    }

    private void showOverlay() {
        // Inflating with a null parent leaves the layout parameters to addView below.
        this.overlayView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.caller_id_overlay, null);
        // The window fills the screen. It is not focusable, so key input stays with the app
        // underneath. It keeps the screen on and shows above the lock screen. Its window type
        // comes from DialogUtils.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                DialogUtils.getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        // Fixes the overlay to portrait, so the slider geometry computed from the screen width in
        // show matches the orientation it is drawn in.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || overlayView == null) return;

        wm.addView(overlayView, params);
    }

    @Override
    public void show(final TelephoneNumber number, String currentReasonText, boolean isDND, final String callerName, final int complaintsCount, boolean isOutgoing, boolean active) {
        // The first call attaches the window; later calls refresh the same view in place.
        if (this.overlayView == null) {
            showOverlay();
        }

        // Still null only when inflation produced no view, and then nothing is shown.
        if (this.overlayView == null) {
            return;
        }

        CharSequence text;

        final TextView callerIdTextView = (TextView) this.overlayView.findViewById(R.id.caller_id);
        // With an empty name, the caller_id line is removed from the layout entirely rather than
        // left blank.
        if (TextUtils.isEmpty(callerName)) {
            this.overlayView.findViewById(R.id.caller_id).setVisibility(View.GONE);
        } else {
            callerIdTextView.setText(callerName);
            callerIdTextView.setVisibility(View.VISIBLE);
        }

        TextView doneToast = (TextView) this.overlayView.findViewById(R.id.done_toast);
        // One fade-in animation is shared by the block, report and complaint buttons, which each
        // play it on done_toast after a click.
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(this.context.getApplicationContext(), R.anim.grow_fade_in_center);
        fadeInAnimation.setRepeatMode(Animation.RESTART);

        // A null number shows the unknown-number text, and each button handler below checks for a
        // null number before using it.
        if (number != null) {
            text = number.getFormatted();
        } else {
            text = this.context.getString(R.string.callerid_unknown_number);
        }
        ((TextView) this.overlayView.findViewById(R.id.caller_number)).setText(text);

        TextView verdictTextView = (TextView) this.overlayView.findViewById(R.id.block_text);
        // A DND match shows currentReasonText, and a positive complaints count without DND shows
        // the spam label, both inside the caller_id_overlay_reason format. Otherwise the number's
        // own description resource is formatted with the spam label, and a null number falls back
        // to the not-spam format.
        if (isDND || complaintsCount > 0) {
            text = this.context.getString(R.string.caller_id_overlay_reason, isDND ? currentReasonText : this.context.getString(R.string.caller_id_overlay_reason_spam));
        } else if (number != null) {
            text = this.context.getString(number.getDescriptionRes(), this.context.getString(R.string.caller_id_overlay_reason_spam));
        } else {
            text = this.context.getString(R.string.caller_id_overlay_reason_not_spam, this.context.getString(R.string.caller_id_overlay_reason_spam));
        }
        verdictTextView.setText(text);

        int backgroundResource = R.drawable.caller_id_overlay_bg_blue;
        int backgroundColor = R.color.caller_id_bg_color_not_spam;
        int backgroundIcon = R.drawable.ic_big_like;
        // Uses the same condition as the verdict: any DND match or at least one complaint selects
        // the red background, spam colour and skull icon; otherwise the view gets blue, the
        // not-spam colour and the like icon.
        if (complaintsCount > 0 || isDND) {
            backgroundResource = R.drawable.caller_id_overlay_bg_red;
            backgroundColor = R.color.caller_id_bg_color_spam;
            backgroundIcon = R.drawable.ic_big_skull;
        }
        this.overlayView.findViewById(R.id.callerID_layout).setBackgroundResource(backgroundResource);
        this.overlayView.setBackgroundColor(this.context.getResources().getColor(backgroundColor));
        ImageView bgIcon = (ImageView) this.overlayView.findViewById(R.id.bg_icon);
        // A value of 115 out of 255 draws the icon at roughly 45 percent opacity.
        setViewAlpha(bgIcon, 115);
        bgIcon.setImageResource(backgroundIcon);
        // The icon is made invisible, keeping its space, when the DND reason text equals the DND
        // reason's own title.
        bgIcon.setVisibility(isDND && currentReasonText.equals(this.context.getString(PhoneNumberFilter.Reason.DND.getTitleRes())) ? View.INVISIBLE : View.VISIBLE);
        // With enhanced caller ID enabled, the expired promo is hidden. Otherwise, only when the
        // overlay option is on and active is false does the caller line switch to the expired
        // text, forced visible, and the promo appear. In every other case the promo keeps whatever
        // visibility the reused view already had.
        if (Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean()) {
            this.overlayView.findViewById(R.id.callerID_expired_promo).setVisibility(View.INVISIBLE);
        } else {
            if (Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean()) {
                if (!active) {
                    callerIdTextView.setText(R.string.callerid_overlay_expired_line1);
                    callerIdTextView.setVisibility(View.VISIBLE);
                }
            }

            if (Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean()) {
                if (!active) {
                    this.overlayView.findViewById(R.id.callerID_expired_promo).setVisibility(View.VISIBLE);
                }
            }
        }

        ImageButton closeButton = (ImageButton) this.overlayView.findViewById(R.id.close_overlay_btn);
        if (closeButton != null) {
            // Closing goes through CallerIdPresenter.dismiss rather than calling hide directly.
            closeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View targetView) {
                    CallerIdPresenter.dismiss();
                }
            });
        }

        Button blockBtn = (Button) this.overlayView.findViewById(R.id.block_btn);
        if (blockBtn != null) {
            // Numbers with complaints get the spam label; others get the plain block label.
            blockBtn.setText(complaintsCount > 0 ? R.string.callerid_spam_btn : R.string.callerid_block_btn);
            // When the black list is disabled, the button is dimmed and disabled, though its click
            // listener is still attached below.
            if (!Preferences.isListEnabled(Constants.PermissionType.BLACK_LIST)) {
                setViewAlpha(blockBtn, 115);
                blockBtn.setEnabled(false);
            }

            blockBtn.setOnClickListener(new OnClickListener() {
                public void onClick(final View targetView) {
                    // Saves the number and caller name to the black list for calls, SMS and MMS.
                    // The done animation plays only when save reports success; otherwise a warning
                    // is logged.
                    if (number != null) {
                        BlacklistEntry2 entry = new BlacklistEntry2();
                        entry.setNumber(number);
                        entry.channels = EnumSet.of(Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS);
                        entry.listType = Constants.PermissionType.BLACK_LIST;
                        entry.number = number;
                        entry.name = callerName;
                        if (!entry.save()) {
                            LogHelper.logWarning(this, "cant add " + number.getFormatted() + " to " + Constants.PermissionType.BLACK_LIST);
                        } else {
                            doneToast.startAnimation(fadeInAnimation);
                        }
                    }
                    // The button disables and dims itself after any click, including a null number
                    // or a failed save, so each shown overlay allows one block attempt.
                    targetView.setEnabled(false);
                    setViewAlpha(targetView, 115);
                    // Hangs up only when the active call's number string matches this number. A
                    // null number compares against null, and String.equals(null) is false, so no
                    // call is ended in that case.
                    Call foreground = AppContext.CallControl.getActiveCall((Intent) null);
                    if (foreground != null && foreground.getNumber().toString().equals(number != null ? number.toString() : null)) {
                        CallActions.getInstance().hangUp(foreground);
                    }
                }
            });
        }

        Button notBlockBtn = (Button) this.overlayView.findViewById(R.id.not_block_btn);
        if (notBlockBtn != null) {
            // Shown only when there is at least one complaint, the opposite condition to the
            // complaint button, so exactly one of the two is visible.
            notBlockBtn.setVisibility(complaintsCount < 1 ? View.GONE : View.VISIBLE);
            notBlockBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View targetView) {
                    // Sends the report on a new thread, off the UI thread. This report sets flags
                    // to 0, whereas the complaint button sends the request with its default flags.
                    new Thread() {
                        public void run() {
                            try {
                                ReportRequest cr = new ReportRequest(number);
                                cr.flags = 0;
                                Protocol.send(cr);
                            } catch (Throwable e) {
                                // An APIException with code -500 is logged as a warning; any other
                                // throwable is logged as an exception. Neither is shown to the
                                // user.
                                if (!(e instanceof Protocol.APIException) || ((Protocol.APIException) e).getCode() != -500) {
                                    LogHelper.logException(e);
                                } else {
                                    LogHelper.logWarning(this, "Unable to send report", e);
                                }
                            }
                        }
                    }.start();
                    // The done animation and the disabling run straight away, without waiting for
                    // the send to finish.
                    doneToast.startAnimation(fadeInAnimation);
                    targetView.setEnabled(false);
                    setViewAlpha(targetView, 115);
                }
            });
        }

        Button complBtn = (Button) this.overlayView.findViewById(R.id.complaint_btn);
        if (complBtn != null) {
            // Visible only when complaintsCount is zero or below.
            complBtn.setVisibility(complaintsCount >= 1 ? View.GONE : View.VISIBLE);
            complBtn.setOnClickListener(new OnClickListener() {
                public void onClick(final View targetView) {
                    new Thread() {
                        public void run() {
                            try {
                                Protocol.send(new ReportRequest(number));
                            } catch (Throwable e) {
                                if (!(e instanceof Protocol.APIException) || ((Protocol.APIException) e).getCode() != -500) {
                                    LogHelper.logException(e);
                                } else {
                                    LogHelper.logWarning(this, "Unable to send report", e);
                                }
                            }
                        }
                    }.start();
                    doneToast.startAnimation(fadeInAnimation);
                    targetView.setEnabled(false);
                    setViewAlpha(targetView, 115);
                }
            });
        }

        Button addContactBtn = (Button) this.overlayView.findViewById(R.id.contacts_btn);
        if (addContactBtn != null) {
            addContactBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View targetView) {
                    // Passes the caller name along with the number to the contact form, then
                    // closes the overlay.
                    BrowserUtils.addContact(null, number != null ? number.toString() : null, callerName);
                    CallerIdPresenter.dismiss();
                }
            });
        }

        final ImageButton answerBtn = (ImageButton) this.overlayView.findViewById(R.id.call_answering_btn);
        final View signalAnimation = this.overlayView.findViewById(R.id.signal_animation);
        // The slider, its thresholds and both control groups are set up only when the answer
        // button exists and is attached to a parent layout.
        if (answerBtn != null && answerBtn.getParent() != null) {
            Animation ringingAnimation = AnimationUtils.loadAnimation(this.context.getApplicationContext(), R.anim.caller_id_overlay_slider);
            // Repeats forever, reversing each cycle, until hide or a new show clears it.
            ringingAnimation.setRepeatCount(Animation.INFINITE);
            ringingAnimation.setRepeatMode(Animation.REVERSE);
            signalAnimation.clearAnimation();
            signalAnimation.startAnimation(ringingAnimation);

            ((ImageButton) overlayView.findViewById(R.id.cancel_answering_btn)).setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_red));

            // Example: on a 1080 px wide screen where dpToPx(100) gives 300 and dpToPx(64) gives
            // 192, leftWidth is 240, rightWidth is 840, and the button starts at margin (1080 -
            // 192) / 2 = 444.
            int screenWidth = AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
            final int centerWidth = DialogUtils.dpToPx(64);
            final int smallOffsetInPixels = DialogUtils.dpToPx(48);
            // The two thresholds sit 100 dp either side of the screen centre. The left one is
            // compared with the button's left margin, the right one with its right edge.
            final int rightWidth = (screenWidth / 2) + DialogUtils.dpToPx(100);
            final int leftWidth = (screenWidth / 2) - DialogUtils.dpToPx(100);
            ((ImageButton) this.overlayView.findViewById(R.id.answering_btn)).setColorFilter(this.context.getResources().getColor(R.color.caller_id_answer_btn));
            // Both target icons start fully opaque; during a drag, the targeted one is made
            // transparent.
            setViewAlphaById(overlayView, R.id.cancel_answering_btn, 255);
            setViewAlphaById(overlayView, R.id.answering_btn, 255);
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) answerBtn.getLayoutParams();
            rp.leftMargin = (screenWidth - centerWidth) / 2;
            // Captured so that a release without a decision snaps the button back to its centred
            // start.
            final int initialMargin = rp.leftMargin;
            answerBtn.setLayoutParams(rp);
            ((RelativeLayout) answerBtn.getParent()).invalidate();

            // Slider: dragging left past leftWidth rejects the call, right past rightWidth answers it
            answerBtn.setOnTouchListener(new View.OnTouchListener() {
                // Last raw x seen, used to turn absolute finger positions into relative movement.
                private float mx = 0;
                // Current left margin of the button, kept between 0 and the parent width minus the
                // button width.
                private int marginX = 0;
                // Pending decision read on release: -1 for none, otherwise answering_btn or
                // cancel_answering_btn.
                private int action = -1;

                public boolean onTouch(View v, MotionEvent ev) {
                    int x = (int) ev.getRawX();
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_MOVE: {
                            // Moves by the distance since the last event. For example, going from
                            // x 500 to 470 shrinks marginX by 30, never below 0, and rightward
                            // moves are capped so the button stays inside its parent.
                            int deltaMove = (int) Math.abs(mx - x);
                            if (mx > x) {
                                marginX = Math.max(0, marginX - deltaMove);
                            } else {
                                marginX = Math.min(((View) v.getParent()).getWidth() - v.getWidth(), marginX + deltaMove);
                            }
                            mx = x;
                            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            rp.leftMargin = marginX;
                            v.setLayoutParams(rp);
                            // Each move first restores both icons and the tint, so only the side
                            // targeted now stays highlighted.
                            setViewAlphaById(v, R.id.cancel_answering_btn, 255);
                            setViewAlphaById(v, R.id.answering_btn, 255);
                            ((ImageButton) v.findViewById(R.id.call_answering_btn)).clearColorFilter();
                            action = -1;
                            // Example with the figures above and a 192 px button: marginX 200 is
                            // below 240 and selects reject; marginX 700 gives a right edge of 892,
                            // past 840, and selects answer; marginX 444 stays undecided.
                            if (marginX >= leftWidth) {
                                if (marginX + v.getWidth() <= rightWidth) {
                                    // In the neutral zone the hint animation is hidden during the
                                    // drag, and action stays -1.
                                    signalAnimation.setVisibility(View.GONE);
                                    break;
                                }
                                action = R.id.answering_btn;
                                ((ImageButton) v.findViewById(R.id.call_answering_btn)).setColorFilter(context.getResources().getColor(R.color.caller_id_answer_btn));
                                setViewAlphaById(v, R.id.answering_btn, 0);
                                signalAnimation.setVisibility(View.GONE);
                                break;
                            }
                            action = R.id.cancel_answering_btn;
                            ((ImageButton) v.findViewById(R.id.call_answering_btn)).setColorFilter(context.getResources().getColor(R.color.caller_id_red_btn));
                            setViewAlphaById(v, R.id.cancel_answering_btn, 0);
                            signalAnimation.setVisibility(View.GONE);
                            break;
                        }
                        case MotionEvent.ACTION_DOWN: {
                            // The button jumps to sit centred under the finger: a touch at x 600
                            // on a 192 px button sets the margin to 504.
                            mx = ev.getRawX();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            params.leftMargin = (int) (mx - v.getWidth() / 2);
                            marginX = params.leftMargin;
                            v.setLayoutParams(params);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // Released without a decision, the button returns to initialMargin. A
                            // synthetic move at the same x then replays the move branch with zero
                            // delta, restoring the icons and tint before the hint animation
                            // resumes. This rewrites the action of the event object passed in.
                            if (action == -1) {
                                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                rp.leftMargin = initialMargin;
                                marginX = rp.leftMargin;
                                mx = ev.getRawX();
                                v.setLayoutParams(rp);
                                ev.setAction(MotionEvent.ACTION_MOVE);
                                onTouch(v, ev);
                                signalAnimation.setVisibility(View.VISIBLE);
                                return true;
                            }
                            // The decision applies only if the active call still matches this
                            // number. Otherwise, including when there is no active call, the
                            // overlay just closes.
                            Call foreground = AppContext.CallControl.getActiveCall((Intent) null);
                            if (foreground == null || !foreground.getNumber().toString().equals(number != null ? number.toString() : null)) {
                                CallerIdPresenter.dismiss();
                                return true;
                            }
                            if (action == R.id.answering_btn) {
                                CallActions.getInstance().answer(foreground);
                                // After answering, the overlay stays for one second and is then
                                // dismissed on the main thread.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        CallerIdPresenter.dismiss();
                                    }
                                }, 1000);
                            } else {
                                CallActions.getInstance().hangUp(foreground);
                            }
                            // With more than one call, the overlay closes at once, including right
                            // after a hang-up.
                            if (AppContext.CallControl.getCallCount() > 1) {
                                CallerIdPresenter.dismiss();
                            }
                            return true;
                        }
                    }
                    // Every event is consumed, so the button gets no click or long-press handling.
                    return true;
                }
            });

            this.overlayView.findViewById(R.id.place_call_btn).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    BrowserUtils.dial(context, number != null ? number.toString() : null);
                    CallerIdPresenter.dismiss();
                }
            });

            // Outgoing calls show the place-call controls and hide the slider; incoming calls get
            // the reverse. This is the last step of show.
            if (isOutgoing) {
                this.overlayView.findViewById(R.id.pickup_hangup_controls).setVisibility(View.INVISIBLE);
                this.overlayView.findViewById(R.id.place_call_controls).setVisibility(View.VISIBLE);
                answerBtn.setVisibility(View.INVISIBLE);
                return;
            }
            this.overlayView.findViewById(R.id.pickup_hangup_controls).setVisibility(View.VISIBLE);
            this.overlayView.findViewById(R.id.place_call_controls).setVisibility(View.INVISIBLE);
            answerBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This display reports itself as interactive, while both toast displays report false.
     */
    @Override
    public boolean isInteractive() {
        return true;
    }
}
