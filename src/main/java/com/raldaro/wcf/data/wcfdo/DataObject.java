package com.raldaro.wcf.data.wcfdo;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>defines an interface to interact to interact with an arbitrary <code>NamespaceResource</code>.
 * All that is known about an object is that it is a member of a <code>Type</code> or one of its subtypes.
 * Each data object in a datasource is required to be uniquely identified by its Type and identifier.
 * (@see Type#getInstance(Object))</p>
 *
 * <p>DataObjects can be associated with a time range (@see SpecificTimeRange).</p>
 *
 * This implies that each {@link com.raldaro.wcf.data.datasource.DataSource}
 * is be performing the filtering on the time of the objects themselves (DataObjects don't assume their data
 * matches
 * the period associated with them). DataObjects are just a view on a datasource.
 *
 */
public interface DataObject extends Comparable<DataObject> {
    /**
     * Never null. An object is identified by this Type together with getUniqueId, because ids are
     * unique only among objects of the same Type. Two objects of different types may share an id,
     * so any map or cache keyed by id must also key by type. The returned Type may be a subtype of
     * the one a query asked for. Test compatibility through the type hierarchy (getSuperType,
     * getInterfaces) rather than by equality of types.
     */
    @NotNull
    Type getType();

    /**
     * Returns the identifier for the DataObject, unique within DataObjects of the same Type.
     *
     * @return the identifier that uniquely identifies this object
     */
    @NotNull
    String getUniqueId();

    /**
     * @param locale the locale for which to perform the localization operation
     * @param timeRange the time for which labels must test is different objects have the same name for
     * different time periods
     * @return a value that could be displayed to the UI if needed, without any assumptions on what it represents
     */
    @NotNull
    String getLabel(@NotNull Locale locale, SpecificTimeRange timeRange);

    /**
     *
     * @return the earliest date for which the object contains data
     */
    @Nullable
    Date getEarliestDate();

    /**
     * Returns the id of the DataSource that generated this dataobject
     */
    @Nullable
    String getDataSourceId();

    /**
     *
     * @return the DataSourceType string identifying the type of datasource.
     */
    @Nullable
    String getDataSourceType();

    /**
     * Get the object that contains this object.
     *
     * @return the containing object or null if top-level
     */
    @Nullable
    DataObject getContainer();

    /**
     * Get the property that contains this object. This is the obvious inverse of container.
     *
     * @return the containing property or null if there is no container or one cannot be determined.
     */
    @Nullable
    Property getContainmentProperty();

    /**
     * Get the value corresponding to the given property id.
     *
     * @param propertyName the property
     * @return the value for the property
     */
    @Nullable
    <T> T get(@NotNull String propertyName, @Nullable SpecificTimeRange timeRange);

    /**
     * Get the value corresponding to the given property.
     *
     * @param property the property for which to return a value
     * @return the value for the property
     */
    @Nullable
    <T> T get(@NotNull Property property, @Nullable SpecificTimeRange timeRange);

    /**
     * Get the localized value of a property.
     *
     * @param propertyName the property
     * @param locale the locale to use (@see Locale)
     * @return the value of the property for the given locale
     * @throws IllegalArgumentException if the property is not a public property
     */
    @Nullable
    <T> T getLocalizedValue(@NotNull String propertyName, @NotNull Locale locale, @Nullable final SpecificTimeRange timeRange);

    /**
     * Get the localized value of a property.
     *
     * @param property the property for which to return a value
     * @param locale the locale to use (@see Locale)
     * @return the value of the property for the given locale
     */
    @Nullable
    <T> T getLocalizedValue(@NotNull Property property, @NotNull Locale locale, @Nullable final SpecificTimeRange timeRange);

    /**
     * Get the list data object for the given list property.  This method is deprecated.
     * Implementations that do not override this method can return
     * null.
     *
     * @param listPropertyName The property on which to run the list.
     * @return A List containing the list data object for the given property, or null.
     * @throws IllegalArgumentException if the property is not a public property or the property is not a list
     *                                  property.
     */
    @Deprecated
    @Nullable
    <T> List<T> getList(@NotNull String listPropertyName, SpecificTimeRange timeRange);

    /**
     * sets a value on this property if this dataobject is writable.
     *
     * @param propertyName the property for which a value has to be set. If no corresponding property can be found
     * on the type of this DataObject, an exception is thrown
     * @param value the value to be set.
     */
    @Deprecated
    void set(@NotNull String propertyName, @Nullable Object value, SpecificTimeRange timeRange);


}
