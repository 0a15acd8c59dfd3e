package unnamed;

import com.seltavio.cca.core.cache.PhoneNumberFilterCache;
import com.seltavio.cca.core.sync.ServerSync;

/**
 * Makes a change of the blocking switches take effect: the kept filter verdicts are computed
 * anew and the changed settings go to the server.
 */
public class BlockingRefresher {

	private BlockingRefresher() {
	}

	public static void refresh() {
		new Thread(PhoneNumberFilterCache::rebuild, "BlockingRefresher").start();
		ServerSync.requestSync();
	}
}
