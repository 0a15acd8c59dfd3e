/*
 * Wizard slide that lets the user redeem a code. populate builds a message dialog and a redeem
 * dialog, turns the links in the slide's text into spans that open the redeem dialog, and creates
 * a single-thread executor. The redeem dialog's positive button, or Enter in its input, runs a
 * RedeemTask on that executor; its callbacks hide the progress dialog and post UI work back to the
 * main thread. cleanup shuts the executor down and dismisses both dialogs, so populate must run
 * before either dialog is used.
 */
package com.seltavio.cca.ui.redeemcodewizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.RedeemCodeWizardActivity;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.RedeemCodeEditText;
import com.seltavio.cca.ui.interview.Slide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppContext;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import unnamed.ProgressDialogHelper;
import unnamed.RedeemTask;
import androidx.core.content.ContextCompat;

public class RedeemCodeWizardSlide extends Slide {
    private RedeemCodeWizardActivity activity;
    /**
     * OK-only dialog reused by showMessage for both the offline message and redeem errors.
     */
    private AlertDialog messageDialog;
    private AlertDialog redeemDialog;
    /**
     * Created in populate and handed to each RedeemTask; shut down in cleanup.
     */
    private ExecutorService executor;

    /**
     * Installed on the positive button in onShow rather than through the builder, so the dialog
     * stays open while a code is checked and after an error.
     */
    private View.OnClickListener redeemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final RedeemCodeEditText input = (RedeemCodeEditText)
                    redeemDialog.findViewById(R.id.wizard_redeem_code_input);
            String redeemCode = input.getText().toString();
            // An empty code is ignored silently and the dialog stays open.
            if (redeemCode.isEmpty()) {
                return;
            }
            // Offline attempts show the no-network message without starting a task.
            if (AppContext.isOnline() == false) {
                showMessage(activity.getString(R.string.error_nonetwork));
                return;
            }

            // Shown before the task starts; each callback hides it first.
            ProgressDialogHelper.show();
            RedeemTask rt = new RedeemTask(new RedeemTask.RedeemCallback() {
                @Override
                public void onSuccess() {
                    ProgressDialogHelper.hide();
                    // The callback's thread is not assumed, so the UI changes are posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.showPromoOnExit = false;
                            ServerSync.requestSync();
                            activity.showNextSlide();
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    ProgressDialogHelper.hide();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The typed code turns dark red to mark it as rejected, and the
                            // message from RedeemTask is shown in the message dialog.
                            input.setTextColor(ContextCompat.getColor(activity,
                                    R.color.dark_red));
                            showMessage(message);
                        }
                    });
                }
            }, executor);
            rt.redeem(redeemCode);
        }
    };

    private void showMessage(String message) {
        messageDialog.setMessage(message);
        messageDialog.show();
        // The message TextView exists only once the dialog is shown, so centering must follow
        // show(); a null lookup just leaves the default gravity.
        TextView messageView = (TextView) messageDialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }
    }

    public RedeemCodeWizardSlide(Context context) {
        super(context);
        activity = (RedeemCodeWizardActivity) context;
    }

    @Override
    public void populate() {
        messageDialog = DialogUtils.createBuilder(getContext())
                .setNegativeButton(R.string.ok_btn, null)
                .create();

        redeemDialog = DialogUtils.createBuilder(activity)
            .setTitle(R.string.redeem_code_purchase_title)
            .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel clears the input so the dialog reopens empty.
                    RedeemCodeEditText input = (RedeemCodeEditText) redeemDialog.findViewById(R.id.wizard_redeem_code_input);
                    if (input != null) {
                        input.setText("");
                    }
                }
            })
            .setPositiveButton(R.string.redeem_code_purchase_btn, null)
            .create();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.redeem_code_dialog, null);
        if (view == null) {
            LogHelper.logError(this, "Dialog not inflated");
            // Returning here leaves the executor and text links unset. cleanup's null checks allow
            // for that.
            return;
        }

        // Adds 16 dp of horizontal padding around the custom view and none vertically.
        redeemDialog.setView(view, DialogUtils.dpToPx(16), 0, DialogUtils.dpToPx(16), 0);
        redeemDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // The dialog's buttons are only available once it is shown, which is why the
                // handler is attached here.
                final Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(redeemClickListener);

                RedeemCodeEditText input = (RedeemCodeEditText)
                        alertDialog.findViewById(R.id.wizard_redeem_code_input);
                if (input == null) {
                    return;
                }
                input.setOnEnterCallback(new RedeemCodeEditText.EnterCallback() {
                    @Override
                    public void onEnter() {
                        // Enter in the input acts exactly like tapping the positive button.
                        b.performClick();
                    }
                });
            }
        });
        // Asks for the soft keyboard to be shown whenever the redeem dialog is visible.
        redeemDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // A single thread means redeem requests run one at a time, in the order they were made.
        executor = Executors.newSingleThreadExecutor();

        findViewById(R.id.wizard_redeem_code_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        TextView text = (TextView) findViewById(R.id.wizard_redeem_code_text);

        // Replace the links in the text with spans that open the redeem dialog
        CharSequence cs = Html.fromHtml(activity.getString(R.string.wizard_redeem_code_text));
        SpannableStringBuilder stripper = new SpannableStringBuilder(cs);
        // Only URLSpan instances are collected, so the replacement ClickableSpans are never picked
        // up by this loop.
        URLSpan spans[] = stripper.getSpans(0, cs.length(), URLSpan.class);
        for(URLSpan span : spans) {
            DialogUtils.replaceSpan(stripper, span, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    redeemDialog.show();
                }
            });
        }

        text.setText(stripper);
        // LinkMovementMethod is what makes the clickable spans respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void cleanup() {
        if (executor != null) {
            executor.shutdownNow();
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        if (redeemDialog != null) {
            redeemDialog.dismiss();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.redeem_code_wizard_slide;
    }
}
