package com.raldaro.forge.ui.core.module.index;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import org.jetbrains.annotations.NotNull;

/**
 * A index class which maintains a `normal' index, which is one where many
 * objects are indexed by keys, as opposed for example to a canonical index
 * which only allows one element in each set.
 *
 * @param <T> the type of data object to index
 */
public class NormalIndex<T extends Structure> extends SimpleIndex<T> {
  public static final Type TYPE = NamespaceLoader.getType("NormalIndex");

  /**
   * Default constructor.
   */
  public NormalIndex() {
    // Only the index type is set here. The other settings come later through properties.
    super(TYPE);
  }

  /**
   * An object may be placed in many sets, one for each combination of key values, as built by
   * SimpleIndex.getSets.
   */
  public NormalIndex(@NotNull String name, @NotNull Type targetType, @NotNull IndexPath... keys) {
    super(TYPE, name, targetType, keys);
  }
}
