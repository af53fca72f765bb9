/*
 * Tree node that wraps one data object and builds its children in one of two ways: from the
 * DataType configured for the object's type (explicit children, a placeholder or an error child),
 * or else by auto-discovery over the type's public data-object properties. Callers use
 * areChildrenReady or expand. expand first asks allowsChildren, whose answer is computed once and
 * cached, then waits on an optional children progress tracker that the tree model holds under this
 * node's unique id. The expanded flag stays false while that tracker is unfinished, so repeated
 * calls poll again. clear cancels and unregisters the tracker and resets the flag so the children
 * can be rebuilt.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataObjectTreeNode extends TreeComponentNode {

    private static final Log LOG = LogFactory.getLog(DataObjectTreeNode.class);
    private DataObject dataObject;
    /**
     * Cached result of allowsChildren; it is null until the first call computes it, and clear does
     * not reset it.
     */
    private Boolean allowsChildren;
    /**
     * Set once children have been built or the node was found to have none; it stays false while a
     * progress tracker is unfinished.
     */
    private boolean expanded;

    /**
     * A root node's id is the prefix plus ":Root". Any other node chains the parent's id, the
     * prefix, the data source id and the object's unique id, e.g. parent "t:Root", prefix "items",
     * source "ds1" and id "42" give "t:Root:items:ds1:42". The data object's ids are read here, so
     * non-root nodes need a non-null object.
     */
    public DataObjectTreeNode(@NotNull final AbstractTreeComponentModel treeModel, @Nullable final TreeComponentNode parentNode, final DataObject dataObject, final String uniqueIdPrefix) {
        super(treeModel, parentNode);
        this.dataObject = dataObject;
        if (parentNode == null) {
            uniqueId = uniqueIdPrefix + ":Root";
        } else {
            String doUniqueId = dataObject.getDataSourceId() + ':' + dataObject.getUniqueId();
            uniqueId = parentNode.getUniqueId() + ':' + uniqueIdPrefix + ':' + doUniqueId;
        }
    }


    /**
     * Triggers expansion and reports whether it finished; false means a children progress tracker
     * is still unfinished, so the caller should ask again later.
     */
    public boolean areChildrenReady(@NotNull ComponentContext componentContext) {
        expand(componentContext);
        return expanded;
    }


    @Override
    protected void expand(@NotNull ComponentContext componentContext) {
        if (!expanded && allowsChildren(componentContext)) {

            //check for explicite children
            boolean childrenChecked = false;
            Type type = dataObject.getType();
            // Null when no DataType is configured for this object's type; then only auto-discovery
            // can supply children.
            DataType dType = AbstractTreeComponentModel.getTypedObject(type, treeModel.dataTypes);
            if (dType != null) {
                final ParentNodeStyle nodeStyle = dType.getNodeStyle();
                if (nodeStyle != ParentNodeStyle.alwaysLeaf) {
                    //check for <tracker>
                    ProgressTracker tracker = treeModel.getChildrenProgressTracker(this);
                    if (tracker == null) {
                        // The node's data object is put into the context just before the tracker
                        // runtime value is evaluated, making it available to that evaluation.
                        componentContext.getContext().put("progressTrackerCurrentNode", dataObject);
                        tracker = dType.getProgressTracker(componentContext);
                        if (tracker != null) {
                            // Registered under this node's id so that the next expand call, or
                            // clear, finds it.
                            treeModel.registerChildrenProgressTracker(getUniqueId(), tracker);
                        }
                    }
                    if (tracker != null) {
                        try {
                            boolean completed = false;
                            // Undetermined trackers report completion directly, while percentage
                            // trackers count as done at 100 or more; e.g. 99 keeps the node
                            // waiting.
                            if (tracker instanceof UndeterminedProgressTracker) {
                                completed = ((UndeterminedProgressTracker) tracker).isComplete();
                            } else if (tracker instanceof PercentageProgressTracker) {
                                final int progress = ((PercentageProgressTracker) tracker).getProgress();
                                if (progress >= 100) {
                                    completed = true;
                                }
                            } else {
                                // Any other tracker type leaves completed false, so expansion
                                // keeps returning early while this tracker stays registered.
                                LOG.warn("The progress tracker doesn't implement any of the expected interfaces, the class is: " + tracker.getClass().getName());
                            }
                            if (!completed) {
                                // Leaves expanded false and the tracker registered, so
                                // areChildrenReady returns false and the next call polls again.
                                return;
                            }
                        } catch (ProgressException e) {
                            LOG.warn(e.toString(), e);
                            //create error node
                            String id = getUniqueId() + "/error";
                            final String text = DataType.TREE_TABLE_INFO.getI18n().getString(componentContext.getLocale(), "errorChildren");
                            SimpleDataPoint dp = new SimpleDataPoint(text);
                            NoChildrenNode node = new NoChildrenNode(dp, treeModel, this, id);
                            addChildNode(node);
                            treeModel.registerNode(node);
                            treeModel.unRegisterChildrenProgressTracker(uniqueId);
                            expanded = true;
                            return;
                        }
                    }
                    // Reached when there is no tracker or it has completed; the possibly null
                    // tracker is put into the context and then unregistered, so it is never polled
                    // again.
                    componentContext.getContext().put("currentProgressTracker", tracker);
                    treeModel.unRegisterChildrenProgressTracker(uniqueId);

                    // Configured explicit children take precedence and suppress auto-discovery
                    // even when the list yields no nodes; non-DataObject entries are ignored, and
                    // the model can drop an entry by returning null.
                    if (dType.getExpliciteChildren() != null) {
                        childrenChecked = true;
                        List<?> list = treeModel.getExpliciteChildren(this, componentContext);
                        for (Object obj : list) {
                            if (obj instanceof DataObject) {
                                TreeComponentNode newTreeNode = treeModel.createObjectTreeNode(this, (DataObject) obj, "");
                                if (newTreeNode != null) {
                                    addChildNode(newTreeNode);
                                }
                            }
                        }
                    }
                } else {
                    // alwaysLeaf: no children are looked for at all.
                    childrenChecked = true;
                }
            }
            // Reached when there is no DataType or the type has no explicit children configured.
            if (!childrenChecked) {
                if (treeModel.allowChildrenAutoDiscovery()) {
                    autoCreateKidNodes(componentContext);
                }
            }
            //add a placeholder node when an always-parent node has no children
            if (dType != null) {
                // alwaysParent types always show an expander (see allowsChildren), so an empty
                // result gets one placeholder child whose value comes from the DataType, with id
                // suffix "/noChildren".
                if (dType.getNodeStyle() == ParentNodeStyle.alwaysParent) {
                    if (!hasChildren()) {
                        DataPoint dp = dType.getNodeChildrenValue(componentContext);
                        final String id = getUniqueId() + "/noChildren";
                        NoChildrenNode node = new NoChildrenNode(dp, treeModel, this, id);
                        addChildNode(node);
                        treeModel.registerNode(node);
                    }
                }
            }

        }
        // Also set when allowsChildren is false, so the check is not repeated on later calls.
        expanded = true;
    }

    /**
     * Auto-discovery looks at each public property that the model accepts and whose value type is
     * a data-object type the model allows, and reads its value in the context's time range,
     * skipping null values. A multi-valued property becomes either one child per DataObject
     * element, when the model hides list nodes, or a single ListTreeNode labelled with the
     * localized property name. A single value becomes one object node, and the property name is
     * the id prefix of each child.
     */
    private void autoCreateKidNodes(@NotNull ComponentContext componentContext) {
        Type type = dataObject.getType();
        Collection<? extends Property> props = type.getPublicProperties();
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        for (Property prop : props) {
            if (treeModel.isValidProperty(prop)) {
                if (TypeSupport.isDataObject(prop.getValueType())) {
                    //filter by allowed value types
                    if (!treeModel.isValidPropertyType(prop.getValueType())) {
                        continue;
                    }
                    Object obj = dataObject.get(prop.getName(), timeRange);
                    if (obj == null) {
                        continue;
                    }
                    if (prop.isMany()) {
                        List<?> list = (List<?>) obj;
                        if (treeModel.isHideListNodes()) {
                            for (Object object : list) {
                                if (object instanceof DataObject) {
                                    DataObject subDataObject = (DataObject) object;
                                    TreeComponentNode newTreeNode = treeModel.createObjectTreeNode(this, subDataObject, prop.getName());
                                    if (newTreeNode != null) {
                                        addChildNode(newTreeNode);
                                    }
                                }
                            }
                        } else {
                            String textNode = prop.getName(componentContext.getLocale());
                            TreeComponentNode newTreeNode = treeModel.createListTreeNode(this, list, textNode, prop.getName(), componentContext, prop);
                            if (newTreeNode != null) {
                                addChildNode(newTreeNode);
                            }
                        }
                    } else {
                        TreeComponentNode newTreeNode = treeModel.createObjectTreeNode(this, (DataObject) obj, prop.getName());
                        if (newTreeNode != null) {
                            addChildNode(newTreeNode);
                        }
                    }
                }
            }
        }
    }


    /**
     * Decides whether the node shows an expander, and caches the answer. The answer is false at or
     * past the maximum expand level (e.g. a limit of 3 allows only levels below 3) or when isCycle
     * reports the object. alwaysParent gives true and alwaysLeaf false without reading data.
     * parentIfHasChildren with explicit children is true when any listed DataObject passes
     * showDataObject. Other cases fall through to the same property scan as autoCreateKidNodes,
     * looking for a showable object.
     */
    @Override
    public boolean allowsChildren(@NotNull ComponentContext componentContext) {
        if (allowsChildren != null) {
            return allowsChildren;
        }
        //check depth, and return true or false accordingly
        Integer maximumExpandLevel = treeModel.getMaximumExpandLevel();
        Type type = dataObject.getType();
        DataType dType = AbstractTreeComponentModel.getTypedObject(type, treeModel.dataTypes);
        boolean result = false;
        if ((maximumExpandLevel == null || maximumExpandLevel > getLevel()) && !isCycle(dataObject)) {
            boolean childrenChecked = false;
            if (dType != null) {
                final ParentNodeStyle nodeStyle = dType.getNodeStyle();
                if (nodeStyle == ParentNodeStyle.alwaysParent) {
                    result = true;
                    childrenChecked = true;
                } else if (nodeStyle == ParentNodeStyle.alwaysLeaf) {
                    childrenChecked = true;
                } else if (nodeStyle == ParentNodeStyle.parentIfHasChildren) {
                    if (dType.getExpliciteChildren() != null) {
                        childrenChecked = true;
                        List<?> list = treeModel.getExpliciteChildren(this, componentContext);
                        for (Object obj : list) {
                            if (obj instanceof DataObject) {
                                DataObject dataObject = (DataObject) obj;
                                if (treeModel.showDataObject(this, dataObject)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }

            }
            // Also reached for parentIfHasChildren without explicit children and for types with no
            // DataType.
            if (!childrenChecked) {
                if (treeModel.allowChildrenAutoDiscovery()) {
                    Collection<? extends Property> props = type.getPublicProperties();
                    SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
                    for (Property prop : props) {
                        if (treeModel.isValidProperty(prop)) {
                            if (TypeSupport.isDataObject(prop.getValueType())) {
                                //filter by allowed value types
                                if (!treeModel.isValidPropertyType(prop.getValueType())) {
                                    continue;
                                }
                                Object obj = dataObject.get(prop.getName(), timeRange);
                                if (obj == null) {
                                    continue;
                                }
                                if (prop.isMany()) {
                                    List<?> list = (List<?>) obj;
                                    for (Object object : list) {
                                        if (object instanceof DataObject) {
                                            DataObject subDataObject = (DataObject) object;
                                            if (treeModel.showDataObject(this, subDataObject)) {
                                                result = true;
                                                // This break leaves only the list loop; the property
                                                // loop goes on, but result stays true.
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    if (treeModel.showDataObject(this, (DataObject) obj)) {
                                        result = true;
                                        break;
                                    }
                                }

                            }

                        }
                    }
                }
            }
        }
        allowsChildren = result;
        return allowsChildren;
    }


    @Override
    @NotNull
    public DataObject getObject() {
        return dataObject;
    }


    /**
     * A running children tracker that supports cancellation is cancelled first, then it and the
     * node's cell trackers are unregistered before the superclass clears the rest. Resetting
     * expanded makes the next expand rebuild the children.
     */
    @Override
    public void clear() {
        expanded = false;

        //clear child load tracker
        final ProgressTracker tracker = treeModel.getChildrenProgressTracker(this);
        if (tracker instanceof Cancellable) {
            Cancellable cancellable = (Cancellable) tracker;
            cancellable.cancel(Cancellable.Origin.system);
        }
        treeModel.unRegisterChildrenProgressTracker(uniqueId);

        treeModel.unRegisterCellTrackers(this);
        super.clear();
    }

    /**
     * Node searching is on only when a DataType exists and its nodeSizeLimit is positive.
     */
    public boolean isEnabledNodeSearching() {
        Type type = dataObject.getType();
        DataType dType = AbstractTreeComponentModel.getTypedObject(type, treeModel.dataTypes);
        if (dType != null) {
            return dType.isEnabledNodeSearching();
        }
        return false;
    }

    /**
     * Null when no DataType is configured for the object's type.
     */
    @Nullable
    public Integer getProgressiveDisclosureSetSize() {
        Type type = dataObject.getType();
        DataType dType = AbstractTreeComponentModel.getTypedObject(type, treeModel.dataTypes);
        if (dType != null) {
            return dType.getProgressiveDisclosureSetSize();
        }
        return null;
    }
}
