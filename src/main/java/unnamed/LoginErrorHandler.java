/*
 * Runs account sign-in against the app's server and reports each outcome in dialogs. As a
 * SocialNetwork.Listener, onConnected sends a LOGIN request and onDisconnected a REGISTER request.
 * performRequest builds a ConnectPackage, sends it with Protocol.send on the given executor and
 * posts the outcome to the main looper. There handleResult either records success and calls the
 * CompletionListener or routes a conflict to showErrorDialog as 409, and a failed send goes to
 * showErrorDialog with the exception's code. A count of rejected logins and the last dialog built
 * are kept between calls.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAApplication;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.ConnectPackage;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.social.SocialNetwork;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LoginErrorHandler implements SocialNetwork.Listener {
    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Counts LOGIN attempts rejected with 403; once it passes 2, showErrorDialog offers password
     * recovery instead, and Cancel in that offer sets it back to 0.
     */
    private int wrongPasswordCount = 0;
    /**
     * Final with a constant initializer, so it is a compile-time constant usable as a case label
     * in showErrorDialog; handleResult passes the same 301 after a recovery request.
     */
    final private int passwordRecoveryCode = 301;
    /**
     * May be null, in which case performRequest logs an error and sends nothing.
     */
    private ScheduledExecutorService executor = null;
    private Activity activity;
    private CompletionListener listener = null;
    /**
     * Last dialog built by showWrongPasswordDialog or showErrorDialog; showErrorDialog dismisses
     * it if it is still showing before building the next one.
     */
    private AlertDialog dialog;

    public LoginErrorHandler(Activity activity, ScheduledExecutorService executor, CompletionListener listener) {
        this.executor = executor;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Asks for confirmation; Cancel only closes the dialog, while confirming signs out of every
     * account, shows a toast, then kills this process and exits 500 ms later on the main thread.
     */
    public static void showSignOutAllDialog(final Activity activity) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        builder.setTitle(R.string.sign_out_all_title).setMessage(R.string.disconnect_from_only_message);

        builder.setNegativeButton(R.string.cancel_btn, null);
        builder.setPositiveButton(R.string.sing_out_all_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The application object must be a CCAApplication, or this cast throws.
                CCAApplication app = (CCAApplication) AppContext.getApplication();
                app.signOutAll();
                Toast.makeText(activity, R.string.toast_signed_out, Toast.LENGTH_LONG).show();

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    /* Kill the activities and processes. */
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }, 500);
            }
        });

        builder.create().show();
    }

    /**
     * Offers password recovery for the address typed in the login form. A null builder is replaced
     * by a new one; a passed builder has its buttons, title and message overwritten here.
     */
    public void showWrongPasswordDialog(@Nullable AlertDialog.Builder dialogBuilder, final SocialNetwork network) {
        if (dialogBuilder == null)
            dialogBuilder = DialogUtils.createBuilder(activity);

        final String email = ((TextView) activity.findViewById(R.id.login_form_email_field)).getText().toString();

        // With an empty email field no dialog appears, and when reached from showErrorDialog no
        // error dialog appears either.
        if (email.isEmpty())
            return;

        dialogBuilder
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wrongPasswordCount = 0;
                    }
                })
                .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        ((EverycallerSocialNetwork) network).setEmail(email);
                        ((EverycallerSocialNetwork) network).setPassword("");
                        performRequest(network, ConnectPackage.Intent.PASSWORD_RECOVERY);
                    }
                });
        dialogBuilder.setTitle(R.string.login_error_dialog_wrong_password_twice_title);
        // The typed email is formatted into the message text.
        dialogBuilder.setMessage(activity.getString(R.string.login_error_dialog_wrong_password_twice_message, email));


        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void showErrorDialog(ConnectPackage.Intent intent, int errorCode, final ConnectPackage.Conflict result, final SocialNetwork network)
    {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        int title = 0;
        int message = 0;

        String rawMessage = "";

        // Only a 403 on LOGIN counts: three wrong passwords in a row give counts 1, 2 and 3, and
        // the third takes the recovery branch below.
        wrongPasswordCount = intent == ConnectPackage.Intent.LOGIN && (errorCode == 403) ? wrongPasswordCount + 1 : wrongPasswordCount;

        // Registering gets the sign-up title, every other intent the sign-in title.
        int defaultTitle = intent == ConnectPackage.Intent.REGISTER ?
                R.string.signup_error_dialog_error_signing_up_title :
                R.string.signup_error_dialog_error_signing_in_title;
        // A plain OK button that only closes the dialog; the 409 branch replaces it with a sign-in
        // button.
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity).setNegativeButton(R.string.ok_btn, null);

        switch (errorCode) {
            // Not a failure: handleResult uses this code to report that a recovery request went
            // through.
            case passwordRecoveryCode:
                title = R.string.login_password_recovery_successful_title;
                message = R.string.login_password_recovery_successful_message;
                break;
            case 403: // WRONG PASSWORD OR EMAIL
                if (intent == ConnectPackage.Intent.REGISTER) {
                    title = R.string.signup_error_dialog_wrong_email_title;
                    message = R.string.signup_error_dialog_wrong_email_message;
                    break;
                } else if (intent == ConnectPackage.Intent.PASSWORD_RECOVERY) {
                    title = R.string.login_password_recovery_wrong_title;
                    message = R.string.login_password_recovery_wrong_message;
                    break;
                } else if (wrongPasswordCount > 2) {
                    showWrongPasswordDialog(builder, network);
                    return;
                } else {
                    title = intent == ConnectPackage.Intent.LOGIN ? R.string.signup_error_dialog_error_signing_in_title : defaultTitle;
                    message = R.string.login_error_dialog_wrong_password_message;
                }
                break;

            case 409: // Need to merge.
                // No message resource is set in this branch, so message stays 0 and rawMessage is
                // shown. The text names Google or Facebook for those account types and the
                // conflicting email for EVERYCALLER; with no conflict or another type it is the
                // custom message with an empty email.
                title = R.string.signup_need_to_merge_title;
                rawMessage = activity.getString(R.string.signup_need_to_merge_custom_message, "");
                if (result != null) { // We have our package.
                    switch (network.getAccountType()) {
                        case GOOGLE:
                            rawMessage = activity.getString(R.string.signup_need_to_merge_social_message, activity.getString(R.string.google));
                            break;
                        case FACEBOOK:
                            rawMessage = activity.getString(R.string.signup_need_to_merge_social_message, activity.getString(R.string.facebook));
                            break;
                        case EVERYCALLER:
                            rawMessage = activity.getString(R.string.signup_need_to_merge_custom_message, result.email);
                            break;
                        default:
                            break;
                    }
                }

                // Sign in and cancelling the dialog both reconnect all social networks, but only
                // Sign in hides the progress dialog.
                builder.setNegativeButton(R.string.button_signin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocialNetwork.connectAll();
                        ProgressDialogHelper.hide();

                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SocialNetwork.connectAll();
                    }
                });
                builder.setPositiveButton(R.string.reassign_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A REASSIGN that meets another conflict comes back through handleResult
                        // as another 409 dialog.
                        performRequest(network, ConnectPackage.Intent.REASSIGN);
                    }
                });

                break;

            case 500: // Server Error
                title = R.string.login_server_error_title;
                message = R.string.login_server_error_message;
                break;

            case -500: // No network
                title = R.string.login_server_error_title;
                message = R.string.error_nonetwork;
                break;
            // Any other code, such as 404, gets the intent's default title with the wrong-password
            // message.
            default:
                title = defaultTitle;
                message = R.string.login_error_dialog_wrong_password_message;
                break;
        }


        builder.setTitle(title);
        // message is 0 only in the 409 branch, where rawMessage holds the text.
        if (message == 0)
            builder.setMessage(rawMessage);
        else
            builder.setMessage(message);

        dialog = builder.create();
        dialog.show();
    }



    /**
     * LOGIN, REGISTER and REASSIGN share one rule. A non-null conflict means the accounts must be
     * merged and shows the 409 dialog; otherwise the account type code is saved as a string in
     * Preferences, a success toast appears and the CompletionListener runs if present.
     * PASSWORD_RECOVERY always reports success with 301, whatever result holds, and any intent not
     * listed does nothing.
     */
    public void handleResult(ConnectPackage.Conflict result, ConnectPackage.Intent intent, SocialNetwork network) {
        switch (intent) {
            case LOGIN:
                if (result != null)
                    showErrorDialog(intent, 409, result, network);
                else {
                    Preferences.setAccountType(String.valueOf(network.getAccountType().getCode()));
                    Toast.makeText(activity, R.string.connect_was_successful, Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onComplete();
                    }
                }

                break;

            case REGISTER:
                if (result != null)
                    showErrorDialog(intent, 409, result, network);
                else {
                    Preferences.setAccountType(String.valueOf(network.getAccountType().getCode()));
                    Toast.makeText(activity, R.string.connect_was_successful, Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
                break;
            case PASSWORD_RECOVERY:
                showErrorDialog(intent, 301, result, network);
                break;
            case REASSIGN:
                if (result != null)
                    showErrorDialog(intent, 409, result, network);
                else {
                    Preferences.setAccountType(String.valueOf(network.getAccountType().getCode()));
                    Toast.makeText(activity, R.string.connect_was_successful, Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
                break;
        }
    }


    @Override
    public void onConnected(SocialNetwork network) {
        performRequest(network, ConnectPackage.Intent.LOGIN);
    }

    /**
     * The progress dialog is shown before the work is scheduled with no delay; the posted runnable
     * hides it both after a reply and after a Protocol.APIException.
     */
    public void performRequest(final SocialNetwork network, final ConnectPackage.Intent intent) {
        if (executor == null) {
            LogHelper.logError(this, "You should provide executor service");
            return;
        }
        ProgressDialogHelper.show(R.string.login_modaldialog);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                ConnectPackage cp;
                // EVERYCALLER accounts send email and password; other networks send their account
                // type code, token and id.
                if (network.getAccountType() == SocialNetwork.AccountType.EVERYCALLER) {
                    EverycallerSocialNetwork everycallerNetwork = (EverycallerSocialNetwork) network;
                    cp = new ConnectPackage(everycallerNetwork.getEmail(), everycallerNetwork.getPassword(), intent);
                } else {
                    cp = new ConnectPackage(network.getAccountType().getCode(), network.getToken(), network.getId(), intent);
                }

                Runnable runnable;
                try {
                    // Runs on the executor thread; only the reply's conflict field is passed on to
                    // handleResult.
                    final ConnectPackage cp1 = Protocol.send(cp);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.hide();
                            handleResult(cp1.conflict, intent, network);
                        }
                    };
                } catch (Protocol.APIException e) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // For every intent except PASSWORD_RECOVERY the network's connect is
                            // called again before the error shows; for EverycallerSocialNetwork
                            // that notifies onAuthorized, which this class ignores.
                            if (ConnectPackage.Intent.PASSWORD_RECOVERY != intent) {
                                network.connect();
                            }
                            ProgressDialogHelper.hide();
                            showErrorDialog(intent, e.getCode(), null, network);
                        }
                    };
                }
                // The dialogs and toasts that follow are built on the main thread, so the outcome
                // is posted to the main looper instead of running on the executor.
                android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
                h.post(runnable);
            }
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void onDisconnected(SocialNetwork network) {
        // Reached from EverycallerSocialNetwork.signUp, so a sign-up becomes a REGISTER request.
        performRequest(network, ConnectPackage.Intent.REGISTER);
    }

    @Override
    public void onAuthorized(SocialNetwork network) {
        //Unused.
    }

    @Override
    public void onError(SocialNetwork network) {
        // The dialog built here is not stored in dialog, so showErrorDialog does not dismiss it.
        final int title = R.string.login_server_error_title;
        final int message = R.string.login_server_error_message;
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity).setNegativeButton(R.string.ok_btn, null);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.create().show();
    }
}
