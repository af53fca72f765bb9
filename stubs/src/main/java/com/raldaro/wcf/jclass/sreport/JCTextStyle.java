// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the look of text: font, size, colour, alignment, indents and tabs. Only the members the
// project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class JCTextStyle implements Cloneable {

    /** Whether lines of text break at the frame's right edge. */
    public enum WrapMode { WRAP, NO_WRAP }

    public static final JCTextStyle NORMAL = new JCTextStyle(false);

    private String name;
    private String fontFamily = "SansSerif";
    private double pointSize = 10.0;
    private int fontStyle = Font.PLAIN;
    private Color color = Color.black;
    private Color background;
    private int alignment = 1;
    private JCUnit.Measure leftIndent = new JCUnit.Measure(JCUnit.POINTS);
    private JCUnit.Measure rightIndent = new JCUnit.Measure(JCUnit.POINTS);
    private double lineSpacing = 1.0;
    private int underlining;
    private WrapMode wrapMode = WrapMode.WRAP;
    private List<JCTab> tabs = new ArrayList<JCTab>();
    private boolean mutable;

    public JCTextStyle() {
        this(true);
    }

    public JCTextStyle(String name, JCUnit.Measure leftIndent, JCUnit.Measure rightIndent, JCUnit.Measure firstIndent,
                       Color color, Color background, String fontFamily, int fontStyle, int pointSize, int alignment,
                       int underlining, double lineSpacing, int tabs, double scale, double spacing, boolean mutable) {
        this(true);
        this.name = name;
        this.leftIndent = (JCUnit.Measure) leftIndent.clone();
        this.rightIndent = (JCUnit.Measure) rightIndent.clone();
        this.color = color;
        this.background = background;
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        this.pointSize = pointSize;
        this.alignment = alignment;
        this.lineSpacing = lineSpacing;
    }

    private JCTextStyle(boolean mutable) {
        this.mutable = mutable;
    }

    public static JCTextStyle stringToStyle(String name, JCDocument doc) {
        JCTextStyle style = doc == null ? null : doc.textStyles.get(name);
        return style == null ? null : (JCTextStyle) style.clone();
    }

    public void setNameAndScope(String name, JCDocument doc) {
        this.name = name;
        if (doc != null) {
            doc.textStyles.put(name, (JCTextStyle) clone());
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isMutable() { return mutable; }

    public Font getFont() {
        return new Font(fontFamily, fontStyle, 1).deriveFont((float) pointSize);
    }

    public void setFont(Font font) {
        fontFamily = font.getFamily();
        fontStyle = font.getStyle();
        pointSize = font.getSize2D();
    }

    public void setFontFamily(String family) { fontFamily = family; }
    String getFontFamily() { return fontFamily; }
    public double getPointSize() { return pointSize; }
    public void setPointSize(double size) { pointSize = size; }
    public int getFontStyle() { return fontStyle; }
    public void setFontStyle(int style) { fontStyle = style; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    Color getBackground() { return background; }
    public void setBackground(Color background) { this.background = background; }
    public int getAlignment() { return alignment; }
    public void setAlignment(int alignment) { this.alignment = alignment; }
    public JCUnit.Measure getLeftIndent() { return (JCUnit.Measure) leftIndent.clone(); }
    public void setLeftIndent(JCUnit.Measure m) { leftIndent = (JCUnit.Measure) m.clone(); }
    public JCUnit.Measure getRightIndent() { return (JCUnit.Measure) rightIndent.clone(); }
    public void setRightIndent(JCUnit.Measure m) { rightIndent = (JCUnit.Measure) m.clone(); }
    public double getLineSpacing() { return lineSpacing; }
    int getUnderlining() { return underlining; }
    public void setUnderlining(int underlining) { this.underlining = underlining; }
    WrapMode getWrapMode() { return wrapMode; }
    public void setWrapMode(WrapMode mode) { wrapMode = mode; }
    public void addTab(JCTab tab) { tabs.add(tab); }
    List<JCTab> getTabs() { return tabs; }

    /** Height of one line of this style, in points. */
    double lineHeight() {
        return pointSize * 1.2 * lineSpacing;
    }

    @Override
    public Object clone() {
        try {
            JCTextStyle copy = (JCTextStyle) super.clone();
            copy.tabs = new ArrayList<JCTab>(tabs);
            copy.mutable = true;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
