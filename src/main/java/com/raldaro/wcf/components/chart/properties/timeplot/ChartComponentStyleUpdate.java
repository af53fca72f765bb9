/*
 * Applies plot-area and grid styling from configuration to a chart component. Each recognized
 * property is read from the data object and kept in the matching field. When non-null, it is
 * pushed to the BaseChart, its JCChartArea or the chart area's PlotArea. Any other property name
 * is passed to ComponentStyleUpdate. Only the two grid-visibility properties fall back to the
 * property default when no data object is given; the other five do nothing then.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.ComponentStyleUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.PlotArea;

import java.awt.Color;

public class ChartComponentStyleUpdate extends ComponentStyleUpdate
{
    public static final String PLOT_AREA_BG_COLOR_PROPERTY_NAME = "plotAreaBackgroundColor";
    public static final String PLOT_AREA_BG_GRADIENT_PROPERTY_NAME = "plotAreaBackgroundIsGradient";
    public static final String PLOT_AREA_BOUNDING_BOX_PROPERTY_NAME = "plotAreaBoundingBox";
    public static final String PLOT_AREA_BOUNDING_BOX_COLOR_PROPERTY_NAME = "plotAreaBoundingBoxColor";
    public static final String GRID_COLOR_PROPERTY_NAME = "gridColor";

    public static final String SHOW_X_GRID_PROPERTY_NAME = "showXGrid";
    public static final String SHOW_Y_GRID_PROPERTY_NAME = "showYGrid";

    /**
     * These fields hold the last value read for each property and persist on the instance between
     * calls, so handling one property leaves the others holding whatever was read for them before.
     */
    protected Color plotAreaBackgroundColor;
    protected Boolean plotAreaBackgroundIsGradient;
    protected Boolean plotAreaBoundingBox;
    protected Color plotAreaBoundingBoxColor;
    protected Color gridColor;
    protected Boolean showXGrid;
    protected Boolean showYGrid;

    /**
     * Updates the source component using the properties values in the data
     * object.
     *
     * @param componentContext
     *            - Stores information about the Component, such as a
     *            reference to the Module. This is used by one or more Updates
     *            to traverse the Module.
     * @param rootTarget
     *            - The source component for which Updates are run.
     * @param target
     *            - The component whose property we are setting.
     * @param dataObject
     *            - Contains property name / value pairs to be set by the update.
     * @param property
     *            - The property being set.
     */
    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        Object chartTarget;
        // Only BaseChart targets are styled; any other target returns here before every branch,
        // including the fallback to the superclass, so it gets no component styling from this
        // class at all.
        if (target instanceof BaseChart)
            chartTarget = (BaseChart) target;
        else
            return;

        if (property.getName().equals(PLOT_AREA_BG_COLOR_PROPERTY_NAME)) {
            if (dataObject != null) {
                // The value must be a Color or this cast throws; a null value clears the field but
                // leaves the plot area's current background as it is.
                plotAreaBackgroundColor = (Color) dataObject.get(property);

                if (plotAreaBackgroundColor != null) {
                    JCChartArea chartArea = ((BaseChart) chartTarget).getChartArea();
                    PlotArea plotArea = chartArea.getPlotArea();

                    plotArea.setBackground(plotAreaBackgroundColor);
                    // A non-null color also turns the plot area opaque, and nothing here turns it
                    // back, even when a later call reads a null color.
                    plotArea.setOpaque(true);
                }
            }
        }

        else if (property.getName().equals(PLOT_AREA_BG_GRADIENT_PROPERTY_NAME)) {
            if (dataObject != null) {
                plotAreaBackgroundIsGradient = (Boolean) dataObject.get(property);

                if (plotAreaBackgroundIsGradient != null) {
                    ((BaseChart) chartTarget).setPlotAreaBGGradient(plotAreaBackgroundIsGradient.booleanValue());
                }
            }
        }

        else if (property.getName().equals(PLOT_AREA_BOUNDING_BOX_PROPERTY_NAME)) {
            if (dataObject != null) {
                plotAreaBoundingBox = (Boolean) dataObject.get(property);

                if (plotAreaBoundingBox != null) {
                    JCChartArea chartArea = ((BaseChart) chartTarget).getChartArea();
                    chartArea.setAxisBoundingBox(plotAreaBoundingBox);
                }
            }
        }

        else if (property.getName().equals(PLOT_AREA_BOUNDING_BOX_COLOR_PROPERTY_NAME)) {
            if (dataObject != null) {
                plotAreaBoundingBoxColor = (Color) dataObject.get(property);

                if (plotAreaBoundingBoxColor != null) {
                    JCChartArea chartArea = ((BaseChart) chartTarget).getChartArea();
                    PlotArea plotArea = chartArea.getPlotArea();
                    // The bounding box color is applied as the plot area's foreground color.
                    plotArea.setForeground(plotAreaBoundingBoxColor);
                }
            }
        }

        else if (property.getName().equals(GRID_COLOR_PROPERTY_NAME)) {
            if (dataObject != null) {
                gridColor = (Color) dataObject.get(property);

                // Null colors are ignored, so the chart keeps its previous grid color when the
                // property has no value.
                if (gridColor != null) {
                    ((BaseChart) chartTarget).setAxisGridColor(gridColor);
                }
            }
        }

        else if (property.getName().equals(SHOW_X_GRID_PROPERTY_NAME)) {
            if (dataObject != null) {
                showXGrid = (Boolean) dataObject.get(property);
            } else {
                // With no data object the declared default is used; a null default means
                // setShowXGrid is not called and the chart's current setting stays.
                showXGrid = (Boolean) property.getDefault();
            }

            if (showXGrid != null) {
                ((BaseChart) chartTarget).setShowXGrid(showXGrid.booleanValue());
            }
        }

        else if (property.getName().equals(SHOW_Y_GRID_PROPERTY_NAME)) {
            if (dataObject != null) {
                showYGrid = (Boolean) dataObject.get(property);
            } else {
                // This uses the same fallback as the X grid: the default when there is no data
                // object, and no change when the result is null.
                showYGrid = (Boolean) property.getDefault();
            }

            if (showYGrid != null) {
                ((BaseChart) chartTarget).setShowYGrid(showYGrid.booleanValue());
            }
        }

        else {
            // Unrecognized property names reach the superclass only for BaseChart targets, because
            // non-chart targets already returned above.
            super.updateProperty(componentContext,
                                 rootTarget,
                                 target,
                                 dataObject,
                                 property);
        }
    }
}
