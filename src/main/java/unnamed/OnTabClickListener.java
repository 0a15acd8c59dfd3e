package unnamed;

/**
 * A tab of the bottom bar was tapped.
 */
public interface OnTabClickListener {
	void onTabClick(BottomTab tab);
}
