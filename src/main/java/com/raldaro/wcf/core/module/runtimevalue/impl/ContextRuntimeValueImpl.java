/*
 * Resolves an entry of the run-time context, stored under inputKey, into what the configured
 * return type asks for. getValue handles plain values and counts itself. It reads the entry
 * through getResults, picks an item by results index, applies the cast-type check and the path,
 * then counts if asked. Every other return type goes to the superclass's getValue. The
 * getBaseValueWorker override dispatches those return types to helpers for property names, type
 * names, units and counts, which share one LastResultsData for unit information. getMetaData
 * predicts the result's type and list-ness from the metadata reported for inputKey, and the static
 * JiBX methods read and write the same fields as XML.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.renderer.RendersUnits;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ReturnType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.util.CollectionUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.component.ComponentContextUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
 * Gets a value out of the context by its input key. It can evaluate a sub-path on the result, pick an item out of a
 * List result (results-index), reduce the result to a cast type and return derived values such as counts, units,
 * localized property names or localized type names.
 * <p>
 * Can also be used as the input to selection views when the context contains data (such as a "chooser" view's output).
 * <p>
 * The metadata is driven by the metadata the context reports for the input key.
 */
public class ContextRuntimeValueImpl extends BaseDataSelectionRuntimeValue implements ContextRuntimeValue,
        IUnmarshallable, IMarshallable
{
    /**
     * Key looked up in the run-time context by getResults. When it is null, getMetaData returns
     * empty metadata without consulting the provider.
     */
    protected String inputKey;
    /**
     * Name of a property of the unit DataObject. When it is set and non-empty, the unit return
     * types yield that property's localized value in place of the unit itself.
     */
    protected String unitProperty;
    /**
     * Namespace half of the cast type. Null means no cast, and every cast check then passes. It is
     * resolved through TypeRegistry together with castDataType on each use rather than cached.
     */
    protected String castDataSourceType;
    /**
     * Name half of the cast type, paired with castDataSourceType. setCastType always sets or
     * clears both halves together.
     */
    protected String castDataType;

    /**
     * The log category is the ContextRuntimeValue interface rather than this implementation class,
     * so output appears under that logger name.
     */
    private static final Log LOG = LogFactory.getLog(ContextRuntimeValue.class);

    /**
     * For unmarshaling (JiBX)
     */
    public ContextRuntimeValueImpl()
    {
    }

    /**
     * Construct a value generator for context, using the given keys.
     * 
     * @param inputKey the key of the DataObject (or list of DataObjects) in the context (Not Null)
     */
    public ContextRuntimeValueImpl(String inputKey)
    {
        // No path, so the whole DataObject or List from the context is used as the value.
        this(inputKey, null);
    }

    /**
     * @param inputKey the key of the DataObject (or list of DataObjects) in the context (Not Null)
     * @param path the path to evaluate from the DataObject(s) in context (or null if the DataObject(s) is to be used
     *            whole)
     */
    public ContextRuntimeValueImpl(String inputKey, @Nullable String path)
    {
        // Defaults are no results index, the default renderer, the localizedValue return type and
        // no unit property.
        this(inputKey, path, NO_INDEX, null, ReturnType.localizedValue, null);
    }

    /**
     * @param inputKey the key of the DataObject (or list of DataObjects) in the context (Not Null)
     * @param path the path to evaluate from the DataObject(s) in context (or null if the DataObject(s) is to be used
     *            whole) (optional)
     * @param resultsIndex used if the object from the context is a List, the index to take from the list (0-based); use
     *            -1 for no index (optional)
     * @param rendererId the renderer to use (optional)
     * @param returnType what should be returned (optional)
     * @param unitProperty used if returnType is a unit return type, the subproperty of the unit to get (optional)
     */
    public ContextRuntimeValueImpl(String inputKey, String path, int resultsIndex, @Nullable String rendererId,
                                   ReturnType returnType, @Nullable String unitProperty)
    {
        this.inputKey = inputKey;
        this.resultsIndex = resultsIndex;
        setRendererId(rendererId);
        this.returnType = returnType;
        this.unitProperty = unitProperty;
        setPath(path);
    }

    /**
     * Double dispatch: the visitor's overload for this concrete type is the one that runs.
     */
    public void accept(RuntimeValueVisitor visitor)
    {
        visitor.visit(this);
    }

    /**
     * Writes an identifier of the form (key)/path with both parts XML-escaped, so key sel with
     * path a/b gives (sel)/a/b. Cast type, results index and return type are not part of it.
     */
    @Override
    public void renderXmlId(@NotNull Writer out) throws IOException
    {
        out.append('(');
        StringEscapeUtils.escapeXml(out, inputKey);
        out.append(")/");
        StringEscapeUtils.escapeXml(out, path);
    }

    /**
     * {@inheritDoc}
     */
    public String getInputKey()
    {
        return inputKey;
    }

    /**
     * @param inputKey the key of the DataObject (or list of DataObjects) in the context (Not Null)
     */
    public void setInputKey(String inputKey)
    {
        this.inputKey = inputKey;
    }

    /**
     * @return the cast type to reduce the context results to. Null for no cast.
     * @throws DataSourceException on retrieval error
     */
    @Nullable
    public Type getCastType() throws DataSourceException
    {
        // No cast is configured, and callers treat null as "no type restriction".
        if (castDataSourceType == null) {
            return null;
        }
        // Unlike checkTypeCast, which logs an unregistered cast type and lets results through,
        // this throws. getMetaData and both summary renderers catch the exception.
        Type castType = TypeRegistry.getType(castDataSourceType, castDataType);
        if (castType == null) {
            throw new DataSourceException(LogUtils.addViewAndUserToMessage("Type not found: " + castDataSourceType + ':' + castDataType));
        }
        return castType;
    }

    /**
     * @return the fully qualified ID of the cast type to reduce the input to. Null for no cast.
     */
    public String getCastTypeFqId()
    {
        // Joins the stored halves as namespace:name without consulting TypeRegistry, so it also
        // gives a readable id for a cast type that is not registered, as used in log messages.
        if (castDataSourceType == null) {
            return null;
        }
        return castDataSourceType + ':' + castDataType;
    }

    /**
     * @param castType the type to reduce the input. Null for no cast.
     */
    public void setCastType(@Nullable Type castType)
    {
        // Passing null clears both halves, after which checkTypeCast passes every type and
        // getCastType returns null.
        if (castType == null) {
            castDataSourceType = null;
            castDataType = null;
        } else {
            castDataSourceType = castType.getNamespace();
            castDataType = castType.getName();
        }
    }

    /**
     * {@inheritDoc}
     */
    public ReturnType getReturnType()
    {
        return returnType;
    }

    /**
     * {@inheritDoc}
     */
    public void setReturnType(ReturnType returnType)
    {
        this.returnType = returnType;
    }

    /**
     * {@inheritDoc}
     */
    public String getUnitProperty()
    {
        return unitProperty;
    }

    /**
     * {@inheritDoc}
     */
    public void setUnitProperty(String unitProperty)
    {
        this.unitProperty = unitProperty;
    }

    /**
     * The value is obtained by getting the inputKey from context, and then getting its value (either directly if not a
     * List or by selecting out an item from a List if it is a List and it has a results-index). If it's a DataObject or
     * a List then path is used to get its value (if there are path elements).
     * <p>
     * Return types other than values and counts are handled by the super-class.
     */
    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange)
        throws RuntimeValueException
    {
        // Only plain values and counts are computed here. Any other return type is delegated to
        // the superclass in the final branch.
        if (returnType == ReturnType.localizedValue || returnType == ReturnType.value
            || returnType == ReturnType.countPerItem || returnType == ReturnType.countAll) {
            // getResults yields null both for a missing key and for a scalar entry that cannot
            // take a path or a non-value return type.
            Object result = getResults(componentContext);

            if (result != null) {
                boolean resultIndexingDone = false;
                // When the context entry is itself a List and an index is set, the item is picked
                // before the path runs. For a 3-item list with index 1 and path name, the result
                // is name of item 1. An index of 3 or more yields null.
                if ((result instanceof List) && (resultsIndex != NO_INDEX)) {
                    List<?> list = (List<?>)result;
                    if (list.size() > resultsIndex) {
                        result = list.get(resultsIndex);
                    } else {
                        result = null;
                    }
                    // Marks the index as consumed so that the step after path evaluation does not
                    // apply it a second time.
                    resultIndexingDone = true;
                }

                // A DataObject must pass the cast check. If it fails, the result becomes null and
                // onNull may supply a replacement at the end.
                if (result instanceof DataObject) {
                    DataObject dObj = (DataObject)result;
                    if (checkTypeCast(dObj.getType())) {
                        XPathElement[] pathElements = getPathElements();
                        // With no path elements, the DataObject itself is the value.
                        if (pathElements.length == 0) {
                            result = dObj;
                        } else {
                            // Only localizedValue evaluates with the context's locale. The value
                            // and count return types pass a null locale.
                            Locale locale = returnType == ReturnType.localizedValue
                                ? componentContext.getLocale()
                                : null;
                            // The time range is resolved against the component context before the
                            // path is evaluated.
                            SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);
                            try {
                                result = PathUtils.evalPath(path, pathElements, dObj, locale, specificTimeRange);
                            } catch (PathException e) {
                                throw new RuntimeValueException("Error evaluaring path", e);
                            }
                        }
                    } else {
                        result = null;
                    }
                } else if (result instanceof List) {
                    List<?> list = (List<?>)result;
                    // Only the first element decides the cast for a whole list. An empty list, or
                    // one whose first element isn't a DataObject, is tested as WCF_OBJECT, so it
                    // passes only if the cast type is assignable from that type.
                    Type testType = null;
                    if (castDataSourceType != null) {
                        if (list.isEmpty()) {
                            testType = TypeRegistry.WCF_OBJECT;
                        } else {
                            Object obj = list.get(0);
                            if (obj instanceof DataObject) {
                                testType = ((DataObject)obj).getType();
                            } else {
                                testType = TypeRegistry.WCF_OBJECT;
                            }
                        }
                    }
                    // A list that fails the cast check becomes null as a whole; no items are
                    // filtered out one by one.
                    if (castDataSourceType != null && (testType == null || !checkTypeCast(testType))) {
                        result = null;
                    } else {
                        XPathElement[] pathElements = getPathElements();
                        if (pathElements.length == 0) {
                            result = list;
                        } else {
                            Locale locale = returnType == ReturnType.localizedValue
                                ? componentContext.getLocale()
                                : null;
                            SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);
                            try {
                                // The path is evaluated over the whole list in one call, not item
                                // by item.
                                result = PathUtils.evalPath(path, pathElements, list, locale, specificTimeRange);
                            } catch (PathException e) {
                                throw new RuntimeValueException("Error evaluating path", e);
                            }
                        }
                    }
                }

                // The index is applied here when it was not already used on the context entry but
                // the path produced a List. An example is a single DataObject whose path yields
                // several values, from which item resultsIndex is taken.
                if (!resultIndexingDone && result instanceof List && resultsIndex != NO_INDEX) {
                    List<?> list = (List<?>)result;
                    if (list.size() > resultsIndex) {
                        result = list.get(resultsIndex);
                    } else {
                        result = null;
                    }
                }
            }

            // Counts are taken on the final indexed and path-evaluated result, so a null result
            // counts as 0.
            if (returnType == ReturnType.countPerItem) {
                result = getCountPerItem(result);
            } else if (returnType == ReturnType.countAll) {
                result = getCountAll(result);
            }

            // Results that DataSelectionDataPoint.isNull judges as null fall back to the onNull
            // runtime value, evaluated with the same context and time range. Without onNull, null
            // is returned.
            return DataSelectionDataPoint.isNull(result) ? onNull == null ? null : onNull.getValue(componentContext,
                                                                                                   timeRange)
                                                        : result;
        } else {
            return super.getValue(componentContext, timeRange);
        }
    }

    /**
     * Reads the context entry and runs the metric check on the unindexed results. It then applies
     * the results index once and dispatches on returnType, passing lastResults down so that units
     * recorded during binding can be read back.
     */
    @Override
    protected Object getBaseValueWorker(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange,
                                        @NotNull LastResultsData lastResults, @NotNull RendererWorkingData rvWork)
        throws RuntimeValueException
    {
        // Null-like entries end here with null, before any metric check or dispatch.
        Object results = getResults(componentContext);
        if (DataSelectionDataPoint.isNull(results)) {
            return null;
        }

        // The path elements are computed once and handed to every helper below.
        XPathElement[] pathElements = getPathElements();
        boolean containsMetric;
        if (results instanceof List) {
            // For a List, the first object that CollectionUtils.getFirstObjectRecursive finds
            // decides whether the path refers to metric data. A non-DataObject there means no
            // metric.
            Object someObject = CollectionUtils.getFirstObjectRecursive((List<?>)results);
            if (someObject instanceof DataObject) {
                containsMetric = containsMetric(((DataObject)someObject).getType(), pathElements);
            } else {
                containsMetric = false;
            }
        } else if (results instanceof DataObject) {
            containsMetric = containsMetric(((DataObject)results).getType(), pathElements);
        } else {
            containsMetric = false;
        }
        // The metric check sees the full results, before any item is picked by index.
        if (containsMetric) {
            checkResultsMetric(componentContext, results, timeRange, lastResults);
        }

        // For a single DataObject the configured index is kept and passed down, so the binding can
        // apply it to whatever the path yields. For a List it is consumed just below.
        int currentResultsIndex = resultsIndex;
        if ((results instanceof List) && (resultsIndex != NO_INDEX)) {
            List<?> resultsList = (List<?>)results;
            results = resultsList.size() > resultsIndex ? resultsList.get(resultsIndex) : null;
            // the index has been applied here, so the lower levels must not apply it again
            currentResultsIndex = NO_INDEX;
        }

        // Property-name and type-name return types skip value binding and work on the (possibly
        // indexed) results directly.
        if (returnType == ReturnType.localizedPropertyName) {
            return getLocalizedPropertyName(componentContext, lastResults, results, pathElements);
        } else if (returnType == ReturnType.localizedPropertyNames) {
            return getLocalizedPropertyNames(componentContext, lastResults, results, pathElements);
        } else if (returnType == ReturnType.localizedTypeName) {
            return getLocalizedTypeName(componentContext, timeRange, lastResults, results, pathElements, containsMetric);
        } else if (returnType == ReturnType.localizedTypeNames) {
            return getLocalizedTypeNames(componentContext, timeRange, lastResults, results, pathElements, containsMetric);
        } else if (returnType == ReturnType.countPerItem) {
            // Counts need the bound values first. They are then counted with the same rules
            // getValue uses.
            results = getValueInternal(componentContext, timeRange, lastResults, results, pathElements, containsMetric, currentResultsIndex);
            return getCountPerItem(results);
        } else if (returnType == ReturnType.countAll) {
            results = getValueInternal(componentContext, timeRange, lastResults, results, pathElements, containsMetric, currentResultsIndex);
            return getCountAll(results);
        } else if (returnType == ReturnType.unit) {
            // The unit return types bind the value first too, because the renderer chosen for that
            // value can supply the unit.
            return getUnit(componentContext, timeRange, lastResults, results, pathElements, containsMetric, currentResultsIndex);
        } else if (returnType == ReturnType.units) {
            return getUnits(componentContext, timeRange, lastResults, results, pathElements, containsMetric, currentResultsIndex);
        } else {
            // Whatever remains must be a value kind. The assertion reports any other return type
            // only when assertions are enabled.
            assert returnType == ReturnType.value || returnType == ReturnType.localizedValue;
            return getValueInternal(componentContext, timeRange, lastResults, results, pathElements, containsMetric, currentResultsIndex);
        }
    }

    /**
     * Gets the raw value from the already retrieved results.
     * 
     * @param componentContext the run-time context (Not null)
     * @param timeRange the time range to use for any needed data calls or null for default (optional)
     * @param drvWork the intermediate goodies from the lower levels (Not null)
     * @param objects the already retrieved DataObject/List of DataObject (including null) to operate on (optional)
     * @param pathElements the path elements to use (if they're non-zero) (Not null)
     * @param containsMetric true to signify that the given objects are known to be a metric (including a metric value)
     *            else false ("don't care" also says false)
     * @param currentResultsIndex used if the object from the context is a List, the index to take from the list (0-based); use
     *        -1 for no index (optional)
     * @return the results or null
     */
    @Nullable
    private Object getValueInternal(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange,
                                    @NotNull LastResultsData drvWork, @Nullable Object objects,
                                    @NotNull XPathElement[] pathElements, boolean containsMetric, int currentResultsIndex)
        throws RuntimeValueException
    {
        // A DataObject that passes the cast check is bound from path element 0. A List that passes
        // is bound item by item only when a path is set, and is otherwise returned unchanged. Null
        // and scalars pass through as they are.
        Object retval;

        if (objects instanceof DataObject) {
            if (checkTypeCast(((DataObject)objects).getType())) {
                retval = doBinding(componentContext, pathElements, 0, objects, currentResultsIndex, timeRange,
                                   containsMetric, false, drvWork);
            } else {
                retval = null;
            }
        } else if (objects instanceof List) {
            List<?> list = (List<?>)objects;
            Type testType = null;
            if (castDataSourceType != null) {
                if (list.isEmpty()) {
                    testType = TypeRegistry.WCF_OBJECT;
                } else {
                    Object obj = list.get(0);
                    if (obj instanceof DataObject) {
                        testType = ((DataObject)obj).getType();
                    } else {
                        testType = TypeRegistry.WCF_OBJECT;
                    }
                }
            }
            // Uses the same first-element cast rule as getValue: the whole list is dropped when
            // that element's type fails the check.
            if (castDataSourceType != null && (testType == null || !checkTypeCast(testType))) {
                retval = null;
            } else if (path != null) {
                List<?> resultsList = (List<?>)objects;
                retval = bindToList(componentContext, resultsList, drvWork, currentResultsIndex, timeRange,
                                    containsMetric);
            } else {
                retval = objects;
            }
        } else {
            retval = objects;
        }

        // Null-like binding results are normalised to a real null, so callers and the count
        // helpers see plain null.
        if (DataSelectionDataPoint.isNull(retval)) {
            retval = null;
        }
        return retval;
    }

    /**
     * For a List, the first DataObject item whose binding yields a non-null name wins, and later
     * items are not evaluated. Non-DataObject items are skipped.
     */
    @Nullable
    private Object getLocalizedPropertyName(@NotNull ComponentContext componentContext, @NotNull LastResultsData drvWork,
                                            @Nullable Object objects, @NotNull XPathElement[] pathElements)
        throws RuntimeValueException
    {
        Object retval = null;
        if (objects instanceof DataObject) {
            retval = doPropertyNameBinding(componentContext, pathElements, (DataObject)objects, drvWork);
        } else if (objects instanceof List) {
            List<?> resultsList = (List<?>)objects;
            for (int listIndex = 0; retval == null && listIndex < resultsList.size(); listIndex++) {
                Object candidateDO = resultsList.get(listIndex);
                if (candidateDO instanceof DataObject) {
                    retval = doPropertyNameBinding(componentContext, pathElements, (DataObject)candidateDO, drvWork);
                }
            }
        } else {
            // Scalars and null only log a warning and yield null.
            if (LOG.isWarnEnabled()) {
                LOG.warn("failed to retrieve localized property name since context-rv does not evaluate to a DataObject");
            }
        }
        return retval;
    }

    /**
     * Unlike the singular form, a List yields one entry per item in input order, with null for
     * non-DataObject items so positions line up. A single DataObject still yields one name, not a
     * one-element list.
     */
    @Nullable
    private Object getLocalizedPropertyNames(@NotNull ComponentContext componentContext,
                                             @NotNull LastResultsData drvWork, @Nullable Object objects,
                                             @NotNull XPathElement[] pathElements)
        throws RuntimeValueException
    {
        Object retval = null;
        if (objects instanceof DataObject) {
            retval = doPropertyNameBinding(componentContext, pathElements, (DataObject)objects, drvWork);
        } else if (objects instanceof List) {
            List<?> resultsList = (List<?>)objects;
            List<Object> retvalList = new ArrayList<>();
            for (Object item : resultsList) {
                if (item instanceof DataObject) {
                    retvalList.add(doPropertyNameBinding(componentContext, pathElements, (DataObject)item, drvWork));
                } else {
                    retvalList.add(null);
                }
            }
            retval = retvalList;
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("failed to retrieve localized property name since context-rv does not evaluate to a DataObject");
            }
        }
        return retval;
    }

    /**
     * Applies the same first-hit rule as getLocalizedPropertyName. The time range and metric flag
     * are passed to the type-name binding for each candidate.
     */
    @Nullable
    private Object getLocalizedTypeName(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange,
                                        @NotNull LastResultsData drvWork, @Nullable Object objects,
                                        @NotNull XPathElement[] pathElements, boolean containsMetric)
        throws RuntimeValueException
    {
        Object retval = null;
        if (objects instanceof DataObject) {
            retval = doTypeNameBinding(componentContext, pathElements, (DataObject)objects, timeRange, containsMetric, drvWork);
        } else if (objects instanceof List) {
            List<?> resultsList = (List<?>)objects;
            for (int listIndex = 0; retval == null && listIndex < resultsList.size(); listIndex++) {
                Object candidateDO = resultsList.get(listIndex);
                if (candidateDO instanceof DataObject) {
                    retval = doTypeNameBinding(componentContext, pathElements, (DataObject)candidateDO, timeRange, containsMetric, drvWork);
                }
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("failed to retrieve localized type name since context-rv does not evaluate to a DataObject");
            }
        }
        return retval;
    }

    /**
     * Per-item counterpart of getLocalizedTypeName. Null placeholders keep output positions
     * aligned with the input list.
     */
    @Nullable
    private Object getLocalizedTypeNames(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange,
                                         @NotNull LastResultsData drvWork, @Nullable Object objects,
                                         @NotNull XPathElement[] pathElements, boolean containsMetric)
        throws RuntimeValueException
    {
        Object retval = null;
        if (objects instanceof DataObject) {
            retval = doTypeNameBinding(componentContext, pathElements, (DataObject)objects, timeRange, containsMetric, drvWork);
        } else if (objects instanceof List) {
            List<?> resultsList = (List<?>)objects;
            List<Object> retvalList = new ArrayList<>();
            for (Object item : resultsList) {
                if (item instanceof DataObject) {
                    retvalList.add(doTypeNameBinding(componentContext, pathElements, (DataObject)item, timeRange, containsMetric, drvWork));
                } else {
                    retvalList.add(null);
                }
            }
            retval = retvalList;
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("failed to retrieve localized type name since context-rv does not evaluate to a DataObject");
            }
        }
        return retval;
    }

    /**
     * A List is counted per item by countListPerItem. Null counts as 0, and any other single value
     * counts as 1 with a warning.
     */
    @NotNull
    private static Object getCountPerItem(@Nullable Object objects)
    {
        if (objects instanceof List) {
            return countListPerItem((List<?>)objects);
        } else if (objects == null) {
            return 0;
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("context-rv does not evaluate to a List, so count is 1 for non-null result");
            }
            return 1;
        }
    }

    /**
     * Same null and single-value rules as getCountPerItem, but a List collapses to one total from
     * deepCount.
     */
    private static int getCountAll(@Nullable Object objects)
    {
        int results;
        if (objects instanceof List) {
            results = deepCount((List<?>)objects);
        } else if (objects == null) {
            results = 0;
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("context-rv does not evaluate to a List, so count is 1 for non-null result");
            }
            results = 1;
        }
        return results;
    }

    /**
     * Finds a sensible renderer given the results we're displaying and their unit and set it ready to render.
     * 
     * @param componentContext The run-time context (Not Null)
     * @param drvWork the intermediate goodies to be cached in if present (Not null)
     * @param retval the computed value that will be returned from the getValue method of us (optional)
     * @return the renderer to use
     */
    @NotNull
    private DataRenderer findRenderer(@NotNull ComponentContext componentContext, @NotNull LastResultsData drvWork, @Nullable Object retval)
    {
        // Passes the configured rendererId with no index and WCF_NUMBER as the type used when
        // choosing a renderer, so the choice assumes numeric data.
        return findRenderer(componentContext, retval, rendererId, NO_INDEX, drvWork,
                            TypeRegistry.WCF_NUMBER /* this is a bit of an assumption */);
    }

    /**
     * Binds the value first, which leaves lastResults.lastUnit as the binding found it. The
     * renderer chosen for that value may then replace it.
     */
    @Nullable
    private Object getUnit(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange,
                           @NotNull LastResultsData lastResults, @Nullable Object objects,
                           @NotNull XPathElement[] pathElements, boolean containsMetric, int currentResultsIndex)
        throws RuntimeValueException
    {
        Object value = getValueInternal(componentContext, timeRange, lastResults, objects, pathElements, containsMetric, currentResultsIndex);
        DataRenderer renderer = findRenderer(componentContext, lastResults, value);
        // Only a renderer that renders units and reports a non-null render unit overrides the unit
        // from binding. Otherwise the bound unit stays.
        if ((renderer != null) && (renderer instanceof RendersUnits)) {
            UnitRenderer unitRenderer = ((RendersUnits)renderer).getUnitRenderer();
            DataObject renderUnit = unitRenderer.getRenderUnit();
            if (renderUnit != null) {
                lastResults.lastUnit = renderUnit;
            }

        }
        // With a non-empty unitProperty, the localized value of that unit property is returned,
        // and an IllegalArgumentException from the lookup becomes a RuntimeValueException.
        // Otherwise the unit DataObject itself is returned, which may be null.
        if ((lastResults.lastUnit != null) && (unitProperty != null) && unitProperty.length() > 0)
            try {
                return lastResults.lastUnit.getLocalizedValue(lastResults.lastUnit.getType().getProperty(unitProperty),
                                                              componentContext.getLocale(),
                                                              null);
            } catch (IllegalArgumentException e) {
                throw new RuntimeValueException("failed to get property of unit", e);
            }
        return lastResults.lastUnit;
    }

    @Nullable
    private Object getUnits(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange,
                            @NotNull LastResultsData lastResults, @Nullable Object objects,
                            @NotNull XPathElement[] pathElements, boolean containsMetric, int currentResultsIndex)
        throws RuntimeValueException
    {
        Object value = getValueInternal(componentContext, timeRange, lastResults, objects, pathElements, containsMetric, currentResultsIndex);
        DataRenderer renderer = findRenderer(componentContext, lastResults, value);
        // Records that the renderer supplied a unit, which then takes precedence over matching
        // per-item units below.
        boolean rendererOverride = false;
        if ((renderer != null) && (renderer instanceof RendersUnits)) {
            UnitRenderer unitRenderer = ((RendersUnits)renderer).getUnitRenderer();
            DataObject renderUnit = unitRenderer.getRenderUnit();
            if (renderUnit != null) {
                lastResults.lastUnit = renderUnit;
                rendererOverride = true;
            }

        }

        // For a List of results, each item gets its own unit from doUnitBinding. Non-DataObject
        // items get null so the output stays aligned with the input.
        if (objects instanceof List) {
            List<?> resultsList = (List<?>)objects;
            List<Object> retvalList = new ArrayList<>();
            List<DataObject> unitsList = new ArrayList<>();
            for (Object candidateDO: resultsList) {
                DataObject retvalDO;
                if (candidateDO instanceof DataObject) {
                    retvalDO = doUnitBinding((DataObject)candidateDO);
                    // The renderer's unit replaces an item's unit when the item has none or its
                    // unit has exactly the same type. Items whose unit is of another type keep
                    // their own.
                    if (rendererOverride
                        && (retvalDO == null || lastResults.lastUnit.getType().equals(retvalDO.getType()))) {
                        retvalDO = lastResults.lastUnit;
                    }
                } else {
                    retvalDO = null;
                }
                // unitsList keeps the unit DataObjects even when retvalList receives unit property
                // values instead.
                unitsList.add(retvalDO);
                Object retval = retvalDO;
                if ((retvalDO != null) && (unitProperty != null) && unitProperty.length() > 0) {
                    try {
                        retval = retvalDO.getLocalizedValue(retvalDO.getType().getProperty(unitProperty),
                                                            componentContext.getLocale(),
                                                            null);
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeValueException("failed to get property of unit", e);
                    }
                }
                retvalList.add(retval);
            }
            // Stores the per-item units on the shared working data, overwriting any list set
            // earlier by binding.
            lastResults.lastUnits = unitsList;
            return retvalList;
        } else {
            // A single result or null is handled as in getUnit, using the unit left on
            // lastResults.
            if ((lastResults.lastUnit != null) && (unitProperty != null) && unitProperty.length() > 0)
                try {
                    return lastResults.lastUnit.getLocalizedValue(lastResults.lastUnit.getType().getProperty(unitProperty),
                                                                  componentContext.getLocale(),
                                                                  null);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeValueException("failed to get property of unit", e);
                }
            return lastResults.lastUnit;
        }
    }

    /**
     * Passes when no cast is set, or when the cast type is assignable from the result's type. An
     * unregistered cast type is logged and treated as passing, whereas getCastType throws for it.
     */
    private boolean checkTypeCast(@NotNull Type resultsType)
    {
        if (castDataSourceType == null) {
            return true;
        }
        boolean typeCastPassed = true;
        Type castType = TypeRegistry.getType(castDataSourceType, castDataType);
        if (castType != null) {
            if (!TypeSupport.isAssignableFrom(castType, resultsType)) {
                typeCastPassed = false;
                // A rejection is logged as an error only when no onNull value will replace the
                // resulting null.
                if (onNull == null) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(LogUtils.addViewAndUserToMessage("context entry key=" + inputKey + " of type: \"" + resultsType.getName()
                                                                   + "\" is not assignable to the cast type: "
                                                                   + getCastTypeFqId()
                                                                   + " and onNull is not specified. Returning null value."));
                    }
                }
            }
        } else {
            if (LOG.isErrorEnabled()) {
                LOG.error("ignoring unknown cast type: " + castDataSourceType + ':' + castDataType + " contextRV key="
                          + inputKey);
            }
        }
        return typeCastPassed;
    }

    /**
     * Sums nested Lists recursively. A level that reaches a non-null non-List item returns its
     * whole size at that point, nulls included, and any partial sum is dropped. So
     * [[a,b],[null,c,d]] gives 2+3=5, [null,x,null] gives 3, [null,null] gives 0, and [[a],x]
     * gives 2.
     */
    private static int deepCount(@NotNull List<?> list)
    {
        int count = 0;
        for (int i = 0; i < list.size(); ++i) {
            Object obj = list.get(i);
            if (obj instanceof List) {
                count += deepCount((List<?>)obj);
            } else {
                if (obj != null) {
                    return list.size();
                }
            }
        }
        return count;
    }

    @NotNull
    private static Object countListPerItem(@NotNull List<?> listToCount)
    {
        // The first non-null element decides the shape. If it is a List, every element is counted
        // recursively into a parallel list; otherwise the list's size is the count. So [[a,b],[c]]
        // gives [2,1], [a,b,c] gives 3, and an empty list gives 0.
        Object value = getFirstObject(listToCount);
        if (value instanceof List) {
            List<Object> resultList = new ArrayList<>(listToCount.size());
            for (Object o : listToCount) {
                if (o instanceof List) {
                    resultList.add(countListPerItem((List<?>)o));
                } else {
                    assert o == null : "invalid assumption that o is null";
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("element in List of Lists is null, using count 1");
                    }
                    // A null element among Lists counts as 1, so [null,[a]] gives [1,1].
                    resultList.add(1);
                }
            }
            return resultList;
        } else {
            return listToCount.size();
        }
    }

    /**
     * Gets the first item in a list of values. If the first item is null, continue moving through the array until a
     * non-null value is found. If no non-null value is found, return null.
     * 
     * @param valueList This is the list of values to be searched.
     * @return This returns the first non-null value in the list or null if no non-null value is found, even if there
     *         are items in the list. Return null if the list argument is null.
     */
    protected static Object getFirstObject(List<?> valueList)
    {
        if (valueList == null)
            return null;

        for (Object value : valueList) {
            if (value != null)
                return value;
        }
        return null;
    }

    /**
     * Binds each item of dObjList by evaluating the path on it, descending into nested Lists.
     * 
     * @param componentContext the run-time context (Not null)
     * @param dObjList Starting DataObjects
     * @param drvWork the intermediate goodies to be cached in if present (Not null)
     * @param bottomIndex if this is not -1 then this is the index to pull out of a list that does not contain Lists
     *            (optional)
     * @param timeRange the time range to use for any needed data calls (optional)
     * @param containsMetric True signifies that the given objects are known to be a metric (including a metric value)
     *            else false ("don't care" also says false)
     * @return either the single bound value for bottomIndex (or null if out of range), or a List holding, for each
     *         non-null item of dObjList in order, its bound value (the last unit for a unit return type) or, for a
     *         nested List, the recursively bound List
     */
    private Object bindToList(ComponentContext componentContext, List<?> dObjList, LastResultsData drvWork,
                              int bottomIndex, TimeRange timeRange, boolean containsMetric)
        throws RuntimeValueException
    {
        // bottomIndex is applied only at the innermost level. If the first element is not a List,
        // the single item at bottomIndex is bound and returned. If it is a List, the loop recurses
        // with the same bottomIndex so each nested list picks its own item.
        XPathElement[] pathElements = getPathElements();
        if (bottomIndex != NO_INDEX) {
            // An empty list with an index yields null rather than an empty list.
            if (dObjList.isEmpty()) {
                return null;
            } else if (!(dObjList.get(0) instanceof List)) {
                if (dObjList.size() > bottomIndex) {
                    Object retval = doBinding(componentContext, pathElements, 0, dObjList.get(bottomIndex), NO_INDEX,
                                              timeRange, containsMetric, false, drvWork);
                    // For the unit return type, the unit the binding left on drvWork replaces the
                    // bound value, and an out-of-range index yields null.
                    return (returnType == ReturnType.unit) ? drvWork.lastUnit : retval;
                } else {
                    return null;
                }
            }
        }

        List<Object> boundResults = new ArrayList<>();
        int index = 0;
        List<DataObject> newResultsUnits = new ArrayList<>();
        for (Object dObj : dObjList) {
            // Null items are skipped entirely, so the result can be shorter than the input. The
            // index still advances, so drvWork.getUnit sees the original position: [a,null,b]
            // yields two entries using units 0 and 2.
            if (dObj != null) {
                if (dObj instanceof List) {
                    List<?> tmpList = (List<?>)dObj;
                    boundResults.add(bindToList(componentContext, tmpList, drvWork, bottomIndex, timeRange,
                                                containsMetric));
                } else {
                    // Mixed content is rejected: every non-null, non-List element must be a
                    // DataObject.
                    if (!(dObj instanceof DataObject)) {
                        throw new RuntimeValueException("In ContextRuntimeValue, context value '" + inputKey
                                                        + "' is a List, but at least some of the "
                                                        + "List elements aren't DataObjects.");
                    }
                    Object retval = doBinding(componentContext, pathElements, 0, dObj, NO_INDEX, timeRange,
                                              containsMetric, true, drvWork);
                    boundResults.add((returnType == ReturnType.unit) ? drvWork.lastUnit : retval);
                }
                newResultsUnits.add(drvWork.getUnit(index));
            }
            ++index;
        }
        // Replaces drvWork's per-item units with those gathered at this level. With nested lists
        // the outermost call writes last, since inner calls return before it reaches this line.
        drvWork.lastUnits = newResultsUnits;
        return boundResults;
    }

    /**
     * Get the current results from the context for the DataObject with the key inputKey.
     * 
     * @param componentContext The run-time context (Not Null)
     * @return the result or null for not found or other non-actionable result (results could be a List of Objects or an
     *         Object)
     */
    @Nullable
    private Object getResults(@NotNull ComponentContext componentContext)
    {
        Context context = componentContext.getContext();

        Object retval = context.get(inputKey);
        // Context entries must already be resolved data, not runtime values. This is checked only
        // when assertions are enabled.
        assert !(retval instanceof RuntimeValue) : "The run-time context can't contain runtime values";

        // A missing key is logged only at debug level, with the view's fully qualified id and
        // display name when a view is present.
        if (retval == null) {
            if (LOG.isDebugEnabled()) {
                String msg = "return is null with inputKey = '" + inputKey + "', type = context'";
                View view = componentContext.getView();
                if (view != null) {
                    msg += " in view " + view.getFullyQualifiedId() + " (" + view.getDisplayName() + ')';
                }
                LOG.debug(msg);
            }
        } else if (!(retval instanceof DataObject) && !(retval instanceof List)) {
            if (path != null || (returnType != ReturnType.value && returnType != ReturnType.localizedValue)) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("return is neither a DataObject nor a List when path is non-null('" + path
                             + "') or return type is not value and is not localized value ('" + returnType
                             + "'), with inputKey = '" + inputKey + "', class = '" + retval.getClass().getName() + "'");
                }
                return null;
            }
        }

        return retval;
    }

    public boolean allowsParameters()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowsOnNull()
    {
        // Allows an onNull value, which getValue evaluates for null results and which
        // checkTypeCast considers when deciding whether to log.
        return true;
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                     @NotNull ContextKeyMetaDataProvider provider, boolean ignoreRenderer)
    {
        ValueMetaData metaData;
        // Without a key, empty metadata is returned at once, skipping the cast, path and
        // return-type adjustments below.
        if (inputKey == null) {
            return new ValueMetaDataImpl("");
        } else {
            // Choose-case metadata takes precedence over the provider when this key is the parent
            // choose key. Provider metadata carrying an error is returned unchanged.
            metaData = checkForChooseTypeKey(inputKey, componentContext);
            if (metaData == null) {
                metaData = provider.getMetaData(inputKey, componentContext);
                if (metaData.getErrorMessage() != null)
                    return metaData;
            }
            try {
                // An unregistered cast type leaves the reported type in place and only logs a
                // warning.
                Type castType = getCastType();
                if (castType != null) {
                    metaData.setDataObjectType(castType);
                }
            } catch (DataSourceException e) {
                LOG.warn("ignoring unknown cast type: " + getCastTypeFqId() + " of Context RV key=" + inputKey);
            }

            boolean inputKeyIsList = false;
            boolean resultsIndexConsidered = false;
            // For a list key, countPerItem remembers the list-ness for the final step, and an
            // index turns the value into a single item.
            if (metaData.getList() == TriState.TRUE) {
                if (returnType == ReturnType.countPerItem)
                    inputKeyIsList = true;

                if (getResultsIndex() != NO_INDEX) {
                    // Setting this flag stops the path step from applying the index a second time.
                    resultsIndexConsidered = true;
                    metaData.setList(TriState.FALSE);
                }
            }

            Type dataObjectType = metaData.getDataObjectType();
            // Path metadata is computed only with a known data-object type and a non-empty path.
            if ((dataObjectType != null) && (path != null) && (path.length() > 0)) {
                Type nonPathType = dataObjectType;
                TriState list = metaData.getList();
                TriState nonPathList = list;
                boolean listContainsList = false;

                Type parentDataObjectType = null;
                Type typeToCheck = dataObjectType;
                String pathToCheck = path;
                // A ../ path is resolved against the parent type the metadata reports, with the
                // prefix stripped.
                Pair<Type, String> result = checkForParentPath(path, metaData);
                if (result != null) {
                    typeToCheck = result.getFirst();
                    pathToCheck = result.getSecond();
                }

                Path.Info info = TypeSupport.getPathInfo(typeToCheck, pathToCheck);
                // A path the type cannot resolve yields metadata carrying a localized error
                // message that names the path and the type.
                if (info == null) {
                    Locale locale = componentContext.getLocale();
                    return new ValueMetaDataImpl(Constants.I18N.getString(locale, "contextRVPathError", path,
                                                                          typeToCheck.getName(locale)));
                }
                Type valueType = null;
                Property property = info.getProperty();
                DataObject unit = info.getUnit();
                if (property != null) {
                    valueType = property.getValueType();
                    // A numeric property of a metric or metric-value type with no unit of its own
                    // inherits the unit reported for the input key.
                    if (unit == null
                        && TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, valueType)
                        && (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, dataObjectType) || TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE,
                                                                                                                                      dataObjectType))) {
                        unit = metaData.getUnit();
                    }
                    // For a list-valued path, an index not yet applied makes the value single.
                    // Otherwise a list key becomes a list of lists, and a single key becomes a
                    // list. For example, a list key without an index plus a list path gives list
                    // TRUE with listContainsList set.
                    if (info.isList()) {
                        if ((getResultsIndex() != NO_INDEX) && !resultsIndexConsidered) {
                            list = TriState.FALSE;
                        } else if (list == TriState.TRUE) {
                            listContainsList = true;
                        } else {
                            list = TriState.TRUE;
                        }
                    }
                    // The parent type is recorded only for non-reference properties; it is the
                    // type checkForParentPath later reads for ../ paths.
                    if (!property.isReference()) {
                        parentDataObjectType = property.getContainingType();
                    }
                }
                if (valueType != null) {
                    dataObjectType = valueType;
                }
                // Builds fresh metadata for the path result, keeping the type and list flag from
                // before the path as the non-path values.
                metaData = new ValueMetaDataImpl(dataObjectType, list, parentDataObjectType);
                metaData.setProperty(property);
                metaData.setUnit(unit);
                metaData.setNonPathType(nonPathType);
                metaData.setNonPathList(nonPathList);
                metaData.setListContainsList(listContainsList);
            }

            // countPerItem returns a list of counts exactly when the input key was a list,
            // regardless of any index or path.
            if (returnType == ReturnType.countPerItem) {
                if (inputKeyIsList) {
                    metaData.setList(TriState.TRUE);
                } else {
                    metaData.setList(TriState.FALSE);
                }
            } else {
                TriState list = metaData.getList();
                // since we're changing the data-object-type, we can't be a list
                if ((list == TriState.TRUE)
                    && (returnType == ReturnType.unit || returnType == ReturnType.countAll
                        || returnType == ReturnType.localizedPropertyName || returnType == ReturnType.localizedTypeName)) {
                    metaData.setList(TriState.FALSE);
                }
            }
        }
        // Finally forces the data-object type to what the return type produces. The value return
        // types keep the type computed above.
        checkTypeForReturnType(this, metaData);
        return metaData;
    }

    /**
     * Get a simple text description of our instance possibly for debugging or logging purposes.
     */
    @Override
    public String toString()
    {
        // Appends only the fields that are set. The cast type and time range key are not included.
        StringBuilder s = new StringBuilder(256);

        s.append("ContextRuntimeValue").append(": ").append("inputKey=").append(inputKey);
        String currentPath = getPath();
        if (currentPath != null && (currentPath.length() > 0))
            s.append(", path=").append(currentPath);
        if (rendererId != null && (rendererId.length() > 0))
            s.append(", rendererId=").append(rendererId);
        if (returnType != null)
            s.append(", returnType=").append(returnType.toString());
        if (unitProperty != null && (unitProperty.length() > 0))
            s.append(", unitProperty=").append(unitProperty);
        if (resultsIndex != -1)
            s.append(", resultsIndex=").append(resultsIndex);
        renderParametersAsText(s);

        return s.toString();
    }

    /**
     * Render the addHtml info into a String possibly for debugging purposes.
     */
    @Override
    public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule,
                                      @NotNull String actionPath, @NotNull ComponentContext componentContext)
        throws IOException
    {
        Locale locale = componentContext.getLocale();
        StringBuilder prefix = new StringBuilder(64);
        // Any results index, whatever its value, is described with the firstItemOf text.
        if (resultsIndex != -1)
            prefix.append(Constants.I18N.getHtmlString(locale, "firstItemOf")).append(' ');
        prefix.append(Constants.I18N.getHtmlString(locale, "contextRV"));
        prefix.append(" &lt;").append(StringEscapeUtils.escapeHtml(inputKey)).append("&gt;");
        String currentPath = getPath();
        if (currentPath != null && (currentPath.length() > 0))
            prefix.append('/').append(StringEscapeUtils.escapeHtml(currentPath));
        out.append(prefix);
        renderRendererAsHTML(true, out, currentModule, actionPath, componentContext);

        // If the cast type cannot be resolved, it is left out of the summary without any message.
        try {
            Type castType = getCastType();
            if (castType != null) {
                String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, castType, TriState.FALSE);
                String dataSourceTypeName = typeInfo[0];
                String dataObjectTypeName = typeInfo[1];
                out.append(' ').append(Constants.I18N.getHtmlString(locale, "castType")).append(" \"").append(StringEscapeUtils.escapeHtml(dataSourceTypeName))
                   .append(':')
                   .append(StringEscapeUtils.escapeHtml(dataObjectTypeName)).append('"');
            }
        } catch (DataSourceException e) {
            // fail silently
        }

        if (returnType != null) {
            out.append(' ').append(Constants.I18N.getHtmlString(locale, "returning")).append(" \"")
               .append(StringEscapeUtils.escapeHtml(returnType
                       .getDisplayName(locale))).append('"');
        }
        if (unitProperty != null && (unitProperty.length() > 0)) {
            // unitProperty is used as an I18N key here, not escaped as raw text.
            out.append(' ').append(Constants.I18N.getHtmlString(locale, "unitPropertyName")).append(": ")
               .append(Constants.I18N.getHtmlString(locale,
                                                    unitProperty));
        }
        renderTimeRangeKeyAsHTML(out, false, locale);
        renderParametersAsHTML(null, out, currentModule, actionPath, componentContext);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public String getShortSummary(@NotNull Locale locale)
    {
        // Plain-text form such as <sel>/name, followed by the cast type and return type when
        // present. localizedValue is the default, so it is not mentioned.
        StringBuilder sb = new StringBuilder(64);

        if (resultsIndex != -1)
            sb.append(Constants.I18N.getString(locale, "firstItemOf")).append(' ');
        sb.append('<').append(inputKey).append('>');
        String currentPath = getPath();
        if (currentPath != null && currentPath.length() > 0)
            sb.append('/').append(currentPath);

        try {
            Type castType = getCastType();
            if (castType != null) {
                String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, castType, TriState.FALSE);
                String dataSourceTypeName = typeInfo[0];
                String dataObjectTypeName = typeInfo[1];
                sb.append(' ').append(Constants.I18N.getString(locale, "castType")).append(" \"").append(dataSourceTypeName).append(':')
                  .append(dataObjectTypeName).append('"');
            }
        } catch (DataSourceException e) {
            // fail silently
        }

        if (returnType != null && returnType != ReturnType.localizedValue) {
            sb.append(' ').append(Constants.I18N.getString(locale, "returning")).append(" \"").append(returnType.getDisplayName(locale)).append('"');
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        // Adds return type, key and unit property to the superclass's comparison. Both sides must
        // be exactly the same class.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        ContextRuntimeValueImpl rv = (ContextRuntimeValueImpl)o;

        return returnType == rv.returnType
               && (inputKey != null ? inputKey.equals(rv.inputKey) : rv.inputKey == null)
               && (unitProperty != null ? unitProperty.equals(rv.unitProperty) : rv.unitProperty == null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Mixes the same three fields as equals into the superclass hash, so equal instances hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + (inputKey != null ? inputKey.hashCode() : 0);
        result = 31 * result + (returnType != null ? returnType.hashCode() : 0);
        result = 31 * result + (unitProperty != null ? unitProperty.hashCode() : 0);
        return result;
    }

    private static void checkTypeForReturnType(ContextRuntimeValue crv, ValueMetaData metaData)
    {
        // Overrides the data-object type with the type the return type produces. The value and
        // localizedValue return types have no case and keep the path-derived type.
        ReturnType returnType = crv.getReturnType();

        switch (returnType) {
            case unit:
                // With a unitProperty, the type is that property's value type on WCF_UNIT. Without
                // one, the unit itself is returned and is typed as a generic DataObject.
                String unitPropertyName = crv.getUnitProperty();
                if (unitPropertyName != null) {
                    Type unitType = TypeRegistry.WCF_UNIT;
                    Type unitPropertyType = unitType.getProperty(unitPropertyName).getValueType();
                    metaData.setDataObjectType(unitPropertyType);
                } else {
                    metaData.setDataObjectType(TypeRegistry.WCF_DATA_OBJECT);
                }
                break;

            case units:
                metaData.setDataObjectType(TypeRegistry.WCF_DATA_OBJECT);
                break;

            // Both count forms report WCF_INTEGER, even though countPerItem can produce a list of
            // counts; the list flag carries that distinction.
            case countAll:
            case countPerItem:
                metaData.setDataObjectType(TypeRegistry.WCF_INTEGER);
                break;

            case localizedPropertyName:
            case localizedPropertyNames:
            case localizedTypeName:
            case localizedTypeNames:
                metaData.setDataObjectType(TypeRegistry.WCF_STRING);
                break;
        }
    }

    /**
     * If the current key resolution is part of a Choose code then the determined value is returned otherwise null is
     * returned.
     * 
     * @param inputKey the context key for which we want to find the data
     * @param componentContext the run-time context whose parameters or attributes describe the Choose case (Not null)
     * @return a ValueMetaData based on getting this Metadata using a special setup else null for no Metadata to be had
     */
    @Nullable
    public static ValueMetaData checkForChooseTypeKey(@NotNull String inputKey,
                                                      @NotNull ComponentContext componentContext)
    {
        // The key comparison ignores case. caseDataType names the case's type, and caseIsList
        // counts as true only for the exact text "true".
        String parentChooseTypeKey = ComponentContextUtils.getParameterOrAttribute("parentChooseTypeKey", componentContext);
        if (parentChooseTypeKey != null && parentChooseTypeKey.equalsIgnoreCase(inputKey)) {
            String caseDataType = ComponentContextUtils.getParameterOrAttribute("caseDataType", componentContext);
            boolean isList = "true".equals(ComponentContextUtils.getParameterOrAttribute("caseIsList", componentContext));

            // A missing or unregistered case type returns null, so getMetaData falls back to the
            // provider.
            if (caseDataType == null) {
                return null;
            }
            Type dataObjectType = TypeRegistry.getType(caseDataType);
            if (dataObjectType == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Type not found: " + caseDataType);
                }
                return null;
            }

            return new ValueMetaDataImpl(dataObjectType, isList ? TriState.TRUE : TriState.FALSE);
        }
        return null;
    }

    /**
     * There are specific rules around parent paths. If the path starts with ../ we assume it's a parent path. A new
     * Type is returned if:
     * <ol>
     * <li>the path starts with ../ and has more after it</li>
     * <li>metaData.getParentDataObjectType != null</li>
     * </ol>
     * in which case the new path excludes the ../ part. Otherwise it returns null.
     * 
     * @param path the path to check
     * @param metaData this parent object
     * @return the parent type and the remaining path or null if the parent path can't be applied
     */
    @Nullable
    public static Pair<Type, String> checkForParentPath(@NotNull String path, @NotNull ValueMetaData metaData)
    {
        // For example, ../name with a known parent type gives (parent type, name). Plain ../ or a
        // missing parent type gives null, and the path is then checked against the data-object
        // type as it stands.
        if (path.startsWith("../")) {
            if (path.length() > 3) {
                Type type = metaData.getParentDataObjectType();
                if (type != null) {
                    return new Pair<>(type, path.substring(3));
                }
            }
        }
        return null;
    }

    // The rest of this is JiBX implementation specific stuff

    public static ContextRuntimeValueImpl JiBX_configTypes_newinstance_3_0(ContextRuntimeValueImpl target,
                                                                           UnmarshallingContext ctx)
        throws JiBXException
    {
        // Creates an instance only when JiBX supplies none, so an existing target is filled in
        // place.
        if (target == null) {
            target = new ContextRuntimeValueImpl();
        }

        return target;
    }

    public static ContextRuntimeValueImpl JiBX_configTypes_unmarshalAttr_3_0(ContextRuntimeValueImpl target,
                                                                             UnmarshallingContext ctx)
        throws JiBXException
    {
        // The target stays tracked on the context's object stack while attributes are read and is
        // popped before returning.
        ctx.pushTrackedObject(target);
        // input-key is read without a default, unlike every other attribute here.
        target.inputKey = ctx.attributeText(null,
                                            "input-key");
        target.castDataSourceType = ctx.attributeText(null,
                                                      "cast-ds-type",
                                                      null);
        target.castDataType = ctx.attributeText(null,
                                                "cast-data-type",
                                                null);
        target.path = ctx.attributeText(null,
                                        "path",
                                        null);
        // These defaults (NO_INDEX, __default, localizedValue) are the values the marshaller
        // omits, so a write-then-read round trip restores them.
        target.resultsIndex = ctx.attributeInt(null,
                                               "results-index",
                                               NO_INDEX);
        target.timeRangeKey = ctx.attributeText(null,
                                                "time-range-key",
                                                "__default");
        String returnTypeText = ctx.attributeText(null,
                                                  "return-type",
                                                  "localizedValue");
        // The return-type text must name a ReturnType constant; otherwise valueOf throws
        // IllegalArgumentException.
        target.returnType = returnTypeText == null ? null : ReturnType.valueOf(returnTypeText);
        target.unitProperty = ctx.attributeText(null,
                                                "unit-property",
                                                null);
        // Base-class attributes are read after this class's own, on the same target.
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(target,
                                                            ctx);
        ctx.popObject();
        return target;
    }

    public static ContextRuntimeValueImpl JiBX_configTypes_unmarshal_3_0(ContextRuntimeValueImpl target,
                                                                         UnmarshallingContext ctx)
        throws JiBXException
    {
        ctx.pushObject(target);
        // on-null is optional. When it is absent, target.onNull keeps whatever value it already
        // had.
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");

            RuntimeValue value;
            // the unmarshaller tells whether an on-null value is present before unmarshalling it
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")
                                           .isPresent(ctx)) {
                value = null;
            } else {
                // Any existing onNull is handed to the unmarshaller as the object to fill.
                BaseRuntimeValue onNull = (BaseRuntimeValue)target.onNull;
                value = (RuntimeValue)ctx.getUnmarshaller(
                        "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").unmarshal(onNull, ctx);
            }
            target.onNull = value;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl";
    }

    /**
     * Unmarshal (the attribute and sub-content) of this object.
     */
    public void unmarshal(IUnmarshallingContext context)
        throws JiBXException
    {
        // Delegates to the unmarshaller JiBX registered under this class's name, which runs the
        // static methods above.
        context.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl").
                unmarshal(this, context);
    }

    /**
     * Get the name under which JiBX binds this class.
     */
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl";
    }

    public static void JiBX_module_marshalAttr_3_0(ContextRuntimeValueImpl target, MarshallingContext ctx)
        throws JiBXException
    {
        ctx.pushObject(target);
        // input-key is always written. Optional attributes are written only when non-null.
        MarshallingContext context = ctx.attribute(0,
                                                   "input-key",
                                                   target.inputKey);
        if (target.castDataSourceType != null) {
            context = context.attribute(0,
                                        "cast-ds-type",
                                        target.castDataSourceType);
        }
        if (target.castDataType != null) {
            context = context.attribute(0,
                                        "cast-data-type",
                                        target.castDataType);
        }
        if (target.path != null) {
            context = context.attribute(0,
                                        "path",
                                        target.path);
        }
        int resultsIndex = target.resultsIndex;
        // The index is written only when one is set, matching the default used on reading.
        if (resultsIndex != NO_INDEX) {
            context = context.attribute(0,
                                        "results-index",
                                        Utility.serializeInt(resultsIndex));
        }
        if (target.timeRangeKey != null) {
            String timeRangeKey = target.timeRangeKey;
            // A default time range key or return type is omitted, matching the unmarshal defaults.
            if (!Utility.isEqual(timeRangeKey,
                                 "__default")) {
                context = context.attribute(0,
                                            "time-range-key",
                                            timeRangeKey);
            }
        }
        if (target.returnType != null) {
            String returnTypeText = target.returnType.toString();
            if (!Utility.isEqual(returnTypeText,
                                 "localizedValue")) {
                context = context.attribute(0,
                                            "return-type",
                                            returnTypeText);
            }
        }
        if (target.unitProperty != null) {
            context.attribute(0,
                              "unit-property",
                              target.unitProperty);
        }
        // Base-class attributes follow this class's own, in the same order as on reading.
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(target, ctx);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(ContextRuntimeValueImpl target, MarshallingContext ctx)
        throws JiBXException
    {

        ctx.pushObject(target);
        // Whether the on-null element is written is decided by testOnNull. Its content is
        // marshalled through the BaseRuntimeValue marshaller only when onNull is non-null.
        if (target.testOnNull()) {
            MarshallingContext context = ctx.startTag(0,
                                                      "on-null");
            if ((BaseRuntimeValue)target.onNull != null) {
                BaseRuntimeValue onNull = (BaseRuntimeValue)target.onNull;
                ((IAbstractMarshaller)ctx.
                    getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")).
                        baseMarshal(onNull,
                                    ctx);
            }
            context.endTag(0,
                           "on-null");
        }
        ctx.popObject();
    }

    public void marshal(IMarshallingContext context)
        throws JiBXException
    {
        // Delegates to the marshaller JiBX registered under this class's name.
        context.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl").
                marshal(this, context);
    }

    /**
     * The JiBX binding factories this class is bound by.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
}
