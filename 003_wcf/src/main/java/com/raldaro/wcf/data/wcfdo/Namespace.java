package com.raldaro.wcf.data.wcfdo;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Namespaces represent a collection of types in some context.  The WCF supports the
 * ability to reason about those namespaces.
 */

public interface Namespace extends DataObject {
    /**
     * @return This namespace's name, which may be used as a prefix for its types. <br>Example: 'wcf'
     */
    @NotNull
    String getName();

    /**
     * Get the preferred display name for this namespace, using the current locale.
     *
     * @param locale The locale for the result.
     * @return The preferred display name for this namespace in the current locale.
     */
    @NotNull
    String getDisplayName(@NotNull Locale locale);

    /**
     * Get the preferred description for this namespace, using the current locale.
     *
     * @param locale The locale for the result.
     * @return The preferred description for this namespace in the current locale.
     */
    @NotNull
    String getDescription(@NotNull Locale locale);

    /**
     * Retrieve a type within this namespace.
     *
     * @param name The name of the type to retrieve.
     * @return The type or null, if no matching type is available within the namespace.
     */
    @Nullable
    Type getType(@NotNull String name);

    /**
     * ONLY STATIC TYPES MUST BE listed here.
     *
     * @return The (static) types available within this namespace
     */
    @NotNull
    Collection<Type> getTypes();

    /**
     * The WCF type system is a host of the Java type system, and every type is
     * directly mapped to a Java class/interface.  The use of this class loader
     * is to resolve implementation and resource references (i.e., configuration files).
     *
     * @return The class loader in which the type system is rooted.
     */
    @NotNull
    ClassLoader getClassLoader();
}
