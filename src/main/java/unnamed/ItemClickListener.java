package unnamed;

/**
 * Row click of the RecyclerView adapters: the item of the row that was tapped.
 */
public interface ItemClickListener<T> {
	void onCallClicked(T item);
}
