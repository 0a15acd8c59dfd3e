/*
 * Builds the sign-in page of the first-start wizard. populate creates a single-thread scheduled
 * executor, a LoginErrorHandler built on it that resumes the wizard on completion, and one
 * EVERYCALLER account from SocialNetwork.getOrCreate. The SIGN_IN form, the back button, the
 * privacy text and the forgot-password link are then wired to these. A sign-in passes the email
 * and password to that account, and the forgot-password link shows the handler's wrong-password
 * dialog when the form does not validate. cleanup stops the executor, hides the keyboard, and
 * releases and cancels the form, so it expects populate to have run.
 */
package com.seltavio.cca.ui.startwizard;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.social.SocialNetwork;
import com.seltavio.cca.ui.EveryCallerSignInForm;
import com.seltavio.cca.ui.interview.Slide;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import unnamed.EverycallerSocialNetwork;
import unnamed.LoginErrorHandler;
import unnamed.DialogUtils;

public class FirstStartWizardSignInSlide extends Slide {

    private MainActivity activity;
    /**
     * Null until populate runs, which is why cleanup checks it before shutting it down.
     */
    private ScheduledExecutorService executor;

    private EveryCallerSignInForm signInForm;

    public FirstStartWizardSignInSlide(Context context) {
        super(context);
        // The context must be a MainActivity or this cast throws at construction.
        this.activity = (MainActivity) context;
    }

    @Override
    public void populate() {
        executor = Executors.newSingleThreadScheduledExecutor();

        final LoginErrorHandler.CompletionListener completionListener = new LoginErrorHandler.CompletionListener() {
            @Override
            public void onComplete() {
                activity.resumeWizard();
            }
        };

        final LoginErrorHandler loginErrorHandler = new LoginErrorHandler(activity, executor, completionListener);
        // Resolved once per populate and shared by the form listener and the forgot-password link.
        // It may be null.
        final EverycallerSocialNetwork everycaller = (EverycallerSocialNetwork) SocialNetwork.getOrCreate(SocialNetwork.AccountType.EVERYCALLER, loginErrorHandler);

        signInForm = (EveryCallerSignInForm) findViewById(R.id.login_form);
        signInForm.setFormType(EveryCallerSignInForm.TYPE.SIGN_IN);
        // The form receives the sign_in_image view directly through its public field.
        signInForm.signInImage = findViewById(R.id.sign_in_image);

        signInForm.setListener(new EveryCallerSignInForm.Listener() {
            @Override
            public void onSignIn(String email, String password) {
                // With no account available, a sign-in tap is ignored.
                if (everycaller == null)
                    return;
                everycaller.setEmail(email);
                everycaller.setPassword(password);
                everycaller.disconnect();
            }

            @Override
            public void onSignUp(String email, String password) {
                // only sign in for this form!
            }
        });

        View.OnClickListener backButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves like the system back key by delegating to the activity.
                FirstStartWizardSignInSlide.this.activity.onBackPressed();
            }
        };

        findViewById(R.id.sign_in_back_button).setOnClickListener(backButtonListener);

        TextView agreeWithPrivacyPolicy = (TextView) findViewById(R.id.sign_in_agree_with_privacy_policy);
        String agreeWithPrivacyPolicyString = this.activity
                .getString(
                        R.string.sign_in_agree_with_privacy_policy,
                        "https://www.appvendor.example/terms-and-privacy",
                        "https://www.appvendor.example/terms-and-privacy"
                );
        // As on the sign-up page, the two URLs fill placeholders in the resource string and
        // LinkMovementMethod makes the resulting links tappable.
        agreeWithPrivacyPolicy.setText(Html.fromHtml(agreeWithPrivacyPolicyString));
        agreeWithPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.sign_in_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a failed validate(false) opens the wrong-password dialog, which receives
                // null and the everycaller account, itself possibly null; a valid form does
                // nothing here.
                boolean validated = signInForm.validate(false);

                if (! validated) {
                    loginErrorHandler.showWrongPasswordDialog(null, everycaller);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        if (executor != null) {
            executor.shutdownNow();
        }
        DialogUtils.hideKeyboard(activity, this.getRootView());
        signInForm.release();
        signInForm.cancel();
    }

    @Override
    public int getLayoutId() {
        return R.layout.sigh_in_activity;
    }

    @Override
    public int getStyleId() {
        // Same style rule as the sign-up slide: the Material light dialog theme from API 21, and
        // -1 below it.
        if (Build.VERSION.SDK_INT >= 21) {
            return android.R.style.Theme_Material_Light_Dialog;
        }

        return -1;
    }
}
