package unnamed;

/**
 * Kinds of caller number that the missed-call screen shows without a number.
 */
public enum NumberType {
    PRIVATE,
    UNKNOWN,
    ALPHANUMERIC
}
