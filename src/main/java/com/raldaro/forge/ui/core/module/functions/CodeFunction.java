/*
 * Base for functions defined by code: it holds the parameter names, the returnNullable flag and a
 * localized description. The description lives in the definition's string bundle under a key built
 * from the key prefix. isSet, getImpl and setImpl handle these three property names and pass all
 * others to Definition; subclasses extend the same chain for their own properties. The description
 * key is assigned in updateKeys, so reading or writing the description relies on updateKeys having
 * run first. Storing or removing the object persists the string bundle before the base class
 * handles the event.
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.LocalTypeParameter;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.lang.expressions.TypedFunction;
import com.raldaro.forge.ui.core.module.base.Definition;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function whose code is represented in some way, such as an Anvil script or a Groovy script.
 */
public abstract class CodeFunction extends Definition implements TypedFunction {

  private boolean returnNullable;
  protected List<String> parameters;
  /**
   * Bundle key for the description: the prefix given to updateKeys plus "description", e.g. prefix
   * "mod.fn." gives "mod.fn.description".
   */
  private String descriptionKey;

  protected CodeFunction(@NotNull Type type) {
    super(type);
  }

  protected CodeFunction(@NotNull Type type, @NotNull String name) {
    super(type, name);
  }

  protected CodeFunction(@NotNull Type type, @NotNull String name, @Nullable List<String> parameters) {
    super(type, name);

    this.parameters = parameters;
  }

  protected CodeFunction(@NotNull Type type,
                         @NotNull String name,
                         boolean returnNullable,
                         @Nullable List<String> parameters) {
    super(type, name);

    this.returnNullable = returnNullable;
    this.parameters = parameters;
  }

  @NotNull
  public List<String> getParameters() {
    // Returns an empty list instead of null so callers can iterate without a check; otherwise the
    // stored list itself is returned.
    return this.parameters == null ? Collections.<String>emptyList() : this.parameters;
  }

  @Nullable
  public BlockRichText getDescription(@NotNull Locale locale) {
    return this.stringBundle.getBlockRichText(locale, this.descriptionKey);
  }

  public void setDescription(@Nullable BlockRichText description) {
    // A null description removes the key from the bundle rather than storing an empty value.
    if (description == null) {
      this.stringBundle.removeKey(this.descriptionKey);
    } else {
      this.stringBundle.setBlockRichText(this.descriptionKey, description);
    }
  }

  @Override
  public boolean isDeprecated() {
    return this.deprecated;
  }

  @Override
  @NotNull
  public List<LocalTypeParameter> getTypeParameters() {
    return TypeUtils.extractTypeParameters(this.type);
  }

  @Override
  public void objectStored() {
    // Persists pending description changes in the bundle before the base handling.
    this.stringBundle.store();
    super.objectStored();
  }

  @Override
  public void objectRemoved() {
    // Removes the description entry and persists the removal, so the bundle keeps no text for the
    // removed function.
    this.stringBundle.removeKey(this.descriptionKey);
    this.stringBundle.store();
    super.objectRemoved();
  }

  @Override
  protected void updateKeys(@NotNull String prefix) {
    super.updateKeys(prefix);
    this.descriptionKey = prefix + "description";
  }

  @Override
  public boolean isSet(@NotNull Property property) {
    final String propertyName = property.getName();
    if ("returnNullable".equals(propertyName)) {
      return this.returnNullable;
    } else if ("description".equals(propertyName)) {
      // Only the root locale is checked when deciding whether a description is set.
      return getDescription(Locale.ROOT) != null;
    } else if ("parameters".equals(propertyName)) {
      return this.parameters != null && !this.parameters.isEmpty();
    } else {
      return super.isSet(property);
    }
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("returnNullable".equals(propertyName)) {
      return this.returnNullable;
    } else if ("description".equals(propertyName)) {
      // A null locale reads the root-locale description.
      return getDescription(locale == null ? Locale.ROOT : locale);
    } else if ("parameters".equals(propertyName)) {
      return getParameters();
    } else {
      return super.getImpl(property, propertyName, locale);
    }
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("returnNullable".equals(propertyName)) {
      // Any value other than Boolean.TRUE, including null, sets the flag to false.
      this.returnNullable = Boolean.TRUE.equals(value);
    } else if ("description".equals(propertyName)) {
      setDescription((BlockRichText) value);
    } else if ("parameters".equals(propertyName)) {
      @SuppressWarnings("unchecked")
      final List<String> tmp = (List<String>) value;
      // Stored as given; isSet reports both null and an empty list as unset.
      this.parameters = tmp;
    } else {
      super.setImpl(property, propertyName, value);
    }

  }

}
