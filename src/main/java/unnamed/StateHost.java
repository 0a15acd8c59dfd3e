package unnamed;

import android.os.Bundle;

/**
 * A host activity that keeps the state of its screens while their views are gone (tab switches),
 * by key.
 */
public interface StateHost {

	/**
	 * @return the state kept under the key, or null
	 */
	Bundle getBundle(String key);

	void putBundle(String key, Bundle state);
}
