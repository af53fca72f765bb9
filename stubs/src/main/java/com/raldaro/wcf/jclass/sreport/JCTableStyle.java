// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the borders, background and text style of a table, with a style of its own for
// the header rows. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;

public class JCTableStyle implements Cloneable {

    public static final JCTableStyle STYLE_0 = new JCTableStyle(true);

    Color background;
    JCTextStyle textStyle;
    JCDrawStyle topBorder = JCDrawStyle.BLANK;
    JCDrawStyle bottomBorder = JCDrawStyle.BLANK;
    JCDrawStyle leftBorder = JCDrawStyle.BLANK;
    JCDrawStyle rightBorder = JCDrawStyle.BLANK;
    JCDrawStyle columnBorder = JCDrawStyle.BLANK;
    JCDrawStyle rowBorder = JCDrawStyle.BLANK;
    JCDrawStyle headerBorder = JCDrawStyle.BLANK;
    private JCTableStyle headerStyle;

    public JCTableStyle() {
        this(true);
    }

    private JCTableStyle(boolean withHeader) {
        if (withHeader) {
            headerStyle = new JCTableStyle(false);
        }
    }

    public JCTableStyle getHeaderStyle() { return headerStyle; }
    public void setBackground(Color c) { background = c; }
    public void setTextStyle(JCTextStyle s) { textStyle = s; }
    public void setTopBorder(JCDrawStyle s) { topBorder = s; }
    public void setBottomBorder(JCDrawStyle s) { bottomBorder = s; }
    public void setLeftBorder(JCDrawStyle s) { leftBorder = s; }
    public void setRightBorder(JCDrawStyle s) { rightBorder = s; }
    public void setColumnBorder(JCDrawStyle s) { columnBorder = s; }
    public void setRowBorder(JCDrawStyle s) { rowBorder = s; }
    public void setHeaderBorder(JCDrawStyle s) { headerBorder = s; }

    @Override
    public Object clone() {
        try {
            JCTableStyle copy = (JCTableStyle) super.clone();
            if (headerStyle != null) {
                copy.headerStyle = (JCTableStyle) headerStyle.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
