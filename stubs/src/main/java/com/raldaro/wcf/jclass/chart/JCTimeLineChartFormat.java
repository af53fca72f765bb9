// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): settings of a timeline chart.
package com.raldaro.wcf.jclass.chart;

public class JCTimeLineChartFormat {
    private int intervalLabelMode;
    private int maxTrackHeight = 20;
    private boolean mergeTracks;
    private int trackPosition;
    private boolean truncateLabels;

    public int getIntervalLabelMode() { return intervalLabelMode; }
    public void setIntervalLabelMode(int mode) { intervalLabelMode = mode; }
    public int getMaxTrackHeight() { return maxTrackHeight; }
    public void setMaxTrackHeight(int h) { maxTrackHeight = h; }
    public boolean getMergeTracks() { return mergeTracks; }
    public void setMergeTracks(boolean b) { mergeTracks = b; }
    public int getTrackPosition() { return trackPosition; }
    public void setTrackPosition(int p) { trackPosition = p; }
    public boolean getTruncateLabels() { return truncateLabels; }
    public void setTruncateLabels(boolean b) { truncateLabels = b; }
}
