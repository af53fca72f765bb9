/*
 * Turns runtime data into map markers using per-type marker styles from the view configuration.
 * refreshConfig runs at construction and on each configuration reload; it caches the root
 * configuration and indexes every configured style by its data type. At render time
 * getMarkerStyles evaluates the "markers" runtime value to a list of data objects and finds each
 * object's style by walking up its type hierarchy. It then evaluates that style's location and
 * icon with the object placed in the render context, building one GoogleMapMarker per object that
 * resolves to a location. Objects with no matching style, no location value or a failed evaluation
 * are left out rather than stopping the render.
 */
package com.raldaro.wcf.components.googlemap;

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

public class GoogleMapComponent extends AtomicViewComponent {
    public static final String GOOGLE_MAP_PROPERTY_NAME = "GoogleMapComponent";
    public static final String ID = "wcf.google-map";

    
    protected static final String ADDRESS_GEOLOCATION = "AddressGeolocation";
	protected static final String GPS_GEOLOCATION = "GPSGeolocation";
	protected static final String NAMED_GEOLOCATION = "NamedGeolocation";

	protected static final String ROOT_DATA_PROPERTY_NAME = "markers";
    protected static final String MARKER_STYLES_TYPE_NAME = "markerStyles";
    protected static final String MARKER_STYLE_TYPE_NAME = "markerStyle";
    protected static final String TYPE_PROPERTY_NAME = "type";
    protected static final String ICON_PROPERTY_NAME = "icon";
    protected static final String LOCATION_PROPERTY_NAME = "geolocation";
    protected static final String SIZE_PROPERTY_NAME = "size";
    protected static final String DYNAMIC_CONTEXT_KEY = "currentMarker";

    private static final Log LOG = LogFactory.getLog(GoogleMapComponent.class);

    /**
     * Configuration cached by refreshConfig; getMarkerStyles reads the markers runtime value and
     * the icon size from it.
     */
    private ConfigDataObject rootCDO;
    /**
     * Style configuration keyed by exact data type and rebuilt by refreshConfig; getStyle looks up
     * a type and then its super types here.
     */
    private Map<Type, ConfigDataObject> displayTypeMap = new HashMap <Type, ConfigDataObject>();

    public GoogleMapComponent(BaseViewComponent.Builder builder) {
        super(builder);
        refreshConfig();
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        // The map is rebuilt from the current configuration, so only styles configured now
        // apply.
        refreshConfig();
    }

    /**
     * Returns an empty list, not null, when the markers value fails to evaluate or yields null or
     * an empty list. Markers keep the order of the data list, minus skipped entries.
     */
    protected List<GoogleMapMarker> getMarkerStyles(RenderContext renderContext){
        List<GoogleMapMarker> markers = new ArrayList<GoogleMapMarker>();

        // getting the RV for the dynamic markers data
        RuntimeValue rootRV = (RuntimeValue)rootCDO.get(ROOT_DATA_PROPERTY_NAME);

        // run the RV and get the data
        List<?> dataList = null;
        try{
            assert rootRV != null:"run time can not be null.";
            dataList  = (List<?>) rootRV.getValue(renderContext);
        }catch(RuntimeValueException e){
            LOG.error("could not get run time data", e);
        }
        if(dataList == null || dataList.isEmpty()){
            return markers;
        }

        // Read once and shared by every marker's icon lookup.
        IconSize size = rootCDO.getEnumValue(SIZE_PROPERTY_NAME, IconSize.class);
        // run through each marker and get the runtime data
        for(Object data: dataList){
            // Each element is cast to DataObject; an object whose type and all its super types
            // lack a style is skipped.
            ConfigDataObject cdo = getStyle(((DataObject)data).getType());
            if(cdo == null) {
                continue;
            }

            // get the address and url
            RuntimeValue locationRV = (RuntimeValue)cdo.get(LOCATION_PROPERTY_NAME);
            // add current data object into context for each RV that need it
            renderContext.getContext().put(DYNAMIC_CONTEXT_KEY, data);
            // The object stored under "currentMarker" just above is replaced on each iteration, so
            // the location and icon values always see the object being processed.
            try{
                if(locationRV != null){
                    DataObject result = (DataObject)locationRV.getValue(renderContext);
                    // A location value that evaluates to null skips this object, as does a style
                    // with no location value at all (locationRV null).
                    if(result == null) {
                        continue;
                    }
                    String locationType = result.getType().getName();
                    GoogleMapMarker.GeoLocation location;
                    // Location fields are read for the render's current time range.
                    SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
                    // The branch is chosen by the exact type name of the location object, not its
                    // super types; any name other than the address or named ones is read as
                    // latitude and longitude.
                    if(locationType.equals(ADDRESS_GEOLOCATION)){
                        double number = ConversionUtils.convertToDouble(result.get("number", timeRange));
                        String street = ConversionUtils.convertToString(result.get("street", timeRange));
                        String city = ConversionUtils.convertToString(result.get("city", timeRange));
                        String state = ConversionUtils.convertToString(result.get("state", timeRange));
                        String country = ConversionUtils.convertToString(result.get("country", timeRange));
                        location = GoogleMapMarker.createLocation(number, street, city, state, country);

                    } else if (locationType.equals(NAMED_GEOLOCATION)) {
                        String name = ConversionUtils.convertToString(result.get("name", timeRange));
                        location = GoogleMapMarker.createLocation(name);
                    } else { // for both gps coordinate type or unknown type, we will use coordinates
                        double latitude = ConversionUtils.convertToDouble(result.get("latitude", timeRange));
                        double longitude = ConversionUtils.convertToDouble(result.get("longitude", timeRange));
                        location = GoogleMapMarker.createLocation(latitude, longitude);
                    }

                    DataPoint dp = PropertyAccessor.getDataPoint(renderContext, cdo, ICON_PROPERTY_NAME);
                    IconUtils.ImageDetails details = IconUtils.getImageDetails(dp, renderContext, size);
                    // url stays null when the icon has no image details, and
                    // GoogleMapMarker.getUrl then supplies the default icon.
                    String url = null;
                    if(details != null){
                        url = details.getImageReference().getImageString();
                        url = CustomURLHandler.checkAndProcessIfNeeded(renderContext, url);
                    }
                    LOG.debug("create marker at: " + location.getAddress());
                    markers.add(new GoogleMapMarker(location, url));
                }
            }catch(RuntimeValueException e){
                // A RuntimeValueException anywhere in this block logs the object's unique id and
                // skips it; later objects are still processed.
                LOG.error("could not get the location for data:" + ((DataObject)data).getUniqueId());
            }
        }
        return markers;
    }
    
    /**
     * Returns the style of the nearest type in the chain, checking the type itself first and then
     * each super type upward, or null when none is configured. For example, if only parent type P
     * has a style, an object of type C whose super type is P gets P's style; a style configured
     * for C itself would take precedence.
     */
    private ConfigDataObject getStyle(Type type) {
    	// first, do we have the type itself in the map?
    	if(displayTypeMap.containsKey(type)){
    		return displayTypeMap.get(type);
    	}
    	// now get the super type, see if the super types could be in the map.
    	Type aType = type.getSuperType();
    	while(aType != null){
    		if(displayTypeMap.containsKey(aType)){
    			return displayTypeMap.get(aType);
    		} else {
    			aType = aType.getSuperType();
    		}
    	}
    	return null;
    }

    /**
     * Must run before getMarkerStyles, which dereferences rootCDO. Styles are put in list order,
     * so when two styles name the same type the later one wins. Clearing first drops styles that
     * were removed from the configuration.
     */
    private void refreshConfig() {
        // store the configuration object to have easy access to the values
        rootCDO = getConfiguration();
        List<ConfigDataObject> markerStyles = rootCDO.getList(MARKER_STYLES_TYPE_NAME);
        // create the map
        displayTypeMap.clear();
        for(ConfigDataObject cdo: markerStyles) {
            Type type = (Type)cdo.get(TYPE_PROPERTY_NAME);
            displayTypeMap.put(type, cdo);
        }
    }
}
