package com.raldaro.wcf.core.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Orders strings by the rules of a locale, one shared instance per locale (as {@link RoleComparator} does for roles).
 */
public class StringComparator implements Comparator<String> {
    private static final Map<Locale, StringComparator> instances = new HashMap<>();

    private Collator collator;

    public static synchronized StringComparator getInstance(Locale locale) {
        StringComparator instance = instances.get(locale);
        if (instance == null) {
            instance = new StringComparator(locale);
            instances.put(locale, instance);
        }
        return instance;
    }

    public StringComparator(Locale locale) {
        this.collator = Collator.getInstance(locale);
    }

    @Override
    public int compare(String o1, String o2) {
        return collator.compare(o1, o2);
    }
}
