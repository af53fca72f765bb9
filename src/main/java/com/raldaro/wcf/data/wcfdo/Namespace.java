package com.raldaro.wcf.data.wcfdo;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instance of a namespace in WCF. A namespace has a name, display name and description.
 * All members of a namespace use the namespace name as their prefix, e.g., my.namespace:MyType
 */
public interface Namespace {

    /**
     * Prefix of every member's qualified name, e.g. my.namespace:MyType.
     */
    @NotNull
    String getName();

    @NotNull
    String getDisplayName(@NotNull Locale locale);

    @NotNull
    String getDescription(@NotNull Locale locale);

    /**
     * Takes the bare name without the "namespace:" prefix; may return null.
     */
    @Nullable
    Type getType(@NotNull String unqualifiedTypeName);

    /**
     * @return the collection of all types in this namespace
     */
    @NotNull
    Collection<Type> getTypes();

    @NotNull
    ClassLoader getClassLoader();

}
