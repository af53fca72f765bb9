/*
 * Gives timeline annotation chart labels a distinct JCChartLabel subclass; it adds no behavior.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.jclass.chart.JCChartLabel;

public class TimelineAnnotationChartLabel extends JCChartLabel {

    public TimelineAnnotationChartLabel() {
        //do nothing
    }

    public TimelineAnnotationChartLabel(String contents) {
        super(contents);
    }
}
