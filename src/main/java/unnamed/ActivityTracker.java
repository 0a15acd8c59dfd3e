/*
 * Tracks app sessions from activity lifecycle callbacks. enable registers the callbacks once.
 * Create events lead to ensureSession, resume events to resumeSession and pause events to
 * pauseSession. The activity count and the cancelling of a pending suspend happen on the calling
 * thread, while all session changes run in order on one single-thread executor. After a pause that
 * leaves no resumed activity, a suspend is scheduled after the session timeout in seconds. It
 * stores and clears the session unless a resume cancels it first.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityTracker {

    /**
     * Changed only inside executor tasks. It is volatile so that getSessionId on other threads
     * sees the latest session.
     */
    private static volatile SessionInfo currentSession;
    private static final String tag = ActivityTracker.class.getCanonicalName();
    /**
     * A single thread runs the session tasks one at a time in the order they were submitted, so
     * they never mutate the session concurrently.
     */
    private static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Guarded by lock. It holds the scheduled suspend so that a resume can cancel it.
     */
    private static volatile ScheduledFuture pendingSuspend;
    private static final Object lock = new Object();

    /**
     * Written on the calling thread in resumeSession and read by the pause task. It stays 0 until
     * the first resume.
     */
    private static long lastResumeTime;
    private static String appId;

    private static AtomicInteger resumedActivityCount = new AtomicInteger(0);

    public static UUID getSessionId() {
        if (currentSession != null) {
            return currentSession.getSessionId();
        } else {
            return null;
        }
    }

    /**
     * Creates a session only if none exists. Any session returned by SessionInfo.getCurrent is
     * stored first, then the new session and its app info.
     */
    public static void ensureSession(final Activity activity) {
        final long startTime = System.currentTimeMillis();
        final Context appContext = activity.getApplicationContext();
        final String activityName = AppContext.getActivityName(activity);
        final AppInfo appInfo = AppInfo.factory.get(activity);

        Runnable saveSession = new Runnable() {
            @Override
            public void run() {
                if (null == currentSession) {
                    // store the preceding session before a new one is started
                    SessionInfo preceding = SessionInfo.getCurrent();
                    if (null != preceding)
                        SessionStore.store(appContext, activityName, preceding, appId);

                    currentSession = new SessionInfo(startTime, null);
                    currentSession.setAppInfo(appInfo);
                    SessionStore.store(appContext, activityName, appInfo, appId);
                }
            }
        };
        executor.execute(saveSession);
    }

    public static void enable(final Application application, final String appId) {
        // compareAndSet turns every call after the first into a no-op, so the callbacks are never
        // registered twice.
        if (!started.compareAndSet(false, true))
            return;

        ActivityTracker.appId = appId;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogHelper.logDebug(tag, "onActivityCreated");
                SessionHooks.onActivityEvent();
                ensureSession(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogHelper.logDebug(tag, "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogHelper.logDebug(tag, "onActivityResumed");
                SessionHooks.onActivityEvent();
                resumeSession(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogHelper.logDebug(tag, "onActivityPaused");
                SessionHooks.onActivityEvent();
                pauseSession(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogHelper.logDebug(tag, "onActivityStopped");
                AppEventsLogger.c();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LogHelper.logDebug(tag, "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogHelper.logDebug(tag, "onActivityDestroyed");
            }
        });
    }
    
    /**
     * The count goes up and any pending suspend is cancelled before the queued task runs, so a
     * resume within the timeout keeps the session alive. Example with a 60 s timeout: a gap of
     * 90000 ms since the last event stores the old session and starts a new one. A gap of 5000 ms
     * calls pause(). A gap of 500 ms only updates the last event time.
     */
    public static void resumeSession(Activity activity) {
        resumedActivityCount.incrementAndGet();
        cancelPendingSuspend();

        final long now = System.currentTimeMillis();
        lastResumeTime = now;
        final Context appContext = activity.getApplicationContext();
        final String activityName = AppContext.getActivityName(activity);
        Runnable handleResume = new Runnable() {
            @Override
            public void run() {
                if (null == currentSession) {
                    currentSession = new SessionInfo(now, null);

                    SessionStore.store(appContext, activityName,
                            (AppInfo) null, appId);
                } else {
                    Long lastEventTime = currentSession.getLastEventTime();
                    if (null != lastEventTime) {
                        long delta = now - lastEventTime;
                        // The timeout is in seconds, so it is multiplied by 1000 to compare with a
                        // gap in milliseconds.
                        if (delta > getSessionTimeout() * 1000) {
                            SessionStore.store(appContext, activityName, currentSession, appId);

                            SessionStore.store(appContext, activityName,
                                    (AppInfo) null, appId);

                            currentSession = new SessionInfo(now, null);
                        } else if (delta > 1000) {
                            // shorter gaps are treated as transitions between activities
                            currentSession.pause();
                        }
                    }
                }
                currentSession.setLastEventTime(now);
                currentSession.persist();
            }
        };
        executor.execute(handleResume);
    }

    private static AtomicBoolean started = new AtomicBoolean(false);
    private static void pauseSession(Activity activity) {
        // A count below zero means a pause without a matching resume. The count is reset to 0 so
        // that later comparisons stay valid.
        if (resumedActivityCount.decrementAndGet() < 0) {
            resumedActivityCount.set(0);
            Log.w(tag, "Unexpected activity pause without a matching activity resume. " +
                    "Logging data may be incorrect. Make sure you call activateApp " +
                    "from your Application's onCreate method");
        }

        cancelPendingSuspend();

        final long now = System.currentTimeMillis();
        final Context appContext = activity.getApplicationContext();
        final String activityName = AppContext.getActivityName(activity);
        Runnable handlePause = new Runnable() {
            @Override
            public void run() {
                if (null == currentSession) {

                    currentSession = new SessionInfo(now, null);
                }
                currentSession.setLastEventTime(now);
                // The scheduled task checks the count again when it runs, because a resume may
                // arrive after scheduling but before the cancel takes effect.
                if (resumedActivityCount.get() <= 0) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (resumedActivityCount.get() <= 0) {
                                SessionStore.store(appContext, activityName, currentSession, appId);
                                SessionInfo.clearCurrent();
                                currentSession = null;
                            }
                            synchronized (lock) {
                                pendingSuspend = null;
                            }
                        }
                    };

                    synchronized (lock) {
                        pendingSuspend = executor.schedule(
                                runnable,
                                getSessionTimeout(),
                                TimeUnit.SECONDS
                        );
                    }
                }
                // Example: a last resume 4500 ms before now gives (4500) / 1000 = 4 by integer
                // division. With no resume yet, the value is 0.
                long snapshot = lastResumeTime;
                long resumeTimeInMilliseconds = 0;
                if (snapshot > 0)
                    resumeTimeInMilliseconds = (now - snapshot) / 1000;

                TimeLogger.logDuration(activityName, resumeTimeInMilliseconds);
                currentSession.persist();
            }
        };
        executor.execute(handlePause);
    }

    /**
     * Settings are looked up by Preferences.getAppId(), and the default timeout is used when none
     * are stored. The result is in seconds.
     */
    private static int getSessionTimeout() {
        SessionConfig settings =  SessionConfigStore.fetch(Preferences.getAppId());
        if (settings == null) {
            return SessionDefaults.getTimeout();
        } else {
            return settings.getTimeout();
        }
    }


    /**
     * cancel(false) does not interrupt a suspend that is already running. That task clears the
     * field itself under the same lock.
     */
    private static void cancelPendingSuspend() {
        synchronized (lock) {
            if (pendingSuspend != null) {
                pendingSuspend.cancel(false);
            }
            pendingSuspend = null;
        }
    }
}
