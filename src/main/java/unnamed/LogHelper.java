package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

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
        final WeakReference<LogListener> ref = listener;
        final LogListener current = ref != null ? ref.get() : null;
        if (current != null) {
            current.log(level, source, message);
        } else {
            Log.println(level, tagOf(source), message);
        }
    }

    /**
     * Tag rules: a String source is used as is, other objects give their class's simple name, or
     * the full name when the simple name is empty (anonymous classes); a null source keeps
     * "Unknown".
     */
    private static String tagOf(final Object source) {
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
        return fullSource;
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
     * For logging DEBUG messages
     * @param source Source
     * @param message Message
     */
    public static void logDebug(final Object source, final String message) {
        dispatch(Log.DEBUG, source, message);
    }

    /**
     * For logging DEBUG messages with the stack trace of an exception
     */
    public static void logDebug(final Object source, final String message, final Throwable e) {
        dispatch(Log.DEBUG, source, message + "\n" + Log.getStackTraceString(e));
    }

    /**
     * For logging VERBOSE messages
     * @param source Source
     * @param message Message
     */
    public static void logVerbose(final Object source, final String message) {
        dispatch(Log.VERBOSE, source, message);
    }

    /**
     * For logging INFO messages with the stack trace of an exception
     */
    public static void logInfo(final Object source, final String message, final Throwable e) {
        dispatch(Log.INFO, source, message + "\n" + Log.getStackTraceString(e));
    }

    /**
     * For logging WARNING messages with the stack trace of an exception
     */
    public static void logWarning(final Object source, final String message, final Throwable e) {
        dispatch(Log.WARN, source, message + "\n" + Log.getStackTraceString(e));
    }

    /**
     * For logging an exception on its own, as an ERROR tagged with the exception's class
     */
    public static void logException(final Throwable e) {
        dispatch(Log.ERROR, e, String.valueOf(e.getMessage()) + "\n" + Log.getStackTraceString(e));
    }

    /**
     * A timed section of work, named by its source and a name; {@link #begin(Span)} starts it and
     * {@link #end(Span, boolean)} logs how long it took.
     */
    public static final class Span {
        private final Object source;
        private final String key;

        private Span(final Object source, final String name) {
            this.source = source;
            this.key = tagOf(source) + "/" + name;
        }

        public static Span of(final Object source, final String name) {
            return new Span(source, name);
        }
    }

    private static final Map<String, Long> spans = new HashMap<>();

    /**
     * Starts a timed section; starting it again restarts the clock.
     */
    public static void begin(final Span span) {
        synchronized (spans) {
            spans.put(span.key, SystemClock.elapsedRealtime());
        }
        dispatch(Log.DEBUG, span.source, span.key + " begin");
    }

    /**
     * Ends a timed section and logs its outcome and length; a section that was not begun is
     * logged without a length.
     */
    public static void end(final Span span, final boolean success) {
        final Long start;
        synchronized (spans) {
            start = spans.remove(span.key);
        }
        final String took = start == null ? "" : " after " + (SystemClock.elapsedRealtime() - start) + " ms";
        dispatch(success ? Log.DEBUG : Log.WARN, span.source, span.key + (success ? " done" : " failed") + took);
    }

    /**
     * Receives the Log priority constant and the raw source object, not the derived tag.
     */
    public interface LogListener {
        void log(int priority, Object source, String message);
    }

}
