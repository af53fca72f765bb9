package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCChart;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;

/**
 * Bar or pie chart general options.
 * 
 * This is where we store whether or not either a bar or pie chart is being used.
 * 
 */
public class GeneralUpdate extends BaseUpdateHandler {

    /**
     * Property name for chart type property.
     */
    public static final String CHART_TYPE_PROPERTY_NAME = "chartType";
    
    /**
     * Property name for sort order property.
     */
    public static final String SORT_ORDER_PROPERTY_NAME = "sortOrder";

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
    /**
     * Constructor for this general update.
     */
    public GeneralUpdate() {
        // The two customizer properties are excluded here. GeneralPreRenderUpdate declares them as
        // supported and applies them.
        super(true, false, true);
        
        addUnsupportedProperty(GeneralPreRenderUpdate.SHOW_CUSTOMIZER_PROPERTY_NAME);
        addUnsupportedProperty(GeneralPreRenderUpdate.SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME);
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
        // Caches the pie format of the first data view for the sortOrder branch. The cast goes
        // through Object so it compiles whatever getChartFormat declares. A wrong runtime type
        // still throws ClassCastException.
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
        BarOrPieChart bopChart = (BarOrPieChart)rootTarget;
        String propertyName = property.getName();

        // The data view's numeric type and the chart's type string are always set together, so
        // they agree. "bar" maps to 9, "stacking-bar" to 10 and "pie" to 11. An unrecognised value
        // changes neither.
        if (propertyName.equals(CHART_TYPE_PROPERTY_NAME)) {
            ChartDataView dv = bopChart.getDataView(0);
            String chartTypeEnum;
                
            if (dataObject == null) {
                chartTypeEnum = getDefaultEnum(property);
            } else {
                chartTypeEnum = getEnum(dataObject, property);
            }
            
            if ("bar".equals(chartTypeEnum)) {
                dv.setChartType(ChartDataView.BAR);
                bopChart.setChartType("bar");
            } else if ("pie".equals(chartTypeEnum)) {
                dv.setChartType(ChartDataView.PIE);
                bopChart.setChartType("pie");
            } else if ("stacking-bar".equals(chartTypeEnum)) {
                dv.setChartType(ChartDataView.STACKING_BAR);
                bopChart.setChartType("stacking-bar");
            }
        } else if (propertyName.equals(SORT_ORDER_PROPERTY_NAME) && pieFormat != null) {
            String sortOrderEnum;
            
            if (dataObject == null) {
                sortOrderEnum = getDefaultEnum(property);
            } else {
                sortOrderEnum = getEnum(dataObject, property);
            }
            
            // "data-order" maps to 0, "ascending" to 1 and "descending" to 2. Any other value
            // leaves the sort order as it was.
            if ("data-order".equals(sortOrderEnum)) {
                pieFormat.setSortOrder(0);
            } else if ("ascending".equals(sortOrderEnum)) {
                pieFormat.setSortOrder(1);
            } else if ("descending".equals(sortOrderEnum)) {
                pieFormat.setSortOrder(2);
            }
        }
    }

}
