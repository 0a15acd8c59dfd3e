package com.seltavio.cca.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.internal.telecom.IInCallAdapter;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.ui.CallScreenLayout;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.CallActivity;
import com.zentatix.android.everycallcontrol.ui.activities.LLPPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInCallService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.BlockedNameEntry;
import unnamed.CallActions;
import unnamed.CallLogEntry;
import unnamed.CallManager;
import unnamed.CompatibilityManager;
import unnamed.EventReporter;
import unnamed.ReportRequest;
import unnamed.TertiaryCompatibilityMode;

/**
 * An incoming call in the in-call service (the app is the dialer): a blocked one is carried out by
 * its block mode and handed to CCAService, never shown; others open the call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private static final String PRIVATE = "";
    private static final String ALLOWED = "+14155550123";
    private static final String OTHER = "+12125550199";

    private final List<String> telecomRequests = new ArrayList<>();
    private Application app;
    private CallService service;
    private int nextId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Preferences.reset();
        Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
        Preferences.Option.BLOCKING_PRIVATE_CALLS.set(true);
        Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(false);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        CompatibilityManager.forceMode(null);
        service = Robolectric.setupService(CallService.class);
        // Every request to the telecom service about a call goes through the phone's adapter
        ReflectionHelpers.callInstanceMethod(Shadow.extract(service), "setPhone");
        Object phone = ReflectionHelpers.getField(service, "mPhone");
        // ... and tells the service of the calls it adds and removes, as once it is bound
        ReflectionHelpers.callInstanceMethod(phone, "addListener", ReflectionHelpers.ClassParameter.from(
                Phone.Listener.class, ReflectionHelpers.getField(service, "mPhoneListener")));
        Object adapter = ReflectionHelpers.getField(phone, "mInCallAdapter");
        ReflectionHelpers.setField(adapter, "mAdapter", Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    telecomRequests.add(method.getName());
                    return null;
                }));
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        for (Call call : service.getCalls()) {
            CallManager.getInstance().removeCall(call);
        }
    }

    private Call addCall(String number, int state) {
        return addCall(number, state, null, 0);
    }

    /** A call the phone gives the service, with the caller name the network sends and the time it was connected (0: not yet). */
    private Call addCall(String number, int state, String callerName, long connectTimeMillis) {
        ParcelableCall parcel = new ParcelableCall.ParcelableCallBuilder()
                .setId("call" + (++nextId))
                .setState(state)
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallerDisplayName(callerName)
                .setConnectTimeMillis(connectTimeMillis)
                .setCallerDisplayNamePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setCannedSmsResponses(Collections.emptyList())
                .setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList())
                .createParcelableCall();
        ((ShadowInCallService) Shadow.extract(service)).addCall(parcel);
        shadowOf(Looper.getMainLooper()).idle();
        List<Call> calls = service.getCalls();
        return calls.get(calls.size() - 1);
    }

    private void setState(Call call, int state) {
        shadowOf(call).setState(state);
        shadowOf(call).triggerStateChanged(state);
    }

    private void hangUp(Call call) {
        setState(call, Call.STATE_DISCONNECTED);
        // The telecom service drops the call, as it does once it has ended
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mPhone"), "internalRemoveCall",
                ReflectionHelpers.ClassParameter.from(Call.class, call));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int counted(Analytics.Event event) {
        Cursor cursor = new EventReporter().query(new int[]{event.ordinal()});
        int count = cursor.moveToFirst() ? new EventReporter().fromCursor(cursor).count : 0;
        cursor.close();
        return count;
    }

    private Intent nextBlockedNotice() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.hasCategory(CCAService.CATEGORY_BLOCKED)) return started;
        }
        return null;
    }

    private boolean callScreenOpened() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && started.hasCategory(CallService.CALL_CATEGORY);
    }

    @Test
    public void blockedCallSentToVoicemailIsRejectedAndNotShown() {
        BlockMode.setPrimary(BlockMode.VOICE_MAIL);

        Call call = addCall(PRIVATE, Call.STATE_RINGING);

        assertTrue(telecomRequests.contains("rejectCall"));
        assertFalse(telecomRequests.contains("answerCall"));
        assertFalse(CallManager.getInstance().calls.containsKey(call));
        assertFalse(callScreenOpened());
        Intent notice = nextBlockedNotice();
        assertNotNull(notice);
        assertEquals(unnamed.AppContext.numberParser.parse(PRIVATE).toString(), notice.getStringExtra(CCAService.EXTRA_NUMBER));
        // Recents opens on the new blocked call; the review prompt counts it
        assertTrue(Preferences.hasItems(Constants.ContentType.CALL, true));
        assertEquals(1, counted(Analytics.Event.BLOCKED_CALL));
    }

    @Test
    public void blockedCallHungUpIsAnsweredAndEndedOnceConnected() {
        BlockMode.setPrimary(BlockMode.PICKUP_HANGUP);

        Call call = addCall(PRIVATE, Call.STATE_RINGING);
        assertTrue(telecomRequests.contains("answerCall"));
        assertFalse(telecomRequests.contains("disconnectCall"));

        shadowOf(call).setState(Call.STATE_ACTIVE);
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);

        assertTrue(telecomRequests.contains("disconnectCall"));
        assertFalse(callScreenOpened());
        assertNotNull(nextBlockedNotice());
    }

    @Test
    public void ignoredCallKeepsRingingUnseen() {
        BlockMode.setPrimary(BlockMode.IGNORE);

        Call call = addCall(PRIVATE, Call.STATE_RINGING);

        assertTrue(telecomRequests.isEmpty());
        assertFalse(CallManager.getInstance().calls.containsKey(call));
        assertEquals(TelephonyManager.CALL_STATE_RINGING, AppContext.CallControl.getState());
        assertFalse(callScreenOpened());
        assertNotNull(nextBlockedNotice());
    }

    @Test
    public void secondLineUsesItsOwnMode() {
        BlockMode.setPrimary(BlockMode.IGNORE);
        BlockMode.setSecondLine(BlockMode.VOICE_MAIL);
        addCall(ALLOWED, Call.STATE_ACTIVE);
        telecomRequests.clear();

        addCall(PRIVATE, Call.STATE_RINGING);

        assertTrue(telecomRequests.contains("rejectCall"));
    }

    @Test
    public void allowedOrUncontrolledCallOpensCallScreen() {
        BlockMode.setPrimary(BlockMode.VOICE_MAIL);
        Call allowed = addCall(ALLOWED, Call.STATE_RINGING);
        assertTrue(CallManager.getInstance().calls.containsKey(allowed));
        assertTrue(callScreenOpened());

        Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(false);
        Call uncontrolled = addCall(PRIVATE, Call.STATE_RINGING);

        assertTrue(telecomRequests.isEmpty());
        assertTrue(CallManager.getInstance().calls.containsKey(uncontrolled));
        assertNull(nextBlockedNotice());
    }

    @Test
    public void callScreenFollowsTheCall() {
        Call call = addCall(ALLOWED, Call.STATE_RINGING);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.createIntent(app, false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallScreenLayout.CallState.INCOMING, screen.callScreen.callState);

        screen.answer();
        assertTrue(telecomRequests.contains("answerCall"));

        shadowOf(call).setState(Call.STATE_ACTIVE);
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallScreenLayout.CallState.ACTIVE, screen.callScreen.callState);

        shadowOf(call).setState(Call.STATE_DISCONNECTED);
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallScreenLayout.CallState.DISCONNECTED, screen.callScreen.callState);
    }

    private CallActivity openCallScreen() {
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.createIntent(app, false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The call screen's button with the label. */
    private static View button(View view, int label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(view.getContext().getString(label))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void callScreenButtonsMuteHoldAndHangUp() {
        addCall(ALLOWED, Call.STATE_ACTIVE);
        CallActivity screen = openCallScreen();

        button(screen.callScreen, R.string.call_screen_mute).performClick();
        assertTrue(app.getSystemService(AudioManager.class).isMicrophoneMute());
        button(screen.callScreen, R.string.call_screen_hold).performClick();
        assertTrue(telecomRequests.contains("holdCall"));
        button(screen.callScreen, R.string.call_screen_hang_up).performClick();
        assertTrue(telecomRequests.contains("disconnectCall"));
    }

    @Test
    public void simIsChosenForAnOutgoingCallAndTheAudioRouteInItsDialog() {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "sim1");
        telecom.registerPhoneAccount(PhoneAccount.builder(sim, "SIM 1").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        Call call = addCall("+14155550199", Call.STATE_SELECT_PHONE_ACCOUNT);
        CallActivity screen = openCallScreen();
        screen.simSelectionDialog.findViewById(R.id.call_screen_sim_1).performClick();
        assertTrue(telecomRequests.contains("phoneAccountSelected"));
        assertTrue(shadowOf(telecom).getAllOutgoingCalls().isEmpty());

        shadowOf(call).setState(Call.STATE_ACTIVE);
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idle();
        button(screen.callScreen, R.string.call_screen_speaker).performLongClick();
        screen.audioRouteDialog.findViewById(R.id.call_screen_audio_dialog_speaker).performClick();
        assertTrue(telecomRequests.contains("setAudioRoute"));
    }

    @Test
    public void lollipopHelperEndsTheCallItCarriesAndCloses() {
        Call call = addCall(ALLOWED, Call.STATE_ACTIVE);
        Intent intent = new Intent(app, LLPPActivity.class).putExtra(CallActions.EXTRA_CALL, CallManager.getInstance().calls.get(call).toCall());
        LLPPActivity helper = Robolectric.buildActivity(LLPPActivity.class, intent).setup().get();
        assertTrue(telecomRequests.contains("disconnectCall"));
        assertTrue(helper.isFinishing());
    }

    /** The phone-state broadcast of a call from OTHER. */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, OTHER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsThatGoThroughAreLoggedWithTheirTypeAndDurationInEitherMode() {
        // Placed 42 s and answered 95 s before they end
        hangUp(addCall(ALLOWED, Call.STATE_DIALING, null, System.currentTimeMillis() - 42_000));
        Call answered = addCall(OTHER, Call.STATE_RINGING, null, System.currentTimeMillis() - 95_000);
        setState(answered, Call.STATE_ACTIVE);
        hangUp(answered);
        hangUp(addCall(ALLOWED, Call.STATE_RINGING));
        // A phone that reports its calls only through the phone state: one answered for 75 s, one missed
        CompatibilityManager.forceMode(TertiaryCompatibilityMode.class);
        Robolectric.buildService(CCAService.class, new Intent(app, CCAService.class).addCategory(CCAService.CATEGORY_START)).create().startCommand(0, 1);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        List<Integer> types = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        Cursor log = new CallLogEntry().queryAll();
        while (log.moveToNext()) {
            CallLogEntry entry = new CallLogEntry().fromCursor(log);
            types.add(entry.type);
            durations.add(entry.duration);
        }
        log.close();
        assertEquals(Arrays.asList(CallLog.Calls.MISSED_TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE,
                CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE), types);
        assertEquals(Arrays.asList(0L, 75L, 0L), durations.subList(0, 3));
        // The in-call calls end a moment after the test set their times
        assertEquals(95, durations.get(3), 1);
        assertEquals(42, durations.get(4), 1);
        assertTrue(Preferences.hasItems(Constants.ContentType.CALL, false));
        assertEquals(4, counted(Analytics.Event.INCOMING_CALL));
    }

    @Test
    public void aCallerNameOnTheBlockedNamesIsBlocked() {
        BlockMode.setPrimary(BlockMode.VOICE_MAIL);
        new BlockedNameEntry().withName("ACME TELEMARKETING").save();

        addCall(ALLOWED, Call.STATE_RINGING, " Acme  Telemarketing", 0);
        assertTrue(telecomRequests.contains("rejectCall"));
        assertNotNull(nextBlockedNotice());

        telecomRequests.clear();
        addCall(OTHER, Call.STATE_RINGING, "ACME", 0);
        assertTrue(telecomRequests.isEmpty());
        assertTrue(callScreenOpened());
    }

    @Test
    public void aRingingCallGetsTheFullScreenNotificationAndTheLookedUpCaller() throws Exception {
        StubServer server = new StubServer(0);
        Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + server.start() + "/api/");
        try {
            Protocol.send(new ReportRequest(AppContext.numberParser.parse(ALLOWED), "", "Telemarketer", "ACME TELEMARKETING"));
            Call call = addCall(ALLOWED, Call.STATE_RINGING);
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.createIntent(app, false)).setup().get();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            for (int i = 0; i < 100 && CallManager.getInstance().calls.get(call).callerInfo == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Notification incoming = shadowOf(notifications).getNotification(111);
            assertNotNull(incoming.fullScreenIntent);
            assertEquals("ACME TELEMARKETING", incoming.extras.getString(Notification.EXTRA_TITLE));
            ArrayList<View> report = new ArrayList<>();
            screen.callScreen.findViewsWithText(report, app.getString(R.string.call_screen_report), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(View.VISIBLE, report.get(0).getVisibility());

            // A call that rings while the user is on another one does not take the screen
            setState(call, Call.STATE_ACTIVE);
            addCall(OTHER, Call.STATE_RINGING);
            assertNull(shadowOf(notifications).getNotification(111).fullScreenIntent);
        } finally {
            server.stop();
        }
    }
}
