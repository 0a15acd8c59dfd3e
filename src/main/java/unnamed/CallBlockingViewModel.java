package unnamed;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.seltavio.cca.core.configuration.Constants;
import com.zentatix.android.everycallcontrol.R;

/**
 * Block modes of the call blocking modes screen. A checked radio button stores its mode at once
 * (the screen's warnings read the stored mode); commit shows the stored modes again, after a
 * warning may have changed them or when the screen comes back.
 */
public class CallBlockingViewModel extends BaseViewModel {

	public final MutableLiveData<Constants.BlockMode> primaryMode = new MutableLiveData<>();
	public final MutableLiveData<Constants.BlockMode> secondaryMode = new MutableLiveData<>();
	public final MutableLiveData<Constants.BlockingPriority> blockListType = new MutableLiveData<>();

	public CallBlockingViewModel(Application application) {
		super(application);
		commitPrimaryMode();
		commitSecondaryMode();
		blockListType.setValue(Constants.BlockingPriority.getCurrent());
	}

	public void commitPrimaryMode() {
		primaryMode.setValue(Constants.BlockMode.getPrimary());
	}

	public void commitSecondaryMode() {
		secondaryMode.setValue(Constants.BlockMode.getSecondLine());
	}

	/**
	 * Stores the primary mode of the checked button; -1 (no button checked) keeps the stored one.
	 */
	public void onPrimaryChecked(int viewId) {
		for (ModeViewId mode : ModeViewId.values()) {
			if (mode.getViewId() == viewId) {
				Constants.BlockMode.setPrimary(Constants.BlockMode.valueOf(mode.name()));
				return;
			}
		}
	}

	/**
	 * Stores the second-line mode of the checked button; -1 (no button checked) keeps the stored
	 * one.
	 */
	public void onSecondaryChecked(int viewId) {
		if (viewId == R.id.rbIgnoreSec)
			Constants.BlockMode.setSecondLine(Constants.BlockMode.IGNORE);
		else if (viewId == R.id.rbVoiceMailSec)
			Constants.BlockMode.setSecondLine(Constants.BlockMode.VOICE_MAIL);
	}
}
