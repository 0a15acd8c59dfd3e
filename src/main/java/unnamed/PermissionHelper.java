package unnamed;

import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Brings the app's copy of the phone's contacts up to date once the permissions allow it. A sync
 * runs off the main thread and is announced on the event bus with this class as the sender:
 * DATA_SYNC_BEGIN, then DATA_SYNC_FINISH.
 */
public class PermissionHelper {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();

    private PermissionHelper() {
    }

    /**
     * First start of the app: the contacts are read for the first time.
     */
    public static void onFirstRun() {
        refresh();
    }

    /**
     * Permissions may have changed: with the contacts permission the contacts are read again.
     */
    public static void refresh() {
        if (Permission.GROUP_CONTACTS.isGranted()) {
            requestSync();
        }
    }

    /**
     * Queues a sync of the contacts; syncs run one after another.
     */
    public static void requestSync() {
        pending.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NotificationManager.post(NotificationManager.Event.DATA_SYNC_BEGIN, PermissionHelper.class, null);
                try {
                    ContactLookup.syncAll();
                } catch (RuntimeException e) {
                    LogHelper.logErrorWithTrace(PermissionHelper.class, "Contact sync failed", e);
                } finally {
                    pending.decrementAndGet();
                    NotificationManager.post(NotificationManager.Event.DATA_SYNC_FINISH, PermissionHelper.class, null);
                }
            }
        });
    }

    /**
     * True while a sync is queued or running.
     */
    public static boolean isSyncing() {
        return pending.get() > 0;
    }
}
