package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCChart;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.util.JCNumberUtil;

/**
 * Applies the pie start angle to the pie format cached by updateStart.
 */
public class PieOptionsUpdate extends BaseUpdateHandler {

    /**
     * Property name for start angle option.
     */
    public static final String START_ANGLE_PROPERTY_NAME = "startAngle";
    
    /*--------------------------------------------------------------
    | Variables
    --------------------------------------------------------------*/
    /**
     * Pie chart format.  Cached in updateStart.
     */
    protected JCPieChartFormat pieFormat;
    
    /*--------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------*/
    public PieOptionsUpdate() {
    }
    
    /*--------------------------------------------------------------
    | Public Methods
    --------------------------------------------------------------*/
    /**
     * Called when the property update handling is starting.
     * 
     * @param rootTarget		The root target of the update.
     * @param target			The target of this handler's update.
     * @param dataProperty		The Data Property for the target object.
     * @param dataObject		The Data Object being updated.
     * @param parentDataObject	The parent Data Object.
     */
    public void updateStart(Object           rootTarget,
            Object           target,
            ConfigProperty dataProperty,
            ConfigDataObject dataObject,
            ConfigDataObject parentDataObject)
    {
        ChartDataView dataView = ((JCChart)rootTarget).getDataView(0);
        pieFormat = (JCPieChartFormat)(Object)dataView.getChartFormat(ChartDataView.PIE);
    }

    /*--------------------------------------------------------------
    | Public Methods : Implement BaseUpdateHandler
    --------------------------------------------------------------*/
    /* (non-Javadoc)
     * @see Updateable#updateProperty(ComponentContext, Object, Object, ConfigDataObject, ConfigProperty)
     */
    public void updateProperty(ComponentContext componentContext,
            Object                   rootTarget,
            Object                   target,
            ConfigDataObject         dataObject,
            ConfigProperty         property)
    {
        // If updateStart found no pie format, every property is ignored.
        if (pieFormat == null) {
            return;
        }
        
        String propertyName = property.getName();
        
        if (propertyName.equals(START_ANGLE_PROPERTY_NAME)) {
            // Double.MAX_VALUE marks "no angle". A default that is not a Number leaves the current
            // angle unchanged, and so does a stored value equal to Double.MAX_VALUE.
            double startAngle = Double.MAX_VALUE;
            if (dataObject == null) {
                Object propVal = property.getDefault();
                if (propVal instanceof Number) {
                    startAngle = ((Number)propVal).doubleValue();
                }
            } else {
                startAngle = dataObject.getDouble(property.getName());
            }
            
            if (startAngle != Double.MAX_VALUE) {
                // The angle is passed through JCNumberUtil.clamp with bounds 0 and 360 before it
                // is applied.
                startAngle = JCNumberUtil.clamp(startAngle, 0.0, 360.0);
                pieFormat.setStartAngle(startAngle);
            }
        }
    }
    
}
