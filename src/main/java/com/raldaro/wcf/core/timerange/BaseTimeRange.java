/*
 * Common base for time range data objects. It keeps a granularity value, builds a unique id from
 * encode(), and answers the granularity and name properties through get.
 */
package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseTimeRange extends BaseDataObject implements TimeRange, HasMetaData, HasLocalizedSummary {
    protected long granularity;

    protected BaseTimeRange(@NotNull Type type) {
        // Granularity defaults to 0.
        this(type, 0);
    }

    protected BaseTimeRange(@NotNull Type type, long granularity) {
        super(type, "metadata2", "default", null, null);
        this.granularity = granularity;
    }

    @Override
    public long getGranularity() {
        return granularity;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        // Example: an encode() result of "abc" gives "timeRange|abc".
        return "timeRange|" + encode();
    }

    /**
     * Only the granularity and name properties are handled; any other property name throws
     * IllegalArgumentException. A null locale falls back to Locale.ROOT when the name is read.
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange specificTimeRange) {
        String propertyName = property.getName();
        if ("granularity".equals(propertyName)) {
            return granularity;
        }
        if ("name".equals(propertyName)) {
            return getName(locale != null ? locale : Locale.ROOT);
        }
        throw new IllegalArgumentException("Illegal property requested: " + propertyName);
    }
}
