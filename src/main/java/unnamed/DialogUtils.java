package unnamed;

public final class DialogUtils {
	public enum ClearType { RECENT_CALLS, BLOCKED_CALLS }
	public interface StringCallback { void onResult(String value); }
}
