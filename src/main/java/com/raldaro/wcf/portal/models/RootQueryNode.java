/*
 * A root node, with a null parent, that stands for a query in a data browser tree and always
 * counts as a list; its children are the query's data objects. getObject runs the query through
 * QueryManager on every call and returns an empty list for a null result or a DataSourceException,
 * so callers never see the failure. expand calls it once, guarded by the inherited expanded flag,
 * and wraps each accepted object in a node made by the tree model.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query in a data browser tree: its children, read on first use, are the objects the query gives.
 */
public class RootQueryNode extends DataBrowserNode {

    private static final Log LOG = LogFactory.getLog(RootQueryNode.class);

    @NotNull
    private final QueryEntity query;

    @NotNull
    private final Type type;

    public RootQueryNode(@NotNull QueryEntity query, @NotNull Type type, @NotNull String uniqueId, @NotNull String text, @Nullable String tooltip,
            @NotNull SpecificTimeRange timeRange, @NotNull DataObjectTreeModel model) {
        super(null, uniqueId, text, tooltip, timeRange, model);
        this.query = query;
        this.type = type;
    }

    /** Returns the query. */
    @NotNull
    public Entity getEntity() {
        return query;
    }

    /** Returns the type of the objects the query gives. */
    @NotNull
    public Type getType() {
        return type;
    }

    public boolean isList() {
        return true;
    }

    /** Returns the objects the query gives; none when it fails. */
    @NotNull
    public List<?> getObject(@NotNull ComponentContext componentContext) {
        try {
            List<?> results = QueryManager.getResults(componentContext, query, str, Collections.emptyList());
            return results == null ? Collections.emptyList() : results;
        } catch (DataSourceException e) {
            LOG.warn("Error executing query " + query.getFullyQualifiedId(), e);
            return Collections.emptyList();
        }
    }

    @NotNull
    public RuntimeValue createRuntimeValue() {
        // Built from the query's fully qualified id alone, as a new value on each call.
        return new QuerySelectionRuntimeValueImpl(query.getFullyQualifiedId(), null, -1, null, false);
    }

    /** Returns the children, reading them first when needed. */
    @NotNull
    public List<?> getChildren(@NotNull ComponentContext componentContext) {
        return getChildrenInSameThread(componentContext);
    }

    public void expand(@NotNull ComponentContext componentContext) {
        if (expanded) {
            return;
        }
        // The flag is set before the query runs, so a query that failed or returned nothing is not
        // run again when the node is expanded a second time.
        expanded = true;
        List<?> results = getObject(componentContext);
        // Pre-incremented only for objects that get a node, so ids run 1, 2, 3 with no gaps. For
        // results [a, "x", b], where a and b are accepted data objects, a gets "1" and b gets "2".
        int childIndex = 0;
        for (Object o : results) {
            // Checked once per result, so a cancelled request is noticed between objects rather
            // than only after the whole list.
            componentContext.checkIfCancelled();
            // Results that are not data objects, or that displayObject rejects, get no node and
            // use no id.
            if (o instanceof DataObject && displayObject(componentContext, o, null, null)) {
                DataObject dataObject = (DataObject) o;
                addChild(model.createDataObjectNode(this, dataObject, null, String.valueOf(++childIndex),
                        DataObjectUtils.getLabel(null, dataObject, componentContext), DataObjectUtils.getTooltip(null, dataObject, componentContext),
                        str, componentContext));
            }
        }
    }
}
