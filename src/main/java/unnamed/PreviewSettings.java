package unnamed;

/**
 * Call screen theme shown by the preview screen; ThemeFragment maps it from the checked theme.
 */
public enum PreviewSettings {
	BLACK,
	BLUE,
	WHITE
}
