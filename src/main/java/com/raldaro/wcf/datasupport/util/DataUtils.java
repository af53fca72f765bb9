/*
 * Chooses a display label for a data object in a given locale and time range, optionally using the
 * property that holds it. getLabel is the only entry point, and the class keeps no state apart
 * from a shared logger.
 */
package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataUtils
{
    private static final Log LOG = LogFactory.getLog(DataUtils.class);

    private DataUtils()
    {
        // Defeat instantiation
    }

    @NotNull
    public static String getLabel( @Nullable Property
                                           containmentProperty, @NotNull DataObject dataObject,
                                   @NotNull SpecificTimeRange timeRange, @NotNull Locale locale )
    {
        String returnValue;
        // With a holding property, a many-valued one yields the object's own label and a
        // single-valued one yields the property's name. Neither of these branches falls back to
        // the type name.
        if ( containmentProperty != null )
        {
            if (containmentProperty.isMany()) {
                returnValue = dataObject.getLabel( locale, timeRange );
            } else {
                returnValue = containmentProperty.getName( locale );
            }
        }
        else
        {
            returnValue = dataObject.getLabel( locale, timeRange );
            if ( null == returnValue )
            {
                returnValue = dataObject.getType().getName(locale);
            }
        }
        // A label that is still missing is only logged, and the null is then returned.
        if ( null == returnValue )
        {
            LOG.error( "Could not find label for specified dataObject" );
        }
        return returnValue;
    }
}
