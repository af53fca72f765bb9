package com.raldaro.wcf.data.wcfdo;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T and P refer to each other, so getProperty returns the matching property type and getSuperType
 * the matching type, with no casts.
 */
public interface SimpleType<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> {
    /**
     * Qualified names join namespace and name with a colon, so members of this namespace read
     * "wcf:...", as in the "wcf:none" results type.
     */
    String WCF_NAMESPACE = "wcf";
    /**
     * Still a compile-time constant, because both operands of the concatenation are constant
     * strings.
     */
    String WCF_NAMESPACE_PREFIX = WCF_NAMESPACE + ":";

    /**
     * @return the supertype of this type including Types that are part of a Java class hierarchy, like
     * the {@link Object} of any class. Only the direct supertype is returned, not the entire hierarchy.
     */

    @Nullable
    T getSuperType();

    /**
     * @return the supertypes of this type that are specified through the interface of the metadata definition.
     */
    @NotNull
    Collection<T> getInterfaces();

    /**
     * @return the simple name of this Type. Only unique inside a namespace
     */
    @NotNull
    String getName();

    /**
     * @param locale the locale for which to perform the localization operation
     * @return the name of the type in the requested locale. If no label has been provided,
     * the name of the Type in English is returned instead
     */
    @NotNull
    String getName(@NotNull Locale locale);

    /**
     * @param locale the locale for which to perform the localization operation
     * @return a non-localized description for the type
     */
    @NotNull
    String getDescription(@NotNull Locale locale);

    /**
     * @return the namespace to which the type belongs. Never null
     */
    @NotNull
    String getNamespace();

    /**
     * @return the real class that implements instances of that type
     */
    @NotNull
    Class<?> getInstanceClass();

    /**
     * @return all the properties (public and private) of the type.
     */
    @NotNull
    Collection<P> getProperties();

    /**
     * @return the properties defined in the type's hierarchy STARTING from the first type that is public in the
     * hierarchy
     */
    @NotNull
    Collection<P> getPublicProperties();

    /**
     * Declared non-null, unlike findProperty, which returns null on a miss and accepts dotted
     * nested names.
     */
    @NotNull
    P getProperty(@NotNull String propertyName);

    /**
     * @param propertyName the name of the property to find on the type, including using the . syntax for nested
     * paths.
     * @return null if no matching property can be found from this type, or the matching property
     */
    @Nullable
    P findProperty(@NotNull String propertyName);


    /**
     * A property refers to objects with same weight OR that is an annotation type.
     *
     * @return true any two objects from this type can be meaningfully compared.
     */
    boolean isComparable();

    /**
     * @return the fully qualified name of the SimpleType
     */
    @NotNull
    String getQualifiedName();

    /**
     * @return true if the type is an enum
     */
    boolean isEnum();

    /**
     * @return 0 for complex types, or the number of bits for a primitive type
     */
    int getWeight();
}
