// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the data sets a chart is given, one data view each.
package com.raldaro.wcf.jclass.chart.model.impl;

import com.raldaro.wcf.jclass.chart.model.BasicDataSet;
import java.util.ArrayList;
import java.util.List;

public class DefaultDataModel {
    private final List<BasicDataSet> dataSets = new ArrayList<BasicDataSet>();

    public void addDataSet(BasicDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<BasicDataSet> getDataSets() {
        return dataSets;
    }
}
