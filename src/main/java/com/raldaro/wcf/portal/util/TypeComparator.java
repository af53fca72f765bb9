package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.data.wcfdo.Type;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Comparator for comparing localized names (labels) of types with respect to a specific locale.
 */
public class TypeComparator implements Comparator<Type> {

    /**
     * Holds one comparator per locale. It is created on the first request and reused for equal
     * locales afterwards.
     */
    private static final Map<Locale, TypeComparator> instances = new HashMap<Locale, TypeComparator>();
    private final Locale locale;
    private final Collator collator;

	/**
	 * Returns an instance of this comparator.
	 */
	public static synchronized TypeComparator getInstance(Locale locale) {
        TypeComparator instance = instances.get(locale);
        if (instance == null) {
            instance = new TypeComparator(locale);
            instances.put(locale, instance);
        }
		return instance;
    }

    private TypeComparator(Locale locale) {
        this.locale = locale;
        // The Collator gives locale-aware ordering of names in place of plain String comparison.
        collator = Collator.getInstance(locale);
    }

    /**
     * Compare two types: their localized names.
     */
    @Override
    public int compare(Type o1, Type o2) {
        // Both names are taken in the comparator's own locale, not the caller's.
        return collator.compare(o1.getName(locale), o2.getName(locale));
    }
}
