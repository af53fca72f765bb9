package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.async.AsyncProgressTracker;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeNodeComparator;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.task.QueueType;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ListTreeNode is a node that represents a list of objects.
 */

public class ListTreeNode extends DataBrowserNode {
    /**
     * The task manager is looked up once when the class loads, and all list nodes share it.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);
    private static final Log LOG = LogFactory.getLog(ListTreeNode.class);
    private static final String ROOT_ID = "Root";

    /**
     *  This object may be one of the following:<BR>
     *  1. DataFilter&nbsp;&mdash;&nbsp;for root list nodes <BR>
     *  2. List&nbsp;&mdash;&nbsp;for list nodes created with a fixed list of objects <BR>
     *  3. SoftReference&nbsp;&mdash;&nbsp;for list nodes that are not root nodes. This SoftReferenced object should only be
     *     cast as a List<?> or an optional null.
     */
    private Object object;
    /**
     * This is set only by the property constructor, so it is null for fixed-list and filter nodes.
     * clear() relies on that to tell the two kinds apart.
     */
    private DataObject parentDataObject;    //this is the primary input parent DataObject for list nodes that are not the root list node
    private final Type dataType;  //this is the type of data that all objects in the list are assumed to be
    private ChildrenTracker tracker;
    private String emptyMessageKey = "noDataInList";
    private boolean useExceptionMessageAsError;

    /**
     *  Creates the ListTreeNode with the specified information.
	 */
    protected ListTreeNode(@NotNull final DataObject parentDataObject,
                           @NotNull final Property property,
                           @NotNull final String id,
                           @NotNull final Type type,
                           @NotNull final String name,
                           @Nullable final String tooltip,
                           @NotNull final SpecificTimeRange timeRange,
                           @NotNull final DataObjectTreeModel model) {
        super(property,
                id,
                name,
                tooltip,
                timeRange,
                model);

        this.parentDataObject = parentDataObject;
        this.dataType = type;
    }

    /**
     *  Creates the ListTreeNode with the specified information.
	 */
    public ListTreeNode(@Nullable final RootQueryNode parent,
                        @NotNull final List<?> objects,
                        @NotNull final Type type,
                        @NotNull final String name,
                        @NotNull final SpecificTimeRange timeRange,
                        @NotNull final DataObjectTreeModel model) {
        // With no parent the id is "Root". Otherwise a marker is added to the parent's id, so a
        // parent "Q1" gives "Q1@|ROOT_NODE|@".
        this(objects,
                (parent == null ? ROOT_ID : parent.getUniqueId() + "@|ROOT_NODE|@"),
                type,
                name,
                null,
                timeRange,
                model);
    }

    /**
     * Creates the ListTreeNode with the specified information.
	 */
    protected ListTreeNode(@NotNull final List<?> objects,
                           @NotNull final String id,
                           @NotNull final Type type,
                           @NotNull final String name,
                           @Nullable final String tooltip,
                           @NotNull final SpecificTimeRange timeRange,
                           @NotNull final DataObjectTreeModel model) {
        super(
                null,
                id,
                name,
                tooltip,
                timeRange,
                model);

        this.dataType = type;
        // The fixed list is held strongly and is never reloaded, because clear() leaves it alone
        // when there is no parent data object.
        this.object = objects;
    }

    /**
     * Creates the ListTreeNode with the specified data filter.
	 * @param emptyMessageKey key for localized message to display when list is empty
	 */
    public ListTreeNode(@NotNull final DataFilter dataFilter,
                        @NotNull final SpecificTimeRange timeRange,
                        @NotNull final DataObjectTreeModel model,
                        @Nullable final String emptyMessageKey) {
        super(null,  //get property to return null
                ROOT_ID,
                "/",
                null,
                timeRange,
                model);

        this.dataType = dataFilter.getType();
        // A filter is not cached: getObject asks it for objects again on every call.
        this.object = dataFilter;
        // Only filter-based nodes show the exception text in their error node. Other nodes show a
        // generic message.
        this.useExceptionMessageAsError = true;
        if (emptyMessageKey != null) {
            this.emptyMessageKey = emptyMessageKey;
        }
    }

    /**
     * Returns the type of data that all the objects in this list are assumed to be/extend.
     * </p>
     * An example of this could be Server.  If the list contains a CLIENT and/or a FILESYSTEM, they are both
     * assumed to 'extend' server; this is not determined by this method.  Determining that they 'extend' server
     * this is up to the children treenode objects that are initialized with these objects.
     *
     * @return type - the Type of this list to be
     */
    @Override
    @NotNull
    public Type getType() {
        return this.dataType;
    }

    /**
     *  Returns <code>true</code> because this is a list node.
     */
    @Override
    public boolean isList() {
        return true;
    }

    /**
     * Creates the runtime value for this node.
     *
	 * @return A non-null RuntimeValue.
	 */
    @Override
    @NotNull
    public RuntimeValue createRuntimeValue() {
        DataNode parent;
        parent = (DataNode) getBirthParent();
        // The birth parent must be a DataNode, or the cast fails before this assertion runs.
        assert parent != null;

        RuntimeValue rv = parent.createRuntimeValue();
        if (rv instanceof DataObjectRuntimeValue) {
            Property property = getProperty();
            // Only nodes built from a property add an extra path. Filter and fixed-list nodes
            // reuse the parent's value as it is.
            if (property != null) {
                ((DataObjectRuntimeValue)rv).setExtraPath(property.getName());
            }
        }

        return rv;
    }

    /**
     * Returns the <code>List&lt;?&gt;</code>.
     * <p/>
     * For non-root list nodes returns the list from the parent object's property as specified in this node's
     * {@link Property Property}.
     *
     * @param componentContext component context
     * @return list as described above
     */
    @Override
    @Nullable
    public List<?> getObject(@NotNull final ComponentContext componentContext) {
        List<?> returnList;
        // A soft reference whose list was collected yields null here, and that null triggers a
        // reload below.
        if (this.object instanceof SoftReference) {
            returnList = (List<?>)((SoftReference) this.object).get();
        }
        else if (this.object instanceof DataFilter) {
            returnList = ((DataFilter)this.object).getObjects(componentContext);
        }
        else {
            returnList = (List<?>) this.object;
        }
        // A null from any branch, including a cleared node whose object was set to null, reloads
        // the list from the parent data object's property.
        if (returnList == null) {
            //this is not a first level node, so retrieve into a temporary variable using this nodes property
            Property property = getProperty();
            assert property != null;
            assert this.parentDataObject != null;
            returnList = (List<?>) this.parentDataObject.get(property, this.str);
            // The list is held only softly, so memory pressure can drop it and the next call
            // reloads it. A null result is wrapped too, so the next call tries again.
            this.object = new SoftReference<>(returnList);
        }
        return returnList;
    }

    /**
     *  Cancels and drops any tracker, drops the cached list of non-root nodes, clears every member of the childMap,
     *  and calls clear on the super.
     */
    @Override
    public void clear() {
        // The tracker is cancelled first so a background build does not keep producing children
        // for a node being cleared.
        if (this.tracker != null) {
            this.tracker.cancel(Cancellable.Origin.system);
        }
        this.tracker = null;
        // Only property-backed nodes drop their list. Filter and fixed-list nodes keep their
        // source, which cannot be rebuilt.
        if (this.parentDataObject != null) {
            this.object = null;
        }
        // Children are cleared while childrenMap still holds them, and super.clear() runs last.
        for (SimpleTreeNode simpleTreeNode : this.childrenMap.values()) {
            simpleTreeNode.clear();
        }
        super.clear();
    }

    /**
     * Returns all the children nodes of this treenode.
     * <p/>
     * The first time this is called all of the children nodes are built.  If children nodes have
     * already been built, the same list is returned.
     *
     * @param componentContext component context
     * @return List of SimpleTreeNode, each representing a child node
     */
    @NotNull
    @Override
    public List<?> getChildrenInSameThread(@NotNull final ComponentContext componentContext) {
        // This path builds children on the calling thread. expanded is set only after every child
        // is added.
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

    /**
     * This method should be called periodically to see if the children nodes of this node
     * have been created, and "fix up" is necessary.
     *
     * @param componentContext component context
     */
    @Override
    public void expand(@NotNull final ComponentContext componentContext) {
        // The first call starts a background build. Later calls only poll the tracker until it
        // completes or fails.
        if (!this.expanded) {
            if (this.tracker == null) {
                this.tracker = new ChildrenTracker(componentContext, this);

                // The tracker is registered under this node's unique id before it starts, so
                // progress can be looked up while it runs.
                this.model.registerProgressTracker(getUniqueId(), tracker);
                TASK_MANAGER_SERVICE.start(tracker, componentContext.getSubSessionId(), QueueType.session, 50L);
            }
            try {
                // isComplete() throws ProgressException when the build failed. That failure is
                // turned into an error node below.
                if (this.tracker.isComplete()) {
                    // Existing children are removed so the finished result replaces them rather
                    // than adding to them.
                    super.clear();
                    List<SimpleTreeTableNode> kids = this.tracker.getChildren();
                    // createChildren never returns an empty list, so the else branch covers a null
                    // result.
                    if (kids != null && !kids.isEmpty()) {
                        for (SimpleTreeNode kid : kids) {
                            componentContext.checkIfCancelled();
                            addChild(kid);
                        }
                    }
                    else {
                        //create empty node and add to control
                        SimpleTreeTableNode emptyNode = createEmptyNode(this, componentContext);
                        addChild(emptyNode);
                    }
                    // Dropping the tracker and setting expanded stops further polling. Only
                    // clear() resets the node for another build.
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
    private static SimpleTreeTableNode createEmptyNode(@NotNull final ListTreeNode parentNode,
                                                       @NotNull final ComponentContext componentContext) {
        // The text comes from emptyMessageKey, which defaults to "noDataInList" unless the filter
        // constructor supplied another key.
        return new SimpleTreeTableNode(parentNode.getUniqueId() + ":queryEmptyResults",
                Constants.I18N.getString(componentContext.getLocale(), parentNode.emptyMessageKey),
                false);
    }

    @NotNull
    private static SimpleTreeTableNode createErrorNode(@NotNull final ListTreeNode parentNode,
                                                       @NotNull final ComponentContext componentContext,
                                                       @NotNull final Exception e) {

        Throwable error = e;
        // A ProgressException is unwrapped to its cause, so the log and the message report the
        // underlying failure.
        if (error instanceof ProgressException && error.getCause() != null) {
            error = error.getCause();
        }

        LOG.warn("unable to generate nodes for list node: " + parentNode.parentDataObject +
                " and property:" + parentNode.getProperty() +
                " msg: " + error.getMessage() + ".",
                error);

        String text;
        // This flag is true only for filter-based nodes.
        if (parentNode.useExceptionMessageAsError) {
            text = Constants.I18N.getString(componentContext.getLocale(),
                    "errorGeneratingListWithParameter",
                    new Object[]{error.getMessage()});
        }
        else {
            text = Constants.I18N.getString(componentContext.getLocale(), "errorGeneratingList");
        }

        return new SimpleTreeTableNode(parentNode.getUniqueId() + ":error", text, false);
    }

    /**
     * Determines whether objects should be sorted or not. By default, the objects are sorted. This method is called during {@link #createChildren} to see
     * if the objects need to be sorted as they are being added.
     * </p>
     * Subclasses can override this method if they do not want to sort the objects.
     *
     * @return <code>true</code> if objects should be sorted.
     */
    protected boolean shouldSortObjects() {
        return true;
    }

    /**
     * Polling this drives expand(). It returns true once children, an empty node or an error node
     * are in place.
     */
    @Override
    public boolean areChildrenReady(@NotNull final ComponentContext componentContext) {
        expand(componentContext);
        return this.expanded;
    }

    @Override
    @Nullable
    public ProgressTracker getChildrenProgressTracker() {
        return this.tracker;
    }

    @Override
    public boolean allowsChildren(@NotNull final ComponentContext componentContext) {
        return true;
    }

    @Override
    @NotNull
    public Pair<String, String> getNamePair(@NotNull final ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        String nodeName;

        Property prop = getProperty();
        String typeName = getType().getName(locale);
        // Root nodes have no property, so they fall back to the type name. The second value wraps
        // the type name in the "listOfSomething" text.
        nodeName = prop != null ? prop.getName(locale) : typeName;

        typeName = Constants.I18N.getHtmlString(locale, "listOfSomething", new Object[]{typeName});
        return new Pair<>(nodeName, typeName);
    }

    /**
     *  Builds the ListTree node's uniqueId String as follows:<BR><BR>
     *  <DL>
     *      <DT><B>Root Node</B>:</DT>
     *      <DD><PRE>"Root"</PRE></DD>
     *      <DT><B>Children Node</B>:</DT>
     *      <DD><PRE>parentUniqueId:propertyName</PRE></DD>
     *  </DL>
     *  @param parent parent data object node
     *  @param property property
     */
    @NotNull
    public static String buildUniqueId(@Nullable final DataObjectNode parent, @Nullable final Property property) {
        // Example: a parent "Root:1" with property "hosts" gives "Root:1:hosts". A null property
        // still leaves the trailing ':' ("Root:1:").
        if (parent == null) {
            return ROOT_ID;
        }

        StringBuilder uniqueId = new StringBuilder(64);
        uniqueId.append(parent.getUniqueId()).append(':');
        if (property != null) {
            uniqueId.append(property.getName());
        }

        return uniqueId.toString();
    }

    @NotNull
    private static List<SimpleTreeTableNode> createChildren(@NotNull final ListTreeNode parentNode, @NotNull final ComponentContext componentContext) {
        DataObjectTreeModel model = parentNode.model;
        SpecificTimeRange str = parentNode.str;
        List<SimpleTreeTableNode> nodes = new ArrayList<>();
        List<?> objects = parentNode.getObject(componentContext);
        if (objects != null) {
            int childIndex = 0;
            for (Object o : objects) {
                componentContext.checkIfCancelled();
                // Null entries are skipped and do not use up an index.
                if (o != null) {
                    //we have at least one object, so determine if it should be displayed
                    Property property = parentNode.getProperty();
                    if (parentNode.displayObject(componentContext, o, parentNode.parentDataObject, property)) {
                        SimpleTreeTableNode simpleTreeNode;
                        if (o instanceof DataObject) {
                            //create data object node and add to map
                            DataObject dataObject = (DataObject)o;
                            String text = DataObjectUtils.getLabel(property, dataObject, componentContext);
                            String tooltip = DataObjectUtils.getTooltip(property, dataObject, componentContext);
                            // Only displayed DataObjects are numbered, starting at "1" in source
                            // order. Non-DataObject entries get no index.
                            simpleTreeNode = model.createDataObjectNode(parentNode, dataObject, property, String.valueOf(++childIndex), text, tooltip, str, componentContext);
                            nodes.add(simpleTreeNode);
                        }
                        else {
                            //create non-data object node and add to control
                            simpleTreeNode = model.createObjectNode(parentNode, o, str);
                            nodes.add(simpleTreeNode);
                        }
                    }
                }
            }
        }

        // The result is never empty. A null list, an empty list, or one where nothing is displayed
        // all become a single empty node.
        if (nodes.isEmpty()) {
            return Collections.singletonList(createEmptyNode(parentNode, componentContext));
        }
        else {
            //sort nodes
            if (parentNode.shouldSortObjects()) {
                if (!nodes.isEmpty()) {
                    // Sorting happens after numbering, so child ids follow source order, not
                    // display order.
                    Collections.sort(nodes, TreeNodeComparator.getInstance(componentContext.getLocale()));
                }
            }

            return nodes;
        }
    }

    /**
     * Runs createChildren on a task thread. The volatile field lets the polling thread see the
     * finished list.
     */
    private static class ChildrenTracker extends AsyncProgressTracker {
        private final ListTreeNode parentNode;
        private volatile List<SimpleTreeTableNode> children;

        public ChildrenTracker(@NotNull final ComponentContext componentContext, @NotNull final ListTreeNode parentNode) {
            super(componentContext);
            this.parentNode = parentNode;
        }

        @Override
        protected void execute(@NotNull final ComponentContext componentContext) {
            // getObject runs here too, so any lazy load from the parent data object happens on the
            // task thread.
            this.children = createChildren(this.parentNode, componentContext);
        }

        @Nullable
        private List<SimpleTreeTableNode> getChildren() {
            return this.children;
        }
    }
}
