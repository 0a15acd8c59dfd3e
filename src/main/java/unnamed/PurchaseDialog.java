package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

/**
 * The premium dialog: to a user who has not bought premium it offers the upgrade, which opens the
 * subscription plans; to a user who has, it confirms the premium protection.
 */
public class PurchaseDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
			return builder.setTitle(R.string.subscription_new_premium_plan_title)
					.setMessage(R.string.promo_new_premium_description)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return builder.setTitle(R.string.purchase)
				.setMessage(R.string.status_need_to_upgrade_msg)
				.setPositiveButton(R.string.upgrade_btn, (dialog, which) -> openPlans())
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/** The app's own link to the subscription plans, which the main screen opens. */
	private void openPlans() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("callcontrol://purchases"));
		intent.setPackage(requireContext().getPackageName());
		startActivity(intent);
	}
}
