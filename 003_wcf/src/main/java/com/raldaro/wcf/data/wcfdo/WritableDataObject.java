/*
 * Extends the read-only DataObject contract with writing: get overloads without a time range, a
 * set by property name, a deprecated store that reports an ErrorMessage, and per-property
 * validation that returns status messages.
 */
package com.raldaro.wcf.data.wcfdo;

import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WritableDataObject extends DataObject {
    final String PROPERTY_CHANGED = "propertyChanged";
    
    @Nullable
    <T> T get(@NotNull String propertyName);

    /**
     * This is a duplicate method, present so we can avoid multiple inheritance issues down the road.
     */
    @Nullable
    <T> T get(@NotNull Property property);

    /**
     * Unlike the deprecated DataObject.set, this takes no time range.
     */
    void set(@NotNull String propertyName, @Nullable Object value);

    @Deprecated
    @Nullable
    ErrorMessage store(@NotNull String property, @Nullable Object value, @Nullable SpecificTimeRange specificTimeRange);

    @Nullable
    List<StatusMessage> validate(@NotNull String property, @Nullable SpecificTimeRange timeRange);
}
