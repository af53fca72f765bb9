/*
 * Orders Role objects by their names in one locale, compared with that locale's Collator.
 * getInstance caches one comparator per locale in a shared map.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.services.role.Role;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RoleComparator implements Comparator<Role> {
    private static final Map<Locale, RoleComparator> instances = new HashMap<>();

    private Locale locale;
    private Collator collator;


    /**
     * Synchronized so that the unsynchronized HashMap is only read or filled by one thread at a
     * time.
     */
    public static synchronized RoleComparator getInstance(Locale locale) {
        RoleComparator instance = instances.get(locale);
        if (instance == null) {
            instance = new RoleComparator(locale);
            instances.put(locale, instance);
        }
        return instance;
    }

    public RoleComparator(Locale locale) {
        this.locale = locale;
        this.collator = Collator.getInstance(locale);
    }

    @Override
    public int compare(Role o1, Role o2) {
        return collator.compare(o1.getLocalizedName(locale), o2.getLocalizedName(locale));
    }
}
