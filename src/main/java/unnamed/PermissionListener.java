package unnamed;

import com.seltavio.cca.sys.permissions.Permission;

/**
 * Receives the outcome of a permission request made through {@link Permission}. The activity that
 * asked (or whose fragment asked) gets it when it implements this; a fragment that asked and
 * implements it gets it first. Each method returns true when it handled the outcome.
 */
public interface PermissionListener {

    /**
     * Every permission of the group was granted.
     */
    default boolean onPermissionGranted(Permission permission) {
        return false;
    }

    /**
     * The group was refused for good ("don't ask again"), or a special permission was not given
     * in the system settings.
     */
    default boolean onPermissionDenied(Permission permission) {
        return false;
    }

    /**
     * The group was refused but may be asked for again: the user should be told why it's needed.
     */
    default boolean onPermissionRationale(Permission permission) {
        return false;
    }
}
