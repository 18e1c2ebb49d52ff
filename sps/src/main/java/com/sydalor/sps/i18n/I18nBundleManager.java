package com.sydalor.sps.i18n;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * Interface for managing multiple bundles of internationalization resources.
 * <p/>
 * Implementations should manage a basename (basePath) and provide functionality
 * to add bundles (collections of resource files for each language)
 * along with an interface for managing and loading content based on supported
 * languages and language code.
 */
public interface I18nBundleManager extends MessageSource {

	/**
	 * Adds a new bundle for each supported language, and creates base bundle.
	 *
	 * @param name Name of the bundle
	 * @return Boolean indicating whether or not the bundle files were created
	 * @throws IOException
	 */
	public boolean addBundle(String name) throws IOException;

	/**
	 * Returns a list of all currently defined bundle names.
	 *
	 * @return List containing bundle names
	 */
	public List<String> getBundles();

	/**
	 * Returns a list of all keys contained in the specified bundle.
	 *
	 * @param bundle String indicating the bundle to load
	 * @return Collection of all keys in bundle
	 */
	public Collection<String> getKeys(String bundle);

	/**
	 * Returns a map containing each supported language and the text for the key in the bundle.
	 *
	 * @param bundle String indicating the bundle to load
	 * @param key    String key to load text value for
	 * @return Map containing the text value for each language
	 */
	public Map<String, String> getTexts(String bundle, String key);

	/**
	 * Set the values for a given key in bundle to the correct language.
	 *
	 * @param bundle String indicating the bundle to manage
	 * @param key    Key to assign values to
	 * @param texts  Map of the text values and their language
	 */
	public void setTexts(String bundle, String key, Map<String, String> texts);

	/**
	 * Remove a given key and all its corresponding values from a bundle.
	 *
	 * @param bundle String indicating the bundle to manage
	 * @param key    Key to remove
	 * @return Boolean indicating whether or not key was removed
	 */
	public boolean removeKey(String bundle, String key);

	/**
	 * Rename an existing key and retain all values
	 *
	 * @param bundle String indicating the bundle to manage
	 * @param oldKey Original key to rename
	 * @param newKey New name for key
	 * @return Boolean indicating whether or not the key was renamed
	 */
	public boolean renameKey(String bundle, String oldKey, String newKey);

}
