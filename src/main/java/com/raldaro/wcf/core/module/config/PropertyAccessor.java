package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.ImageAccessor;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PropertyAccessor provides helper functions to aid retrieving values from the supplied
 * {@link com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject}.  These helper functions reduce the need to
 * cast the results of getProperty calls to a {@link com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject}.
 */
public class PropertyAccessor
{

    /**
     * Logger instance.
     */
    private static final Log LOG = LogFactory.getLog(PropertyAccessor.class);


    /**
     * Holds static helpers only and is never instantiated.
     */
    private PropertyAccessor()
    {
    }


    /**
     * Get property value as String.
     *
     * @param componentContext the running context
     * @param cdo the object containing the property
     * @param property       the String property name
     * @return string property value
     */
    @Nullable
    public static String getString(@NotNull final ComponentContext componentContext,
                                   @NotNull final ConfigDataObject cdo,
                                   @NotNull final String property)
    throws RuntimeValueException
    {
        // Each getter reads the stored value. A RuntimeValue is resolved against the context, and
        // anything else is used as stored.
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            RuntimeValue rtv = (RuntimeValue) value;
            DataPoint dp = rtv.getDataPoint(componentContext);
            // An error recorded on the DataPoint is rethrown here rather than turned into text.
            if (dp.getException() != null)
            {
                throw dp.getException();
            }
            // A runtime value yields its rendered text, so renderer formatting applies. A plain
            // stored value goes through toString instead.
            value = dp.getRenderedText(componentContext, null);
        }
        return value == null ? null : value.toString();
    }


    /**
     * Get property value as {@link Number}.
     *
     * @param componentContext the running context
     * @param cdo the object containing the property
     * @param property       the property name
     * @return Number property value
     */
    @Nullable
    public static Number getNumber(@NotNull final ComponentContext componentContext,
                                   @NotNull final ConfigDataObject cdo,
                                   @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            RuntimeValue rtv = (RuntimeValue) value;
            value = rtv.getValue(componentContext);
        }
        // Only a missing value returns null. Any other type that is neither a Number nor a String
        // is rejected.
        if (value instanceof Number)
        {
            return (Number) value;
        } else if (value instanceof String)
        {
            // try to convert String to Long or Double
            try
            {
                // Long is tried before Double, so "42" stays an integer while "4.2" falls through
                // to Double. A string that neither accepts becomes a RuntimeValueException.
                return ConversionUtils.convertToLong(value);
            } catch (IllegalArgumentException ignored)
            {
                try
                {
                    return ConversionUtils.convertToDouble(value);
                } catch (IllegalArgumentException e)
                {
                    LOG.warn("Can't convert String value " + value + " to Number in getNumber().");
                    throw new RuntimeValueException("Can't convert string '" + value + "' to Number", e);
                }
            }
        } else if (value != null)
        {
            throw new RuntimeValueException("Value '" + value + "' of type " + value.getClass().getName() +
                                            " could not be converted to be a Number.");
        }
        return null;
    }


    /**
     * Only a runtime value carries a unit. A plain stored value is an error, and a missing value
     * gives null.
     */
    @Nullable
    public static DataObject getUnit(@NotNull final ComponentContext componentContext,
                                     @NotNull final ConfigDataObject cdo,
                                     @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            RuntimeValue rtv = (RuntimeValue) value;
            DataPoint dp = rtv.getDataPoint(componentContext);
            if (dp.getException() != null)
            {
                throw dp.getException();
            }
            return dp.getResultsUnit(componentContext);
        } else if (value != null)
        {
            throw new RuntimeValueException("Could not obtain unit from " + value.getClass().getName());
        }
        return null;
    }


    /**
     * Get property value as int, handling null value.
     *
     * @param componentContext the running context
     * @param cdo the object containing the property
     * @param property       the property name
     * @return property value as primitive
     */
    public static int getInt(@NotNull final ComponentContext componentContext,
                             @NotNull final ConfigDataObject cdo,
                             @NotNull final String property)
    throws RuntimeValueException
    {
        final Number value = getNumber(componentContext, cdo, property);
        // A missing value reads as 0, so an unset property and a stored zero look the same to
        // callers.
        return value == null ? 0 : value.intValue();
    }


    /**
     * Get property value as double, handling null value.
     *
     * @param componentContext the running context
     * @param cdo the object containing the property
     * @param property       the property name
     * @return property value as primitive
     */
    public static double getDouble(@NotNull final ComponentContext componentContext,
                                   @NotNull final ConfigDataObject cdo,
                                   @NotNull final String property)
    throws RuntimeValueException
    {
        final Number value = getNumber(componentContext, cdo, property);
        // As in getInt, a missing value reads as 0.0.
        return value == null ? 0 : value.doubleValue();
    }


    /**
     * Get property value as boolean.
     *
     * @param componentContext the running context
     * @param cdo the object containing the property
     * @param property       the property name
     * @return property value as primitive
     */
    public static boolean getBoolean(@NotNull final ComponentContext componentContext,
                                     @NotNull final ConfigDataObject cdo,
                                     @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            RuntimeValue rtv = (RuntimeValue) value;
            value = rtv.getValue(componentContext);
        }

        // Conversion failures are rewrapped so callers deal with a single checked exception type.
        try
        {
            return ConversionUtils.convertToBoolean(value);
        } catch (IllegalArgumentException e)
        {
            throw new RuntimeValueException("Value '" + value + "' of type " + value.getClass().getName() +
                                            " could not be converted to be a boolean", e);
        }
    }


    /**
     * Get property value as Color.  If the property is a RuntimeValue the color is get from the DataPoint.
     *
     * @param cdo           the object containing the property
     * @param property         the property name
     * @return the Color from the property
     */
    @Nullable
    public static Color getColor(@NotNull final ComponentContext componentContext,
                                 @NotNull final ConfigDataObject cdo,
                                 @NotNull final String property)
    throws RuntimeValueException
    {
        // With no time range, a runtime value's data point is taken without a range.
        return getColor(componentContext, cdo, property, null);
    }


    /**
     * Get property value as Color.  If the property is a RuntimeValue the color is get from the DataPoint.
     *
     * @param cdo   the object containing the property
     * @param property the property name
     * @param timeRange the timeRange to get the color for
     * @return the Color from the property
     */
    @Nullable
    public static Color getColor(@NotNull final ComponentContext componentContext,
                                 @NotNull final ConfigDataObject cdo,
                                 @NotNull final String property,
                                 @Nullable final TimeRange timeRange)
    throws RuntimeValueException
    {
        // This works for plain and runtime values alike, since getDataPoint wraps plain values in
        // a SimpleDataPoint with a renderer.
        final DataPoint dp = getDataPoint(componentContext, cdo, property, timeRange);
        if (dp.getException() != null)
        {
            throw dp.getException();
        }

        return getColor(componentContext, dp);
    }


    /**
     * Get property value as Color.  If the property is a RuntimeValue the color is get from the DataPoint.
     *
     * @param cdo   the object containing the property
     * @param property the property name
     * @return the Color from the property
     */
    @Nullable
    public static Color getBackgroundColor(@NotNull final ComponentContext componentContext,
                                           @NotNull final ConfigDataObject cdo,
                                           @NotNull final String property )
    throws RuntimeValueException
    {
        // Background colors are always resolved without a time range.
        final DataPoint dp = getDataPoint(componentContext, cdo, property);
        if (dp.getException() != null)
        {
            throw dp.getException();
        }
        return getBackgroundColor(componentContext, dp);
    }


    /**
     * Get the foreground color for a particular configuration.
     *
     * @param componentContext the running context
     * @param dp             the datapoint holding the data
     * @return the <code>java.awt.Color</code> from the property
     * @throws RuntimeValueException if there is an error occurred resolving the configuration's color
     */
    @Nullable
    public static Color getColor(@NotNull final ComponentContext componentContext,
                                 @NotNull final DataPoint dp)
    throws RuntimeValueException
    {
        Object value;

        // A ColorAccessor renderer maps the value to a foreground color. Without one, the raw
        // value itself must convert to a color.
        final DataRenderer renderer = dp.getRenderer(componentContext);
        if (renderer instanceof ColorAccessor)
        {
            ColorAccessor colorAccessor = (ColorAccessor) renderer;
            value = colorAccessor.getForegroundColor(componentContext, dp.getValue(componentContext));
        } else
        {
            value = dp.getValue(componentContext);
        }

        Color color;

        try
        {
            // The conversion message is kept, so the caller sees why the value is not a color.
            color = ColorUtils.toColor(value);
        } catch (IllegalArgumentException e)
        {
            throw new RuntimeValueException(e.getMessage(), e);
        }
        return color;
    }


    /**
     * Get the background color for a particular configuration.
     *
     * @param componentContext the running context
     * @param dp             the datapoint holding the data
     * @return the background color for the configuration
     * @throws RuntimeValueException if there is an error occurred resolving the configuration's color
     */
    @Nullable
    public static Color getBackgroundColor(@NotNull final ComponentContext componentContext,
                                           @NotNull final DataPoint dp)
    throws RuntimeValueException
    {
        Object value;

        final DataRenderer renderer = dp.getRenderer(componentContext);
        // Same rule as the foreground color, but the ColorAccessor supplies the background color
        // instead.
        if (renderer instanceof ColorAccessor)
        {
            ColorAccessor colorAccessor = (ColorAccessor) renderer;
            value = colorAccessor.getBackgroundColor(componentContext, dp.getValue(componentContext));
        } else
        {
            value = dp.getValue(componentContext);
        }

        Color color;

        try
        {
            color = ColorUtils.toColor(value);
        } catch (IllegalArgumentException e)
        {
            throw new RuntimeValueException(e.getMessage(), e);
        }
        return color;
    }


    /**
     * Gets the URL for a configuration's image.
     *
     * @param componentContext the running context
     * @param cdo            the object containing the property
     * @param property          the property name
     * @return the url of a configuration's image
     * @throws RuntimeValueException if there is an error occurred resolving the configuration's image url
     */
    @Nullable
    public static String getImageUrl(@NotNull final ComponentContext componentContext,
                                     @NotNull final ConfigDataObject cdo,
                                     @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = cdo.get(property);

        if (value instanceof RuntimeValue)
        {
            final RuntimeValue rtv = (RuntimeValue) value;
            final DataPoint dp = rtv.getDataPoint(componentContext);
            final DataRenderer renderer = dp.getRenderer(componentContext);
            // An ImageAccessor may give no URL for a value. The raw value is then used, and it
            // must be an ImageReference, a String or null.
            if (renderer instanceof ImageAccessor)
            {
                ImageAccessor imgAccessor = (ImageAccessor) renderer;
                value = imgAccessor.getImageUrl(componentContext, dp.getValue(componentContext));
                if (value == null)
                {
                    value = dp.getValue(componentContext);
                }
            } else
            {
                value = dp.getValue(componentContext);
            }
        }

        final String imgUrl;
        // Only ImageReference, String or null are accepted. A null value passes through as a null
        // URL.
        if (value instanceof ImageReference)
        {
            final ImageReference imageRef = (ImageReference) value;
            imgUrl = imageRef.getImageString();
        } else if( value instanceof String || value == null ) {
            imgUrl = (String) value;
        } else 
        {
            throw new RuntimeValueException("Value '" + value + "' of type " + value.getClass().getName() +
                                            " could not be converted to be a String.");

        }
        return imgUrl;
    }


    /**
     * A size exists only for a runtime value whose renderer is an ImageAccessor. Every other case
     * returns null, with no conversion attempted.
     */
    @Nullable
    public static Size getImageSize(@NotNull final ComponentContext componentContext,
                                    @NotNull final ConfigDataObject cdo,
                                    @NotNull final String property )
    throws RuntimeValueException
    {
        Object value = cdo.get(property);
        
        if( value instanceof RuntimeValue )
        {
            final RuntimeValue rtv = (RuntimeValue) value;
            final DataPoint dp = rtv.getDataPoint( componentContext);
            final DataRenderer renderer = dp.getRenderer( componentContext);
            if( renderer instanceof ImageAccessor )
            {
                final ImageAccessor imageAccessor = (ImageAccessor) renderer;
                return imageAccessor.getImageSize( componentContext, dp.getValue( componentContext));
            } 
        } 
        return null;
    }


    /**
     * Returns null rather than throwing when the resolved value is not a DataObject.
     */
    @Nullable
    public static DataObject getDataObject(@NotNull final ComponentContext componentContext,
                                           @NotNull final ConfigDataObject cdo,
                                           @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            RuntimeValue rtv = (RuntimeValue) value;
            value = rtv.getValue(componentContext);
        }
        if (value instanceof DataObject)
        {
            return (DataObject) value;
        }
        return null;
    }


    /**
     * An enum value may be a ConfigDataObject read through its "value" property, or a DataObject
     * read through DataSourceTypeUtils. The ConfigDataObject case is tested first.
     */
    @Nullable
    public static String getEnumValue(@NotNull final ComponentContext componentContext,
                                      @NotNull final ConfigDataObject cdo,
                                      @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            RuntimeValue rtv = (RuntimeValue) value;
            value = rtv.getValue(componentContext);
        }
        if( value instanceof ConfigDataObject ) 
        {
            return ((ConfigDataObject)value).getString( "value" );
        }
        if( value instanceof DataObject ) 
        {
            return DataSourceTypeUtils.getEnumValue( (DataObject) value);
        }
        return null;
    }


    /**
     * Resolves a runtime value but does no type conversion.
     */
    @Nullable
    public static Object get(@NotNull final ComponentContext componentContext,
                             @NotNull final ConfigDataObject config,
                             @NotNull final String property)
    throws RuntimeValueException
    {
        Object value = config.get( property );
        if( value instanceof RuntimeValue )
        {
            value = ((RuntimeValue)value).getValue( componentContext);
        }
        return value;
    }


    /**
     * Get the DataPoint for a property.  If the property does not have a DataPoint, as if it were a runtime value,
     * this method creates a SimpleDataPoint wrapping the value, including the renderer.
     *
     * @param componentContext the running context
     * @param cdo            the config data object holding the property
     * @param property          the property name
     * @return the DataPoint for the property
     */
    @NotNull
    public static DataPoint getDataPoint(@NotNull final ComponentContext componentContext,
                                         @NotNull final ConfigDataObject cdo,
                                         @NotNull final String property)
    {
        return getDataPoint(componentContext, cdo, property, null);
    }


    /**
     * Get the DataPoint for a property.  If the property does not have a DataPoint, as if it were a runtime value,
     * this method creates a SimpleDataPoint wrapping the value, including the renderer.
     *
     * @param componentContext the running context
     * @param cdo            the config data object holding the property
     * @param property          the property name
     * @param timeRange      the time range for a runtime value, or null
     * @return the DataPoint for the property
     */
    @NotNull
    public static DataPoint getDataPoint(@NotNull final ComponentContext componentContext,
                                         @NotNull final ConfigDataObject cdo,
                                         @NotNull final String property,
                                         @Nullable final TimeRange timeRange)
    {
        Object value = cdo.get(property);
        if (value instanceof RuntimeValue)
        {
            // A non-null range selects the ranged data point. Otherwise the runtime value's own
            // default applies.
            if (timeRange != null)
            {
                return ((RuntimeValue) value).getDataPoint(componentContext, timeRange);
            } else
            {
                return ((RuntimeValue) value).getDataPoint(componentContext);
            }
        } else
        {
            DataRenderer renderer = null;

            // A list gets no renderer. For any other value, the renderer is chosen from the
            // property's declared value type, so the property must be declared on the object's
            // type.
            if (!(value instanceof List))
            {
                ConfigType configType = cdo.getType().getProperty(property).getValueType();
                renderer = RendererManager.getRenderer(value, componentContext, configType);
            }
            return new SimpleDataPoint(value, renderer);
        }
    }


    /**
     * Returns null for anything but a TimeRange, with no conversion.
     */
    @Nullable
    public static TimeRange getTimeRange(@NotNull final ComponentContext componentContext,
                                         @NotNull final ConfigDataObject cdo,
                                         @NotNull final String property )
    throws RuntimeValueException
    {
        Object value = cdo.get( property );
        if( value instanceof RuntimeValue )
        {
            value = ((RuntimeValue)value).getValue(componentContext);
        } 
        if( value instanceof TimeRange )
        {
            return (TimeRange) value;
        } else
        {
            return null;
        }
    }


    /**
     * Returns null for anything but a File, with no conversion.
     */
    @Nullable
    public static File getFile(@NotNull final ComponentContext componentContext,
                               @NotNull final ConfigDataObject cdo,
                               @NotNull final String property )
    throws RuntimeValueException
    {
        Object value = cdo.get( property );
        if( value instanceof RuntimeValue )
        {
            value = ((RuntimeValue)value).getValue(componentContext);
        }
        if( value instanceof File )
        {
            return (File)value;
        } else
        {
            return null;
        }
    }

}
