/*
 * Orders ViewInfo objects by ascending weight and breaks ties by the locale-sensitive order of
 * their display names. One comparator per locale is cached in a shared static map.
 */
package com.raldaro.wcf.core.module;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A comparator of views, useful to sort views according to the translated name (or similar).
 *
 */
public class ViewInfoComparator implements Comparator<ViewInfo> {

    private final static Map<Locale, ViewInfoComparator> instances = new HashMap<Locale, ViewInfoComparator>();

    /**
     * Synchronized because the shared HashMap is not thread-safe; each locale gets one instance
     * that is kept for reuse.
     */
    public static synchronized ViewInfoComparator getInstance(Locale locale) {
        ViewInfoComparator instance = instances.get(locale);
        if (instance == null) {
            instance = new ViewInfoComparator(locale);
            instances.put(locale, instance);
        }
        return instance;
    }

    private final Collator collator;
    private final Locale locale;

    private ViewInfoComparator(Locale locale) {
        this.locale = locale;
        this.collator = Collator.getInstance(locale);
    }

    public int compare(ViewInfo v1, ViewInfo v2) {
        int d = v1.getWeight() - v2.getWeight();
        if (d == 0) {
            // Only equal weights reach the collator, so names never override rank.
            d = (collator.compare(v1.getDisplayName(locale),v2.getDisplayName(locale)));
        }
        return d;
    }
}
