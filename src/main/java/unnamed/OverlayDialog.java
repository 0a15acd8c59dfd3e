package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.seltavio.cca.core.CCAService;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;

/**
 * A promo shown over the screen, also over other apps when it comes from the background (the
 * overlay permission is needed then). Subclasses give the layout and the origin key: the layout's
 * promo_buy_btn opens the store at the purchases with that key, promo_close_btn closes it.
 */
public abstract class OverlayDialog extends Dialog {

	/** The inflated layout; null when it could not be inflated. */
	protected View dialogView;

	public OverlayDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!(context instanceof Activity) && getWindow() != null) {
			getWindow().setType(DialogUtils.getWindowType());
		}
		try {
			dialogView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
		} catch (InflateException e) {
			LogHelper.logErrorWithTrace(this, "Cannot inflate the promo", e);
			return;
		}
		setContentView(dialogView);
		View buy = dialogView.findViewById(R.id.promo_buy_btn);
		if (buy != null) {
			buy.setOnClickListener(v -> openStore());
		}
		View close = dialogView.findViewById(R.id.promo_close_btn);
		if (close != null) {
			close.setOnClickListener(v -> dismiss());
		}
	}

	protected abstract int getLayoutId();

	/** The origin key the store is opened with. */
	protected abstract String getPromoKey();

	private void openStore() {
		Context context = getContext();
		Intent intent = new Intent(context, MainActivity.class);
		intent.addCategory(CCAService.CATEGORY_PURCHASES);
		intent.putExtra(CCAService.EXTRA_ORIGIN, getPromoKey());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		dismiss();
	}
}
