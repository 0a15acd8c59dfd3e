/*
 * Immutable pairing of a non-null Uri with an int index. Both fields take part in equality and
 * hashing, so two items with the same Uri but different indices are distinct.
 */
package unnamed;

import android.net.Uri;
import androidx.annotation.NonNull;

public final class UriItem {
    private final Uri uri;
    private final int index;

    public UriItem(@NonNull Uri uri, int index) {
        // Only the Uri is checked; any int, including a negative one, is accepted as the index.
        if (uri == null) {
            throw new IllegalArgumentException("URI must not be null.");
        }

        this.uri = uri;
        this.index = index;
    }

    public Uri getUri() {
        return uri;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof UriItem)) {
            return false;
        }

        final UriItem other = (UriItem) o;

        return index == other.index && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        // XORs the Uri's hash with the index, which is consistent with `equals` because equal
        // items share both values.
        return uri.hashCode() ^ index;
    }
}
