/*
 * Reads one configured data value from a data object in a single pass of update and keeps its
 * parts in fields for the getters. The parts are the raw runtime-value source, the evaluated id
 * and labels, a nested timeplot y-axis handler and a filtered list of y markers. A field is
 * assigned only when its property is set, so an unset property leaves the field as it was, which
 * is null on a new instance. update returns the handler itself, or null when there is no data
 * object.
 */
package com.raldaro.wcf.components.chart.properties.clusterbar;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.timeplot.YAxisUpdate;
import com.raldaro.wcf.components.chart.properties.timeplot.YMarkerUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.jclass.chart.JCMarker;

import java.util.ArrayList;
import java.util.List;

/** Responsible for building a single data value. */
public class DataValueUpdate extends BaseUpdateHandler
{
    public static final String VALUE_PROPERTY_NAME = "value";
    public static final String ID_PROPERTY_NAME = "id";
    public static final String VALUE_LABEL_PROPERTY_NAME = "valueLabel";
    public static final String UNIT_LABEL_PROPERTY_NAME = "unitLabel";
    public static final String OVERRIDE_LABEL_PROPERTY_NAME = "overrideLabel";
    public static final String YAXIS_PROPERTY_NAME = "yAxis";
    public static final String YMARKER_PROPERTY_NAME = "yMarkers";


    /**
     * Kept as the unevaluated RuntimeValue, whereas the id and labels are evaluated to Strings
     * during update.
     */
    protected RuntimeValue valueSource;
    protected String valueId;
    protected String valueLabel;
    protected String unitLabel;
    protected String overrideLabel;

    protected DataRenderer renderer;

    protected YAxisUpdate yaxisUpdate;
    /**
     * Holds only markers whose value is not NaN; it stays null until an update sees the yMarkers
     * property set.
     */
    protected List<JCMarker> ymarkers;


    public DataValueUpdate()
    {
    }

    @Override
    public Object update(ComponentContext componentContext,
                         Object rootTarget,
                         Object target,
                         ConfigType dataType,
                         ConfigProperty dataProperty,
                         ConfigDataObject dataObject,
                         ConfigDataObject parentDataObject)
    {
        if (dataObject == null)
        {
            // With no data object nothing is read and every field keeps its previous value.
            return null;
        }

        if (dataObject.isSet(VALUE_PROPERTY_NAME))
        {
            // The stored object must be a RuntimeValue, or the cast throws.
            valueSource = (RuntimeValue) dataObject.get(VALUE_PROPERTY_NAME);
        }

        if (dataObject.isSet(ID_PROPERTY_NAME))
        {
            // Evaluated with the inherited timeRange field, as are the three labels below.
            this.valueId = evaluateRV(componentContext, rootTarget, dataObject, dataType, ID_PROPERTY_NAME, timeRange, String.class);
        }

        if (dataObject.isSet(VALUE_LABEL_PROPERTY_NAME))
        {
            this.valueLabel = evaluateRV(componentContext, rootTarget, dataObject, dataType, VALUE_LABEL_PROPERTY_NAME, timeRange, String.class);
        }

        if (dataObject.isSet(UNIT_LABEL_PROPERTY_NAME))
        {
            this.unitLabel = evaluateRV(componentContext, rootTarget, dataObject, dataType, UNIT_LABEL_PROPERTY_NAME, timeRange, String.class);
        }

        if (dataObject.isSet(OVERRIDE_LABEL_PROPERTY_NAME))
        {
            this.overrideLabel = evaluateRV(componentContext, rootTarget, dataObject, dataType, OVERRIDE_LABEL_PROPERTY_NAME, timeRange, String.class);
        }

        if (dataObject.isSet(YAXIS_PROPERTY_NAME))
        {
            // A new timeplot YAxisUpdate is built on each call. rootTarget is passed as both root
            // and target, with the nested yAxis data object and this data object as parent.
            yaxisUpdate = new YAxisUpdate();
            yaxisUpdate.update(componentContext,
                               rootTarget,
                               rootTarget,
                               dataType.getProperty(YAXIS_PROPERTY_NAME).getValueType(),
                               dataType.getProperty(YAXIS_PROPERTY_NAME),
                               (ConfigDataObject) dataObject.get(YAXIS_PROPERTY_NAME),
                               dataObject);
        }

        if (dataObject.isSet(YMARKER_PROPERTY_NAME))
        {
            // A null list skips marker processing and leaves any earlier list in place.
            List<?> markerObjectList = (List) dataObject.get(YMARKER_PROPERTY_NAME);
            if (markerObjectList != null)
            {
                // A fresh list replaces any earlier one, so markers from a previous update call
                // are dropped.
                ymarkers = new ArrayList<JCMarker>();

                for (Object aMarkerObjectList : markerObjectList)
                {
                    // Each list element must be a ConfigDataObject, or the cast throws.
                    ConfigDataObject markerObject = (ConfigDataObject) aMarkerObjectList;

                    YMarkerUpdate ymarkerUpdate = new YMarkerUpdate();
                    JCMarker marker = (JCMarker) ymarkerUpdate.update(componentContext,
                                                                      rootTarget,
                                                                      rootTarget,
                                                                      dataType.getProperty(YMARKER_PROPERTY_NAME).getValueType(),
                                                                      dataType.getProperty(YMARKER_PROPERTY_NAME),
                                                                      markerObject,
                                                                      dataObject);
                    // Null markers and markers with a NaN value are skipped. For example, of three
                    // markers where one has a NaN value, two are kept.
                    if ((marker != null) && (!Double.isNaN(marker.getValue())))
                    {
                        ymarkers.add(marker);
                    }
                }
            }
        }

        // Returns the handler itself so the caller can read the collected values through the
        // getters.
        return this;
    }

    public RuntimeValue getValueSource()
    {
        return valueSource;
    }

    public String getValueId()
    {
        return valueId;
    }

    public String getValueLabel()
    {
        return valueLabel;
    }

    public String getUnitLabel()
    {
        return unitLabel;
    }

    public String getOverrideLabel()
    {
        return overrideLabel;
    }

    /**
     * Null unless some update call found the yAxis property set.
     */
    public YAxisUpdate getYAxisProperties()
    {
        return yaxisUpdate;
    }

    public List<JCMarker> getYMarkers()
    {
        return ymarkers;
    }
}
