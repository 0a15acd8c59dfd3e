/*
 * Factory methods that check their arguments before building `Selection` variants, throwing
 * `IllegalArgumentException` on bad input.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.List;

public final class Selections {
    /**
     * Shared single instance, since `FullSelection` has no fields.
     */
    public final static Selection.FullSelection EVERYTHING = new Selection.FullSelection();

    /**
     * Null or empty lists are rejected; the list itself is stored as given.
     */
    public static Selection.UriSelection ofUris(@NonNull List<UriItem> uris) {
        if (uris == null || uris.isEmpty()) {
            throw new IllegalArgumentException("Uris must not be null or empty.");
        }

        return new Selection.UriSelection(uris);
    }

    /**
     * Example: (0, 0) and (3, 7) are accepted, (-1, 2) fails the start check, and (3, 2) fails the
     * order check.
     */
    public static Selection.WindowSelection ofWindow(int start, int end) {
        if (start < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        }

        if (end < start) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }

        return new Selection.WindowSelection(start, end);
    }
}
