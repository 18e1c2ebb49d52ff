/*
 * Answers Spring message lookups from two fixed classpath resource bundles, "web" and "gui", while
 * the editing methods of the bundle-manager interface throw NotImplementedException. Each
 * getMessage overload goes through resolveCode, which gets the raw text from
 * resolveCodeWithoutArguments and then formats it. A code found in no bundle comes back unchanged,
 * and callers detect a miss by comparing the result with the code.
 */
package com.sydalor.sps.i18n;

import com.sydalor.sps.utils.SpsUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

/**
 * Read-only bundle manager backed by classpath resource bundles.
 */

public class DefaultI18nBundleManager
		implements MessageSource, I18nBundleManager {

	/**
	 * List order is lookup priority: a code defined in both bundles resolves from "web". The list
	 * is fixed-size, and getBundles hands out this same instance.
	 */
	protected final List<String> bundles = Arrays.asList("web", "gui");

	@Override
	public boolean addBundle(String name) throws IOException {
		throw new NotImplementedException("I18nBundleManager.addBundle(String)");
	}

	@Override
	public List<String> getBundles() {
		return bundles;
	}

	@Override
	public Collection<String> getKeys(String bundle) {
		try {
			// Uses the JVM default locale with normal fallback; a missing bundle yields an empty
			// list instead of an exception.
			ResourceBundle resourceBundle = ResourceBundle.getBundle(bundle);

			return resourceBundle.keySet();
		} catch (MissingResourceException e) {
			return Collections.emptyList();
		}
	}

	@Override
	public Map<String, String> getTexts(String bundle, String key) {
		Map<String, String> map = new LinkedHashMap<>();

		ResourceBundle resourceBundle = null;

		// The no-fallback control skips the JVM default locale but still searches the base bundle,
		// so a language without its own file can get the base text. A language whose key is found
		// nowhere is left out of the map rather than given an empty value.
		for (Map.Entry<String, String> entry : SpsUtils.getSupportedLanguages().entrySet()) {
			try {
				resourceBundle = ResourceBundle
						.getBundle(bundle, LocaleUtils.toLocale(entry.getKey()),
								ResourceBundle.Control
										.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));

				map.put(entry.getKey(), resourceBundle.getString(key));
			} catch (MissingResourceException e) {
				// Ignore exception if resource does not exist.
			}
		}

		return map;
	}

	@Override
	public void setTexts(String bundle, String key, Map<String, String> texts) {
		throw new NotImplementedException("I18nBundleManager.setTexts(String,String,Map)");
	}

	@Override
	public boolean removeKey(String bundle, String key) {
		throw new NotImplementedException("I18nBundleManager.removeKey(String,String)");
	}

	@Override
	public boolean renameKey(String bundle, String oldKey, String newKey) {
		throw new NotImplementedException("I18nBundleManager.removeKey(String,String,String)");
	}

	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		ResourceBundle resourceBundle;

		// The first bundle holding the code wins; a missing bundle or key moves on to the next.
		for (String bundle : bundles) {
			try {
				resourceBundle = ResourceBundle.getBundle(bundle, locale,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));

				return resourceBundle.getString(code);
			} catch (MissingResourceException e) {
				// Ignore exception if resource does not exist.
			}
		}

		return code;
	}

	protected String resolveCode(String code, Object[] args, Locale locale) {
		String text = resolveCodeWithoutArguments(code, locale);

		// Texts without a brace skip MessageFormat, so their apostrophes stay as written. "Hi {0}"
		// with args ["Ann"] gives "Hi Ann"; a pattern MessageFormat rejects, such as "{x}", comes
		// back unformatted.
		if (StringUtils.isNotBlank(text) && text.indexOf('{') >= 0) {
			try {
				return new MessageFormat(text).format(args);
			} catch (Exception e) {
				return text;
			}
		}

		return text;
	}

	/**
	 * A code that no bundle has gives the default message; with no default, the code itself.
	 */
	@Override
	public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		String text = resolveCode(code, args, locale);

		// A bundle entry whose text equals its own code also counts as a miss here.
		return (defaultMessage != null && code.equals(text)) ? defaultMessage : text;
	}

	@Override
	public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
		return resolveCode(code, args, locale);
	}

	public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
		String text = "";

		// The first code whose text differs from the code itself is returned.
		for (String code : resolvable.getCodes()) /* Order matters! */
		{
			text = resolveCode(code, resolvable.getArguments(), locale);

			if (!code.equals(text)) {
				return text;
			}
		}

		// When no code resolves, the result is an empty string.
		return "";
	}
}
