package unnamed;

import com.zentatix.android.everycallcontrol.R;

/**
 * Radio button of each primary block mode on the call blocking modes screen.
 */
public enum ModeViewId {
	PICKUP_HANGUP(R.id.rbPickupHangup),
	VOICE_MAIL(R.id.rbVoiceMail),
	IGNORE(R.id.rbIgnore);

	private final int viewId;

	ModeViewId(int viewId) {
		this.viewId = viewId;
	}

	public int getViewId() {
		return viewId;
	}
}
