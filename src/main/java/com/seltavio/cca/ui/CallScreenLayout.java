package com.seltavio.cca.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.cca.core.GsmCall;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.CallActivity;

import unnamed.AudioRouteMonitor;
import unnamed.CallManager;
import unnamed.CallStateListener;

/**
 * The call screen that CallActivity drives: caller, state and duration, and the buttons for the
 * state the call is in. The keypad panel opens over the buttons and sends DTMF tones. It builds its
 * own child views, so the layout only has to name it.
 */
public class CallScreenLayout extends LinearLayout implements AudioRouteMonitor.AudioStateListener {

	/** What the screen shows. */
	public enum CallState {
		IDLE,
		INCOMING,
		DIALING,
		ACTIVE,
		DISCONNECTED
	}

	/** A SPAM call is one the number filter or the community marked as such. */
	public enum CallType {
		NORMAL,
		SPAM
	}

	public enum AnimationState {
		RUNNING,
		COMPLETED
	}

	/**
	 * The call screen's buttons. The call's state changes come through the same listener.
	 */
	public interface Listener extends CallStateListener {
		void answer();

		void hangUp();

		void onHoldClicked();

		/** Returns whether the microphone is muted now. */
		boolean toggleMute();

		void playDtmfTone(char key);

		void stopDtmfTone();

		void showSmsReplyDialog();

		/** isSpeaker: the speaker toggle was pressed; otherwise the route chooser is asked for. */
		void onAudioRouteClicked(boolean isSpeaker);
	}

	private static final String KEYS = "123456789*0#";

	public CallState callState = CallState.IDLE;
	public CallType callType = CallType.NORMAL;
	public AnimationState animationState = AnimationState.COMPLETED;

	private CallActivity activity;
	private Listener listener;
	private GsmCall call;

	private final TextView nameText;
	private final TextView numberText;
	private final TextView statusText;
	private final LinearLayout incomingButtons;
	private final LinearLayout callButtons;
	private final GridLayout keypadPanel;
	private final Button muteButton;
	private final Button speakerButton;
	private final Button holdButton;
	private final Button reportButton;
	private final Button hangUpButton;

	public CallScreenLayout(Context context) {
		this(context, null);
	}

	public CallScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		nameText = addText(24);
		numberText = addText(18);
		statusText = addText(16);

		keypadPanel = new GridLayout(context);
		keypadPanel.setColumnCount(3);
		for (int i = 0; i < KEYS.length(); i++) {
			keypadPanel.addView(createKey(KEYS.charAt(i)));
		}
		keypadPanel.setVisibility(GONE);
		addView(keypadPanel);

		callButtons = addRow();
		muteButton = addButton(callButtons, R.string.call_screen_mute, v -> v.setSelected(listener != null && listener.toggleMute()));
		addButton(callButtons, R.string.call_screen_keypad, v -> {
			if (isPanelOpen()) closePanel();
			else keypadPanel.setVisibility(VISIBLE);
		});
		speakerButton = addButton(callButtons, R.string.call_screen_speaker, v -> {
			if (listener != null) listener.onAudioRouteClicked(true);
		});
		speakerButton.setOnLongClickListener(v -> {
			if (listener != null) listener.onAudioRouteClicked(false);
			return true;
		});
		holdButton = addButton(callButtons, R.string.call_screen_hold, v -> {
			if (listener != null) listener.onHoldClicked();
		});

		incomingButtons = addRow();
		addButton(incomingButtons, R.string.call_screen_answer, v -> {
			if (listener != null) listener.answer();
		});
		addButton(incomingButtons, R.string.call_screen_sms, v -> {
			if (listener != null) listener.showSmsReplyDialog();
		});
		addButton(incomingButtons, R.string.call_screen_decline, v -> {
			if (listener != null) listener.hangUp();
		});

		LinearLayout bottom = addRow();
		reportButton = addButton(bottom, R.string.call_screen_report, v -> reportCall());
		hangUpButton = addButton(bottom, R.string.call_screen_hang_up, v -> {
			if (listener != null) listener.hangUp();
		});
		onAudioStateChanged(AudioRouteMonitor.getInstance().getCallAudioState());
		reset();
	}

	private TextView addText(int sizeSp) {
		TextView view = new TextView(getContext());
		view.setTextSize(sizeSp);
		view.setGravity(Gravity.CENTER);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private Button addButton(LinearLayout row, int labelRes, OnClickListener onClick) {
		Button button = new Button(getContext());
		button.setText(labelRes);
		button.setOnClickListener(onClick);
		row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	/** A keypad key sounds its tone for as long as it is held down. */
	@SuppressLint("ClickableViewAccessibility")
	private Button createKey(final char key) {
		Button button = new Button(getContext());
		button.setText(String.valueOf(key));
		button.setOnTouchListener((v, event) -> {
			if (listener == null) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				listener.playDtmfTone(key);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				listener.stopDtmfTone();
			}
			return false;
		});
		return button;
	}

	public void setActivity(CallActivity activity) {
		this.activity = activity;
	}

	public void setCallScreenLayoutListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isPanelOpen() {
		return keypadPanel.getVisibility() == VISIBLE;
	}

	public void closePanel() {
		keypadPanel.setVisibility(GONE);
	}

	/** Clears the screen of the last call. */
	public void reset() {
		call = null;
		callState = CallState.IDLE;
		callType = CallType.NORMAL;
		nameText.setText("");
		numberText.setText("");
		statusText.setText("");
		closePanel();
		incomingButtons.setVisibility(GONE);
		callButtons.setVisibility(GONE);
		reportButton.setVisibility(GONE);
		hangUpButton.setVisibility(GONE);
	}

	private void bindCaller(GsmCall call) {
		if (this.call != call)
			reportButton.setEnabled(true);
		this.call = call;
		PhoneNumberFilter.Resolution result = call.filterResult;
		boolean spam = (result != null && result.reason == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST)
				|| (call.callerInfo != null && call.callerInfo.reportCount > 0);
		callType = spam ? CallType.SPAM : CallType.NORMAL;
		String number = call.number == null ? "" : call.number.getFormatted();
		nameText.setText(TextUtils.isEmpty(call.name) ? number : call.name);
		numberText.setText(TextUtils.isEmpty(call.name) ? "" : number);
		reportButton.setVisibility(spam ? VISIBLE : GONE);
	}

	/** Readies the incoming view: the keypad and the in-call buttons go. */
	public void prepareIncomingCall() {
		closePanel();
		callButtons.setVisibility(GONE);
		hangUpButton.setVisibility(GONE);
	}

	public void showIncomingCall(GsmCall call) {
		bindCaller(call);
		callState = CallState.INCOMING;
		statusText.setText(R.string.notification_incoming_call);
		incomingButtons.setVisibility(VISIBLE);
		callButtons.setVisibility(GONE);
		hangUpButton.setVisibility(GONE);
	}

	public void showOutgoingCall(GsmCall call) {
		bindCaller(call);
		callState = CallState.DIALING;
		statusText.setText(R.string.notification_dialing);
		incomingButtons.setVisibility(GONE);
		callButtons.setVisibility(VISIBLE);
		holdButton.setEnabled(false);
		hangUpButton.setVisibility(VISIBLE);
	}

	/** An active call shows its running duration; a held one says so instead. */
	public void showActiveCall(final GsmCall call) {
		bindCaller(call);
		callState = CallState.ACTIVE;
		incomingButtons.setVisibility(GONE);
		callButtons.setVisibility(VISIBLE);
		holdButton.setEnabled(true);
		holdButton.setSelected(call.state == GsmCall.State.HOLDING);
		hangUpButton.setVisibility(VISIBLE);
		if (call.state == GsmCall.State.HOLDING) {
			statusText.setText(R.string.notification_on_hold);
		} else {
			CallManager.getInstance().startCallTimer(call, elapsed -> {
				if (this.call == call && call.state == GsmCall.State.ACTIVE) {
					statusText.setText(DateUtils.formatElapsedTime(elapsed / 1000));
				}
			});
		}
	}

	/** Busy and rejected calls are told apart; any other cause reads as a plain end. */
	public void showDisconnected(int cause) {
		callState = CallState.DISCONNECTED;
		closePanel();
		incomingButtons.setVisibility(GONE);
		callButtons.setVisibility(GONE);
		reportButton.setVisibility(GONE);
		hangUpButton.setVisibility(VISIBLE);
		switch (cause) {
			case DisconnectCause.BUSY:
				statusText.setText(R.string.call_screen_busy);
				break;
			case DisconnectCause.REJECTED:
				statusText.setText(R.string.call_screen_rejected);
				break;
			default:
				statusText.setText(R.string.call_screen_call_ended);
				break;
		}
	}

	/** Reports the spam caller in the background; the activity hangs up once the report is done. */
	private void reportCall() {
		if (activity != null && call != null && call.number != null) {
			reportButton.setEnabled(false);
			activity.reportCallInBackground(call.number, null, null, null);
		}
	}

	public void setAnimationState(AnimationState state) {
		animationState = state;
	}

	public void stopAnimations() {
		clearAnimation();
		animationState = AnimationState.COMPLETED;
	}

	/** Drops the references to the activity and listener when the activity goes. */
	public void release() {
		listener = null;
		activity = null;
	}

	@Override
	public void onAudioStateChanged(CallAudioState audioState) {
		speakerButton.setSelected(audioState.getRoute() == CallAudioState.ROUTE_SPEAKER);
		muteButton.setSelected(audioState.isMuted());
	}
}
