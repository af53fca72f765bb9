/*
 * Orders properties by their names as rendered for one locale, using that locale's Collator, and
 * keeps one cached comparator per locale. getInstance is synchronized, so the shared cache is only
 * read and filled under the class lock, and equal locales get the same instance.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.data.wcfdo.Property;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Compares two {@link Property WCF properties}, using a {@link Locale} to render
 * the property names.
 */
public class PropertyComparator implements Comparator<Property> {
   private static final Map<Locale, PropertyComparator> instances = new HashMap<Locale, PropertyComparator>();

   private Locale locale;
   private Collator collator;

   public static synchronized PropertyComparator getInstance(Locale locale) {
      PropertyComparator instance = instances.get(locale);
      if (instance == null) {
         instance = new PropertyComparator(locale);
         instances.put(locale, instance);
      }
      return instance;
   }

   private PropertyComparator(Locale locale) {
      this.locale = locale;
      this.collator = Collator.getInstance(locale);
   }

   public int compare(Property o1, Property o2) {
      // Collation gives a locale-aware order rather than raw character-code order.
      return collator.compare(o1.getName(locale), o2.getName(locale));
   }
}
