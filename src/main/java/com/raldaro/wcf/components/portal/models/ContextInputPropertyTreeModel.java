package com.raldaro.wcf.components.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.models.RootInputTreeNode;
import com.raldaro.wcf.portal.models.SchemaBrowserNode;
import com.raldaro.wcf.portal.models.TypePropertyTreeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of a portal's inputs and the properties of their types. A node's id is the input's
 * key and the property path below it ("/device/location/name"), and stands for the value at
 * that path of the input.
 */
public class ContextInputPropertyTreeModel extends TypePropertyTreeModel {
    private final View view;

    public ContextInputPropertyTreeModel(@NotNull String[] columnNames, @Nullable I18n i18n, @NotNull View view) {
        super(columnNames, i18n);
        this.view = view;
    }

    public void refresh(@NotNull ComponentContext componentContext) {
        root = new RootInputTreeNode(this, view.getContextInputs().values(), view.getModule(), componentContext.getLocale(), false, false);
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node != root && node instanceof SchemaBrowserNode && ((SchemaBrowserNode) node).isSelectable();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return column == 0 ? ((SchemaBrowserNode) node).getText(componentContext.getLocale())
                : ((SchemaBrowserNode) node).getNamePair(componentContext).getSecond();
    }

    /** The input's value at the node's path, or null for a node of no input. */
    @Nullable
    public RuntimeValue getRvForNodeId(@NotNull SchemaBrowserNode node) {
        if (!(root instanceof RootInputTreeNode) || node == root) {
            return null;
        }
        String nodeId = node.getUniqueId();
        String key = ((RootInputTreeNode) root).getKeyForNode(nodeId);
        if (key == null || ((RootInputTreeNode) root).getSubTreeRootFromKey(key) == null) {
            return null;
        }
        String prefix = "/" + key + "/";
        return new ContextRuntimeValueImpl(key, nodeId.startsWith(prefix) ? nodeId.substring(prefix.length()) : null);
    }

    /** The node of the input that the node lies under. */
    @Nullable
    public Object getRootNode(@NotNull SchemaBrowserNode node) {
        return root instanceof RootInputTreeNode ? ((RootInputTreeNode) root).getSubTreeRootFromId(node.getUniqueId()) : null;
    }
}
