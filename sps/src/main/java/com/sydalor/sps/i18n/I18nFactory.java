package com.sydalor.sps.i18n;

import com.sydalor.sps.SPS;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class I18nFactory {

	private static I18nBundleManager i18nBundleManager;

	private static I18nProvider provider;

	/**
	 * Created lazily on first use. This class only ever assigns a DefaultI18nBundleManager here.
	 */
	public static I18nBundleManager getI18nBundleManager() {
		if (i18nBundleManager == null) {
			i18nBundleManager = new DefaultI18nBundleManager();
		}

		return i18nBundleManager;
	}

	public static I18nProvider getI18nProvider() {
		if (provider == null) {
			provider = new DefaultI18nProvider();
		}

		return provider;
	}

	static class DefaultI18nProvider implements I18nProvider {

		@Override
		public String getText(String key) {
			return getText(key, (String) null);
		}

		@Override
		public String getText(String key, String defaultText) {
			return I18nFactory.getI18nBundleManager().getMessage(key, new Object[0], defaultText, SPS.getLocale());
		}

		@Override
		public String getText(String key, String defaultText, Object... args) {
			return I18nFactory.getI18nBundleManager().getMessage(key, args, defaultText, SPS.getLocale());
		}

		@Override
		public String getText(final String key, Locale locale, Object... args) {
			if (locale == null) {
				locale = SPS.getLocale();
			}

			// The key is passed as the default text.
			return I18nFactory.getI18nBundleManager().getMessage(key, args, key, locale);
		}

		@Override
		public String getText(final String key, final Map<String, String> args) {
			final String text = getText(key);

			// An unresolved key returns the key itself, which is rendered here as "".
			if (key == null || key.equals(text)) {
				return "";
			}

			final Pattern pi = Pattern.compile("@");  /* i18n argument token pattern */
			final Pattern ph = Pattern.compile("\\{(\\S+?)\\}"); /* Handlebar argument token pattern */
			final Pattern pa = Pattern.compile("\\{[^\\s}]*@[^\\s}]*\\}"); /* Handlebar token holding an i18n argument token */

			final String[] items = text.split("\n");
			final List<String> results = new ArrayList<>();

			final String none = getText("word.none");

			StringBuffer buf = new StringBuffer(20);
			Matcher mi = null, mh = null;

			/* i18n argument tracking */

			int i, j;
			int a = -1;  /* Start index of i18n block where we have arguments to evaluate */
			int b = -1;  /* End index of i18n block */

			String s;

			/* Locate the block of lines containing i18n argument tokens */

			for (i = 0; i < items.length; i++) {
				// Lines with an '@' inside a handlebar token form one block, from the first such
				// line (a) to the last (b), whose token then changes on every pass. With no such
				// line, a and b stay -1, and every line is processed once.
				mi = pa.matcher(items[i]);

				if (mi.find()) {
					a = (a < 0) ? i : a;
					b = (b < i) ? i : b; /* Will be the end index after we're done */
				}
			}

			lines:
			for (j = 0, i = 0; i < items.length; i++) {
				s = items[i];

				/* Substitute i18n arguments (if any) */

				if (i >= a && i <= b) {
					mi = pi.matcher(s);

					while (mi.find()) {
						// On pass 0 each '@' is removed. On pass j, an '@' before '}' becomes j
						// and any other becomes j+1. For example, "{name@}" yields {name},
						// {name1}, {name2} on successive passes.
						mi.appendReplacement(buf, (j == 0) ? "" : String.valueOf(s.startsWith("}", mi.end()) ? j : j + 1));
					}

					mi.appendTail(buf);

					s = buf.toString();
					buf.setLength(0);
				}

				/* Substitute Handlebar arguments (if any) */

				mh = ph.matcher(s);

				while (mh.find()) {
					s = mh.group(1);

					if (args != null && args.containsKey(s)) {
						// quoteReplacement keeps '$' and '\' in argument values literal. Blank
						// values are replaced by the "word.none" text.
						mh.appendReplacement(buf, Matcher.quoteReplacement(StringUtils.defaultIfBlank(args.get(s), none)));
					} else {
						// A missing argument drops the line. When that happens on the block's last
						// line, the repetition ends and j resets.
						j = (i == b) ? 0 : j;

						/* Unresolved argument: the line is not added */
						buf.setLength(0);
						continue lines;
					}
				}

				mh.appendTail(buf);

				results.add(buf.toString());
				buf.setLength(0);

				/* Cleanup and iterate */

				j = (i == b) ? j + 1 : j;   /* Increment j so we resolve the arguments correctly */
				// After the block's last line resolves, the block is rendered again with the next
				// index. With args name=A and name1=B, "- {name@}" gives "- A" then "- B", and the
				// missing name2 stops the repetition.
				i = (i == b) ? a - 1 : i;   /* Go back to the start of the block */
			}

			return StringUtils.join(results, "\n");
		}

	}

}
