/*
 * Renders the stacked-mode table header. The header is a link that opens the stack-mode menu and
 * shows the label of the current sort column, followed by sort-direction icons. The icons are
 * drawn by an inner renderer through a SimpleDataPoint's AJAX rendering. The click script, which
 * calls the client-side Table.sort with a null column, is set on the render config before that
 * AJAX rendering.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StackModeHeaderRenderer extends DefaultHeaderRenderer {
    private final StackedIconRenderer iconRenderer;
    private final OnClickScriptRenderer scriptRenderer;

	public StackModeHeaderRenderer(@NotNull final Table table) {
        super(table);
        iconRenderer = new StackedIconRenderer();
        scriptRenderer = new OnClickScriptRenderer();
	}

    public void render(@Nullable final Object object,
                       @NotNull final Appendable out,
                       @NotNull final RenderContext renderContext,
                       @NotNull final String headerId,
                       final boolean lastHeaderLevel,
                       @NotNull final RenderConfig renderConfig) throws IOException {

        // The link text is the localized "sortBy" string followed by a span for the current column
        // label.
        out.append("<a href=\"#\" onclick=\"Table.invokeStackModeMenu(event,'").append(getTableId()).append("')\">").append(Constants.I18N.getHtmlString(renderContext.getLocale(), "sortBy")).append(": <span>");

        final int sortColumn = table.getTableState().getSortColumn();
        // A sort column of -1 means no sort is active, so the span stays empty.
        if (sortColumn != -1)
        {
            final String colId = table.getTableState().getColumnId(sortColumn);
            assert (colId != null);
            final String label = table.getColumnLabel(renderContext, colId);
            // Escaped because the column label is inserted into HTML.
            out.append(StringEscapeUtils.escapeHtml(label));
        }

        out.append("</span></a>");

        final SimpleDataPoint sdp = new SimpleDataPoint("sortIcons", iconRenderer);
        // Must be set before renderAJAX so the open/close element calls in StackedIconRenderer
        // wrap the icons with this click script.
        renderConfig.clickRenderer(scriptRenderer);
        sdp.renderAJAX(renderContext, renderConfig);
    }


    /**
     * Emits the click handler script; passing null as the column asks Table.sort to act on the
     * table id alone.
     */
    private class OnClickScriptRenderer implements ActionScriptRenderer
    {
        public void render(@NotNull final Appendable out) throws IOException
        {
            out.append("return Table.sort(null,'");
            out.append(getTableId());
            out.append("');");
        }
    }

    /**
     * Wraps the inherited icon output in a right-floated span inside the clickable element.
     */
    private final class StackedIconRenderer extends SortIconRenderer
    {
        public StackedIconRenderer()
        {
            super(null);
        }

        public void renderAJAX(@NotNull final RenderContext renderContext,
                               @Nullable final Object value,
                               @Nullable final RenderConfig renderConfig) throws IOException
        {
            renderContext.getOut().append("<span style=\"float: right\">");
            ActionRendererUtils.renderOpenElement(renderContext, renderConfig);

            super.renderAJAX(renderContext, value, renderConfig);

            ActionRendererUtils.renderCloseElement(renderContext, renderConfig);
            renderContext.getOut().append("</span>");
        }

	    /**
	     * Each direction's icon is always written, but it is visible only when a sort column is
	     * active and the current order equals comparedSortOrder. The other icon is written hidden.
	     */
	    protected void renderSortIcon(@NotNull final Appendable out,
	                                @NotNull final ComponentContext componentContext,
	                                @NotNull final String iconPath,
	                                @Nullable final SortOrder comparedSortOrder) throws IOException
	    {
	        // Two attribute pairs: the icon class first, then the visibility style.
	        final String[][] attrs = new String[2][2];
	        attrs[0] = SORT_ICON_CLASS;
	        if (table.getTableState().getSortColumn() != -1 &&
	            table.getTableState().getCurrentSortOrder() == comparedSortOrder)
	        {
	            attrs[1] = STYLE_VISIBLE;
	        }
	        else
	        {
	            attrs[1] = STYLE_NON_VISIBLE;
	        }

            final String themePath = componentContext.getTheme().getRequestUrl();
	        RenderUtils.renderImage(out,
	                                componentContext.getContextPath() + themePath,
	                                Constants.I18N,
	                                componentContext.getLocale(),
	                                iconPath,
	                                "toggleSortOrder",
	                                null,
	                                String.valueOf(7),
                                    String.valueOf(4),
                                    attrs);
	    }
	}
}
