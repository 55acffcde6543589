/*
 * Resolves display text by key from a single resource bundle loaded once at class initialization.
 */
package de.norvino.pman;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "de.norvino.pman.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// An absent key comes back wrapped in exclamation marks rather than throwing, so gaps
			// in the bundle show up in the output.
			return '!' + key + '!';
		}
	}
}
