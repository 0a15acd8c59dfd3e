package unnamed;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.RecentCallInfoFragment;

/**
 * Shared by the call log pages of the recents screen (scoped to the activity): tells them to reload
 * and opens the details of a call.
 */
public class CallLogViewModel extends ViewModel {

	public final MutableLiveData<Boolean> callsChanged = new MutableLiveData<>();

	/**
	 * Asks every page that observes callsChanged to load its calls again.
	 */
	public void refresh() {
		callsChanged.setValue(true);
	}

	/**
	 * Opens the details screen of the call log entry with the given id.
	 */
	public void openCallDetails(MainActivity activity, long callId) {
		Bundle args = new Bundle();
		args.putInt(RecentCallInfoFragment.extraType, RecentCallInfoFragment.ViewMode.CALL_LOG.ordinal());
		args.putLong(RecentCallInfoFragment.extraId, callId);
		activity.showFragment(activity, RecentCallInfoFragment.class, args);
	}
}
