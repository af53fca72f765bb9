/*
 * Evaluates an expression to a Type and builds a new object of that type through ObjectReader. A
 * null type is passed through as a null result.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.serializers.ObjectReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeNewInstance implements Expression {
  private final Expression target;

  public TypeNewInstance(@NotNull Expression target) {
    this.target = target;
  }

  @Nullable
  public Object getValue(@NotNull Object... frame) throws EvaluationException {
    Type type = (Type)target.getValue(frame);
    if (type == null)
      return null;
    // Only failures during creation are wrapped here; a value that is not a Type fails at the cast
    // above, before this try.
    try {
      return ObjectReader.createObject(type);
    }
    catch (Exception e) {
      throw new EvaluationException("Error creating instance of '" + type + '\'', e);
    }
  }
}
