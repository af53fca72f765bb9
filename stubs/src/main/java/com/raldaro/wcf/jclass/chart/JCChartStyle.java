// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the line, fill and symbol style of a series.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.style.JCSymbolStyle;
import java.awt.Color;

public class JCChartStyle implements Cloneable {
    private static final Color[] PALETTE = {
        new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c), new Color(0xd62728),
        new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f),
        new Color(0xbcbd22), new Color(0x17becf)};

    private JCFillStyle fillStyle = new JCFillStyle(Color.gray, 1);
    private JCLineStyle lineStyle = new JCLineStyle(1, Color.gray, 1);
    private JCSymbolStyle symbolStyle = new JCSymbolStyle();

    public JCChartStyle() {
    }

    /** A style in the next colour of the default palette for the chart. */
    public static JCChartStyle makeDefault(Object chart) {
        int n = 0;
        if (chart instanceof JCChart) {
            for (ChartDataView view : ((JCChart) chart).getDataView()) {
                n += view.getNumSeries();
            }
        }
        return defaultFor(n);
    }

    static JCChartStyle defaultFor(int index) {
        JCChartStyle style = new JCChartStyle();
        Color c = PALETTE[Math.abs(index) % PALETTE.length];
        style.setFillColor(c);
        style.setLineColor(c);
        style.setSymbolColor(c);
        style.setSymbolShape(index % 10 + 1);
        return style;
    }

    public JCFillStyle getFillStyle() { return fillStyle; }
    public void setFillStyle(JCFillStyle fillStyle) { this.fillStyle = fillStyle; }
    public JCLineStyle getLineStyle() { return lineStyle; }
    public void setLineStyle(JCLineStyle lineStyle) { this.lineStyle = lineStyle; }
    public JCSymbolStyle getSymbolStyle() { return symbolStyle; }
    public void setSymbolStyle(JCSymbolStyle symbolStyle) { this.symbolStyle = symbolStyle; }

    public Color getFillColor() { return fillStyle.getColor(); }
    public void setFillColor(Color color) { fillStyle.setColor(color); }
    public void setFillBackground(Color color) { fillStyle.setBackground(color); }
    public int getFillPattern() { return fillStyle.getPattern(); }
    public void setFillPattern(int pattern) { fillStyle.setPattern(pattern); }
    public Color getLineColor() { return lineStyle.getColor(); }
    public void setLineColor(Color color) { lineStyle.setColor(color); }
    public int getLineWidth() { return lineStyle.getWidth(); }
    public void setLineWidth(int width) { lineStyle.setWidth(width); }
    public int getLinePattern() { return lineStyle.getPattern(); }
    public void setLinePattern(int pattern) { lineStyle.setPattern(pattern); }
    public Color getSymbolColor() { return symbolStyle.getColor(); }
    public void setSymbolColor(Color color) { symbolStyle.setColor(color); }
    public int getSymbolShape() { return symbolStyle.getShape(); }
    public void setSymbolShape(int shape) { symbolStyle.setShape(shape); }
    public int getSymbolSize() { return symbolStyle.getSize(); }
    public void setSymbolSize(int size) { symbolStyle.setSize(size); }

    @Override
    public Object clone() {
        try {
            JCChartStyle copy = (JCChartStyle) super.clone();
            copy.fillStyle = (JCFillStyle) fillStyle.clone();
            copy.lineStyle = (JCLineStyle) lineStyle.clone();
            copy.symbolStyle = (JCSymbolStyle) symbolStyle.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
