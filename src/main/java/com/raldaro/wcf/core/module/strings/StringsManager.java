/*
 * Keeps one WritableStringLoader per resource group in a map guarded by its own lock, creating
 * each loader on first request and keeping it until reset or removal. A listener is registered
 * with the persistence service when the class initializes. When a resource whose name starts with
 * "strings" changes, the listener reloads that group's cached loader. When the root
 * "strings.properties" is removed, it drops the loader instead.
 */
package com.raldaro.wcf.core.module.strings;

import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.event.ResourceEvent;
import com.raldaro.wcf.services.event.ResourceListener;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StringsManager {
	public static final String BASE_NAME = "strings";
	public static final String SUFFIX = ".properties";

	private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
	private static final Map<String,WritableStringLoader> BUNDLES = new HashMap<>();

	@NotNull
	public static WritableStringLoader getBundle(@NotNull String group) {
		synchronized(BUNDLES) {
			WritableStringLoader bundle = BUNDLES.get(group);
			if(bundle == null) {
				bundle = new WritableStringLoader(group, BASE_NAME);
				BUNDLES.put(group, bundle);
			}
			return bundle;
		}
	}

	public static void reset() {
		synchronized(BUNDLES) {
			BUNDLES.clear();
		}
	}

	private static class Listener implements ResourceListener {
		@Override public void resourceUpdated(@NotNull ResourceEvent evt) {
			final String name = evt.getName();
			if(name.startsWith(BASE_NAME)) reset(evt);
		}

		@Override public void resourceRemoved(@NotNull ResourceEvent evt) {
			final String name = evt.getName();
			// Removing the root file discards the whole loader, so the next getBundle builds a
			// fresh one. Removing another "strings" resource, such as a locale file, only reloads
			// the cached loader.
			if((BASE_NAME + SUFFIX).equals(name)) {
				synchronized(BUNDLES) {
					BUNDLES.remove(evt.getGroup());
				}
			} else if(name.startsWith(BASE_NAME)) reset(evt);
		}

		/**
		 * The loader is looked up under the map lock but reset outside it, so reloading files does
		 * not block getBundle callers for other groups.
		 */
		private static void reset(@NotNull ResourceEvent evt) {
			final WritableStringLoader bundle;
			synchronized(BUNDLES) {
				bundle = BUNDLES.get(evt.getGroup());
			}
			if(bundle != null) bundle.reset();
		}
	}

	static {
		PERSISTENCE_SERVICE.addResourceListener(new Listener());
	}

	private StringsManager() {
	}
}
