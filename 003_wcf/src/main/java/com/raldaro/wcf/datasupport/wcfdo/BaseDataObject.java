package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements the base methods for data objects.
 */

public abstract class BaseDataObject implements DataObject
{
    /**
     * This holds the data object's type.
     */

    protected Type type;

    /**
     * This holds the data source type.
     */

    protected String dataSourceType;

    /**
     * This holds the data source identity.
     */

    protected String dataSourceId;

    /**
     * This holds the container for the data object, if any.
     */

    protected DataObject container;

    /**
     * This holds the containment property (that points to this object in its container).
     */

    protected Property containmentProperty;

    /**
     * This constructs a default instance of the data object.
     */

    protected BaseDataObject()
    {
    }

    /**
     * This constructs an instance of the data object providing the type.
     *
     * @param type
     *            the type of the data object
     */

    protected BaseDataObject(@NotNull final Type type)
    {
        this.type = type;
    }

    /**
     * This constructs an instance of the data object providing all the values.
     *
     * @param type
     *            the type of the data object
     * @param dataSourceType
     *            the data source type
     * @param dataSourceId
     *            the identity of the data source
     * @param container
     *            the container for the data object, or <code>null</code> if the object has no containment property
     * @param containmentProperty
     *            the containment property
     */

    protected BaseDataObject(@NotNull final Type type,
                             @Nullable final String dataSourceType,
                             @Nullable final String dataSourceId,
                             @Nullable final DataObject container,
                             @Nullable final Property containmentProperty)
    {
        this.type = type;
        this.dataSourceType = dataSourceType;
        this.dataSourceId = dataSourceId;
        this.container = container;
        this.containmentProperty = containmentProperty;
    }

    @NotNull
    @Override
    public Type getType()
    {
        return type;
    }

    /**
     * The label is the localized "name" property, converted with toString when it is not a String.
     * If the type has no such property, or its value is null, the type's own name in the locale is
     * used.
     */
    @NotNull
    @Override
    public String getLabel(@NotNull final Locale locale,
                           @Nullable final SpecificTimeRange timeRange)
    {
        String result = null;

        final Property name = type.findProperty("name");
        if (name != null)
        {
            final Object value = getLocalizedValue(name, locale, timeRange);
            if (value != null)
            {
                if (value instanceof String)
                {
                    result = (String) value;
                }
                else
                {
                    result = value.toString();
                }
            }
        }

        if (result == null)
        {
            result = getType().getName(locale);
        }

        return result;
    }

    @Nullable
    @Override
    public Date getEarliestDate()
    {
        return null;
    }

    @Nullable
    @Override
    public String getDataSourceType()
    {
        return dataSourceType;
    }

    @Nullable
    @Override
    public String getDataSourceId()
    {
        return dataSourceId;
    }

    @Nullable
    @Override
    public DataObject getContainer()
    {
        return container;
    }

    @Nullable
    @Override
    public Property getContainmentProperty()
    {
        return containmentProperty;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(@NotNull final String path, @Nullable final SpecificTimeRange timeRange)
    {
        // A path that names a property of this type directly is read without path evaluation.
        // Anything else goes through evaluatePath, which throws IllegalArgumentException for an
        // empty or unresolvable path.
        final Property property = type.findProperty(path);

        if (property != null)
        {
            return (T) get(property, null, timeRange);
        }
        else
        {
            return (T) evaluatePath(path, null, timeRange);
        }
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(@NotNull final Property property, @Nullable final SpecificTimeRange timeRange)
        throws IllegalArgumentException
    {
        // No locale is passed, so the value is read unlocalized.
        return (T) get(property, null, timeRange);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getLocalizedValue(@NotNull final String path,
                                   @NotNull final Locale locale,
                                   @Nullable final SpecificTimeRange timeRange)
    {
        final Property property = type.findProperty(path);

        if (property != null)
        {
            return (T) get(property, locale, timeRange);
        }
        else
        {
            return (T) evaluatePath(path, locale, timeRange);
        }
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getLocalizedValue(@NotNull final Property property,
                                   @NotNull final Locale locale,
                                   @Nullable final SpecificTimeRange timeRange)
    {
        return (T) get(property, locale, timeRange);
    }

    @Deprecated
    @Override
    public <T> List<T> getList(@NotNull String path, SpecificTimeRange timeRange) {
        throw new UnsupportedOperationException("This method is deprecated");
    }

    @Deprecated
    @Override
    public void set(@NotNull String path, @Nullable Object value, SpecificTimeRange timeRange) {
        throw new UnsupportedOperationException("This method is deprecated");
    }

    /**
     * Every pair of data objects compares as equal, so a stable sort keeps their existing order.
     */
    @Override
    public int compareTo(final DataObject o)
    {
        return 0;
    }

    /**
     * Any DataObject can be equal to this one, compared through its getters. Data source id, data
     * source type, type and unique id must all match. The first two count as matching when both
     * sides are null.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof DataObject))
        {
            return false;
        }

        final DataObject other = (DataObject) o;
        if (dataSourceId != null ? !dataSourceId.equals(other.getDataSourceId()) : other.getDataSourceId() != null)
        {
            return false;
        }
        if (dataSourceType != null
                ? !dataSourceType.equals(other.getDataSourceType())
                : other.getDataSourceType() != null)
        {
            return false;
        }
        if (!type.equals(other.getType()))
        {
            return false;
        }
        if (!getUniqueId().equals(other.getUniqueId()))
        {
            return false;
        }

        return true;
    }

    /**
     * This uses the same four fields as equals, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode()
    {
        int result = dataSourceId == null ? 0 : dataSourceId.hashCode();
        result = 31 * result + (dataSourceType == null ? 0 : dataSourceType.hashCode());
        result = 31 * result + type.hashCode();
        result = 31 * result + getUniqueId().hashCode();

        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder(64);

        sb.append("DataObject ").append(getUniqueId()).append(" of type ").append(type.getQualifiedName());

        // The data source is shown only when an id is set. For example, an annotated element built
        // with a type ends with " in data source types:default".
        if (dataSourceId != null)
        {
            sb.append(" in data source ").append(dataSourceType).append(':').append(dataSourceId);
        }

        return sb.toString();
    }

    /**
     * This extracts a value from this data object given a specific property, locale and time range.
     *
     * @param property
     *            the property
     * @param locale
     *            the locale (which may be <code>null</code>)
     * @param timeRange
     *            the time range to use to extract values from time-based properties
     *
     * @return the value, or <code>null</code> if none was found
     */

    @Nullable
    protected abstract Object get(@NotNull Property property,
                                  @Nullable Locale locale,
                                  @Nullable SpecificTimeRange timeRange);

    /**
     * This evaluates a path relative to this object to extract the required value.
     *
     * @param path
     *            the path to evaluate
     * @param locale
     *            the locale to be used to localize values (which may be <code>null</code>)
     * @param timeRange
     *            the time range to use to extract values from time-based properties
     *
     * @return the value that matches the path
     */

    private Object evaluatePath(@NotNull final String path,
                                @Nullable final Locale locale,
                                @Nullable final SpecificTimeRange timeRange)
    {
        // An empty path is rejected here, before PathUtils is called.
        if (path.length() == 0)
        {
            throw new IllegalArgumentException("The path must not be empty");
        }
        try
        {
            // A null time range is replaced with SpecificTimeRange.getInstance(), so path
            // resolution always receives one.
            return PathUtils.resolvePath(this, path, locale, timeRange != null ? timeRange : SpecificTimeRange.getInstance());
        }
        catch (final PathException e)
        {
            // The get methods here declare no checked exceptions, so the PathException is wrapped
            // as an unchecked IllegalArgumentException, keeping it as the cause.
            throw new IllegalArgumentException("Error evaluating path", e);
        }
    }
}
