package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

/**
 * Asks the user to let the app run in the background (no battery optimisation, no hibernation):
 * "Don't ask again" or "Allow". Either choice closes the dialog after its action.
 */
public class ChoiceDialog extends Dialog {

	public ChoiceDialog(Context context, int themeRes, View.OnClickListener onDismissChoice, View.OnClickListener onAllowChoice) {
		super(context, themeRes);
		int pad = DialogUtils.dpToPx(16);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(context);
		message.setText(R.string.background_access_message);
		content.addView(message);
		content.addView(choice(context, R.string.background_access_never, onDismissChoice));
		content.addView(choice(context, R.string.background_access_allow, onAllowChoice));
		setContentView(content);
	}

	private Button choice(Context context, int labelRes, View.OnClickListener action) {
		Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
		button.setText(labelRes);
		button.setOnClickListener(v -> {
			action.onClick(v);
			dismiss();
		});
		return button;
	}
}
