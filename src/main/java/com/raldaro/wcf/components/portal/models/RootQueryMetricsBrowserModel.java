/*
 * Lists the modules' queries in a single name column, and browses the data each query gives with a
 * MetricsBrowserModel that allows only reloadable data. A data node can be selected only when
 * AddOption offers at least one kind of portlet for its type and list-ness, under the given view
 * filter and domains.
 */
package com.raldaro.wcf.components.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.tree.TreeNode;
import com.raldaro.wcf.portal.models.AbstractRootQueryBrowserModel;
import com.raldaro.wcf.portal.models.DataBrowserNode;
import com.raldaro.wcf.portal.models.DataObjectTreeModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The queries of the modules and the data objects they give, for choosing the data of a new view: a node is selectable when
 * some view can be added for its type and list-ness.
 */
public class RootQueryMetricsBrowserModel extends AbstractRootQueryBrowserModel {

    private static final String[] COLUMN_NAMES = {"name"};

    @Nullable
    private final Filter<View> filter;
    @Nullable
    private final FilterController filterController;
    @Nullable
    private final List<DomainAssociation> domains;

    public RootQueryMetricsBrowserModel(@Nullable Filter<View> filter, @Nullable FilterController filterController,
            @Nullable List<DomainAssociation> domains) {
        super(false, null, false);
        // Column names are set once, and the same names are given to each data browser made below.
        initColumns(COLUMN_NAMES);
        this.filter = filter;
        this.filterController = filterController;
        this.domains = domains;
    }

    protected DataObjectTreeModel createDataBrowserModel() {
        // Each call builds a new browser that shares this model's filter controller and allows
        // only reloadable data.
        return new MetricsBrowserModel(COLUMN_NAMES, filterController, true);
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Nodes that are not data nodes can never be selected. The options are worked out again on
        // every call, and with null domains the question option is never counted.
        return node instanceof DataBrowserNode && !AddOption.getOptionsForTypeAndList(componentContext, ((DataBrowserNode) node).getType(),
                ((DataBrowserNode) node).isList(), domains, filter).isEmpty();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // Every column shows the node's text in the context's locale.
        return ((TreeNode) node).getText(componentContext.getLocale());
    }
}
