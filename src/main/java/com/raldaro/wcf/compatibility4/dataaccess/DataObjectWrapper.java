package com.raldaro.wcf.compatibility4.dataaccess;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This wraps Legacy WCF DataObjects to provide them with the same functionality of a Mystique Structure
 */
public class DataObjectWrapper implements Structure, TimeAware<DataObjectWrapper>, Wrapper
{
    private static final Log LOG = LogFactory.getLog(DataObjectWrapper.class);

    /**
     * Final and used by equals and hashCode, so a wrapper's identity is fixed when it is created.
     */
    final DataObject wrappedObject;
    protected final WrapperContext context;

    /**
     * Constructor for WCF data wrapper
     *
     * @param context   Wrapper context information
     * @param object    DataObject to wrap
     */
    private DataObjectWrapper(@NotNull final WrapperContext context, @NotNull final DataObject object)
    {
        this.context = context;
        wrappedObject = object;
    }

    /**
     * Return either a DataObjectWrapper or ResolvableDataObjectWrapper for the given data object.
     *
     * @param context       Context for this wrapper
     * @param dataObject    The object to wrap
     * @return              New DataObjectWrapper, or null if the object's type is not mapped
     */
    public static @Nullable DataObjectWrapper createDataObjectWrapper(@NotNull final WrapperContext context,
        @NotNull final DataObject dataObject)
    {
        // Unmapped types yield null instead of a wrapper, so rewrap and WrapperDataList.get can
        // also return null for such values.
        if (context.getTypeCompatibilityHelper().getType(dataObject.getType()).equals(StandardType.UNKNOWN))
        {
            LOG.warn("The type \"" + dataObject.getType().getQualifiedName() + "\" is not mapped.");

            return null;
        }
        
        // Reloadable types get the Resolvable subclass, which adds a namespace and a resolvable
        // path; every other mapped type gets a plain wrapper.
        if (dataObject.getType().isReloadable())
        {
            return new ResolvableDataObjectWrapper(context, dataObject);
        }
        else
        {
            return new DataObjectWrapper(context, dataObject);
        }
    }

    /** {@inheritDoc} */
    public <T> T get(@NotNull final String propertyName)
    {
        // Reads at the context's specific time range, which is null when the context was built
        // without a TimeRange.
        final Object result = wrappedObject.get(propertyName, context.getSpecificTimeRange());
        // The property metadata decides how the raw value is rewrapped: as a list or a single
        // value, and with which item type for lists.
        final Property p = wrappedObject.getType().getProperty(propertyName);
        @SuppressWarnings({"unchecked"})
        final T value = (T) rewrap(result, p.getValueType(), p.isMany());

        return value;
    }

    /** {@inheritDoc} */
    public <T> T get(@NotNull final com.raldaro.forge.data.Property property)
    {
        return get(property.getName());
    }

    /** {@inheritDoc} */
    public <T> T get(@NotNull final String propertyName, @NotNull final Locale locale)
    {
        // pass the application locale along into the DataBus to get us a localized property value.
        final Object result = wrappedObject
            .getLocalizedValue(propertyName, locale, context.getSpecificTimeRange());
        final Property p = wrappedObject.getType().getProperty(propertyName);
        @SuppressWarnings("unchecked")
        final T value = (T) rewrap(result, p.getValueType(), p.isMany());

        return value;
    }

    /** {@inheritDoc} */
    public <T> T get(@NotNull final com.raldaro.forge.data.Property property,
        @NotNull final Locale locale)
    {
        return get(property.getName(), locale);
    }

    /**
     * Re-wraps a value from a Legacy WCF DataObject into the appropriate Mystique form
     *
     * @param value         The value
     * @param valueType     The value type (may be null if isMany is false)
     * @param isMany        Whether this is a list (_NOT_ if this is a single item)
     * @return              The value, re-wrapped (if object or lists)
     */
    private Object rewrap(final Object value, @Nullable final Type valueType, final boolean isMany)
    {
        // A many-valued property whose value is not a List falls through and is handled as a
        // single value.
        if (isMany && value instanceof List)
        {
            assert valueType != null : "Lists must have a valueType specified";
            // List items are typed with the mapped Mystique type, which WrapperDataList checks
            // items against when assertions are on.
            final com.raldaro.forge.data.Type listType = context.getTypeCompatibilityHelper().getType(valueType);

            return new WrapperDataList(context, listType, (List<?>) value);
        }
        else
        {
            // Order matters: enum objects become enum structures, then unit objects become unit
            // instances, and only the rest are wrapped, possibly to null if unmapped.
            // Non-DataObject values are returned unchanged.
            if (value instanceof DataObject)
            {
                final DataObject dObj = (DataObject) value;
                if (dObj.getType().isEnum())
                {
                    return context.getTypeCompatibilityHelper().getEnumValue((DataObject) value);
                }
                else
                {
                    if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_UNIT, dObj.getType()))
                    {
                        return context.getTypeCompatibilityHelper().getUnitInstance((DataObject) value);
                    }
                    else
                    {
                        return createDataObjectWrapper(context, (DataObject) value);
                    }
                }
            }
            else
            {
                return value;
            }
        }
    }

    /** {@inheritDoc} */
    @NotNull
    public com.raldaro.forge.data.Type getType()
    {
        // Mapped again on every call; equals and hashCode both depend on it.
        return context.getTypeCompatibilityHelper().getType(wrappedObject.getType());
    }

    /** {@inheritDoc} */
    @Nullable
    public TimeRange getTimeRange()
    {
        return context.getTimeRange();
    }

    /** {@inheritDoc} */
    @NotNull
    public DataObjectWrapper update(@NotNull final TimeRange timeRange)
    {
        // Builds a new context with the same namespace and helper; this wrapper and its context
        // are left unchanged.
        final WrapperContext newContext = new WrapperContext(context.getNamespace(), 
            context.getTypeCompatibilityHelper(), timeRange);
        // The type was mapped when this wrapper was created, so the factory is expected to succeed
        // again and to pick the same subclass.
        final DataObjectWrapper dow = createDataObjectWrapper(newContext, wrappedObject);
        assert dow != null : "Data object can't become null from update";
        return dow;
    }

    @NotNull
    public Object getWrappedObject()
    {
        return wrappedObject;
    }

    /**
     * Determine if this object is equal to another
     *
     * @param o     The object to compare
     * @return      Whether the objects are equal
     */
    public boolean equals(final Object o)
    {
        // Only instanceof is checked, so a resolvable wrapper can equal a plain one. The time
        // range is not compared, so wrappers of one object at different ranges are equal.
        if (!(o instanceof DataObjectWrapper))
        {
            return false;
        }
        final DataObjectWrapper dow = (DataObjectWrapper) o;
        if (!dow.getType().equals(getType()))
        {
            return false;
        }
        return dow.wrappedObject.equals(wrappedObject);
    }

    /**
     * Return the hashCode for the wrapped object
     *
     * @return  Hash code
     */
    public int hashCode()
    {
        // Combines the same two values that equals compares, so equal wrappers hash alike.
        return wrappedObject.hashCode() * 31 + getType().hashCode();
    }

    /**
     * Return String representation of the wrapped object
     *
     * @return String representation of the wrapped object
     */
    public String toString()
    {
        return wrappedObject.toString();
    }

    /**
     * Resolvable wrapper of a Legacy WCF DataObject. This just does what the superclass does but also provides
     * resolvable-ness to objects whose type is marked as reloadable.
     */
    private static class ResolvableDataObjectWrapper extends DataObjectWrapper implements Resolvable
    {
        /**
         * Constructor for WCF resolvable data object wrapper
         *
         * @param context   The context for this wrapper
         * @param object    The WCF DataObject to wrap
         */
        private ResolvableDataObjectWrapper(@NotNull final WrapperContext context, @NotNull final DataObject object)
        {
            super(context, object);
        }

        /**
         * Return the namespace for this object
         *
         * @return  The namespace
         */
        @NotNull
        public Namespace getNamespace()
        {
            return context.getNamespace();
        }

        @NotNull
        public String getResolvableName()
        {
            return context.getTypeCompatibilityHelper().getResolvableName(wrappedObject);
        }

        @NotNull
        public String getResolvablePath()
        {
            // Joins the namespace path and the object's name with a dot, e.g. namespace path "a.b"
            // and name "c" give "a.b.c".
            return getNamespace().getResolvablePath() + '.' + getResolvableName();
        }

        /**
         * Return the resolvable path of this object
         *
         * @return The resolvable path
         */
        public String toString()
        {
            // Shows the resolvable path instead of the wrapped object's own text.
            return getResolvablePath();
        }
    }

}
