/*
 * Holds one global debug switch, set to false.
 */
package unnamed;

public class DebugFlags {
    public static final Boolean DEBUG_ENABLED = false;
}
