package unnamed;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State of the activity tab shared by the tab host and its two pages (scoped to the activity):
 * connection, refresh and load requests and results, and when the feed was last brought up to date.
 */
public class RecentActivityViewModel extends ViewModel {

	public final MutableLiveData<Boolean> connectionState = new MutableLiveData<>();
	public final MutableLiveData<Boolean> refreshing = new MutableLiveData<>();
	public final MutableLiveData<Boolean> reportsRequested = new MutableLiveData<>();
	public final MutableLiveData<Boolean> statsRequested = new MutableLiveData<>();
	public final MutableLiveData<Boolean> statsLoaded = new MutableLiveData<>();
	public final MutableLiveData<Boolean> callLogChanged = new MutableLiveData<>();

	/**
	 * Time (ms) of the last finished load; 0 until the first.
	 */
	public long lastUpdated = 0;
}
