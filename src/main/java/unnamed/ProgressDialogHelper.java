package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.StringRes;

import com.zentatix.android.everycallcontrol.R;

import java.lang.ref.WeakReference;

/**
 * One modal progress overlay for the whole app. Activities attach themselves on resume; a progress
 * shown while no activity is attached, or while another one takes over, opens on the activity
 * attached next, until hide() is called.
 */
public final class ProgressDialogHelper {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static WeakReference<Activity> host = new WeakReference<>(null);
	private static ProgressDialog dialog;
	@StringRes
	private static int shownMessage;

	private ProgressDialogHelper() {
	}

	public static void attach(Activity activity) {
		runOnMain(() -> {
			if (host.get() == activity) {
				return;
			}
			closeDialog();
			host = new WeakReference<>(activity);
			if (shownMessage != 0) {
				openDialog();
			}
		});
	}

	public static void show() {
		show(R.string.loading);
	}

	public static void show(@StringRes int messageRes) {
		runOnMain(() -> {
			shownMessage = messageRes;
			closeDialog();
			openDialog();
		});
	}

	public static void hide() {
		runOnMain(() -> {
			shownMessage = 0;
			closeDialog();
		});
	}

	private static void openDialog() {
		Activity activity = host.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(shownMessage));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	private static void closeDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					// The window of a destroyed activity is already gone.
				}
			}
			dialog = null;
		}
	}

	private static void runOnMain(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			mainHandler.post(action);
		}
	}
}
