package com.seltavio.cca.ui;

/**
 * A screen that may keep itself when Back is pressed.
 */
public interface BackAwareFragment {

	/**
	 * @return false to stay on the screen
	 */
	boolean canGoBack();
}
