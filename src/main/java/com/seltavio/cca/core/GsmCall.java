package com.seltavio.cca.core;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.text.TextUtils;

import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import unnamed.AppContext;
import unnamed.CallerInfo;
import unnamed.ContactInfo;

/**
 * The app's view of one call that the in-call service holds: its number, state and the caller
 * data found for it. refresh() reads the telecom call again.
 */
public class GsmCall {

	public enum State {
		UNKNOWN,
		DIALING,
		CONNECTING,
		RINGING,
		ACTIVE,
		HOLDING,
		DISCONNECTED,
		SELECTING_ACCOUNT
	}

	private static int lastId = 0;

	/** The number as the telecom call gave it, so the contact is looked up again only when it changes. */
	private String handleNumber;

	public final Call call;
	public final String id;
	/** True for a call that first showed as ringing. */
	public final boolean incoming;
	public TelephoneNumber number;
	public State state = State.UNKNOWN;
	/** The caller's name (contact, then network display name); null when none is known. */
	public String name;
	public ContactInfo contact;
	public CallerInfo callerInfo;
	/** What the number filter said about an incoming call. */
	public PhoneNumberFilter.Resolution filterResult;
	/** When the call was connected, or created while it is not yet. */
	public long startTime = System.currentTimeMillis();
	/** The call has been connected. */
	public boolean answered;
	/** The number filter blocked the call. */
	public boolean blocked;
	/** A DisconnectCause code once the call has ended. */
	public int disconnectCause = DisconnectCause.UNKNOWN;

	public GsmCall(Call call) {
		this.call = call;
		synchronized (GsmCall.class) {
			this.id = String.valueOf(++lastId);
		}
		refresh();
		this.incoming = state == State.RINGING;
	}

	public static State toState(int telecomState) {
		switch (telecomState) {
			case Call.STATE_DIALING:
				return State.DIALING;
			case Call.STATE_NEW:
			case Call.STATE_CONNECTING:
				return State.CONNECTING;
			case Call.STATE_RINGING:
				return State.RINGING;
			case Call.STATE_ACTIVE:
				return State.ACTIVE;
			case Call.STATE_HOLDING:
				return State.HOLDING;
			case Call.STATE_DISCONNECTING:
			case Call.STATE_DISCONNECTED:
				return State.DISCONNECTED;
			case Call.STATE_SELECT_PHONE_ACCOUNT:
				return State.SELECTING_ACCOUNT;
			default:
				return State.UNKNOWN;
		}
	}

	/**
	 * Reads state, number, name and timing from the telecom call. The contact is looked up again
	 * only when the number changed.
	 */
	@SuppressWarnings("deprecation")
	public void refresh() {
		state = toState(call.getState());
		if (state == State.ACTIVE || state == State.HOLDING) {
			answered = true;
		}
		Call.Details details = call.getDetails();
		if (details == null) {
			return;
		}
		Uri handle = details.getHandle();
		String raw = handle == null ? "" : handle.getSchemeSpecificPart();
		if (number == null || !TextUtils.equals(raw, handleNumber)) {
			handleNumber = raw;
			number = AppContext.numberParser.parse(raw);
			contact = null;
			try {
				ContactInfo[] found = ContactInfo.findByNumber(number);
				if (found != null && found.length > 0) {
					contact = found[0];
				}
			} catch (SecurityException e) {
				// Without the contacts permission the caller stays unnamed
			}
		}
		if (contact != null && !TextUtils.isEmpty(contact.name)) {
			name = contact.name;
		} else if (!TextUtils.isEmpty(details.getCallerDisplayName())) {
			name = details.getCallerDisplayName();
		} else if (callerInfo != null && !TextUtils.isEmpty(callerInfo.name)) {
			name = callerInfo.name;
		} else {
			name = null;
		}
		if (details.getConnectTimeMillis() > 0) {
			startTime = details.getConnectTimeMillis();
		}
		if (details.getDisconnectCause() != null) {
			disconnectCause = details.getDisconnectCause().getCode();
		}
	}

	/** This call as the app's screened call, handed to the block and caller-ID code. */
	public com.seltavio.cca.core.call.Call toCall() {
		return new com.seltavio.cca.core.call.Call(id, number == null ? "" : number.toString(), incoming);
	}
}
