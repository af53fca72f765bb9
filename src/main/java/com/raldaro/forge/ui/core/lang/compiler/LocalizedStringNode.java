/*
 * Compiles a reference to a string-bundle entry whose key is "custom." followed by the symbol's
 * value. A plain compile yields a lookup typed STRING. When the assignment target has the template
 * type, compileForAssignment yields a template read typed TEMPLATE instead. Both paths need the
 * namespace to hold a StringBundle under "STRING_BUNDLE", otherwise they log an error and return
 * null. A key missing from the bundle only produces a warning.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.StringBundle;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GetLocalizedString;
import com.raldaro.forge.ui.core.lang.expressions.GetTemplate;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A localized string.
 *
 */
class LocalizedStringNode extends ExpressionNode {
  /**
   * Type argument to be used to compile templates.
   */
  private static final TypeArgument TEMPLATE = new TypeArgument(StandardType.TEMPLATE);
  /**
   * Prefix to be prepended to all keys associated with strings.
   */
  private static final String PREFIX = "custom.";
  /**
   * The name symbol. The actual key is "custom." + name.
   */
  private final Symbol key;

  public LocalizedStringNode(@NotNull final Symbol key) {
    this.key = key;
  }

  @Override
  public Expression compile(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log) {
    // An object of another class stored under this name would throw a ClassCastException here.
    final StringBundle stringBundle = (StringBundle) namespace.getObject("STRING_BUNDLE");
    if (stringBundle == null) {
      log.error(this, "The current namespace doesn't support localized strings");
      return null;
    }
    // For example, a key symbol with value title gives the bundle key "custom.title".
    final String bundleKey = PREFIX + key.value;
    // Only a warning, so a missing key still compiles to a lookup.
    checkKey(stringBundle, bundleKey, namespace, log);
    typeInfo = STRING;
    return new GetLocalizedString(stringBundle, bundleKey);
  }

  @Override
  public Expression compileForAssignment(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log,
          @NotNull final Symbol property,
          @NotNull final TypeArgument typeInfo) {
    // Only the exact template type takes this path; every other target falls back to a plain
    // compile.
    if (typeInfo.getType() == StandardType.TEMPLATE) {
      final StringBundle stringBundle = (StringBundle) namespace.getObject("STRING_BUNDLE");
      if (stringBundle == null) {
        log.error(this, "The current namespace doesn't support localized strings");
        return null;
      }
      final String bundleKey = PREFIX + key.value;
      checkKey(stringBundle, bundleKey, namespace, log);
      // The parameter named typeInfo shadows the field, so this. is needed to set the node's own
      // result type.
      this.typeInfo = TEMPLATE;
      return new GetTemplate(stringBundle, bundleKey);
    }
    // The base implementation calls compile, so the result is the string lookup typed STRING.
    return super.compileForAssignment(namespace, scope, log, property, typeInfo);
  }

  private void checkKey(
          @NotNull final StringBundle stringBundle,
          @NotNull final String bundleKey,
          @NotNull final Namespace namespace,
          @NotNull final CompilationLog log) {
    // Checks only Locale.ROOT, so a key present just in other locales still triggers the warning.
    if (stringBundle.getString(Locale.ROOT, bundleKey) == null) {
      log.warn(key.getStart(), key.getEnd(), "Key '" + bundleKey + "' not found in namespace '" + namespace.getResolvableName() + '\'');
    }
  }
}
