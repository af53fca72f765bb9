package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The history of several metrics as one table for export: one record for each sample time (the
 * sample's startTime), holding the time and then one value for each property of each metric.
 * A metric with no sample at a time gets Double.MAX_VALUE, which the exports show as empty.
 */
public class TabularMetricData {
    private final AllMetrics allMetrics;
    private final List<MetricPlus> metrics;
    private final Iterator<Map.Entry<Date, Object[]>> records;

    public TabularMetricData(AllMetrics allMetrics, SpecificTimeRange specificTimeRange) {
        this.allMetrics = allMetrics;
        this.metrics = allMetrics.getMetrics();
        int width = 1;
        for (MetricPlus mp : metrics) {
            width += mp.getProperties().size();
        }
        TreeMap<Date, Object[]> byTime = new TreeMap<Date, Object[]>();
        int column = 1;
        for (MetricPlus mp : metrics) {
            List<DataObject> history = mp.getHistory();
            if (history != null) {
                for (DataObject sample : history) {
                    Date time = (Date) sample.get("startTime", specificTimeRange);
                    if (time == null) {
                        continue;
                    }
                    Object[] record = byTime.get(time);
                    if (record == null) {
                        record = new Object[width];
                        record[0] = time;
                        for (int i = 1; i < width; i++) {
                            record[i] = Double.valueOf(Double.MAX_VALUE);
                        }
                        byTime.put(time, record);
                    }
                    int c = column;
                    for (String property : mp.getProperties()) {
                        Object value = sample.get(property, specificTimeRange);
                        if (value instanceof Number) {
                            record[c] = Double.valueOf(((Number) value).doubleValue());
                        }
                        c++;
                    }
                }
            }
            column += mp.getProperties().size();
        }
        records = byTime.entrySet().iterator();
    }

    /** The header of each column: the time, then each metric's label with its property. */
    public Object[] getFlatHeaders(ComponentContext componentContext) {
        List<Object> headers = new ArrayList<Object>();
        headers.add("Time");
        for (MetricPlus mp : metrics) {
            String label = allMetrics.getUniquenessDependentLabel(componentContext, mp, true);
            for (String property : mp.getProperties()) {
                headers.add(mp.getProperties().size() > 1 ? label + " (" + property + ")" : label);
            }
        }
        return headers.toArray();
    }

    /** The next record in time order, or null after the last. */
    public Object[] getNextRecord() {
        return records.hasNext() ? records.next().getValue() : null;
    }
}
