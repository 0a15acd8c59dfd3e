package unnamed;

/**
 * Row callback of the settings, support and question lists: what happened (a switch's new state, the
 * tapped view or the row's item) and the row's position (an Integer).
 */
public interface RowListener {
	void onRowEvent(Object value, Object position);
}
