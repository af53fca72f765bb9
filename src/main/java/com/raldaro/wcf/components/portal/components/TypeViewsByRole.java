/*
 * Builds a tree of views grouped by role. refresh collects each view of each module that accept
 * passes, then takes the user's preferred roles with a NoRole appended. Each role gets a node
 * holding the views whose allowed roles name it; NoRole gets the views with no allowed roles. Role
 * nodes left empty are omitted, and each role's views are sorted by text. root is replaced only
 * once the new tree is complete, and getFirstViewNode searches it depth first.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.models.TreeNodeByText;
import com.raldaro.wcf.services.role.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link View} model that groups the views by the roles the user takes, in the user's preferred
 * roles; views open to all roles stand under {@link NoRole}. A view node's id is its role's name,
 * a '/', and the view's fully qualified id.
 */
public class TypeViewsByRole extends TypeViewsByModule {

    public TypeViewsByRole(@Nullable Filter<View> filter, @NotNull Collection<ViewInfo> matchedViewInfos, @NotNull I18n i18n) {
        super(filter, matchedViewInfos, i18n);
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        List<View> views = new ArrayList<View>();
        for (Module module : ModuleManager.getModules()) {
            for (View view : module.getViews()) {
                if (accept(view, componentContext)) {
                    views.add(view);
                }
            }
        }
        // The preferred roles are copied into a new list, so appending NoRole leaves the returned
        // collection as it was.
        List<Role> roles = new ArrayList<Role>(CustomSettings.getPreferredRoles(componentContext.getUser(), componentContext.getUserModuleName()));
        // NoRole goes last, so views open to all roles come after every role group.
        roles.add(new NoRole());
        SimpleTreeTableNode newRoot = new SimpleTreeTableNode("/", Constants.I18N.getString(locale, "allViews"), false);
        for (Role role : roles) {
            SimpleTreeTableNode roleNode = new SimpleTreeTableNode(null, "role:" + role.getName(), role.getLocalizedName(locale),
                    role.getLocalizedDescription(locale), false);
            for (View view : views) {
                Set<String> allowed = view.getAllowedRoles();
                // A null or empty set of allowed roles means the view is open to all roles.
                boolean forAll = allowed == null || allowed.isEmpty();
                // A view allowed for {"admin", "ops"} appears under both roles, if both are
                // preferred, with node ids that differ by prefix. A view with no allowed roles
                // appears only under NoRole. A view allowed for roles that are not preferred
                // appears nowhere.
                if (role instanceof NoRole ? forAll : !forAll && allowed.contains(role.getName())) {
                    roleNode.addChild(new RoleViewNode(role, view, locale));
                }
            }
            // A role with no matching views gets no node.
            if (!roleNode.getChildren().isEmpty()) {
                roleNode.sortChildren(new TreeNodeByText(locale));
                newRoot.addChild(roleNode);
            }
        }
        // Until this assignment the previous tree stays in root.
        root = newRoot;
    }

    /**
     * The first view node, or the first of the given view, in a depth first traversal.
     */
    @Override
    @Nullable
    public TreeTableNode getFirstViewNode(@Nullable String viewId) {
        // Before the first refresh root is null, so no node is found.
        return root == null ? null : findViewNode(root, viewId);
    }

    @Nullable
    private static RoleViewNode findViewNode(@NotNull SimpleTreeNode node, @Nullable String viewId) {
        // The match is on viewId, the fully qualified id, not the node id with its role prefix; a
        // null viewId matches the first view node of any kind.
        if (node instanceof RoleViewNode && (viewId == null || ((RoleViewNode) node).viewId.equals(viewId))) {
            return (RoleViewNode) node;
        }
        // Children are searched in order, so for a view under both "admin" and NoRole the "admin"
        // node is returned, since its role node comes earlier.
        for (SimpleTreeNode child : node.getChildren()) {
            RoleViewNode found = findViewNode(child, viewId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static class RoleViewNode extends SimpleTreeTableNode {
        /**
         * Kept apart from the node id, which carries the role prefix.
         */
        private final String viewId;

        private RoleViewNode(@NotNull Role role, @NotNull View view, @NotNull Locale locale) {
            // The node id is the role's name, a '/' and the view's id, e.g. "admin/" followed by
            // the fully qualified id, so one view under two roles gets two distinct ids.
            super(role.getName() + '/' + view.getFullyQualifiedId(), view.getDisplayName(locale), view.getContextHelp(locale), true);
            this.viewId = view.getFullyQualifiedId();
        }
    }
}
