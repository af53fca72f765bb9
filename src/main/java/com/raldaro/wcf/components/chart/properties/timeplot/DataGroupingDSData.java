/*
 * Turns one MetricsData entry, chosen by the data view index dvi, into the flat per-series lists
 * of a dataset. Inside that entry, metrics are held per binding j and per metric k.
 * extractMetricsFromMetricData appends each metric with its original unit and property and merges
 * the bounds. extractRemainingDataFromMetricData adds metadata, thresholds, envelopes, markers,
 * styles, hole styles and labels. Both walk bindings and metrics in the same order and count null
 * metrics, so the series lists advance together.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.components.chart.util.DataBounds;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.jclass.chart.JCMarker;

import java.util.List;

public class DataGroupingDSData extends DatasetData
{
    @Override
    public void determineMetricLookupProperties(MetricDataUpdate.AllMetricsData data, int dvi)
    {
        // A fresh lookup is built on each call, and the renderer comes from the first binding
        // only.
        metricLookup = new MetricLookupProperties();

        MetricDataUpdate.MetricsData mData = data.metricData.get(dvi);

        if (mData.metricRenderers != null && !mData.metricRenderers.isEmpty()) {
            metricLookup.metricRenderer = mData.metricRenderers.get(0);
        }

        // The unit group is set from the first binding's original unit only when the entry has
        // exactly one unique unit group; with several, it stays unset.
        if (mData.originalMetricUnits != null && !mData.originalMetricUnits.isEmpty() &&
                mData.uniqueUnitGroupNames != null && mData.uniqueUnitGroupNames.size() == 1) {
            setMetricLookupUnitGroupFromUnit(mData.originalMetricUnits.get(0));
        }
    }

    @Override
    public void extractMetricsFromMetricData(ComponentContext componentContext,
                                             MetricDataUpdate.AllMetricsData data,
                                             int dvi,
                                             TimeChart rootChart)
    {
        // An index past the end of the metric data returns without adding anything.
        if (data.metricData.size() <= dvi) {
            return;
        }

        MetricDataUpdate.MetricsData mData = data.metricData.get(dvi);
        if (mData.metrics == null) {
            return;
        }

        for (int j = 0; j < mData.metrics.size(); j++) {
            List<DataObject> innerMetrics = mData.metrics.get(j);
            // originalMetricUnits, metricProperties, metricBounds and markerBounds need an entry
            // for every binding; the unit is read even for a binding that is then skipped.
            DataObject origUnit = mData.originalMetricUnits.get(j);

            if (innerMetrics == null) {
                continue;
            }

            String metricProperty = mData.metricProperties.get(j);
            List<DataBounds> metricBounds = mData.metricBounds.get(j);

            for (int m = 0; m < innerMetrics.size(); m++) {
                DataObject thisInnerMetric = innerMetrics.get(m);

                seriesMetrics.add(thisInnerMetric);
                originalUnits.add(origUnit);
                metricProperties.add(metricProperty);
                // Hidden metrics still become series but add nothing to the bounds. For example,
                // three metrics with the second hidden give three series whose bounds come only
                // from the first and third.
                if (!rootChart.isMetricHidden(thisInnerMetric)) {
                    bounds.merge(componentContext, metricBounds.get(m));
                }
            }

            // Marker bounds are merged per binding, whether or not its metrics are hidden.
            DataBounds markerBounds = mData.markerBounds.get(j);
            if (markerBounds != null) {
                bounds.merge(componentContext, markerBounds);
            }
        }
    }

    @Override
    public void extractRemainingDataFromMetricData(ComponentContext componentContext,
            MetricDataUpdate.AllMetricsData data,
            int dvi,
            TimeChart rootChart)
    {
        if (data.metricData.size() <= dvi) {
            return;
        }

        MetricDataUpdate.MetricsData mData = data.metricData.get(dvi);

        // The label is built only once, and before the null-metrics check, so a view without
        // metrics still gets one; the -1 arguments pass no metric or parent index.
        if (dvLabel == null) {
            dvLabel = constructDVLabel(componentContext, rootChart, data, dvi, -1, -1);
        }

        if (mData.metrics == null) {
            return;
        }

        for (int j = 0; j < mData.metrics.size(); j++) {
            List<DataObject> innerMetrics = mData.metrics.get(j);
            DataObject metricUnit = mData.metricUnits.get(j);
            Property metricContainment = mData.metricContainmentProperties.get(j);

            if (innerMetrics == null) {
                continue;
            }

            DataObject sampleMetric = MetricUpdateUtils.findFirstNonNullMetric(innerMetrics);

            // A threshold is bound to the binding's first non-null metric, with the binding's
            // metricUnits entry as its conversion unit; a binding whose metrics are all null gets
            // no threshold.
            if (mData.thresholds != null && sampleMetric != null) {
                ThresholdInfo thresholdInfo = mData.thresholds.get(j);
                if (thresholdInfo != null && !innerMetrics.isEmpty()) {
                    thresholdInfo.setMetric(sampleMetric);
                    thresholdInfo.setConversionUnit(metricUnit);

                    // just set it to the first entry of innermetrics
                    thresholdInfo.setRelatedSeriesIndex(seriesMetaData.size());

                    // With four series already added by earlier bindings, a threshold here points
                    // at series 4, the first one this binding adds.
                    thresholds.add(thresholdInfo);
                }
            }

            // This goes on from the series of the earlier bindings and also counts null metrics,
            // so series indexes in metadata and envelopes point into the flat series lists.
            int seriesIndex = seriesMetaData.size();
            for (int k = 0; k < innerMetrics.size(); k++) {
                DataObject thisInnerMetric = innerMetrics.get(k);

                ThemeObject metricPaletteEntry = null;
                // Palette entries are bounds-checked, so a missing list or entry gives null. The
                // styles and hole styles below are not checked, so they must have an entry for
                // every metric.
                if (j < mData.metricPaletteEntries.size()) {
                    List<ThemeObject> innerEntries = mData.metricPaletteEntries.get(j);
                    if (innerEntries != null && k < innerEntries.size()) {
                        metricPaletteEntry = innerEntries.get(k);
                    }
                }

                DataIndexMetaData meta = null;
                // A null metric gets null metadata but still takes a series index, a style, a hole
                // style, a marker entry and a label.
                if (thisInnerMetric != null) {

                    meta = new DataIndexMetaData();
                    meta.seriesIndex = seriesIndex;
                    meta.dataObject = thisInnerMetric;
                    meta.dataContainment = metricContainment;
                    // Parents are indexed by series, as their list is flat. Units, renderers and
                    // markers are indexed by binding (j).
                    if (mData.metricParents != null && mData.metricParents.size() > seriesIndex) {
                        meta.dataParent = mData.metricParents.get(seriesIndex);
                    }
                    if (mData.originalMetricUnits != null && mData.originalMetricUnits.size() > j) {
                        meta.unconvertedUnit = mData.originalMetricUnits.get(j);
                    }
                    if (mData.metricRenderers != null && mData.metricRenderers.size() > j) {
                        meta.renderer = mData.metricRenderers.get(j);
                    }
                    if (mData.metricYMarkers != null && mData.metricYMarkers.size() > j) {
                        meta.markers = mData.metricYMarkers.get(j);
                    } else {
                        meta.markers = null;
                    }
                    if (mData.metricYMarkerValues != null && mData.metricYMarkerValues.size() > j) {
                        meta.unconvertedMarkerValues = mData.metricYMarkerValues.get(j);
                    } else {
                        meta.unconvertedMarkerValues = null;
                    }

                    if (mData.envelopes != null) {
                        List<List<EnvelopeInfo>> innerEnvelopes = mData.envelopes.get(j);
                        if (innerEnvelopes != null) {
                            // Envelope lists are looked up per metric, so a non-null binding list
                            // must hold an entry, possibly null, for every metric.
                            List<EnvelopeInfo> envelopeList = innerEnvelopes.get(k);
                            if (envelopeList != null) {
                                for (EnvelopeInfo envelope : envelopeList) {
                                    envelope.setMetric(thisInnerMetric);
                                    envelope.setConversionUnit(metricUnit);

                                    //Set EnvelopeInfo related series index to the same one used for metric series meta data.
                                    envelope.setRelatedSeriesIndex(seriesIndex);
                                    envelope.setMetricPaletteEntry(metricPaletteEntry);
                                    envelopes.add(envelope);
                                }
                            }
                        }
                    }
                }
                // seriesIndex started at seriesMetaData.size() and both grow by one per metric, so
                // each metadata entry sits at the position stored in its seriesIndex.
                seriesIndex++;
                seriesMetaData.add(meta);

                extractYMarkers(mData, j, metricPaletteEntry);

                List<DataStyle> innerStyles = mData.metricStyles.get(j);
                seriesStyles.add(innerStyles.get(k));

                List<DataStyle> innerHoleStyles = mData.metricHoleStyles.get(j);
                seriesHoleStyles.add(innerHoleStyles.get(k));

                seriesLabels.add(constructSeriesLabel(componentContext, data, dvi, j, k));
            }
        }
    }

    /**
     * Adds exactly one entry to seriesMarkers per call, the binding's marker list or null, which
     * keeps it in step with the other series lists. Each marker takes its color and line pattern
     * from the palette entry's oscillating entry for its position m. Every metric of a binding
     * shares the same list, so only the first series with a palette entry fills in a missing
     * color, while applyLinePattern runs again for each series.
     */
    protected void extractYMarkers(MetricDataUpdate.MetricsData mData, int bindingIndex, ThemeObject metricPaletteEntry)
    {
        if (mData.metricYMarkers != null && mData.metricYMarkers.size() > bindingIndex) {
            List<JCMarker> ymarkers = mData.metricYMarkers.get(bindingIndex);

            seriesMarkers.add(ymarkers);
            if (ymarkers != null) {
                for (int m = 0; m < ymarkers.size(); m++) {
                    JCMarker thisMarker = ymarkers.get(m);

                    ThemeObject minorEntry = metricPaletteEntry != null ? metricPaletteEntry.getOscillatingEntry(m) : null;
                    if (minorEntry != null) {
                        if (thisMarker.getLineStyle().getColor() == null) {
                            thisMarker.getLineStyle().setColor(minorEntry.getColor());
                        }
                        minorEntry.applyLinePattern(thisMarker.getLineStyle());
                    }
                }
            }
        } else {
            seriesMarkers.add(null);
        }
    }

    @Override
    protected String constructDVLabel(ComponentContext componentContext,
            TimeChart rootChart,
            MetricDataUpdate.AllMetricsData data,
            int metricDataIndex,
            int metricIndex,
            int metricParentIndex)
    {
        // The view label is the entry's own label or an empty string; the metric and parent
        // indexes are ignored.
        MetricDataUpdate.MetricsData mData = data.metricData.get(metricDataIndex);

        if (mData.label != null) {
            return mData.label;
        } else {
            return "";
        }
    }

    @Override
    protected String constructSeriesLabel(ComponentContext componentContext,
            MetricDataUpdate.AllMetricsData data,
            int metricDataIndex,
            int metricIndex,
            int metricParentIndex)
    {
        String ll = super.constructSeriesLabel(componentContext,
                    data,
                    metricDataIndex,
                    metricIndex,
                    metricParentIndex);

        // The superclass label wins when present; otherwise the combined label is built against
        // the "metricData" property.
        if (ll != null) {
            return ll;
        }

        return constructCombinedSeriesLabel(componentContext,
                                            data,
                                    "metricData",
                                    metricDataIndex,
                                    metricIndex,
                                    metricParentIndex);

    }
}
