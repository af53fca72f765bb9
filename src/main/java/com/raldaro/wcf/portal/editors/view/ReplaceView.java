package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.view.filters.NoSelfReferenceViewFilter;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.models.AllViewsModel;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog that picks the view that replaces the edited view everywhere it is used; the edited view
 * itself is not offered.
 */
class ReplaceView extends BaseReplaceView {
    private final NoSelfReferenceViewFilter filter;

    ReplaceView(@NotNull String parentPath) {
        super(parentPath, "replaceView", null, "replaceView",
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
        filter = new NoSelfReferenceViewFilter();
        viewsTreeTable = new TreeTable(path, "replaceViewTree", new AllViewsModel(filter));
    }

    /** The view to replace, and the module whose views may replace it. */
    void setCurrentView(@NotNull View view, @NotNull Module module) {
        filter.setViewToExclude(view);
        filter.setCurrentModule(module);
    }

    @Override
    protected void postRenderBody(final RenderContext renderContext) throws IOException {
    }
}
