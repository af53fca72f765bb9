package com.raldaro.wcf.data.wcfdo;

import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A DataObject that allows to change property values and immediately stores them to back end (datasource).
 * Implementers should implement setters for the new values.
 * <p/>
 * Note that writable data object can have private properties.
 */
public interface WritableDataObject extends DataObject {
    /**
     * Returns private property value corresponding to the {@code propertyName}.
     *
     * @param propertyName The name of the property to get
     * @return The value of the private property, null if the private property is not
     * declared for this type or the private property has null value for this DataObject
     */
    @Nullable
    <T> T get(@NotNull String propertyName);

    /**
     * Returns private property value corresponding to the {@code property}.
     *
     * @param property The property to get.
     * @return The value of the private property, null if the private property is not
     * declared for this type or the private property has null value for this DataObject
     */
    @Nullable
    <T> T get(@NotNull Property property);

    /**
     * Sets a value on this property.
     * <p/>
     * Requires the user to have permissions to set properties on this dataObject
     * Note: set is considered to save the value as soon as the data object is closed.
     * If an exception occurs, this has to be returned through validate and automatically committed.
     *
     * @param name the property for which a value has to be set. If no corresponding property can be found
     * on the type of this DataObject, an exception is thrown
     * @param value the value to be set.
     */
    void set(@NotNull String name, @Nullable Object value);

    /**
     * Stores a single value without automatically committing it, violating required key groups
     * while providing suggestions for solutions/help.
     *
     * @param name the name of the property to be set for the unsaved value.
     * @param value the value to be stored. This value is considered
     * "in memory'. It is up to the implementation to keep it in cache OR persist it right away.
     * @param timeRange the time range to use
     * @return either null (for nothing to report) or an error message for the UI to display to
     * the user.  Null must be supported in all implementations, else the save() method cannot be
     * invoked.  Implementers should include non null suggestion only when required key group(s)
     * are broken and avoid including it otherwise
     */
    @Nullable
    ErrorMessage store(@NotNull String name, @Nullable Object value, @Nullable SpecificTimeRange timeRange);

    /**
     * Returns the list of status messages for this data object.
     *
     * @param locale the locale on which to perform the operation
     * @return the status messages
     */
    @Nullable
    List<StatusMessage> validate(@NotNull String locale, @Nullable SpecificTimeRange timeRange);
}
