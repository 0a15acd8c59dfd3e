package com.seltavio.cca.ui.help.overlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.LogHelper;

/**
 * Base of the help builders of the screens. A builder may have translated variants named after it
 * with the language as suffix (HelpOverlayRecentCalls_DE); obtain gives the variant of the current
 * language, or the builder itself.
 */
public class HelpOverlayBuilder {

	private static final Map<String, HelpOverlayBuilder> instances = new HashMap<>();

	protected static synchronized HelpOverlayBuilder obtain(Class<? extends HelpOverlayBuilder> builderClass) {
		String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
		String key = builderClass.getName() + "_" + language;
		HelpOverlayBuilder builder = instances.get(key);
		if (builder == null) {
			try {
				builder = (HelpOverlayBuilder) Class.forName(key).newInstance();
			} catch (ClassNotFoundException e) {
				builder = newInstance(builderClass);
			} catch (ReflectiveOperationException | ClassCastException e) {
				LogHelper.logWarning(HelpOverlayBuilder.class, "No help in " + language + ": " + e.getMessage());
				builder = newInstance(builderClass);
			}
			instances.put(key, builder);
		}
		return builder;
	}

	private static HelpOverlayBuilder newInstance(Class<? extends HelpOverlayBuilder> builderClass) {
		try {
			return builderClass.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Help builder " + builderClass.getName() + " needs a public no-argument constructor", e);
		}
	}
}
