package com.raldaro.wcf.data.wcfdo;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DataObject represents observations, requests, predictions and many other constructs in WCF.
 */
public interface DataObject extends Comparable<DataObject> {
    /**
     * The WCF type of this object; its public properties decide what a search walks and matches.
     */
    @NotNull
    Type getType();

    /**
     * Get a unique identifier for this object. It is
     * strongly recommended that this value be some URL
     * or URL-like string.
     *
     * @return The unique identifier for this object.
     */
    @NotNull
    String getUniqueId();

    /**
     * Get a label for this object at a given time.
     *
     * @param locale    The locale for the label.
     * @param timeRange The time range for the label.  Use null if the label should be independent of
     *                  time range.
     * @return The label at the given time
     */
    @NotNull
    String getLabel(@NotNull Locale locale, @Nullable SpecificTimeRange timeRange);

    /**
     * Get this object's earliest date.
     *
     * @return The earliest date of the object.  Null means there is no earliest date.
     */
    @Nullable
    Date getEarliestDate();

    /**
     * Retrieve the data source id <strong>to which this data object belongs</strong>. Manager might be
     * a data source, but if it represents a managed resource it should also return
     * the data source that the resource comes from here.
     *
     * @return the data source id, or {@code null}
     */
    @Nullable
    String getDataSourceId();

    /**
     * Retrieve the data source type to which this {@link com.raldaro.wcf.data.wcfdo.DataObject} belongs
     * to.
     *
     * @return The data source type, or null if there's no data source.
     */
    @Nullable
    String getDataSourceType();

    /**
     * The object that contains this one, or null when it has no container.
     */
    @Nullable
    DataObject getContainer();

    /**
     * The property of the container that holds this object, or null when there is none.
     */
    @Nullable
    Property getContainmentProperty();

    /**
     * Name-based form of get(Property, SpecificTimeRange). No coercion is done, so a value whose
     * class differs from the caller's T fails with ClassCastException where it is assigned. A null
     * time range resolves the property independent of time.
     */
    @Nullable
    <T> T get(@NotNull String propertyName, @Nullable SpecificTimeRange timeRange);

    /**
     * Get the given property of this object at a given time.
     *
     * @param property  The property to get.
     * @param timeRange The time range at which to get the property. Use null if the property should
     *                  be not be resolved with respect to time.
     * @param <T>       The type of property to retrieve. Note that no coercion is performed.
     * @return The property's value at the given specificTime.
     */
    @Nullable
    <T> T get(@NotNull Property property, @Nullable SpecificTimeRange timeRange);

    /**
     * Get a localized, simple property value.
     *
     * @param propertyName The name of the property to get.
     * @param locale       The locale to find the localized version of the property.
     * @param timeRange    The time range for the localization
     * @param <T>          The type of property to retrieve.
     * @return The value at the given time.
     * @see com.raldaro.wcf.data.wcfdo.DataObject#getLocalizedValue(Property, Locale, SpecificTimeRange)
     */
    @Nullable
    <T> T getLocalizedValue(@NotNull String propertyName, @NotNull Locale locale, @Nullable SpecificTimeRange timeRange);

    /**
     * Get the given property of this object at a given time, respecting a given locale for localization.  If
     * the property is not localized, or if the locale does not match a localization, normal resolution is
     * performed.
     *
     * @param property  The property to get.
     * @param locale    The locale to find the localized version of the property.
     * @param timeRange The time range for the localization
     * @param <T>       The type of property to retrieve. Note that no coercion is performed.
     * @return The value at the given time.
     */
    @Nullable
    <T> T getLocalizedValue(@NotNull Property property, @NotNull Locale locale, @Nullable SpecificTimeRange timeRange);

    /**
     * Return the list of objects where the provided property is many. If property is not many,
     * then value will be wrapped in a single value list. If value is null, then emtpy list will
     * be returned.
     */
    @Deprecated
    @Nullable
    <T> List<T> getList(@NotNull String propertyName, SpecificTimeRange specificTimeRange);
    
    /**
     * Time-scoped setter; the value may be null. Callers should prefer the setters of
     * WritableDataObject.
     */
    @Deprecated
    void set(@NotNull String propertyName, @Nullable Object value, SpecificTimeRange specificTimeRange);
}
