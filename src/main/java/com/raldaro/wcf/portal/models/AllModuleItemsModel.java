package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree of the modules the user may see, each with the items of one kind (views, associations and so on) it holds. A module
 * without such items is left out. Optionally the first node is "(none)", for choosing no item.
 */
public abstract class AllModuleItemsModel extends SimplifiedAbstractTreeTableModel {

    /** The identifier of the node that stands for no item. */
    protected static final String NONE_ID = "(none)";

    /**
     * The groups of modules shown.
     */
    public enum ModuleGroup {
        /** The modules of the system (not a user's). */
        system,
        /** The users' modules. */
        user
    }

    /** The kind of items shown, as it appears in the keys of the labels ("Views", "Associations"). */
    @NotNull
    protected final String keySuffix;

    /** Set to <code>true</code> when the tree offers "(none)". */
    private boolean allowNoSelection;

    /** The groups of modules shown. */
    @NotNull
    private final EnumSet<ModuleGroup> moduleGroups;

    /** Set to <code>true</code> to label the "(none)" node with its identifier. */
    private boolean useIdForNone;

    /** The root of the tree, or <code>null</code> before the first refresh. */
    @Nullable
    protected SimpleTreeTableNode root;

    /**
     * Constructs the model.
     *
     * @param keySuffix The kind of items shown.
     * @param allowNoSelection Set to <code>true</code> when the tree offers "(none)".
     * @param moduleGroups The groups of modules shown, or <code>null</code> for all.
     * @param columnNames The keys of the column headers.
     */
    protected AllModuleItemsModel(@NotNull String keySuffix, boolean allowNoSelection, @Nullable EnumSet<ModuleGroup> moduleGroups,
            @NotNull String[] columnNames) {
        super(columnNames, Constants.I18N);
        this.keySuffix = keySuffix;
        this.allowNoSelection = allowNoSelection;
        this.moduleGroups = moduleGroups == null ? EnumSet.allOf(ModuleGroup.class) : moduleGroups;
    }

    /**
     * Returns whether the tree offers "(none)".
     *
     * @return <code>true</code> when the tree offers "(none)".
     */
    public boolean allowNoSelection() {
        return allowNoSelection;
    }

    /**
     * Sets whether the tree offers "(none)", from the next refresh on.
     *
     * @param allowNoSelection Set to <code>true</code> when the tree offers "(none)".
     */
    public void setAllowNoSelection(boolean allowNoSelection) {
        this.allowNoSelection = allowNoSelection;
    }

    /**
     * Sets whether the "(none)" node is labelled with its identifier rather than the localized "none".
     *
     * @param useIdForNone Set to <code>true</code> to label the node with its identifier.
     */
    public void setUseIdForNone(boolean useIdForNone) {
        this.useIdForNone = useIdForNone;
    }

    /**
     * Adds the module's items under the module's node.
     *
     * @param componentContext The context of the request.
     * @param module The module.
     * @param moduleNode The module's node.
     */
    protected abstract void addItems(@NotNull ComponentContext componentContext, @NotNull Module module, @NotNull SimpleTreeTableNode moduleNode);

    public void refresh(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        SimpleTreeTableNode newRoot = new SimpleTreeTableNode("/", Constants.I18N.getString(locale, "all" + keySuffix), false);
        if (allowNoSelection) {
            new SimpleTreeTableNode(newRoot, NONE_ID, useIdForNone ? NONE_ID : Constants.I18N.getString(locale, "none"), null, true);
        }
        List<Module> modules = new ArrayList<Module>(ModuleManager.getModules());
        for (Module module : modules) {
            if (!moduleGroups.contains(module.isUser() ? ModuleGroup.user : ModuleGroup.system)) {
                continue;
            }
            SimpleTreeTableNode moduleNode = new SimpleTreeTableNode(null, "module:" + module.getFullyQualifiedId(),
                    module.getDisplayName(locale), null, false);
            addItems(componentContext, module, moduleNode);
            if (!moduleNode.getChildren().isEmpty()) {
                newRoot.addChild(moduleNode);
            }
        }
        newRoot.sortChildren(new TreeNodeByText(locale));
        root = newRoot;
    }

    @Nullable
    public Object getRoot() {
        return root;
    }

    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        return root == null || uniqueId.equals(root.getUniqueId()) ? root : root.getDescendant(uniqueId);
    }

    public int getLevel(@NotNull Object node) {
        return ((SimpleTreeTableNode) node).getLevel();
    }
}
