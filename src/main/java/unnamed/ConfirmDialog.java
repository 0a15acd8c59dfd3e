package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

/**
 * Tells the user that the new theme shows once the app is started again; OK closes it.
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context) {
		super(context);
		int pad = DialogUtils.dpToPx(16);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(context);
		message.setText(R.string.theme_restart_message);
		content.addView(message);
		Button ok = new Button(context, null, android.R.attr.borderlessButtonStyle);
		ok.setText(R.string.ok_btn);
		ok.setOnClickListener(v -> dismiss());
		content.addView(ok);
		setContentView(content);
	}
}
