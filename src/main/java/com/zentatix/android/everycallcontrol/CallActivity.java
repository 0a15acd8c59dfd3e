/*
 * Runs the in-call screen on top of the CallManager singleton. onCreate picks the primary call and
 * keeps two GsmCall references, foregroundCall and currentCall, and every state change is drawn
 * through handleCallState onto the CallScreenLayout. Button presses come back through the layout
 * listener callbacks and become CallManager requests or open one of three dialogs (SMS reply,
 * audio route chooser, multiple-call chooser), which are built once in onCreate and dismissed in
 * onDestroy. The proximity sensor is registered in onResume and unregistered in onPause. Its
 * readings drive a proximity wake lock that turns the screen off while an active or dialing call
 * is held near the face.
 */
package com.zentatix.android.everycallcontrol;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.GsmCall;
import com.seltavio.cca.ui.CallScreenLayout;

import java.util.List;

import unnamed.AudioRouteMonitor;
import unnamed.CallHelper;
import unnamed.CallManager;
import unnamed.CallStateListener;
import unnamed.StatusBarNotifier;
import unnamed.UiUtils;

/**
 * Activity that receives layout button events, call state updates and proximity sensor readings,
 * and holds the dialogs and wake lock it creates so it can release them in onPause and onDestroy.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CallActivity
    extends AppCompatActivity
    implements SensorEventListener,
    CallScreenLayout.CallScreenLayoutListener,
           CallStateListener {

    /**
     * Also used as the tag of the proximity wake lock created in onSensorChanged.
     */
    private static final String LOG_TAG = "CallActivity";

    private CallScreenLayout callScreenLayout;
    private CallManager callManager;
    /**
     * foregroundCall is the call already in progress in front of the user, and currentCall is the
     * call the screen shows and the buttons act on. They differ while a second call rings, and
     * onAnswerClicked holds or ends foregroundCall before answering currentCall.
     */
    public GsmCall foregroundCall = null,
        currentCall = null;
    private AlertDialog smsDialog;
    private AudioManager audioManager;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock;

    private Dialog audioRouteDialog;
    private Dialog multipleCallDialog;
    public  CallHelper callHelper;

    /**
     * The category added here is what onNewIntent checks before it re-reads the primary call.
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context such as a service.
     */
    public static Intent newIntent(Context context, boolean showDialpad) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(context, CallActivity.class);
        if(showDialpad){
            intent.putExtra("InCallActivity.show_dialpad", true);
        }
        intent.addCategory(CallService.CATEGORY_CALL);
        return intent;
    }

    /**
     * The two tint arguments are resolved color ints, not resource ids. The item whose route
     * equals the current route is drawn in the first color and every other item in the second.
     * Tapping an item asks CallManager for that route and closes the shared audioRouteDialog.
     */
    private LinearLayout createAudioItem(final int route,
                                         int stringRes,
                                         int drawableRes,
                                         int drawableTintRes,
                                         int textTintRes,
                                         CallAudioState audiostate) {
        LinearLayout audioItem = (LinearLayout) getLayoutInflater().inflate(R.layout.call_screen_audio_item, null);
        TextView audioTextView = (TextView) audioItem.findViewById(R.id.call_screen_audio_item_title);
        ImageView audioImageView = (ImageView) audioItem.findViewById(R.id.call_screen_audio_item_image);
        audioImageView.setImageResource(drawableRes);
        audioTextView.setText(getString(stringRes));

        ColorStateList colorStateList;
        if (audiostate.getRoute() == route) {
            audioImageView.setColorFilter(drawableTintRes);
            audioTextView.setTextColor(drawableTintRes);
            colorStateList = ColorStateList.valueOf(drawableTintRes);
        } else {
            audioImageView.setColorFilter(textTintRes);
            audioTextView.setTextColor(textTintRes);
            colorStateList = ColorStateList.valueOf(textTintRes);
        }
        // Applies the same color to any compound drawable on the title, so icon and text match.
        audioTextView.setCompoundDrawableTintList(colorStateList);
        audioTextView.setCompoundDrawableTintMode(PorterDuff.Mode.SRC_ATOP);
        audioItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callManager.setAudioRoute(route);
                audioRouteDialog.dismiss();
            }
        });
        return audioItem;
    }

    /**
     * Builds a new dialog on each call. It returns without showing anything when TelecomManager is
     * unavailable.
     */
    private void showSimChooser(final GsmCall call) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_sim_card);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        final TelecomManager telecomManager = getSystemService(TelecomManager.class);
        if (telecomManager == null) {
            return;
        }

        List<PhoneAccountHandle> list = telecomManager.getCallCapablePhoneAccounts();
        // Account index 0 binds the sim_1 row and every later index binds sim_2. With three
        // accounts the third overwrites the second's listener. Accounts with no PhoneAccount are
        // skipped but still use up their index.
        for (int i = 0; i < list.size(); i++) {
            final PhoneAccountHandle account = list.get(i);
            PhoneAccount phoneAccount = telecomManager.getPhoneAccount(account);
            if (phoneAccount == null) {
                continue;
            }

            LinearLayout base = null;
            if (i == 0) {
                base = (LinearLayout) dialog.findViewById(R.id.call_screen_sim_1);
            } else {
                base = (LinearLayout) dialog.findViewById(R.id.call_screen_sim_2);
            }
            // Places a fresh call to the same number through the chosen account, passing it as
            // EXTRA_PHONE_ACCOUNT_HANDLE.
            base.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
                    Uri tempUri = Uri.fromParts("tel", call.number.toString(), null);
                    telecomManager.placeCall(tempUri, bundle);
                    dialog.dismiss();
                }
            });
        }
        // Dismissing the chooser without picking a SIM disconnects foregroundCall.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callManager.disconnect(foregroundCall.call);
            }
        });
        dialog.show();
    }

    /**
     * Shows the chooser with the supported audio routes
     */
    private void showAudioRoutes() {
        final LinearLayout linearLayout = (LinearLayout) audioRouteDialog.findViewById(R.id.call_screen_audio_list);
        // The dialog is reused, so old items are cleared first. Without this, every opening would
        // append another copy of each route.
        linearLayout.removeAllViews();
        int colorGrey = getResources().getColor(R.color.call_screen_grey_text);
        int colorPrimary = getResources().getColor(R.color.call_screen_sms_title);
        // Each route below is listed only when its bit is set in the supported-route mask, in a
        // fixed order. For example, a mask with only the speaker and earpiece bits gives two rows,
        // speaker first.
        CallAudioState audioState = AudioRouteMonitor.getInstance().getCallAudioState();

        // handles bluetooth route
        if ((audioState.getSupportedRouteMask()
             & CallAudioState.ROUTE_BLUETOOTH) != 0) {
            linearLayout.addView(
                createAudioItem(
                    CallAudioState.ROUTE_BLUETOOTH,
                    R.string.call_screen_audio_title_bluetooth,
                    R.drawable.ic_bluetooth_audio_white,
                    colorGrey,
                    colorPrimary,
                    audioState));
        }
        // handles headset route
        if ((audioState.getSupportedRouteMask()
             & CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
            linearLayout.addView(
                createAudioItem(
                    CallAudioState.ROUTE_WIRED_HEADSET,
                    R.string.call_screen_audio_title_headset,
                    R.drawable.ic_phone_bluetooth_white,
                    colorGrey,
                    colorPrimary,
                    audioState));
        }

        // handles speaker route
        if ((audioState.getSupportedRouteMask()
             & CallAudioState.ROUTE_SPEAKER) != 0) {
            linearLayout.addView(
                createAudioItem(
                    CallAudioState.ROUTE_SPEAKER,
                    R.string.call_screen_audio_title_speaker,
                    R.drawable.callscreen_speaker,
                    colorGrey,
                    colorPrimary,
                    audioState));
        }

        // handles earpiece route
        if ((audioState.getSupportedRouteMask()
             & CallAudioState.ROUTE_EARPIECE) != 0) {
            linearLayout.addView(
                createAudioItem(
                    CallAudioState.ROUTE_EARPIECE,
                    R.string.call_screen_audio_title_earpiece,
                    R.drawable.ic_phone_in_talk_white,
                    colorGrey,
                    colorPrimary,
                    audioState));
        }
        audioRouteDialog.show();

    }

    /**
     * Adds the window flags for the call screen
     */
    private void updateWindowFlags() {
        // FLAG_TURN_SCREEN_ON is left out only when audio is on Bluetooth and foregroundCall is
        // still dialing; otherwise all three flags are added. This dereferences foregroundCall, so
        // onCreate calls it only after checking that field is non-null.
        int flags = ((getCurrentRoute() == CallAudioState.ROUTE_BLUETOOTH)
                     && (foregroundCall.state == GsmCall.State.DIALING)
            ? (WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
               | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            : (WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
               | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
               | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));

        getWindow().addFlags(flags);
    }

    /**
     * Reads the live route from the AudioRouteMonitor singleton each time it is called.
     */
    private static int getCurrentRoute() {
        return AudioRouteMonitor.getInstance().getCallAudioState().getRoute();
    }

    @Override
    public void onSmsClicked() {
        // smsDialog exists only after onCreate has built it, so earlier clicks are ignored.
        if (smsDialog != null) {
            smsDialog.show();
        }
    }

    @Override
    public void onDtmfKeyPressed(char ch) {
        if (currentCall != null && callManager != null) {
            // The tone keeps playing until onDtmfKeyReleased stops it, which onPause also calls.
            callManager.playDtmfTone(currentCall.call, ch);
        }
    }

    /**
     * Maps a call state onto the layout. States not listed here leave the screen unchanged.
     */
    public void handleCallState(GsmCall c) {
        if (c == null) {
            return;
        }
        switch (c.state) {
            case ACTIVE:
            case HOLDING:
                callScreenLayout.showActiveCall(c);
                break;
            case SELECTING_ACCOUNT:
                showSimChooser(c);
                break;
            case DIALING:
            case CONNECTING:
                callScreenLayout.showOutgoingCall(c);
                break;
            case RINGING:
                // The layout is reset before the incoming view is shown, so controls left over
                // from an earlier call do not remain.
                callScreenLayout.reset();
                callScreenLayout.showIncomingCall(c);
                break;
            case DISCONNECTED:
                // close the screen once no calls are left
                if (CallManager.getInstance().calls.size() < 1) {
                    // The disconnect text normally stays visible for 2000 ms. Cause 4 closes with
                    // no delay.
                    int delay = 2000;
                    switch (c.disconnectCause) {
                        case 4:
                            delay = 0;
                            break;
                        default:
                            break;
                    }
                    callScreenLayout.showDisconnected(c.disconnectCause);
                    // set a slight delay for user to see the disconnected text
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked after the delay because a new call may have arrived in the
                            // meantime; finishing then would drop its screen.
                            if (CallManager.getInstance().calls.size() > 0) {
                                // there is still a call going on
                                return;
                            }
                            finish();
                        }
                    }, delay);
                }
                break;
        }
    }

    /**
     * Handles toggling of speaker button
     *
     * @param isForced
     */
    @Override
    public void onSpeakerClicked(boolean isForced) {
        // A forced press toggles directly: from earpiece or wired headset it switches to speaker,
        // and from speaker or Bluetooth it switches to ROUTE_WIRED_OR_EARPIECE. An unforced press
        // opens the route chooser.
        if (isForced) {
            boolean useHeadsetRoute = (getCurrentRoute() == CallAudioState.ROUTE_EARPIECE)
                                      || (getCurrentRoute() == CallAudioState.ROUTE_WIRED_HEADSET);
            callManager.setAudioRoute(
                useHeadsetRoute
                ? CallAudioState.ROUTE_SPEAKER
                : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        } else {
            showAudioRoutes();
        }
    }

    @Override
    public void onHoldClicked() {
        if( callManager == null || currentCall == null ){
            return;
        }

        // With two or more calls, Hold swaps which call is in front. setActiveCall resumes the
        // other call if it was held, so neither call is put on hold here.
        if( callManager.calls.size() > 1 ) {
            // swap call that is currently on hold/foreground, in multiple calls
            setActiveCall(callManager.getOtherCall(currentCall));
        }else {
            callManager.toggleHold(currentCall.call);
        }
    }

    /**
     * Assigns an active call to being the foreground call
     * and the call that is currently in progress
     *
     * @param call  The call we are interested in
     */
    public void setActiveCall(GsmCall call) {
        // Calls with no CallManager or no call are ignored.
        if( callManager == null
            || call == null ) {
            return;
        }

        // The notifier is refreshed before the references change.
        StatusBarNotifier statusBarNotifier = callManager.getStatusBarNotifier();
        if( statusBarNotifier != null ){
            statusBarNotifier.update();
        }

        foregroundCall = call;
        currentCall = call;
        // A held call brought to the front is resumed. handleCallState draws the active layout for
        // both ACTIVE and HOLDING, so the screen is correct before the unhold takes effect.
        if (currentCall.state == GsmCall.State.HOLDING) {
            callManager.unhold(call.call);
        }
        handleCallState(currentCall);
    }

    @Override
    public void onDtmfKeyReleased() {
        if (currentCall != null
            && callManager != null
            && currentCall.call != null) {
            callManager.stopDtmfTone(currentCall.call);
        }
    }

    @Override
    public void onCallStateChanged(GsmCall c) {
        // Any state change can make the offered choices stale, so an open multiple-call dialog is
        // closed first.
        if (multipleCallDialog != null
            && multipleCallDialog.isShowing()) {
            multipleCallDialog.dismiss();
        }
        if (c != null) {
            switch (c.state) {
                case DISCONNECTED:
                    // When one call is left, that call is brought forward through getOtherCall.
                    // setActiveCall redraws, so the method returns here.
                    if (callManager.calls.size() == 1) {
                        setActiveCall(callManager.getOtherCall(c));
                        return;
                    }else if( callManager.calls.size() == 2 ) {
                        // With two calls, the screen falls back to the call that was already in
                        // front.
                        currentCall = foregroundCall;
                    }
                    break;
                case ACTIVE:
                    // The call that became active becomes both the shown call and the foreground
                    // call.
                    currentCall = foregroundCall = c;
                    break;
            }
        }
        // Redraws from currentCall rather than from c, so a change to a background call updates
        // the shown call's view.
        handleCallState(currentCall);
    }

    /**
     * Mutes/unmutes the microphone. Returns false if there is no audio manager.
     *
     * @return Whether the microphone is now muted
     */
    @Override
    public boolean onMuteClicked() {
        if( audioManager == null ) {
            return false;
        }
        // The audio mode is switched to in-call before the mute toggle. The returned value is read
        // back from AudioManager rather than assumed.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
        return audioManager.isMicrophoneMute();
    }

    public boolean isMuted() {
        if( audioManager == null ) {
            return false;
        }
        return audioManager.isMicrophoneMute();
    }

    @Override
    public void onAnswerClicked() {
        // only show the multiple call dialog if there are multiple calls
        if ( callManager.calls.size() > 1) {
            final TextView topView = (TextView) multipleCallDialog
                .findViewById(R.id.call_screen_multiple_first_call);
            final TextView bottomView = (TextView) multipleCallDialog
                .findViewById(R.id.call_screen_multiple_second_call);
            // Both labels are cleared because an empty label is how the loop below finds a free
            // slot.
            topView.setText("");
            bottomView.setText("");
            // With three or more calls, the first two calls other than currentCall fill the top
            // and bottom slots, each offering to end that call and answer. Any further calls get
            // no button.
            if( callManager.calls.size() > 2 ) {
                for (final GsmCall call : callManager.calls.values()) {
                    if (call.id.equals(currentCall.id)) {
                        continue;
                    }
                    if (topView.getText().toString().isEmpty()) {
                        topView.setText(getResources()
                                            .getString(R.string.call_screen_multiple_call_end_call,
                                                       call.displayName));
                        topView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callManager.disconnect(call.call);
                                callManager.answer(currentCall.call);
                                multipleCallDialog.dismiss();
                            }
                        });
                    } else if (bottomView.getText().toString().isEmpty()) {
                        bottomView.setText(getResources()
                                               .getString(R.string.call_screen_multiple_call_end_call,
                                                          call.displayName));
                        bottomView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callManager.disconnect(call.call);
                                callManager.answer(currentCall.call);
                                multipleCallDialog.dismiss();
                            }
                        });
                    }
                }
            }else {
                // With exactly two calls, if the foreground call is already held the top choice
                // just answers; otherwise it offers to hold the foreground call first.
                if( foregroundCall.state == GsmCall.State.HOLDING ) {
                    topView.setText(R.string.call_screen_multiple_call_answer);
                }else {
                    topView.setText(getResources()
                        .getString(R.string.call_screen_multiple_call_put_on_hold,
                           foregroundCall.displayName));
                }
                topView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( foregroundCall.state != GsmCall.State.HOLDING ) {
                            callManager.hold(foregroundCall.call);
                        }
                        callManager.answer(currentCall.call);
                        multipleCallDialog.dismiss();
                    }
                });
                bottomView.setText(getResources()
                    .getString(R.string.call_screen_multiple_call_end_call,
                               foregroundCall.displayName));
                bottomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ending the foreground call makes the answered call the new foreground
                        // call.
                        callManager.disconnect(foregroundCall.call);
                        foregroundCall = currentCall;
                        callManager.answer(currentCall.call);
                        multipleCallDialog.dismiss();

                    }
                });
            }
            multipleCallDialog.show();
        }else {
            callManager.answer(currentCall.call);
        }
    }

    @Override
    public void onEndCallClicked() {
        // Once the shown call is disconnected and no calls remain, End only closes the screen.
        if( currentCall.state == GsmCall.State.DISCONNECTED
            && callManager.calls.size() == 0) {
            finish();
            return;
        }
        CallManager.getInstance().disconnect(currentCall.call);
    }

    /**
     * No action is needed when sensor accuracy changes; the method exists only to satisfy the
     * listener interface.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Closes right away if there is no intent, no primary call, or no GsmCall tracked for that
     * call. The listener is registered before the lookup, so updates for this call reach
     * onCallStateChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        callManager = CallManager.getInstance();
        Call call = callManager.getPrimaryCall();
        if (call == null) {
            finish();
            return;
        }
        callManager.addListener(call, this);
        currentCall = callManager.calls.get(call);
        foregroundCall = currentCall;
        if (foregroundCall == null
            || callManager.calls.size() == 0) {
            finish();
            return;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Runs after foregroundCall has been checked to be non-null, which updateWindowFlags
        // dereferences.
        updateWindowFlags();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The no-title feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call);
        callScreenLayout = (CallScreenLayout) findViewById(R.id.call_scree_main_container);
        if (callScreenLayout == null) {
            finish();
        }
        callScreenLayout.setActivity(this);
        callScreenLayout.setCallScreenLayoutListener(this);
        // Lets the layout follow audio route changes. onDestroy removes it from the monitor.
        AudioRouteMonitor.getInstance().addListener(callScreenLayout);

        // Message body field for the SMS reply dialog.
        final EditText editText = new EditText(this);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
            .MATCH_PARENT,
                                                               ViewGroup.LayoutParams.MATCH_PARENT));
        editText.setHint(R.string.call_screen_sms_hint);
        editText.setTextColor(getResources().getColor(R.color.call_screen_active_call_color));
        editText.setGravity(4);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        String smsTitle = getResources().getString(R.string.call_screen_sms_title);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources()
                                                                              .getColor(R.color
                                                                                            .call_screen_sms_title));
        SpannableStringBuilder spannableString = new SpannableStringBuilder(smsTitle);
        // Colors the whole dialog title.
        spannableString.setSpan(foregroundColorSpan, 0, smsTitle.length(), Spanned
            .SPAN_EXCLUSIVE_EXCLUSIVE);
        smsDialog = UiUtils.createDialogBuilder(this)
            .setTitle(spannableString)
            .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    // An empty message falls back to the hint text, so sending always has content.
                    text = text.isEmpty() ? getResources().getString(R.string
                                                                         .call_screen_sms_hint) : text;
                    CallManager.getInstance().sendSms(currentCall.call, text);
                }
            })
            .setNegativeButton(R.string.cancel_btn, null)
            .setView(editText).create();
        // These flags let the SMS dialog appear over the lock screen during a call.
        Window win = smsDialog.getWindow();
        if (win != null) {
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Only the frame is set up here. showAudioRoutes fills the list each time the dialog
        // opens.
        audioRouteDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        audioRouteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audioRouteDialog.setContentView(R.layout.call_screen_audio_view);
        audioRouteDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        audioRouteDialog.getWindow().setGravity(Gravity.CENTER);

        multipleCallDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        multipleCallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        multipleCallDialog.setContentView(R.layout.dialog_multiple_line);
        multipleCallDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
        multipleCallDialog.getWindow().setGravity(Gravity.CENTER);
        // Backing out of the multiple-call chooser returns to the incoming-call view for
        // currentCall.
        multipleCallDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callScreenLayout.showIncomingCall(currentCall);
            }
        });

        // Started in onStart and stopped in onStop.
        callHelper = new CallHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so their windows do not outlive the activity.
        if (smsDialog != null) {
            smsDialog.dismiss();
        }

        if (multipleCallDialog != null) {
            multipleCallDialog.dismiss();
        }

        if (audioRouteDialog != null) {
            audioRouteDialog.dismiss();
        }

        if (callScreenLayout != null) {
            AudioRouteMonitor.getInstance().removeListener(callScreenLayout);
        }
        // Releases the wake lock if it is still held, so the screen is not left controlled by the
        // proximity sensor after the activity is gone.
        if (proximityWakeLock != null
            && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if( callScreenLayout != null ) {
            callScreenLayout.release();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        if( callManager.calls.size() == 0 ) {
            finish();
        }

        if( intent.hasCategory(CallService.CATEGORY_CALL) ) {
            Call call = callManager.getPrimaryCall();
            if (call == null) {
                return;
            }
            callManager.addListener(call, this);
            currentCall = callManager.calls.get(call);
            handleCallState(currentCall);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the wake lock and stops sensor updates while the screen is in the background.
        // Any DTMF tone still playing is stopped too, since the key release may never arrive.
        if (proximityWakeLock != null
            && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        onDtmfKeyReleased();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // Registered again on each resume because onPause unregisters it.
            sensorManager.registerListener(this,
                                           proximitySensor,
                                           SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (currentCall != null) {
            // Refreshes the shown call when the screen comes back.
            currentCall.refresh();
        }

        // Clears the dialog window background so only the layout's own shapes are drawn.
        Window window = multipleCallDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Near means the reading is below the sensor's maximum range. For a sensor with range 5, a
        // reading of 0 is near and 5 is far.
        boolean phoneIsNearby = sensorEvent.values[0] < sensorEvent.sensor.getMaximumRange();
        if ( callScreenLayout == null
            || powerManager == null
            || !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }
        // Created once on the first reading and then reused.
        if (proximityWakeLock == null) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
        }

        // The screen is only blanked while the layout shows an active or dialing call, so moving
        // near during ringing keeps it on. Moving away releases the lock in any state.
        if (phoneIsNearby
            && ((callScreenLayout.state == CallScreenLayout.layoutState.ACTIVE)
                || (callScreenLayout.state == CallScreenLayout.layoutState.DIALING))
            && !proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        } else if (!phoneIsNearby && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if( callHelper != null ) {
            callHelper.start();
        }
    }

    @Override
    public void onStop() {
        // When the activity is closing, pending animations are cancelled and marked completed.
        if (callScreenLayout != null && isFinishing()) {
            callScreenLayout.cancelAnimations();
            callScreenLayout.setAnimationState(
                CallScreenLayout.AnimationState.COMPLETED);
        }

        if( callHelper != null ) {
            // Stopped before super.onStop, mirroring the start in onStart.
            callHelper.stop();
        }
        super.onStop();
    }
}
