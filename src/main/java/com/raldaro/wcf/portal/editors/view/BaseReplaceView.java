package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base dialog for choosing a replacement view.
 */
abstract class BaseReplaceView extends Dialog implements Container {

    static final String VIEW_ID_NAME = "viewId";

    /** The table containing the views. */
    protected TreeTable viewsTreeTable;

    private final String action;

    /**
     * Create a new dialog.
     * @param parentPath the parent path
     * @param id the dialog id
     * @param treeTable the table used to display the views
     * @param action the action rendered in the hidden action field
     * @param otherAttrs additional attributes
     */
    BaseReplaceView(final String parentPath, final String id, @Nullable final TreeTable treeTable, final String action, final String[][] otherAttrs) {

        super(parentPath, id, Constants.I18N, "replaceView", null, otherAttrs);
        this.viewsTreeTable = treeTable;
        this.action = action;
    }

    /** @{inheritDoc} */
    @Override
    public Component getComponent(@NotNull final String componentId) {

        // The views tree table is the only child reachable by id; any other id yields null.
        if (viewsTreeTable.getId().equals(componentId)) {
            return viewsTreeTable;
        }
        return null;
    }

    /** @{inheritDoc} */
    @Override
    protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {

        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();

        out.write("<div>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "selectViewReplacement");
        out.write("</div>");

        // Subclass output placed above the table; the default adds nothing.
        renderPreTable(renderContext);
        out.write("<div class=\"nested\" style=\"width: 70em; height:35em; overflow: auto;\">");
        // The selection is cleared on every render, so the dialog always opens with no view
        // selected.
        viewsTreeTable.getTree().getTreeState().getTreeSelectedModel().clearSelection();
        viewsTreeTable.render(renderContext);
        out.write("</div>");

        // The action given to the constructor is posted back in the hidden "_action" field.
        RenderUtils.renderHidden(out, "_action", this.action);
        // The view id field is rendered with no value, under the name VIEW_ID_NAME.
        RenderUtils.renderHidden(out, VIEW_ID_NAME, null);

        // Subclass output comes last in the body, after the table and the hidden fields.
        postRenderBody(renderContext);
    }

    /**
     * A hook called before {@link TreeTable#render} is invoked.
     * @param renderContext render state, not null
     * @throws IOException if rendering fails
     */
    protected void renderPreTable(final RenderContext renderContext) throws IOException {
    }

    /**
     * A hook called after {@link TreeTable#render} is invoked.
     * @param renderContext render state, not null
     * @throws IOException if rendering fails
     */
    protected abstract void postRenderBody(final RenderContext renderContext) throws IOException;

}
