/*
 * Orders DataSourceType values by their display names in a given locale, using that locale's
 * Collator. One comparator per locale is created on first request and kept in a static map under a
 * class-wide lock, so later calls with an equal locale reuse the same instance.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.data.datasource.DataSourceType;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataSourceTypeComparator implements Comparator<DataSourceType> {
    /**
     * Entries are never removed, so every distinct locale that is requested stays cached.
     */
    private static final Map<Locale, DataSourceTypeComparator> instances = new HashMap<Locale, DataSourceTypeComparator>();

    private Locale locale;
    private Collator collator;

    public static synchronized DataSourceTypeComparator getInstance(Locale locale) {
        DataSourceTypeComparator instance = instances.get(locale);

        if (instance == null) {
            instance = new DataSourceTypeComparator(locale);
            instances.put(locale, instance);
        }

        return instance;
    }

    private DataSourceTypeComparator(Locale locale) {
        this.locale = locale;
        this.collator = Collator.getInstance(locale);
    }

    public int compare(DataSourceType o1, DataSourceType o2) {
		// Display names come from DataSourceUtils.getDisplayName in this comparator's locale, and
		// the collator applies that locale's ordering rules to them.
		return collator.compare(DataSourceUtils.getDisplayName(o1, locale),
				DataSourceUtils.getDisplayName(o2, locale));
	}
}
