package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.telephony.TelephonyManager;

import com.seltavio.cca.core.GsmCall;
import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the calls that the in-call service is given and acts on them. Listeners hear of every state
 * change; a call that reaches DISCONNECTED is taken out of calls before they are told. Blocked calls
 * are kept apart, so that no screen or notification shows them.
 */
public class CallManager {

    private static final int NOTIFICATION_ID = 111;
    private static CallManager instance;

    public final Map<Call, GsmCall> calls = Collections.synchronizedMap(new LinkedHashMap<Call, GsmCall>());
    private final Map<Call, GsmCall> blockedCalls = Collections.synchronizedMap(new HashMap<Call, GsmCall>());
    private final Map<Call, GsmCall> endedCalls = Collections.synchronizedMap(new HashMap<Call, GsmCall>());
    private final Set<Call> hangUpWhenActive = Collections.synchronizedSet(new HashSet<Call>());
    private final Map<Call, List<CallStateListener>> callbacks = new HashMap<>();
    private final List<CallStateListener> listeners = new CopyOnWriteArrayList<>();
    private InCallService service;
    private StatusBarNotifier statusBarNotifier;
    private CallTimer callTimer;

    private final Call.Callback telecomCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            update(call);
        }

        @Override
        public void onDetailsChanged(Call call, Call.Details details) {
            update(call);
        }
    };

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Set by the in-call service while it is bound (null when it goes). The status-bar notifier is
     * created with the first service and follows every call from then on.
     */
    public void setService(InCallService service) {
        this.service = service;
        if (service != null && statusBarNotifier == null) {
            statusBarNotifier = new StatusBarNotifier(service.getApplicationContext());
            listeners.add(statusBarNotifier);
        }
    }

    public StatusBarNotifier getStatusBarNotifier() {
        return statusBarNotifier;
    }

    /**
     * Starts following a call given by the in-call service. A blocked call is only followed until
     * it ends.
     */
    public GsmCall addCall(Call call, boolean blocked) {
        GsmCall gsmCall = new GsmCall(call);
        return addCall(gsmCall, blocked);
    }

    public GsmCall addCall(GsmCall gsmCall, boolean blocked) {
        gsmCall.call.registerCallback(telecomCallback);
        gsmCall.blocked = blocked;
        if (blocked) {
            blockedCalls.put(gsmCall.call, gsmCall);
            publishState();
        } else {
            calls.put(gsmCall.call, gsmCall);
            notifyStateChanged(gsmCall);
        }
        return gsmCall;
    }

    /**
     * The in-call service dropped the call. Returns what was known of it, also when it had already
     * gone from calls on reaching DISCONNECTED; null for a call that was not followed.
     */
    public GsmCall removeCall(Call call) {
        call.unregisterCallback(telecomCallback);
        hangUpWhenActive.remove(call);
        GsmCall known = endedCalls.remove(call);
        GsmCall blocked = blockedCalls.remove(call);
        if (blocked != null) {
            known = blocked;
        }
        GsmCall gsmCall = calls.remove(call);
        if (gsmCall != null) {
            known = gsmCall;
            gsmCall.state = GsmCall.State.DISCONNECTED;
            notifyStateChanged(gsmCall);
        }
        synchronized (callbacks) {
            callbacks.remove(call);
        }
        if (calls.isEmpty() && callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
        publishState();
        return known;
    }

    /** Reads the call again and tells the listeners; also when the app learned more of the caller. */
    public void update(Call call) {
        GsmCall blocked = blockedCalls.get(call);
        GsmCall gsmCall = blocked != null ? blocked : calls.get(call);
        if (gsmCall == null) {
            return;
        }
        gsmCall.refresh();
        if (gsmCall.state == GsmCall.State.ACTIVE && hangUpWhenActive.remove(call)) {
            call.disconnect();
        }
        if (blocked != null) {
            if (gsmCall.state == GsmCall.State.DISCONNECTED) {
                blockedCalls.remove(call);
                endedCalls.put(call, gsmCall);
                publishState();
            }
            return;
        }
        if (gsmCall.state == GsmCall.State.DISCONNECTED) {
            calls.remove(call);
            endedCalls.put(call, gsmCall);
            if (calls.isEmpty() && callTimer != null) {
                callTimer.cancel();
                callTimer = null;
            }
        }
        notifyStateChanged(gsmCall);
    }

    /** Tells AppContext.CallControl what the calls are now. */
    private void publishState() {
        Call active = getActiveCallId();
        GsmCall current = active == null ? null : calls.get(active);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (current != null) {
            state = current.state == GsmCall.State.RINGING ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (!blockedCalls.isEmpty()) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        AppContext.CallControl.setServiceCalls(state, calls.size(), current == null ? null : current.toCall());
    }

    private void notifyStateChanged(GsmCall gsmCall) {
        publishState();
        List<CallStateListener> targets = new ArrayList<>(listeners);
        synchronized (callbacks) {
            List<CallStateListener> own = callbacks.get(gsmCall.call);
            if (own != null) {
                targets.addAll(own);
            }
        }
        for (CallStateListener listener : targets) {
            listener.onCallStateChanged(gsmCall);
        }
    }

    /**
     * Tells the listener of every change of this call until the call is removed, starting at once
     * with the state it is in.
     */
    public void registerCallback(Call call, CallStateListener listener) {
        synchronized (callbacks) {
            List<CallStateListener> own = callbacks.get(call);
            if (own == null) {
                own = new ArrayList<>();
                callbacks.put(call, own);
            }
            if (!own.contains(listener)) {
                own.add(listener);
            }
        }
        GsmCall gsmCall = calls.get(call);
        if (gsmCall != null) {
            listener.onCallStateChanged(gsmCall);
        }
    }

    public GsmCall find(String id) {
        synchronized (calls) {
            for (GsmCall gsmCall : calls.values()) {
                if (gsmCall.id.equals(id)) return gsmCall;
            }
        }
        synchronized (blockedCalls) {
            for (GsmCall gsmCall : blockedCalls.values()) {
                if (gsmCall.id.equals(id)) return gsmCall;
            }
        }
        return null;
    }

    private Call firstInState(GsmCall.State... states) {
        synchronized (calls) {
            for (GsmCall.State state : states) {
                for (GsmCall gsmCall : calls.values()) {
                    if (gsmCall.state == state) return gsmCall.call;
                }
            }
        }
        return null;
    }

    /**
     * The call the call screen shows first: a ringing one, then one being placed, then an active
     * and last a held one.
     */
    public Call getCurrentCall() {
        return firstInState(GsmCall.State.RINGING, GsmCall.State.SELECTING_ACCOUNT, GsmCall.State.DIALING,
                GsmCall.State.CONNECTING, GsmCall.State.ACTIVE, GsmCall.State.HOLDING, GsmCall.State.UNKNOWN);
    }

    /**
     * The call the user is on: the active one, else one being placed or held, else a ringing one;
     * null without calls.
     */
    public Call getActiveCallId() {
        return firstInState(GsmCall.State.ACTIVE, GsmCall.State.DIALING, GsmCall.State.CONNECTING,
                GsmCall.State.SELECTING_ACCOUNT, GsmCall.State.HOLDING, GsmCall.State.RINGING, GsmCall.State.UNKNOWN);
    }

    /** Another call than the given one, null when there is none. */
    public GsmCall getOtherCall(GsmCall call) {
        synchronized (calls) {
            for (GsmCall other : calls.values()) {
                if (call == null || !other.id.equals(call.id)) return other;
            }
        }
        return null;
    }

    /** For a held call: another call that is not held, if there is one. */
    public GsmCall getCallToShow(GsmCall heldCall) {
        synchronized (calls) {
            for (GsmCall other : calls.values()) {
                if (!other.id.equals(heldCall.id) && other.state != GsmCall.State.HOLDING) return other;
            }
        }
        return heldCall;
    }

    public CallTimer getCallTimer() {
        return callTimer;
    }

    /** Starts the duration timer of a call, cancelling the one that ran before. */
    public CallTimer startCallTimer(GsmCall call, CallTimer.Listener listener) {
        if (callTimer != null) {
            callTimer.cancel();
        }
        callTimer = new CallTimer(call.startTime, listener);
        callTimer.start();
        return callTimer;
    }

    public void answer(Call call) {
        call.answer(VideoProfile.STATE_AUDIO_ONLY);
    }

    /** Answers a ringing call and hangs it up as soon as it is connected. */
    public void answerAndHangUp(Call call) {
        hangUpWhenActive.add(call);
        call.answer(VideoProfile.STATE_AUDIO_ONLY);
    }

    public void disconnect(Call call) {
        call.disconnect();
    }

    /** Rejects a ringing call; the network sends the caller to voicemail. */
    public void reject(Call call) {
        call.reject(false, null);
    }

    public void rejectWithMessage(Call call, String message) {
        call.reject(true, message);
    }

    public void hold(Call call) {
        call.hold();
    }

    public void unhold(Call call) {
        call.unhold();
    }

    public void toggleHold(Call call) {
        GsmCall gsmCall = calls.get(call);
        if (gsmCall != null && gsmCall.state == GsmCall.State.HOLDING) {
            call.unhold();
        } else {
            call.hold();
        }
    }

    public void playDtmfTone(Call call, char digit) {
        call.playDtmfTone(digit);
    }

    public void stopDtmfTone(Call call) {
        call.stopDtmfTone();
    }

    /** Routes the call audio; without a bound in-call service there is nothing to route. */
    public void setAudioRoute(int route) {
        if (service != null) {
            service.setAudioRoute(route);
        }
    }

    private android.app.NotificationManager getNotificationManager() {
        Context context = service != null ? service : AppContext.getContext();
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(int id, Notification notification) {
        android.app.NotificationManager manager = getNotificationManager();
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = AppContext.getContext();
            if (manager.getNotificationChannel("phone_ongoing_call") == null) {
                manager.createNotificationChannel(new NotificationChannel("phone_ongoing_call",
                        context.getString(R.string.notification_channel_ongoing_call), android.app.NotificationManager.IMPORTANCE_DEFAULT));
            }
            if (manager.getNotificationChannel("phone_incoming_call") == null) {
                manager.createNotificationChannel(new NotificationChannel("phone_incoming_call",
                        context.getString(R.string.notification_channel_incoming_call), android.app.NotificationManager.IMPORTANCE_HIGH));
            }
        }
        manager.notify(id, notification);
    }

    public void cancelNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }
}
