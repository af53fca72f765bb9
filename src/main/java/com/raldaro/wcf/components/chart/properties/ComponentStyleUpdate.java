/*
 * Applies foreground and background colour properties from a configuration object to a Swing
 * target, keeping the last value read in protected fields. A foreground change on a chart is also
 * pushed to its header, footer, legend, chart area and plot area. A background change also makes
 * the target opaque. Other property names are ignored by updateProperty.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.JCChart;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;

/**
 * An update handler that applies properties common to all components.
 */
public class ComponentStyleUpdate extends BaseUpdateHandler {
    public static final String BG_COLOR_PROPERTY_NAME = "backgroundColor";
    public static final String FG_COLOR_PROPERTY_NAME = "foregroundColor";
    public static final String FONT_PROPERTY_NAME = "font";
    public static final String TRANSPARENT_PROPERTY_NAME = "transparent";

    protected Color foregroundColor;
    protected Color backgroundColor;
    protected Font font;


    @Override
    public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigProperty property) {
        // A null data object changes neither the fields nor the target.
        if(dataObject == null) {
            return;
        }

        if(property.getName().equals(FG_COLOR_PROPERTY_NAME)) {
            // The field is set even when the value is null or the target is not a component; a
            // null colour leaves the target's own colour as it was.
            foregroundColor = (Color)dataObject.get(property);

            if(target != null && target instanceof JComponent) {
                if(foregroundColor != null) {
                    ((JComponent) target).setForeground(foregroundColor);

                    // Propagate the change from the parent to the children
                    if (target instanceof JCChart) {
                        JCChart jcChart = (JCChart) target;
                        jcChart.getHeader().setForeground(foregroundColor);
                        jcChart.getFooter().setForeground(foregroundColor);
                        jcChart.getLegend().setForeground(foregroundColor);
                        jcChart.getChartArea().setForeground(foregroundColor);
                        jcChart.getChartArea().getPlotArea().setForeground(foregroundColor);
                    }
                }
            }
        } else if(property.getName().equals(BG_COLOR_PROPERTY_NAME)) {
            // As with the foreground, the field is updated even when the colour is null or the
            // target is not a component.
            backgroundColor = (Color)dataObject.get(property);
            if(target != null && target instanceof JComponent) {
                if(backgroundColor != null) {
                    ((JComponent) target).setBackground(backgroundColor);
                    ((JComponent) target).setOpaque(true);
                }
            }
        }
    }
}
