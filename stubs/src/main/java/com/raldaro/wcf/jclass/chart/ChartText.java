// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a text drawn on the chart, maybe cut short.
package com.raldaro.wcf.jclass.chart;

public class ChartText {
    private final String fullText;
    private final boolean truncated;

    public ChartText(String fullText, boolean truncated) {
        this.fullText = fullText;
        this.truncated = truncated;
    }

    public String getFullText() { return fullText; }
    public boolean isTruncated() { return truncated; }
}
