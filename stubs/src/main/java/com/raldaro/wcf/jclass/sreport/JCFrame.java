// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a rectangular area of a page that text, images, tables, lines and nested frames are laid
// into. Everything is kept as drawing steps in points from the frame's top left corner, and
// JCDocument.print writes them to PDF. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class JCFrame implements Cloneable {

    /** One drawing step: text, a macro, a line, a rectangle or an image. */
    static class Op {
        final int kind; // 0 text, 1 macro, 2 line, 3 rectangle, 4 image, 5 circle
        final double x, y, w, h;
        final String text;
        final TextMacro macro;
        final JCTextStyle textStyle;
        final Color stroke, fill;
        final double lineWidth;
        final BufferedImage image;

        Op(int kind, double x, double y, double w, double h, String text, TextMacro macro, JCTextStyle textStyle,
           Color stroke, Color fill, double lineWidth, BufferedImage image) {
            this.kind = kind; this.x = x; this.y = y; this.w = w; this.h = h; this.text = text; this.macro = macro;
            this.textStyle = textStyle; this.stroke = stroke; this.fill = fill; this.lineWidth = lineWidth;
            this.image = image;
        }
    }

    private static final double TAB = 36.0;

    protected String name;
    protected JCDocument document;
    protected JCUnit.Point location;
    protected JCUnit.Dimension size;
    protected JCUnit.Margins margins = new JCUnit.Margins(JCUnit.POINTS);
    protected JCUnit.Margins clipMask;
    protected List<JCFrame> frameList = new ArrayList<JCFrame>();
    protected Color color;
    protected int headerFooterType;
    protected JCFlowInfo flowInfo = new JCFlowInfo();
    List<Op> ops = new ArrayList<Op>();
    /** A cell frame grows downwards instead of ending. */
    boolean growable;
    private double lineHeight;
    private boolean completed;

    public JCFrame() {
        this("", null, new JCUnit.Point(JCUnit.POINTS), new JCUnit.Dimension(JCUnit.POINTS));
    }

    public JCFrame(String name, JCUnit.Point location, JCUnit.Dimension size) {
        this(name, null, location, size);
    }

    public JCFrame(String name, JCDocument document, JCUnit.Point location, JCUnit.Dimension size) {
        this.name = name;
        this.document = document;
        this.location = location;
        this.size = size;
    }

    /** Subclasses draw their own content here; it is written into the frame's area. */
    public void draw(Graphics2D gc) {
    }

    boolean drawsItself() {
        try {
            return getClass().getMethod("draw", Graphics2D.class).getDeclaringClass() != JCFrame.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public String getName() { return name; }
    public JCDocument getDocument() { return document; }
    void setDocument(JCDocument doc) {
        document = doc;
        for (JCFrame f : frameList) {
            f.setDocument(doc);
        }
    }
    public JCUnit.Point getLocation() { return location; }
    public JCUnit.Dimension getSize() { return size; }
    public JCUnit.Margins getMargins() { return (JCUnit.Margins) margins.clone(); }
    public void setMargins(JCUnit.Margins m) { margins = (JCUnit.Margins) m.clone(); }
    public void setClipMask(JCUnit.Margins m) { clipMask = m == null ? null : (JCUnit.Margins) m.clone(); }
    public void setLocation(JCUnit.Point p) { location = (JCUnit.Point) p.clone(); }
    public void setSize(JCUnit.Dimension d) { size = (JCUnit.Dimension) d.clone(); }
    public JCUnit.Margins getClipMask() { return clipMask == null ? null : (JCUnit.Margins) clipMask.clone(); }
    public List<JCFrame> getFrameList() { return frameList; }
    public void setColor(Color c) { color = c; }
    public void setHeaderFooterType(int type) { headerFooterType = type; }
    public boolean isComplete() { return completed; }
    public void complete() { completed = true; }

    /** The nested frame of the name, at any depth; NoSuchElementException when there is none. */
    public JCFrame stringToFrame(String frameName) {
        for (JCFrame f : frameList) {
            if (frameName.equals(f.name)) {
                return f;
            }
            try {
                return f.stringToFrame(frameName);
            } catch (NoSuchElementException e) {
                // not below this one
            }
        }
        throw new NoSuchElementException(frameName);
    }

    public JCFlowInfo getFlowInfo() {
        flowInfo.topOfFirstLine = new JCUnit.Measure(JCUnit.POINTS, top());
        flowInfo.rightOfColumn = new JCUnit.Measure(JCUnit.POINTS, size.widthPoints() - margins.getRight().getAs(JCUnit.POINTS));
        flowInfo.height = new JCUnit.Measure(JCUnit.POINTS, lineHeight);
        return flowInfo;
    }

    public JCUnit.Point getInsertionPoint() { return (JCUnit.Point) flowInfo.insertion.clone(); }
    public void setInsertionPoint(JCUnit.Point p) {
        flowInfo.insertion.setX(p.getX());
        flowInfo.insertion.setY(p.getY());
    }

    /** Where the first line of the given style starts, from the frame's top. */
    public JCUnit.Measure getFirstLineOffset(JCTextStyle style) {
        return new JCUnit.Measure(JCUnit.POINTS, top());
    }

    public JCUnit.Measure getColumnWidth() {
        return new JCUnit.Measure(JCUnit.POINTS, size.widthPoints() - leftPts() - rightPts());
    }

    public JCUnit.Dimension getEffectiveSize() {
        return new JCUnit.Dimension(JCUnit.POINTS, size.widthPoints() - leftPts() - rightPts(),
                size.heightPoints() - top() - margins.getBottom().getAs(JCUnit.POINTS));
    }

    /** Shrinks a growable frame to the height its content uses. */
    public JCUnit.Dimension computeEffectiveSize() {
        return new JCUnit.Dimension(JCUnit.POINTS, size.widthPoints(), usedHeight());
    }

    // --- layout helpers, in points --------------------------------------------------------

    private double leftPts() { return margins.getLeft().getAs(JCUnit.POINTS); }
    private double rightPts() { return margins.getRight().getAs(JCUnit.POINTS); }
    private double top() { return margins.getTop().getAs(JCUnit.POINTS); }
    private double bottom() { return size.heightPoints() - margins.getBottom().getAs(JCUnit.POINTS); }
    private double x() { return flowInfo.insertion.xPoints(); }
    private double y() { return Math.max(flowInfo.insertion.yPoints(), top()); }
    private void moveTo(double x, double y) {
        flowInfo.insertion.setX(new JCUnit.Measure(JCUnit.POINTS, x));
        flowInfo.insertion.setY(new JCUnit.Measure(JCUnit.POINTS, y));
    }
    private double contentLeft(JCTextStyle s) { return leftPts() + s.getLeftIndent().getAs(JCUnit.POINTS); }
    private double contentRight(JCTextStyle s) {
        return size.widthPoints() - rightPts() - s.getRightIndent().getAs(JCUnit.POINTS);
    }
    private boolean atLineStart(JCTextStyle s) { return x() <= contentLeft(s) + 0.001; }
    private boolean fits(double bottomEdge) { return growable || bottomEdge <= bottom() + 0.001; }

    double usedHeight() {
        double used = y() + lineHeight;
        for (Op op : ops) {
            used = Math.max(used, op.y + op.h);
        }
        for (JCFrame f : frameList) {
            used = Math.max(used, f.location.yPoints() + f.size.heightPoints());
        }
        return used + margins.getBottom().getAs(JCUnit.POINTS);
    }

    private void startLine(JCTextStyle s) {
        if (x() < contentLeft(s)) {
            moveTo(contentLeft(s), y());
        } else {
            moveTo(x(), y());
        }
        flowInfo.currentTextStyle = s;
    }

    // --- text -------------------------------------------------------------------------------

    public void print(JCTextStyle style, String text) throws EndOfFrameException {
        String rest = printPart(style, text);
        if (rest != null) {
            throw new EndOfFrameException("Text does not fit in frame " + name);
        }
    }

    /** Text at the given point, on one line; the insertion point does not move. */
    public void print(JCTextStyle style, String text, JCUnit.Point at) {
        String s = PdfFonts.printable(text);
        ops.add(new Op(0, at.xPoints(), at.yPoints(), PdfFonts.width(style, s), style.lineHeight(), s, null, style,
                null, null, 0, null));
    }

    public void print(JCTextStyle style, TextMacro macro) throws EndOfFrameException {
        startLine(style);
        double h = style.lineHeight();
        if (!fits(y() + h)) {
            throw new EndOfFrameException("Text does not fit in frame " + name);
        }
        double w = PdfFonts.width(style, "999");
        ops.add(new Op(1, x(), y(), w, h, null, macro, style, null, null, 0, null));
        advance(w, h);
    }

    /** Lays out as much of the text as fits; returns what is left, or null when all of it fit. */
    String printPart(JCTextStyle style, String text) {
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                newLine(style);
            }
            String rest = printLine(style, paragraphs[p]);
            if (rest != null) {
                StringBuilder sb = new StringBuilder(rest);
                for (int q = p + 1; q < paragraphs.length; q++) {
                    sb.append('\n').append(paragraphs[q]);
                }
                return sb.toString();
            }
        }
        return null;
    }

    private String printLine(JCTextStyle style, String text) {
        String rest = PdfFonts.printable(text);
        startLine(style);
        while (rest.length() > 0) {
            double h = style.lineHeight();
            if (!fits(y() + Math.max(h, lineHeight))) {
                return rest;
            }
            double avail = contentRight(style) - x();
            String piece = rest;
            if (style.getWrapMode() == JCTextStyle.WrapMode.WRAP && PdfFonts.width(style, rest) > avail) {
                piece = fitting(style, rest, avail, atLineStart(style));
                if (piece.length() == 0) {
                    newLine(style);
                    rest = trimLeading(rest);
                    continue;
                }
            }
            double w = PdfFonts.width(style, piece);
            double left = x();
            if (atLineStart(style)) {
                double room = contentRight(style) - contentLeft(style);
                if (style.getAlignment() == 4) {
                    left = contentLeft(style) + Math.max(0, (room - w) / 2);
                } else if (style.getAlignment() == 3) {
                    left = contentLeft(style) + Math.max(0, room - w);
                }
            }
            ops.add(new Op(0, left, y(), w, h, piece, null, style, null, null, 0, null));
            moveTo(left, y());
            advance(w, h);
            rest = rest.substring(piece.length());
            if (rest.length() > 0) {
                newLine(style);
                rest = trimLeading(rest);
            }
        }
        return null;
    }

    private static String trimLeading(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return s.substring(i);
    }

    private static String fitting(JCTextStyle style, String text, double avail, boolean lineStart) {
        int lastBreak = -1;
        int i = 0;
        for (; i < text.length(); i++) {
            if (PdfFonts.width(style, text.substring(0, i + 1)) > avail) {
                break;
            }
            if (text.charAt(i) == ' ') {
                lastBreak = i + 1;
            }
        }
        if (lastBreak > 0) {
            return text.substring(0, lastBreak);
        }
        if (lineStart) {
            return text.substring(0, Math.max(1, i));
        }
        return "";
    }

    private void advance(double w, double h) {
        moveTo(x() + w, y());
        lineHeight = Math.max(lineHeight, h);
        flowInfo.lineSpacing = new JCUnit.Measure(JCUnit.POINTS, lineHeight);
    }

    public void newLine(JCTextStyle style) {
        startLine(style);
        double h = Math.max(lineHeight, style.lineHeight());
        moveTo(contentLeft(style), y() + h);
        lineHeight = 0;
        flowInfo.firstLine = false;
    }

    public void newLine(JCTextStyle style, int lines) {
        for (int i = 0; i < lines; i++) {
            newLine(style);
        }
    }

    public void tab(JCTextStyle style) {
        startLine(style);
        double rel = x() - contentLeft(style);
        double next = (Math.floor(rel / TAB) + 1) * TAB;
        for (JCTab t : style.getTabs()) {
            if (t.positionPoints() > rel + 0.001) {
                next = Math.min(next, t.positionPoints());
            }
        }
        moveTo(contentLeft(style) + next, y());
    }

    boolean isEmpty() {
        return ops.isEmpty() && frameList.isEmpty() && lineHeight == 0 && y() <= top() + 0.001;
    }

    // --- images, components and frames -------------------------------------------------------

    public void embedImage(JCTextStyle style, Image image) throws EndOfFrameException {
        embedImage(style, image, 0);
    }

    public void embedImage(JCTextStyle style, Image image, int alignment) throws EndOfFrameException {
        BufferedImage img = toBuffered(image);
        embedImage(style, img, alignment, new JCUnit.Dimension(JCUnit.POINTS, img.getWidth(), img.getHeight()));
    }

    public void embedImage(JCTextStyle style, Image image, int alignment, JCUnit.Dimension dim)
            throws EndOfFrameException {
        place(style, toBuffered(image), dim.widthPoints(), dim.heightPoints());
    }

    public void embedFittedImage(JCTextStyle style, Image image, int alignment, JCUnit.Dimension dim, int fit)
            throws EndOfFrameException {
        BufferedImage img = toBuffered(image);
        double scale = Math.min(dim.widthPoints() / Math.max(1, img.getWidth()),
                dim.heightPoints() / Math.max(1, img.getHeight()));
        place(style, img, img.getWidth() * scale, img.getHeight() * scale);
    }

    private void place(JCTextStyle style, BufferedImage img, double w, double h) throws EndOfFrameException {
        startLine(style);
        if (x() + w > contentRight(style) + 0.001 && !atLineStart(style)) {
            newLine(style);
        }
        if (!fits(y() + h)) {
            throw new EndOfFrameException("Image does not fit in frame " + name);
        }
        ops.add(new Op(4, x(), y(), w, h, null, null, null, null, null, 0, img));
        advance(w, h);
    }

    public void embedComponent(JCTextStyle style, JComponent component, int alignment) throws EndOfFrameException {
        BufferedImage img = paint(component);
        place(style, img, img.getWidth(), img.getHeight());
    }

    public void embedFrame(JCTextStyle style, JCFrame frame) throws EndOfFrameException {
        startLine(style);
        double w = frame.size.widthPoints();
        double h = frame.size.heightPoints();
        if (!fits(y() + h)) {
            throw new EndOfFrameException("Frame does not fit in frame " + name);
        }
        frame.location = new JCUnit.Point(JCUnit.POINTS, x(), y());
        frame.setDocument(document);
        frameList.add(frame);
        advance(w, h);
    }

    public void pasteImage(Image image, JCUnit.Point at) {
        BufferedImage img = toBuffered(image);
        ops.add(new Op(4, at.xPoints(), at.yPoints(), img.getWidth(), img.getHeight(), null, null, null, null, null, 0, img));
    }

    public void pasteImage(Image image, JCUnit.Dimension dim, JCUnit.Point at) {
        ops.add(new Op(4, at.xPoints(), at.yPoints(), dim.widthPoints(), dim.heightPoints(), null, null, null, null,
                null, 0, toBuffered(image)));
    }

    public void pasteComponent(JComponent component, JCUnit.Point at) {
        BufferedImage img = paint(component);
        ops.add(new Op(4, at.xPoints(), at.yPoints(), img.getWidth(), img.getHeight(), null, null, null, null, null, 0, img));
    }

    // --- lines and rectangles ----------------------------------------------------------------

    public void drawLine(JCDrawStyle style, JCUnit.Point from, JCUnit.Point to) {
        if (style.drawsLine()) {
            ops.add(new Op(2, from.xPoints(), from.yPoints(), to.xPoints() - from.xPoints(), to.yPoints() - from.yPoints(),
                    null, null, null, style.getForegroundColor(), null, style.getLineWidth().getAs(JCUnit.POINTS), null));
        }
    }

    public void drawLine(JCDrawStyle style, List<JCUnit.Point> points) {
        for (int i = 1; i < points.size(); i++) {
            drawLine(style, points.get(i - 1), points.get(i));
        }
    }

    public void drawRectangle(JCDrawStyle style, JCUnit.Point corner, JCUnit.Point opposite) {
        if (style.drawsLine()) {
            ops.add(new Op(3, corner.xPoints(), corner.yPoints(), opposite.xPoints() - corner.xPoints(),
                    opposite.yPoints() - corner.yPoints(), null, null, null, style.getForegroundColor(), null,
                    style.getLineWidth().getAs(JCUnit.POINTS), null));
        }
    }

    /** A filled circle of the given radius whose bounding box starts at the point. */
    public void fillCircle(JCDrawStyle style, JCUnit.Point at, JCUnit.Measure radius) {
        double r = radius.getAs(JCUnit.POINTS);
        ops.add(new Op(5, at.xPoints(), at.yPoints(), 2 * r, 2 * r, null, null, null,
                style.drawsLine() ? style.getForegroundColor() : null, style.getFillForegroundColor(), 0, null));
        size.width = Math.max(size.width, JCUnit.convert(at.xPoints() + 2 * r, JCUnit.POINTS, size.units));
        size.height = Math.max(size.height, JCUnit.convert(at.yPoints() + 2 * r, JCUnit.POINTS, size.units));
    }

    /** The outline of a rectangle given by its corner and its size. */
    public void drawRectangle(JCDrawStyle style, JCUnit.Point at, JCUnit.Dimension dim) {
        if (style.drawsLine()) {
            ops.add(new Op(3, at.xPoints(), at.yPoints(), dim.widthPoints(), dim.heightPoints(), null, null, null,
                    style.getForegroundColor(), null, style.getLineWidth().getAs(JCUnit.POINTS), null));
        }
    }

    public void fillRectangle(JCDrawStyle style, JCUnit.Point at, JCUnit.Dimension dim) {
        ops.add(new Op(3, at.xPoints(), at.yPoints(), dim.widthPoints(), dim.heightPoints(), null, null, null,
                style.drawsLine() ? style.getForegroundColor() : null, style.getFillForegroundColor(),
                style.getLineWidth().getAs(JCUnit.POINTS), null));
    }

    void addRect(double x, double y, double w, double h, Color stroke, Color fill, double lineWidth) {
        ops.add(new Op(3, x, y, w, h, null, null, null, stroke, fill, lineWidth, null));
    }

    void addLine(double x, double y, double x2, double y2, JCDrawStyle style) {
        if (style != null && style.drawsLine()) {
            ops.add(new Op(2, x, y, x2 - x, y2 - y, null, null, null, style.getForegroundColor(), null,
                    style.getLineWidth().getAs(JCUnit.POINTS), null));
        }
    }

    // --- tables ----------------------------------------------------------------------------

    public void print(JCPageTable table) throws EndOfFrameException {
        if (printRows(table, 0, false) < table.getRowCount()) {
            throw new EndOfFrameException("Table does not fit in frame " + name);
        }
    }

    /**
     * Places the table's rows from the given one on, under its headers; returns the first row left
     * out. With force, at least one row is placed even when it runs past the frame's end.
     */
    int printRows(JCPageTable table, int fromRow, boolean force) {
        JCTextStyle style = flowInfo.currentTextStyle == null ? table.getDefaultStyle() : flowInfo.currentTextStyle;
        if (!atLineStart(style) || lineHeight > 0) {
            newLine(style);
        }
        double left = contentLeft(style);
        double limit = growable ? Double.MAX_VALUE : bottom();
        JCPageTable headers = table.getHeaders();
        double need = (headers == null ? 0 : headers.totalHeight())
                + (fromRow < table.getRowCount() ? table.rowHeight(fromRow) : 0);
        if (!force && y() + need > limit + 0.001) {
            return fromRow;
        }
        double[] top = {y()};
        if (headers != null) {
            headers.placeRows(this, 0, left, top, Double.MAX_VALUE);
        }
        int next = table.placeRows(this, fromRow, left, top, limit);
        if (force && next == fromRow && fromRow < table.getRowCount()) {
            next = table.placeRows(this, fromRow, left, top, top[0] + table.rowHeight(fromRow));
        }
        moveTo(left, top[0]);
        lineHeight = 0;
        flowInfo.firstLine = false;
        return next;
    }

    // --- helpers -----------------------------------------------------------------------------

    static BufferedImage toBuffered(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        ImageIcon icon = new ImageIcon(image);
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(icon.getImage(), 0, 0, null);
        g.dispose();
        return img;
    }

    static BufferedImage paint(Component component) {
        java.awt.Dimension d = component.getSize();
        if (d.width <= 0 || d.height <= 0) {
            d = component.getPreferredSize();
            component.setSize(d);
        }
        component.doLayout();
        BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        component.printAll(g);
        g.dispose();
        return img;
    }

    @Override
    public Object clone() {
        try {
            JCFrame copy = (JCFrame) super.clone();
            copy.location = (JCUnit.Point) location.clone();
            copy.size = (JCUnit.Dimension) size.clone();
            copy.margins = (JCUnit.Margins) margins.clone();
            copy.flowInfo = flowInfo.copy();
            copy.ops = new ArrayList<Op>(ops);
            copy.frameList = new ArrayList<JCFrame>();
            for (JCFrame f : frameList) {
                copy.frameList.add((JCFrame) f.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
