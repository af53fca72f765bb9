/*
 * Lists every module's renderers under their modules, in three columns: name, handler and input
 * type. The constructor taking a module wraps it in a StandardRendererFilter, and the other
 * constructor takes any filter or none. Both go through the protected constructor, which lets
 * subclasses supply their own column keys.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules and the renderers each holds, as the filter accepts them, with each renderer's handler and input type.
 */
public class AllRenderersModel extends AllEntitiesModel<RendererEntity> {

    private static final String[] COLUMN_NAMES = {"name", "renderer", "input"};

    public AllRenderersModel(boolean allowNoSelection, @Nullable EntityFilter<RendererEntity> filter) {
        this(allowNoSelection, filter, COLUMN_NAMES);
    }

    /**
     * Constructs the model of the renderers that the module may use.
     */
    public AllRenderersModel(boolean allowNoSelection, @Nullable Module module) {
        this(allowNoSelection, new StandardRendererFilter(module), COLUMN_NAMES);
    }

    protected AllRenderersModel(boolean allowNoSelection, @Nullable EntityFilter<RendererEntity> filter, @NotNull String[] columnNames) {
        super("Renderers", allowNoSelection, null, columnNames, filter);
    }

    @Override
    protected Collection<RendererEntity> getEntities(Module module) {
        return module.getRenderers();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // Column 0 always shows the node's localized text. The other columns are empty for nodes
        // that carry no entity, such as the root, the module nodes or "(none)".
        if (column == 0 || !(node instanceof EntityNode)) {
            return column == 0 ? ((SimpleTreeTableNode) node).getText(componentContext.getLocale()) : "";
        }
        RendererEntity renderer = (RendererEntity) ((EntityNode) node).getEntity();
        // Column 1 gives the handler. Any other column, in practice 2, gives the display name of
        // the renderer's value type in the request's locale.
        return column == 1 ? renderer.getHandler() : TypeUtils.getTypeDisplayName(renderer.getValueType(), componentContext.getLocale());
    }
}
