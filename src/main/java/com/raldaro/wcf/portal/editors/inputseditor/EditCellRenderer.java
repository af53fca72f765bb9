/*
 * Table cell renderer for the inputs editor that writes a cell's value followed by an edit icon.
 * Runtime values that point to a data object or a query are shown by their label or localized
 * display name, other values are rendered by DefaultCellRenderer, and every value ends up inside a
 * span. InputsEditorTable.useInlineEditor decides per cell whether the icon is a fixed popup image
 * or a hover-enabled edit image.
 */
package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class EditCellRenderer extends DefaultCellRenderer {
    /**
     * Attributes for the regular edit icon; the onmouseover and onmouseout handlers give it a
     * hover effect that the inline icon lacks.
     */
    private static final String[][] ATTRS = new String[][]{new String[]{"class", "edit"}, new String[]{"style", "cursor: pointer; vertical-align: middle; margin-left: 2px"}, new String[]{"onmouseover", "ImageHover.mouseOver(event)"}, new String[]{"onmouseout", "ImageHover.mouseOut(event)"}};

    // inline editor button
    private static final String[][] INLINE_ATTRS = new String[][]{new String[]{"class", "edit"}, new String[]{"style", "cursor: pointer; vertical-align: middle; "}};

    public void render(@NotNull Table table, Object object, @NotNull Appendable out, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
        // Render the value.
        super.render(table, object, out, renderContext, row, column, renderConfig);

        String themePath = renderContext.getTheme().getRequestUrl();
        // The table must be an InputsEditorTable; any other Table makes this cast throw
        // ClassCastException.
        boolean inlineEditor = ((InputsEditorTable) table).useInlineEditor(row, column);
        if (inlineEditor) {
            RenderUtils.renderImage(out, renderContext.getContextPath(), Constants.I18N, renderContext.getLocale(),
                    themePath + "/images/inputs/popup.png", "edit", null, "16", "16", INLINE_ATTRS);
        } else {
            // The regular icon's file extension depends on the user agent, while the inline icon
            // is always popup.png.
            String imageExt = renderContext.getUserAgent().getImageExt();
            RenderUtils.renderImage(out, renderContext.getContextPath(), Constants.I18N, renderContext.getLocale(),
                    themePath + "/images/actions/editItem" + imageExt, "edit", null, "16", "16", ATTRS);
        }
    }

    protected void renderValue(@NotNull Object value, @NotNull RenderContext renderContext, @NotNull Appendable out, @NotNull Table table, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
        String str = null;
        // A data object runtime value is resolved against the render context and shown by its
        // label; if resolving throws or yields something other than a DataObject, str stays null.
        if (value instanceof DataObjectRuntimeValue) {
            try {
                Object o = ((DataObjectRuntimeValue) value).getValue(renderContext);
                if (o instanceof DataObject) {
                    str = DataObjectUtils.getLabel(null, (DataObject) o, renderContext);
                }
            } catch (RuntimeValueException e) {
                // ignore
            }
        } else if (value instanceof QuerySelectionRuntimeValue) {
            // A query selection is shown by the query's localized display name; an unknown query
            // id leaves str null.
            String queryId = ((QuerySelectionRuntimeValue) value).getQuery();
            try {
                Query q = ModuleManager.getQuery(queryId);
                str = q.getDisplayName(renderContext.getLocale());
            } catch (DefinitionNotFoundException e) {
                // ignore
            }
        }

        out.append("<span>");
        // Labels are HTML-escaped here; when no label was found the superclass renders the raw
        // value inside the same span.
        if (str != null) {
            out.append(StringEscapeUtils.escapeHtml(str));
        } else {
            super.renderValue(value, renderContext, out, table, row, column, renderConfig);
        }
        out.append("</span>");
    }

    protected void outputNullValue(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
        // A null value still produces a span, so each cell has the same element before the edit
        // icon.
        out.append("<span> </span>");
    }
}
