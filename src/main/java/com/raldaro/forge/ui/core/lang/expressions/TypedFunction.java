/*
 * Describes a callable that also carries its own type, along with a deprecation flag and the list
 * of local type parameters it declares.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.data.LocalTypeParameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TypedFunction extends Function, TypedObject {
  boolean isDeprecated();

  @NotNull List<LocalTypeParameter> getTypeParameters();
}
