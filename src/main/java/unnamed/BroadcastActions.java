package unnamed;

/**
 * Actions of the app's local broadcasts.
 */
public class BroadcastActions {

    private BroadcastActions() {
    }

    /** Asks the open missed-call screen to close. */
    public static final String FINISH_ACTION = "com.seltavio.cca.action.FINISH";
}
