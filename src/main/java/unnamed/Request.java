package unnamed;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Class representing a single request with a command id and a payload.
 */
public class Request {

    /**
     * Result object of a request
     */
    public static class Result {

        /**
         * Success flag of the result
         */
        public boolean success = false;
        /**
         * "data" portion of the result, may be null
         */
        @Nullable
        public byte[] data = null;

        public Result(boolean success, @Nullable byte[] data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Callback interface to be notified when request is completed
     */
    public interface Callback {
        void onComplete(Request request);
    }

    /**
     * Command id of this request
     */
    public int command = 0;
    /**
     * Additional "data" attached to this request. May be empty
     */
    public byte[] payload = new byte[0];

    /**
     * Optional callback to be notified when result for this request is available.
     * Will be called on main (UI) thread
     */
    public Request.Callback responseCallback = null;

    private Result result = null;
    private boolean finished = false;
    /**
     * With 15, consumeRetry returns true on the first 14 calls, then false on every call after
     * that.
     */
    private int retriesLeft = 15;

    public Request(int command) {
        this.command = command;
    }

    public Request(int command, @NonNull Request.Callback responseCallback) {
        this(command);
        this.responseCallback = responseCallback;
    }

    public Request(int command, @NonNull byte[] payload) {
        this(command);
        // The payload is copied, so later changes to the caller's array do not alter this request.
        this.payload = Arrays.copyOf(payload, payload.length);
    }

    public Request(int command, @NonNull byte[] payload, @NonNull Request.Callback responseCallback) {
        this(command, payload);
        this.responseCallback = responseCallback;
    }

    /**
     * @return result of this request as {@link Result} object, or null if result was not obtained
     */
    @Nullable
    public Result getResult() {
        return result;
    }

    /**
     * Called to signal that request execution is complete
     * @param result result, must not be null
     * @param async flag stored as the finished state
     */
    public void complete(@NonNull Result result, boolean async) {
        this.result = result;
        // finished takes the async argument as given.
        this.finished = async;

        if (responseCallback == null) {
            return;
        }

        // The callback is posted to the main looper and runs after complete() returns. result is
        // stored first, so getResult() inside the callback sees it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseCallback.onComplete(Request.this);
            }
        });
    }

    /**
     * Internal function for converting request to byte[]
     */
    public final byte[] toBytes() {
        // Layout is one command byte followed by the payload. Only the low 8 bits of command are
        // kept: command 0x1A5 with payload {1, 2} gives {0xA5, 1, 2}.
        byte[] raw = new byte[payload.length + 1];
        raw[0] = (byte) (command & 0xFF);
        System.arraycopy(payload, 0, raw, 1, payload.length);
        return raw;
    }

    /**
     * Call this method to decrease retry counter for this request.
     * @return true if request can still be retried, false to give up
     */
    public final boolean consumeRetry() {
        // Clamped at 0, so repeated calls after exhaustion keep returning false.
        retriesLeft = Math.max(retriesLeft - 1, 0);
        return retriesLeft > 0;
    }

}
