package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Provides access to a data object.
 * 
 */
public class DataObjectRuntimeValueImpl extends BaseRuntimeValue implements DataObjectRuntimeValue,
                                                                IUnmarshallable, IMarshallable
{
    private static final Log LOG = LogFactory.getLog(DataObjectRuntimeValueImpl.class);

    /** An instance of the NULL object. */
    private static final Object NULL = new Object();
    /** The type of the data source for the data object. Not null. */
    @NotNull private String objectDataSourceType = "";
    /** The id of the data source for the data object. May be null to use the default id for the type. */
    @Nullable private String objectDataSourceId;
    /** The node id of the data source for the data object. Not null. */
    @NotNull private String objectUniqueId = "";
    /** The relodable path in the tree; may be null. */
    @Nullable private String reloadablePath;
    /** The extra path from the reloadablePath; may be null. */
    private String extraPath;
    /** Data Object. */
    private DataObject object;
    /** JiBX binding factories that reference this class. */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    /**
     * Publicly accessible constructor.
     */
    public DataObjectRuntimeValueImpl()
    {
        super();
    }

    /**
     * Create a DataObjectRuntimeValueImpl given the data source type, data source ID and the object unique ID.
     * 
     * @param objectDataSourceType
     * @param objectDataSourceId
     * @param objectUniqueId
     * @param path Relodable Path, may be null.
     */
    public DataObjectRuntimeValueImpl(@NotNull String objectDataSourceType, @Nullable String objectDataSourceId,
                                      @NotNull String objectUniqueId, @Nullable String path)
    {
        super();
        this.objectDataSourceType = objectDataSourceType;
        this.objectDataSourceId = objectDataSourceId;
        this.objectUniqueId = objectUniqueId;
        reloadablePath = path;
    }

    /**
     * Creates a DataObjectRuntimeValue object directly from a DataObject.
     * 
     * @param dataObject The data object, not null.
     */
    public DataObjectRuntimeValueImpl(@NotNull DataObject dataObject)
    {
        super();

        // A data object without a data source type cannot be resolved again or serialized, so it
        // is rejected.
        String dst = dataObject.getDataSourceType();
        if (dst == null)
		{
			throw new IllegalArgumentException("The data object must belong to a data source");
		}
		// The id may be null here. getDataSource later replaces a null or empty id with the
		// default for this type.
		objectDataSourceType = dst;
		objectDataSourceId = dataObject.getDataSourceId();

		// If there is a relodable Id, then create one from it for reload-ability
		Pair<String, String> reloadableInfo = DataObjectUtils
				.getRelodableInfo(dataObject);
		// If there is no reloadable info, the object is held as is and objectUniqueId stays empty.
		// If there is, only its id and path are kept, and the object is looked up again on each
		// use.
		if (reloadableInfo == null)
		{
			object = dataObject;
		}
		else
		{
			objectUniqueId = reloadableInfo.getFirst();
			reloadablePath = reloadableInfo.getSecond();
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderXmlId(@NotNull Writer out) throws IOException
    {
        // Writes dataObject(type:id:uniqueId:path), escaping each part. Type "t", id "d", id "u"
        // and path "p/q" give "dataObject(t:d:u:p/q)". A null data source id leaves nothing
        // between its colons.
        out.append("dataObject(");
        StringEscapeUtils.escapeXml(out, objectDataSourceType);
        out.append(':');
        StringEscapeUtils.escapeXml(out, objectDataSourceId);
        out.append(':');
        StringEscapeUtils.escapeXml(out, objectUniqueId);

        String path = getFullPath();
        if (path != null)
        {
            out.append(':');
            StringEscapeUtils.escapeXml(out, path);
        }

        out.append(')');
    }

    /**
     * Returns the data source type.
     *
     * @return The data source type. not null.
     */
    @Override
    @NotNull public String getObjectDataSourceType()
    {
        return objectDataSourceType;
    }

    /**
     * Sets the data source type for this DataObjectRuntimeValue.
     *
     * @param objectDataSourceType The data source type. Not null.
     */
    @Override
    public void setObjectDataSourceType(@NotNull String objectDataSourceType)
    {
        this.objectDataSourceType = objectDataSourceType;
    }

    /**
     * Returns the data source id, which is the identifier that distinguishes
     * multiple data sources of the same type.
     *
     * @return The ID of the data source.  May be null to use the default data source of that type.
     */
    @Override
    @Nullable public String getObjectDataSourceId()
    {
        return objectDataSourceId;
    }

    /**
     * Sets the data source id necessary to distinguish multiple data sources of the same type.
     *
     * @param objectDataSourceId The data source id, may be {@code null} to use the default data source id of that type.
     */
    @Override
    public void setObjectDataSourceId(@Nullable String objectDataSourceId)
    {
        this.objectDataSourceId = objectDataSourceId;
    }

    /**
     * Returns the unique id for the data object associated with this value.
     * 
     * @return The id. Not null.
     */
    @Override
    @NotNull public String getObjectUniqueId()
    {
        return objectUniqueId;
    }

    /**
     * Sets thew unique id for the data object associated with this value.
     * 
     * @param objectUniqueId The id. Not null.
     */
    @Override
    public void setObjectUniqueId(@NotNull String objectUniqueId)
    {
        this.objectUniqueId = objectUniqueId;
    }

    /**
     * Returns the path from the reloadablePath and the extra path.
     *
     * @return The full path or null if none.
     */
    @Nullable private String getFullPath()
    {
        // Joins the two paths with one '/'. With reloadable "a/b" and extra "c" the result is
        // "a/b/c". With only extra "c" it is "c". With neither it is null.
        StringBuilder result = new StringBuilder(64);
        if (reloadablePath != null)
        {
            result.append(reloadablePath);
        }

        if (extraPath != null)
        {
            if (result.length() > 0) result.append('/');
            result.append(extraPath);
        }

        return (reloadablePath == null && extraPath == null) ? null : result.toString();
    }

    /**
     * @see DataObjectRuntimeValue#getExtraPath()
     */
    @Override
    @Nullable public String getExtraPath()
    {
        return extraPath;
    }

    /**
     * Sets the path to evaluate against this DataObjectRuntimeValue
     *
     * @param extraPath The path. Not null.
     */
    @Override
    public void setExtraPath(@NotNull String extraPath)
    {
        // Each call appends to any extra path already set. Calling with "x" and then "y" leaves
        // "x/y". Passing an empty string later adds a trailing '/'.
        if (StringUtils.isNotEmpty(this.extraPath))
		{
			this.extraPath = this.extraPath + '/' + extraPath;
		}
		else this.extraPath = extraPath;
    }

    /**
     * Method used to set the relodable path for ObjectFeature to track.
     *
     * @param path Relodable Path
     */
    @Override
    public void setReloadablePath(@Nullable String path)
    {
        reloadablePath = path;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code false}
     */
    @Override
    public boolean allowsParameters()
    {
        // Parameters are not accepted; the value is fixed by its data source, id and paths.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code false}
     */
    @Override
    public boolean allowsOnNull()
    {
        return false;
    }

    /**
     * The visitor receives this concrete type, so it can reach the data source fields.
     */
    @Override
    public void accept(RuntimeValueVisitor visitor)
    {
    	visitor.visit(this);
    }

    /**
     * {@inheritDoc}
     * @throws com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException
     * if there is an error getting the desired value.
     */
    @Override
    @Nullable public Object getValue(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange) throws RuntimeValueException
    {
        SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);
        Object result;
        // A held object is returned whole. The extra path is not applied to it, and no data source
        // is consulted.
        if (object != null)
		{
			result = object;
		}
		else
		{
			DataObject dataObject = getDataObject(componentContext, specificTimeRange);
			String path = getFullPath();
			// A null object or an empty full path returns the resolved object itself.
			if (dataObject == null || StringUtils.isEmpty(path))
			{
				// There is nothing to reduce
				result = dataObject;
			}
			else
			{
			    try
			    {
    				result = dataObject.get(path, specificTimeRange);
			    }
			    catch (IllegalArgumentException e)
			    {
			        // Path errors are rethrown as RuntimeValueException. Callers then handle a
			        // single checked type, and getDataPoint turns it into an error data point.
			        throw new RuntimeValueException("failed to resolve path", e);
			    }
			}
		}
        return result;
    }

    /**
     * {@inheritDoc}
     * @return A DataPoint representing the results; never null
     */
    @Override
    @NotNull public DataPoint getDataPoint(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange)
    {
        try
        {
            SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);
            Metadata metadata = new Metadata();
            Object value = getValueInternal(componentContext, metadata, specificTimeRange);
            // When onNull is set, a value that DataObjectDataPoint treats as null is delegated to
            // it with the original time range.
            if (onNull != null && DataObjectDataPoint.isNull(value))
            {
            	return onNull.getDataPoint(componentContext, timeRange);
            }
            DataRenderer renderer = this.getRenderer(componentContext, value, metadata);
            return new DataObjectDataPoint(value, renderer, metadata);
        }
        catch (RuntimeValueException e)
        {
            // Errors never escape; the exception travels inside the returned data point.
            return new SimpleDataPoint(null, null, e);
        }
    }

    /**
     * {@inheritDoc}
     * @return A DataPoint representing the results; never null
     */
    @Override
    @NotNull public DataPoint[] getDataPoints(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange)
    {
        Metadata metadata = new Metadata();
        Object value;
        try
        {
            SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);
            value = getValueInternal(componentContext, metadata, specificTimeRange);
            if (onNull != null && DataObjectDataPoint.isNull(value))
    		{
    			return onNull.getDataPoints(componentContext, timeRange);
    		}
        }
        catch (RuntimeValueException e)
        {
            // An error gives a one-element array holding it, never an empty array.
            return new DataPoint[] {new SimpleDataPoint(e)};
        }

        // A list becomes one data point per item, and all items share the same metadata. An empty
        // list gives a zero-length array.
        if (value instanceof List<?>)
        {
            // One data point per list item
            List<?> list = (List<?>) value;
            int n = list.size();
            DataPoint[] points = new DataPoint[n];
            for (int i = 0; i < n; i++)
            {
                Object item = null;
                if (i < n)
					item = list.get(i);
                DataRenderer renderer = getRenderer(componentContext, item, metadata);
                points[i] = new DataObjectDataPoint(item, renderer, metadata);
            }
            return points;
        }
        else
        {
            DataRenderer renderer = getRenderer(componentContext, value, metadata);
            return new DataPoint[] {new DataObjectDataPoint(value, renderer, metadata)};
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return The metadata of the value; never null.
     */
    @Override
    @NotNull public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider, boolean ignoreRenderer)
    {
    	// get data object

    	Object value = null;
        try {
			// The null time range is passed on to getSpecificTimeRange. On error the value stays
			// null and the schema lookup below is tried.
			value = getValue(componentContext, null);
        } catch (RuntimeValueException e) {
        	LOG.error("Error getting data object"+e.toString());
        }

        // if its a data object, return its metadata
		ValueMetaData metaData = null;
		if (value instanceof DataObject)
		{
	           DataObject dataObject = (DataObject) value;
	           Type dataObjectType = dataObject.getType();
	           Type parentDataObjectType = null;
	           Property objectContainmentProperty = dataObject.getContainmentProperty();
	           if(objectContainmentProperty != null)
	        	   parentDataObjectType = objectContainmentProperty.getContainingType();
	           // A single data object is never a list. Its containing type and containment
	           // property describe where it sits in its parent.
	           metaData = new ValueMetaDataImpl(dataObjectType,TriState.FALSE,parentDataObjectType);
	           metaData.setProperty(objectContainmentProperty);
	           metaData.setUnit(TypeSupport.getPropertyUnit(objectContainmentProperty,dataObject.getContainer()));
	           return metaData;
	    }

        // otherwise check if its a list
        else if (value instanceof List)
        {
        	if (!((List<?>)value).isEmpty())
        	{
        		metaData = DataSupport.getListMetaData((List)value, provider, componentContext);
        		String errorMessage = metaData.getErrorMessage();
        		// An error while building the list metadata gives an "unknown" result that carries
        		// that message.
        		if (errorMessage != null)
        			return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(),"unknownDataObjectRVListValue", errorMessage));
        	}
        	else // its an empty list
        	{
        		// See if we can find metadata from the schema
        		metaData = getMetaDataFromSchema(componentContext);
        	}
        }

        // everything else..
        else if(value!=null)
        {
        	List<Type> contextWCFTypes = DataSourceTypeUtils.getContextWCFTypeList();
            Type objectType = null;
        	// Contributes the first context type whose instance class fits the value, in list
        	// order. The Object.class type is skipped in the loop and kept only as a fallback, so
        	// any more specific type wins.
        	for(Type t:contextWCFTypes)
        	{
        		if (t.getInstanceClass().equals(Object.class))
        		{
        			objectType = t;
        			continue;
        		}
        	   	if (t.getInstanceClass().isAssignableFrom(value.getClass()))
        	   		return new ValueMetaDataImpl(t);
        	}
        	// Use the Object.class type if found
        	if (objectType != null)
        		return new ValueMetaDataImpl(objectType);
        }
        else
        {
        	// See if we can find metadata from the schema
        	metaData = getMetaDataFromSchema(componentContext);
        }
        // Every branch that finds no metadata ends here, so the result is never null.
        return metaData != null ? metaData : new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(),"unknownDataObjectRVValue", value));
    }


    /**
     * {@inheritDoc}
     *
     * @return true if the DataObjectRuntimeValue's objectDataSourceType, objectDataSourceId,
     * objectUniqueId, reloadablePath and extraPath are equal; false if of different classes or any of them is different.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;

        DataObjectRuntimeValueImpl rv = (DataObjectRuntimeValueImpl) o;

        // The held object is not compared. Identity rests on the base class and the five string
        // fields, and hashCode below uses the same fields.
        return objectUniqueId.equals(rv.objectUniqueId) &&
            (objectDataSourceId != null ? objectDataSourceId.equals(rv.objectDataSourceId) : rv.objectDataSourceId == null) &&
            objectDataSourceType.equals(rv.objectDataSourceType) &&
            (reloadablePath != null ? reloadablePath.equals(rv.reloadablePath) : rv.reloadablePath == null) &&
            (extraPath != null ? extraPath.equals(rv.extraPath) : rv.extraPath == null);

    }

    /**
     * {@inheritDoc}
     *
     * @return a hash code that corresponds to this DataObjectRuntimeValue.
     */
    @Override
    public int hashCode()
    {
        // Each field is folded in with the usual factor of 31, and null fields count as 0. The
        // fields match those compared in equals.
        int result = super.hashCode();
        result = 31 * result + objectDataSourceType.hashCode();
        result = 31 * result + (objectDataSourceId != null ? objectDataSourceId.hashCode() : 0);
        result = 31 * result + objectUniqueId.hashCode();
        result = 31 * result + (reloadablePath != null ? reloadablePath.hashCode() : 0);
        result = 31 * result + (extraPath != null ? extraPath.hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return Long summary in English.
     */
    @Override
    public String toString()
    {
        return getLongSummary(Locale.ENGLISH);
    }

    /**
     * {@inheritDoc}
     *
     * The data source id and unique id is rendered on the tool tip.
     */
    @Override
    public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException
    {
        Locale locale = componentContext.getLocale();

        // Every dynamic part is HTML-escaped. The localized labels come from getHtmlString.
        out.append(Constants.I18N.getHtmlString(locale, "dataObjectRV")).append(" (").append(Constants.I18N.getHtmlString(locale, "dataSourceType")).append(": ").append(StringEscapeUtils.escapeHtml(objectDataSourceType));
        if (objectDataSourceId != null)
        {
            out.append(", ").append(Constants.I18N.getHtmlString(locale, "dataSourceID")).append(": ").append(StringEscapeUtils.escapeHtml(objectDataSourceId));
        }
        out.append(", ").append(Constants.I18N.getHtmlString(locale, "data")).append(": ").append(StringEscapeUtils.escapeHtml(getUniqueIdReplacement(locale)));

        renderRendererAsHTML(true, out, currentModule, actionPath, componentContext);

        out.append(')');
    }

    /**
     * {@inheritDoc}
     *
     * The data source id and unique id is rendered on the tool tip.
     */
    @Override
    @NotNull public String getLongSummary(@NotNull Locale locale)
    {
        StringBuilder sb = new StringBuilder(Constants.I18N.getString(locale, "dataObjectRV"));
        // The plain-text form is not escaped. It is also what toString returns, in English.
        sb.append(" (").append(Constants.I18N.getString(locale, "dataSourceType")).append(": ").append(objectDataSourceType);
        if (objectDataSourceId != null)
        {
            sb.append(", ").append(Constants.I18N.getString(locale, "dataSourceID")).append(": ").append(objectDataSourceId);
        }
        sb.append(", ").append(Constants.I18N.getString(locale, "data")).append(": ").append(getUniqueIdReplacement(locale));
        renderRendererAsText(sb, locale);
        sb.append(')');

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @return Short summary.
     */
    @Override
    @NotNull public String getShortSummary(@NotNull Locale locale)
    {
        StringBuilder sb = new StringBuilder(Constants.I18N.getString(locale, "dataObjectRV"));
        sb.append(" (").append(getUniqueIdReplacement(locale)).append(')');
        return sb.toString();
    }

    /**
     * Retrieves the value of a DataObjectRuntimeValue.
     *
     * @param componentContext The active component context.
     *
     * @return An instance of a data object or data object attribute value.
     * @throws RuntimeValueException If there is an error in retrieving the value.
     */
    @Nullable private Object getValueInternal(@NotNull ComponentContext componentContext, @NotNull Metadata metadata, @NotNull SpecificTimeRange specificTimeRange) throws RuntimeValueException
    {
        String path = getFullPath();
        Object value;
        // Metadata is updated before the path is applied, so it always describes the root object
        // and the path.
        if (object != null)
		{
			metadata.update(object, path, specificTimeRange);
			value = object;
		}
        else
        {
            DataObject dataObject = getDataObject(componentContext, specificTimeRange);
            // The update runs even when the object is null. In that case it leaves the metadata
            // unchanged.
            metadata.update(dataObject, path, specificTimeRange);
            if (dataObject == null || StringUtils.isEmpty(path))
            {
                // There is nothing to reduce
                value = dataObject;
            }
            else
            {
                try
                {
                	value = dataObject.get(path, specificTimeRange);
                }
                catch (IllegalArgumentException e)
                {
                    throw new RuntimeValueException("failed to resolve path", e);
                }
            }
        }

        return value;
    }

    /**
     * Returns the DataObject for the DataObjectRuntimeValue and SpecificTimeRange.
     *
     * @param componentContext The active component context.
     * @param specificTimeRange The time range value.
     *
     * @return The resolved DataObject; may be null if the objectUniqueId is invalid.
     * @throws RuntimeValueException If there is an error getting the object.
     */
    @Nullable private DataObject getDataObject(@NotNull ComponentContext componentContext, @NotNull SpecificTimeRange specificTimeRange) throws RuntimeValueException
    {
        // The cache key joins the value's identity with the time range's text. The same value
        // asked for under two time ranges resolves twice, but each range resolves only once per
        // component context.
        String requestKey = "DataObjectRV:" + uniqueId() + specificTimeRange.toString();
        Object cachedObject = componentContext.getAttribute(requestKey);
        DataObject returnDataObject;
        if (cachedObject != null)
        {
            // The identity check against NULL turns the sentinel back into a null result. Anything
            // else stored under this key is a resolved DataObject.
            returnDataObject = cachedObject == NULL ? null : (DataObject) cachedObject;
        }
        else
        {
            try
            {
                returnDataObject = getDataSource().resolveUniqueId(objectUniqueId, specificTimeRange);
            }
            catch (DataSourceException e)
            {
                throw new RuntimeValueException(e);
            }
            // The component context cannot hold null, and a missing attribute also reads back as
            // null. So an id that did not resolve is stored as the NULL sentinel. This stops a
            // second lookup within the same context.
            componentContext.setAttribute(requestKey, returnDataObject == null ? NULL : returnDataObject);
        }
        return returnDataObject;
    }

    /**
     * Returns the DataSource for this DataObjectRuntimeValue.
     *
     * @return The DataSource. Not null.
     * @throws RuntimeValueException If no DataSource is found for the objectDataSourceType and objectDataSourceId.
     */
    @NotNull private DataSource getDataSource() throws RuntimeValueException
    {
        DataSource dataSource = null;

        if (StringUtils.isEmpty(objectDataSourceId))
        {
            // Use the default data source for this type since the id was not set.
            ComponentContext componentContext = ContextManager.getContext();
            // An empty id is replaced by the user's default id for this type, and that id is
            // stored in the field. From then on it counts in equals and hashCode, is written as
            // the datasource-id attribute when marshalled, and shows in the summaries. Any call
            // that resolves the data source does this, including toString.
            objectDataSourceId = CustomSettings.getUserSettings(componentContext.getUserModuleName()).getDefaultDataSourceId(objectDataSourceType);
        }

        String dsId = objectDataSourceId;

        // No id is set and the user has no default id for this type, or no handler is registered
        // for this type. In either case no data source is found and the exception below is thrown.
        if (dsId != null)
        {
            InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(objectDataSourceType);

            if (instanceHandler != null)
            {
                dataSource = instanceHandler.getInstance(dsId);
            }
        }

        if (dataSource != null)
        {
            return dataSource;
        }

        // The message reports the id in use when the lookup failed, which is the default id if one
        // was applied.
        throw new RuntimeValueException("No DataSource found for type: " + objectDataSourceType + ", id: " + dsId);
    }

    /**
     * Returns the DataRenderer for this DataObjectRuntimeValue.
     *
     * @param componentContext The active component context.
     * @param value The value.
     * @param metadata The metadata provider.
     *
     * @return The DataRenderer. Not null.
     */
    @NotNull private DataRenderer getRenderer(@NotNull ComponentContext componentContext, @Nullable Object value, @NotNull Metadata metadata)
    {
        DataRenderer renderer;
        // An empty list has no item type to go on, so the plain renderer lookup is used.
        if (value instanceof List && ((List) value).isEmpty())
        {
            renderer = RendererManager.getRenderer(value, componentContext);
        }
        else
        {
            Type type = null;

            // A null value is passed on with a null type.
            if (value != null)
            {
                if (value instanceof DataObject)
                {
                    type = ((DataObject) value).getType();
                }
                else
                {
                    type = TypeRegistry.getWCFTypeForClassOrSuperclass(value.getClass());
                }
            }

            renderer = RendererManager.getRenderer(value, componentContext,
                                                   rendererId,
                                                   metadata.getParent(),
                                                   metadata.getProperty(), type, null,
                                                   metadata.getUnit(componentContext),
                                                   metadata.getParentProperty(),
                                                   metadata.getMetricProperty(),
                                                   metadata.getMetricParentProperty(),
                                                   null);
        }

        return renderer;
    }

    /**
     * @param locale The locale.
     * @return String for the replacement.
     */
    @NotNull private String getUniqueIdReplacement(@NotNull Locale locale)
    {
        // Summaries always use the default time range and go to the data source directly. They
        // bypass the request cache, so each summary call can resolve the id again.
        SpecificTimeRange specificTimeRange = SpecificTimeRange.getInstance();

        DataObject dataObject = null;

        if (object != null)
		{
			dataObject = object;
		}
        else
        {
            try
            {
                // Try and resolve the unique id to a data object.
                dataObject = getDataSource().resolveUniqueId(objectUniqueId, specificTimeRange);
            }
            catch (DataSourceException e) {LOG.warn(e.toString());}
            catch (RuntimeValueException e) {LOG.warn(e.toString());}
        }

        StringBuilder sb = new StringBuilder(64);
        if (dataObject != null)
        {
            String typeName = dataObject.getType().getName(locale);
            String label = dataObject.getLabel(locale, specificTimeRange);
            // The label is shown only when it differs from the type name. "a:b" is a localized
            // two-argument format.
            if (!typeName.equals(label))
            {
                sb.append(Constants.I18N.getString(locale, "a:b", typeName, label));
            }
            else
            {
                sb.append(typeName);
            }
        }
        else
        {
            // couldn't resolve to an instance, so just display the unique id.
            sb.append(objectUniqueId);
        }

        String path = getFullPath();
        if (StringUtils.isNotEmpty(path))
        {
            sb.append('/').append(path);
        }
        return sb.toString();
    }
    
    /**
     * Obtains value meta data from the schema of the data object's type and the full path.
     * @param componentContext  The active component context
     *
     * @return Populated metadata, or null if none could be determined.
     */
    @Nullable private ValueMetaData getMetaDataFromSchema(@NotNull ComponentContext componentContext)
    {
    	ValueMetaData metaData = null;
    	SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, null);
        DataObject dObj = null;
    	try
		{
			dObj = getDataObject(componentContext, specificTimeRange);
		}
		catch (RuntimeValueException e)
		{
			LOG.error("Error getting data object"+e.toString());
		}
    	if(dObj != null)
    	{
    		// The type and list flag are derived from the schema and the full path, not from a
    		// resolved value. This works even when the path yields null or an empty list.
    		TypeSupport.TypeAndIsList<Type, Property> typeAndIsListOfPath = TypeSupport.getTypeAndIsListOfPath(dObj.getType(), getFullPath());
    		if(typeAndIsListOfPath!=null)
    		{
    			Property objectContainmentProperty = (Property) TypeSupport.getPropertyOfPath((SimpleType)dObj.getType(), getFullPath());
		               
    			metaData = new ValueMetaDataImpl(typeAndIsListOfPath.getType(), typeAndIsListOfPath.isList() ? TriState.TRUE : TriState.FALSE);
    			metaData.setProperty(objectContainmentProperty);
    			// No container is passed, so the unit comes from the property alone.
    			metaData.setUnit(TypeSupport.getPropertyUnit(objectContainmentProperty, null));
    		}
    	}
    	return metaData;
    }

    /**
     * JiBX generated method for constructing this value during unmarshalling. Unfortunately, the
     * generated method is public..
     *
     * @param rv Incoming value.
     * @param ctx Unmarshalling context.
     *
     * @return The passed in value, or a new instance if it was null.
     * @throws JiBXException XML exception.
     */
    public static DataObjectRuntimeValueImpl JiBX_configTypes_newinstance_2_0(DataObjectRuntimeValueImpl rv, UnmarshallingContext ctx) throws JiBXException
    {
        // JiBX may pass in an existing instance to fill. A new one is created only when none is
        // given.
        if(rv == null)
		{
			rv = new DataObjectRuntimeValueImpl();
		}
        return rv;
    }

    /**
     * JiBX generated method for unmarshalling this value. Unfortunately, the generated method
     * is public..
     *
     * @param rv Incoming value.
     * @param ctx Unmarshalling context.
     *
     * @return The passed in value updated to reflect the attribute data.
     * @throws JiBXException XML exception.
     */
    public static DataObjectRuntimeValueImpl JiBX_configTypes_unmarshalAttr_2_0(DataObjectRuntimeValueImpl rv, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushTrackedObject(rv);
        // datasource-type and unique-id are read without a default, so JiBX rejects markup that
        // lacks them. The other three attributes are left null when absent.
        rv.objectDataSourceType = ctx.attributeText(null, "datasource-type");

        rv.objectDataSourceId = ctx.attributeText(null, "datasource-id", null);

        rv.objectUniqueId = ctx.attributeText(null, "unique-id");

        rv.reloadablePath = ctx.attributeText(null, "reloadable-path", null);

        rv.extraPath = ctx.attributeText(null, "path", null);

        // The base class attributes are read after this class's own, while this value is still the
        // tracked object.
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(rv, ctx);

        // Pops the object pushed above, so the context's object stack stays balanced.
        ctx.popObject();
        return rv;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl";
    }

    /**
     * JiBX generated method for unmarshalling this value.
     *
     * @param ctx Unmarshalling context.
     * @throws JiBXException XML exception.
     */
    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // Unmarshalling is handed to the binding registered under this class name.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl").unmarshal(this, ctx);
    }

    /**
     * JiBX generated method that returns the registered name of this value.
     *
     * @return Registered name of this value.
     */
    @Override
    public String JiBX_getName()
    {
        // This name must match the one used to look up the marshaller and unmarshaller in this
        // class.
        return "com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl";
    }

    /**
     * JiBX generated method for marshalling this value.
     *
     * @param rv Outgoing value.
     * @param ctx Marshalling context.
     *
     * @throws JiBXException XML exception.
     */
    public static void JiBX_module_marshalAttr_2_0(DataObjectRuntimeValueImpl rv, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(rv);
        MarshallingContext jibx_mc2 = ctx.attribute(0, "datasource-type", rv.objectDataSourceType);
        // Optional attributes are written only when set, which matches the null defaults used when
        // unmarshalling.
        if (rv.objectDataSourceId != null)
		{
			jibx_mc2 = jibx_mc2.attribute(0, "datasource-id", rv.objectDataSourceId);
		}
        MarshallingContext jibx_mc1 = jibx_mc2.attribute(0, "unique-id", rv.objectUniqueId);
        if (rv.reloadablePath != null)
		{
			jibx_mc1 = jibx_mc1.attribute(0, "reloadable-path", rv.reloadablePath);
		}
        if (rv.extraPath != null)
		{
			jibx_mc1.attribute(0, "path", rv.extraPath);
		}
        // Base attributes follow this class's, the same order used when unmarshalling.
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(rv, ctx);
        ctx.popObject();
    }

    /**
     * JiBX generated method for marshalling this value. Unfortunately, the generated method is
     * public..
     *
     * @param ctx Marshalling context.
     * @throws JiBXException XML exception.
     */
    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException
    {
        // Marshalling is handed to the binding registered under this class name.
        ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl").marshal(this, ctx);
    }

    /**
     * Provides meta-data on the result of the getValue method.
     * @see DataObjectDataPoint.ResultsMetadata
     */
    protected class Metadata implements DataObjectDataPoint.ResultsMetadata
    {
        /** The metric object, or null. */
        protected DataObject metricObject;
        /** The data object with the units, or null. */
        protected DataObject unit;
        /** The parent object, or null. */
        protected DataObject parent;
        /** The property determining the value, or null. */
        protected Property property;

        /**
         * @return The metric object, or null.
         */
        @Override
        public DataObject getMetricObject()
        {
            return metricObject;
        }

        /**
         * {@inheritDoc}
         * @return The data object with the units, or null if don't know.
         */
        @Override
        public DataObject getUnit(@NotNull ComponentContext componentContext)
        {
            // Falls back to the property from the view's metadata only once a unit is missing.
            // That result is stored, so later calls skip the lookup.
            if (unit == null)
			{
				// Fall back to the unit of the property from the view's metadata
				Property prop = getPropertyFromMetaData(componentContext);
				if (prop != null) unit = prop.getUnit();
			}
            return unit;
        }

        /**
         * {@inheritDoc}
         * @return The parent DataObject, or null if unknown.
         */
        @Override
        public DataObject getParent()
        {
            return parent;
        }

        /**
         * {@inheritDoc}
         * @return The parent of the final property, or null if unknown.
         */
        @Override
        public Property getParentProperty()
        {
            // The parent's containment property links the parent to its own container.
            if (parent != null) return parent.getContainmentProperty();
            return null;
        }

        /**
         * {@inheritDoc}
         * @return The property determining the value, or null if unknown.
         */
        @Override
        public Property getProperty()
        {
            return property;
        }

        /**
         * {@inheritDoc}
         * @return The name of the property, or null if unknown.
         */
        @Override
        public String getLabel(@NotNull ComponentContext componentContext)
        {
             if (property == null)
             {
                 // The property found here is kept in the field, so later calls to getProperty
                 // return it too.
                 property = getPropertyFromMetaData(componentContext);
             }

             if (property != null)
             {
                 return property.getName(componentContext.getLocale());
             }
             return null;
        }

        @Nullable private Property getPropertyFromMetaData(@NotNull ComponentContext componentContext)
        {
            View view = componentContext.getView();
            if (view != null)
            {
                // This calls the outer getMetaData, which resolves the value again. Within the
                // same component context the data object comes from the cache.
                ValueMetaData metaData = getMetaData(componentContext, new ProviderFromView(view), false);
                return metaData.getProperty();
            }
            return null;
        }


        /**
         * Updates the object with new meta-data information.
         *
         * @param dataObject The parent data object, or null.
         * @param path The name of the property, or null or empty if the object is the desired value.
         * @param specificTimeRange The specific time range instance.
         * @throws RuntimeValueException If there is an error updating.
         */
        private void update(@Nullable DataObject dataObject, @Nullable String path, @NotNull SpecificTimeRange specificTimeRange) throws RuntimeValueException
        {
            if (dataObject != null)
            {
                // Determine if this data object has an attribute field.
                if (org.apache.commons.lang.StringUtils.isNotEmpty(path))
                {
                    // When there is a path, the property comes from the type's schema, and the
                    // parent is the object one step above the last path element.
                    property = (Property) TypeSupport.getPropertyOfPath((SimpleType) dataObject.getType(), path);
                    XPathElement[] elements = PathUtils.tokenizeXPath(path);
                    // With path "a/b/c" the parent is the object found at "a/b". A single element
                    // makes the root object the parent.
                    if (elements.length > 1)
                    {
                        XPathElement[] parentElements = new XPathElement[elements.length -1] ;
                        for (int i=0;i<elements.length-1;i++)
                        {
                            parentElements[i] = elements[i];
                        }
                        String newPath = PathUtils.createXPath(parentElements);

                        parent = (DataObject) dataObject.get(newPath, specificTimeRange);
                    }
                    else if (elements.length == 1)
                    {
                        // its the root object
                        parent = dataObject;
                    }
                }
                else
                {
                    property = dataObject.getContainmentProperty();
                    parent   = dataObject.getContainer();
                }

                // The metric check looks at the root object, not at the value the path reaches.
                // When it matches, its own container, containment property and unit replace
                // whatever the path gave.
                if (TypeSupport.isMetric(dataObject))
                {
                    metricObject = dataObject;
                    parent = dataObject.getContainer();
                    property = dataObject.getContainmentProperty();
                    // A metric must sit in a container, because its unit is read from its
                    // containment property.
                    if (property == null)
                    {
                    	throw new RuntimeValueException("Object of type " + dataObject.getType().getName() + " does not have a containmentProperty");
                    }
                    unit = property.getUnit();
                }
            }
        }

        /**
         * {@inheritDoc}
         * @return The parent of the final metric, or null if unknown.
         */
        @Override
        public Property getMetricParentProperty()
        {
            if (metricObject != null)
            {
                // A metric held at the root has no container, and then there is no parent
                // property.
                DataObject dObj = metricObject.getContainer();
                if (dObj != null)
				{
					return dObj.getContainmentProperty();
				}
            }
            return null;
        }
        
        

        /**
         * {@inheritDoc}
         * @return The property of the metric, or null if unknown.
         */
        @Override
        public Property getMetricProperty()
        {
             if (metricObject != null)
            {
                 return metricObject.getContainmentProperty();
            }
             return null;
        }


    }

}
