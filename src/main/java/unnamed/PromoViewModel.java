package unnamed;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Redeems a promo code with the server. redeemResult turns true when the code was accepted; a
 * refused code posts the server's reason as the error (and false).
 */
public class PromoViewModel extends BaseViewModel implements RedeemTask.RedeemCallback {

	public final MutableLiveData<Boolean> redeemResult = new MutableLiveData<>();

	// One request at a time, in the order they were made.
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public PromoViewModel(Application application) {
		super(application);
	}

	public void redeem(String code) {
		loading.setValue(true);
		new RedeemTask(this, executor).redeem(code);
	}

	@Override
	public void onSuccess() {
		redeemResult.postValue(true);
		notifyDataChanged();
	}

	@Override
	public void onError(String error) {
		redeemResult.postValue(false);
		postError(new Throwable(error));
	}

	@Override
	public void dispose() {
		executor.shutdownNow();
		super.dispose();
	}
}
