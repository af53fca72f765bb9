/*
 * Builds, on each refresh, a two-level tree for choosing a view component. Under the root there is
 * one node for each component group that is neither internal nor deprecated, and under each group
 * a leaf for each view component listed in that group. A component in several groups appears under
 * each of them. Groups left empty are dropped, and each group's leaves are sorted by their
 * localized text. getRoot, getNode and the cell text all read the tree built by the last refresh,
 * so getRoot and getNode return null until refresh has run.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;

import java.util.EnumSet;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The groups of the view components and the components of each, for choosing a component for a new view. A component's node
 * is known by its group and its id, "group:id"; the internal and deprecated components are left out.
 */
public class AllComponentGroupsModel extends SimplifiedAbstractTreeTableModel {

    private static final String[] COLUMN_NAMES = {"name"};

    private static final EnumSet<ComponentInfo.Group> HIDDEN = EnumSet.of(ComponentInfo.Group.internal, ComponentInfo.Group.deprecated);

    @Nullable
    private SimpleTreeTableNode root;

    public AllComponentGroupsModel() {
        super(COLUMN_NAMES, Constants.I18N);
    }

    public void refresh(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        SimpleTreeTableNode newRoot = new SimpleTreeTableNode("/", Constants.I18N.getString(locale, "componentGroups"), false);
        for (ComponentInfo.Group group : ComponentInfo.Group.values()) {
            if (HIDDEN.contains(group)) {
                continue;
            }
            SimpleTreeTableNode groupNode = new SimpleTreeTableNode(null, group.name(), Constants.I18N.getString(locale, "componentGroup." + group.name()),
                    null, false);
            for (ComponentInfo info : ComponentManager.getViewComponentInfos()) {
                // A component that also belongs to the internal or deprecated group is skipped
                // even under its other groups, because HIDDEN only filters the group nodes
                // themselves.
                if (info.getGroups().contains(group) && !info.getGroups().contains(ComponentInfo.Group.internal)
                        && !info.getGroups().contains(ComponentInfo.Group.deprecated)) {
                    // The node is not kept in a variable; passing groupNode as its parent is what
                    // links it into the tree. Putting the group in the id keeps it unique: a
                    // component "x" in two groups gets two ids, "a:x" and "b:x".
                    new SimpleTreeTableNode(groupNode, group.name() + ':' + info.getId(), info.getDisplayName(locale), null, true);
                }
            }
            if (!groupNode.getChildren().isEmpty()) {
                groupNode.sortChildren(new TreeNodeByText(locale));
                newRoot.addChild(groupNode);
            }
        }
        // The tree is assigned only once it is complete, so getRoot and getNode keep answering
        // from the previous tree until then.
        root = newRoot;
    }

    @Nullable
    public Object getRoot() {
        return root;
    }

    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        // Before the first refresh root is null, and so is the answer. The id "/" returns the root
        // itself; any other id is looked up among its descendants.
        return root == null || uniqueId.equals(root.getUniqueId()) ? root : root.getDescendant(uniqueId);
    }

    public int getLevel(@NotNull Object node) {
        return ((SimpleTreeTableNode) node).getLevel();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
