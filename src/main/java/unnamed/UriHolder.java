/*
 * Wraps a list of Uris passed to its package-private constructor; it has no accessors.
 */
package unnamed;

import android.net.Uri;

import java.util.List;

public class UriHolder {
    private final List<Uri> uris;

    UriHolder(List<Uri> uris) {
        this.uris = uris;
    }


}
