/*
 * Holds the constants shared by the editor tooling: a localized string lookup bound to this
 * package, the namespace that editor types are resolved from, and regex patterns for validating
 * constant, type, property, cartridge and namespace names.
 */
package com.raldaro.forge.ui.tooling;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.util.I18n;

import java.util.regex.Pattern;

/**
 * Constants used by the Editor UI module.
 */
public interface Constants {
  I18n I18N = I18n.getInstance("com.raldaro.forge.ui.tooling", Constants.class);
  Namespace NAMESPACE = (Namespace) NameRegistry.getObject("forge.ide.core");
  Pattern NAME_CONSTANT_PATTERN = Pattern.compile("[A-Z][A-Z0-9_]*");
  Pattern NAME_TYPE_PATTERN = Pattern.compile("[A-Z][a-zA-Z0-9]*");
  Pattern PROPERTY_LIKE_PATTERN = Pattern.compile("[a-z][a-zA-Z0-9]*");
  Pattern CARTRIDGE_PATTERN = Pattern.compile("[A-Za-z][a-zA-Z0-9]*([_\\-][A-Za-z0-9]+)*");
  /**
   * Matches lowercase dot-separated segments, such as "forge.ide", but not "forge..ide" or
   * "Forge".
   */
  Pattern NAMESPACE_PATTERN = Pattern.compile("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*");
}
