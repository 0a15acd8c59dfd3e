package unnamed;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Implementations may return null instead of a list of names.
 */
public interface NameResolver {
    @Nullable
    List<String> resolveNames(LookupRequest data);
}
