/*
 * Computes one aggregate DataObject (min, max, sum, average, averageSamples or count) from a list
 * of already-queried DataObjects. getAggregatedObject dispatches on the aggregation type. The
 * min/max and sum/average branches each hand off to a Metric-specific routine when the aggregation
 * path resolves to a Metric type; that routine folds the period, current and per-index history
 * values across all inputs. Min/max Metric state builds up in a MetricMinMaxData over repeated
 * compareMetrics calls, and sum/average state builds up in SumAvg holders that are finalized
 * before output. Results are map-backed TmpDataObject trees that carry the data source type and
 * id, with a uniqueId naming the aggregation.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.AggregationType;
import com.raldaro.wcf.data.query.SyntheticPath;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Utilities for performing aggregations after querying a data source.
 * </p>
 */
public class AggregationUtils {
    /**
     * Property name that the count result uses to record the qualified name of the type that was
     * counted.
     */
    private static final String TYPENAME_PROPERTY = "typeName";
    private static final Log LOG = LogFactory.getLog(AggregationUtils.class);

    /**
     * Compared against SpecificTimeRange.getGranularity(); when they are equal, both Metric
     * aggregations skip the history rows entirely.
     */
    private static final long GRANULARITY_RAW = -1L;

    /**
     * Calculates an aggregate ( as oppose to finding a grouped set ) based on a {@code List} of {@code DataObject}s
     * using a given {@code Aggregation}.
     *
     * @param dataObjects { @code List} of {@code DataObjects}
     * @param aggregation { @code Aggregation} containing the type of aggregation and aggregation path
     * @param dataSourceType { @code String} identifying the type of data source which queried the returned objects
     * @param dataSourceId { @code String} identifying the id of data source which queried the returned objects
     * @param selectionType { @code Type} defining the type of objects used for calculations and included in the
     * returned aggregate object
     * @param specificTimeRange { @code SpecificTimeRange} defining which historical data points should be used
     * @return the aggregated object
     * @throws DataSourceException if the aggregation path cannot be resolved or points to a non-comparable object
     */
    @Nullable
    @SuppressWarnings("ConstantConditions")
    public static DataObject getAggregatedObject(@NotNull List<DataObject> dataObjects, @NotNull Aggregation aggregation,
            @Nullable String dataSourceType, @Nullable String dataSourceId, @NotNull Type selectionType,
            @NotNull SpecificTimeRange specificTimeRange) throws DataSourceException {
        // The aggregation type picks the routine below; any type not matched by a case leaves
        // resultDataObject null, and null is returned.
        AggregationType type = aggregation.getAggregationType();

        DataObject resultDataObject = null;
        switch(type) {
            case min:
            case max:
                resultDataObject = getMaxMin(aggregation, dataObjects, dataSourceType, dataSourceId, selectionType,
                        specificTimeRange, type);
                break;
            case sum:
            case average:
            case averageSamples:
                resultDataObject = getSumAvgResult(aggregation, dataObjects, dataSourceType, dataSourceId,
                        selectionType, specificTimeRange, type);
                break;
            case count:
                resultDataObject = getCountResult(dataObjects, selectionType, dataSourceType, dataSourceId);
                break;
        }

        // Only TmpDataObject has set, so the synthetic path value is written only to objects built
        // here; an enum-typed input object that getMaxMin returns as the winner comes back
        // unchanged.
        if (resultDataObject instanceof TmpDataObject) {
            SyntheticPath synthPath = aggregation.getSyntheticPath();
            if (synthPath != null) {
                ((TmpDataObject)resultDataObject).set(synthPath.getPath(), synthPath.getValue());
            }
        }

        return resultDataObject;
    }

    @Nullable
    private static DataObject getMaxMin(@NotNull Aggregation aggregation, @NotNull List<DataObject> dataObjects,
            @Nullable String dataSourceType, @Nullable String dataSourceId, @NotNull Type selectionType,
            @NotNull SpecificTimeRange specificTimeRange, @NotNull AggregationType type) throws DataSourceException {
        // A null path means whole DataObjects are compared with each other instead of one property
        // value.
        String aggrPath = aggregation.getAggregationPath();

        //noinspection IfMayBeConditional
        if (aggrPath != null) {
            // A Metric-valued path cannot be compared as a single value, so it takes the
            // period/current/history routine instead.
            Type pathType = TypeSupport.getTypeOfPath(selectionType, aggrPath);
            if (TypeSupport.isMetric(pathType)) {
                return getMetricMaxMin( aggregation, dataObjects, dataSourceType, dataSourceId, selectionType,
                        specificTimeRange, type );
            }
        }

        DataObject resultDataObject = null;
        Object resultValue = null;

        // Walks the list keeping the winning object and its compared value; the first object with
        // a non-null value seeds both.
        for (DataObject dataObject : dataObjects) {
            Object obj;
            if (aggrPath != null) {
                // Objects without a value at the path are skipped and can never win; if every
                // object lacks it, the method returns null.
                obj = dataObject.get( aggrPath, specificTimeRange );
                if (obj == null) {
                    LOG.debug("When calculating an aggregate, the " + aggrPath + " property was not set on the " +
                            "DataObject with uniqueId " + dataObject.getUniqueId());
                    continue;
                }
            } else {
                obj = dataObject;
            }

            if (resultValue == null) {
                resultDataObject = dataObject;
                resultValue = obj;
                continue;
            }

            int compValue = 0;
            boolean doneCompare = false;
            // A DataObject-to-DataObject comparison is tried first; a ClassCastException leaves
            // doneCompare false so the plain Comparable attempt below still runs.
            if (obj instanceof DataObject && resultValue instanceof DataObject) {
                try {
                    //noinspection unchecked
                    compValue = ((DataObject) obj).compareTo( (DataObject)resultValue );
                    doneCompare = true;
                } catch (ClassCastException e) {
                }
            }
            // Falls back to natural ordering, e.g. Integer 7 against Integer 3 gives a positive
            // value.
            if (!doneCompare && obj instanceof Comparable) {
                try {
                    //noinspection unchecked
                    compValue = ((Comparable) obj).compareTo(resultValue);
                    doneCompare = true;
                } catch (ClassCastException e) {
                }
            }

            // A value that neither comparison could handle aborts the whole aggregation;
            // multi-valued properties get a distinct IllegalStateException.
            if (!doneCompare) {
                if (obj instanceof List) {
                    throw new IllegalStateException("Aggregation path must not be a multi-valued property.");
                }
                throw new DataSourceException("Aggregation path points to non-comparable object.");
            }

            // The comparison is strict, so ties keep the earlier object: for max over 3, 7, 7 the
            // object holding the first 7 wins.
            if (AggregationType.max.equals(type) ? (compValue > 0) : (compValue < 0)) {
                resultDataObject = dataObject;
                resultValue = obj;
            }
        }

        if (resultDataObject != null) {
            // A non-enum winner is replaced by a new object of the same type whose uniqueId is the
            // type name (e.g. "max") and which holds only the winning value at aggrPath; an enum
            // winner is returned as is.
            if (!resultDataObject.getType().isEnum()) {
                TmpDataObject result = new TmpDataObject(resultDataObject.getType(), dataSourceType, dataSourceId,
                        type.toString(), null, null, null);
                //noinspection IfMayBeConditional
                if (aggrPath != null) {
                    result.set(aggrPath, resultValue);
                }
                resultDataObject = result;
            }

            return resultDataObject;
        }

        return null;
    }

    @Nullable
    private static DataObject getMetricMaxMin (@NotNull Aggregation aggregation, @NotNull List<DataObject> dataObjects,
            @Nullable String dataSourceType, @Nullable String dataSourceId, @NotNull Type selectionType,
            @NotNull SpecificTimeRange specificTimeRange, @NotNull AggregationType type) {
        String aggrPath = aggregation.getAggregationPath();
        // Shared accumulator that every compareMetrics call reads and updates; it stays empty
        // until the first usable Metric is seen.
        MetricMinMaxData minMaxData = new MetricMinMaxData();
        boolean isMax = AggregationType.max.equals( type );
        boolean isGranularityRaw = specificTimeRange.getGranularity() == GRANULARITY_RAW;

        for (DataObject dataObject : dataObjects) {
            // The cast requires the path to lead to a DataObject, which holds when the path type
            // is a Metric.
            DataObject metricObj = (DataObject) dataObject.get( aggrPath, specificTimeRange );

            if (metricObj == null) {
                LOG.debug("When calculating an aggregate, the " + aggrPath + " Metric property was not set on the " +
                        "DataObject with uniqueId " + dataObject.getUniqueId());
                continue;
            }

            DataObject periodObj = (DataObject)metricObj.get("period", specificTimeRange);
            DataObject currentObj = (DataObject)metricObj.get("current", specificTimeRange);

            // A Metric with neither period nor current set contributes nothing, not even its
            // earliest date or its history.
            if (periodObj == null && currentObj == null) {
                LOG.debug("When calculating an aggregate, neither the period property nor the current property was " +
                        "set on the Metric DataObject with uniqueId " + metricObj.getUniqueId());
                continue;
            }

            compareMetrics( minMaxData, type, isMax, isGranularityRaw, metricObj, periodObj, currentObj,
                    specificTimeRange );
        }

        // If no Metric was ever recorded there is nothing to build, so null is returned instead of
        // an empty result.
        return minMaxData.getMetric() == null ? null
                : minMaxData.buildMetricMinMaxResult(dataSourceType, dataSourceId, selectionType, type, aggrPath,
                specificTimeRange);
    }

    /**
     * Folds one Metric into minMaxData: it tracks the earliest date, takes a history snapshot from
     * the first Metric that has one, and replaces the period, current and each history row
     * wherever the candidate beats the stored value.
     */
    private static void compareMetrics(MetricMinMaxData minMaxData, AggregationType type, boolean isMax,
            boolean isGranularityRaw, DataObject metricObj, DataObject periodObj, DataObject currentObj,
            SpecificTimeRange specificTimeRange) {
        // Keeps the earliest date across all Metrics; while nothing is stored, the candidate's
        // date is taken even when it is null.
        Date currentEarliest = metricObj.getEarliestDate();
        if (minMaxData.getEarliest() == null || (currentEarliest != null
                && currentEarliest.before(minMaxData.getEarliest()))) {
            minMaxData.setEarliest(currentEarliest);
        }

        List<?> historyList = null;
        DataObject[] resultMetricHistory;
        if (!isGranularityRaw) {
            // History is read only for non-raw granularity; with raw granularity historyList stays
            // null and the history comparison below is skipped.
            historyList = (List<?>)metricObj.get("history", specificTimeRange);

            if (minMaxData.getMetricHistory() == null && historyList != null) {
                // The first history list is copied into an array, so winners can later be swapped
                // in per index without touching the source list.
                resultMetricHistory = new DataObject[historyList.size()];
                for (int i = 0; i < resultMetricHistory.length; i++) {
                    resultMetricHistory[i] = (DataObject)historyList.get(i);
                }
                minMaxData.setMetricHistory(resultMetricHistory);
            }
        } else {
            LOG.debug("Not calculating the history in a Metric aggregate, because the TimeRange granularity is RAW, " +
                    "so the history rows in different Metrics won't correspond to each other.");
        }

        DataObject resultMetricPeriod = minMaxData.getMetricPeriod();
        DataObject resultMetricCurrent = minMaxData.getMetricCurrent();
        // The first Metric seeds every slot; after that, period and current are compared
        // independently, so the final period and current may come from different Metrics.
        if (resultMetricPeriod == null && resultMetricCurrent == null) {
            minMaxData.setMetric(metricObj);
            minMaxData.setMetricPeriod(periodObj);
            minMaxData.setMetricCurrent(currentObj);
        } else {
            if (periodObj != null) {
                if (resultMetricPeriod != null) {
                    // The compared property is named after the aggregation, e.g. "max" reads
                    // period.max; with stored 8 and candidate 10, compValue is positive and max
                    // takes the candidate.
                    int compValue = compareMetric( type.toString(), periodObj, resultMetricPeriod, specificTimeRange );

                    if (isMax ? compValue > 0 : compValue < 0) {
                        // metric tracks the Metric whose period won, and buildMetricMinMaxResult
                        // takes the result type and containment property from it.
                        minMaxData.setMetric(metricObj);
                        minMaxData.setMetricPeriod(periodObj);
                    }
                } else {
                    // A stored Metric without a period takes this candidate's period outright,
                    // with no comparison.
                    minMaxData.setMetricPeriod(periodObj);
                }
            }

            if (currentObj != null) {
                if (resultMetricCurrent != null) {
                    int compValue = compareMetric( type.toString(), currentObj, resultMetricCurrent, specificTimeRange );

                    if (isMax ? compValue > 0 : compValue < 0) {
                        minMaxData.setMetricCurrent(currentObj);
                    }
                } else {
                    minMaxData.setMetricCurrent(currentObj);
                }
            }

            // A non-null historyList means metricHistory was set on this call or an earlier one,
            // so the array exists; on the call that created it, each row compares equal to itself
            // and nothing changes.
            if (historyList != null) {
                resultMetricHistory = minMaxData.getMetricHistory();

                assert resultMetricHistory != null;
                int size;
                // Only the common prefix is compared: with 24 stored rows and 12 candidate rows,
                // rows 0 to 11 are checked and the rest keep their values. The stored length is
                // fixed by the first history seen.
                size = Math.min(historyList.size(), resultMetricHistory.length);
                if(size != resultMetricHistory.length) {
                    LOG.warn("When calculating an aggregate, the Metric history lists on different Metrics being " +
                            "compared were different lengths.");
                }

                for (int i = 0; i < size; i++) {
                    DataObject historyObj = (DataObject) historyList.get(i);

                    int compValue = compareMetric( type.toString(), historyObj, resultMetricHistory[i], specificTimeRange);

                    if (isMax ? compValue > 0 : compValue < 0) {
                        resultMetricHistory[i] = historyObj;
                    }
                }
            }
        }
    }

    @NotNull
    private static DataObject getCountResult(@NotNull List<DataObject> dataObjects, @NotNull Type selectionType,
            @Nullable String dataSourceType, @Nullable String dataSourceId) {
        // Counts every input object, whether or not it has any property set; 42 objects give
        // uniqueId WCF_COUNT's qualified name followed by "42".
        int value = dataObjects.size();
        TmpDataObject resultDataObject = new TmpDataObject(TypeRegistry.WCF_COUNT, dataSourceType, dataSourceId,
                TypeRegistry.WCF_COUNT.getQualifiedName() + value, null, null, null);
        resultDataObject.set("value", value);
        resultDataObject.set(TYPENAME_PROPERTY, selectionType.getQualifiedName());

        return resultDataObject;
    }

    @NotNull
    private static DataObject getSumAvgResult(@NotNull Aggregation aggregation, @NotNull List<DataObject> dataObjects,
                      @Nullable String dataSourceType, @Nullable String dataSourceId, @NotNull Type selectionType,
                      @NotNull SpecificTimeRange specificTimeRange, @NotNull AggregationType type)
            throws DataSourceException {
        DataObject resultsDataObject;

        String aggrPath = aggregation.getAggregationPath();
        // Unlike min/max, sum and average need the path to resolve to a Property, and fail with
        // DataSourceException when it does not.
        Property property = TypeSupport.getPropertyOfPath(selectionType, aggrPath);

        if (property == null) {
            throw new DataSourceException("Property not found for path: " + aggrPath);
        }

        Type pathType = property.getValueType();

        if (TypeSupport.isMetric( pathType )) {
            return getMetricSumAvg(aggregation, dataObjects, dataSourceType, dataSourceId, selectionType,
                    specificTimeRange, type);
        } else {
            // Non-Metric path: numeric values are summed as doubles, and only objects that have a
            // value are counted.
            double sum = 0;
            int countWithPathSet = 0;

            for (DataObject dataObject : dataObjects) {
                Object obj = dataObject.get( aggrPath, specificTimeRange );
                if (obj == null) {
                    LOG.debug("When calculating an aggregate, the " + aggrPath + " property was not set on the " +
                            "DataObject with uniqueId " + dataObject.getUniqueId());
                    continue;
                }

                if (obj instanceof Number) {
                    sum += ((Number)obj).doubleValue();
                    countWithPathSet++;
                } else {
                    // Any non-null, non-Number value aborts the aggregation.
                    throw new IllegalStateException("Aggregations of type sum or avg can be done only with objects " +
                            "of type Number or Metric");
                }
            }

            double resultDouble = 0;
            // average and averageSamples both divide here; the values 2, 4, missing and 9 give sum
            // 15, count 3 and average 5.0.
            if (!type.equals(AggregationType.sum)) {
                if (countWithPathSet > 0) {
                    resultDouble = sum / countWithPathSet;
                }
            } else {
                resultDouble = sum;
            }

            TmpDataObject resultDataObject =
                    new TmpDataObject( selectionType, dataSourceType, dataSourceId, type.toString(), null, null, null );
            // For averages with no counted values, no value is set at aggrPath; sum always sets
            // one, 0 when nothing was counted. The double is passed through
            // ConversionUtils.convertValue with the property before it is stored.
            if (countWithPathSet > 0 || type.equals( AggregationType.sum )) {
                resultDataObject.set( aggrPath, ConversionUtils.convertValue(property, resultDouble) );
            }
            resultsDataObject = resultDataObject;
        }

        return resultsDataObject;
    }

    @NotNull
    private static DataObject getMetricSumAvg(@NotNull Aggregation aggregation, @NotNull List<DataObject> dataObjects,
            @Nullable String dataSourceType, @Nullable String dataSourceId, @NotNull Type selectionType,
            @NotNull SpecificTimeRange specificTimeRange, @NotNull AggregationType type) {
        String aggrPath = aggregation.getAggregationPath();
        // Separate accumulators for current and period; the history accumulators are created
        // lazily, one per row index.
        SumAvg currentResult = new SumAvg();
        SumAvg periodResult = new SumAvg();
        SumAvg[] historyResults = null;
        boolean isGranularityRaw = specificTimeRange.getGranularity() == GRANULARITY_RAW;

        for (DataObject dataObject : dataObjects) {
            DataObject metricObj = (DataObject) dataObject.get( aggrPath, specificTimeRange );
            if (metricObj == null) {
                LOG.debug("When calculating an aggregate, the " + aggrPath + " Metric property was not set on the " +
                        "DataObject with uniqueId " + dataObject.getUniqueId());
                continue;
            }

            DataObject periodObj = (DataObject) metricObj.get("period", specificTimeRange);
            DataObject currentObj = (DataObject) metricObj.get("current", specificTimeRange);

            if (periodObj == null && currentObj == null) {
                LOG.debug("When calculating an aggregate, neither the period property nor the current property was " +
                        "set on the Metric DataObject with uniqueId " + metricObj.getUniqueId());
                continue;
            }

            // A null period or current only logs here, so a Metric may add to one accumulator and
            // not the other.
            storeSumAvgResults( metricObj, periodObj, "period", specificTimeRange, periodResult, type);
            storeSumAvgResults( metricObj, currentObj, "current", specificTimeRange, currentResult, type);

            if (!isGranularityRaw) {
                List<DataObject> historyList = (List<DataObject>)metricObj.get("history", specificTimeRange);
                if (historyList != null && !historyList.isEmpty()) {
                    // The number of history slots is fixed by the first non-empty history list;
                    // later lists only fill the common prefix.
                    if (historyResults == null) {
                        historyResults = new SumAvg[historyList.size()];
                        for (int i = 0; i < historyResults.length; i++) {
                            historyResults[i] = new SumAvg();
                        }
                    }

                    int size;
                    size = Math.min(historyList.size(), historyResults.length);
                    if(size != historyResults.length) {
                        LOG.warn("When calculating an aggregate, the Metric history lists on different Metrics" +
                                " being compared were different lengths.");
                    }

                    for (int i = 0; i < size; i++) {
                        DataObject historyObj = historyList.get(i);

                        storeSumAvgResults(metricObj, historyObj, "history", specificTimeRange, historyResults[i],
                                type);
                    }
                }
            } else {
                LOG.debug("Not calculating the history in a Metric aggregate, because the TimeRange granularity is " +
                        "RAW, so the history rows in different Metrics won't correspond to each other.");
            }
        }

        // Divides the averages, or copies the sum across; an accumulator with a zero count keeps a
        // result of 0.
        finalizeResult(type, currentResult);
        finalizeResult(type, periodResult);
        if (historyResults != null) {
            for (SumAvg result : historyResults) {
                finalizeResult(type, result);
            }
        }

        TmpDataObject resultsDataObject = new TmpDataObject(selectionType, dataSourceType, dataSourceId, type.toString(),
                null, null, null);
        // The Metric subtree is built only when some period value was counted, or for sum;
        // otherwise the returned object has no value at aggrPath.
        if (periodResult.countWithPathSet > 0 || type.equals( AggregationType.sum )) {
            Type metricType = TypeSupport.getTypeOfPath( selectionType, aggrPath);
            assert metricType != null;
            // The Metric node is contained by the result object under the selection type's
            // property for aggrPath.
            TmpDataObject metricObj = new TmpDataObject( metricType, dataSourceType, dataSourceId, "Metric", null,
                    resultsDataObject, selectionType.getProperty(aggrPath));

            Property periodProperty = metricType.getProperty( "period" );
            Type metricValueType = periodProperty.getValueType();
            TmpDataObject metricValue = new TmpDataObject(metricValueType, dataSourceType, dataSourceId, "period", null,
                    metricObj, periodProperty);
            // sum writes "sum"; both average and averageSamples write "average".
            String typeProperty = type == AggregationType.sum ? "sum" : "average";
            metricValue.set(typeProperty, periodResult.result);
            metricObj.set("period", metricValue);

            metricValue = new TmpDataObject(metricValueType, dataSourceType, dataSourceId, "current", null, metricObj,
                    metricType.getProperty("current"));
            metricValue.set(typeProperty, currentResult.result);
            metricObj.set("current", metricValue);

            if (historyResults != null) {
                List<DataObject> metricList = new ArrayList<>();

                metricObj.set( "history", metricList );

                Property historyProperty = metricType.getProperty( "history" );
                Type historyType = historyProperty.getValueType();
                for (int i = 0; i < historyResults.length; i++) {
                    SumAvg result = historyResults[i];

                    TmpDataObject historyObject = new TmpDataObject(historyType, dataSourceType, dataSourceId,
                            String.valueOf(i), null, metricObj, historyProperty);
                    metricList.add(historyObject);
                    // Each history row takes its startTime and endTime from the last source row
                    // that was added into that slot.
                    historyObject.set("startTime", result.metricValue.get("startTime", specificTimeRange));
                    historyObject.set("endTime", result.metricValue.get("endTime", specificTimeRange));
                    historyObject.set(typeProperty, result.result);
                }
            }

            resultsDataObject.set( aggrPath, metricObj );
        }

        return resultsDataObject;
    }

    /**
     * Running total and count for one Metric value slot: result holds the finalized figure, and
     * metricValue the last source value added in.
     */
    private static class SumAvg {
        private double sum;

        private double result;

        private int countWithPathSet;

        private DataObject metricValue;
    }

    /**
     * Adds one Metric value (period, current or one history row) into its accumulator, or only
     * logs when the value is null.
     */
    private static void storeSumAvgResults(@NotNull DataObject metricObj, @Nullable DataObject metricValue,
            @NotNull String metricValueName, @NotNull SpecificTimeRange specificTimeRange, @NotNull SumAvg result,
            @NotNull AggregationType type) {
        if (metricValue != null) {
            result.metricValue = metricValue;

            // For sum and average, each value's "average" is added and counted as one, so sum
            // totals the averages. averageSamples adds the raw sum and count, weighting by
            // samples: (sum 10, count 2) and (sum 30, count 3) give 40 / 5 = 8.0, while averaging
            // the averages 5 and 10 would give 7.5.
            if (type != AggregationType.averageSamples) {
                Number avg = (Number)metricValue.get("average", specificTimeRange);
                if (avg != null) {
                    result.sum += avg.doubleValue();
                    result.countWithPathSet++;
                } else {
                    LOG.debug("When calculating an aggregate, the average property was not set on the " +
                            "Metric " + metricValueName + " property DataObject under the Metric with uniqueId " +
                            metricObj.getUniqueId());
                }
            } else {
                Number sum = (Number)metricValue.get("sum", specificTimeRange);
                Number count = (Number)metricValue.get("count", specificTimeRange);
                // A value missing either figure is skipped entirely, so the sum and count stay
                // paired.
                if (sum != null && count != null) {
                    result.sum += sum.doubleValue();
                    result.countWithPathSet += count.intValue();
                } else {
                    LOG.debug("When calculating an aggregate, the sum property and/or the count property " +
                            "was not set on the Metric " + metricValueName + " property DataObject under the " +
                            "Metric with uniqueId " + metricObj.getUniqueId());
                }
            }
        } else {
            LOG.debug("When calculating an aggregate, the " + metricValueName + " property was not set on the " +
                    "Metric DataObject with uniqueId " + metricObj.getUniqueId());
        }
    }

    /**
     * Turns an accumulator into its output figure; a zero count leaves result at its initial 0
     * instead of dividing by zero.
     */
    private static void finalizeResult(@NotNull AggregationType type, @NotNull SumAvg result) {
        if (!type.equals( AggregationType.sum )) {
            if (result.countWithPathSet > 0) {
                result.result = result.sum / result.countWithPathSet;
            }
        } else {
            result.result = result.sum;
        }
    }

    /**
     * Running state for the Metric min/max fold; compareMetrics fills it in and
     * buildMetricMinMaxResult turns it into a result tree.
     */
    public static class MetricMinMaxData {
        private DataObject metric;

        private DataObject metricPeriod;

        private DataObject metricCurrent;

        private DataObject[] metricHistory;

        private Date earliest;

        @Nullable
        public DataObject getMetric() {
            return metric;
        }

        public void setMetric( @NotNull DataObject metric) {
            this.metric = metric;
        }

        @Nullable
        public DataObject getMetricPeriod() {
            return metricPeriod;
        }

        public void setMetricPeriod( @NotNull DataObject metricPeriod) {
            this.metricPeriod = metricPeriod;
        }

        @Nullable
        public DataObject getMetricCurrent() {
            return metricCurrent;
        }

        public void setMetricCurrent( @NotNull DataObject metricCurrent) {
            this.metricCurrent = metricCurrent;
        }

        @Nullable
        public DataObject[] getMetricHistory() {
            return metricHistory;
        }

        public void setMetricHistory( @NotNull DataObject[] metricHistory) {
            this.metricHistory = metricHistory;
        }

        @Nullable
        public Date getEarliest() {
            return earliest;
        }

        public void setEarliest(@Nullable Date earliest) {
            this.earliest = earliest;
        }

        @NotNull
        private TmpDataObject buildMetricMinMaxResult(@Nullable String dataSourceType, @Nullable String dataSourceId,
                @NotNull Type selectionType, @NotNull AggregationType type, @NotNull String aggrPath,
                @NotNull SpecificTimeRange specificTimeRange) {
            // Builds the tree result, then a Metric with the earliest date, then period, current
            // and history children; each child holds only the property named after the
            // aggregation, e.g. "min".
            TmpDataObject resultDataObject = new TmpDataObject(selectionType, dataSourceType, dataSourceId,
                    type.toString(), null, null, null);

            Type resultMetricType = metric.getType();
            // The result Metric takes the winning Metric's type and containment property, and the
            // date from the earliest field.
            TmpDataObject result = new TmpDataObject(resultMetricType, dataSourceType, dataSourceId, "Metric",
                    earliest, resultDataObject, metric.getContainmentProperty());
            Property periodProperty = resultMetricType.getProperty("period");
            TmpDataObject period = new TmpDataObject(periodProperty.getValueType(), dataSourceType, dataSourceId,
                    "period", null, result, periodProperty);
            result.set("period", period);
            // The period child is always attached, but stays empty when no period was ever
            // recorded; current below follows the same rule.
            if (metricPeriod != null) {
                period.set(type.toString(), metricPeriod.get(type.toString(), specificTimeRange));
            }

            Property currentProperty = resultMetricType.getProperty("current");
            TmpDataObject current = new TmpDataObject(currentProperty.getValueType(), dataSourceType, dataSourceId,
                    "current", null, result, currentProperty);
            result.set("current", current);
            if (metricCurrent != null) {
                current.set(type.toString(), metricCurrent.get(type.toString(), specificTimeRange));
            }

            if (metricHistory != null) {
                List<DataObject> list = new ArrayList<>();

                result.set("history", list);

                Property historyProperty = resultMetricType.getProperty("history");
                Type historyType = historyProperty.getValueType();
                // One new row is built per snapshot slot, copying its time bounds and the
                // aggregated value from the winning source row.
                for (DataObject resultHistoryObj : metricHistory) {
                    TmpDataObject historyObject = new TmpDataObject(historyType, dataSourceType, dataSourceId,
                            "history", null, result, historyProperty);
                    list.add(historyObject);
                    historyObject.set("startTime", resultHistoryObj.get("startTime", specificTimeRange));
                    historyObject.set("endTime", resultHistoryObj.get("endTime", specificTimeRange));
                    historyObject.set(type.toString(), resultHistoryObj.get(type.toString(), specificTimeRange));
                }
            }

            resultDataObject.set(aggrPath, result);

            return resultDataObject;
        }
    }

    /**
     * DataObject backed by a plain map, used to build the results here; values are whatever set
     * stored, and locale and time range are ignored on reads.
     */
    private static class TmpDataObject extends BaseDataObject {
        private final String uniqueId;

        private final Date earliestDate;

        private final Map<String, Object> values = new HashMap<>();

        /**
         * uniqueId names the aggregation or node, e.g. "max" or "period"; container and
         * containmentProperty go to BaseDataObject to place the node in a tree.
         */
        protected TmpDataObject( @NotNull Type type, @Nullable String dataSourceType, @Nullable String dataSourceId,
                @NotNull String uniqueId, @Nullable Date earliestDate, @Nullable DataObject container,
                @Nullable Property containmentProperty) {
            super(type, dataSourceType, dataSourceId, container, containmentProperty);
            this.uniqueId = uniqueId;
            this.earliestDate = earliestDate;
        }

        @Override
        @NotNull
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public Date getEarliestDate() {
            return earliestDate;
        }

        @Deprecated
        public Object get(@NotNull String propertyName) {
            // With debug logging on, an exception is attached so the log shows the calling stack;
            // otherwise only a warning is written.
            if ( LOG.isDebugEnabled() ) {
                LOG.debug( "get(String) should not be called on data objects, please use " +
                        "get(<propertyName>, <specificTimeRange>) instead",
                        new UnsupportedOperationException() );
            } else {
                LOG.warn( "get(String) should not be called on data objects, please use " +
                        "get(<propertyName>, <specificTimeRange>) instead" );
            }

            // Resolves the name through the object's type and delegates with no locale and no time
            // range.
            return get(type.getProperty( propertyName ), null, null);
        }

        public void set(@NotNull String propertyName, @Nullable Object value) {
            // Stores or overwrites the value under its name with no type check; a later set with
            // the same name replaces it.
            values.put(propertyName, value);
        }

        @Override
        protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange specificTimeRange) {
            String propertyName = property.getName();
            // uniqueId is answered from the field, so it never has to be stored in the map; names
            // that were never set return null.
            if ("uniqueId".equals(propertyName)) {
                return uniqueId;
            }

            return values.get(propertyName);
        }
    }

    /**
     * Orders two Metric values by the named property. A missing first object or value always ranks
     * lower (-1), even when the second is also missing; otherwise a missing second ranks higher
     * (1).
     */
    public static int compareMetric(@NotNull String propertyName, @Nullable DataObject obj1, @Nullable DataObject obj2,
            @NotNull SpecificTimeRange specificTimeRange) {
        if (obj1 == null) {
            return -1;
        }

        Object currentValue1 = obj1.get( propertyName, specificTimeRange );
        if (currentValue1 == null) {
            return -1;
        }

        if (obj2 == null) {
            return 1;
        }

        Object currentValue2 = obj2.get( propertyName, specificTimeRange );
        if (currentValue2 == null) {
            return 1;
        }

        if (currentValue1 instanceof Comparable && currentValue2 instanceof Comparable) {
            if (currentValue1 instanceof Number && currentValue2 instanceof Number) {
                // Numbers of different classes are compared as doubles, so Integer 3 and Long 3
                // give 0; numbers of the same class use their own compareTo.
                if (currentValue1.getClass() != currentValue2.getClass()) {
                    return Double.compare( ((Number)currentValue1).doubleValue(), ((Number)currentValue2).doubleValue() );
                }
            }

            //noinspection unchecked
            return ((Comparable) currentValue1).compareTo( currentValue2);
        } else {
            // Reached when either value is not Comparable; the message names both value classes.
            throw new IllegalArgumentException("At least one of two provided Metric DataObjects has non-comparable " +
                    "value in property: " + propertyName + " (" + currentValue1.getClass().getName() + " and " +
                    currentValue2.getClass().getName() + ')');
        }
    }
}
