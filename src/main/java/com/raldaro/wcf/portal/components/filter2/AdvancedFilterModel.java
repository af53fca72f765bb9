package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of an advanced filter: the query it edits (its rules, order and top N), the tree the left-hand sides of the rules
 * are chosen from, and the tree the order is chosen from.
 */
public interface AdvancedFilterModel {

    /** Returns the script class of the advanced filter form on the page. */
    @NotNull
    String getFilterJSClassName();

    /** Returns the query edited; never <code>null</code>. */
    @NotNull
    FilterQuery getFilterQuery();

    /** Returns the order of the query. */
    @NotNull
    List<OrderByKey> getSortKeys();

    /** Returns <code>true</code> when the order and top N are offered. */
    boolean isDisplayTopN();

    /** Returns <code>true</code> when the order and top N come before the rules. */
    boolean isDisplayTopNFirst();

    /** Returns <code>true</code> when "show all" is offered besides top N. */
    boolean isDisplayShowAll();

    /** Returns the tree the order is chosen from. */
    TreeModel getOrderByTreeModel();

    /** Returns the text of a node of the order tree. */
    String getOrderByNodeValue(@NotNull String nodeId, @NotNull ComponentContext componentContext);

    /** Returns <code>true</code> when the order is kept by node id rather than by the node's text. */
    boolean useNodeIdForOrderBy();

    /** Returns the tree the left-hand sides of the rules are chosen from. */
    @NotNull
    TreeModel getLHSTreeModel();

    /** Returns the text of a node of the left-hand side tree. */
    String getLHSNodeValue(@NotNull String nodeId, @NotNull ComponentContext componentContext);

    /** Returns <code>true</code> when the left-hand side tree's node ids are themselves the text shown; a rule keeps the node id either way. */
    boolean useNodeIdForLHS();

    /** Returns the node a new rule starts with, or <code>null</code>. */
    @Nullable
    String getDefaultNodeId(@NotNull ComponentContext componentContext);

    /** Returns the type of a left-hand side, and whether it is a list. */
    @NotNull
    TypeSupport.TypeAndIsList<Type, Property> getTypeInfo(@NotNull ComponentContext componentContext, @Nullable String id);

    /** Returns the unit of a left-hand side, or <code>null</code>. */
    @Nullable
    DataObject getUnit(@NotNull ComponentContext componentContext, @Nullable String id);
}
