package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts the duration of a call from its start time and reports it once a second on the main
 * thread until it is cancelled.
 */
public class CallTimer implements Runnable {

    public interface Listener {
        void onTick(long elapsedMillis);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long startTime;
    private final Listener listener;
    private boolean cancelled;

    public CallTimer(long startTime, Listener listener) {
        this.startTime = startTime;
        this.listener = listener;
    }

    public void start() {
        handler.post(this);
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        listener.onTick(Math.max(0, System.currentTimeMillis() - startTime));
        handler.postDelayed(this, 1000);
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(this);
    }
}
