package unnamed;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * Brings the data of an earlier version of the app up to date once: opening the database runs
 * its upgrade steps, and the copies of the phone's contacts are made anew. Success is kept in
 * MIGRATION_IS_SUCCESS, so a failed run is repeated at the next start.
 */
public class MigrationRunner {

	private MigrationRunner() {
	}

	public static void run() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (new CallLogEntry().getWritableDatabase() == null) return;
					ContactLookup.syncAll();
					Preferences.Option.MIGRATION_IS_SUCCESS.set(true);
				} catch (RuntimeException e) {
					LogHelper.logErrorWithTrace(MigrationRunner.class, "Migration failed", e);
				}
			}
		}, "MigrationRunner").start();
	}
}
