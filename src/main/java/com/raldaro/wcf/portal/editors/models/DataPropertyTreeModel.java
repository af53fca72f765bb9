package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeNodeModel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree of the properties of a data type, to pick a property path: each node's id is the path of
 * its property from the type, with "/" between the names. Properties that hold data objects open
 * to their own properties. The updater sets the type on every refresh.
 */
public class DataPropertyTreeModel extends TreeNodeModel {
    private static final String PATH_SEPARATOR = "/";

    private final DataPropertyTreeModelUpdater updater;
    private final boolean objectsSelectable;
    private final SimpleTreeNode root = new SimpleTreeNode("", "", false);
    private final Map<String, PropertyNode> nodes = new HashMap<String, PropertyNode>();
    private Type type;
    private String errorMessage;
    private boolean objectsRequired;
    private boolean hideListChildren;
    private int maxLevelChildren;

    /**
     * @param objectsSelectable whether properties that hold data objects may be picked as well as
     *                          those that hold plain values
     */
    public DataPropertyTreeModel(@NotNull DataPropertyTreeModelUpdater updater, boolean objectsSelectable) {
        this.updater = updater;
        this.objectsSelectable = objectsSelectable;
    }

    /**
     * Sets the type whose properties are shown, or an error message in place of the tree; with
     * objectsRequired only properties holding data objects may be picked.
     */
    public void setData(@Nullable Type type, @Nullable Type parentType, @Nullable String errorMessage,
                        boolean objectsRequired) {
        this.type = type;
        this.errorMessage = errorMessage;
        this.objectsRequired = objectsRequired;
    }

    /** Many-valued properties do not open to their properties. */
    public void setHideListChildren(boolean hideListChildren) {
        this.hideListChildren = hideListChildren;
    }

    /** Limits the depth of the tree; 0 leaves it unlimited. */
    public void setMaxLevelChildren(int maxLevelChildren) {
        this.maxLevelChildren = maxLevelChildren;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    @NotNull
    public SimpleTreeNode getRoot() {
        return root;
    }

    @Override
    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        return nodes.get(uniqueId);
    }

    public void refresh(@NotNull ComponentContext componentContext) {
        updater.updateDataPropertyTreeModel(this, componentContext);
        root.clear();
        nodes.clear();
        if (type != null) {
            addPropertyNodes(root, type, null, 1);
        }
    }

    @Override
    @NotNull
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node instanceof PropertyNode) {
            ((PropertyNode) node).loadChildren();
        }
        return super.getChildren(node, componentContext);
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node instanceof PropertyNode) {
            return ((PropertyNode) node).mayHaveChildren();
        }
        return super.hasVisibleChildren(node, componentContext);
    }

    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (!(node instanceof PropertyNode)) {
            return false;
        }
        boolean isObject = TypeSupport.isDataObject(((PropertyNode) node).getProperty().getValueType());
        if (objectsRequired) {
            return isObject;
        }
        return !isObject || objectsSelectable;
    }

    /** Whether the property may appear in the tree; every public property may. */
    protected boolean isPropertyIncluded(@NotNull Property property) {
        return true;
    }

    private void addPropertyNodes(SimpleTreeNode parent, Type parentType, @Nullable String parentPath, int level) {
        for (Property property : parentType.getPublicProperties()) {
            if (!isPropertyIncluded(property)) {
                continue;
            }
            String path = parentPath == null ? property.getName() : parentPath + PATH_SEPARATOR + property.getName();
            PropertyNode node = new PropertyNode(path, property, level);
            parent.addChild(node);
            nodes.put(path, node);
        }
    }

    /** A property of the tree; its own properties are added when it is first opened. */
    private final class PropertyNode extends SimpleTreeNode {
        private final Property property;
        private final int level;
        private boolean childrenLoaded;

        private PropertyNode(String path, Property property, int level) {
            super(path, property.getName(), true);
            this.property = property;
            this.level = level;
        }

        private Property getProperty() {
            return property;
        }

        @Override
        @NotNull
        public String getText(@NotNull Locale locale) {
            return property.getName(locale);
        }

        private boolean mayHaveChildren() {
            Type valueType = property.getValueType();
            return TypeSupport.isDataObject(valueType)
                   && !(hideListChildren && property.isMany())
                   && (maxLevelChildren <= 0 || level < maxLevelChildren);
        }

        private void loadChildren() {
            if (!childrenLoaded) {
                childrenLoaded = true;
                if (mayHaveChildren()) {
                    addPropertyNodes(this, property.getValueType(), getUniqueId(), level + 1);
                }
            }
        }
    }
}
