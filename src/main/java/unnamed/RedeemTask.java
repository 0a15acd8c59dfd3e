/*
 * Runs a code redemption call on the supplied executor and reports the outcome through
 * RedeemCallback, calling onSuccess when Protocol.redeemCode returns and onError with a localized
 * message when it throws Protocol.APIException.
 */
package unnamed;

import android.content.Context;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.api.Protocol;

import java.util.concurrent.ExecutorService;

public class RedeemTask {

    private ExecutorService executor;
    private RedeemCallback listener;

    public RedeemTask(RedeemCallback listener, ExecutorService executor) {
        this.listener = listener;
        this.executor = executor;
    }

    /**
     * Returns at once; the callback runs on an executor thread, not the caller's.
     */
    public void redeem(final String code) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Protocol.redeemCode(code);
                } catch (Protocol.APIException ex) {
                    Context context = AppContext.getContext();
                    // Without an application context no message can be built, so the listener gets
                    // neither callback in this case.
                    if (context == null) {
                        return;
                    }

                    String errorDescription = context.getString(R.string.redeem_code_server_default_error);
                    // Codes 403 and 404 get specific messages; any other code keeps the default
                    // one.
                    switch (ex.getCode()) {
                        case 403:
                            errorDescription = context.getString(R.string.redeem_code_server_expired_error);
                            break;
                        case 404:
                            errorDescription = context.getString(R.string.redeem_code_server_invalid_error);
                            break;
                    }

                    listener.onError(errorDescription);
                    return;
                }

                listener.onSuccess();

            }
        });

    }

    public interface RedeemCallback {
        void onSuccess();
        void onError(String error);
    }
}
