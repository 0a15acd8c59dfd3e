/*
 * Drives the full-screen in-call screen for calls kept by the shared CallManager, turning
 * call-state callbacks into screen updates and button taps into call commands. onCreate picks the
 * current call, registers this activity as its callback, and builds four dialogs once: SMS reply,
 * SIM choice, audio route and second line. Later methods refill and show those dialogs. Two fields
 * track calls: currentCall is the one that hang-up, DTMF, answer and SMS reply act on, and
 * activeCall is the established call that the second-line dialog offers to hold or end. Most
 * redraws go through updateForCallState, which picks the CallScreenLayout view or dialog for a
 * call's state. The proximity sensor is registered in onResume and removed in onPause, and it
 * drives a screen-off wake lock during earpiece calls.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.GsmCall;
import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.CallScreenLayout;

import java.util.EnumSet;
import java.util.List;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.AudioRouteMonitor;
import unnamed.CallManager;
import unnamed.BlacklistEntry2;
import unnamed.CallLifecycleHelper;
import unnamed.CallTimer;
import unnamed.DialogUtils;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.ReportRequest;
import unnamed.ThemeColor;

/**
 * Serves as the listener for CallScreenLayout button events and as the proximity
 * SensorEventListener, and callManager receives this instance as the callback for the current
 * call.
 */
public class CallActivity extends AppCompatActivity implements CallScreenLayout.Listener, SensorEventListener {

    /**
     * Also used as the tag of the proximity wake lock.
     */
    public static final String TAG = CallActivity.class.getSimpleName();

    /**
     * Shared singleton set in onCreate. Several handlers dereference it without a check, so they
     * rely on onCreate having passed its early finish() checks.
     */
    public CallManager callManager;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * Created lazily on the first sensor event, and only when the device supports proximity
     * screen-off locks. It is held only while the phone is near the user during an earpiece call,
     * and it is released in onPause and onDestroy.
     */
    public PowerManager.WakeLock proximityWakeLock;
    public PowerManager powerManager;
    public CallScreenLayout callScreen;
    public CallLifecycleHelper callUiHelper;
    public AudioManager audioManager;

    /**
     * SMS reply dialog built in onCreate. Its OK button rejects currentCall with the typed text.
     */
    public AlertDialog alertDialog;
    /**
     * Refilled by showSimSelectionDialog each time an account has to be chosen for a call.
     */
    public Dialog simSelectionDialog;
    /**
     * Refilled by showAudioRouteDialog with only the routes the current audio state supports.
     */
    public Dialog audioRouteDialog;
    /**
     * Second-line dialog, refilled by answer() when other calls already exist. Any call state
     * change dismisses it.
     */
    public Dialog multipleCallDialog;

    /**
     * Established call named in the two-call dialog. onSingleCallHoldClick and
     * onSingleCallEndClick hold or end this call.
     */
    public GsmCall activeCall = null;
    /**
     * Call the main buttons act on. onCreate and setActiveCall set it together with activeCall,
     * but onNewIntent and a second-line hang up move only this field.
     */
    public GsmCall currentCall = null;

    /**
     * Reads the route held by the AudioRouteMonitor singleton. The result is compared against the
     * CallAudioState ROUTE_ constants throughout this class.
     */
    public static int getCurrentAudioRoute() {
        return AudioRouteMonitor.getInstance().getCallAudioState().getRoute();
    }

    /**
     * Adds flags so the window shows over the lock screen and ignores cheek presses. It also turns
     * the screen on, except for an outgoing call dialing over Bluetooth. addFlags never clears a
     * flag, so a later call cannot remove one set earlier. activeCall must be non-null, which is
     * why onCreate calls this only after its null check.
     */
    public final void updateWindowFlags() {
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;

        // An outgoing call on Bluetooth does not turn the screen on
        boolean isBluetoothDialing = getCurrentAudioRoute() == CallAudioState.ROUTE_BLUETOOTH &&
                activeCall.state == GsmCall.State.DIALING;
        if (!isBluetoothDialing) {
            flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        getWindow().addFlags(flags);
    }

    /**
     * A factory method to create a new intent for launching the in-call screen
     *
     * @param showDialpad Whether dialpad should be shown immediately when incall screen shows
     */
    public static android.content.Intent createIntent(Context context, boolean showDialpad) {
        // ACTION_MAIN together with FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a
        // service, start this screen. NO_USER_ACTION marks the launch as not coming directly from
        // the user.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(context, CallActivity.class);
        if (showDialpad) {
            intent.putExtra("InCallActivity.show_dialpad", true);
        }
        // onNewIntent looks for this category before re-reading the current call. Intents without
        // it only go through the empty-calls check.
        intent.addCategory(CallService.CALL_CATEGORY);
        return intent;
    }

    @Override
    public void showSmsReplyDialog() {
        // A dialog cannot be shown on a finishing or destroyed activity, so the show is skipped
        // then. The field stays null if onCreate finished early.
        if (alertDialog != null && !isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }
    }

    public boolean isMicrophoneMuted() {
        if (audioManager == null) {
            return false;
        }
        return audioManager.isMicrophoneMute();
    }

    @Override
    public boolean toggleMute() {
        if (audioManager == null) {
            return false;
        }
        // Switches the audio mode to in-call before toggling, then reads the mute flag back so the
        // caller gets the state after the change. Without an AudioManager it reports unmuted and
        // changes nothing.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
        return audioManager.isMicrophoneMute();
    }

    @Override
    public void stopDtmfTone() {
        // onPause calls this on every pause, even after onCreate finished early, so each reference
        // is checked before the tone is stopped.
        if (currentCall != null && callManager != null && currentCall.call != null) {
            callManager.stopDtmfTone(currentCall.call);
        }
    }

    @Override
    public void hangUp() {
        // When the current call has already disconnected and no calls remain, there is nothing to
        // end, so the screen just closes. Otherwise the singleton disconnects the wrapped call.
        // currentCall must be non-null here.
        if (currentCall.state == GsmCall.State.DISCONNECTED && callManager.calls.size() == 0) {
            finish();
            return;
        }
        CallManager.getInstance().disconnect(currentCall.call);
    }

    @Override
    public void onHoldClicked() {
        if (callManager != null && currentCall != null) {
            // With two or more calls, the hold button swaps lines instead. setActiveCall moves to
            // the other call and unholds it if it was held. With a single call, hold is toggled on
            // that call.
            if (callManager.calls.size() > 1) {
                setActiveCall(callManager.getOtherCall(currentCall));
            } else {
                callManager.toggleHold(currentCall.call);
            }
        }
    }

    @Override
    public void answer() {
        // If other calls already exist, answering is not immediate. The second-line dialog is
        // filled so the user chooses what happens to the existing calls, and each option then
        // answers currentCall. With one call, it is answered at once.
        if (callManager.calls.size() > 1) {
            ConstraintLayout multipleCallContainer = multipleCallDialog.findViewById(R.id.call_screen_multiple_container);
            ConstraintLayout firstCallContainer = multipleCallDialog.findViewById(R.id.call_screen_multiple_first_call_container);
            TextView firstCall = multipleCallDialog.findViewById(R.id.call_screen_multiple_first_call);
            ImageView firstCallIcon = multipleCallDialog.findViewById(R.id.call_screen_multiple_first_call_icon);

            ConstraintLayout secondCallContainer = multipleCallDialog.findViewById(R.id.call_screen_multiple_second_call_container);
            TextView secondCall = multipleCallDialog.findViewById(R.id.call_screen_multiple_second_call);
            ImageView secondCallIcon = multipleCallDialog.findViewById(R.id.call_screen_multiple_second_call_icon);
            TextView title = multipleCallDialog.findViewById(R.id.call_screen_multiple_title);

            // Both slots start empty because the loop below fills a slot only while its text is
            // empty. Names left over from an earlier showing would otherwise block the slots.
            firstCall.setText("");
            secondCall.setText("");

            Resources.Theme theme = getTheme();

            int background;
            int textColor;
            int answerIcon;
            int rejectIcon;
            int onHoldIcon;
            // Spam calls use their own set of theme attributes, and the chosen attribute ids are
            // resolved against the current theme below.
            if (callScreen.callType == CallScreenLayout.CallType.SPAM) {
                background = R.attr.secondLineSpamBg;
                textColor = R.attr.secondLineSpamTextColor;
                answerIcon = R.attr.secondLineSpamAnswerIcon;
                rejectIcon = R.attr.secondLineSpamRejectIcon;
                onHoldIcon = R.attr.secondLineSpamOnHoldIcon;

            } else {
                background = R.attr.secondLineBg;
                textColor = R.attr.secondLineTextColor;
                answerIcon = R.attr.secondLineAnswerIcon;
                rejectIcon = R.attr.secondLineRejectIcon;
                onHoldIcon = R.attr.secondLineOnHoldIcon;
            }

            multipleCallContainer.setBackgroundResource(DialogUtils.resolveAttribute(theme, background, false));

            int textColorId = DialogUtils.resolveAttribute(theme, textColor, true);
            firstCall.setTextColor(textColorId);
            secondCall.setTextColor(textColorId);
            title.setTextColor(textColorId);

            int rejectIconId = DialogUtils.resolveAttribute(theme, rejectIcon, false);
            // The second slot always gets the reject icon. Only the first slot's icon depends on
            // the case chosen below.
            secondCallIcon.setBackgroundResource(rejectIconId);

            // Three or more calls means each slot names another call, and tapping it ends that
            // call and answers currentCall. For example, with calls A (current), B and C, the loop
            // puts B in slot one and C in slot two. A fourth call would find both slots filled and
            // get no slot.
            if (callManager.calls.size() > 2) {
                title.setText(R.string.call_screen_multiple_call_alt_title);
                firstCallIcon.setBackgroundResource(rejectIconId);

                for (GsmCall tempCall : callManager.calls.values()) {
                    // The current call is skipped since it is the one being answered. A call
                    // without a name falls back to its formatted number.
                    if (!tempCall.id.equals(currentCall.id)) {
                        if (firstCall.getText().toString().isEmpty()) {
                            String name = tempCall.name;
                            if (name == null) {
                                name = tempCall.number.getFormatted();
                            }
                            firstCall.setText(name);
                            // The lambda captures this iteration's call, so each slot ends its own
                            // call.
                            firstCallContainer.setOnClickListener(view -> onFirstCallClick(tempCall, view));

                        } else if (secondCall.getText().toString().isEmpty()) {

                            String name = tempCall.name;
                            if (name == null) {
                                name = tempCall.number.getFormatted();
                            }
                            secondCall.setText(name);
                            secondCallContainer.setOnClickListener(view -> onSecondCallClick(tempCall, view));
                        }
                    }
                }
            } else {
                // Exactly two calls: the title names activeCall, slot one deals with holding it
                // and slot two ends it.
                Resources resources = getResources();

                String name = activeCall.name;
                if (name == null) {
                    name = activeCall.number.getFormatted();
                }
                title.setText(resources.getString(R.string.call_screen_multiple_call_title, name));

                // If activeCall is already held, the option is labelled as answering. Otherwise it
                // is labelled as putting activeCall on hold, matching onSingleCallHoldClick, which
                // holds only a call that is not already holding.
                if (activeCall.state == GsmCall.State.HOLDING) {
                    firstCall.setText(R.string.call_screen_multiple_call_answer);
                    firstCallIcon.setBackgroundResource(DialogUtils.resolveAttribute(theme, answerIcon, false));
                } else {
                    firstCall.setText(R.string.call_screen_multiple_call_put_on_hold);
                    firstCallIcon.setBackgroundResource(DialogUtils.resolveAttribute(theme, onHoldIcon, false));
                }
                firstCallContainer.setOnClickListener(this::onSingleCallHoldClick);

                secondCall.setText(R.string.call_screen_multiple_call_end_call);
                secondCallContainer.setOnClickListener(this::onSingleCallEndClick);
            }

            if (!isFinishing() && !isDestroyed()) {
                multipleCallDialog.show();
            }

        } else {
            callManager.answer(currentCall.call);
        }
    }

    @Override
    public void playDtmfTone(char key) {
        if (currentCall != null && callManager != null) {
            callManager.playDtmfTone(currentCall.call, key);
        }
    }

    @Override
    public void onCallStateChanged(GsmCall changedCall) {
        // Any state change can make the second-line dialog's options stale, so it is closed first.
        if (multipleCallDialog != null && multipleCallDialog.isShowing()) {
            multipleCallDialog.dismiss();
        }

        if (changedCall != null) {
            switch (changedCall.state) {
                case DISCONNECTED:
                    // Last call
                    if (callManager.calls.size() == 1) {
                        // setActiveCall redraws by itself, so the method returns before the
                        // refresh below is posted.
                        setActiveCall(callManager.getOtherCall(changedCall));
                        return;
                    } else if (callManager.calls.size() == 2) {
                        // Second line hang up  + one call remaining
                        currentCall = activeCall;
                    }
                    break;

                case ACTIVE:
                    // Take over the actual call as new call
                    currentCall = changedCall;
                    activeCall = changedCall;
                    break;
                default:
                    break;
            }
        }

        // Posting to the main looper keeps view updates on the UI thread whatever thread delivered
        // the callback. refreshCurrentCall reads currentCall only when it runs, so it sees the
        // field as set above.
        new Handler(Looper.getMainLooper()).post(this::refreshCurrentCall);
    }

    @Override
    public void onAudioRouteClicked(boolean isSpeaker) {
        // The speaker button toggles. Any route other than earpiece or wired headset, such as
        // speaker or Bluetooth, goes back to wired-or-earpiece, and earpiece or headset switches
        // to speaker. For example, on ROUTE_EARPIECE a tap selects ROUTE_SPEAKER, and a second
        // tap, now on ROUTE_SPEAKER, selects ROUTE_WIRED_OR_EARPIECE. The other button opens the
        // route picker.
        if (isSpeaker) {
            callManager.setAudioRoute(getCurrentAudioRoute() != CallAudioState.ROUTE_EARPIECE
                    && getCurrentAudioRoute() != CallAudioState.ROUTE_WIRED_HEADSET
                    ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER);
        } else {
            showAudioRouteDialog();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are ignored
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also handed to BackgroundWorker after the default handling.
        BackgroundWorker.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // An open panel on the call screen takes the first back press. Only a later press reaches
        // the default handling.
        if (callScreen != null && callScreen.isPanelOpen()) {
            callScreen.closePanel();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent relayIntent = getIntent();
        // Each early finish() in this method leaves later fields null. That is why onPause and
        // onDestroy check fields before using them.
        if (relayIntent == null) {
            finish();
            return;
        }

        // An empty theme preference is replaced by BLUE and stored, so later launches read a set
        // value. setTheme runs before setContentView so the layout inflates with that theme's
        // attributes. ThemeColor.valueOf throws if the stored name matches no constant.
        String colorName = Preferences.Option.GENERAL_CALLSCREEN_THEME.getString();
        if (colorName.isEmpty()) {
            colorName = ThemeColor.BLUE.name();
            Preferences.Option.GENERAL_CALLSCREEN_THEME.set(colorName);
        }
        setTheme(ThemeColor.valueOf(colorName).getThemeResId());

        callManager = CallManager.getInstance();
        Call firstCall = callManager.getCurrentCall();
        // Without a current call there is nothing to show, so the activity closes before any view
        // is touched.
        if (firstCall == null) {
            finish();
            return;
        }

        // The callback is registered before the GsmCall lookup. A call missing from the map
        // finishes the activity below.
        callManager.registerCallback(firstCall, this);
        // Both trackers start on the same call and drift apart only once a second line is
        // involved.
        currentCall = activeCall = callManager.calls.get(firstCall);

        if (activeCall == null || callManager.calls.isEmpty()) {
            finish();
            return;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Needs activeCall, so it runs only after the null check above.
        updateWindowFlags();

        // Setup the sensor we need to listen
        sensorManager = (SensorManager) getSystemService(android.content.Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Window features must be requested before setContentView, and the same order is used for
        // each dialog below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call);

        this.callScreen = findViewById(R.id.call_scree_main_container);
        // Every handler depends on the call screen view, so the activity closes if the layout
        // lacks it.
        if (callScreen == null) {
            finish();
            return;
        }
        // setActivity is called again in onResume.
        callScreen.setActivity(this);
        callScreen.setCallScreenLayoutListener(this);

        // Register the call screen with the audio route holder
        AudioRouteMonitor.getInstance().addListener(callScreen);

        EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        input.setHint(R.string.call_screen_sms_hint);
        input.setTextColor(getResources().getColor(R.color.call_screen_active_call_color));
        input.setGravity(4);
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        String title = getResources().getString(R.string.call_screen_sms_title);
        // The title is wrapped in a colour span so its colour comes from a resource rather than
        // from the dialog theme.
        ForegroundColorSpan titleColor =
                new ForegroundColorSpan(getResources().getColor(R.color.call_screen_sms_title));
        SpannableStringBuilder spanTitle = new SpannableStringBuilder(title);
        spanTitle.setSpan(titleColor, 0, title.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder smsDialogBuilder = DialogUtils.createBuilder(this)
                .setTitle(spanTitle)
                .setPositiveButton(R.string.ok_btn, (dialog, which) -> sendSmsReply(input, dialog, which))
                .setNegativeButton(R.string.cancel_btn, null)
                .setView(input);

        // Built once here; showSmsReplyDialog only shows it later.
        alertDialog = smsDialogBuilder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // These flags let the reply dialog appear over the lock screen and wake the display,
            // like the activity window itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //Sim selection dialog
        simSelectionDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        // Each dialog has no title bar and a custom layout. The size and gravity set here hold for
        // every later show.
        simSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simSelectionDialog.setContentView(R.layout.dialog_choose_sim_card);
        simSelectionDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        simSelectionDialog.getWindow().setGravity(Gravity.CENTER);

        //Audio selection dialog
        audioRouteDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        audioRouteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audioRouteDialog.setContentView(R.layout.call_screen_audio_view);
        audioRouteDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        audioRouteDialog.getWindow().setGravity(Gravity.CENTER);

        //Multiple/second line dialog
        multipleCallDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        multipleCallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        multipleCallDialog.setContentView(R.layout.dialog_multiple_line);
        multipleCallDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        multipleCallDialog.getWindow().setGravity(Gravity.CENTER);
        // Cancelling the second-line dialog, for example with back, returns the screen to the
        // incoming-call view for currentCall instead of answering.
        multipleCallDialog.setOnCancelListener(dialog -> onSmsDialogCancel(dialog));

        // Started in onStart and stopped in onStop. It stays null if onCreate finished early.
        callUiHelper = new CallLifecycleHelper(this);
    }

    @Override
    public void onDestroy() {
        // Every dialog is dismissed so none keeps a window after the activity is gone. Then the
        // call screen is detached from the route monitor, the wake lock is released and sensor
        // updates stop, undoing what onCreate and onResume set up.
        super.onDestroy();

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (multipleCallDialog != null) {
            multipleCallDialog.dismiss();
        }

        if (audioRouteDialog != null) {
            audioRouteDialog.dismiss();
        }

        if (simSelectionDialog != null) {
            simSelectionDialog.dismiss();
        }

        if (callScreen != null) {
            AudioRouteMonitor.getInstance().removeListener(callScreen);
        }

        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (callScreen != null) {
            callScreen.release();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch with no calls left closes the screen. An intent with the call category
        // re-registers the callback, re-reads the current call and redraws for it, leaving
        // activeCall unchanged.
        if (intent != null) {
            if (callManager.calls.isEmpty()) {
                finish();
                return;
            }

            if (intent.hasCategory(CallService.CALL_CATEGORY)) {
                Call firstCall = callManager.getCurrentCall();

                if (firstCall != null) {
                    callManager.registerCallback(firstCall, this);
                    // The map lookup may yield null, and updateForCallState ignores a null call.
                    currentCall = callManager.calls.get(firstCall);
                    updateForCallState(currentCall);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The wake lock must not stay held while the screen is in the background, so it is
        // released together with the sensor listener. onResume registers the listener again, and
        // any playing DTMF tone is stopped as well.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        stopDtmfTone();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // Re-registers what onPause removed. The wake lock is acquired again only by a later
            // sensor event.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (callScreen != null) {
            callScreen.setActivity(this);
        }
        if (currentCall != null) {
            // Asks currentCall to refresh before the screen is seen again.
            currentCall.refresh();
        }

        // The two custom dialogs get a transparent window background so only their themed layouts
        // show.
        Window dialogWindow = multipleCallDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialogWindow = audioRouteDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading below the sensor's maximum range counts as near. For example, with a maximum
        // range of 5.0, a reading of 0.0 is near and a reading of 5.0 is far.
        boolean closeToUser = event.values[0] < event.sensor.getMaximumRange();

        // The lock is used only where the platform supports proximity screen-off locks. It is
        // created once and reused afterwards.
        if (callScreen != null && powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            if (proximityWakeLock == null) {
                proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
            }

            // The lock is acquired only when all of these hold: the phone is near, the call is
            // active or dialing, audio is on the earpiece, and the lock is not already held.
            // acquire() without a timeout keeps it until release. It is released only on a far
            // reading, so a near reading in any other call state leaves the lock as it is.
            if (closeToUser && (callScreen.callState == CallScreenLayout.CallState.ACTIVE || callScreen.callState == CallScreenLayout.CallState.DIALING)) {
                if (!proximityWakeLock.isHeld() && getCurrentAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                    proximityWakeLock.acquire();
                }
            } else {
                if (!closeToUser && proximityWakeLock.isHeld()) {
                    proximityWakeLock.release();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (callUiHelper != null) {
            callUiHelper.start();
        }
    }

    @Override
    public void onStop() {
        // When the activity is finishing, the call screen's animations are stopped and marked
        // completed before the helper stops. super.onStop runs last.
        if (isFinishing() && callScreen != null) {
            callScreen.stopAnimations();
            callScreen.setAnimationState(CallScreenLayout.AnimationState.COMPLETED);
        }

        if (callUiHelper != null) {
            callUiHelper.stop();
        }
        super.onStop();
    }

    public void on_report_failure(Integer resultNumber, String resultMsg, Protocol.APIException e) {
        // Shows a toast, then goes through hangUp, so the same finish-or-disconnect rule applies.
        Toast.makeText(this, R.string.call_screen_dialog_no_internet_connection, Toast.LENGTH_LONG).show();
        hangUp();
    }

    public void on_report_success() {
        // Shows a success toast, then hangs up the current call through hangUp.
        Toast.makeText(this, R.string.call_screen_dialog_success, Toast.LENGTH_LONG).show();
        hangUp();
    }

    public void reportNumber(String comment, TelephoneNumber number) {
        // Stores a local blacklist entry for the number that covers every ContentType, with the
        // comment as its message.
        BlacklistEntry2 blockRule = new BlacklistEntry2();
        blockRule.setNumber(number);
        blockRule.channels = EnumSet.allOf(Constants.ContentType.class);
        blockRule.listType = Constants.PermissionType.BLACK_LIST;
        blockRule.number = number;
        blockRule.message = comment;
        blockRule.save();
    }

    public void reportCallInBackground(final TelephoneNumber number, final String incidentType,
                                       final String userPhone, final String comment) {
        // The number is blocked locally before the network report starts.
        reportNumber(comment, number);

        // BackgroundWorker.start hands the four values to the job's run method. The job sends the
        // report, and finish or fail reports the outcome to the worker.
        BackgroundWorker.start("report",
                this, new BackgroundJob() {
                    public void run(BackgroundWorker worker, Intent intent,
                                    TelephoneNumber number, String incidentType,
                                    String userPhone, String comment) {
                        try {
                            ReportRequest req;
                            // If incident type, user phone and comment are all null, the short
                            // request form with only the number is used. If any one is set, the
                            // full form is used, and the others may still be null.
                            if (incidentType == null && userPhone == null && comment == null) {
                                req = new ReportRequest(number);
                            } else {
                                req = new ReportRequest(number, comment, incidentType, userPhone);
                            }
                            Protocol.send(req);
                            worker.finish(intent);
                        } catch (Protocol.APIException e) {
                            worker.fail(intent, e);
                        }
                    }
                },
                number,
                incidentType,
                userPhone,
                comment);
    }

    //BUTTON METHOD ###########################################################

    public final void onEarpieceClick(View view) {
        // Each route button sets its route and closes the picker. showAudioRouteDialog attaches
        // these handlers only for supported routes.
        callManager.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
        audioRouteDialog.dismiss();
    }

    public final void onBluetoothClick(View view) {
        callManager.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        audioRouteDialog.dismiss();
    }

    public final void onHeadsetClick(View view) {
        callManager.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
        audioRouteDialog.dismiss();
    }

    public final void onSpeakerClick(View view) {
        callManager.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        audioRouteDialog.dismiss();
    }

    /**
     * Runs when a SIM slot in the selection dialog is tapped. Passing false to
     * phoneAccountSelected picks the account for this call without making it the default.
     */
    public final void placeCallWithAccount(PhoneAccountHandle phoneAccountHandle, TelecomManager manager, GsmCall call, View view) {
        // The pending call continues through the account chosen in the dialog.
        call.call.phoneAccountSelected(phoneAccountHandle, false);
        simSelectionDialog.dismiss();
    }

    /**
     * Ends the call shown in the first slot, answers currentCall and closes the dialog.
     * onSecondCallClick does the same for the second slot.
     */
    public final void onFirstCallClick(GsmCall call, View view) {
        callManager.disconnect(call.call);
        callManager.answer(currentCall.call);
        multipleCallDialog.dismiss();
    }

    public final void onSecondCallClick(GsmCall call, View view) {
        callManager.disconnect(call.call);
        callManager.answer(currentCall.call);
        multipleCallDialog.dismiss();
    }

    public final void onSingleCallHoldClick(View view) {
        // activeCall is put on hold only if it is not already held. currentCall is then answered
        // while the established call waits.
        if (activeCall.state != GsmCall.State.HOLDING) {
            callManager.hold(activeCall.call);
        }
        callManager.answer(currentCall.call);
        multipleCallDialog.dismiss();
    }

    public final void onSingleCallEndClick(View view) {
        // Ends activeCall and makes currentCall the new activeCall before answering it. A later
        // second-line dialog then treats the answered call as the established one.
        callManager.disconnect(activeCall.call);
        activeCall = currentCall;
        callManager.answer(currentCall.call);
        multipleCallDialog.dismiss();
    }

    public final void sendSmsReply(EditText input, DialogInterface dialog, int which) {
        String smsReply = input.getText().toString();
        // An empty reply falls back to the hint text, so the caller always gets a message.
        // currentCall is rejected with that message.
        if (smsReply.isEmpty()) {
            smsReply = getResources().getString(R.string.call_screen_sms_hint);
        }
        CallManager.getInstance().rejectWithMessage(currentCall.call, smsReply);
    }

    public final void onSmsDialogCancel(DialogInterface dialog) {
        // Used as the cancel listener of the second-line dialog, as set up in onCreate.
        callScreen.showIncomingCall(currentCall);
    }

    public final void refreshCurrentCall() {
        // Target of the main-looper post in onCallStateChanged. It reads currentCall only when it
        // runs.
        updateForCallState(currentCall);
    }

    public final void showAudioRouteDialog() {
        // Rebuilds the route picker from the monitor's current state each time. Every route in the
        // supported mask is shown with an on icon if it is the current route and an off icon
        // otherwise, and unsupported routes are hidden. For example, a mask of earpiece plus
        // speaker with the route on speaker shows speaker as on and phone as off, and hides
        // Bluetooth and headset.
        ConstraintLayout audioListLayout = audioRouteDialog.findViewById(R.id.call_screen_audio_list);
        TextView title = audioListLayout.findViewById(R.id.call_screen_audio_dialog_title);

        CallAudioState state = AudioRouteMonitor.getInstance().getCallAudioState();

        Resources.Theme theme = getTheme();

        int background;
        int textColor;
        int blOffIcon;
        int blOnIcon;
        int speakerOffIcon;
        int speakerOnIcon;
        int headsetOffIcon;
        int headsetOnIcon;
        int phoneOffIcon;
        int phoneOnIcon;
        // Spam calls pick their own background, text colour and icon attributes.
        if (callScreen.callType == CallScreenLayout.CallType.SPAM) {
            background = R.attr.audioDialogSpamBg;
            textColor = R.attr.audioDialogSpamTextColor;
            blOffIcon = R.attr.audioDialogSpamBlOffIcon;
            blOnIcon = R.attr.audioDialogSpamBlOnIcon;
            speakerOffIcon = R.attr.audioDialogSpamSpeakerOffIcon;
            speakerOnIcon = R.attr.audioDialogSpamSpeakerOnIcon;
            headsetOffIcon = R.attr.audioDialogSpamHeadsetOffIcon;
            headsetOnIcon = R.attr.audioDialogSpamHeadsetOnIcon;
            phoneOffIcon = R.attr.audioDialogSpamPhoneOffIcon;
            phoneOnIcon = R.attr.audioDialogSpamPhoneOnIcon;
        } else {
            background = R.attr.audioDialogBg;
            textColor = R.attr.audioDialogTextColor;
            blOffIcon = R.attr.audioDialogBlOffIcon;
            blOnIcon = R.attr.audioDialogBlOnIcon;
            speakerOffIcon = R.attr.audioDialogSpeakerOffIcon;
            speakerOnIcon = R.attr.audioDialogSpeakerOnIcon;
            headsetOffIcon = R.attr.audioDialogHeadsetOffIcon;
            headsetOnIcon = R.attr.audioDialogHeadsetOnIcon;
            phoneOffIcon = R.attr.audioDialogPhoneOffIcon;
            phoneOnIcon = R.attr.audioDialogPhoneOnIcon;
        }

        audioListLayout.setBackgroundResource(DialogUtils.resolveAttribute(theme, background, false));
        int textColorId = DialogUtils.resolveAttribute(theme, textColor, true);
        title.setTextColor(textColorId);

        TextView blLabel = audioListLayout.findViewById(R.id.call_screen_audio_dialog_bl_label);
        ImageButton blBtn = audioListLayout.findViewById(R.id.call_screen_audio_dialog_bl);

        TextView headsetLabel = audioListLayout.findViewById(R.id.call_screen_audio_dialog_headset_label);
        ImageButton headsetBtn = audioListLayout.findViewById(R.id.call_screen_audio_dialog_headset);

        TextView speakerLabel = audioListLayout.findViewById(R.id.call_screen_audio_dialog_speaker_label);
        ImageButton speakerBtn = audioListLayout.findViewById(R.id.call_screen_audio_dialog_speaker);

        TextView phoneLabel = audioListLayout.findViewById(R.id.call_screen_audio_dialog_phone_label);
        ImageButton phoneBtn = audioListLayout.findViewById(R.id.call_screen_audio_dialog_phone);


        // Route constants are bit flags, so masking tests support for each route separately.
        if ((state.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0) {
            blBtn.setVisibility(View.VISIBLE);
            blLabel.setVisibility(View.VISIBLE);
            blLabel.setTextColor(textColorId);
            int blRes = DialogUtils.resolveAttribute(theme, state.getRoute() == CallAudioState.ROUTE_BLUETOOTH ? blOnIcon : blOffIcon, false);
            blBtn.setBackgroundResource(blRes);
            blBtn.setOnClickListener(this::onBluetoothClick);

        } else {
            blBtn.setVisibility(View.GONE);
            blLabel.setVisibility(View.GONE);
        }

        if ((state.getSupportedRouteMask() & CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
            headsetBtn.setVisibility(View.VISIBLE);
            headsetLabel.setVisibility(View.VISIBLE);
            headsetLabel.setTextColor(textColorId);
            int headsetRes = DialogUtils.resolveAttribute(theme, state.getRoute() == CallAudioState.ROUTE_WIRED_HEADSET ? headsetOnIcon : headsetOffIcon, false);
            headsetBtn.setBackgroundResource(headsetRes);
            headsetBtn.setOnClickListener(this::onHeadsetClick);
        } else {
            headsetBtn.setVisibility(View.GONE);
            headsetLabel.setVisibility(View.GONE);
        }

        if ((state.getSupportedRouteMask() & CallAudioState.ROUTE_SPEAKER) != 0) {
            speakerBtn.setVisibility(View.VISIBLE);
            speakerLabel.setVisibility(View.VISIBLE);
            speakerLabel.setTextColor(textColorId);
            int speakerRes = DialogUtils.resolveAttribute(theme, state.getRoute() == CallAudioState.ROUTE_SPEAKER ? speakerOnIcon : speakerOffIcon, false);
            speakerBtn.setBackgroundResource(speakerRes);
            speakerBtn.setOnClickListener(this::onSpeakerClick);

        } else {
            speakerBtn.setVisibility(View.GONE);
            speakerLabel.setVisibility(View.GONE);
        }

        if ((state.getSupportedRouteMask() & CallAudioState.ROUTE_EARPIECE) != 0) {
            phoneBtn.setVisibility(View.VISIBLE);
            phoneLabel.setVisibility(View.VISIBLE);
            phoneLabel.setTextColor(textColorId);
            int phoneRes = DialogUtils.resolveAttribute(theme, state.getRoute() == CallAudioState.ROUTE_EARPIECE ? phoneOnIcon : phoneOffIcon, false);
            phoneBtn.setBackgroundResource(phoneRes);
            phoneBtn.setOnClickListener(this::onEarpieceClick);
        } else {
            phoneBtn.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
        }

        // Same guard as for the other dialogs: no show on a finishing or destroyed activity.
        if (!isFinishing() && !isDestroyed()) {
            audioRouteDialog.show();
        }
    }

    public final void showSimSelectionDialog(GsmCall call) {
        // Lists the call-capable accounts and binds each one with account info to a slot: index 0
        // goes to the first SIM container and every higher index to the second. Cancelling the
        // dialog disconnects the pending call, so backing out ends it. Nothing is shown if
        // TelecomManager is unavailable.
        TelecomManager systemService = getSystemService(TelecomManager.class);
        if (systemService != null) {
            List<PhoneAccountHandle> phoneAccountHandles = systemService.getCallCapablePhoneAccounts();

            for (int index = 0; index < phoneAccountHandles.size(); index++) {
                PhoneAccountHandle phoneAccount = phoneAccountHandles.get(index);
                PhoneAccount info = systemService.getPhoneAccount(phoneAccount);

                if (info != null) {
                    LinearLayout simContainer = simSelectionDialog.findViewById(index == 0 ?
                            R.id.call_screen_sim_1 : R.id.call_screen_sim_2);
                    simContainer.setOnClickListener(view -> placeCallWithAccount(phoneAccount, systemService, call, view));
                }
            }

            simSelectionDialog.setOnCancelListener(dialog -> callManager.disconnect(call.call));
            if (!isFinishing() && !isDestroyed()) {
                simSelectionDialog.show();
            }
        }
    }

    public void setActiveCall(GsmCall newActiveCall) {
        // Cancels the running call timer, moves both trackers to the new call, unholds it if it
        // was held and redraws. A null call or a missing callManager does nothing.
        if (callManager != null && newActiveCall != null) {
            CallTimer timer = callManager.getCallTimer();
            if (timer != null) {
                timer.cancel();
            }

            activeCall = newActiveCall;
            currentCall = newActiveCall;

            if (newActiveCall.state == GsmCall.State.HOLDING) {
                callManager.unhold(newActiveCall.call);
            }

            updateForCallState(currentCall);
        }
    }

    public void updateForCallState(GsmCall call) {
        // Picks the call screen view for the call's state. A null call or a state not listed
        // changes nothing.
        if (call != null) {
            switch (call.state) {
                case DISCONNECTED:
                    // Only the disconnect of the last call closes the screen. The disconnected
                    // view shows first; cause 4 closes with no delay and any other cause waits
                    // 2000 ms. The map is checked again when the delay ends, so a call that
                    // arrived in the meantime keeps the screen open. Otherwise finishAffinity
                    // closes this activity and those below it in the task with the same affinity.
                    if (CallManager.getInstance().calls.isEmpty()) {
                        int cause = call.disconnectCause;
                        int delay = (cause == 4) ? 0 : 2000;

                        callScreen.showDisconnected(cause);
                        new Handler().postDelayed(() -> {
                            if (!CallManager.getInstance().calls.isEmpty()) {
                                return;
                            }
                            finishAffinity();
                        }, delay);
                    }
                    break;
                case DIALING:
                case CONNECTING:
                    callScreen.showOutgoingCall(call);
                    break;
                case HOLDING:
                case ACTIVE:
                    callScreen.showActiveCall(call);
                    break;
                case RINGING:
                    // prepareIncomingCall runs before showIncomingCall.
                    callScreen.prepareIncomingCall();
                    callScreen.showIncomingCall(call);
                    break;
                case SELECTING_ACCOUNT:
                    // A call waiting for an account opens the SIM picker rather than a call screen
                    // view.
                    showSimSelectionDialog(call);
                    break;
                default:
                    break;
            }
        }
    }
}
