/*
 * Orders component infos by their display names in one locale, using that locale's Collator so
 * sorting follows language rules rather than raw character codes. getInstance hands out one shared
 * comparator per locale, while the public constructor builds an independent one.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ComponentInfoComparator implements Comparator<ComponentInfo>
{
    /**
     * Per-locale cache shared by all callers; every access goes through the synchronized
     * getInstance because HashMap is not thread-safe.
     */
    private static final Map<Locale, ComponentInfoComparator> instances = new HashMap<Locale, ComponentInfoComparator>();

    private Locale locale;
    private Collator collator;

    public static synchronized ComponentInfoComparator getInstance(Locale locale)
    {
        ComponentInfoComparator instance = instances.get(locale);
        if (instance == null)
        {
            instance = new ComponentInfoComparator(locale);
            instances.put(locale, instance);
        }
        return instance;
    }

    /**
     * Construct comparator for the provided locale.
     *
     * @param locale locale for comparing display names of component infos
     */
    public ComponentInfoComparator(Locale locale)
    {
        this.locale = locale;
        this.collator = Collator.getInstance(locale);
    }

    @Override
    public int compare(ComponentInfo o1, ComponentInfo o2)
    {
        // Both names are fetched in the comparator's own locale, so the order depends only on
        // those two strings.
        return collator.compare(o1.getDisplayName(locale), o2.getDisplayName(locale));
    }
}
