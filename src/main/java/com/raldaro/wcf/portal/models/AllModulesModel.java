package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.EnumSet;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules of the given groups, each a node that may be selected, known by "module:" and its fully qualified id.
 */
public class AllModulesModel extends AllModuleItemsModel {

    private static final String[] COLUMN_NAMES = {"name"};

    private final EnumSet<ModuleGroup> groups;

    /**
     * @param allowNoSelection Set to <code>true</code> when the tree offers "(none)".
     * @param useIdForNone Set to <code>true</code> to label "(none)" with its identifier.
     * @param moduleGroups The groups of modules shown, or <code>null</code> for all.
     */
    public AllModulesModel(boolean allowNoSelection, boolean useIdForNone, @Nullable EnumSet<ModuleGroup> moduleGroups) {
        super("Modules", allowNoSelection, moduleGroups, COLUMN_NAMES);
        setUseIdForNone(useIdForNone);
        groups = moduleGroups == null ? EnumSet.allOf(ModuleGroup.class) : moduleGroups;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        SimpleTreeTableNode newRoot = new SimpleTreeTableNode("/", Constants.I18N.getString(locale, "all" + keySuffix), false);
        if (allowNoSelection()) {
            new SimpleTreeTableNode(newRoot, NONE_ID, Constants.I18N.getString(locale, "none"), null, true);
        }
        for (Module module : ModuleManager.getModules()) {
            if (groups.contains(module.isUser() ? ModuleGroup.user : ModuleGroup.system)) {
                new SimpleTreeTableNode(newRoot, "module:" + module.getFullyQualifiedId(), module.getDisplayName(locale), null, true);
            }
        }
        newRoot.sortChildren(new TreeNodeByText(locale));
        root = newRoot;
    }

    @Override
    protected void addItems(@NotNull ComponentContext componentContext, @NotNull Module module, @NotNull SimpleTreeTableNode moduleNode) {
        // the modules are the items
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
