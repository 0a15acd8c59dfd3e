package unnamed;

/**
 * ActivityTracker calls onActivityEvent on created, resumed and paused events.
 */
public class SessionHooks {
    /**
     * Empty body.
     */
    public static void init() {
    }


    /**
     * Called on activity created, resumed and paused events; currently does nothing.
     */
    public static void onActivityEvent() {
    }

}
