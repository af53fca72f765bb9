/*
 * Builds the child rows of a tree-table node from a data list that subclasses supply, either on
 * the calling thread or through an action queued on the session's task queue. Both paths read the
 * table's current sort column and call the shared static createChildren. That method filters
 * objects by the configured node descriptors and by the node's ancestor path, and each resulting
 * child goes through addChild, which indexes it and registers its tree path with the table. The
 * background path keeps its action in childrenCreator until a child is added or clearCachedValues
 * cancels it. expanded turns true only once children are attached.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Type;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;
import com.raldaro.forge.ui.views.atomic.table.BaseLeafColumn;
import com.raldaro.forge.ui.views.atomic.table.FreeTableAction;
import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeNode;
import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeTable;
import com.raldaro.forge.ui.views.atomic.table.treetable.TreeTableSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WidgetTreeNode extends SimpleTreeNode
    {
    private static final Log LOG = LogFactory.getLog(WidgetTreeNode.class);

    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

    /**
     * Text style looked up once from the "TextStyle" namespace type; it renders the placeholder
     * "no children" and "error" rows.
     */
    private static final KeyedObject DIM = (KeyedObject) NamespaceLoader.getType("TextStyle").get("DIM");

    protected final TreeTable treeTable;
    /**
     * Children keyed by their data object (DataWidgetTreeNode) or by unique id (any other node).
     * Insertion order is kept, so updateLevels visits children in the order they were added, and a
     * second child with an equal key replaces the first entry.
     */
    protected final Map<Object, SimpleTreeNode> children = new LinkedHashMap<Object, SimpleTreeNode>();

    /**
     * Pending background action. While it is non-null, createChildrenInSeparateThread starts
     * nothing new; addChild and clearCachedValues set it back to null.
     */
    private ChildrenCreationAction childrenCreator;
    /**
     * Volatile because the background action sets it when it registers children, and readers such
     * as areChildrenReady may run on another thread.
     */
    protected volatile boolean expanded;

    protected WidgetTreeNode(@NotNull final TreeTable treeTable, @NotNull final String nodeId)
        {
        super(nodeId);
        this.treeTable = treeTable;
        }

    protected abstract boolean hasChildren();

    protected abstract List<?> getDataList(@Nullable final NodeDescriptor dataType, @Nullable final String sortColumnId)
            throws InvocationException;

    @NotNull
    public abstract List<? extends SimpleTreeNode> getChildren();

    public abstract List<? extends SimpleTreeNode> getChildrenInSameThread();

    /**
     * Cancelling matters because ChildrenCreationAction.execute checks the cancelled flag and then
     * skips registering its results; dropping the reference lets the next request start a fresh
     * action.
     */
    public void clearCachedValues()
        {
        if (childrenCreator != null)
            {
            childrenCreator.cancel();
            }
        childrenCreator = null;
        }

    /**
     * getChildren may trigger child creation. With background creation this can return false until
     * the action has registered its children.
     */
    public boolean areChildrenReady()
        {
        getChildren();
        return expanded;
        }

    /**
     * Runs getDataList and attaches every child before returning. The node's tree path is passed
     * so that objects already among its ancestors are skipped.
     */
    protected void createChildrenInSameThread(@Nullable final NodeDescriptor dataType)
        {
        final Map<Type, NodeDescriptor> dataTypes = treeTable.nodeDescriptors;
        final List<?> nodePath = treeTable.getSimpleTable().getTableSupport().getTreeModel().getTreePath(this);

        final TreeTableSupport tableSupport = treeTable.getSimpleTable().getTableSupport();
        final int sortColumn = tableSupport.getSortColumn();
        String sortColumnId = null;
        // A sort column of -1 means the table is unsorted and null is passed; otherwise the index
        // is mapped to a column id, e.g. index 2 gives the id of the third column.
        if (sortColumn != -1)
            {
            sortColumnId = treeTable.getColumns().get(sortColumn).getId();
            }

        final List<SimpleTreeNode> kids = WidgetTreeNode.createChildren(this, nodePath, dataType, dataTypes,
                                                                        sortColumnId);
        for (final SimpleTreeNode kid : kids)
            {
            addChild(kid);
            }
        // Set only after every child has been added, so expanded never reports a partly built
        // child list.
        expanded = true;
        }

    /**
     * Repeated calls while an action is pending do nothing, so at most one background creation per
     * node is held in childrenCreator.
     */
    protected void createChildrenInSeparateThread(@Nullable final NodeDescriptor dataType)
        {
        if (childrenCreator == null)
            {
            final Map<Type, NodeDescriptor> dataTypes = treeTable.nodeDescriptors;

            final TreeTableSupport tableSupport = treeTable.getSimpleTable().getTableSupport();
            final int sortColumn = tableSupport.getSortColumn();
            String sortColumnId = null;
            if (sortColumn != -1)
                {
                sortColumnId = treeTable.getColumns().get(sortColumn).getId();
                }

            // The action captures the node's tree path when it is constructed, not when its work
            // runs.
            final ChildrenCreationAction action = new ChildrenCreationAction(treeTable.getSimpleTable(), dataType,
                    dataTypes, this, sortColumnId);
            childrenCreator = action;
            final RuntimeContext context = ContextManager.getContext();
            TASK_MANAGER_SERVICE.start(childrenCreator, context.getSessionId(), QueueType.SESSION, 100l);
            // Right after queuing, the action checks whether its work has already produced
            // children; if so, it registers them at once and marks the result as used.
            action.registerChildrenIfReady();
            }
        }

    @Override
    public void addChild(@NotNull final SimpleTreeNode child)
        {
        super.addChild(child);
        if (child instanceof DataWidgetTreeNode)
            {
            // Data nodes are keyed by the object they display; placeholder InfoNodes have no
            // object and use their unique id instead.
            children.put(((DataWidgetTreeNode) child).getObject(), child);
            }
        else
            {
            children.put(child.getUniqueId(), child);
            }
        // The path is computed after super.addChild has attached the child to this node.
        treeTable.registerNode(treeTable.getSimpleTable().getTableSupport().getTreeModel().getTreePath(child), child);
        // Any added child clears the pending reference without cancelling the action, so a later
        // createChildrenInSeparateThread call can queue a new one.
        if (childrenCreator != null)
            {
            childrenCreator = null;
            }
        }

    /**
     * Recurses into every child so the whole subtree gets its level recomputed after this node's
     * level changes.
     */
    @Override
    public void updateLevels()
        {
        super.updateLevels();
        for (final SimpleTreeNode aChild : children.values())
            {
            aChild.updateLevels();
            }
        }

    /**
     * Turns the parent's data list into nodes. Null elements are skipped, and objects rejected by
     * showObject are dropped. If nothing survives, one "_noChildren" InfoNode is returned; if
     * getDataList throws InvocationException, an "_error" InfoNode is added. Example: for [a,
     * null, b], where b's type has no descriptor, the result holds one node for a.
     */
    @NotNull
    protected static List<SimpleTreeNode> createChildren(@NotNull final WidgetTreeNode parentNode,
                                                         @NotNull final List<?> nodePath,
                                                         @Nullable final NodeDescriptor dataType,
                                                         @NotNull final Map<Type, NodeDescriptor> dataTypes,
                                                         @Nullable final String sortColumnId)
        {
        final List<SimpleTreeNode> kids = new ArrayList<SimpleTreeNode>();
        try
            {
            final TreeTable treeTable = parentNode.treeTable;
            final List<?> list = parentNode.getDataList(dataType, sortColumnId);
            for (final Object obj : list)
                {
                // Checked per element so an interrupted background task stops between objects; it
                // throws RequestCancelled instead of returning a partial list.
                if (Thread.currentThread().isInterrupted())
                    {
                    throw new RequestCancelled();
                    }
                if (obj != null)
                    {
                    final Type objType = TypeUtils.getType(obj);
                    if (WidgetTreeNode.showObject(nodePath, obj, objType, dataTypes, treeTable))
                        {
                        kids.add(new DataWidgetTreeNode(treeTable, parentNode, obj));
                        }
                    }
                }
            if (kids.isEmpty())
                {
                final Map<String, Object> tmp = (Map<String, Object>) treeTable.renderText("no children", DIM);
                final InfoNode child = new InfoNode(parentNode.getUniqueId(),
                                                    "_noChildren", // NON-NLS
                                                    tmp);
                kids.add(child);
                }
            }
        catch (final InvocationException e)
            {
            WidgetTreeNode.LOG.warn("Failed to evaluate children for treeNode", e);
            final Map<String, Object> tmp = (Map<String, Object>) parentNode.treeTable.renderText("error", DIM);
            final InfoNode child = new InfoNode(parentNode.getUniqueId(),
                                                "_error", tmp);
            kids.add(child);
            }
        return kids;
        }

    /**
     * Background child creation. doWork builds the child list without the table lock, and execute
     * later attaches it under the table's data-access lock unless the action was cancelled.
     * registerChildrenIfReady covers the case where the work finished before the caller checked.
     */
    protected static class ChildrenCreationAction extends FreeTableAction
        {
        private final WidgetTreeNode parentNode;
        private final List<?> nodePath;
        private final NodeDescriptor dataType;
        private final Map<Type, NodeDescriptor> dataTypes;
        private final String sortColumnId;

        /**
         * Written by doWork and read by execute and registerChildrenIfReady, hence volatile; null
         * means the work has not produced a result yet.
         */
        private volatile List<SimpleTreeNode> children;

        private ChildrenCreationAction(
                                      @NotNull
                                      final SimpleTreeTable table,
                                      @Nullable
                                      final NodeDescriptor dataType,
                                      @NotNull
                                      final Map<Type, NodeDescriptor> dataTypes,
                                      @NotNull
                                      final WidgetTreeNode parentNode,
                                      @Nullable
                                      final String sortColumnId)
            {
            super(table);
            this.dataType = dataType;
            this.dataTypes = dataTypes;
            this.parentNode = parentNode;
            nodePath = table.getTableSupport().getTreeModel().getTreePath(parentNode);
            this.sortColumnId = sortColumnId;
            }

        private void registerChildrenIfReady()
            {
            if (children != null)
                {
                registerChildren();
                // Marks the result as used, because the children were attached here directly.
                resultUsed = true;
                }
            resultChecked();
            }

        /**
         * Attaches each child through the parent's addChild, which also clears the parent's
         * pending-action reference. It then marks the parent expanded and rebuilds the node-to-row
         * mapping, because row indices shift once children are inserted.
         */
        private void registerChildren()
            {
            for (final SimpleTreeNode child : children)
                {
                parentNode.addChild(child);
                }
            parentNode.expanded = true;
            ((SimpleTreeTable) table).getTableSupport().getTreeModel().resetNodeRowMapping();
            table.renderRowsInfo(); // the number of rows might change - need to update this information
            }

        /**
         * Holds the table's data-access lock while mutating the tree, so readers that take the
         * same lock never see a half-registered child list.
         */
        @Override
        public MutableObject execute(@NotNull final ExecutionEnvironment environment, @NotNull final Object[] frame)
            {
            final Lock lock = table.getDataAccessLock();
            lock.lock();
            try
                {
                if (!cancelled)
                    {
                    // Relies on doWork having run before execute.
                    assert (children != null);
                    registerChildren();
                    // Invalidates the container so the newly added rows get laid out and
                    // repainted.
                    table.getContainer().invalidate();
                    }
                }
            finally
                {
                lock.unlock();
                }

            // Returns null; the action has no result value, its effect is on the tree.
            return null;
            }

        @Override
        public void doWork()
            {
            children = WidgetTreeNode.createChildren(parentNode, nodePath, dataType, dataTypes, sortColumnId);
            }
        }

    /**
     * A node is created only when the object's type, or one of its supertypes, has a
     * NodeDescriptor and the object is not on the current tree path. This stops an object from
     * reappearing beneath itself and expanding forever. Unconfigured types are logged and
     * rejected.
     */
    protected static boolean showObject(@NotNull final List<?> nodePath,
                                        @NotNull final Object object,
                                        @NotNull final Type objectType,
                                        @NotNull final Map<Type, NodeDescriptor> dataTypes,
                                        @NotNull final TreeTable treeTable)
        {
        final boolean validType = WidgetTreeNode.hasType(objectType, dataTypes.keySet());
        if (validType)
            {
            return !nodePath.contains(object);
            }
        else
            {
            WidgetTreeNode.LOG.warn(treeTable.getPath() +
                      ": Trying to create a node for an object of type '" + objectType.getResolvablePath() + "'." //$NON-NLS-1$ //$NON-NLS-2$
                      + //$NON-NLS-1$
                      " However there is no" + //$NON-NLS-1$
                      " NodeDescriptor configuration for this type.");
            return false;
            }
        }

    /**
     * Walks the supertype chain from the given type. E.g. for C extends B extends A with a
     * descriptor only for A, it checks C, then B, then A and returns true; it returns false once
     * getSuperType yields null.
     */
    private static boolean hasType(@NotNull final Type type, @NotNull final Set<Type> types)
        {
        Type tmpType = type;
        do
            {
            if (types.contains(tmpType))
                {
                return true;
                }
            tmpType = tmpType.getSuperType();
            }
        while (tmpType != null);
        return false;
        }
    }
