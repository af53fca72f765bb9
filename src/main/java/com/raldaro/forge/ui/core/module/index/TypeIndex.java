/*
 * Indexes Type objects: setTargetType gives the parent the given type's own type, not the type
 * itself.
 */
package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import org.jetbrains.annotations.NotNull;

public class TypeIndex extends SimpleIndex<Type> {
  public static final Type TYPE = NamespaceLoader.getType("TypeIndex");

  public TypeIndex() {
    super(TYPE);
  }

  @Override
  public void setTargetType(@NotNull Type targetType) {
    super.setTargetType(targetType.getType());
  }
}
