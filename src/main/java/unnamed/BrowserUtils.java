package unnamed;

public final class BrowserUtils {
}
