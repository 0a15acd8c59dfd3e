package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zentatix.android.everycallcontrol.R;

/**
 * Explains what turning the app's own call screen on or off takes (default dialer, call screening
 * role, pick up and hang up) and offers the one action that does it. The dismiss listener runs
 * however the dialog closes, so the caller can show the settings as they now are.
 */
public class CustomCallScreenDialog extends Dialog {

	public enum DialogType {
		CCS_ENABLE(R.string.ccs_enable_message, R.string.ccs_enable_action),
		CCS_ENABLE_OLD(R.string.ccs_enable_old_message, R.string.ccs_enable_old_action),
		CCS_DISABLE(R.string.ccs_disable_message, R.string.ccs_disable_action),
		CCS_DISABLE_DISCONNECT_OLD(R.string.ccs_disable_disconnect_message, R.string.ccs_disable_disconnect_action),
		CCS_DISABLE_SPAM_ROLE_ACTIVE(R.string.ccs_disable_spam_active_message, R.string.ccs_disable_action),
		CCS_DISABLE_SPAM_ROLE_INACTIVE(R.string.ccs_disable_spam_inactive_message, R.string.ccs_spam_role_action);

		@StringRes
		final int messageRes;
		@StringRes
		final int actionRes;

		DialogType(@StringRes int messageRes, @StringRes int actionRes) {
			this.messageRes = messageRes;
			this.actionRes = actionRes;
		}
	}

	public CustomCallScreenDialog(Activity activity, DialogType type, DialogInterface.OnDismissListener onDismiss, View.OnClickListener onAction) {
		super(activity);
		int pad = DialogUtils.dpToPx(16);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(activity);
		message.setText(type.messageRes);
		content.addView(message);
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setGravity(Gravity.END);
		Button cancel = new Button(activity, null, android.R.attr.borderlessButtonStyle);
		cancel.setText(R.string.cancel_btn);
		cancel.setOnClickListener(v -> dismiss());
		buttons.addView(cancel);
		Button action = new Button(activity, null, android.R.attr.borderlessButtonStyle);
		action.setText(type.actionRes);
		action.setOnClickListener(v -> {
			onAction.onClick(v);
			dismiss();
		});
		buttons.addView(action);
		content.addView(buttons);
		setContentView(content);
		setOnDismissListener(onDismiss);
	}
}
