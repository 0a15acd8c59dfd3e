package com.seltavio.cca.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentatix.android.everycallcontrol.R;

/**
 * E-mail and password form of an EveryCaller account. Its button hands valid input to the listener,
 * as a sign-in or a sign-up by the form's type. signInImage, when set, is hidden while the form is
 * shown from a button (show) and shown again when the form is cancelled.
 */
public class EveryCallerSignInForm extends LinearLayout {

	public enum TYPE {
		SIGN_IN,
		SIGN_UP
	}

	public interface Listener {
		void onSignIn(String email, String password);

		void onSignUp(String email, String password);
	}

	/** Shortest password a new account may have. */
	public static final int MIN_PASSWORD_LENGTH = 6;

	public View signInImage;
	public final EditText emailInput;
	public final EditText passwordInput;
	public final Button submitButton;
	private TYPE formType = TYPE.SIGN_IN;
	private Listener listener;

	public EveryCallerSignInForm(Context context) {
		this(context, null);
	}

	public EveryCallerSignInForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		emailInput = new EditText(context);
		emailInput.setId(R.id.login_form_email_field);
		emailInput.setHint(R.string.sign_in_form_email);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setSingleLine(true);
		passwordInput = new EditText(context);
		passwordInput.setHint(R.string.sign_in_form_password);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setSingleLine(true);
		passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordInput.setOnEditorActionListener((v, actionId, event) -> {
			submit();
			return true;
		});
		submitButton = new Button(context);
		submitButton.setOnClickListener(v -> submit());
		addView(emailInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(passwordInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(submitButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setFormType(TYPE.SIGN_IN);
	}

	public void setFormType(TYPE type) {
		formType = type;
		submitButton.setText(type == TYPE.SIGN_UP ? R.string.sign_in_form_sign_up : R.string.sign_in_form_sign_in);
	}

	public TYPE getFormType() {
		return formType;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void show() {
		setVisibility(VISIBLE);
		if (signInImage != null)
			signInImage.setVisibility(GONE);
		emailInput.requestFocus();
	}

	/**
	 * Closes the form and forgets what was typed.
	 */
	public void cancel() {
		hideKeyboard();
		emailInput.setText("");
		passwordInput.setText("");
		emailInput.setError(null);
		passwordInput.setError(null);
		setVisibility(GONE);
		if (signInImage != null)
			signInImage.setVisibility(VISIBLE);
	}

	/**
	 * Lets go of the listener and the image, when the screen that holds the form goes away.
	 */
	public void release() {
		listener = null;
		signInImage = null;
	}

	/**
	 * Whether the e-mail is an address and a password is given (of MIN_PASSWORD_LENGTH characters at
	 * least for a new account). With showErrors the fields that fail say why.
	 */
	public boolean validate(boolean showErrors) {
		String email = emailInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		boolean emailValid = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
		boolean passwordValid = formType == TYPE.SIGN_UP ? password.length() >= MIN_PASSWORD_LENGTH : !password.isEmpty();
		if (showErrors) {
			emailInput.setError(emailValid ? null : getContext().getString(R.string.sign_in_form_email_invalid));
			passwordInput.setError(passwordValid ? null : getContext().getString(R.string.sign_in_form_password_invalid));
		}
		return emailValid && passwordValid;
	}

	private void submit() {
		if (!validate(true) || listener == null)
			return;
		hideKeyboard();
		String email = emailInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		if (formType == TYPE.SIGN_UP)
			listener.onSignUp(email, password);
		else
			listener.onSignIn(email, password);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
