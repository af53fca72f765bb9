package com.raldaro.wcf.components.chart.metadata;

import com.raldaro.wcf.jclass.chart.PiePercent;

/**
 * The meta data of a bar or pie chart: beside the series, the items shown, their percentages and
 * the "other" item that gathers the items below the threshold.
 */
public class BarOrPieMetaData extends ChartMetaData {
    private PiePercent[] percents;
    private PiePercent[] otherItemPercents;
    private int numItems;
    private boolean otherItem;
    private double otherValue;
    private Object otherId;

    public PiePercent[] getPercents() { return percents; }

    public void setPercents(PiePercent[] percents) { this.percents = percents; }

    public PiePercent[] getOtherItemPercents() { return otherItemPercents; }

    public void setOtherItemPercents(PiePercent[] otherItemPercents) { this.otherItemPercents = otherItemPercents; }

    public int getNumItems() { return numItems; }

    public void setNumItems(int numItems) { this.numItems = numItems; }

    /** true when the last item is the "other" item. */
    public boolean hasOtherItem() { return otherItem; }

    public void setOtherItem(boolean otherItem) { this.otherItem = otherItem; }

    public double getOtherValue() { return otherValue; }

    public void setOtherValue(double otherValue) { this.otherValue = otherValue; }

    public Object getOtherId() { return otherId; }

    public void setOtherId(Object otherId) { this.otherId = otherId; }

    @Override
    public void reset() {
        super.reset();
        percents = null;
        otherItemPercents = null;
        numItems = 0;
        otherItem = false;
        otherValue = 0;
        otherId = null;
    }
}
