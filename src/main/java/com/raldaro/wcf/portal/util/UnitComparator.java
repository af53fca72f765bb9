/*
 * Orders data objects by their labels for a fixed locale and time range. The labels are compared
 * with the locale's Collator rather than by raw String order.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares data objects by their localized labels for a given time range.
 */
public class UnitComparator implements Comparator<DataObject> {
    private Locale locale;
    /**
     * Passed to getLabel for both objects, so labels that depend on the time range are compared
     * for the same range.
     */
    private SpecificTimeRange str;
    private Collator collator;
    public UnitComparator(Locale locale, SpecificTimeRange str) {
        this.locale = locale;
        this.str = str;
        // The collator keeps its default strength, so the locale's collation rules decide how case
        // and accents affect the order.
        collator = Collator.getInstance(locale);
    }
  
    /**
     * default case sensitive
     */
    @Override
    public int compare(DataObject o1, DataObject o2) {
        return collator.compare(o1.getLabel(locale,str), o2.getLabel(locale,str));
    }  
}
