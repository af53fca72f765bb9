/*
 * Resolves a value by walking a tokenized XPath through a DataObject graph, then wraps the result
 * in data points with a renderer chosen from metadata gathered during the walk. Subclasses supply
 * getBaseValueWorker and can call the protected binding helpers here. doBinding and doSubBinding
 * step element by element and fan out over list results. Along the way they record parents,
 * properties, metric details, units and a label into one LastResultsData, with a scalar slot plus
 * a per-entry list for each kind. getValue, getDataPoint and getDataPoints each build fresh
 * working objects per call, so no walk state is shared between calls. timeRangeKey picks the time
 * range, and the inherited onNull value supplies a fallback when selection yields nothing.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.DataSelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ReturnType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.util.CollectionUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for runtime values that perform data selection, i.e. the ones that have an xpath
 * string to select the data from a DataObject result.
 */
public abstract class BaseDataSelectionRuntimeValue extends BaseRuntimeValue implements DataSelectionRuntimeValue
{
    private static final Log LOG=LogFactory.getLog(DataSelectionRuntimeValue.class);

    /**
     * Assign this through setPath so that pathElements is retokenized at the same time. equals and
     * hashCode both compare this string.
     */
    protected String path; // path is to select the single data value from the property values
    /**
     * Tokens built from path by PathUtils.tokenizeXPath. doBinding and doUnitBinding read this
     * field directly, so they rely on setPath or getPathElements having filled it first.
     */
    private XPathElement[] pathElements;
    /**
     * Used by doBinding at a many-valued step: -1 collects every entry, while another value picks
     * the entry at that position. Once an entry has been picked, the index is replaced by NO_INDEX
     * for the deeper steps.
     */
    protected int resultsIndex=NO_INDEX;
    /**
     * Three kinds of value are recognised: "__default" uses the inherited time range, "__all" uses
     * an all-time range, and any other value is looked up as a key in the component context.
     */
    protected String timeRangeKey="__default";
    /**
     * Drives renderer selection in findRenderer. It also decides whether doBinding reads leaf
     * values with the context locale; ReturnType.value reads them without a locale.
     */
    protected ReturnType returnType=ReturnType.localizedValue;

    /**
     * Shared by every catch block that wraps a path failure in a RuntimeValueException, so each
     * message names both the failing element and the whole path.
     */
    private String buildXPathErrorMessage(final String element)
    {
        return "Error in XPath element \""+element+"\" within "+
            "full XPath \""+this.path+"\"";
    }

    @Nullable
    public String getPath()
    {
        return this.path;
    }

    public void setPath(@Nullable final String path)
    {
        // Tokenization happens right away, so getPathElements and the binding helpers always see
        // tokens that match the current path, including a null path.
        this.path=path;
        this.updatePathElements();
    }

    public int getResultsIndex()
    {
        return this.resultsIndex;
    }

    public void setResultsIndex(final int resultsIndex)
    {
        this.resultsIndex=resultsIndex;
    }

    public static String getTimeRangeName(final String timeRangeKey,final Locale locale)
    {
        // Only the two reserved keys are localized through Constants.I18N. Any other key is a
        // context entry name and is returned unchanged, so "sales" comes back as "sales".
        if("__default".equals(timeRangeKey))
        { // get localized name for default time range key
            return Constants.I18N.getString(locale,"default");
        }
        if("__all".equals(timeRangeKey))
        { // get localized name for all time range key
            return Constants.I18N.getString(locale,"(allTime)");
        }
        return timeRangeKey;
    }

    public String getTimeRangeKey()
    {
        return this.timeRangeKey;
    }

    public void setTimeRangeKey(final String timeRangeKey)
    {
        this.timeRangeKey=timeRangeKey;
    }

    @Override
    @NotNull
    protected TimeRange getTimeRange(@NotNull final ComponentContext componentContext,@Nullable final TimeRange timeRange)
    {
        // The reserved keys are checked before the context lookup, so a context entry that happens
        // to be named "__all" or "__default" is never consulted.
        if("__all".equals(this.timeRangeKey))
        {
            return CustomTimeRange.ALL_TIME_AUTO;
        }
        if("__default".equals(this.timeRangeKey))
        {
            return super.getTimeRange(componentContext,timeRange);
        }
        // When the entry is missing or is not a TimeRange, the code logs a warning and falls back
        // to the inherited range instead of failing the selection.
        final Object trContextEntry=componentContext.getContext().get(this.timeRangeKey);
        if(trContextEntry instanceof TimeRange)
        {
            return (TimeRange)trContextEntry;
        }
        LOG.warn("context entry: \""+this.timeRangeKey+"\" is not a time "+
            "range, using default instead");
        return super.getTimeRange(componentContext,timeRange);
    }

    /**
     * Finds appropriate data renderer.
     */
    @NotNull
    private DataRenderer findRenderer(@NotNull final ComponentContext componentContext,@Nullable final Object value,final int valueIndex,
                                      @NotNull final LastResultsData lastResults,@NotNull final RendererWorkingData rvWork)
    {
        // A unit return type picks a renderer from the value alone and ignores every configured
        // renderer id.
        if(returnType==ReturnType.unit)
        {
            return RendererManager.getRenderer(value,componentContext);
        }
        // For a list entry, an id stored for that index in rvWork takes precedence. It falls back
        // to this.rendererId when no id was stored or the index is out of range.
        final String id=valueIndex!=NO_INDEX?rvWork.getEffectiveRendererId(valueIndex,this.rendererId):this.rendererId;
        // Value-style return types go through the overload that uses the recorded path metadata.
        // Any other return type resolves the renderer from the value and id only.
        if(returnType==ReturnType.value||returnType==ReturnType.localizedValue)
        {
            return findRenderer(componentContext,value,id,valueIndex,lastResults,null);
        }
        else
        {
            return RendererManager.getRenderer(value,componentContext,id);
        }
    }

    /**
     * Finds appropriate data renderer.
     */
    @NotNull
    protected DataRenderer findRenderer(@NotNull final ComponentContext componentContext,@Nullable final Object value,final String rid,
                                        final int valueIndex,@NotNull final LastResultsData lastResults,@Nullable final Type expectedInputType)
    {
        // An empty list has no per-entry metadata worth consulting, so the unit search and
        // property lookups are skipped.
        if (value instanceof List&&((List<?>)value).isEmpty())
        {
            return RendererManager.getRenderer(value,componentContext);
        }
        // With NO_INDEX this reads the scalar lastResultsProperty; with an index it reads the
        // per-entry property when one was recorded.
        final Property lastResultsProperty=lastResults.getProperty(valueIndex);
        boolean searchUnit=true;
        if(lastResultsProperty!=null)
        {
            final Type valueType=lastResultsProperty.getValueType();
            // A unit is only searched for when the selected property is a metric or a number, or
            // when no property is known. For example, a string-valued property leaves lastUnit
            // null.
            if( !TypeSupport.isMetric(valueType)&&!TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER,valueType))
            { // if last property value is not a metric or a number, don't look for a unit
                searchUnit=false;
            }
        }
        DataObject lastUnit=null;
        if(searchUnit)
        {
            lastUnit=DataSelectionDataPoint.getLastUnit(componentContext,this,lastResults,returnType,valueIndex);
        }
        // A DataObject supplies its own type. Other non-null values are mapped from their Java
        // class, or a superclass, to a registered WCF type. A null value leaves type null.
        Type type=null;
        if(value!=null)
        {
            if(value instanceof DataObject)
            {
                type=((DataObject)value).getType();
            }
            else
            {
                type=TypeRegistry.getWCFTypeForClassOrSuperclass(value.getClass());
            }
        }
        // Every metadata argument is read at the same valueIndex, so a list entry is rendered with
        // its own parent, property and metric details rather than those of the last entry walked.
        return RendererManager.getRenderer(value,componentContext,rid,lastResults.getParent(valueIndex),lastResultsProperty,type,
            null,lastUnit,lastResults.getParentProperty(valueIndex),lastResults.getMetricProperty(valueIndex),
            lastResults.getMetricParentProperty(valueIndex),expectedInputType);
    }

    @Override
    @Nullable
    public Object getValue(@NotNull final ComponentContext componentContext,@Nullable final TimeRange timeRange) throws RuntimeValueException
    {
        // The working objects are discarded after the call; only the value is returned. Unlike
        // getDataPoint, a RuntimeValueException propagates to the caller here.
        final Object result=getBaseValueWorker(componentContext,timeRange,new LastResultsData(),new RendererWorkingData());
        // The onNull fallback is evaluated with the same context and time range, and only when
        // DataSelectionDataPoint.isNull reports the result as null.
        return !DataSelectionDataPoint.isNull(result)?result:this.onNull==null?null:this.onNull.getValue(componentContext,timeRange);
    }

    @Override
    @NotNull
    public DataPoint getDataPoint(@NotNull final ComponentContext componentContext,@Nullable final TimeRange timeRange)
    {
        final LastResultsData lastResults=new LastResultsData();
        final RendererWorkingData rvWork=new RendererWorkingData();
        // A failure is not thrown. It is carried inside the returned data point, with result left
        // null, so a renderer is still chosen and the caller always gets a point.
        RuntimeValueException exception=null;
        Object result=null;
        try
        {
            result=getBaseValueWorker(componentContext,timeRange,lastResults,rvWork);
            // onNull replaces the point only when the worker succeeded with a null result. After a
            // failure the exception point is kept instead.
            if(DataSelectionDataPoint.isNull(result)&&this.onNull!=null)
            {
                return this.onNull.getDataPoint(componentContext,timeRange);
            }
        }
        catch(RuntimeValueException e)
        {
            exception=e;
        }
        final DataRenderer renderer=findRenderer(componentContext,result,NO_INDEX,lastResults,rvWork);
        return new DataSelectionDataPoint(result,renderer,exception,this,this.returnType,lastResults,NO_INDEX);
    }

    @Override
    @NotNull
    public DataPoint[] getDataPoints(@NotNull final ComponentContext componentContext,@Nullable final TimeRange timeRange)
    {
        try
        {
            final LastResultsData lastResults=new LastResultsData();
            final RendererWorkingData rvWork=new RendererWorkingData();
            final Object o=getBaseValueWorker(componentContext,timeRange,lastResults,rvWork);
            DataPoint[] dps=null;
            // A list result gives one point per entry, passing index i so that renderer lookup and
            // metadata use that entry's slots. For example, a three-element list yields points
            // with indexes 0, 1 and 2.
            if(o instanceof List)
            {
                final List<?> list=(List<?>)o;
                if(!list.isEmpty())
                {
                    final int count=list.size();
                    dps=new DataPoint[count];
                    for(int i=0;i<count;i++)
                    {
                        final Object item=list.get(i);
                        final DataRenderer renderer=findRenderer(componentContext,item,i,lastResults,rvWork);
                        dps[i]=new DataSelectionDataPoint(item,renderer,null,this,this.returnType,lastResults,i);
                    }
                }
            }
            else if(o!=null)
            {
                final DataRenderer renderer=findRenderer(componentContext,o,NO_INDEX,lastResults,rvWork);
                dps=new DataPoint[] {new DataSelectionDataPoint(o,renderer,null,this,this.returnType,lastResults,NO_INDEX)};
            }
            // Both a null result and an empty list end up here. They fall back to onNull's points,
            // or to ZERO_DATA_POINTS when no onNull is set.
            if(dps==null)
            {
                if(this.onNull!=null)
                {
                    dps=this.onNull.getDataPoints(componentContext,timeRange);
                }
                else
                {
                    dps=ZERO_DATA_POINTS;
                }
            }
            return dps;
        }
        catch(RuntimeValueException e)
        {
            // Any failure collapses the whole result to a single SimpleDataPoint carrying the
            // exception, even when a list was expected.
            return new DataPoint[] {new SimpleDataPoint(null,null,e)};
        }
    }

    /**
     * Implementations must record path metadata into lastResults, and any per-index renderer ids
     * into rvWork, because both are read after this returns in order to build data points.
     */
    @Nullable
    protected abstract Object getBaseValueWorker(@NotNull final ComponentContext componentContext,@Nullable final TimeRange timeRange,
                                                 @NotNull final LastResultsData lastResults,@NotNull final RendererWorkingData rvWork)
        throws RuntimeValueException;

    protected Object doBinding(final ComponentContext componentContext,final XPathElement[] pe,final int element,final Object results,
                               final int resultsIndex,@Nullable final TimeRange timeRange,final boolean containsMetric,final boolean underList,
                               @NotNull final LastResultsData lastResults) throws RuntimeValueException
    {
        // The index lives in a working copy because it is replaced by NO_INDEX once it has picked
        // an entry. The caller's value stays available to the sibling list entries, which each
        // bind separately.
        int workingResultsIndex=resultsIndex;
        if(pe.length==0)
        {
            // The metric check runs only when the path may contain a metric and either no metric
            // name has been found yet (the "" sentinel) or the result is a list needing per-entry
            // checks.
            if (containsMetric&&("".equals(lastResults.lastResultsMetric)||results instanceof List))
            { // if path contains a value, see if we have a metric
                checkResultsMetric(componentContext,results,timeRange,lastResults);
            }
            return results; // no path elements: results are the value
        }
        if(results==null)
        {
            return null;
        }
        final XPathElement element0=pe[element];
        // Each list entry is bound at the same element with underList set. Null results are kept
        // in place, so result positions match the per-entry metadata lists.
        if(results instanceof List)
        { // list result: bind each entry separately
            final List<?> list=(List<?>)results;
            final List<Object> retList=new ArrayList<>();
            for (final Object aList:list)
            {
                final Object value=
                    doBinding(componentContext,pe,element,aList,workingResultsIndex,timeRange,containsMetric,true,lastResults);
                retList.add(value);
            }
            return retList;
        }
        try
        {
            Object value=null;
            final DataObject resultsDO=(DataObject)results;
            // This first read uses no locale. It serves mainly to decide whether the element is
            // set; the value returned later is read again with the locale rule below.
            final SpecificTimeRange specificTimeRange=getSpecificTimeRange(componentContext,timeRange);
            final Object elementValue=element0.getValue(resultsDO,null,specificTimeRange);
            // above may get value for this element and property
            boolean elementSet;
            if(elementValue instanceof List)
            {
                // An empty list counts as unset, exactly like null.
                elementSet=!((List<?>)elementValue).isEmpty();
            }
            else
            {
                elementSet=elementValue!=null;
            }
            // if property value not set, find property without getting value so we have a
            // current property even if it is not set
            Property leafProperty=null;
            // When an intermediate step is unset, its declared leaf property is still found by
            // walking types over the rest of the path. For example, element 1 of a three-element
            // path builds a two-entry suffix starting at that element.
            if(!elementSet&&element<pe.length-1)
            {
                final XPathElement[] subElements=new XPathElement[this.pathElements.length-element];
                for(int i=element;i<this.pathElements.length;i++)
                {
                    subElements[i-element]=this.pathElements[i];
                }
                leafProperty=doPropertyBinding(subElements,resultsDO,lastResults);
            }
            // The label is computed once per call, the first time the walk reaches the last
            // element or stops at an unset element. Later list entries keep that first label.
            if(lastResults.lastResultsLabel==null&&(element==pe.length-1||!elementSet))
            { // if still need to compute label
                Property prop=null;
                Property parentProp=null;
                if(element==pe.length-1)
                {
                    // At the last element the parent object, property and parent property are
                    // recorded as scalars. Units and metric properties are also updated through
                    // setMetaDataFromProperty with fromMetricOnly false.
                    final Property[] properties=getPropertyInfo(resultsDO,element0.getPropertyName());
                    prop=properties[0];
                    parentProp=properties[1];
                    lastResults.lastResultsParent=resultsDO;
                    setMetaDataFromProperty(prop,parentProp,false,lastResults);
                    lastResults.lastResultsProperty=prop;
                }
                else if(!elementSet)
                {
                    // The stored property is the leaf found by the type walk, while the label
                    // still uses this step's own property and parent property.
                    lastResults.lastResultsProperty=leafProperty;
                    final Property[] properties=getPropertyInfo(resultsDO,element0.getPropertyName());
                    prop=properties[0];
                    parentProp=properties[1];
                }
                lastResults.setLabel(componentContext.getLocale(),resultsDO,prop,parentProp);
            }
            if(element0.isMany(resultsDO))
            { // many element - see if list result
                final List<?> nodes=(List<?>)elementValue;
                // With -1 every node is bound. At the last element each node appends one entry to
                // each parallel list, so entry i of the result matches entry i of
                // lastResultsParents and its siblings.
                if(workingResultsIndex==-1)
                {
                    if(nodes==null)
                    {
                        // An unset many-valued element at this point yields an empty list instead
                        // of null.
                        return Collections.emptyList();
                    }
                    final List<Object> retList=new ArrayList<>();
                    for (final Object node:nodes)
                    {
                        value=
                            doSubBinding(componentContext,this.path,pe,node,element+1,resultsDO,workingResultsIndex,timeRange,containsMetric,
                                true,lastResults);
                        retList.add(value);
                        if(element==pe.length-1)
                        { // if last element, store parent of this element
                            lastResults.lastResultsParents.add(resultsDO); // store parent
                            lastResults.lastResultsProperties.add(
                                resultsDO.getType().getProperty(element0.getPropertyName()));
                            lastResults.lastResultsParentProperties.add(
                                lastResults.lastResultsParentProperty);
                            lastResults.lastResultsMetricProperties.add(
                                lastResults.lastResultsMetricProperty);
                            lastResults.lastResultsMetricParentProperties.add(
                                lastResults.lastResultsMetricParentProperty);
                        }
                    }
                    return retList;
                }
                else
                { // choose specific element from list
                    // An out-of-range index returns null without an error; for example, index 5
                    // over three nodes gives null.
                    if(nodes==null||nodes.size()<=workingResultsIndex)
                    {
                        return null; // silently return null
                    }
                    value=nodes.get(workingResultsIndex);
                    workingResultsIndex=NO_INDEX;
                }
            }
            else if(underList)
            { // single element under list - store parent of this element
                // A single-valued step reached through a list fan-out still appends one entry per
                // list item. This keeps the per-entry lists aligned with the outer result list.
                if(element==pe.length-1)
                { // if last element, store parent
                    lastResults.lastResultsParents.add(resultsDO);
                    lastResults.lastResultsProperties.add(
                        resultsDO.getType().getProperty(element0.getPropertyName()));
                    lastResults.lastResultsParentProperties.add(
                        lastResults.lastResultsParentProperty);
                }
                else if(!elementSet)
                {
                    // An unset intermediate element still takes a slot: it stores a null parent
                    // and the leaf property found by the type walk, so later entries do not shift.
                    lastResults.lastResultsParents.add(null);
                    lastResults.lastResultsProperties.add(leafProperty);
                    lastResults.lastResultsParentProperties.add(
                        lastResults.lastResultsParentProperty);
                }
            }
            // The walk stops here only after the label and per-entry metadata have been recorded,
            // so even an unset path can still be rendered with a name.
            if(!elementSet)
            { // no element -> stop
                return null;
            }
            if(value==null)
            {
                // ReturnType.value reads the raw value without a locale. Every other return type
                // passes the context locale so that the element can localize its value.
                final Locale locale=(returnType==ReturnType.value)?null:componentContext.getLocale();
                value=element0.getValue(resultsDO,locale,specificTimeRange);
            }
            // Only a DataObject can be a metric, and only the first one found sets the metric
            // name, because checkResultsMetric replaces the "" sentinel.
            if("".equals(lastResults.lastResultsMetric)&&
                    containsMetric&&
                    value!=null&&
                    value instanceof DataObject)
            { // if path contains a value, see if we have a metric
                checkResultsMetric(componentContext,value,timeRange,lastResults);
            }
            return
                doSubBinding(componentContext,this.path,pe,value,element+1,resultsDO,workingResultsIndex,timeRange,containsMetric,underList,
                    lastResults);
        }
        catch (final ClassCastException cce)
        {
            // A ClassCastException arises, for example, when a non-list result is not a
            // DataObject.
            throw new RuntimeValueException(buildXPathErrorMessage(element0.getElement()),cce);
        }
        catch (final PathException e)
        {
            throw new RuntimeValueException(buildXPathErrorMessage(element0.getElement()),e);
        }
        catch(final IllegalArgumentException iae)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element0.getElement()),iae);
        }
    }

    @NotNull
    private static Property[] getPropertyInfo(@NotNull final DataObject resultsDO,@NotNull final String propertyName)
    {
        final Type type=resultsDO.getType();
        Property parentProp=resultsDO.getContainmentProperty();
        final Property prop;
        // For "..", the property reached is the one that contains resultsDO itself, and its parent
        // property comes from the container. With no container, parentProp stays resultsDO's own
        // containment property.
        if("..".equals(propertyName))
        { // if parent element
            prop=resultsDO.getContainmentProperty();
            final DataObject containerDO=resultsDO.getContainer();
            if(containerDO!=null)
            {
                parentProp=containerDO.getContainmentProperty();
            }
        }
        else
        {
            prop=type.getProperty(propertyName);
            parentProp=resultsDO.getContainmentProperty();
        }
        return new Property[] {prop,parentProp};
    }

    private Object doSubBinding(@NotNull final ComponentContext componentContext,final String fullPath,final XPathElement[] pe,
                                final Object value,final int element,final DataObject parent,final int resultsIndex,
                                @Nullable final TimeRange timeRange,final boolean containsMetric,
                                final boolean underList,@NotNull final LastResultsData lastResults)
        throws RuntimeValueException
    {
        // Past the last element, the previous step's property is looked up on parent to record its
        // unit. A property without a unit leaves any earlier lastUnit in place.
        if(element>=pe.length)
        { // done - we found value
            // Checking element>0 guards the pe[element-1] lookup, and a null parent skips the unit
            // step entirely.
            if(element>0&&parent!=null)
            {
                final String baseElement=pe[element-1].getPropertyName();
                final Property prop;
                if("..".equals(baseElement))
                {
                    prop=parent.getContainmentProperty();
                }
                else
                {
                    prop=parent.getType().getProperty(baseElement);
                }
                if(prop!=null)
                {
                    final DataObject unit=prop.getUnit();
                    if(unit!=null)
                    {
                        lastResults.lastUnit=unit;
                    }
                }
            }
            return value;
        }
        if(value instanceof DataObject)
        {
            return doBinding(componentContext,pe,element,value,resultsIndex,timeRange,containsMetric,underList,lastResults);
        }
        else if(value==null)
        {
            return null;
        }
        else
        {
            // A plain value met before the path ends is an error. For example, in path a/b with a
            // holding a String, element is 1 and the message reports element 2.
            throw new RuntimeValueException("Leaf element (of type "+value.getClass().getName()+") found in element "+(element+1)+
                " of XPath "+fullPath+", which is before the end of the XPath.");
        }
    }

    @Nullable
    protected Object doPropertyNameBinding(@NotNull final ComponentContext componentContext,@NotNull final XPathElement[] pe,
                                           @Nullable final DataObject results,@NotNull final LastResultsData lastResults)
        throws RuntimeValueException
    {
        // The property comes from a type walk, so a name is returned even when the value along the
        // path is unset. The result is null only when no property is found.
        final Property property=doPropertyBinding(pe,results,lastResults);
        String name=null;
        if(property!=null)
        {
            name=property.getName(componentContext.getLocale());
        }
        return name;
    }

    @Nullable
    protected Object doTypeNameBinding(@NotNull final ComponentContext componentContext,@NotNull final XPathElement[] pe,
                                       @Nullable final DataObject results,@Nullable final TimeRange timeRange,final boolean containsMetric,
                                       @NotNull final LastResultsData lastResults)
        throws RuntimeValueException
    {
        if(results==null)
        {
            return null;
        }
        Type valueType=null;
        // An empty path names the type of results itself.
        if(pe.length==0)
        {
            valueType=results.getType();
        }
        else
        {
            // Values are bound without an index. A DataObject result gives its actual runtime
            // type; anything else, including a list or null, falls back to the declared value type
            // of the path's property.
            final Object pathResults=doBinding(componentContext,pe,0,results,NO_INDEX,timeRange,containsMetric,false,lastResults);
            if(pathResults instanceof DataObject)
            {
                valueType=((DataObject)pathResults).getType();
            }
            else
            {
                final Property property=doPropertyBinding(pe,results,lastResults);
                if(property!=null)
                {
                    valueType=property.getValueType();
                }
            }
        }
        String name=null;
        if(valueType!=null)
        {
            name=valueType.getName(componentContext.getLocale());
        }
        return name;
    }

    @Nullable
    protected Property doPropertyBinding(@NotNull final XPathElement[] pe,@Nullable DataObject results,
                                         @NotNull final LastResultsData lastResults) throws RuntimeValueException
    {
        // Walks declared property types instead of values, so it works when values along the path
        // are unset. The two stacks let ".." step back to the previous level.
        if(results==null)
        {
            return null;
        }
        if(pe.length==0)
        {
            // An empty path refers to results itself, so the property answered is the one
            // containing it, which may be null for a root object.
            final Property containingProperty=results.getContainmentProperty();
            if(containingProperty==null)
            {
                LOG.debug("failed to retrieve localized property name since containment property is null");
            }
            return containingProperty;
        }
        XPathElement element=pe[0];
        try
        {
            Property previousProperty=results.getContainmentProperty();
            // The first step is resolved on the object's own type; each later step is resolved on
            // the value type of the current property.
            Property currentProperty=results.getType().getProperty(element.getPropertyName());
            final Stack<Property> previousPropertyStack=new Stack<>();
            previousPropertyStack.push(previousProperty);
            final Stack<DataObject> resultsStack=new Stack<>();
            resultsStack.push(results);
            boolean done=false;
            // Only the original object is real. Every level pushed later stores null, because the
            // walk never reads values.
            results=null;
            for(int i=1;!done&&i<pe.length;i++)
            {
                // Intermediate properties update only metric metadata, so a metric met midway is
                // remembered without overwriting the parent property or non-metric units.
                setMetaDataFromProperty(currentProperty,previousProperty,true,lastResults);
                element=pe[i];
                if("..".equals(element.getPropertyName()))
                {
                    // For example, path a/.. ends with the property containing results and a null
                    // previousProperty, because the pop empties the property stack.
                    if(!resultsStack.empty())
                    {
                        results=resultsStack.pop();
                    }
                    else
                    {
                        results=null;
                    }
                    if(previousPropertyStack.empty())
                    {
                        // Once the stack is empty the walk cannot climb further; it stops with a
                        // null property.
                        currentProperty=null;
                        done=true;
                    }
                    else
                    {
                        currentProperty=previousPropertyStack.pop();
                        if(!previousPropertyStack.empty())
                        {
                            previousProperty=previousPropertyStack.peek();
                        }
                        else
                        {
                            previousProperty=null;
                        }
                    }
                }
                else
                {
                    resultsStack.push(results);
                    previousPropertyStack.push(currentProperty);
                    previousProperty=currentProperty;
                    currentProperty=currentProperty.getValueType().getProperty(element.getPropertyName());
                    results=null;
                }
            }
            // The final property gets full metadata: units, parent property and metric slots.
            setMetaDataFromProperty(currentProperty,previousProperty,false,lastResults);
            // The parent is only filled when not already set. The stack top is the original object
            // for a one-step path and null for deeper paths, since deeper levels push null.
            if(lastResults.lastResultsParent==null&&!resultsStack.isEmpty())
            {
                lastResults.lastResultsParent=resultsStack.peek();
            }
            return currentProperty;
        }
        catch(final ClassCastException cce)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element.getElement()),cce);
        }
        catch(final NullPointerException npe)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element.getElement()),npe);
        }
        catch(final IllegalArgumentException iae)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element.getElement()),iae);
        }
    }

    private static void setMetaDataFromProperty(final Property property,final Property parentProperty,final boolean fromMetricOnly,
                                                @NotNull final LastResultsData lastResults)
    {
        // The property must not be null, since its value type is read at once.
        final boolean propertyIsMetric=TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC,property.getValueType());
        if(propertyIsMetric)
        {
            lastResults.lastResultsMetricProperty=property;
            lastResults.lastResultsMetricParentProperty=parentProperty;
        }
        // A unit is copied only when present, so a property without a unit keeps the unit found at
        // an earlier step.
        if(!fromMetricOnly||propertyIsMetric)
        {
            final DataObject propertyUnit=property.getUnit();
            if(propertyUnit!=null)
            {
                lastResults.lastUnit=property.getUnit();
            }
        }
        // In metric-only mode the parent property is left alone, so intermediate steps cannot
        // replace it.
        if(!fromMetricOnly)
        {
            lastResults.lastResultsParentProperty=parentProperty;
        }
    }

    protected DataObject doUnitBinding(final DataObject dataObj) throws RuntimeValueException
    {
        if (dataObj==null)
        {
            return null;
        }
        // A metric-typed containing property wins outright, before the path is consulted at all.
        final Property containingProperty=dataObj.getContainmentProperty();
        if (containingProperty!=null)
        {
            if(TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC,containingProperty.getValueType()))
            {
                return containingProperty.getUnit();
            }
        }
        // An empty path uses the unit of the object's own containment property, logging a warning
        // and returning null when there is none.
        if(this.pathElements.length==0)
        {
            if (containingProperty==null)
            {
                LOG.warn("failed to retrieve unit since containment property is null");
                return null;
            }
            return containingProperty.getUnit();
        }

        XPathElement element=this.pathElements[0];
        try
        {
            Property currentProperty=null;
            // Walks declared types along the path and returns the unit of the first metric
            // property, or of the last property otherwise. For example, in a/b/c with b a metric,
            // b's unit is returned and c is never resolved.
            for (int i=0;i<this.pathElements.length;i++)
            {
                final Type valueType=(i==0)?dataObj.getType():currentProperty.getValueType();
                element=this.pathElements[i];
                currentProperty=valueType.getProperty(element.getPropertyName());
                if(TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC,currentProperty.getValueType())||i==this.pathElements.length-1)
                {
                    return currentProperty.getUnit();
                }
            }
            return null;
        }
        catch(final ClassCastException cce)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element.getElement()),cce);
        }
        catch(final NullPointerException npe)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element.getElement()),npe);
        }
        catch(final IllegalArgumentException iae)
        {
            // occurs if property does not exist for given type
            throw new RuntimeValueException(buildXPathErrorMessage(element.getElement()),iae);
        }
    }

    /**
     * Checks for a metric in a value (leaf).
     */
    protected void checkResultsMetric(@NotNull final ComponentContext componentContext,final Object results,@Nullable final TimeRange timeRange,
                                      @NotNull final LastResultsData lastResults)
        throws RuntimeValueException
    {
        // assume not metric
        lastResults.clearMetricProperties();
        // A list is checked recursively from its first nested object with NO_INDEX, which fills
        // the scalar metric fields. Each top-level entry is then checked at its own index.
        if(results instanceof List)
        {
            @SuppressWarnings({
                "unchecked"
            })
            final List<Object> list=(List<Object>)results;
            Object someObject=CollectionUtils.getFirstObjectRecursive(list);
            checkObjectMetric(componentContext,someObject,lastResults,NO_INDEX,timeRange);
            final List<Property> metricProperties=new ArrayList<>();
            final List<DataObject> metricParents=new ArrayList<>();
            final List<Property> metricParentProperties=new ArrayList<>();
            boolean anyMetric=false;
            // The three collected lists are kept parallel to the result list, with nulls for
            // non-metric entries. metricParents takes the current lastResultsParent, which
            // checkObjectMetric does not change.
            for(int i=0;i<list.size();i++)
            {
                someObject=list.get(i);
                if(checkObjectMetric(componentContext,someObject,lastResults,i,timeRange))
                {
                    anyMetric=true;
                    metricProperties.add(lastResults.lastResultsMetricProperty);
                    metricParents.add(lastResults.lastResultsParent);
                    metricParentProperties.add(lastResults.lastResultsMetricParentProperty);
                }
                else
                {
                    metricProperties.add(null);
                    metricParents.add(null);
                    metricParentProperties.add(null);
                }
            }
            if(anyMetric)
            {
                // These lists only replace the existing ones when the walk has recorded no
                // per-entry parents, so metadata stored by doBinding is not overwritten. The same
                // list object serves both properties and metric properties.
                if(lastResults.lastResultsParents.isEmpty())
                { // if not already set
                    lastResults.lastResultsParents=metricParents;
                    lastResults.lastResultsProperties=metricProperties;
                    lastResults.lastResultsMetricProperties=metricProperties;
                    lastResults.lastResultsMetricParentProperties=metricParentProperties;
                }
            }
            else
            {
                // With no metric among the entries, the metric fields set by the first-object
                // check are cleared again.
                lastResults.clearMetricProperties();
            }
        }
        else if(results!=null)
        {
            // A single value is checked without an index, so only the scalar fields change.
            checkObjectMetric(componentContext,results,lastResults,NO_INDEX,timeRange);
        }
    }

    private boolean checkObjectMetric(@NotNull final ComponentContext componentContext,final Object result,final LastResultsData drvWork,
                                      final int valueIndex,@Nullable final TimeRange timeRange)
        throws RuntimeValueException
    {
        // Returns true only for a DataObject that is a metric. Everything else leaves drvWork
        // untouched.
        if(!(result instanceof DataObject))
        {
            return false;
        }
        final DataObject dObj=(DataObject)result;
        if(TypeSupport.isMetric(dObj))
        {
            final SpecificTimeRange specificTimeRange=getSpecificTimeRange(componentContext,timeRange);
            drvWork.lastResultsMetricObject=dObj;
            // The metric name comes from the containment property when there is one. Otherwise it
            // is read from the object's "name" value within the specific time range, and lastUnit
            // is left unchanged in that case.
            drvWork.lastResultsMetricProperty=dObj.getContainmentProperty();
            if(drvWork.lastResultsMetricProperty!=null)
            {
                drvWork.lastUnit=drvWork.lastResultsMetricProperty.getUnit();
                drvWork.lastResultsMetric=drvWork.lastResultsMetricProperty.getName();
            }
            else
            {
                drvWork.lastResultsMetric=((String)dObj.get("name",specificTimeRange));
            }
            final DataObject parent=dObj.getContainer();
            // Without a container the metric parent property keeps whatever value it had before.
            if (parent!=null)
            {
                drvWork.lastResultsMetricParentProperty=parent.getContainmentProperty();
            }
            // Each per-index list is padded up to valueIndex before setting. For example, index 2
            // on empty lists pads each to size 3 ("" for names, null otherwise) and fills slot 2.
            if(valueIndex>=0)
            {
                while(drvWork.lastResultsMetrics.size()<=valueIndex)
                {
                    drvWork.lastResultsMetrics.add("");
                }
                drvWork.lastResultsMetrics.set(valueIndex,drvWork.lastResultsMetric);
                while(drvWork.lastResultsMetricObjects.size()<=valueIndex)
                {
                    drvWork.lastResultsMetricObjects.add(null);
                }
                drvWork.lastResultsMetricObjects.set(valueIndex,drvWork.lastResultsMetricObject);
                while(drvWork.lastResultsMetricParentProperties.size()<=valueIndex)
                {
                    drvWork.lastResultsMetricParentProperties.add(null);
                }
                drvWork.lastResultsMetricParentProperties.set(valueIndex,drvWork.lastResultsMetricParentProperty);
                while(drvWork.lastResultsMetricProperties.size()<=valueIndex)
                {
                    drvWork.lastResultsMetricProperties.add(null);
                }
                drvWork.lastResultsMetricProperties.set(valueIndex,drvWork.lastResultsMetricProperty);
                while(drvWork.lastUnits.size()<=valueIndex)
                {
                    drvWork.lastUnits.add(null);
                }
                drvWork.lastUnits.set(valueIndex,drvWork.lastUnit);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this==o)
        {
            return true;
        }
        // Exact class equality keeps subclasses with different behaviour from comparing equal.
        // After the inherited state, path, resultsIndex and timeRangeKey are compared, each
        // null-safely.
        if (o==null||getClass()!=o.getClass())
        {
            return false;
        }

        if (!super.equals(o)) return false;

        final BaseDataSelectionRuntimeValue rv=(BaseDataSelectionRuntimeValue)o;

        return
            (this.path!=null?this.path.equals(rv.path):rv.path==null)&&
            this.resultsIndex==rv.resultsIndex&&
            (this.timeRangeKey!=null?this.timeRangeKey.equals(rv.timeRangeKey):rv.timeRangeKey==null);
    }

    @Override
    public int hashCode()
    {
        // Mixes the same three fields as equals into the inherited hash, so objects that are equal
        // always hash alike.
        int result=super.hashCode();
        result=31*result+(this.path!=null?this.path.hashCode():0);
        result=31*result+this.resultsIndex;
        result=31*result+(this.timeRangeKey!=null?this.timeRangeKey.hashCode():0);
        return result;
    }

    private void updatePathElements()
    {
        this.pathElements=PathUtils.tokenizeXPath(this.path);
    }

    @NotNull
    protected XPathElement[] getPathElements()
    {
        // Tokenizes on first use when the field is still unset, for example when the protected
        // path field was assigned without setPath.
        if(this.pathElements==null)
        {
            updatePathElements();
        }
        return this.pathElements;
    }

    protected boolean containsMetric(final Type valueType,final XPathElement[] pathElements)
    {
        // Decides from declared types alone, so no data is read. It returns true when the starting
        // type or any property type along the path is a metric, stopping at the first one found.
        if(valueType==null)
        {
            return false;
        }
        Type currentType=valueType;
        if(TypeSupport.isMetric(currentType))
        {
            return true;
        }
        for (final XPathElement element:pathElements)
        {
            final String base=element.getPropertyName();
            // ".." cannot be resolved from a type alone, so the walk assumes a metric may follow.
            if("..".equals(base))
            { // can't check
                return true;
            }
            try
            {
                final Property prop=currentType.getProperty(element.getPropertyName());
                currentType=prop.getValueType();
                if( !TypeSupport.isMetric(currentType))
                {
                    continue;
                }
                return true;
            }
            catch(final IllegalArgumentException iae)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Renders key name for time range selection if time range key is not default.
     *
     * @param out                where to render to
     * @param useCommaSeparator  if true, use comma separator
     * @param locale             locale to use for rendering
     */
    protected void renderTimeRangeKeyAsHTML(final Appendable out,final boolean useCommaSeparator,final Locale locale) throws IOException
    {
        // Nothing is written for a null or default key. Otherwise output is an optional comma, a
        // space, the localized time-range label, ": ", then either the all-time text or the
        // context-key text formatted with the key.
        if( (this.timeRangeKey!=null)&&
            !"__default".equals(this.timeRangeKey))
        {
            if(useCommaSeparator)
            {
                out.append(',');
            }
            out.append(' ')
                .append(Constants.I18N.getHtmlString(locale,"timeRangeToUse"))
                .append(": ");
            if("__all".equals(this.timeRangeKey))
            {
                out.append(Constants.I18N.getHtmlString(locale,"(allTime)"));
            }
            else
            {
                out.append(Constants.I18N.getHtmlString(locale,"contextKeyName",this.timeRangeKey));
            }
        }
    }

    /**
     * Used to store working data for picking renderers.
     */
    protected static class RendererWorkingData
    {
        /**
         * A sparse list indexed by result entry. Null slots mean no override for that entry.
         */
        private List<String> effectiveRendererIds;

        protected RendererWorkingData()
        {
            super();
        }

        protected String getEffectiveRendererId(final int index,final String fallback)
        {
            String id=null;
            // The fallback is used when no list exists, the index lies beyond it, or the slot is
            // null. For example, with only index 2 set, index 0 returns the fallback.
            if(this.effectiveRendererIds!=null&&this.effectiveRendererIds.size()>index)
            {
                id=this.effectiveRendererIds.get(index);
            }
            return id!=null?id:fallback;
        }

        protected void setEffectiveRendererId(final int index,final String id)
        {
            if(this.effectiveRendererIds==null)
            {
                this.effectiveRendererIds=new ArrayList<>();
            }
            // Padding with nulls lets ids be set in any order; for example, setting index 2 first
            // yields [null, null, id].
            if(this.effectiveRendererIds.size()<=index)
            {
                for(int i=this.effectiveRendererIds.size();i<=index;i++)
                { // pad list out
                    this.effectiveRendererIds.add(null);
                }
            }
            this.effectiveRendererIds.set(index,id);
        }
    }

    /**
     * Stores results meta data from binding to path. This is used to limit the number of
     * instance variables in the main class.
     */
    protected static class LastResultsData implements DataSelectionDataPoint.ResultsMetadata
    {
        /**
         * "" means that no metric has been found yet. doBinding tests for this value to decide
         * whether to look for a metric again.
         */
        protected String lastResultsMetric="";
        /**
         * Each list runs parallel to the scalar field above it, with one slot per result-list
         * entry; the scalar applies to a single value.
         */
        protected List<String> lastResultsMetrics=new ArrayList<>();
        protected DataObject lastResultsMetricObject;
        protected List<DataObject> lastResultsMetricObjects=new ArrayList<>();
        protected Property lastResultsMetricProperty;
        protected List<Property> lastResultsMetricProperties=new ArrayList<>();
        protected Property lastResultsMetricParentProperty;
        protected List<Property> lastResultsMetricParentProperties=new ArrayList<>();

        /**
         * The most recent non-null unit met during the walk, except where checkObjectMetric copies
         * a metric containment property's unit, which may be null.
         */
        protected DataObject lastUnit;
        protected List<DataObject> lastUnits=new ArrayList<>();

        protected DataObject lastResultsParent;
        protected List<DataObject> lastResultsParents=new ArrayList<>();
        protected Property lastResultsParentProperty;
        protected List<Property> lastResultsParentProperties=new ArrayList<>();
        protected Property lastResultsProperty;
        protected List<Property> lastResultsProperties=new ArrayList<>();

        /**
         * Set at most once per walk by setLabel; it stays null until the walk reaches a last
         * element or an unset one.
         */
        protected String lastResultsLabel;

        /**
         * Only metric fields are reset; units, parents, properties and the label are kept. The
         * lists are replaced rather than cleared because lastResultsProperties can share one list
         * object with lastResultsMetricProperties.
         */
        protected void clearMetricProperties()
        {
            this.lastResultsMetric="";
            this.lastResultsMetrics=new ArrayList<>();
            this.lastResultsMetricObject=null;
            this.lastResultsMetricObjects=new ArrayList<>();
            this.lastResultsMetricParentProperty=null;
            this.lastResultsMetricParentProperties=new ArrayList<>();
            this.lastResultsMetricProperty=null;
            this.lastResultsMetricProperties=new ArrayList<>();
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public DataObject getUnit(final int valueIndex)
        {
            // An index inside the recorded list returns that slot, even when it holds null.
            // NO_INDEX or an index past the end returns the scalar; for example, index 4 with
            // three entries returns lastUnit. The getters below follow the same rule.
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastUnits.size())?this.lastUnits.get(valueIndex):this.lastUnit;
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public Property getProperty(final int valueIndex)
        {
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastResultsProperties.size())?
                    this.lastResultsProperties.get(valueIndex):this.lastResultsProperty;
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public DataObject getParent(final int valueIndex)
        {
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastResultsParents.size())?
                    this.lastResultsParents.get(valueIndex):this.lastResultsParent;
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public DataObject getMetricObject(final int valueIndex)
        {
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastResultsMetricObjects.size())?
                    this.lastResultsMetricObjects.get(valueIndex):this.lastResultsMetricObject;
        }

        /**
         * Private, yet findRenderer in the enclosing class reads it to pass each entry's parent
         * property to the renderer.
         */
        @Nullable
        private Property getParentProperty(final int valueIndex)
        {
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastResultsParentProperties.size())?
                    this.lastResultsParentProperties.get(valueIndex):this.lastResultsParentProperty;
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public Property getMetricParentProperty(final int valueIndex)
        {
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastResultsMetricParentProperties.size())?
                    this.lastResultsMetricParentProperties.get(valueIndex):this.lastResultsMetricParentProperty;
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public Property getMetricProperty(final int valueIndex)
        {
            return
                (valueIndex!=NO_INDEX&&valueIndex<this.lastResultsMetricProperties.size())?
                    this.lastResultsMetricProperties.get(valueIndex):this.lastResultsMetricProperty;
        }

        public String getLabel()
        {
            return this.lastResultsLabel;
        }

        /**
         * Sets label.
         */
        private void setLabel(@NotNull final Locale locale,@NotNull final DataObject resultsDO,@NotNull final Property prop,
                              @Nullable final Property parentProp)
        {
            // The comparisons below use the unlocalized names; only the label text itself is
            // localized.
            final String propName=prop.getName();
            String parentPropName=null;
            if(parentProp!=null)
            {
                parentPropName=parentProp.getName();
            }
            // The label is cleared first, so the fallback below always applies when neither
            // special case produces one.
            this.lastResultsLabel=null;
            // Applies to an average, max or min property under a parent property named "period" on
            // a metric value, once a metric name is known. The object two containers up must
            // declare a property with that name, and the label becomes the localized property
            // name, a space, then that property's localized name.
            if("period".equals(parentPropName)&&
                TypeSupport.isInstance(resultsDO,TypeRegistry.WCF_METRIC_VALUE)&&
                this.lastResultsMetric!=null&&
                this.lastResultsMetric.length()>0&&
                ("average".equals(propName)||
                 "max".equals(propName)||
                 "min".equals(propName)))
            {
                // if period property and a value property
                DataObject con=resultsDO.getContainer();
                if(con!=null)
                {
                    con=con.getContainer();
                    if(con!=null)
                    {
                        final Type conType=con.getType();
                        final Property metricProp=conType.findProperty(this.lastResultsMetric);
                        if(metricProp!=null)
                        {
                            this.lastResultsLabel=prop.getName(locale)+' '+metricProp.getName(locale);
                        }
                    }
                }
            }
            else if(!"period".equals(parentPropName)&&
                "average".equals(propName)&&
                this.lastResultsMetric!=null&&
                this.lastResultsMetric.length()>0&&
                TypeSupport.isInstance(resultsDO,TypeRegistry.WCF_METRIC_VALUE))
            { // if parent of a metric and an average property
                // An average outside "period" is labelled with the named metric property of the
                // object two containers up, without the "average" prefix.
                DataObject con=resultsDO.getContainer();
                if(con!=null)
                {
                    con=con.getContainer();
                    if(con!=null)
                    {
                        con=resultsDO.getContainer();
                        if(con!=null)
                        {
                            con=con.getContainer();
                            if(con!=null)
                            {
                                final Type conType=con.getType();
                                final Property metricProp=conType.findProperty(this.lastResultsMetric);
                                if(metricProp!=null)
                                {
                                    this.lastResultsLabel=metricProp.getName(locale);
                                }
                            }
                        }
                    }
                }
            }
            // When neither case matched, or a lookup found no container or property, the label
            // falls back to the localized property name.
            if(this.lastResultsLabel==null)
            {
                this.lastResultsLabel=prop.getName(locale);
            }
        }
    }
}
