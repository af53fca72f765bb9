package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interface to be implemented by container types of type arguments.
 *
 */
public interface ReplaceableType extends Type {
  /**
   * Returns the type with the given type parameters replaced with the given type arguments.
   *
   * This method should be called on the owner type of the type argument.
   *
   * @param parameters The type parameters to be replaced
   * @param arguments The new type arguments
   */
  @NotNull Type replace(@NotNull List<? extends Type> parameters, @NotNull List<TypeArgument> arguments);

  /**
   * Extracts the type arguments from the current type or its parent.
   *
   * This method should be called on the owner type of the type argument to be extracted.
   *
   * @param type The current type to search for type arguments
   * @param typeArguments A map to receive the type argument
   */
  void extractTypeArguments(@NotNull Type type, @NotNull Map<Type, TypeArgument> typeArguments);
}
