package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The common part of the advanced filter models: the query edited, top N offered after the rules, order kept by node text, and
 * no units.
 */
public abstract class BaseAdvancedFilterModel implements AdvancedFilterModel {

    /** The query edited. */
    protected FilterQuery filterQuery = new FilterQuery();

    /** The script class of the advanced filter form on the page. */
    @NotNull
    protected String jsClassName = "TableFilter.Filter";

    @NotNull
    public String getFilterJSClassName() {
        return jsClassName;
    }

    @NotNull
    public FilterQuery getFilterQuery() {
        return filterQuery;
    }

    /** Sets the query edited. */
    public void setFilterQuery(@NotNull FilterQuery filterQuery) {
        this.filterQuery = filterQuery;
    }

    @NotNull
    public List<OrderByKey> getSortKeys() {
        return filterQuery.getSortKeys();
    }

    public boolean isDisplayTopN() {
        return true;
    }

    public boolean isDisplayTopNFirst() {
        return false;
    }

    public boolean isDisplayShowAll() {
        return true;
    }

    public boolean useNodeIdForOrderBy() {
        return false;
    }

    public boolean useNodeIdForLHS() {
        return false;
    }

    @Nullable
    public DataObject getUnit(@NotNull ComponentContext componentContext, @Nullable String id) {
        return null;
    }
}
