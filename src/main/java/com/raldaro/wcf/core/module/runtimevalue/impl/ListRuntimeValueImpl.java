/*
 * Evaluates a list-valued runtime value. Its parameters can be literals or nested runtime values,
 * and it can optionally flatten ("merge") nested collections, drop nulls and drop duplicates under
 * tri-state rules. When the result is empty it falls back to an on-null runtime value. Alongside
 * plain values it builds DataPoints, passing one ListRVWorkingData through extraction to record
 * per-item and shared parent, property, metric and unit information; that record chooses the
 * renderer and travels with the resulting ListDataPoint. It also renders text and HTML summaries
 * and reads and writes its XML form through JiBX.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Built either through Builder or through the package-private no-argument constructor used when
 * unmarshalling; the two start with different tri-state defaults.
 */
public class ListRuntimeValueImpl extends BaseRuntimeValue implements ListRuntimeValue, IUnmarshallable, IMarshallable {
    /**
     * Pipe-delimited names of JiBX binding factory classes; the string starts and ends with '|' so
     * each name is framed by separators.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|"
            + "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|"
            + "com.raldaro.wcf.core.util.JiBX_reportFactory|"
            + "com.raldaro.wcf.core.settings.JiBX_settingsFactory|"
            + "com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    /**
     * Merge flag; true == merge lists.
     */
    private boolean merge;
    /**
     * True if nulls should be removed from lists; false == insert.
     */
    @NotNull private TriState removeNulls;
    /**
     * Duplicate rule, consulted only when merging: TRUE drops any repeated value, INDETERMINATE
     * drops only repeated DataObject values, FALSE keeps every repeat.
     */
    @NotNull private TriState removeDupsOnMerge;

    /**
     * Both tri-states default to FALSE here, whereas the no-argument constructor uses
     * INDETERMINATE.
     */
    public static class Builder {
        private boolean merge;
        private TriState removeNulls = TriState.FALSE;
        private TriState removeDupsOnMerge = TriState.FALSE;
        private String rendererId;
        private List<?> parameters = new ArrayList<>();

        public Builder merge(final boolean val) {
            merge = val;
            return this;
        }

        public Builder removeNulls(@NotNull final TriState val) {
            // The explicit check backs the @NotNull annotation, which by itself does not stop a
            // null at run time.
            if (val == null) {
                throw new IllegalArgumentException("removeNulls may not be null");
            }
            removeNulls = val;
            return this;
        }

        public Builder removeDuplicatesOnMerge(@NotNull final TriState val) {
            if (val == null) {
                throw new IllegalArgumentException("removeDupsOnMerge may not be null");
            }
            removeDupsOnMerge = val;
            return this;
        }

        public Builder rendererId(final String val) {
            rendererId = val;
            return this;
        }

        public Builder parameters(@NotNull final List<?> val) {
            parameters = val;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current fields, so one builder can
         * produce several values.
         */
        public ListRuntimeValue build() {
            return new ListRuntimeValueImpl(this);
        }
    }

    /**
     * Reached from the JiBX newinstance method; INDETERMINATE matches the defaults that
     * unmarshalAttr reads when the attributes are absent.
     */
    ListRuntimeValueImpl() {
        merge = false;
        removeNulls = TriState.INDETERMINATE;
        removeDupsOnMerge = TriState.INDETERMINATE;
    }

    private ListRuntimeValueImpl(final Builder builder) {
        merge = builder.merge;
        removeNulls = builder.removeNulls;
        removeDupsOnMerge = builder.removeDupsOnMerge;
        // Renderer id and parameters are kept by the base class and set through its setters.
        setRendererId(builder.rendererId);
        setParameters(builder.parameters);
    }

    @Override
    public void accept(final RuntimeValueVisitor visitor) {
        // Hands this value to the visitor's visit method chosen for this type.
        visitor.visit(this);
    }

    @Override
    public boolean isMerge() {
        return merge;
    }

    @Override
    @NotNull public TriState getRemoveNulls() {
        return removeNulls;
    }

    @Override
    @NotNull
    public TriState getRemoveDupsOnMerge() {
        return removeDupsOnMerge;
    }

    @Override
    public boolean allowsParameters() {
        return true;
    }

    @Override
    public boolean allowsOnNull() {
        return true;
    }

    @Override
    @Nullable
    public Object getValue(@NotNull final ComponentContext componentContext,
                           @Nullable final TimeRange timeRange) throws RuntimeValueException {
        // An empty list counts as no value: the on-null runtime value is evaluated instead, or
        // null is returned when none is set. A list holding only nulls is not empty and is
        // returned as is.
        final List<Object> returnList = getList(componentContext, timeRange);
        return !returnList.isEmpty() ? returnList : onNull == null ? null : onNull.getValue(componentContext, timeRange);
    }

    @NotNull
    private List<Object> getList(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange)
            throws RuntimeValueException {
        final List<Object> returnList;
        // With no parameters an immutable empty list is returned, which getValue then treats as
        // missing.
        if (parameters.isEmpty()) {
            returnList = Collections.emptyList();
        } else {
            // Merge path: each value is spread element by element. mergedSet spans all parameters,
            // so duplicates are caught across parameters. Example with removeDupsOnMerge TRUE and
            // removeNulls INDETERMINATE: parameters [[1, 2], 2, null] give [1, 2]. The second 2 is
            // already in the set, and the null is dropped because removeNulls is not FALSE.
            if (merge) {
                returnList = new ArrayList<>(parameters.size());
                final Set<Object> mergedSet = new LinkedHashSet<>();
                for (Object param : parameters) {
                    // Filled fresh for each parameter and appended afterwards, so result order
                    // follows parameter order.
                    List<Object> mergedList = new ArrayList<>();
                    if (param instanceof RuntimeValue) {
                        final RuntimeValue rv = (RuntimeValue) param;
                        // A runtime value parameter is evaluated first; its result, which may
                        // itself be a collection, is then flattened like a literal.
                        final Object value = rv.getValue(componentContext, timeRange);
                        addToMergedList(mergedSet, mergedList, value);
                    } else {
                        addToMergedList(mergedSet, mergedList, param);
                    }

                    returnList.addAll(mergedList);
                }
            } else {
                // Non-merge path keeps one entry per parameter, so a collection value stays one
                // nested element. A null is dropped only when removeNulls is TRUE, so
                // INDETERMINATE keeps nulls here, the reverse of the merge path.
                returnList = new ArrayList<>(parameters.size());
                for (final Object param : parameters) {
                    Object paramValue = param;
                    if (param instanceof RuntimeValue) {
                        final RuntimeValue rv = (RuntimeValue) param;
                        paramValue = rv.getValue(componentContext, timeRange);
                    }
                    if (paramValue != null || removeNulls != TriState.TRUE) {
                        returnList.add(paramValue);
                    }
                }
            }
        }
        return returnList;
    }

    private void addToMergedList(@NotNull final Set<Object> mergedSet, @NotNull final List<Object> mergedList,
                                 @Nullable final Object value) {
        // Collections are expanded recursively to any depth; only leaf elements are ever added,
        // never the collection itself.
        if (value instanceof Collection) {
            final Collection<?> valueList = (Collection<?>) value;
            for (final Object insideValue : valueList) {
                addToMergedList(mergedSet, mergedList, insideValue);
            }
        } else if ((value != null || removeNulls == TriState.FALSE)
                && (!(removeDupsOnMerge == TriState.TRUE || removeDupsOnMerge == TriState.INDETERMINATE
                && value instanceof DataObject) || !mergedSet.contains(value))) {
            mergedList.add(value);
            // Every kept value is recorded in the set, even when duplicates are allowed, because
            // the set is consulted only when the rule applies.
            mergedSet.add(value);
        }
    }

    /**
     * Records results metadata for one item. dp is the runtime value's data point, or null for a
     * literal. rvIndex is the item's position inside that data point's collection value, or
     * NO_INDEX for a whole value.
     */
    private static void updateLastResults(@Nullable final DataPoint dp, final int rvIndex, final Object value,
                                          final ListRVWorkingData lrvWork) {
        if (dp == null) {
            updateLastResultsFromNonRV(value, lrvWork);
            return;
        }

        // Did we have a DataObject result?
        DataObject currentParentDataObject;
        Property currentProperty;
        DataObject metric;
        Property metricParentProperty = null;
        // A DataObject value describes itself: its container becomes the parent and its
        // containment property the property. The metric parent property is the container's own
        // containment property, when there is a container.
        if (value instanceof DataObject) {
            final DataObject valueDO = (DataObject) value;
            currentParentDataObject = valueDO.getContainer();
            currentProperty = valueDO.getContainmentProperty();
            metric = valueDO;
            if (currentParentDataObject != null) {
                metricParentProperty = currentParentDataObject.getContainmentProperty();
            }
        } else {
            // Otherwise the data point is asked for the results context at rvIndex. When it
            // reports no metric object, the parent becomes the starting point for the metric
            // search.
            currentParentDataObject = dp.getResultsParent(rvIndex);
            currentProperty = dp.getResultsProperty(rvIndex);
            metric = dp.getResultsMetricObject(rvIndex);
            if (metric == null) {
                metric = currentParentDataObject;
            }
            metricParentProperty = dp.getResultsMetricParentProperty(rvIndex);
        }

        updateLastResultsProperties(lrvWork, currentParentDataObject, metricParentProperty, currentProperty, metric);
    }

    /**
     * Literal parameters, and runtime values without a data point, arrive here; only a DataObject
     * value yields real metadata.
     */
    private static void updateLastResultsFromNonRV(final Object value, final ListRVWorkingData lrvWork) {
        // Did we have a DataObject result?
        if (value instanceof DataObject) {
            final DataObject valueDO = (DataObject) value;
            updateLastResultsProperties(lrvWork, valueDO.getContainer(), null, valueDO.getContainmentProperty(), valueDO);
        } else {
            // Six null entries keep every per-item list the same length, so a given index refers
            // to the same item in each list.
            lrvWork.lastResultsMetricObjects.add(null);
            lrvWork.lastResultsMetricProperties.add(null);
            lrvWork.lastResultsMetricParentProperties.add(null);
            lrvWork.lastResultsParents.add(null);
            lrvWork.lastResultsProperties.add(null);
            lrvWork.lastUnits.add(null);

            // No results.
            if (value != null) {
                // If we have any non-null value, this could conflict with a prior
                // results object (even if that result was also null), so null them all out and
                // skip processing.
                lrvWork.lastResultsParent = null;
                // A set flag with a null value locks that summary to null, because later updates
                // act only while a flag is unset or its value is non-null.
                lrvWork.lastResultsParentSet = true;
                lrvWork.lastResultsProperty = null;
                lrvWork.lastResultsPropertySet = true;
                lrvWork.lastResultsMetricObject = null;
                lrvWork.lastResultsMetricObjectSet = true;
                lrvWork.lastResultsMetricProperty = null;
                // The metric property summaries have no flag of their own; they are cleared
                // together with the metric object, whose flag is set.
                lrvWork.lastResultsMetricParentProperty = null;
                lrvWork.lastUnit = null;
                lrvWork.lastUnitSet = true;
            }
        }
    }

    /**
     * Appends one entry for the item to each per-item list and folds the item into the shared
     * summaries. A summary holds while every item agrees with the first non-null one and becomes
     * null for good once an item disagrees; null items neither set nor break agreement.
     */
    private static void updateLastResultsProperties(final ListRVWorkingData lrvWork,
                                                    final DataObject currentParentDataObject,
                                                    final Property metricParentProperty,
                                                    final Property currentProperty, final DataObject metricDescendent) {
        // Replace the parent if it wasn't a metric.
        DataObject metric = metricDescendent;
        DataObject currentParent = currentParentDataObject;
        Property metricParentPropertyLocal = metricParentProperty;
        Property currentMetricProperty = currentProperty;

        // Walks up the container chain to the nearest object, itself included, that TypeSupport
        // counts as a metric. That metric's container and containment property then replace the
        // given parent and property. If no metric is found, metric ends null and the given parent
        // and property are kept.
        while (metric != null) {
            if (!TypeSupport.isMetric(metric)) {
                metric = metric.getContainer();
            } else {
                currentParent = metric.getContainer();
                if (currentParent != null) {
                    metricParentPropertyLocal = currentParent.getContainmentProperty();
                }
                currentMetricProperty = metric.getContainmentProperty();
                break;
            }
        }

        // Unit of the current property, if any.
        final DataObject currentUnit = currentMetricProperty == null ? null : currentMetricProperty.getUnit();

        lrvWork.lastResultsMetricObjects.add(metric);
        lrvWork.lastResultsMetricProperties.add(currentMetricProperty);
        // Falls back to the parent's own containment property when neither the metric search nor
        // the caller supplied one.
        if (metricParentPropertyLocal == null && currentParent != null) {
            metricParentPropertyLocal = currentParent.getContainmentProperty();
        }
        lrvWork.lastResultsMetricParentProperties.add(metricParentPropertyLocal);
        lrvWork.lastResultsParents.add(currentParent);
        lrvWork.lastResultsProperties.add(currentMetricProperty);
        lrvWork.lastUnits.add(currentUnit);

        // If one parent doesn't match our first, nullify all future tracking.
        if (!lrvWork.lastResultsParentSet || lrvWork.lastResultsParent != null) {
            if (currentParent == null) {
                // Do nothing. We're not opinionated about nullness.
            } else if (!lrvWork.lastResultsParentSet) {
                lrvWork.lastResultsParent = currentParent;
                lrvWork.lastResultsParentSet = true;
            } else {
                final Property currentParentProperty = currentParent.getContainmentProperty();
                final Property lastParentProperty = lrvWork.lastResultsParent.getContainmentProperty();
                if (currentParentProperty != null && lastParentProperty != null) {
                    if (!currentParentProperty.getValueType().equals(lastParentProperty.getValueType())) {
                        lrvWork.lastResultsParent = null;
                        lrvWork.lastResultsMetricObject = null;
                        lrvWork.lastResultsMetricObjectSet = true;
                        lrvWork.lastResultsMetricProperty = null;
                        lrvWork.lastResultsMetricParentProperty = null;
                    }
                } else if (!currentParent.getType().equals(lrvWork.lastResultsParent.getType())) {
                    lrvWork.lastResultsParent = null;
                    lrvWork.lastResultsMetricObject = null;
                    lrvWork.lastResultsMetricObjectSet = true;
                    lrvWork.lastResultsMetricProperty = null;
                    lrvWork.lastResultsMetricParentProperty = null;
                }
            }
        }

        // If one metric doesn't match our first, nullify all future tracking.
        if (!lrvWork.lastResultsPropertySet || lrvWork.lastResultsProperty != null) {
            if (currentMetricProperty == null) {
                // Do nothing. We're not opinionated about nullness.
            } else if (!lrvWork.lastResultsPropertySet) {
                lrvWork.lastResultsProperty = currentMetricProperty;
                lrvWork.lastResultsPropertySet = true;
            } else if (!currentMetricProperty.equals(lrvWork.lastResultsProperty)) {
                lrvWork.lastResultsProperty = null;
                lrvWork.lastResultsPropertySet = true;
                lrvWork.lastResultsMetricObject = null;
                lrvWork.lastResultsMetricObjectSet = true;
                lrvWork.lastResultsMetricProperty = null;
                lrvWork.lastResultsMetricParentProperty = null;
            }
        }

        // The metric object summary is taken once, from the first item with a metric seen while
        // the parent and property summaries are both set and non-null, together with that item's
        // metric property and metric parent property. Example: if the first item has no parent,
        // nothing is recorded until a later item supplies one.
        if ((!lrvWork.lastResultsMetricObjectSet || lrvWork.lastResultsMetricObject != null) && metric != null) {
            if (!lrvWork.lastResultsMetricObjectSet && lrvWork.lastResultsParentSet && lrvWork.lastResultsParent != null
                    && lrvWork.lastResultsPropertySet && lrvWork.lastResultsProperty != null) {
                lrvWork.lastResultsMetricObject = metric;
                lrvWork.lastResultsMetricObjectSet = true;
                lrvWork.lastResultsMetricProperty = currentMetricProperty;
                lrvWork.lastResultsMetricParentProperty = metricParentPropertyLocal;
            }
        }

        // Units follow the same agreement rule. With units A, A, B the summary is A after two
        // items and null after the third, and it stays null whatever follows.
        if (!lrvWork.lastUnitSet || lrvWork.lastUnit != null) {
            if (currentUnit == null) {
                // Do nothing. We're not opinionated about nullness.
            } else if (!lrvWork.lastUnitSet) {
                lrvWork.lastUnit = currentUnit;
                lrvWork.lastUnitSet = true;
            } else if (!currentUnit.equals(lrvWork.lastUnit)) {
                lrvWork.lastUnit = null;
                lrvWork.lastUnitSet = true;
            }
        }
    }

    @Override
    @NotNull
    public DataPoint getDataPoint(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) {
        // Extraction fills lrvWork, which then chooses the renderer and is handed to the
        // ListDataPoint so per-item metadata stays available by index.
        final ListRVWorkingData lrvWork = new ListRVWorkingData();
        final List<DataPoint> dataPoints = extractDataPoints(componentContext, timeRange, lrvWork);

        // ListDataPoint.isNull decides the on-null fallback here, whereas getDataPoints falls back
        // only when the list is empty.
        if (ListDataPoint.isNull(dataPoints) && onNull != null) {
            return onNull.getDataPoint(componentContext, timeRange);
        }
        // A non-empty list asks for a renderer using this value's rendererId and the shared
        // parent, property and unit summaries; an empty list uses the plain lookup with no
        // renderer id.
        final DataRenderer ren = dataPoints.isEmpty() ? RendererManager.getRenderer(dataPoints, componentContext) :
                findRendererForNonEmptyList(componentContext, dataPoints, lrvWork);
        return new ListDataPoint(dataPoints, ren, lrvWork);
    }

    /**
     * If a list runtime value has on-null specified, retrieving the data points for this runtime value should return the on-null DataPoints.
     * @param componentContext the component context
     * @param timeRange the time range
     * @return on-null value for the runtime value if no data points were extracted, else an array of the DataPoints for each parameter in the runtime value.
     */
    @Override
    @NotNull
    public DataPoint[] getDataPoints(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) {
        // A fresh working object is needed because extractDataPoints records into one, although
        // only the data points are returned here.
        final ListRVWorkingData lrvWork = new ListRVWorkingData();
        final List<DataPoint> dataPoints = extractDataPoints(componentContext, timeRange, lrvWork);

        if (dataPoints.isEmpty() && onNull != null) {
            return onNull.getDataPoints(componentContext, timeRange);
        }

        return dataPoints.toArray(new DataPoint[dataPoints.size()]);
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(@NotNull final ComponentContext componentContext, @NotNull final ContextKeyMetaDataProvider provider, final boolean ignoreRenderer) {
        //noinspection ConstantConditions
        final ValueMetaData rmd = DataSupport.getListMetaData(parameters, provider, componentContext);
        if (merge && rmd.getListContainsList()) {
            rmd.setListContainsList(false); // Because if lists merge, then the consituent sublists will merge into and form a single list.
        }
        return rmd;
    }

    @NotNull
    private DataRenderer findRendererForNonEmptyList(@NotNull final ComponentContext componentContext, final Object value,
                                                     @NotNull final ListRVWorkingData lrvWork) {
        // NO_INDEX makes the working data getters return the shared summaries rather than any
        // single item's entry.
        return RendererManager.getRenderer(value, componentContext, rendererId, lrvWork.getParent(NO_INDEX), lrvWork.getProperty(NO_INDEX), null, null, lrvWork.getUnit(NO_INDEX),
                null, null, null, null);
    }

    @Override
    public String toString() {
        // INDETERMINATE tri-states and an empty or null renderer id are left out, so only explicit
        // settings appear.
        final StringBuilder sb = new StringBuilder("ListRuntimeValue: ");
        sb.append(" merge=").append(merge);
        if (removeNulls != TriState.INDETERMINATE) {
            sb.append(" removeNulls=").append(removeNulls == TriState.TRUE ? "true" : "false");
        }
        if (removeDupsOnMerge != TriState.INDETERMINATE) {
            sb.append(" removeDupsOnMerge=").append(removeDupsOnMerge == TriState.TRUE ? "true" : "false");
        }
        if (rendererId != null && rendererId.length() > 0) {
            sb.append(" rendererId=").append(rendererId);
        }
        renderParametersAsText(sb);
        return sb.toString();
    }

    @Override
    public void renderLongHtmlSummary(@NotNull final Appendable out, @NotNull final Module currentModule, @NotNull final String actionPath,
                                      @NotNull final ComponentContext componentContext)
            throws IOException {
        final Locale locale = componentContext.getLocale();

        out.append(Constants.I18N.getHtmlString(locale, "listRV"));

        // The parenthesized options appear only when something non-default is set. Both FALSE and
        // INDETERMINATE tri-states are omitted here, unlike toString, which prints FALSE.
        if (merge || removeNulls == TriState.TRUE || removeDupsOnMerge == TriState.TRUE || rendererId != null && rendererId.length() > 0) {
            out.append(" (");
            // Tracks whether an option has already been written, so separators go only between
            // options; it is passed on so the renderer part can add its own separator.
            boolean needComma = false;
            if (merge) {
                out.append(Constants.I18N.getHtmlString(locale, "merge")).append(": ")
                   .append(Constants.I18N.getHtmlString(locale, "true"));
                needComma = true;
            }
            if (removeNulls == TriState.TRUE) {
                if (needComma) {
                    out.append(", ");
                }
                needComma = true;
                out.append(Constants.I18N.getHtmlString(locale, "removeNulls")).append(": ")
                   .append(Constants.I18N.getHtmlString(locale, "true"));
            }
            if (removeDupsOnMerge == TriState.TRUE) {
                if (needComma) {
                    out.append(", ");
                }
                needComma = true;
                out.append(Constants.I18N.getHtmlString(locale, "removeDuplicates")).append(": ")
                   .append(Constants.I18N.getHtmlString(locale, "true"));
            }
            renderRendererAsHTML(needComma, out, currentModule, actionPath, componentContext);
            out.append(')');
        }

        renderParametersAsHTML(null, out, currentModule, actionPath, componentContext);
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull final Locale locale) {
        return Constants.I18N.getString(locale, "listRV") + "...";
    }

    @Override
    public void renderXmlId(@NotNull final Writer out) throws IOException {
        out.append("list(...)");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Base class state must match first; then the three flags here are compared, with
        // tri-states compared by reference.
        if (!super.equals(o)) {
            return false;
        }

        final ListRuntimeValueImpl rv = (ListRuntimeValueImpl) o;

        return merge == rv.merge && removeNulls == rv.removeNulls && removeDupsOnMerge == rv.removeDupsOnMerge;
    }

    @Override
    public int hashCode() {
        // Folds the three flags into the base hash with the usual multiply-by-31 scheme, covering
        // the same fields as equals.
        int result = super.hashCode();
        result = 31 * result + (merge ? 1 : 0);
        result = 31 * result + removeNulls.hashCode();
        result = 31 * result + removeDupsOnMerge.hashCode();
        return result;
    }

    /**
     * Produces the data points and fills lrvWork as a side effect; one working object must be used
     * for the whole extraction so the summaries cover every item.
     */
    @NotNull
    private List<DataPoint> extractDataPoints(final ComponentContext componentContext, final TimeRange timeRange,
                                              final ListRVWorkingData lrvWork) {
        final List<DataPoint> dataPoints;
        if (parameters.isEmpty()) {
            dataPoints = Collections.emptyList();
        } else {
            // Shared across all parameters, as in getList, so merge duplicates are found across
            // parameters; it holds values, not data points.
            final Set<Object> mergedSet = new LinkedHashSet<>();
            dataPoints = new ArrayList<>();
            for (final Object param : parameters) {
                if (merge) {
                    if (param instanceof RuntimeValue) {
                        final RuntimeValue rv = (RuntimeValue) param;
                        final DataPoint dp = rv.getDataPoint(componentContext, timeRange);
                        // The data point is passed twice: once as the item to add, and once as the
                        // original to query for results metadata. The original stays the outer
                        // data point even as nested collection elements get wrapped.
                        addToMergedDataPointList(componentContext, mergedSet, dataPoints, dp, dp, NO_INDEX, lrvWork);
                    } else {
                        final DataPoint dp = new SimpleDataPoint(param);
                        // A literal has no original data point, so its metadata comes from the
                        // value alone.
                        addToMergedDataPointList(componentContext, mergedSet, dataPoints, dp, null, NO_INDEX, lrvWork);
                    }
                } else {
                    final DataPoint dp;
                    if (param instanceof RuntimeValue) {
                        final RuntimeValue rv = (RuntimeValue) param;
                        dp = rv.getDataPoint(componentContext, timeRange);
                        // In the non-merge path metadata is recorded for every parameter before
                        // the null filter below, and the whole value is inspected with NO_INDEX.
                        updateLastResults(dp, NO_INDEX, dp.getValue(componentContext), lrvWork);
                    } else {
                        dp = new SimpleDataPoint(param);
                        updateLastResultsFromNonRV(param, lrvWork);
                    }
                    // Same rule as getList's non-merge path: only TRUE drops data points that
                    // report themselves null.
                    if (!dp.isNull() || removeNulls != TriState.TRUE) {
                        dataPoints.add(dp);
                    }
                }
            }
        }
        return dataPoints;
    }

    /**
     * Adds one data point, or recursively each element of its collection value, under the merge
     * null and duplicate rules. Metadata is recorded only for items actually added, so each
     * working list's entry i describes mergedList entry i.
     */
    private void addToMergedDataPointList(@NotNull final ComponentContext componentContext, @NotNull final Set<Object> mergedSet,
                                          @NotNull final List<DataPoint> mergedList, @NotNull final DataPoint dataPoint,
                                          @Nullable final DataPoint original, final int rvIndex, final ListRVWorkingData lrvWork) {
        final Object value = dataPoint.getValue(componentContext);
        if (value instanceof Collection) {
            final Collection<?> valueList = (Collection<?>) value;
            // Element data points reuse the renderer of the collection's data point. innerRvIndex
            // is the element's position in that collection and is used to ask the original data
            // point for per-element results; a nested collection restarts its own count at 0.
            final DataRenderer ren = dataPoint.getRenderer(componentContext);
            int innerRvIndex = 0;
            for (Object insideValue : valueList) {
                addToMergedDataPointList(componentContext, mergedSet, mergedList, new SimpleDataPoint(insideValue, ren), original, innerRvIndex, lrvWork);
                innerRvIndex++;
            }
        } else if ((!dataPoint.isNull() || removeNulls == TriState.FALSE)
                && (!(removeDupsOnMerge == TriState.TRUE || removeDupsOnMerge == TriState.INDETERMINATE
                && value instanceof DataObject) || !mergedSet.contains(value))) {
            updateLastResults(original, rvIndex, value, lrvWork);
            mergedList.add(dataPoint);
            mergedSet.add(value);
        }
    }

    /**
     * Working state for one extraction, exposed to ListDataPoint through ResultsMetadata. Each
     * list holds one entry per recorded item, and each single field holds the shared summary. A
     * Set flag tells whether that summary has been decided, so null plus set means the items
     * disagreed.
     */
    protected static class ListRVWorkingData implements ListDataPoint.ResultsMetadata {
        protected DataObject lastResultsMetricObject;
        protected boolean lastResultsMetricObjectSet;
        protected List<DataObject> lastResultsMetricObjects = new ArrayList<>();
        protected DataObject lastUnit;
        protected boolean lastUnitSet;
        protected List<DataObject> lastUnits = new ArrayList<>();
        protected DataObject lastResultsParent;
        private boolean lastResultsParentSet;
        protected List<DataObject> lastResultsParents = new ArrayList<>();
        protected Property lastResultsProperty;
        private boolean lastResultsPropertySet;
        protected List<Property> lastResultsProperties = new ArrayList<>();
        protected Property lastResultsMetricProperty;
        protected List<Property> lastResultsMetricProperties = new ArrayList<>();
        protected Property lastResultsMetricParentProperty;
        protected List<Property> lastResultsMetricParentProperties = new ArrayList<>();

        @Override
        @Nullable
        public DataObject getUnit(final int index) {
            // NO_INDEX, or an index past the recorded entries, yields the shared summary; any
            // other index yields that item's own entry. Example: with two recorded units, index 5
            // returns the summary unit.
            return index == NO_INDEX || index >= lastUnits.size() ? lastUnit : lastUnits.get(index);
        }

        @Override
        @Nullable
        public Property getProperty(final int index) {
            // Same lookup rule as getUnit.
            return index == NO_INDEX || index >= lastResultsProperties.size() ? lastResultsProperty : lastResultsProperties.get(index);
        }

        @Override
        @Nullable
        public DataObject getParent(final int index) {
            // Same lookup rule as getUnit.
            return index == NO_INDEX || index >= lastResultsParents.size() ? lastResultsParent : lastResultsParents.get(index);
        }

        @Override
        @Nullable
        public Property getMetricProperty(final int index) {
            // Same lookup rule as getUnit.
            return index == NO_INDEX || index >= lastResultsMetricProperties.size() ? lastResultsMetricProperty : lastResultsMetricProperties.get(index);
        }

        @Override
        @Nullable
        public Property getMetricParentProperty(final int index) {
            // Same lookup rule as getUnit.
            return index == NO_INDEX || index >= lastResultsMetricParentProperties.size() ?
                    lastResultsMetricParentProperty : lastResultsMetricParentProperties.get(index);
        }

        @Override
        @Nullable
        public DataObject getMetricObject(final int index) {
            // Same lookup rule as getUnit.
            return index == NO_INDEX || index >= lastResultsMetricObjects.size() ? lastResultsMetricObject : lastResultsMetricObjects.get(index);
        }
    }


    /**
     * Returns the instance passed in, or a new default-constructed one when none is given, so
     * unmarshalling starts with INDETERMINATE tri-states.
     */
    public static ListRuntimeValueImpl JiBX_configTypes_newinstance_2_0(ListRuntimeValueImpl instance, UnmarshallingContext ctx) throws JiBXException {
        if (instance == null) {
            instance = new ListRuntimeValueImpl();
        }
        return instance;
    }

    /**
     * Reads the attributes: merge defaults to false, and remove-nulls and remove-dups default to
     * the text indeterminate; the base class attributes follow. The instance stays pushed as a
     * tracked object while this runs.
     */
    public static ListRuntimeValueImpl JiBX_configTypes_unmarshalAttr_2_0(ListRuntimeValueImpl instance, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(instance);
        instance.merge = ctx.attributeBoolean(null, "merge", false);
        String text = ctx.attributeText(null, "remove-nulls", "indeterminate");
        instance.removeNulls = text == null ? null : TriState.deserializeTriState(text);
        text = ctx.attributeText(null, "remove-dups", "indeterminate");
        instance.removeDupsOnMerge = text == null ? null : TriState.deserializeTriState(text);
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(instance, ctx);
        ctx.popObject();
        return instance;
    }

    public static ListRuntimeValueImpl JiBX_configTypes_unmarshal_2_0(ListRuntimeValueImpl instance, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(instance);
        // Reads the parameter list through the unmarshaller registered under that name, then an
        // optional on-null element. An on-null element with nothing inside sets onNull to null; if
        // the element is absent, onNull keeps its current value.
        instance.parameters = (List) ctx.getUnmarshaller("java.util.List-4").unmarshal(instance.parameters, ctx);
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");
            RuntimeValue value;
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(ctx)) {
                value = null;
            } else {
                // An existing onNull is handed to the unmarshaller, which may fill it rather than
                // create a new one.
                BaseRuntimeValue onNullValue = (BaseRuntimeValue) instance.onNull;
                value = (RuntimeValue) ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").unmarshal(onNullValue, ctx);
            }

            instance.onNull = value;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }

        ctx.popObject();
        return instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Delegates to the unmarshaller registered for this class in the active binding.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl";
    }

    /**
     * Writes only non-default attributes: merge only when true, and each tri-state only when its
     * text differs from indeterminate. This mirrors the defaults in unmarshalAttr, so reading the
     * output back restores the same values.
     */
    public static void JiBX_module_marshalAttr_2_0(ListRuntimeValueImpl instance, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(instance);
        MarshallingContext context = ctx;
        boolean merge = instance.merge;
        if (merge) {
            context = context.attribute(0, "merge", Utility.serializeBoolean(merge));
        }

        TriState triState = instance.removeNulls;
        if (triState != null) {
            String text = TriState.serializeTriState(triState);
            if (!Utility.isEqual(text, "indeterminate")) {
                context = context.attribute(0, "remove-nulls", text);
            }
        }

        triState = instance.removeDupsOnMerge;
        if (triState != null) {
            String dupsText = TriState.serializeTriState(triState);
            if (!Utility.isEqual(dupsText, "indeterminate")) {
                context.attribute(0, "remove-dups", dupsText);
            }
        }

        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(instance, ctx);
        ctx.popObject();
    }

    /**
     * Writes the parameter list, then an on-null element when testOnNull reports one. The element
     * is written even if onNull is null, leaving it empty, which unmarshal reads back as a null
     * onNull.
     */
    public static void JiBX_module_marshal_2_0(ListRuntimeValueImpl instance, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(instance);
        ctx.getMarshaller("java.util.List-4").marshal(instance.parameters, ctx);
        if (instance.testOnNull()) {
            MarshallingContext context = ctx.startTag(0, "on-null");
            BaseRuntimeValue onNullValue = (BaseRuntimeValue) instance.onNull;
            if (onNullValue != null) {
                ((IAbstractMarshaller) ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")).baseMarshal(onNullValue, ctx);
            }

            context.endTag(0, "on-null");
        }

        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered for this class in the active binding.
        ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl").marshal(this, ctx);
    }
}
