package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.zentatix.android.everycallcontrol.R;

/**
 * Adds a rule from the main screen's "+" sheet: the user types a number, a leading part, a pattern
 * with * and ? or an area code (by the action type) and puts it on the blocked or the allowed
 * list.
 */
public class ActionPopup extends PopupWindow {

	private final Activity activity;
	private final View anchor;
	private final ActionType type;
	private final EditText input;

	public ActionPopup(Activity activity, View anchor, ActionType type) {
		super(activity);
		this.activity = activity;
		this.anchor = anchor;
		this.type = type;
		int pad = DialogUtils.dpToPx(16);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		content.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(activity);
		title.setText(type.mask.label());
		content.addView(title);
		input = new EditText(activity);
		input.setInputType(type == ActionType.WILD_CARD ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
		content.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setGravity(Gravity.END);
		buttons.addView(button(R.string.action_add_to_blocked, v -> addRule(Constants.PermissionType.BLACK_LIST)));
		buttons.addView(button(R.string.action_add_to_allowed, v -> addRule(Constants.PermissionType.WHITE_LIST)));
		content.addView(buttons);
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
		setInputMethodMode(INPUT_METHOD_NEEDED);
	}

	private Button button(int labelRes, View.OnClickListener listener) {
		Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
		button.setText(labelRes);
		button.setOnClickListener(listener);
		return button;
	}

	public void show() {
		showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
		input.requestFocus();
	}

	private void addRule(Constants.PermissionType list) {
		String origin = list == Constants.PermissionType.BLACK_LIST ? "BLOCKED_LIST_FULL" : "ALLOWED_LIST_FULL";
		boolean fits = list == Constants.PermissionType.BLACK_LIST
				? DialogUtils.checkBlockedLimit(activity, origin) : DialogUtils.checkAllowedLimit(activity, origin);
		if (!fits) {
			dismiss();
			return;
		}
		BlacklistEntry2 rule = buildRule(input.getText().toString().trim());
		if (rule != null) {
			rule.listType = list;
		}
		if (rule == null || !rule.isValid()) {
			Toast.makeText(activity, R.string.rule_invalid_number, Toast.LENGTH_LONG).show();
			return;
		}
		if (rule.isDuplicate() || !rule.save()) {
			Toast.makeText(activity, R.string.rule_not_saved, Toast.LENGTH_LONG).show();
			return;
		}
		AppContext.onRulesChanged();
		DialogUtils.hideKeyboard(activity, input);
		dismiss();
	}

	/**
	 * @return the rule for the typed text, or null when the text is no area code of the home region
	 */
	BlacklistEntry2 buildRule(String text) {
		BlacklistEntry2 rule = new BlacklistEntry2();
		switch (type) {
			case AREA_CODE:
				TelephoneNumber areaCode = TelephoneNumber.forAreaCode(text, TelephoneNumber.getHomeRegion());
				if (areaCode == null) {
					return null;
				}
				rule.number = areaCode;
				break;
			case WILD_CARD:
				rule.number = AppContext.numberParser.parse(text);
				rule.number.setArbitrary(text);
				break;
			default:
				rule.number = AppContext.numberParser.parse(text);
				break;
		}
		rule.maskType = type.mask;
		return rule;
	}
}
