/*
 * Keeps a single ongoing status-bar notification in step with the phone call shown to the user.
 * Call state changes and audio route changes both end in refreshNotification, which picks the call
 * to show and either posts a notification for it or cancels the current one. Before building
 * anything, postCallNotification compares the new icon, text, picture, title, state, mode and
 * audio route against the last saved values and skips posting when nothing differs. The built
 * notification carries answer, decline, hang-up or speaker toggle actions as PendingIntent
 * broadcasts to NotificationBroadcastReceiver, and a tap opens CallActivity.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.MediaStore;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import android.telecom.CallAudioState;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.zentatix.android.everycallcontrol.ui.activities.CallActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.GsmCall;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.receivers.NotificationBroadcastReceiver;

import java.util.Objects;

@TargetApi(23)
public class StatusBarNotifier implements CallStateListener, AudioRouteMonitor.AudioStateListener {

    /**
     * Notify modes: none shown, an ongoing call, a ringing call that is itself the active call,
     * and a ringing call while a different call is active.
     */
    private static final int NOTIFY_MODE_NONE = 10;
    private static final int NOTIFY_MODE_ONGOING_CALL = 11;
    private static final int NOTIFY_MODE_INCOMING = 21;
    private static final int NOTIFY_MODE_INCOMING_WITH_ACTIVE = 31;

    private final static long[] vibratePattern = {
            0, 1000, 1000, // 0, 1sec, 1sec
    };
    private final Context context;
    /**
     * The last* fields hold what was last passed to hasNotificationChanged and serve as the
     * baseline for the next comparison.
     */
    private Bitmap lastBitmap;
    private String lastTitle;
    private CallAudioState lastAudioState;
    private GsmCall.State lastState = GsmCall.State.UNKNOWN;
    private int lastIconRes = 0;
    private String lastText = null;
    /**
     * Updated only after a notification is actually posted, or reset to NONE when it is cancelled.
     */
    private int lastNotifyMode;

    public StatusBarNotifier(@NonNull Context context) {
        this.context = context;
        this.lastNotifyMode = NOTIFY_MODE_NONE;
        // Registers for audio route changes with the shared monitor, so a route change re-runs
        // refreshNotification.
        AudioRouteMonitor.getInstance().addListener(this);
    }

    /**
     * Each action uses request code 0 and no flags; the PendingIntents stay distinct because their
     * Intent actions differ.
     */
    private static PendingIntent createActionIntent(Context context, String action) {
        final Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * The foreground colour span is added only on API 25 and up; below that the label keeps the
     * default colour.
     */
    private Spannable buildColoredText(@StringRes int textId, @ColorRes int colorId) {
        final Spannable span = new SpannableString(context.getText(textId));
        if (Build.VERSION.SDK_INT >= 25) {
            span.setSpan(new ForegroundColorSpan(context.getColor(colorId)), 0, span.length(), 0);
        }
        return span;
    }

    /**
     * Goes straight to CallManager and does not reset lastNotifyMode, unlike resetNotifyMode.
     */
    public static void cancelNotification() {
        CallManager.getInstance().cancelNotification();
    }

    private void addAnswerAction(Notification.Builder builder) {
        final PendingIntent intent = createActionIntent(context,
                "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL");

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(
                context, R.drawable.callscreen_phone_green),
                buildColoredText(R.string.notification_action_answer,
                        R.color.notification_action_accept), intent
        ).build());
    }

    /**
     * Passing true for highPriority lets the system launch the intent full screen for an incoming
     * call.
     */
    private void applyFullScreenIntent(Notification.Builder builder, PendingIntent intent) {
        builder.setFullScreenIntent(intent, true /* highPriority */);
    }

    /**
     * The speaker toggle is omitted whenever bluetooth is among the supported routes; otherwise
     * the current route decides which toggle is shown.
     */
    private void addAudioRouteAction(Notification.Builder builder, CallAudioState audioState) {
        // No speaker toggle when bluetooth routing is supported.
        if ((audioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) == CallAudioState.ROUTE_BLUETOOTH) {
            return;
        }

        // Routes are bit flags: speaker gets a speaker-off action, earpiece or wired headset gets
        // speaker-on, and any other route gets no action.
        if (audioState.getRoute() == CallAudioState.ROUTE_SPEAKER) {
            // get out of speaker:
            addSpeakerOffAction(builder);
        } else if ((audioState.getRoute() & (CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_WIRED_HEADSET)) != 0) {
            // get on speaker:
            addSpeakerOnAction(builder);
        }
    }

    /**
     * Only an active call shows a running chronometer, counted from the call's start time; other
     * states clear it so no stale timer appears.
     */
    private void applyCallTiming(GsmCall call, GsmCall.State state, Notification.Builder builder) {
        if (state == GsmCall.State.ACTIVE) {
            builder.setUsesChronometer(true);
            builder.setWhen(call.startTime);
        } else {
            builder.setUsesChronometer(false);
        }
    }

    /**
     * Active, held and dialing calls get hang-up plus the audio route toggle; a ringing call gets
     * decline then answer; other states get no actions.
     */
    private void applyCallActions(GsmCall call, GsmCall.State callState, CallAudioState audioState, Notification.Builder ongoingBuilder) {
        applyCallTiming(call, callState, ongoingBuilder);
        if (callState == GsmCall.State.ACTIVE ||
                callState == GsmCall.State.HOLDING ||
                callState == GsmCall.State.DIALING) {
            addHangUpAction(ongoingBuilder);
            addAudioRouteAction(ongoingBuilder, audioState);
        } else if (callState == GsmCall.State.RINGING) {
            addDeclineAction(ongoingBuilder);
            addAnswerAction(ongoingBuilder);

        }
    }

    /**
     * Returns true if any shown element or the notify mode differs from the last call, then saves
     * every input except notifyMode as the new baseline, even when the result is false.
     */
    private boolean hasNotificationChanged(int iconRes, String text, Bitmap picture, String title, GsmCall.State callState, int notifyMode, CallAudioState audioState) {
        boolean result = false;
        // A null title counts as changed only when the previous title was non-null.
        boolean titleChanged = (title != null && !title.equals(lastTitle)) ||
                (title == null && lastTitle != null);

        boolean imageChanged;
        // Bitmaps are compared by pixel content via sameAs, not by reference, so a freshly decoded
        // identical photo does not count as a change.
        if (lastBitmap == null) {
            imageChanged = picture != null;
        } else {
            imageChanged = picture == null || !lastBitmap.sameAs(picture);
        }

        // The audio state counts as changed when the references differ and the old one is null or
        // not equal; two null states count as unchanged.
        if (lastIconRes != iconRes ||
                !Objects.equals(lastText, text) ||
                (lastState != callState) ||
                imageChanged ||
                titleChanged ||
                (lastAudioState != audioState && (lastAudioState == null || !lastAudioState.equals(audioState)))) {
            result = true;
        }
        // A mode change forces a repost; going from NONE means nothing was showing before.
        if (lastNotifyMode != notifyMode) {
            result = true;
            if (lastNotifyMode == NOTIFY_MODE_NONE) {
                LogHelper.logDebug("StatusBarNotifier.checkForChangeAndSaveData", "showing notification for first time.");
            }
        }

        lastIconRes = iconRes;
        lastText = text;
        lastState = callState;
        lastBitmap = picture;
        lastTitle = title;
        lastAudioState = audioState;

        if (result) {
            LogHelper.logDebug("StatusBarNotifier.checkForChangeAndSaveData",
                    "data changed.  Showing notification");
        }

        return result;
    }

    private void addDeclineAction(Notification.Builder builder) {
        final PendingIntent declineIntent = createActionIntent(context,
                "com.android.incallui.ACTION_DECLINE_INCOMING_CALL");
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context,
                R.drawable.ic_dialog_close_dark),
                buildColoredText(R.string.notification_action_dismiss,
                        R.color.notification_action_dismiss), declineIntent
        ).build());
    }

    private void resetNotifyMode() {
        if (lastNotifyMode != NOTIFY_MODE_NONE) {
            CallManager.getInstance().cancelNotification();
            lastNotifyMode = NOTIFY_MODE_NONE;
        }
    }

    private void addHangUpAction(Notification.Builder builder) {
        final PendingIntent hangUpIntent = createActionIntent(context,
                "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL");

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(
                context, R.drawable.callscreen_phone_red),
                context.getText(R.string.notification_action_end_call), hangUpIntent
        ).build());

    }

    /**
     * Starts from the active call id; when more than one call exists and that call is on hold,
     * CallManager's choice of call to show replaces it.
     */
    private GsmCall getActiveCall() {
        GsmCall call;
        CallManager callManager = CallManager.getInstance();
        call = callManager.calls.get(callManager.getActiveCallId());
        if (callManager.calls.size() > 1) {
            if (call.state == GsmCall.State.HOLDING) {
                call = callManager.getCallToShow(call);
            }
        }
        return call;
    }

    private void addSpeakerOnAction(Notification.Builder builder) {
        final PendingIntent speakerOnIntent = createActionIntent(context,
                "com.android.incallui.ACTION_TURN_ON_SPEAKER");

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(
                context, R.drawable.volume_up),
                context.getText(R.string.notification_action_speaker_on), speakerOnIntent
        ).build());
    }

    /**
     * Builds and posts the notification for one call, returning early when hasNotificationChanged
     * finds nothing new.
     */
    private void postCallNotification(GsmCall call) {
        final GsmCall.State callState = call.state;
        final CallAudioState audioState = AudioRouteMonitor.getInstance().getCallAudioState();
        final int iconRes = getCallIconRes(call);
        Bitmap picture = null;
        if (call.contact != null) {
            try {
                // Any failure reading or cropping the contact photo leaves the notification
                // without a large icon.
                picture = DialogUtils.cropBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), call.contact.photoUri));
            } catch (Exception ignored) {
                picture = null;
            }
        }
        CharSequence text = getCallTitle(call);
        String title = getCallerName(call);
        // Example: a ringing call whose id is not the active id becomes INCOMING_WITH_ACTIVE; a
        // ringing active call becomes INCOMING; every other state becomes ONGOING_CALL.
        final int notifyMode = callState == GsmCall.State.RINGING ? (CallManager.getInstance().getActiveCallId() != call.call ? NOTIFY_MODE_INCOMING_WITH_ACTIVE : NOTIFY_MODE_INCOMING) : NOTIFY_MODE_ONGOING_CALL;
        // Here "text" is the call status string and "title" is the caller name.
        if (!hasNotificationChanged(iconRes, text.toString(), picture, title, callState, notifyMode, audioState)) {
            return;
        }

        // This builder becomes the public version, showing only the icon, colour, status line and
        // timer where private contents are hidden.
        final Notification.Builder builder = new Notification.Builder(context);
        builder
                .setSmallIcon(iconRes)
                .setColor(context.getColor(R.color.call_screen_active_call_color))
                .setContentTitle(getCallTitle(call));
        applyCallTiming(call, callState, builder);

        // The ongoing builder is posted; it is ongoing, alerts only once per notification and has
        // high priority.
        final Notification.Builder ongoingBuilder = createOngoingBuilder();
        ongoingBuilder.setPublicVersion(builder.build());

        ongoingBuilder.setContentIntent(createContentIntent());

        switch (notifyMode) {
            case NOTIFY_MODE_ONGOING_CALL:
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setColorized(true);
                    ongoingBuilder.setColorized(true);
                    ongoingBuilder.setChannelId("phone_ongoing_call");
                }
                break;
            case NOTIFY_MODE_INCOMING:
                if (Build.VERSION.SDK_INT >= 26) {
                    ongoingBuilder.setChannelId("phone_incoming_call");
                }
                applyFullScreenIntent(ongoingBuilder, createContentIntent());
                ongoingBuilder.setCategory(Notification.CATEGORY_CALL);
                ongoingBuilder.setPriority(Notification.PRIORITY_MAX);

                // Because the builder alerts only once, the earlier notification is removed first
                // when the mode changes to INCOMING, so the incoming call is posted as a new
                // notification and alerts.
                if (lastNotifyMode != NOTIFY_MODE_INCOMING) {
                    CallManager.getInstance().cancelNotification();
                }
                break;
            case NOTIFY_MODE_INCOMING_WITH_ACTIVE:
                if (Build.VERSION.SDK_INT >= 26) {
                    ongoingBuilder.setChannelId("phone_ongoing_call");
                }
                break;
        }
        ongoingBuilder.setContentText(text);
        ongoingBuilder.setSmallIcon(iconRes);
        ongoingBuilder.setContentTitle(title);
        ongoingBuilder.setLargeIcon(picture);
        ongoingBuilder.setColor(context.getColor(R.color.call_screen_active_call_color));

        applyCallActions(call, callState, audioState, ongoingBuilder);


        final Notification ongoingNotification = ongoingBuilder.build();
        // The fixed id 111 means each post replaces the previous call notification.
        CallManager.getInstance().showNotification(111, ongoingNotification);
        // Saved only after a successful post, so the mode check in the next comparison is against
        // what is really shown.
        lastNotifyMode = notifyMode;
    }

    private Notification.Builder createOngoingBuilder() {
        final Notification.Builder builder = new Notification.Builder(context);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    /**
     * Picks the status string by call state; a ringing call that the community blacklist flagged
     * with a known category shows that block reason's label instead.
     */
    private CharSequence getCallTitle(GsmCall call) {
        int res;
        String name = "";
        if (call.state == GsmCall.State.RINGING) {
            res = R.string.notification_incoming_call;
            if ((call.filterResult != null) && (call.filterResult.reason == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST)) {
                if (call.filterResult.categoryId != null) {
                    final BlockReason reason = Preferences.getBlockReasons().get(call.filterResult.categoryId);
                    if (reason != null) {
                        name = reason.label;
                    }
                }
            }
        } else if (call.state == GsmCall.State.HOLDING) {
            res = R.string.notification_on_hold;
        } else if (call.state == GsmCall.State.DIALING) {
            res = R.string.notification_dialing;
        } else {
            res = R.string.notification_ongoing_call;
        }
        // An empty name, including a reason with an empty label, falls back to the state string.
        return name.isEmpty() ? context.getString(res) : name;
    }

    private void addSpeakerOffAction(Notification.Builder builder) {
        final PendingIntent speakerOffIntent = createActionIntent(context,
                "com.android.incallui.ACTION_TURN_OFF_SPEAKER");

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(
                context, R.drawable.volume_off),
                context.getText(R.string.notification_action_speaker_off), speakerOffIntent
        ).build());
    }

    /**
     * Request code 1 keeps this activity intent apart from the broadcast intents using code 0.
     */
    private PendingIntent createContentIntent() {
        final Intent openAppIntent = CallActivity.createIntent(context, false);
        return PendingIntent.getActivity(context, 1, openAppIntent, 0);
    }

    /**
     * Prefers the contact name, then the caller info name, and uses the formatted number when
     * either is missing or empty.
     */
    String getCallerName(GsmCall call) {
        String result = "";
        if (call.contact != null) {
            result = call.contact.name;
        } else if (call.callerInfo != null) {
            result = call.callerInfo.name;
        }
        if (TextUtils.isEmpty(result)) {
            result = call.number.getFormatted();
        }
        return result;
    }

    @Override
    public void onAudioStateChanged(CallAudioState audioState) {
        refreshNotification();
    }

    /**
     * Held calls get the pause icon; every other state gets the call icon.
     */
    public int getCallIconRes(GsmCall call) {
        int res;
        if (call.state == GsmCall.State.HOLDING) {
            res = R.drawable.callscreen_pause;
        } else {
            res = R.drawable.quantum_ic_call_white_24;
        }
        return res;
    }

    /**
     * With no call to show, the notification is cancelled, but only if one is currently showing.
     */
    public void refreshNotification() {
        GsmCall call = getActiveCall();
        if (call != null) {
            postCallNotification(call);
        } else {
            resetNotifyMode();
        }
    }

    /**
     * Call state changes take the same path as audio changes, rebuilding from the current call
     * rather than the one passed in.
     */
    @Override
    public void onCallStateChanged(GsmCall call) {
        refreshNotification();
    }
}
