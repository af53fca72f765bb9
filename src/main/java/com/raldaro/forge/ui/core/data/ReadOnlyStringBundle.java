/*
 * Serves localized plain strings for a namespace by loading a java.util.ResourceBundle, named by
 * the base name, through the namespace's class loader on each lookup. Rich text and template
 * lookups always return null, so getString is the only method here that can return content.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ReadOnlyStringBundle implements StringBundle {
  private static final Log LOG = LogFactory.getLog(ReadOnlyStringBundle.class);
  
  private final String baseName;
  private final Namespace namespace;
  
  public ReadOnlyStringBundle(@NotNull String baseName, @NotNull Namespace namespace) {
    this.baseName = baseName;
    this.namespace = namespace;
  }

  @NotNull @Override public Type getType() {
    return StandardType.STRING_BUNDLE;
  }

  @NotNull @Override public String getResolvableName() {
    return "STRING_BUNDLE";
  }

  @NotNull @Override public Namespace getNamespace() {
    return namespace;
  }

  @NotNull @Override public String getResolvablePath() {
    // The path is the namespace path plus ".STRING_BUNDLE"; for example, a namespace path "app.ui"
    // gives "app.ui.STRING_BUNDLE".
    return namespace.getResolvablePath() + '.' + "STRING_BUNDLE";
  }

  @Override public String getString(@NotNull Locale locale, @NotNull String key) {
    ResourceBundle bundle = null;
    try {
      // The bundle is requested on every call, and ResourceBundle's own cache keeps repeated
      // requests for the same base name and locale cheap.
      bundle = ResourceBundle.getBundle(baseName, locale, namespace.getClassLoader());
    } catch (MissingResourceException ignored) {
      LOG.warn("Can't find resource bundle with baseName " + baseName);
    }
    if (bundle != null) {
      try {
        return bundle.getString(key);
      } catch (MissingResourceException ignored) {}
    }
    // A missing bundle, which is logged as a warning, and a missing key, which is silent, both end
    // here, so a null result does not tell the caller which one happened.
    return null;
  }

  @Override public BlockRichText getBlockRichText(@NotNull Locale locale, @NotNull String key) {
    return null;
  }

  @Override public Template getTemplate(@NotNull Locale locale, @NotNull String key) {
    return null;
  }
}
