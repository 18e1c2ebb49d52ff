package com.sydalor.sps.i18n;

import java.util.Locale;
import java.util.Map;

/**
 * Interface for querying internationalization resource files.
 */
public interface I18nProvider {
	/**
	 * Returns the text for the specified key in the current locale.
	 *
	 * @param key The key for the text
	 * @return The formatted text
	 */
	public String getText(String key);

	/**
	 * Returns the text for the specified key.
	 *
	 * @param key          The key for the text
	 * @param defaultValue The default value
	 * @return The formatted text
	 */
	public String getText(String key, String defaultValue);

	/**
	 * Returns the text for the specified key.
	 *
	 * @param key          The key for the text
	 * @param defaultValue The default value
	 * @param args         The list of arguments to use for formatting
	 * @return The formatted text
	 */
	public String getText(String key, String defaultValue, Object... args);

	/**
	 * Returns the text for the specified key in the given locale.
	 */
	public String getText(String key, Locale locale, Object... args);

	/**
	 * Parses and replaces handlebar tokens with values from a Map of arguments.
	 */
	public String getText(String key, Map<String, String> params);

}
