package unnamed;

import java.util.List;

/**
 * List helpers of the view-model screens.
 */
public class ListUtils {

	public interface IndexedAction {
		void run(Object item, Object index);
	}

	/**
	 * Runs the action for each item of the list with the item's index (an Integer), in order.
	 */
	public void forEach(List<?> list, IndexedAction action) {
		for (int i = 0; i < list.size(); i++) {
			action.run(list.get(i), i);
		}
	}
}
