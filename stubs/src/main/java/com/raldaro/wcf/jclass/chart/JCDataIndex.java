// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a data view, series and point that was picked or is meant.
package com.raldaro.wcf.jclass.chart;

import java.util.Objects;

public class JCDataIndex {
    private final ChartDataView dataView;
    private final ChartDataViewSeries series;
    private final int seriesIndex;
    private final int point;
    private int distance;

    public JCDataIndex(ChartDataView dataView, ChartDataViewSeries series, int seriesIndex, int point) {
        this.dataView = dataView;
        this.series = series;
        this.seriesIndex = seriesIndex;
        this.point = point;
    }

    public ChartDataView getDataView() { return dataView; }
    public ChartDataViewSeries getSeries() { return series; }
    public int getSeriesIndex() { return seriesIndex; }
    public int getPoint() { return point; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JCDataIndex)) {
            return false;
        }
        JCDataIndex other = (JCDataIndex) o;
        return dataView == other.dataView && series == other.series
                && seriesIndex == other.seriesIndex && point == other.point;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(dataView), System.identityHashCode(series), seriesIndex, point);
    }
}
