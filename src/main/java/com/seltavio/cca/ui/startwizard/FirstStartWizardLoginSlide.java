/*
 * Runs the sign-in step of the first-start wizard, with this slide acting as the change listener
 * for the Facebook, Google and email buttons. When a button changes state, stateChanged builds a
 * ConnectPackage from that button's network and sends it through Protocol on a background
 * executor, then posts the outcome back to the main thread. A reply goes to onLoginResult, which
 * either advances the wizard or opens the merge dialog, and an APIException goes to
 * showErrorDialog, which picks the title, message and buttons from the status code and the
 * button's intent. The open dialog and the wrong-password counter are instance state shared by
 * these paths, and each finished request resets the button's intent to LOGIN.
 */
package com.seltavio.cca.ui.startwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAApplication;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.ConnectPackage;
import com.seltavio.cca.core.social.SocialNetwork;
import com.seltavio.cca.ui.SocialButton;
import com.seltavio.cca.ui.interview.Slide;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.EverycallerSocialNetwork;
import unnamed.ProgressDialogHelper;
import unnamed.Tracker;
import unnamed.DialogUtils;

/**
 * Sign-in slide of the first start wizard.
 */
public class FirstStartWizardLoginSlide extends Slide implements SocialButton.OnChangeListener {

    /**
     * Static, so every instance of this slide shares it; with its single thread, queued logins run
     * one after another in the order stateChanged scheduled them.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final int passwordRecoveryCode = 301;
    /**
     * The constructor casts its context, so the slide must be created with an Activity or
     * construction throws ClassCastException.
     */
    private Activity activity = null;
    /**
     * The last dialog shown by showErrorDialog, kept so the next call can dismiss it and only one
     * error dialog from this slide is on screen.
     */
    private AlertDialog dialog;
    /**
     * Counts 403 replies to LOGIN attempts; it is cleared only by either button of the
     * repeated-failure dialog.
     */
    private int wrongPasswordCount = 0;

    public FirstStartWizardLoginSlide(Context context) {
        super(context);
        activity = (Activity)context;
    }

    @Override
    public int getStyleId()
    {
        // Uses the Material light dialog theme on API 21 and later, and -1 on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog : -1;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.login_activity;
    }

    @Override
    public void saveSettings()
    {
        // Interrupts a login in progress and drops queued ones; a fresh executor takes later logins.
        executor.shutdownNow();
        // A shut-down executor rejects new tasks, so without this replacement every later
        // stateChanged call would fail to schedule.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void populate() {

        ((SocialButton)this.findViewById(R.id.login_with_fb_btn)).setOnChangeListener(this);
        ((SocialButton)this.findViewById(R.id.login_with_google_tv)).setOnChangeListener(this);
        ((SocialButton)this.findViewById(R.id.email_login)).setOnChangeListener(this);

        ImageView imageHeader = (ImageView)this.findViewById(R.id.login_image_header);
        ViewGroup.LayoutParams params = imageHeader.getLayoutParams();
        // The params object is changed in place, and requestLayout makes the view pick up the new
        // height.
        params.height = getImageHeight();
        imageHeader.requestLayout();

        TextView tos = (TextView)this.findViewById(R.id.login_tos);
        // The format string receives the same terms-and-privacy link as both of its arguments, and
        // the HTML result becomes clickable through LinkMovementMethod below.
        tos.setText(Html.fromHtml(this.activity.getString(
            R.string.agree_with_privacy_policy,
            "http://www.vendor.example/terms-and-privacy/",
            "http://www.vendor.example/terms-and-privacy/")));
        tos.setLinkTextColor(getResources().getColor(R.color.link_color));
        tos.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private int getImageHeight()
    {
        int headerHeight = 220;
        float dpi = getResources().getDisplayMetrics().density;
        // Example: with a 1920 px screen and a 440 px header allowance, fullHeight is 1480, so the
        // image gets 740 px, or 657 px at density 1.0 or less.
        int fullHeight = DialogUtils.getScreenHeight(this.activity, true) - DialogUtils.dpToPx(headerHeight);

        // Low-density screens give the image a smaller share, 1/2.25 of the space left instead of
        // half.
        if(dpi <= 1.0f)
        {
            return (int) (fullHeight / 2.25);
        }

        return fullHeight / 2;
    }

    public void onSignedOut(SocialNetwork.AccountType network) {
        // The account type's code goes to the tracker as a string before the user sees the toast.
        Tracker.trackSignOut(String.valueOf(network.getCode()));
        Toast.makeText(this.activity, R.string.toast_signed_out, Toast.LENGTH_LONG).show();
    }

    public void onLoginResult(ConnectPackage.Conflict conflict, SocialButton source) {
        // PASSWORD_RECOVERY always shows the recovery-success dialog and ignores any conflict.
        // REASSIGN, LOGIN and REGISTER show the merge dialog when there is a conflict. Any other
        // intent returns without feedback.
        switch (source.getIntent()) {

            case PASSWORD_RECOVERY:
                showErrorDialog(source, passwordRecoveryCode);
                return;

            case REASSIGN:
                if (conflict != null) {
                    showErrorDialog(source, 409, conflict, source.getNetwork().getAccountType());
                    return;
                }
                break;

            case LOGIN:
            case REGISTER:
                if (conflict != null) {
                    showErrorDialog(source, 409, conflict, source.getNetwork().getAccountType());
                    return;
                }
                break;

            default:
                return;
        }

        // Every case with a conflict has already returned, so only successful connects reach here.
        if (conflict == null) {
            Tracker.trackConnect(String.valueOf(source.getNetwork().getAccountType().getCode()));
            Toast.makeText(this.activity, R.string.connect_was_successful, Toast.LENGTH_LONG).show();

            View nextButton = findViewById(R.id.next_btn);

            // If the email form is open, its back button is pressed first so the form closes
            // before the wizard moves on.
            if(findViewById(R.id.email_form) != null && findViewById(R.id.email_form).getVisibility() == View.VISIBLE)
            {
                findViewById(R.id.back).performClick();
            }

            // Advancing relies on the next button's own click handler, and nothing happens when
            // the layout has no such button.
            if(nextButton != null)
            {
                nextButton.performClick();
            }
        }
    }

    public void showErrorDialog(SocialButton socialButton, int statusCode) {
        // Passing EVERYCALLER as the conflicted network means any reassign or recovery button in
        // the dialog acts on the email button.
        showErrorDialog(socialButton, statusCode, null, SocialNetwork.AccountType.EVERYCALLER);
    }

    public void showErrorDialog(SocialButton socialButton, int statusCode, ConnectPackage.Conflict conflict, SocialNetwork.AccountType conflictedNetwork) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A message id of 0 means customMessage is shown instead; the 409 case and the
        // repeated-failure case use this.
        int title = R.string.signup_error_dialog_error_signing_in_title;
        int  message = R.string.login_error_dialog_wrong_password_message;
        String customMessage = "";

        // The count rises before the switch, so the third 403 during LOGIN makes it 3 and triggers
        // the repeated-failure branch below.
        wrongPasswordCount = socialButton.getIntent() == ConnectPackage.Intent.LOGIN && statusCode == 403
                ? wrongPasswordCount + 1 : wrongPasswordCount;

        title = socialButton.getIntent() == ConnectPackage.Intent.REGISTER
                ? R.string.signup_error_dialog_error_signing_up_title : R.string.signup_error_dialog_error_signing_in_title;

        // Each dialog starts with a plain OK button, which the 409 case and the repeated-failure
        // case replace.
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity).setNegativeButton(R.string.ok_btn, null);

        switch (statusCode) {

            case 409:
                title = R.string.signup_need_to_merge_title;
                message = 0;
                // Fallback text with an empty email, kept when there is no conflict or its network
                // code matches none of the three cases.
                customMessage = this.activity.getString(R.string.signup_need_to_merge_custom_message, "");
                if (conflict != null) {
                    switch (SocialNetwork.AccountType.fromCode(conflict.networkCode)) {
                        case EVERYCALLER:
                            customMessage = this.activity.getString(R.string.signup_need_to_merge_custom_message, conflict.email);
                            break;
                        case FACEBOOK:
                            customMessage = this.activity.getString(R.string.signup_need_to_merge_social_message,
                                    this.activity.getString(R.string.facebook));
                            break;
                        case GOOGLE:
                            customMessage = this.activity.getString(R.string.signup_need_to_merge_social_message,
                                    this.activity.getString(R.string.google));
                            break;
                    }
                }
                // Signing in from here drops every social session and hides the progress dialog,
                // so the user starts over.
                builder.setNegativeButton(R.string.button_signin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocialNetwork.clearAll();
                        ProgressDialogHelper.hide();
                    }
                });
                // Cancelling with back or an outside touch clears the sessions too, but leaves the
                // progress dialog alone.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SocialNetwork.clearAll();
                    }
                });
                builder.setPositiveButton(R.string.reassign_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-sends the request for the button tagged with the conflicted account
                        // type, this time with the REASSIGN intent, through the normal
                        // stateChanged path.
                        SocialButton btn = (SocialButton)findViewWithTag(conflictedNetwork);
                        btn.setIntent(ConnectPackage.Intent.REASSIGN);
                        stateChanged(btn);
                    }
                });
                break;
            case 500:
                title = R.string.login_server_error_title;
                message = R.string.login_server_error_message;
                break;
            // Reached only through onLoginResult's PASSWORD_RECOVERY case, since the constant is
            // not an HTTP reply.
            case passwordRecoveryCode:
                title = R.string.login_password_recovery_successful_title;
                message = R.string.login_password_recovery_successful_message;
                break;
            case 403:
                // For 403 the intent picks the text: REGISTER points to the email,
                // PASSWORD_RECOVERY to the recovery, and LOGIN to the password.
                if (socialButton.getIntent() == ConnectPackage.Intent.REGISTER) {
                    title = R.string.signup_error_dialog_wrong_email_title;
                    message = R.string.signup_error_dialog_wrong_email_message;
                } else if (socialButton.getIntent() == ConnectPackage.Intent.PASSWORD_RECOVERY) {
                    title = R.string.login_password_recovery_wrong_title;
                    message = R.string.login_password_recovery_wrong_message;
                } else {
                    if (wrongPasswordCount > 2) {
                        TextView emailTv = (TextView) findViewById(R.id.email_field);
                        // The typed email is read from the email field and put into the
                        // repeated-failure message.
                        String email = emailTv.getText().toString();
                        title = R.string.login_error_dialog_wrong_password_twice_title;
                        message = 0;
                        customMessage = this.activity.getString(R.string.login_error_dialog_wrong_password_twice_message, email);
                        // Both buttons clear the counter, so the next wrong password starts a new
                        // count of three.
                        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                wrongPasswordCount = 0;
                            }
                        }).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                wrongPasswordCount = 0;

                                // Buttons are found by their SocialNetwork.AccountType tag; from the
                                // two-argument overload this is EVERYCALLER, so recovery runs on
                                // the email button.
                                SocialButton btn = (SocialButton) findViewWithTag(conflictedNetwork);
                                btn.setIntent(ConnectPackage.Intent.PASSWORD_RECOVERY);

                                stateChanged(btn);
                            }
                        });
                    }
                }
                break;
        }


        builder.setTitle(title);

        // AlertDialog.Builder has separate overloads for a resource id and a CharSequence, so the
        // 0 check picks between them.
        if (message != 0)
            builder.setMessage(message);
        else
            builder.setMessage(customMessage);

        // Stored so a later call can dismiss this dialog before showing its own.
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void stateChanged(final SocialButton button) {

        // A sign-out needs no server call: it only reports the sign-out when the network is still
        // connected. A recovery request is sent whatever the button's state.
        if (ConnectPackage.Intent.PASSWORD_RECOVERY != button.getIntent() &&
                button.getState() == SocialButton.SignInState.SIGNED_OUT) {
            if (button.getNetwork().isConnected())
                onSignedOut(button.getNetwork().getAccountType());
            return;
        }

        // Shown before the request is queued; each result callback below hides it.
        ProgressDialogHelper.show(R.string.login_modaldialog);

        // The login runs on the executor thread; its result is handled on the main thread.
        executor.schedule(new Runnable() {

            @Override
            public void run() {
                final SocialNetwork network = button.getNetwork();

                final ConnectPackage r;
                // EVERYCALLER networks must be EverycallerSocialNetwork instances, or this cast throws.
                if (network.getAccountType() == SocialNetwork.AccountType.EVERYCALLER) {
                    EverycallerSocialNetwork emailNetwork = (EverycallerSocialNetwork)network;
                    r = new ConnectPackage(emailNetwork.getEmail(), emailNetwork.getPassword(), button.getIntent());
                } else {
                    // Social networks send their account type code, token and id instead of
                    // credentials.
                    r = new ConnectPackage(network.getAccountType().getCode(), network.getToken(), network.getId(), button.getIntent());
                }

                Runnable resultCallback;
                try {
                    // Blocks this executor thread until the server replies; an APIException's code
                    // becomes the status code for showErrorDialog.
                    final ConnectPackage result = Protocol.send(r);
                    resultCallback = new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.hide();
                            onLoginResult(result.conflict, button);
                            // Reset after onLoginResult, so that method still sees the intent the
                            // request was sent with, and a later attempt starts as a plain LOGIN.
                            button.setIntent(ConnectPackage.Intent.LOGIN);
                        }
                    };
                } catch (Protocol.APIException e) {
                    resultCallback = new Runnable() {
                        @Override
                        public void run() {
                            // A failed login or registration disconnects the network, and a failed
                            // recovery keeps it connected.
                            if (ConnectPackage.Intent.PASSWORD_RECOVERY != button.getIntent())
                                network.disconnect();

                            ProgressDialogHelper.hide();
                            // The failing button's own account type is passed, so a recovery or
                            // reassign chosen in the dialog acts on that same button.
                            showErrorDialog(button, e.getCode(), null, network.getAccountType());
                            button.setIntent(ConnectPackage.Intent.LOGIN);
                        }
                    };
                }

                // Dialogs, toasts and view clicks must run on the UI thread, so both outcomes are
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(resultCallback);
            }
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public boolean confirmStateChange(final SocialButton socialButton, SocialButton.SignInState currentState) {
        // Only a button whose current state is not SIGNED_IN needs confirmation; for SIGNED_IN the
        // change is allowed at once.
        if (currentState != SocialButton.SignInState.SIGNED_IN) {

            // True when exactly one network is connected, in which case confirming signs out of
            // everything and closes the activity.
            final boolean signOutAll = Arrays.asList(Tracker.getConnectedNetworks()).size() == 1;

            // After an earlier confirmation, the click repeated from the dialog passes here and is
            // allowed.
            if (!signOutAll && socialButton.isConfirmSignOutDialogShown())
                return true;

            AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
            builder.setTitle(R.string.sign_out_all_title)
                    .setMessage(signOutAll
                            ?
                            R.string.disconnect_from_only_message
                            :
                            R.string.disconnect_message)
                    .setNegativeButton(R.string.cancel_btn, null);
            builder.setPositiveButton(R.string.sing_out_all_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(signOutAll) {
                                ((CCAApplication) AppContext.getApplication()).signOutAll();
                                Toast.makeText(activity, R.string.toast_signed_out, Toast.LENGTH_LONG).show();
                                activity.finish();
                            } else {
                                // The confirmed flag is set before the repeated click, so the call
                                // it triggers returns true instead of opening this dialog again.
                                socialButton.setConfirmSignOutDialogShown(true);
                                socialButton.performClick();
                            }
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // The change is held back while the dialog is open; the positive button retries it or
            // signs out of everything.
            return false;
        }
        return true;
    }
}
