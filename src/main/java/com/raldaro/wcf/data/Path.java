/*
 * Describes a path by its text and ordered elements, evaluates it against an object within a time
 * range, and reports property information for a given type, which may be null.
 */
package com.raldaro.wcf.data;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Path
{
	@NotNull String getPath();
	@NotNull PathElement[] getElements();

    @Nullable Object evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException;

    @Nullable Info getInfo(@NotNull Type type);

    /**
     * Result of getInfo: the property the path reaches, whether it holds a list, and an optional
     * unit object.
     */
    interface Info
    {
        @NotNull Property getProperty();
        boolean isList();
        @Nullable DataObject getUnit();
    }
}
