// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): series given as arrays of x and y values with their labels.
package com.raldaro.wcf.jclass.chart.data;

public class JCDefaultDataSource {
    private final double[][] x;
    private final double[][] y;
    private final String[] pointLabels;
    private final String[] seriesLabels;
    private final String name;

    /** An x array may serve all series when there is only one. */
    public JCDefaultDataSource(double[][] x, double[][] y, String[] pointLabels, String[] seriesLabels, String name) {
        this.x = x;
        this.y = y;
        this.pointLabels = pointLabels;
        this.seriesLabels = seriesLabels;
        this.name = name;
    }

    public int getNumSeries() { return y == null ? 0 : y.length; }
    public double[] getX(int i) { return x == null || x.length == 0 ? new double[0] : x[Math.min(i, x.length - 1)].clone(); }
    public double[] getY(int i) { return y[i].clone(); }
    public String[] getPointLabels() { return pointLabels; }
    public String getSeriesLabel(int i) { return seriesLabels != null && i < seriesLabels.length ? seriesLabels[i] : null; }
    public String getName() { return name; }
}
