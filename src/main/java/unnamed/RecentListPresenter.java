package unnamed;

import android.app.Application;

/**
 * View model of the recent list beside the lookup; the list itself is loaded by the screen's
 * adapter, so this one carries only the loading and error state of BaseViewModel.
 */
public class RecentListPresenter extends BaseViewModel {

	public RecentListPresenter(Application application) {
		super(application);
	}
}
