/*
 * Builds the marker list for the map from the view's configuration. refreshConfig reads the root
 * configuration and indexes its marker styles by data type, and it runs at construction and on
 * every reload. getMarkerStyles evaluates the configured "markers" runtime value into a list of
 * data objects. It gives each one the style of its type, or of its nearest configured supertype.
 * It evaluates that style's geolocation and icon with the current object placed in the render
 * context, and turns the result into a BingMapMarker. Objects that have no style, no location, or
 * an unrecognised location type are left out.
 */
package com.raldaro.wcf.components.bingmap;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BingMapComponent extends AtomicViewComponent {
    public static final String ID = "wcf.bing-map";

    protected static final String ADDRESS_GEOLOCATION = "AddressGeolocation";
    protected static final String GPS_GEOLOCATION = "GPSGeolocation";
    protected static final String NAMED_GEOLOCATION = "NamedGeolocation";

    protected static final String ROOT_DATA_PROPERTY_NAME = "markers";
    protected static final String MARKER_STYLES_TYPE_NAME = "markerStyles";

    protected static final String TYPE_PROPERTY_NAME = "type";
    protected static final String ICON_PROPERTY_NAME = "icon";
    protected static final String LOCATION_PROPERTY_NAME = "geolocation";
    protected static final String SIZE_PROPERTY_NAME = "size";
    protected static final String DYNAMIC_CONTEXT_KEY = "currentMarker";

    private static final Log LOG = LogFactory.getLog(BingMapComponent.class);

    private ConfigDataObject rootCDO;
    /**
     * Maps a data type to its marker style, rebuilt by refreshConfig; getStyle also falls back to
     * supertypes when it looks up a type here.
     */
    private Map <Type, ConfigDataObject> displayTypeMap = new HashMap <Type, ConfigDataObject>();

    public BingMapComponent(BaseViewComponent.Builder builder) {
        super(builder);
        refreshConfig();
    }

    @Override protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        refreshConfig();
    }

    protected List <BingMapMarker> getMarkerStyles(RenderContext renderContext) {
        List <BingMapMarker> markers = new ArrayList <BingMapMarker>();
        // The root "markers" property is expected to be a runtime value that evaluates to a List
        // of DataObject; each element is cast on that assumption.
        RuntimeValue rootRV = (RuntimeValue) rootCDO.get(ROOT_DATA_PROPERTY_NAME);
        List <?> dataList = null;
        // try and get the dataList
        try {
            assert rootRV != null : "run time can not be null.";
            dataList = (List <?>) rootRV.getValue(renderContext);
        } catch (RuntimeValueException e) {
            // A failed evaluation is only logged, so dataList stays null and the method returns an
            // empty list below.
            LOG.error("could not get run time data", e);
        }

        // dataList is null or empty lets get out of here
        if (dataList == null || dataList.isEmpty()) {
            return markers;
        }

        // get our size property.
        IconSize size = rootCDO.getEnumValue(SIZE_PROPERTY_NAME, IconSize.class);
        // in theory all style will get same size. this is OK.

        for (Object data : dataList) {
            ConfigDataObject cdo = getStyle(((DataObject) data).getType());

            // we couldn't find a style, lets ignore this.
            if (cdo == null) {
                continue;
            }

            RuntimeValue locationRV = (RuntimeValue) cdo.get(LOCATION_PROPERTY_NAME);

            // The current data object is published under "currentMarker" before the style's
            // expressions are evaluated, so geolocation and icon values can refer to the marker
            // being built.
            renderContext.getContext().put(DYNAMIC_CONTEXT_KEY, data);
            try {
                if (locationRV == null) {
                    continue;
                }
                DataObject result = (DataObject) locationRV.getValue(renderContext);
                BingMapMarker.GeoLocation location = null;
                if (result == null) {
                    continue;
                }
                // The location's type name picks how its fields are read: address, named place, or
                // GPS coordinates. Any other type leaves location null, and no marker is added for
                // that object.
                String locationType = result.getType().getName();

                // Location fields are read for the time range of the current render.
                SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);

                if (locationType.equals(ADDRESS_GEOLOCATION)) {
                    double number = ConversionUtils.convertToDouble(result.get("number", timeRange));
                    String street = ConversionUtils.convertToString(result.get("street", timeRange));
                    String city = ConversionUtils.convertToString(result.get("city", timeRange));
                    String state = ConversionUtils.convertToString(result.get("stateProvinceTerritory", timeRange));
                    String country = ConversionUtils.convertToString(result.get("country", timeRange));
                    location = BingMapMarker.createLocation(number, street, city, state, country);
                } else if (locationType.equals(NAMED_GEOLOCATION)) {
                    String name = ConversionUtils.convertToString(result.get("name", timeRange));
                    location = BingMapMarker.createLocation(name);
                } else if (locationType.equals(GPS_GEOLOCATION)) {
                    double latitude = ConversionUtils.convertToDouble(result.get("latitude", timeRange));
                    double longitude = ConversionUtils.convertToDouble(result.get("longitude", timeRange));
                    location = BingMapMarker.createLocation(latitude, longitude);
                }

                if (location != null) {
                    DataPoint dp = PropertyAccessor.getDataPoint(renderContext, cdo, ICON_PROPERTY_NAME);
                    IconUtils.ImageDetails details = IconUtils.getImageDetails(dp, renderContext, size);
                    String url = null;
                    // If the icon cannot be resolved, the marker is still added, with a null url
                    // and a size of 0 by 0.
                    int width = 0;
                    int height = 0;
                    if (details != null) {
                        url = details.getImageReference().getImageString();
                        url = CustomURLHandler.checkAndProcessIfNeeded(renderContext, url);
                        width = details.getWidth();
                        height = details.getHeight();
                    }
                    LOG.debug("create marker at: " + location.getAddress());
                    markers.add(new BingMapMarker(location, (DataObject) data, url, width, height));
                }

            } catch (RuntimeValueException e) {
                // An evaluation failure drops only this data object; the loop carries on with the
                // rest.
                LOG.error("could not get the location for data:" + ((DataObject) data).getUniqueId());
            }

        }

        return markers;
    }

    /**
     * Looks for an exact type match first, then walks up the supertypes, so the nearest configured
     * ancestor wins. For example, if C extends B extends A and styles exist for A and B, a C
     * object gets B's style. It returns null when no type in the chain has a style.
     */
    private ConfigDataObject getStyle(Type type) {
        if (displayTypeMap.containsKey(type)) {
            return displayTypeMap.get(type);
        }

        // need to walk up the tree
        Type aType = type.getSuperType();
        while (aType != null) {
            if (displayTypeMap.containsKey(aType)) {
                return displayTypeMap.get(aType);
            }
            aType = aType.getSuperType();
        }
        return null;
    }

    private void refreshConfig() {
        rootCDO = getConfiguration();
        // Cleared before refilling so styles removed from the configuration do not survive a
        // reload.
        displayTypeMap.clear();
        List <ConfigDataObject> markerStyles = rootCDO.getList(MARKER_STYLES_TYPE_NAME);
        for (ConfigDataObject cdo : markerStyles) {
            Type type = (Type) cdo.get(TYPE_PROPERTY_NAME);
            // If two styles name the same type, the later one in the list replaces the earlier
            // one.
            displayTypeMap.put(type, cdo);
        }
    }

}
