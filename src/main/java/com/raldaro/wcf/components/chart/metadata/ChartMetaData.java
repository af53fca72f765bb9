package com.raldaro.wcf.components.chart.metadata;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCEnvelope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The meta data of one rendering of a chart: which data objects stand behind each series,
 * envelope, time line point and annotation label, the unit of each axis and the unit conversions
 * made. The chart resets it before each rendering.
 */
public class ChartMetaData {
    private final Map<ChartDataView, List<DataIndexMetaData>> seriesDataIndexMap = new HashMap<>();
    private final Map<JCEnvelope, List<DataIndexMetaData>> envelopeDataIndexMap = new HashMap<>();
    private final Map<JCDataIndex, TimelineMetaData> timelineDataMap = new HashMap<>();
    private final Map<JCChartLabel, AnnotationMetaData> chartLabelToAnnotationMap = new HashMap<>();
    private final Map<JCAxis, DataObject> axisToUnitMap = new HashMap<>();
    private final Map<DataObject, DataObject> unitConversionMap = new HashMap<>();

    public Map<ChartDataView, List<DataIndexMetaData>> getSeriesDataIndexMap() { return seriesDataIndexMap; }

    public Map<JCEnvelope, List<DataIndexMetaData>> getEnvelopeDataIndexMap() { return envelopeDataIndexMap; }

    public Map<JCDataIndex, TimelineMetaData> getTimelineDataMap() { return timelineDataMap; }

    public Map<JCChartLabel, AnnotationMetaData> getChartLabelToAnnotationMap() { return chartLabelToAnnotationMap; }

    public Map<JCAxis, DataObject> getAxisToUnitMap() { return axisToUnitMap; }

    /** Maps each original unit to the unit its values were converted to. */
    public Map<DataObject, DataObject> getUnitConversionMap() { return unitConversionMap; }

    /** Drops all the meta data of the previous rendering. */
    public void reset() {
        seriesDataIndexMap.clear();
        envelopeDataIndexMap.clear();
        timelineDataMap.clear();
        chartLabelToAnnotationMap.clear();
        axisToUnitMap.clear();
        unitConversionMap.clear();
    }
}
