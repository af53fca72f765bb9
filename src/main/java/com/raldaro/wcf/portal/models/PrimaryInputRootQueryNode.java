package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.async.AsyncProgressTracker;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.components.tree.TreeNodeComparator;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.task.QueueType;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This node represents the root node of the data results tree.
 *
 */
public class PrimaryInputRootQueryNode extends DataBrowserNode {
    private static final Log LOG = LogFactory.getLog(PrimaryInputRootQueryNode.class);
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

    /**
     * The type is fixed when the node is built and returned as is by getType().
     */
    private final QueryEntity query;
    private final Type type;
    /**
     * Query results are held softly. A collected or cleared cache makes the next call run the
     * query again.
     */
    private SoftReference<List<?>> queryResult;
    private ChildrenTracker tracker;

    /**
     * The constructor for this node takes in the query it represents and generates a uniqueId based on its query, it's parent, and
     * in the context of the uniqueIdPrefix of the parent (providing it with a unique id, though it may not be unique across trees).
     *
     * @param parent         node parent
     * @param query          data source query
     * @param type           data type
     * @param uniqueIdPrefix prefix for unique ID
     * @param text           text node name
     * @param timeRange      specific time range
     * @param tooltip        tooltip for node (may be <code>null</code>)
     * @param model          data source model
     */
    public PrimaryInputRootQueryNode(@NotNull final DataObjectNode parent,
                                     @NotNull final QueryEntity query,
                                     @NotNull final Type type,
                                     @NotNull final String uniqueIdPrefix,
                                     @NotNull final String text,
                                     @Nullable final String tooltip,
                                     @NotNull final SpecificTimeRange timeRange,
                                     @NotNull final DataObjectTreeModel model) {
        super(
                null,                                //property - no property since this node is not associated with an object
                buildUniqueId(parent, query, uniqueIdPrefix),       //id
                text,                                //name
                tooltip,                             //tooltip
                timeRange,                           //specific time range
                model);                              //tree model

        this.query = query;
        this.type = type;
    }

    /**
     * Builds the uniqueID for this node.
     */
    @NotNull
    private static String buildUniqueId(@NotNull final DataObjectNode parent, @NotNull final QueryEntity query, @NotNull final String uniqueIdPrefix) {
        // Example: parent "Root:1", prefix "p" and query id "q.x" give "Root:1:p:q.x".
        StringBuilder uniqueId = new StringBuilder(64);
        uniqueId.append(parent.getUniqueId());
        uniqueId.append(':').append(uniqueIdPrefix).append(':');
        uniqueId.append(query.getFullyQualifiedId());

        return uniqueId.toString();
    }

    /**
     * Returns the parent node cast to a {@link DataObjectNode}.
     *
     * @return the parent, as a <code>DataObjectNode</code>.
     */
    @NotNull
    @Override
    public DataObjectNode getParent() {
        // The cast relies on the constructor having required a DataObjectNode parent.
        DataObjectNode parentNode = (DataObjectNode) super.getParent();
        assert parentNode != null;
        return parentNode;
    }

    /**
     * Returns the results of running the query represented by this node.
     * <p/>
     * If there was a data source exception, an empty list will be returned.
     *
     * @param componentContext component context
     * @return list of objects
     */
    @NotNull
    @Override
    public List<?> getObject(@NotNull final ComponentContext componentContext) {
        // Query failures are logged and hidden here. createChildren calls getQueryResults directly
        // instead, so it can show an error node.
        try {
            return getQueryResults(componentContext);
        }
        catch (DataSourceException e) {
            LOG.warn("Error executing query", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the results of running the query represented by this node.
     *
     * @param componentContext component context
     * @return list of objects
     * @throws DataSourceException if an error occurs while executing the query
     */
    @NotNull
    private List<?> getQueryResults(@NotNull final ComponentContext componentContext) throws DataSourceException {
        List<?> resultList = null;
        if (this.queryResult != null) {
            resultList = this.queryResult.get();
        }
        // run the query when nothing is cached or the cached result was collected
        if (resultList == null) {
            // The parent's object is passed as the query's single parameter.
            List<?> tmp = QueryManager.getResults(componentContext,
                    this.query,
                    this.str,
                    Collections.singletonList(getParent().getObject(componentContext)));
            // A null result is stored as an empty list, so an empty result is cached too and the
            // method never returns null.
            resultList = tmp != null ? tmp : Collections.<DataObject>emptyList();
            this.queryResult = new SoftReference<>(resultList);
        }
        return resultList;
    }

    /**
     * Cancels any tracker, drops the cached query results and the tracker, clears every member of the childMap,
     * and calls clear on the super.
     */
    @Override
    public void clear() {
        // Unlike ListTreeNode, the cache is always dropped, because the results can always be
        // rebuilt by running the query again.
        if (this.tracker != null) {
            this.tracker.cancel(Cancellable.Origin.system);
        }
        this.queryResult = null;
        this.tracker = null;
        for (SimpleTreeNode simpleTreeNode : this.childrenMap.values()) {
            simpleTreeNode.clear();
        }
        super.clear();
    }

    @Override
    public boolean areChildrenReady(@NotNull final ComponentContext componentContext) {
        expand(componentContext);
        return this.expanded;
    }

    @Nullable
    @Override
    public ProgressTracker getChildrenProgressTracker() {
        return this.tracker;
    }

    @NotNull
    @Override
    public List<?> getChildrenInSameThread(@NotNull final ComponentContext componentContext) {
        if (!this.expanded) {
            //build all the children nodes now
            List<SimpleTreeTableNode> kids = createChildren(this, componentContext);
            for (SimpleTreeNode kid : kids) {
                componentContext.checkIfCancelled();
                addChild(kid);
            }
            this.expanded = true;
        }
        return getChildren();
    }

    @Override
    public void expand(@NotNull final ComponentContext componentContext) {
        if (!this.expanded) {
            if (this.tracker == null) {
                // The first call starts a background build. Later calls only poll until it
                // completes or fails.
                this.tracker = new ChildrenTracker(componentContext, this);

                this.model.registerProgressTracker(getUniqueId(), this.tracker);
                TASK_MANAGER_SERVICE.start(this.tracker, componentContext.getSubSessionId(), QueueType.session, 50L);

            }
            try {
                // isComplete() throws ProgressException when the build failed, which leads to the
                // error node below.
                if (this.tracker.isComplete()) {
                    super.clear();
                    List<SimpleTreeTableNode> kids = this.tracker.getChildren();
                    // If results exist but none pass displayObject, the children list is empty and
                    // the else branch adds the empty node.
                    if (kids != null && !kids.isEmpty()) {
                        for (SimpleTreeNode kid : kids) {
                            addChild(kid);
                        }
                    }
                    else {
                        //create empty node and add to control
                        addChild(createEmptyNode(this, componentContext));
                    }
                    // Dropping the tracker and setting expanded stops polling until clear() runs.
                    this.tracker = null;
                    this.expanded = true;
                }
            }
            catch (ProgressException e) {
                super.clear();

                addChild(createErrorNode(this, componentContext, e));

                this.tracker = null;
                this.expanded = true;
            }
        }
    }

    @NotNull
    private static SimpleTreeTableNode createErrorNode(@NotNull final PrimaryInputRootQueryNode parentNode,
                                                       @NotNull final ComponentContext componentContext,
                                                       @NotNull final Exception e) {
        Throwable error;
        // A ProgressException is unwrapped so the log shows the real cause.
        if (e instanceof ProgressException && e.getCause() != null) {
            error = e.getCause();
        }
        else {
            error = e;
        }

        LOG.warn("unable to execute query: " + parentNode.query.getFullyQualifiedId() +
                " msg: " + error.getMessage() + ".",
                error);

        // The user sees only a generic "queryFailed" text. The details go to the log.
        return new SimpleTreeTableNode(parentNode.getUniqueId() + ":queryFailed",
                Constants.I18N.getString(componentContext.getLocale(), "queryFailed"),
                false);
    }

    /**
     * Always returns <code>true</code> since this is a query node.
     */
    @Override
    public boolean allowsChildren(@NotNull final ComponentContext componentContext) {
        return true;
    }

    /**
     * Returns the specified structural type of this node's query.
     *
     * @return a non-null data type
     */
    @NotNull
    @Override
    public Type getType() {
        return this.type;
    }

    /**
     * Always returns <code>true</code> since this is a query node.
     */
    @Override
    public boolean isList() {
        return true;
    }

    @NotNull
    @Override
    public RuntimeValue createRuntimeValue() {
        // The runtime value names this query, with the parent's runtime value as its single
        // parameter, the same input used when the query runs.
        QuerySelectionRuntimeValue rv = new QuerySelectionRuntimeValueImpl(this.query.getFullyQualifiedId(), null, -1, null, false);
        rv.setParameters(Collections.singletonList(getParent().createRuntimeValue()));
        return rv;
    }

    @NotNull
    @Override
    public Set<String> getStyles() {
        return TreeModel.STYLE_ITALIC_SET;
    }

    @NotNull
    private static SimpleTreeTableNode createEmptyNode(@NotNull final PrimaryInputRootQueryNode parentNode, @NotNull final ComponentContext componentContext) {
        return new SimpleTreeTableNode(parentNode.getUniqueId() + ":queryEmptyResults",
                Constants.I18N.getString(componentContext.getLocale(), "noDataInList"),
                false);
    }

    @NotNull
    private static List<SimpleTreeTableNode> createChildren(@NotNull final PrimaryInputRootQueryNode parentNode, @NotNull final ComponentContext componentContext) {
        List<SimpleTreeTableNode> nodes = new ArrayList<>();
        try {
            //get list of data objects from query
            List<?> tmp = parentNode.getQueryResults(componentContext);
            // An empty result gives the empty node directly.
            if (!tmp.isEmpty()) {
                int childIndex = 0;
                for (Object o : tmp) {
                    componentContext.checkIfCancelled();
                    if (parentNode.displayObject(componentContext, o, null, null)) {
                        // Every displayed result must be a DataObject, or this cast throws.
                        DataObject dObj = (DataObject) o;

                        String myText = DataObjectUtils.getLabel(null, dObj, componentContext);
                        String myTooltip = DataObjectUtils.getTooltip(null, dObj, componentContext);

                        // Displayed objects are numbered from "1" in result order, before sorting.
                        DataResultsDataObjectNode dObjNode = new DataResultsDataObjectNode(parentNode, dObj, null, String.valueOf(++childIndex), myText, myTooltip, parentNode.str, parentNode.model);
                        nodes.add(dObjNode);
                    }
                }
            }
            else {
                nodes.add(createEmptyNode(parentNode, componentContext));
            }

            //sort nodes
            if (!nodes.isEmpty()) {
                // Sorting happens after numbering, so ids keep result order.
                Collections.sort(nodes, TreeNodeComparator.getInstance(componentContext.getLocale()));
            }

            return nodes;
        }
        catch (DataSourceException e) {
            // A query failure becomes a single error node instead of being thrown to the caller.
            return Collections.singletonList(createErrorNode(parentNode, componentContext, e));
        }
    }

    /**
     * Returns a pair in which the Strings are as follows:
     * - first string is the node name.  I.e. GetAccount
     * - second string is the type.  I.e. Account
     *
     * @return pair of Strings, each being localized as necessary
     */
    @NotNull
    @Override
    public Pair<String, String> getNamePair(@NotNull final ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        String nodeName;

        String typeName = getType().getName(locale);
        // The name is this node's own text, because a query node has no property.
        nodeName = getText(locale);
        typeName = Constants.I18N.getHtmlString(locale, "listOfSomething", new Object[]{typeName});
        return new Pair<>(nodeName, typeName);
    }

    /**
     * Builds children on a task thread. The volatile field publishes the result to the polling
     * thread.
     */
    private static class ChildrenTracker extends AsyncProgressTracker {
        private final PrimaryInputRootQueryNode parentNode;
        private volatile List<SimpleTreeTableNode> children;

        public ChildrenTracker(@NotNull final ComponentContext componentContext, @NotNull final PrimaryInputRootQueryNode parentNode) {
            super(componentContext);
            this.parentNode = parentNode;
        }

        @Override
        protected void execute(@NotNull final ComponentContext componentContext) {
            this.children = createChildren(this.parentNode, componentContext);
        }

        @Nullable
        private List<SimpleTreeTableNode> getChildren() {
            return this.children;
        }
    }
}
