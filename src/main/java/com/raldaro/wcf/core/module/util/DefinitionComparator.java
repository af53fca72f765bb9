package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.module.Definition;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Comparator class for comparing definitions locally
 * 
 */
public class DefinitionComparator implements Comparator<Definition>
{
	/** maps locales to singleton instances for efficiency **/
	private static final Map<Locale, DefinitionComparator> instances = new HashMap<Locale, DefinitionComparator>();

	private Locale locale;

	private Collator collator;

	/**
	 * Get the instance for the given locale
	 * @param locale getting the collator for this
	 * @return collator instance for the locale which compares definitions
	 */
	public static synchronized DefinitionComparator getInstance(Locale locale)
	{
		// Comparators are cached per locale. A locale seen for the first time gets a new
		// comparator, which is stored and returned again on later calls.
		DefinitionComparator instance = instances.get(locale);
		if (instance == null)
		{
			instance = new DefinitionComparator(locale);
			instances.put(locale, instance);
		}

		return instance;
	}

	/**
	 * constructor
	 * @param locale used to check definitions
	 */
	public DefinitionComparator(Locale locale)
	{
		this.locale = locale;
		this.collator = Collator.getInstance(locale);
	}

	/**
	 * Compares two definitions for order
	 * @param o1 first definition
	 * @param o2 second definition
	 * @return a negative integer, zero, or a positive integer as the first
	 * definition is less than, equal to, or greater than the second.
	 */
	public int compare(Definition o1, Definition o2)
	{
		// Ordering uses the locale's collation rules on display names in that same locale, not
		// plain String order, so the same definitions can sort differently per locale.
		return collator.compare(o1.getDisplayName(locale), o2.getDisplayName(locale));
	}
}
