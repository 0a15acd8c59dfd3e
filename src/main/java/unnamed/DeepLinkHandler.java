package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.seltavio.cca.ui.CCAFragmentActivity;

import java.util.Arrays;

/**
 * Web links into the app (https://&lt;host&gt;/&lt;app&gt;/[android|ios/]&lt;action&gt;/...) that reach the main
 * screen. A "purchase" link opens the store; any other action just shows the main screen.
 */
public final class DeepLinkHandler {

	/** Origin key of the store opened by a link. */
	static final String ORIGIN = "DEEP_LINK";

	private DeepLinkHandler() {
	}

	/**
	 * @return true when the intent was such a link and is handled
	 */
	public static boolean handle(Activity activity, Intent intent) {
		String action = actionOf(intent == null ? null : intent.getData());
		if (action == null) {
			return false;
		}
		if ("purchase".equals(action) && activity instanceof CCAFragmentActivity) {
			((CCAFragmentActivity) activity).openStore(ORIGIN);
		}
		LogHelper.logInfo(activity, "deep link " + action);
		return true;
	}

	/**
	 * The action of a web link: the path segment after the app's and the optional platform's.
	 */
	static String actionOf(Uri uri) {
		if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getEncodedPath() == null) {
			return null;
		}
		String[] path = uri.getEncodedPath().split("/");
		if (path.length < 3) {
			return null;
		}
		String[] params = Arrays.copyOfRange(path, path[2].equals("android") || path[2].equals("ios") ? 3 : 2, path.length);
		return params.length == 0 || params[0].isEmpty() ? null : params[0];
	}
}
