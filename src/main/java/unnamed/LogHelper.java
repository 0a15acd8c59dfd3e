package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Tool for logging
 */

public class LogHelper {

    /**
     * Held weakly so a registered listener can still be garbage collected; once it is, output
     * falls back to Logcat.
     */
    private static WeakReference<LogListener> listener;

    /**
     * Log a message to the listener if one is set, otherwise to Logcat
     */
    private static void dispatch(final int level, final Object source, final String message) {
        if (listener != null && listener.get() != null) {
            listener.get().log(level, source, message);
        } else {
            // Tag rules: a String source is used as is, other objects give their class's simple
            // name, or the full name when the simple name is empty (anonymous classes); a null
            // source keeps "Unknown".
            String fullSource = "Unknown";
            try {
                if (source != null) {
                    if (String.class.isInstance(source)) {
                        fullSource = (String) source;
                    } else {
                        Class sourceClass = source.getClass();
                        if (sourceClass != null) {
                            fullSource = sourceClass.getSimpleName();
                            if (TextUtils.isEmpty(fullSource)) {
                                fullSource = null;
                            }
                            if (fullSource == null) {
                                fullSource = sourceClass.getName();
                            }
                        }
                    }
                }
            } catch (Exception ignore) {}
            // A failure while deriving the tag is swallowed, and the last tag value assigned is
            // used.
            Log.println(level, fullSource, message);
        }
    }

    /**
     * For logging INFO messages
     *
     * @param source  The source of the message, used as the TAG.
     * @param message The message to log.
     */
    public static void logInfo(final Object source, final String message) {
        dispatch(Log.INFO, source, message);
    }

    /**
     * For logging ERROR messages
     *
     * @param source  The source of the message, used as the TAG.
     * @param message The message to log.
     * @param e       An exception for the stack trace.
     */
    public static void logErrorWithTrace(final Object source, final String message, final Throwable e) {
        // The stack trace follows the message after a newline, so both go out as one ERROR entry.
        final String msg = message +
                "\n" +
                Log.getStackTraceString(e);
        dispatch(Log.ERROR, source, msg);
    }

    /**
     * Set the listener that will receive log calls
     *
     * @param newListener listener
     */
    public static void setListener(final LogListener newListener) {
        // Replaces any previous listener; passing null sends later calls back to Logcat.
        listener = new WeakReference<>(newListener);
    }

    /**
     * For logging WARNING messages
     * @param source Source
     * @param message Message
     */
    public static void logWarning(final Object source, final String message) {
        dispatch(Log.WARN, source, message);
    }

    /**
     * For logging ERROR messages
     * @param source Source
     * @param message Message
     */
    public static void logError(final Object source, final String message) {
        dispatch(Log.ERROR, source, message);
    }

    /**
     * Receives the Log priority constant and the raw source object, not the derived tag.
     */
    public interface LogListener {
        void log(int priority, Object source, String message);
    }

}
