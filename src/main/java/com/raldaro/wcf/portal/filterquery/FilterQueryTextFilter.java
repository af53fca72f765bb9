/*
 * Defines a text filter that applies itself directly to a list of data objects and returns a
 * non-null filtered list.
 */
package com.raldaro.wcf.portal.filterquery;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class FilterQueryTextFilter extends BaseTextFilter {
    @NotNull
    public abstract List<DataObject> applyFilter(@NotNull ComponentContext componentContext, @NotNull List<DataObject> inputList);
}
