/*
 * Serves localized strings for one resource group from a root properties file plus per-locale
 * files read through the persistence service, and lets the root be edited and stored back. Each
 * locale's Properties uses its parent locale's Properties as defaults, so a chain ends at the
 * root, and every link is cached in propertyMap. Edits go only to the root, which is the same
 * object cached under Locale.ROOT, so they show through every chain at once. reset empties the
 * cache and loads the root file again.
 */
package com.raldaro.wcf.core.module.strings;

import com.raldaro.wcf.datasupport.util.StringLoader;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WritableStringLoader implements StringLoader {
	private static final String SUFFIX = ".properties";
	private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

	private final String resourceGroup;
	private final String baseName;
	private final String rootName;
	private final SortedProperties root;
	private final Map<Locale, Properties> propertyMap = new HashMap<>();

	public WritableStringLoader(@NotNull String resourceGroup, @NotNull String baseName) {
		this.resourceGroup = resourceGroup;
		this.baseName = baseName;
		this.rootName = baseName + SUFFIX;
		this.root = new SortedProperties();
		loadRoot();
	}

	@Nullable
	@Override
	public String getString(@NotNull Locale locale, @NotNull String key, @Nullable String fallback) {
		// getProperty follows the defaults chain, so a key missing from fr_CA is looked up in fr
		// and then in the root before the fallback is used.
		final String string = getProperties(locale).getProperty(key, null);
		return string != null ? string : fallback;
	}

	public void setString(@NotNull String key, @Nullable String string) {
		if(string == null) {
			root.remove(key);
		} else {
			root.put(key, string);
		}
	}

	@NotNull
	public String addStringWithKeyPrefix(@NotNull String prefix, @NotNull String string) {
		String key = null;
		synchronized(this.root) {
			// An existing key under the prefix whose value equals the string is reused. The first
			// match in the table's iteration order wins.
			for(final Map.Entry<Object,Object> entry: this.root.entrySet()) {
				final String entryKey = (String)entry.getKey();
				final String entryString = (String)entry.getValue();
				if(entryKey.startsWith(prefix) && entryString.equals(string)) {
					key = entryKey;
					break;
				}
			}
			if(key == null) {
				// Probing starts at three quarters of the current size rather than zero. With 8
				// entries it tries prefix6, then prefix7 and so on, until a key is free.
				int i = (int)(this.root.size() * 0.75);
				while(true) {
					key = prefix + i;
					if(!this.root.containsKey(key)) { break; }
					i++;
				}
				this.root.put(key, string);
			}
			return key;
		}
	}

	@NotNull
	public Properties getRoot() {
		return this.root;
	}

	public void setRoot(@NotNull Properties root) {
		synchronized(this.root) {
			this.root.clear();
			this.root.putAll(root);
		}
	}

	public void store() throws IOException {
		OutputStream os = null;
		try {
			os = PERSISTENCE_SERVICE.store(this.resourceGroup, this.rootName);
			this.root.store(os, null);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	public void reset() {
		synchronized(propertyMap) {
			propertyMap.clear();
			loadRoot();
		}
	}

	private void loadRoot() {
		// The root is registered under ROOT before loading, so lookups still chain to it when the
		// root file is missing and the IOException is ignored.
		propertyMap.put(Locale.ROOT, root);
		InputStream is = null;
		try {
			is = PERSISTENCE_SERVICE.get(this.resourceGroup, this.rootName);
			this.root.load(is);
		} catch(IOException ioExc) {
			// This is an expected possibility. Just return.
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	@NotNull
	private Properties getProperties(@NotNull Locale locale) {
		Properties properties;
		synchronized(this.propertyMap) {
			properties = this.propertyMap.get(locale);
			if(properties == null) {
				// The recursion ends because getParentLocale reaches Locale.ROOT, which loadRoot
				// has always cached. Holding the lock while recursing is allowed because Java
				// monitors are reentrant.
				final Properties parent = getProperties(getParentLocale(locale));

				InputStream is = null;
				try {
					is = PERSISTENCE_SERVICE.get(this.resourceGroup, this.baseName + '_' + locale + SUFFIX);
					properties = new Properties(parent);
					properties.load(is);
				} catch(IOException ioExc) {
					// This is an expected possibility. The parent is sufficient.
					properties = parent;
				} finally {
					IOUtils.closeQuietly(is);
				}

				propertyMap.put(locale, properties);
			}
		}
		return properties;
	}

	@NotNull
	static Locale getParentLocale(@NotNull Locale base) {
		final String language = base.getLanguage();
		final String country = base.getCountry();
		final String variant = base.getVariant();
		int countryLength = country.length();
		int variantLength = variant.length();
		// For de_CH_x the parent is de_CH, for de_CH it is de, and for de it is the root. A locale
		// with a variant but no country goes straight to its language.
		return countryLength == 0 && variantLength == 0 ? Locale.ROOT :
			(countryLength == 0 || variantLength == 0) ? new Locale(language) :
			new Locale(language, country);
	}

	/**
	 * Mirrors every key in a TreeSet so keys() and keySet() report keys in sorted order. Keys must
	 * therefore be mutually comparable, or the TreeSet throws ClassCastException.
	 */
	static class SortedProperties extends Properties {
		private final SortedSet<Object> keys = new TreeSet<>();

		@Override
		public synchronized Object put(final Object key, final Object value) {
			keys.add(key);
			return super.put(key, value);
		}

		@Override
		public synchronized Object remove(final Object key) {
			keys.remove(key);
			return super.remove(key);
		}

		@NotNull
		@Override
		public synchronized Set<Object> keySet() {
			return keys;
		}

		@Override
		public synchronized void clear() {
			super.clear();
			keys.clear();
		}

		@Override
		public synchronized Enumeration<Object> keys() {
			return Collections.enumeration(keys);
		}
	}
}
