// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a table that a frame or flow lays out row by row, with optional header rows
// repeated on each frame it continues into. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;

public class JCPageTable extends AbstractPageTable {

    private final JCTableStyle style;
    private JCTextStyle defaultStyle;
    private Color backgroundColor;
    private JCPageTable headers;

    public JCPageTable(JCDocument doc, int columns, JCTableStyle style) {
        this(doc, equalWidths(doc, columns), style);
    }

    public JCPageTable(JCDocument doc, JCUnit.Measure[] widths, JCTableStyle style) {
        super(doc, widths);
        this.style = style == null ? new JCTableStyle() : (JCTableStyle) style.clone();
        this.backgroundColor = this.style.background;
        this.defaultStyle = this.style.textStyle;
    }

    public JCPageTable(JCDocument doc, int columns, JCUnit.Measure columnWidth) {
        this(doc, sameWidths(columns, columnWidth), null);
    }

    private static JCUnit.Measure[] sameWidths(int columns, JCUnit.Measure width) {
        JCUnit.Measure[] widths = new JCUnit.Measure[columns];
        for (int i = 0; i < columns; i++) {
            widths[i] = (JCUnit.Measure) width.clone();
        }
        return widths;
    }

    /** Prints the text at the top left of the cell's frame in the table's default text style. */
    public void printToCell(int row, int column, String text) {
        getCellFrame(row, column).print(defaultStyle, text, new JCUnit.Point());
    }

    /** Spreads the frame's column width evenly over the columns. */
    public void fitToFrame(JCFrame frame, JCTextStyle style) {
        double total = frame.getColumnWidth().getAs(JCUnit.POINTS)
                - style.getLeftIndent().getAs(JCUnit.POINTS) - style.getRightIndent().getAs(JCUnit.POINTS);
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] = new JCUnit.Measure(JCUnit.POINTS, total / columnWidths.length);
        }
        for (Row row : rows) {
            for (Cell cell : row.cells) {
                cell.frame.size.width = 0;
                for (int c = cell.column; c < cell.column + cell.spanColumns && c < columnWidths.length; c++) {
                    cell.frame.size.width += columnWidths[c].getAs(JCUnit.POINTS);
                }
            }
        }
    }

    private static JCUnit.Measure[] equalWidths(JCDocument doc, int columns) {
        double total = doc != null && doc.currentFrame != null
                ? doc.currentFrame.getColumnWidth().getAs(JCUnit.POINTS) : 7.5 * 72;
        JCUnit.Measure[] widths = new JCUnit.Measure[columns];
        for (int i = 0; i < columns; i++) {
            widths[i] = new JCUnit.Measure(JCUnit.POINTS, total / columns);
        }
        return widths;
    }

    JCTextStyle getTableDefaultStyle() {
        return getDefaultStyle();
    }

    Color backgroundColor() { return backgroundColor; }
    JCTableStyle tableStyle() { return style; }

    public JCTextStyle getDefaultStyle() {
        if (defaultStyle == null) {
            defaultStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
        }
        return defaultStyle;
    }

    public void setDefaultStyle(JCTextStyle s) { defaultStyle = s; }
    public void setBackgroundColor(Color c) { backgroundColor = c; }
    public void setTopBorder(JCDrawStyle s) { style.topBorder = s; }
    public void setBottomBorder(JCDrawStyle s) { style.bottomBorder = s; }
    public void setLeftBorder(JCDrawStyle s) { style.leftBorder = s; }
    public void setRightBorder(JCDrawStyle s) { style.rightBorder = s; }
    public void setColumnBorder(JCDrawStyle s) { style.columnBorder = s; }
    public void setRowBorder(JCDrawStyle s) { style.rowBorder = s; }

    public void setDefaultCellAlignment(int alignment) {
        for (int r = 0; r < getRowCount(); r++) {
            getRow(r).setDefaultCellAlignment(alignment);
        }
    }

    public JCPageTable getHeaders() { return headers; }

    public JCPageTable createHeaders() {
        if (headers == null) {
            JCTableStyle hs = style.getHeaderStyle() != null ? style.getHeaderStyle() : style;
            headers = new JCPageTable(document, columnWidths, hs);
            if (headers.defaultStyle == null) {
                headers.defaultStyle = getDefaultStyle();
            }
            if (style.headerBorder != null && style.headerBorder.drawsLine()) {
                headers.style.bottomBorder = style.headerBorder;
            }
        }
        return headers;
    }
}
