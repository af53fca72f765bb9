/*
 * Converts Row Layout views into Splitter Layouts: it checks the component id, then hands the work
 * to the shared column/row converter set up for the vertical direction.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Locale;

/**
 * Simply extends {@link ColumnRowToSplitterLayoutConverter} to convert Row Layouts into Splitter Layouts
 */
public class RowToSplitterLayoutConverter extends ColumnRowToSplitterLayoutConverter
{
    public RowToSplitterLayoutConverter() {
        super(SplitterLayout.VERTICAL_DIRECTION, "row", "hweight");
    }

    @Override
    public View convert(View src, LogBuffer log, Locale locale) throws ModuleOperationException {
        // Other component ids fail with an unchecked exception before the parent converter is
        // reached.
        if (!"wcf.row-layout".equals(src.getComponentId()))
            throw new IllegalArgumentException("view to be converted is not a Row Layout");

        return super.convert(src, log, locale);
    }
}
