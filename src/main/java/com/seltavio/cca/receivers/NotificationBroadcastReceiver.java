package com.seltavio.cca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;

import com.seltavio.cca.core.GsmCall;
import com.zentatix.android.everycallcontrol.ui.activities.CallActivity;

import unnamed.CallManager;

/**
 * Carries out the buttons of the in-call notification that StatusBarNotifier posts.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL";
	public static final String ACTION_DECLINE_INCOMING_CALL = "com.android.incallui.ACTION_DECLINE_INCOMING_CALL";
	public static final String ACTION_HANG_UP_ONGOING_CALL = "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL";
	public static final String ACTION_TURN_ON_SPEAKER = "com.android.incallui.ACTION_TURN_ON_SPEAKER";
	public static final String ACTION_TURN_OFF_SPEAKER = "com.android.incallui.ACTION_TURN_OFF_SPEAKER";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		CallManager callManager = CallManager.getInstance();
		switch (action) {
			case ACTION_ANSWER_VOICE_INCOMING_CALL: {
				Call ringing = findRinging(callManager);
				if (ringing != null) {
					callManager.answer(ringing);
					context.startActivity(CallActivity.createIntent(context, false));
				}
				break;
			}
			case ACTION_DECLINE_INCOMING_CALL: {
				Call ringing = findRinging(callManager);
				if (ringing != null) {
					callManager.reject(ringing);
				}
				break;
			}
			case ACTION_HANG_UP_ONGOING_CALL: {
				Call active = callManager.getActiveCallId();
				if (active != null) {
					callManager.disconnect(active);
				}
				break;
			}
			case ACTION_TURN_ON_SPEAKER:
				callManager.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
				break;
			case ACTION_TURN_OFF_SPEAKER:
				callManager.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
				break;
			default:
				break;
		}
	}

	private static Call findRinging(CallManager callManager) {
		Call current = callManager.getCurrentCall();
		GsmCall gsmCall = current == null ? null : callManager.calls.get(current);
		return gsmCall != null && gsmCall.state == GsmCall.State.RINGING ? current : null;
	}
}
