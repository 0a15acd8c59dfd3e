/*
 * Resolves a partner ID into a wrapped String result.
 */
package unnamed;

public interface Resolver {
    TrackerWrapper<String> resolve(final String partnerId);
}
