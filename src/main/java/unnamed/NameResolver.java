/*
 * Contract for turning a `LookupPackage` into a list of names; an implementation may return null.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.seltavio.cca.core.api.structure.LookupPackage;

import java.util.List;

public interface NameResolver {
    @Nullable
    List<String> resolveNames(LookupPackage data);
}
