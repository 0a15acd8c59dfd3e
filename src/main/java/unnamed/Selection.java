/*
 * Base type for three kinds of selection: a list of `UriItem`s, a window given by start and end
 * ints, or everything. The variant constructors are package-private, and `Selections` validates
 * the arguments before creating them.
 */
package unnamed;

import java.util.List;

public class Selection {
    public static final class UriSelection extends Selection {
        private final List<UriItem> uris;

        UriSelection(List<UriItem> uris) {
            this.uris = uris;
        }

        public List<UriItem> getUris() {
            return uris;
        }
    }

    public static final class WindowSelection extends Selection {
        private final int start;
        private final int end;

        WindowSelection(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Has no state, so one shared instance is enough.
     */
    public static final class FullSelection extends Selection {
        FullSelection() {

        }
    }
}
