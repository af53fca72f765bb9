package com.raldaro.wcf.datasupport.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Locale bundle wrapper
 */
public class LocaleBundle implements StringLoader {
   private static final Log LOG = LogFactory.getLog(LocaleBundle.class);

   private final String baseName;

   private final ClassLoader loader;

   /**
    * Instances hold only the base name and loader. The bundle is looked up again on every
    * getString call.
    */
   private LocaleBundle(@NotNull String baseName, @NotNull ClassLoader loader) {
      this.baseName = baseName;
      this.loader = loader;
   }

   /**
    * Get a LocaleBundle from a specific package and using the current ContextClassLoader for the currentThread.
    * <p/>
    * Locale properties files are expected to contain in a sub-structure names 'strings'
    *
    * @param pkg The package containing the bundle resources
    * @return The LocaleBundle instance.
    * @deprecated Use getInstance(@NotNull String, ClassLoader)
    */
   @Deprecated
   @NotNull
   public static LocaleBundle getInstance(@NotNull String pkg) {
      return getInstance(pkg, Thread.currentThread().getContextClassLoader());
   }

   /**
    * Get a LocaleBundle from a specific package and using a given ClassLoader.
    *
    * @param pkg        The package containing the bundle resources
    * @param classLoader The loader to find resources with
    * @return The LocaleBundle instance.
    */
   @NotNull
   public static LocaleBundle getInstance(@NotNull String pkg, @NotNull ClassLoader classLoader) {
      // The bundle is expected under the "strings" name inside pkg, joined with '/' in
      // resource-path form.
      return new LocaleBundle(pkg + "/strings", classLoader);
   }


   @Override
   @Nullable
   public String getString(@NotNull Locale locale, @NotNull String key, @Nullable String defaultValue) {
      ResourceBundle bundle = null;

      try {
         bundle = ResourceBundle.getBundle(baseName, locale, loader);
      }
      catch (MissingResourceException e) {
         // A missing bundle is not fatal. It is logged on every call and the default is returned.
         LOG.warn("Can't find resource bundle with baseName " + baseName);
      }

      if (bundle != null) {
         try {
            return bundle.getString(key);
         }
         catch (MissingResourceException e) {
            // A missing key falls back silently, without logging.
            return defaultValue;
         }
      }
      else {
         return defaultValue;
      }
   }

   /**
    * Accessor method for a locale string.
    *
    * @param locale the desired locale
    * @param key    the desired key
    * @return The locale specific string.  If the desired key cannot be found then a string is returned in the format:
    *         <code>???[key]???</code>
    */
   @NotNull
   public String getString(@NotNull Locale locale, @NotNull String key) {
      // The fallback is never null, so this overload cannot return null. For key "title" a miss
      // gives "???title???".
      String s = getString(locale, key, "???" + key + "???");
      assert s != null;
      return s;
   }

   /**
    * Accessor method for a locale string, escaped for html display.
    *
    * @param locale the desired locale
    * @param key    the desired key
    * @return The locale specific string.  If the desired key cannot be found then a string is returned in the format:
    *         <code>???[key]???</code>
    */
   @NotNull
   public String getHtmlString(@NotNull Locale locale, @NotNull String key) {
      // The "???key???" placeholder is escaped too.
      return StringEscapeUtils.escapeHtml(getString(locale, key));
   }
}
