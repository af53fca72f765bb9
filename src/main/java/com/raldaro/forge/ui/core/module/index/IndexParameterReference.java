/*
 * Resolves a named type parameter of a target type to the type argument an object's type supplies
 * for it. setTargetType must run before evaluate: it unwraps a metatype to its instanceType,
 * records whether evaluated objects are themselves types, and finds the parameter's position by
 * name. evaluate then climbs the supertype chain from the object's type to the type whose direct
 * supertype is the target and reads the argument at that position. The parameter name is read and
 * written through the "name" property.
 */
package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.index.IndexKey;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.util.PathException;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexParameterReference extends IndexKey {
  public static final Type TYPE = NamespaceLoader.getType("IndexParameterReference");

  private String name;

  private int index;
  private Type targetType;
  /**
   * True when the target was a metatype, so evaluate casts its argument to Type instead of
   * TypedObject.
   */
  private boolean targetIsType;

  public IndexParameterReference() {
    super(TYPE);
  }

  public IndexParameterReference(@NotNull String name) {
    super(TYPE);
    this.name = name;
  }

  @Override
  public void setTargetType(@NotNull Type targetType) {
    final Type instanceType;
    // Compared by identity against the metatype constant.
    if (StandardType.METATYPE == targetType.getType()) {
      targetIsType = true;
      instanceType = (Type) targetType.get("instanceType");
      assert (instanceType != null) : "The instanceType should not be null";
    } else {
      instanceType = targetType;
    }
    this.targetType = instanceType;

    index = -1;
    DataList<? extends Type> parameters = instanceType.getTypeParameters();
    // name must be set before this call; the loop does not stop early, so if two parameters share
    // the name the later position wins.
    for (int i = 0; i < parameters.size(); i++) {
      Type parameter = parameters.get(i);
      if (name.equals(parameter.getName())) {
        index = i;
      }
    }
    if (index == -1) throw new IllegalStateException("Parameter '" + name + "' not found in type '" + instanceType.getResolvablePath() + '\'');
  }

  public Object evaluate(@NotNull Object o) throws PathException {
    // The argument must be a Type when targetIsType is set and a TypedObject otherwise, or the
    // cast fails.
    Type t = targetIsType ? (Type) o : ((TypedObject) o).getType();
    while (t != null) {
      Type superType = t.getSuperType();
      // Only types below the target match: the argument comes from the first type whose supertype
      // equals the target, and null is returned when the chain ends without reaching it, including
      // when the object's type is the target itself.
      if (targetType.equals(superType)) {
        return t.getTypeArguments().get(index).getType();
      }
      t = superType;
    }
    return null;
  }

  /**
   * Always reports a single value.
   */
  public boolean isList() {
    return false;
  }

  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("name".equals(propertyName)) return name;
    throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    // Unknown property names are ignored here, while getImpl throws for them.
    if ("name".equals(propertyName)) this.name = (String) value;
  }
}
