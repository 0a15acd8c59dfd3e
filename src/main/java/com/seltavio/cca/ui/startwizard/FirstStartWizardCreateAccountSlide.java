/*
 * Builds the sign-up page of the first-start wizard as a Slide: populate wires the views and
 * cleanup tears them down. populate creates a single-thread scheduled executor and a
 * LoginErrorHandler around it. That handler is passed to every SocialNetwork.getOrCreate call made
 * by the Facebook, Google and sign-up actions. The form is fixed to SIGN_UP, so its onSignUp
 * callback puts the email and password on the EVERYCALLER account before calling signUp. Two text
 * views get HTML text with links, and cleanup shuts the executor down, hides the keyboard and
 * releases the form found in populate.
 */
package com.seltavio.cca.ui.startwizard;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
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

public class FirstStartWizardCreateAccountSlide extends Slide {

    private MainActivity activity;
    /**
     * Null until populate first runs, which is why cleanup checks it before shutting it down.
     */
    private ScheduledExecutorService executor;

    /**
     * Assigned only in populate and used by cleanup, so cleanup relies on populate having run
     * first.
     */
    private EveryCallerSignInForm signInForm;

    public FirstStartWizardCreateAccountSlide(Context context) {
        super(context);
        // The cast means a Context that is not a MainActivity throws ClassCastException at
        // construction rather than later.
        this.activity = (MainActivity) context;
    }

    @Override
    public void populate() {
        // Each populate makes a new executor and passes it to the login error handler; onDestroy
        // shuts it down.
        executor = Executors.newSingleThreadScheduledExecutor();

        // The completion callback given to the handler resumes the wizard through the activity.
        final LoginErrorHandler.CompletionListener completionListener = new LoginErrorHandler.CompletionListener() {
            @Override
            public void onComplete() {
                activity.resumeWizard();
            }
        };

        // One handler per populate, shared by the Facebook, Google and sign-up actions so they all
        // report through the same executor and completion listener.
        final LoginErrorHandler loginErrorHandler = new LoginErrorHandler(activity, executor, completionListener);

        final Button facebookButton = (Button) findViewById(R.id.login_with_fb_btn);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SocialNetwork facebook = SocialNetwork.getOrCreate(SocialNetwork.AccountType.FACEBOOK, loginErrorHandler);
                // getOrCreate may return null, in which case the click does nothing.
                if (facebook == null)
                    return;
                facebook.disconnect();
            }
        });

        final Button googleButton = (Button) findViewById(R.id.login_with_google_tv);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SocialNetwork google = SocialNetwork.getOrCreate(SocialNetwork.AccountType.GOOGLE, loginErrorHandler);
                if (google == null)
                    return;
                google.disconnect();
            }
        });

        signInForm = (EveryCallerSignInForm) findViewById(R.id.login_form);
        // The form type decides which listener callback does the work on this page, here onSignUp.
        signInForm.setFormType(EveryCallerSignInForm.TYPE.SIGN_UP);

        signInForm.setListener(new EveryCallerSignInForm.Listener() {
            @Override
            public void onSignIn(String email, String password) {
               // only sign up for this form!
            }

            @Override
            public void onSignUp(String email, String password) {
                // The cast requires getOrCreate to return an EverycallerSocialNetwork for
                // EVERYCALLER, and the credentials are set before signUp so that call sees them.
                final EverycallerSocialNetwork everycaller = (EverycallerSocialNetwork) SocialNetwork.getOrCreate(SocialNetwork.AccountType.EVERYCALLER, loginErrorHandler);
                if (everycaller == null)
                    return;

                everycaller.setEmail(email);
                everycaller.setPassword(password);
                everycaller.signUp();
            }
        });

        TextView agreeWithPrivacy = (TextView) findViewById(R.id.create_account_agree_with_privacy_policy);
        // The two URL arguments fill format placeholders in the resource string, and Html.fromHtml
        // then turns its markup into spans.
        String agreeWithPrivacyString = activity.getString(R.string.create_account_agree_with_privacy_policy,
                "https://www.appvendor.example/terms-and-privacy",
                "https://www.appvendor.example/terms-and-privacy"
        );
        agreeWithPrivacy.setText(Html.fromHtml(agreeWithPrivacyString));
        // Without LinkMovementMethod the links would show in the text but not react to taps.
        agreeWithPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView signInTv = (TextView) findViewById(R.id.create_account_sign_in);
        final CharSequence sequence = Html.fromHtml(activity.getString(R.string.create_account_sign_in));
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(sequence);
        // Collects every URLSpan that Html.fromHtml produced across the whole text, from 0 to its
        // length.
        URLSpan[] links = spannableBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : links) {
            // Each URL link is handed to DialogUtils.replaceSpan with a ClickableSpan whose click
            // performs a click on the activity's first_start_wizard_next_btn, tying the link to
            // the wizard's next button.
            DialogUtils.replaceSpan(spannableBuilder, span, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    FirstStartWizardCreateAccountSlide.this.activity
                            .findViewById(R.id.first_start_wizard_next_btn)
                            .performClick();
                }
            });
        }

        signInTv.setText(spannableBuilder);
        signInTv.setMovementMethod(LinkMovementMethod.getInstance());

        // setElevation and setTranslationZ exist only from API 21, so older devices return before
        // these calls and keep flat buttons.
        if (Build.VERSION.SDK_INT < 21)
            return;

        facebookButton.setElevation(10f);
        facebookButton.setTranslationZ(5f);

        googleButton.setElevation(10f);
        googleButton.setTranslationZ(5f);
    }

    @Override
    public void cleanup() {
        // executor is still null if populate never ran.
        if (executor != null) {
            executor.shutdownNow();
        }
        DialogUtils.hideKeyboard(activity, this.getRootView());
        signInForm.release();
        signInForm.cancel();
    }

    @Override
    public int getLayoutId() {
        return R.layout.create_account_activity;
    }

    @Override
    public int getStyleId() {
        // From API 21 the slide asks for the platform Material light dialog theme, and below that
        // it returns -1 instead of a style resource.
        if (Build.VERSION.SDK_INT >= 21)
            return android.R.style.Theme_Material_Light_Dialog;
        return -1;
    }

}
