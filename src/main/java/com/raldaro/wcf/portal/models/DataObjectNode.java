/*
 * Represents a data object in a data browser tree and reads its children lazily from the object's
 * type. expand goes through the type's properties once, skipping those displayProperty rejects,
 * and asks the owning DataObjectTreeModel for each child. Many-valued properties become list nodes
 * and single data-object values become nested object nodes. Other values get whatever property
 * node the model creates, which may be none. isCycle keeps an object from being nested under
 * itself, which would otherwise let expansion go on forever.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data object in a data browser tree; its children, read on first use, are its properties that the model shows: lists as list
 * nodes, data objects as data object nodes (unless one is already above, which would make a cycle), other values as the model's
 * property nodes.
 */
public class DataObjectNode extends DataBrowserNode implements DataNode {

    @NotNull
    private final DataObject object;

    /** Set to <code>true</code> when the node may be chosen. */
    private final boolean selectable;

    public DataObjectNode(@Nullable SimpleTreeTableNode parent, @NotNull DataObject object, @Nullable Property property,
            @NotNull String uniqueIdPrefix, @NotNull String text, @Nullable String tooltip, boolean selectable,
            @NotNull SpecificTimeRange timeRange, @NotNull DataObjectTreeModel model) {
        // A node without a parent uses the prefix as its whole id. Otherwise the parent's id and
        // the prefix are joined with ':', so parent "root" and prefix "address" give
        // "root:address".
        super(property, parent == null ? uniqueIdPrefix : parent.getUniqueId() + ':' + uniqueIdPrefix, text, tooltip, timeRange, model);
        this.object = object;
        this.selectable = selectable;
    }

    /** Returns whether the object is already shown by a node above the given one. */
    public static boolean isCycle(@Nullable SimpleTreeNode node, @NotNull Object object) {
        // Walks from the given node up through every ancestor, the node itself included, and
        // compares the objects with equals; a null node gives false.
        for (SimpleTreeNode n = node; n != null; n = n.getParent()) {
            if (n instanceof DataObjectNode && ((DataObjectNode) n).object.equals(object)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public DataObject getObject() {
        return object;
    }

    @NotNull
    public DataObject getObject(@NotNull ComponentContext componentContext) {
        return object;
    }

    @NotNull
    public Type getType() {
        return object.getType();
    }

    public boolean isList() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @NotNull
    public RuntimeValue createRuntimeValue() {
        return new DataObjectRuntimeValueImpl(object);
    }

    public void expand(@NotNull ComponentContext componentContext) {
        if (expanded) {
            return;
        }
        // The flag is set before any child is added, so a later call never adds the children a
        // second time.
        expanded = true;
        for (Property property : object.getType().getProperties()) {
            // Checked once per property, so that a long expansion can be stopped between
            // properties.
            componentContext.checkIfCancelled();
            if (!displayProperty(componentContext, property)) {
                continue;
            }
            Type valueType = property.getValueType();
            if (property.isMany()) {
                addChild(model.createListNode(this, property, str, componentContext));
            } else if (TypeSupport.isDataObject(valueType)) {
                Object value = object.get(property.getName(), str);
                // A value that is null or not a DataObject adds no child. isCycle starts at this
                // node, so a value equal to this node's object or to any ancestor's object is left
                // out.
                if (value instanceof DataObject && displayObject(componentContext, value, object, property) && !isCycle(this, value)) {
                    DataObject dataObject = (DataObject) value;
                    // The property name is the id prefix, so the child's id is this node's id,
                    // then ':', then the property name.
                    addChild(model.createDataObjectNode(this, dataObject, property, property.getName(),
                            DataObjectUtils.getLabel(property, dataObject, componentContext),
                            DataObjectUtils.getTooltip(property, dataObject, componentContext), str, componentContext));
                }
            } else {
                DataBrowserNode node = model.createPropertyNode(this, property, str, componentContext);
                if (node != null) {
                    addChild(node);
                }
            }
        }
    }

}
