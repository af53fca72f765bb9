// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): how lines and fills are drawn. Line type 1 draws nothing, 2 a solid line,
// 3 a dashed one. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;

public class JCDrawStyle implements Cloneable {

    public static final JCDrawStyle BLANK = new JCDrawStyle("blank", 1);
    public static final JCDrawStyle LINE = new JCDrawStyle("line", 2);

    private String name;
    private int lineType;
    private Color foregroundColor = Color.black;
    private Color fillForegroundColor = Color.black;
    private JCUnit.Measure lineWidth = new JCUnit.Measure(JCUnit.POINTS, 1.0);

    public JCDrawStyle(String name) {
        this(name, 2);
    }

    /**
     * The form the themes build: a name, the line colour, a fill pattern, the line type, the line
     * width and two further measures and a flag that the stand-in does not draw.
     */
    public JCDrawStyle(String name, Color foregroundColor, int fillPattern, int lineType, JCUnit.Measure lineWidth,
                       JCUnit.Measure secondMeasure, JCUnit.Measure thirdMeasure, boolean flag) {
        this(name, lineType);
        this.foregroundColor = foregroundColor;
        this.lineWidth = (JCUnit.Measure) lineWidth.clone();
    }

    private JCDrawStyle(String name, int lineType) {
        this.name = name;
        this.lineType = lineType;
    }

    public static JCDrawStyle stringToStyle(String name, JCDocument doc) {
        JCDrawStyle style = doc == null ? null : doc.drawStyles.get(name);
        return style == null ? null : (JCDrawStyle) style.clone();
    }

    public void setNameAndScope(String name, JCDocument doc) {
        this.name = name;
        if (doc != null) {
            doc.drawStyles.put(name, (JCDrawStyle) clone());
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setLineWidth(JCUnit.Measure width) { lineWidth = (JCUnit.Measure) width.clone(); }
    public Color getForegroundColor() { return foregroundColor; }
    public void setForegroundColor(Color color) { foregroundColor = color; }
    Color getFillForegroundColor() { return fillForegroundColor; }
    public void setFillForegroundColor(Color color) { fillForegroundColor = color; }
    public JCUnit.Measure getLineWidth() { return (JCUnit.Measure) lineWidth.clone(); }
    int getLineType() { return lineType; }
    public void setLineType(int type) { lineType = type; }

    boolean drawsLine() {
        return lineType > 1 && foregroundColor != null;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
