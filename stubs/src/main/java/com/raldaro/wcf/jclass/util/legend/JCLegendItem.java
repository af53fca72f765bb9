// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): one entry of a legend: its symbol, text and the item it stands for.
package com.raldaro.wcf.jclass.util.legend;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;
import com.raldaro.wcf.jclass.util.style.JCSymbolStyle;
import java.awt.Dimension;
import java.awt.Point;

public class JCLegendItem {
    /** The text (a String) or other contents. */
    public Object contents;
    /** What the entry stands for: a data index of a series, a marker, a threshold or an envelope. */
    public Object itemInfo;
    public boolean itemTextTruncated;
    /** The entry's place in the legend. */
    public Point pos = new Point();
    public Dimension symbolDim = new Dimension(16, 10);
    public JCFillStyle fillStyle;
    public JCLineStyle lineStyle;
    public JCSymbolStyle symbolStyle;

    public JCLegendItem() {
    }

    public JCLegendItem(JCLegendItem other) {
        contents = other.contents;
        itemInfo = other.itemInfo;
        itemTextTruncated = other.itemTextTruncated;
        pos = other.pos == null ? null : new Point(other.pos);
        symbolDim = other.symbolDim == null ? null : new Dimension(other.symbolDim);
        fillStyle = other.fillStyle;
        lineStyle = other.lineStyle;
        symbolStyle = other.symbolStyle;
    }
}
