// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the rows, columns and cells of a table on a page. Each cell is a frame that
// grows with its content. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPageTable {

    static final double PAD = 2.0;

    /** A cell: its frame, its place and the rows and columns it spans. */
    public class Cell {
        final int row;
        final int column;
        int spanRows = 1;
        int spanColumns = 1;
        Cell spannedBy;
        int cellAlignment;
        final JCFrame frame;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
            frame = new JCFrame("cell-" + row + "-" + column, document, new JCUnit.Point(JCUnit.POINTS),
                    new JCUnit.Dimension(JCUnit.POINTS, columnWidths[column].getAs(JCUnit.POINTS), 0));
            frame.growable = true;
            frame.setMargins(new JCUnit.Margins(JCUnit.POINTS, PAD, PAD, PAD, PAD));
            frame.flowInfo.currentTextStyle = getColumn(column).getDefaultStyle();
        }

        JCDrawStyle topBorderStyle;
        JCDrawStyle bottomBorderStyle;

        public JCFrame getFrame() { return frame; }
        public void setTopBorderStyle(JCDrawStyle style) { topBorderStyle = style; }
        public void setBottomBorderStyle(JCDrawStyle style) { bottomBorderStyle = style; }
        public int getRowNumber() { return row; }
        public int getColumnNumber() { return column; }
        public int getSpanColumns() { return spanColumns; }
        public int getSpanRows() { return spanRows; }
        public void setCellAlignment(int alignment) { cellAlignment = alignment; }
        public JCTextStyle getStyle() { return frame.flowInfo.currentTextStyle; }
    }

    /** A column: its default text style and border. */
    public class Column {
        JCTextStyle defaultStyle;
        JCDrawStyle borderStyle;

        public JCTextStyle getDefaultStyle() { return defaultStyle == null ? getTableDefaultStyle() : defaultStyle; }
        public void setDefaultStyle(JCTextStyle style) { defaultStyle = style; }
        public void setBorderStyle(JCDrawStyle style) { borderStyle = style; }
    }

    /** A row: its background and the vertical alignment of its cells. */
    public class Row {
        final List<Cell> cells = new ArrayList<Cell>();
        Color backgroundColor;
        int defaultCellAlignment;

        public void setBackgroundColor(Color c) { backgroundColor = c; }
        public void setDefaultCellAlignment(int alignment) { defaultCellAlignment = alignment; }
    }

    protected final JCDocument document;
    protected final JCUnit.Measure[] columnWidths;
    protected final List<Column> columns = new ArrayList<Column>();
    protected final List<Row> rows = new ArrayList<Row>();

    protected AbstractPageTable(JCDocument document, JCUnit.Measure[] widths) {
        this.document = document;
        this.columnWidths = widths;
        for (int i = 0; i < widths.length; i++) {
            columns.add(new Column());
        }
    }

    abstract JCTextStyle getTableDefaultStyle();

    public int getColumnCount() { return columns.size(); }
    public int getRowCount() { return rows.size(); }
    public Column getColumn(int i) { return columns.get(i); }

    public JCUnit.Measure[] getColumnWidths() {
        JCUnit.Measure[] copy = new JCUnit.Measure[columnWidths.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = (JCUnit.Measure) columnWidths[i].clone();
        }
        return copy;
    }

    public Row getRow(int i) {
        while (rows.size() <= i) {
            Row row = new Row();
            for (int c = 0; c < columns.size(); c++) {
                row.cells.add(new Cell(rows.size(), c));
            }
            rows.add(row);
        }
        return rows.get(i);
    }

    public Cell getCell(int row, int column) {
        Cell cell = getRow(row).cells.get(column);
        return cell.spannedBy != null ? cell.spannedBy : cell;
    }

    public JCFrame getCellFrame(int row, int column) {
        return getCell(row, column).frame;
    }

    public void spanCells(int row, int column, int numRows, int numColumns) {
        getRow(row + numRows - 1);
        Cell owner = getCell(row, column);
        owner.spanRows = numRows;
        owner.spanColumns = numColumns;
        owner.frame.size.width = spanWidth(column, numColumns);
        for (int r = row; r < row + numRows; r++) {
            for (int c = column; c < column + numColumns && c < columns.size(); c++) {
                Cell cell = rows.get(r).cells.get(c);
                if (cell != owner) {
                    cell.spannedBy = owner;
                }
            }
        }
    }

    private double spanWidth(int column, int count) {
        double w = 0;
        for (int c = column; c < column + count && c < columnWidths.length; c++) {
            w += columnWidths[c].getAs(JCUnit.POINTS);
        }
        return w;
    }

    double rowHeight(int r) {
        double h = getTableDefaultStyle().lineHeight() + 2 * PAD;
        for (Cell cell : rows.get(r).cells) {
            if (cell.spannedBy == null && cell.spanRows == 1) {
                h = Math.max(h, cell.frame.usedHeight());
            }
        }
        return h;
    }

    double totalHeight() {
        double h = 0;
        for (int r = 0; r < rows.size(); r++) {
            h += rowHeight(r);
        }
        return h;
    }

    abstract Color backgroundColor();
    abstract JCTableStyle tableStyle();

    /** Copies rows from the given one into the frame at top[0], while they end above limit. */
    int placeRows(JCFrame target, int from, double left, double[] top, double limit) {
        JCTableStyle style = tableStyle();
        double width = spanWidth(0, columns.size());
        double start = top[0];
        int r = from;
        for (; r < rows.size(); r++) {
            double h = rowHeight(r);
            if (top[0] + h > limit + 0.001) {
                break;
            }
            Row row = rows.get(r);
            Color bg = row.backgroundColor != null ? row.backgroundColor : backgroundColor();
            if (bg != null) {
                target.addRect(left, top[0], width, h, null, bg, 0);
            }
            double x = left;
            for (int c = 0; c < columns.size(); c++) {
                Cell cell = row.cells.get(c);
                double cw = columnWidths[c].getAs(JCUnit.POINTS);
                if (cell.spannedBy == null) {
                    JCFrame copy = (JCFrame) cell.frame.clone();
                    double used = cell.frame.usedHeight();
                    int align = cell.cellAlignment != 0 ? cell.cellAlignment : row.defaultCellAlignment;
                    double offset = align == 3 ? (h - used) / 2 : align == 4 ? h - used : 0;
                    copy.location = new JCUnit.Point(JCUnit.POINTS, x, top[0] + Math.max(0, offset));
                    copy.size = new JCUnit.Dimension(JCUnit.POINTS, spanWidth(c, cell.spanColumns), h);
                    copy.growable = false;
                    target.frameList.add(copy);
                }
                x += cw;
                if (c < columns.size() - 1) {
                    JCDrawStyle border = columns.get(c).borderStyle != null ? columns.get(c).borderStyle : style.columnBorder;
                    target.addLine(x, top[0], x, top[0] + h, border);
                }
            }
            top[0] += h;
            if (r < rows.size() - 1) {
                target.addLine(left, top[0], left + width, top[0], style.rowBorder);
            }
        }
        if (r > from) {
            target.addLine(left, start, left + width, start, style.topBorder);
            target.addLine(left, top[0], left + width, top[0], style.bottomBorder);
            target.addLine(left, start, left, top[0], style.leftBorder);
            target.addLine(left + width, start, left + width, top[0], style.rightBorder);
        }
        return r;
    }
}
