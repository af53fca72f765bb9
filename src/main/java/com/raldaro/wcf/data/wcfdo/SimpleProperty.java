package com.raldaro.wcf.data.wcfdo;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T and P refer to each other, so a type's properties and a property's value and containing types
 * stay within one family. Property and Type bind this as SimpleProperty<Type, Property>.
 */
public interface SimpleProperty<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> {
    /**
     * Locale-independent name; getName(Locale) below returns the display form, which may fall back
     * to a description.
     */
    @NotNull
    String getName();

    /**
     * @param locale the locale for which to perform the localization operation
     * @return the name of the comparabilityGroup (@see Type#isComparable) in the
     * requested locale. If no label has been provided, the description of the
     * Property in English is returned instead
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
     * Returns the type of data a property holds. Applies to both measurements and metadata.
     *
     * @return the name of the metric if it is a metric, and the type of metadata in other cases
     */
    @Nullable
    T getValueType();

    /**
     * @return true if this property is a list
     */
    boolean isMany();

    /**
     * @return true if this property is a reference and not a value
     */
    boolean isReference();

    /**
     * @return true if this property is private
     */
    boolean isPrivate();

    /**
     * @return the type that declares this property
     */
    T getContainingType();

    /**
     * This is *not* the default static value specified in the definition of the
     * property (like "private" or "public", but the default value to be taken into
     * account when only generic types are available (usually primitives)
     *
     * @return the default value specified in called referenceDefault
     */
    @Nullable
    Object getDefault();
}
