package unnamed;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Base of the screens' view models: a loading flag and the last error, observed by BaseActivity,
 * BaseCCAFragmentActivity and ui.base.BaseFragment.
 */
public class BaseViewModel extends AndroidViewModel {

	protected final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
	protected final MutableLiveData<Throwable> error = new MutableLiveData<>();

	public BaseViewModel(@NonNull Application application) {
		super(application);
	}

	public LiveData<Boolean> getLoading() {
		return loading;
	}

	public LiveData<Throwable> getError() {
		return error;
	}

	/**
	 * May be called from any thread; the observers get the error on the main thread.
	 */
	public void postError(Throwable e) {
		loading.postValue(false);
		error.postValue(e);
	}

	/**
	 * Called by the screens once the error has been shown.
	 */
	public void reportError(Throwable e) {
		LogHelper.logErrorWithTrace(this, "Error shown to the user", e);
	}

	public void clearError() {
		error.setValue(null);
	}

	/**
	 * New data has been posted: the loading state ends.
	 */
	public void notifyDataChanged() {
		loading.postValue(false);
	}

	/**
	 * Releases what the view model holds; runs when it is cleared.
	 */
	public void dispose() {
		loading.postValue(false);
	}

	@Override
	protected void onCleared() {
		dispose();
		super.onCleared();
	}
}
