package com.raldaro.wcf.core.util.collections;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This subclass of java.util.Properties adds a keySet() <br>
 * and keys() method which <b>returns a set in alphabetical order</b> 
 */
public class SortedProperties extends Properties {

	// SortedSet for keys, sorted to make them appear in alphabetical order
	private final SortedSet<Object> keys = new TreeSet<Object>();
 
	/** plain properties constructor */
	public SortedProperties() {
		super();
		// keys will be added as they are put (see put and remove methods below)
	}
 
	/** constructor from other properties */
	public SortedProperties(Properties originalProperties) {
		super();
 
		// traverse properties data keys 
		for (Object key : originalProperties.keySet()) {
			// Copies through getProperty, so every key of the source must be a String.
			put(key, originalProperties.getProperty((String)key));
		}
	}
 
	/** Base Properties put gets called from other put methods, keys population occurs here */
	@Override
	public synchronized Object put(Object key, Object value) {
		Object result = super.put(key, value);
		// The sorted key set mirrors the table, and every put and remove here updates both.
		// TreeSet needs mutually comparable keys, so mixing key types throws ClassCastException.
		keys.add(key);
		return result;
	}
 
	/** Base Properties remove gets called from other remove methods, keys removal occurs here */
	@Override
	public synchronized Object remove(Object key) {
		Object result = super.remove(key);
		keys.remove(key);
		return result;
	}
 
	/** return set of keys (now TreeSet) */
	@Override
	public synchronized Set<Object> keySet() {
		// Returns the internal sorted set itself, not a copy.
		return keys; // sorted set
	}
 
	/** clear properties (and sorted keys set) */
	@Override
	public synchronized void clear() {
		super.clear();
		// Both stores are cleared so that no stale keys remain in sorted order.
		keys.clear();
	}
 
	/** return keys (now TreeSet) */
	@Override
	public synchronized Enumeration<Object> keys() {
		// Enumerates keys in the TreeSet's order.
		return Collections.enumeration(keys);
	}
}
