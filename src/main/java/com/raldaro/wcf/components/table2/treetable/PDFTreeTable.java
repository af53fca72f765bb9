/*
 * Renders a tree table into a PDF frame using PDFTreeTableSupport and draws a border around the
 * visible area. The border is limited first to the frame's clip mask, or to the whole frame when
 * there is none, and then to the given origin and size.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.PDFTable;
import com.raldaro.wcf.components.table2.RowTableViewComponent;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;

import org.jetbrains.annotations.NotNull;

public class PDFTreeTable extends PDFTable {

    public PDFTreeTable(@NotNull RowTableViewComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    protected void init() {
        // The support object is built from the current table state, so a state replaced later is
        // not seen by this instance.
        pdfTable =
                new PDFTreeTableSupport(viewComponent.getTableState());
        pdfTable.setBarRendererPolicy(viewComponent.getBarRendererPolicy());
    }

    @Override
    public void renderPDFBorder(
            RenderPDFContext pdfContext,
            JCFrame frame,
            JCUnit.Point origin,
            JCUnit.Dimension size) {

        JCDrawStyle borderStyle =
                PDFRenderUtils.generateBorderStyle(pdfContext, true);

        //Adjust the origin, size
        JCUnit.Margins extent = frame.getClipMask();
        // A clip mask is first limited to the frame, with a zero origin and the frame size;
        // without one, the border covers the full frame.
        if (extent != null) {
            //Offset the extent
            extent = constrainExtent(extent, new JCUnit.Point(), frame.getSize());
        } else { //Render full border
            extent = new JCUnit.Margins(JCUnit.POINTS);
            setMarginDimensions(extent, frame.getSize());
        }
        // Then limited to the requested origin and size; the margins are turned into a point and a
        // size for the rectangle.
        extent = constrainExtent(extent, origin, size);
        JCUnit.Point point = extractMarginOrigin(extent);
        JCUnit.Dimension dim = extractMarginDimensions(extent);

        //Draw the border
        frame.drawRectangle(borderStyle, point, dim);
    }
}
