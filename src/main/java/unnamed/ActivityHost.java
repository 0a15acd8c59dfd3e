/*
 * Contract for something that exposes an Activity, reports whether it is attached and can resume.
 */
package unnamed;

import android.app.Activity;

public interface ActivityHost {

    boolean isAttached();

    void resume();

    Activity getActivity();
}
