package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cell renderer of an editable value: the value, followed by an edit image for nodes that
 * showEditImage allows; a click on the image asks the editor to edit the value.
 */
public class ValueCellRenderer extends DefaultCellRenderer {
    /** The attributes of the edit image; subclasses add their own pairs after these. */
    public static final String[][] ATTRS = new String[][]{
            {"class", "editValue"},
            {"onmouseover", "ImageHover.mouseOver(event)"},
            {"onmouseout", "ImageHover.mouseOut(event)"}
    };

    private final String[][] editImageAttrs;

    public ValueCellRenderer() {
        this(ATTRS);
    }

    public ValueCellRenderer(@Nullable String[][] editImageAttrs) {
        this.editImageAttrs = editImageAttrs != null ? editImageAttrs : ATTRS;
    }

    @Override
    public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
                       @NotNull RenderContext renderContext, int row, int column,
                       @NotNull RenderConfig renderConfig) throws IOException {
        Object node = ((TreeTable) table).getTree().getTreeState().getNodeFromRow(row, renderContext);
        if (node != null && showEditImage(node)) {
            String contextPath = renderContext.getContextPath();
            String themePath = renderContext.getTheme().getRequestUrl();
            String imageExt = renderContext.getUserAgent().getImageExt();
            RenderUtils.renderImage(out, contextPath, Constants.I18N, renderContext.getLocale(),
                    themePath + "/images/actions/edit" + imageExt, "edit", null, "9", "9", editImageAttrs);
            out.append(' ');
        }
        super.render(table, object, out, renderContext, row, column, renderConfig);
    }

    /** Whether the node's value may be edited; every node's may by default. */
    protected boolean showEditImage(Object node) {
        return true;
    }
}
