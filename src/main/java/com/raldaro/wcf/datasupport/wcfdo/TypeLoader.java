/*
 * Gives the type unmarshaller the namespace that type names resolve in, and builds each new type
 * from its name, super type and optional instance class name.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Namespace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeLoader {

    @NotNull Namespace getNamespace();

    @NotNull
    StdType createType(@NotNull final String typeName, @NotNull final StdType superType, @Nullable final String instanceClassName);
}
