package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.serve;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.waitFor;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.walkWizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.ConnectPackage;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.EveryCallerSignInForm;
import com.zentatix.android.everycallcontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The account pages of the first-start wizard (J123-J126): sign-up, sign-in with its error and
 * password-recovery dialogs, and the Facebook and Google buttons, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WizardAccountPagesTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = serve(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A first start, Next up to the sign-up page. */
	private static MainActivity signUpPage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.GROUP_CRITICAL.getPermissions());
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		for (int i = 0; i < 5; i++) {
			main.findViewById(R.id.first_start_wizard_next_btn).performClick();
		}
		idle();
		return main;
	}

	private static void submit(MainActivity main, String email, String password) {
		EveryCallerSignInForm form = main.findViewById(R.id.login_form);
		form.emailInput.setText(email);
		form.passwordInput.setText(password);
		form.submitButton.performClick();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void signUpCreatesTheAccountAndTheWizardGoesOnToThePermissions() throws Exception {
		MainActivity main = signUpPage();
		submit(main, "ann@example", "secret1");
		idle();
		assertEquals("Enter a valid e-mail address", String.valueOf(((TextView) main.findViewById(R.id.login_form_email_field)).getError()));

		submit(main, "ann@example.com", "secret1");
		waitFor(() -> main.findViewById(R.id.allow_access_contacts) != null);
		assertEquals("You are signed in", ShadowToast.getTextOfLatestToast());
		assertEquals("0", Option.INTERNAL_ACCOUNT_TYPE.getString());
		walkWizard(main);
	}

	@Test
	public void signInShowsWrongPasswordsThenOffersAndSendsARecovery() throws Exception {
		Protocol.send(new ConnectPackage("bob@example.com", "secret1", ConnectPackage.Intent.REGISTER));
		MainActivity main = signUpPage();
		TextView signIn = main.findViewById(R.id.create_account_sign_in);
		Spanned link = (Spanned) signIn.getText();
		link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(signIn);
		idle();

		submit(main, "bob@example.com", "wrong");
		waitFor(() -> dialogMessage().equals("The e-mail address or the password is wrong."));
		submit(main, "bob@example.com", "wrong");
		submit(main, "bob@example.com", "wrong");
		waitFor(() -> dialogMessage().equals("Send a new password to bob@example.com?"));
		ok();
		waitFor(() -> dialogMessage().equals("We sent you an e-mail to set a new password."));

		// Forgotten password, with an address that has no account.
		((TextView) main.findViewById(R.id.login_form_email_field)).setText("nobody@example.com");
		((EveryCallerSignInForm) main.findViewById(R.id.login_form)).passwordInput.setText("");
		main.findViewById(R.id.sign_in_forgot_password).performClick();
		ok();
		waitFor(() -> dialogMessage().equals("There is no account with this e-mail address."));

		submit(main, "bob@example.com", "secret1");
		waitFor(() -> main.findViewById(R.id.allow_access_contacts) != null);
		assertEquals("You are signed in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookAndGoogleButtonsReportTheirSignInError() {
		MainActivity main = signUpPage();
		main.findViewById(R.id.login_with_fb_btn).performClick();
		idle();
		assertEquals("The sign-in could not be completed. Please try again later.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		main.findViewById(R.id.login_with_google_tv).performClick();
		Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		assertNotNull(signIn);
		shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("The sign-in could not be completed. Please try again later.", dialogMessage());
	}
}
