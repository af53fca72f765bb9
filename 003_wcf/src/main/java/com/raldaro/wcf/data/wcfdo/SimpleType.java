package com.raldaro.wcf.data.wcfdo;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the composition of the shared behavior in {@link Type} and {@link SimpleProperty}
 *
 * @param <TType>     The type of the type.
 * @param <TProperty> The type of the properties.
 */
public interface SimpleType<TType extends SimpleType<TType, TProperty>, TProperty extends SimpleProperty<TType, TProperty>> {
    /**
     * The WCF namespace. i.e. "wcf"
     */
    String WCF_NAMESPACE = "wcf";
    /**
     * Evaluates to "wcf:". Both constants are compile-time constants inlined into callers, so
     * changing them requires recompiling every user.
     */
    String WCF_NAMESPACE_PREFIX = WCF_NAMESPACE + ":";

    /**
     * Retrieve the immediate super type of this type, if it has one.
     *
     * @return This type's super type.
     */
    @Nullable
    TType getSuperType();

    /**
     * Retrieve this type's interfaces (super "interfaces").
     *
     * @return A possibly empty collection of this type's interfaces.
     */
    @NotNull
    Collection<TType> getInterfaces();

    /**
     * Retrieve the compact representation of this type's name (i.e., "Hostname").  The
     * name is generally analogous to a Java class name (modulo camel case naming rules).
     *
     * @return This type's name.
     */
    @NotNull
    String getName();

    /**
     * This is similar to the getName() except it returns an internationalized version of the name.
     *
     * @return the name most appropriate to the provided locale.  If there is no version appropriate to this locale, then the default version is returned.
     */
    @NotNull
    String getName(@NotNull Locale locale);

    /**
     * Localized description of this type; never null.
     */
    @NotNull
    String getDescription(@NotNull Locale locale);

    /**
     * Retrieve the namespace of this type (i.e., "wcf").
     *
     * @return This type's namespace.
     */
    @NotNull
    String getNamespace();

    /**
     * Retrieve the Java class that this type represents.  The WCF type system is basically a V-table linking
     * types to Java classes, so everywhere a type may be needed, so a correlated Java class.  For instance,
     * the implementation class (implementor) may be different from the instance class.
     *
     * @return The Java Class represented by this type.
     */
    @NotNull
    Class<?> getInstanceClass();

    /**
     * Get all the properties for this and all super types.
     *
     * @return All the properties of this type, and all super types
     */
    @NotNull
    Collection<TProperty> getProperties();

    /**
     * Get the publicly accessible public properties of the type, STATIC ONLY.
     *
     * @return The public properties of this type, if the type is static.
     */
    @NotNull
    Collection<TProperty> getPublicProperties();

    /**
     * Get the properties declared on this type. STATIC ONLY.
     *
     * @return The properties declared on this type, if the type is static.
     */
    @NotNull
    Collection<TProperty> getDeclaredProperties();

    /**
     * Retrieve a specific property type of this or a super type.
     *
     * @param name The name of the property.
     * @return The property.
     */
    @NotNull
    TProperty getProperty(@NotNull String name);

    /**
     * This is just like getProperty, except it will
     * return null instead of throwing an exception if
     * the type does not have a property with the given name.
     * @return the property with name "name", if it exists, else null
     */
    @Nullable
    TProperty findProperty(@NotNull String name);

    /**
     * Types may (but need not) support comparison with other objects of the same type.
     * @return True if the type supports comparison.
     */
    boolean isComparable();

    /**
     * Fully qualified name of the type; SearchExecutor puts it in its error log messages.
     */
    @NotNull
    String getQualifiedName();

    /**
     * True for enum types. DataSourceTypeUtils checks this before reading the "value", "name" and
     * "description" properties of an instance.
     */
    boolean isEnum();

    int getWeight();
}
