package com.seltavio.cca.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;
import com.zentatix.android.everycallcontrol.ui.activities.CallActivity;

import unnamed.AppContext;
import unnamed.AudioRouteMonitor;
import unnamed.BlockedNameEntry;
import unnamed.CallActions;
import unnamed.CallLogEntry;
import unnamed.CallManager;
import unnamed.CallerIdPresenter;
import unnamed.CallerInfo;
import unnamed.ContactInfo;
import unnamed.LogHelper;
import unnamed.NumberRegistry;

/**
 * The in-call service the phone binds while the app is its dialer. Every call goes to CallManager
 * and opens the call screen, except an incoming call the number filter blocks: that one is carried
 * out by its block mode, logged and notified, and never shown. screen() does the same for calls
 * that a compatibility mode learns of from the phone state.
 */
public class CallService extends InCallService {

	/** Marks the intents that open the call screen (CallActivity.createIntent). */
	public static final String CALL_CATEGORY = "com.seltavio.cca.category.CALL";

	private static Call screenedCall;
	private static boolean screenedCallBlocked;

	@Override
	public void onCreate() {
		super.onCreate();
		CallManager.getInstance().setService(this);
	}

	@Override
	public void onDestroy() {
		CallManager.getInstance().setService(null);
		super.onDestroy();
	}

	@Override
	public void onCallAdded(android.telecom.Call call) {
		super.onCallAdded(call);
		CallManager manager = CallManager.getInstance();
		GsmCall gsmCall = new GsmCall(call);
		if (!gsmCall.incoming) {
			Analytics.logEvent(this, Analytics.Event.NUMBER_DIALED);
		}
		if (gsmCall.state == GsmCall.State.RINGING
				&& screen(this, gsmCall.toCall(), gsmCall, !manager.calls.isEmpty()) != null) {
			return;
		}
		manager.addCall(gsmCall, false);
		startActivity(CallActivity.createIntent(this, false));
	}

	@Override
	public void onCallRemoved(android.telecom.Call call) {
		super.onCallRemoved(call);
		GsmCall gsmCall = CallManager.getInstance().removeCall(call);
		if (gsmCall != null) {
			callEnded(this, gsmCall.toCall(), gsmCall.answered, gsmCall.blocked, (System.currentTimeMillis() - gsmCall.startTime) / 1000);
		}
	}

	@Override
	public void onCallAudioStateChanged(CallAudioState audioState) {
		super.onCallAudioStateChanged(audioState);
		AudioRouteMonitor.getInstance().setCallAudioState(audioState);
	}

	/**
	 * Puts an incoming call through the number filter. While call control is on, a blocked call is
	 * carried out by the mode of its rule (the line's mode for DEFAULT; the second line's mode when
	 * another call goes on), logged and handed to CCAService for the notification and the
	 * missed-call card. A caller name on the blocked names blocks a call that no rule decides.
	 * Other calls that the phone's own dialer shows (gsmCall null) get the caller ID; those of the
	 * call screen are looked up. Returns the block mode carried out, null for a call that goes
	 * through.
	 */
	public static Constants.BlockMode screen(Context context, Call call, GsmCall gsmCall, boolean secondLine) {
		TelephoneNumber number = call.getNumber();
		PhoneNumberFilter.Resolution result = PhoneNumberFilter.resolve(number, Constants.ContentType.CALL);
		if (result.reason == PhoneNumberFilter.Reason.NONE && gsmCall != null && BlockedNameEntry.isBlocked(gsmCall.name)) {
			result = new PhoneNumberFilter.Resolution(false, PhoneNumberFilter.Reason.BLACK_LIST_MASK);
		}
		screenedCall = call;
		screenedCallBlocked = false;
		AppContext.CallControl.setScreenedCall(call);
		if (gsmCall != null) {
			gsmCall.filterResult = result;
		}
		if (!Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean() || !result.isBlocked()
				|| NumberRegistry.isAllowed(number)) {
			Analytics.logEvent(context, Analytics.Event.INCOMING_CALL);
			if (gsmCall == null) {
				showCallerId(context, number, result);
			} else {
				lookUpCaller(gsmCall);
			}
			return null;
		}

		Constants.BlockMode mode = result.blockMode == null ? Constants.BlockMode.DEFAULT : result.blockMode;
		if (secondLine && mode == Constants.BlockMode.DEFAULT) {
			mode = Constants.BlockMode.getSecondLine();
		}
		if (gsmCall != null) {
			CallManager.getInstance().addCall(gsmCall, true);
		}
		mode = CallActions.getInstance().block(call, mode);
		screenedCallBlocked = true;

		CallLogEntry entry = new CallLogEntry();
		entry.number = number;
		entry.date = call.timestamp;
		entry.type = CallLog.Calls.BLOCKED_TYPE;
		entry.contentTypes = java.util.EnumSet.of(Constants.ContentType.CALL);
		entry.blocked = true;
		entry.reason = result.reason;
		entry.reasonId = result.categoryId;
		withContact(entry).save();
		Preferences.addNewItem(Constants.ContentType.CALL, true);
		Analytics.logEvent(context, Analytics.Event.BLOCKED_CALL, result.reason, null);

		Intent intent = new Intent(context, CCAService.class);
		intent.addCategory(CCAService.CATEGORY_BLOCKED);
		intent.putExtra(CCAService.EXTRA_NUMBER, call.number);
		intent.putExtra(CCAService.EXTRA_LABEL, result.reason.ordinal());
		if (result.categoryId != null) {
			intent.putExtra(CCAService.EXTRA_CATEGORY_ID, result.categoryId.intValue());
		}
		intent.putExtra(CCAService.EXTRA_TIMESTAMP, call.timestamp);
		AppContext.startService(context, intent);
		return mode;
	}

	private static void showCallerId(Context context, TelephoneNumber number, PhoneNumberFilter.Resolution result) {
		boolean dnd = result.reason == PhoneNumberFilter.Reason.DND;
		int complaints = result.reason == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST ? 1 : 0;
		CallerIdPresenter.show(context, number, context.getString(result.reason.getTitleRes()), dnd, null, complaints, false);
	}

	/**
	 * Looks the caller up on the server; what is found goes to the call, whose screen and
	 * notification then show the name and the reports.
	 */
	private static void lookUpCaller(GsmCall gsmCall) {
		if (gsmCall.number == null || !gsmCall.number.isKnown()) {
			return;
		}
		new Thread(() -> {
			LookupPackage lookup = new LookupPackage();
			lookup.addNumber(gsmCall.number, false);
			lookup.cacheEnabled = false;
			try {
				LookupPackage.Result found = Protocol.send(lookup).results.get(gsmCall.number.toString());
				if (found != null) {
					new Handler(Looper.getMainLooper()).post(() -> {
						gsmCall.callerInfo = new CallerInfo(found);
						CallManager.getInstance().update(gsmCall.call);
					});
				}
			} catch (Protocol.APIException e) {
				LogHelper.logWarning(CallService.class, "Caller lookup failed", e);
			}
		}).start();
	}

	/**
	 * A call that screen() looked at has ended, duration seconds after it was answered (or placed). An incoming
	 * call that was neither answered nor blocked is a missed call. Calls that were not blocked are
	 * logged here with their type and duration (none for a missed call).
	 */
	public static void onCallEnded(Context context, Call call, boolean answered, long duration) {
		boolean blocked = screenedCallBlocked && screenedCall != null && screenedCall.number.equals(call.number);
		callEnded(context, call, answered, blocked, duration);
	}

	/** The contact that has the number gives the logged call or message its name, id and phone type. */
	public static CallLogEntry withContact(CallLogEntry entry) {
		try {
			ContactInfo[] found = ContactInfo.findByNumber(entry.number);
			if (found.length > 0) {
				entry.contactId = found[0].id;
				entry.name = found[0].name;
				for (ContactInfo.ContactDetail phone : found[0].phones) {
					if (entry.number.equals(phone.getPhoneNumber())) entry.phoneType = phone.type;
				}
			}
		} catch (SecurityException e) {
			// Without the contacts permission the call is logged under its number
		}
		return entry;
	}

	private static void callEnded(Context context, Call call, boolean answered, boolean blocked, long duration) {
		screenedCall = null;
		screenedCallBlocked = false;
		AppContext.CallControl.setScreenedCall(null);
		CallerIdPresenter.dismiss();
		if (blocked) {
			return;
		}
		CallLogEntry entry = new CallLogEntry();
		entry.number = call.getNumber();
		entry.date = call.timestamp;
		entry.type = !call.incoming ? CallLog.Calls.OUTGOING_TYPE : answered ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE;
		entry.duration = entry.type == CallLog.Calls.MISSED_TYPE ? 0 : duration;
		withContact(entry).save();
		if (entry.type != CallLog.Calls.MISSED_TYPE) {
			return;
		}
		Preferences.addNewItem(Constants.ContentType.CALL, false);
		Intent intent = new Intent(context, CCAService.class);
		intent.addCategory(CCAService.CATEGORY_MISSED);
		intent.putExtra(CCAService.EXTRA_NUMBER, call.number);
		intent.putExtra(CCAService.EXTRA_TIMESTAMP, call.timestamp);
		AppContext.startService(context, intent);
	}
}
