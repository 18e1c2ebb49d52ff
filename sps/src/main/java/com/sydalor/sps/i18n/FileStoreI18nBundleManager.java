/*
 * Serves and edits message properties files kept in the "i18n" directory under the SPS home, on
 * top of Spring's reloadable message source. afterPropertiesSet registers a basename for each
 * matching file, sets the default locale and switches to file-system loading;
 * calculateAllFilenames then anchors Spring's candidate names in that directory. The editing
 * methods map the first supported language to name.properties and every other language to
 * name_<code>.properties. They read and rewrite those files directly and clear the message cache
 * so that later lookups see the changes.
 */
package com.sydalor.sps.i18n;

import com.sydalor.sps.SPS;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.LocaleUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.FileSystemResourceLoader;

public class FileStoreI18nBundleManager extends ReloadableResourceBundleMessageSource implements InitializingBean,
		I18nBundleManager {

	/**
	 * Group 1 is the basename and the optional part after the underscore is the locale suffix, so
	 * "web.properties" and "web_de.properties" both give "web".
	 */
	private final Pattern pattern = Pattern.compile("([a-zA-Z0-9]+)(?:_(.*?))?.properties");

	@Override
	public void afterPropertiesSet() throws Exception {
		// The directory holds both base and language files, so one basename is added once per
		// file. Spring keeps basenames in a set, so the repeats collapse.
		File[] fs = getBase().listFiles();

		Matcher matcher;

		if (fs != null && fs.length > 0) {
			String name;
			for (File f : fs) {
				matcher = pattern.matcher(f.getName());

				if (matcher.matches()) {
					name = matcher.group(1);

					this.addBasenames(new String[]{name});
				}
			}
		}

		// The first supported language becomes the default locale; an empty language map makes
		// next() throw NoSuchElementException.
		final Locale defaultLocale = LocaleUtils.toLocale(SpsUtils.getSupportedLanguages().keySet().iterator().next());

		this.setDefaultLocale(defaultLocale);

		// Set last so that it replaces any loader the context supplied before initialization; the
		// file names built below are file-system paths.
		super.setResourceLoader(new FileSystemResourceLoader());
	}

	protected File getBase() {
		// mkdir creates only the last level, so the SPS home must already exist.
		File baseDir = new File(SPS.getHome(), "i18n");
		if (!baseDir.exists()) {
			baseDir.mkdir();
		}

		return baseDir;
	}

	/**
	 * Basenames don't include the i18n directory, so file names outside of it are
	 * resolved against the base directory.
	 */
	@Override
	protected List<String> calculateAllFilenames(String basename, Locale locale) {
		final List<String> results = new ArrayList<>();

		String basePath = getBase().getPath();

		// For basename "web" and locale de, Spring's names such as "web_de" and "web" become paths
		// inside the i18n directory, and Spring appends the file extension when loading. Names
		// that already start with the base path are kept as they are, which avoids a double
		// prefix.
		for (String filename : super.calculateAllFilenames(basename, locale)) {
			if (!filename.startsWith(basePath)) {
				results.add(new File(getBase(), filename).getPath());
			} else {
				results.add(filename);
			}
		}

		return results;
	}

	// I18nBundleManager Implementation ////////////////////////////////////////////////////////

	@Override
	public boolean addBundle(String name) throws IOException {
		File file;
		int i = 0;
		int t = 0;

		// i marks the first language, which gets the base file; t counts files created by this
		// call, and existing files are left untouched.
		for (Map.Entry<String, String> entry : SpsUtils.getSupportedLanguages().entrySet()) {
			if (i == 0) {
				file = new File(getBase(), name + ".properties");
			} else {
				file = new File(getBase(), name + "_" + entry.getKey() + ".properties");
			}

			if (!file.exists() && file.createNewFile()) {
				t++;
			}

			i++;
		}

		// The bundle is registered even when every file already existed.
		this.addBasenames(new String[]{name});
		this.clearCache();

		return t > 0;
	}

	@Override
	public List<String> getBundles() {
		return new ArrayList<>(this.getBasenameSet());
	}

	@Override
	public Collection<String> getKeys(String bundle) {
		checkBundleExists(bundle);

		// Only the base file is read, so keys that exist only in language files are not listed.
		File file = new File(getBase(), bundle + ".properties");

		Properties props = loadFile(file);

		Collection<String> keys = new ArrayList<>(props.size());

		Enumeration<Object> e = props.keys();
		while (e.hasMoreElements()) {
			keys.add(e.nextElement().toString());
		}

		return keys;
	}

	@Override
	public Map<String, String> getTexts(String bundle, String key) {
		checkBundleExists(bundle);

		File file;
		int i = 0;
		Properties props;

		Map<String, String> texts = new LinkedHashMap<>();

		for (Map.Entry<String, String> entry : SpsUtils.getSupportedLanguages().entrySet()) {
			if (i == 0) {
				file = new File(getBase(), bundle + ".properties");
			} else {
				file = new File(getBase(), bundle + "_" + entry.getKey() + ".properties");
			}

			// A language with no file is left out of the map; a file without the key gives "".
			if (file.exists()) {
				props = loadFile(file);

				texts.put(entry.getKey(), props.getProperty(key, ""));
			}

			i++;
		}

		return texts;
	}

	@Override
	public void setTexts(String bundle, String key, Map<String, String> texts) {
		checkBundleExists(bundle);

		File file;
		int i = 0;
		Properties props;

		for (Map.Entry<String, String> entry : SpsUtils.getSupportedLanguages().entrySet()) {
			if (i == 0) {
				file = new File(getBase(), bundle + ".properties");
			} else {
				file = new File(getBase(), bundle + "_" + entry.getKey() + ".properties");
			}

			// Missing files are created even for languages absent from texts. A failed creation is
			// only printed, and loadFile then throws for that language.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Languages absent from texts keep their current value. Properties.store rewrites the
			// whole file, so its comments and line order are not kept.
			if (texts.containsKey(entry.getKey())) {
				props = loadFile(file);
				props.put(key, texts.get(entry.getKey()));

				saveFile(file, props);
			}

			i++;
		}

		this.addBasenames(new String[]{bundle});
		this.clearCache();
	}

	@Override
	public boolean removeKey(String bundle, String key) {
		checkBundleExists(bundle);

		File file;
		int i = 0;
		int t = 0;
		Properties props;

		for (Map.Entry<String, String> entry : SpsUtils.getSupportedLanguages().entrySet()) {
			if (i == 0) {
				file = new File(getBase(), bundle + ".properties");
			} else {
				file = new File(getBase(), bundle + "_" + entry.getKey() + ".properties");
			}

			if (file.exists()) {
				props = loadFile(file);

				// Returns true only if at least one language file held the key, and clears the
				// cache only then.
				if (props.containsKey(key)) {
					props.remove(key);

					saveFile(file, props);

					t++;
				}
			}

			i++;
		}

		if (t > 0) {
			clearCache();

			return true;
		}

		return false;
	}

	@Override
	public boolean renameKey(String bundle, String oldKey, String newKey) {
		checkBundleExists(bundle);

		File file;
		int i = 0;
		int t = 0;
		Properties props;

		for (Map.Entry<String, String> entry : SpsUtils.getSupportedLanguages().entrySet()) {
			if (i == 0) {
				file = new File(getBase(), bundle + ".properties");
			} else {
				file = new File(getBase(), bundle + "_" + entry.getKey() + ".properties");
			}

			if (file.exists()) {
				props = loadFile(file);

				if (props.containsKey(oldKey)) {
					// An existing newKey entry in the same file is overwritten by the old key's
					// text.
					String text = (String) props.remove(oldKey);

					props.setProperty(newKey, text);

					saveFile(file, props);

					t++;
				}
			}

			i++;
		}

		if (t > 0) {
			clearCache();

			return true;
		}

		return false;
	}

	private void checkBundleExists(String bundle) {
		// The check uses the registered basenames, which come from the directory scan, addBundle
		// and setTexts.
		if (!getBundles().contains(bundle)) {
			throw new RuntimeException("Bundle \"" + bundle + "\" does not exist");
		}
	}

	/**
	 * Read errors are printed and thrown, so that no caller saves a partly read file over the
	 * whole one.
	 */
	private Properties loadFile(File f) {
		Properties props = new Properties();
		FileInputStream input = null;

		try {
			input = new FileInputStream(f);

			props.load(input);
		} catch (Exception e) {
			e.printStackTrace();

			throw new RuntimeException(e);
		} finally {
			MqttUtils.closeQuietly(input);
		}

		return props;
	}

	private void saveFile(File f, Properties props) {
		FileOutputStream output = null;

		try {
			output = new FileOutputStream(f);

			props.store(output, "");
		} catch (Exception e) {
			e.printStackTrace();

			throw new RuntimeException(e);
		} finally {
			MqttUtils.closeQuietly(output);
		}
	}
}
