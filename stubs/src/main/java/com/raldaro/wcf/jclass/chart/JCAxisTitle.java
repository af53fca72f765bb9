// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the title drawn beside an axis.
package com.raldaro.wcf.jclass.chart;

public class JCAxisTitle {
    private String text;

    public JCAxisTitle() {
    }

    public JCAxisTitle(String text) {
        this.text = text;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
