/*
 * Applies x axis settings to a chart's first x axis: title, annotation angle, visibility, maximum
 * annotation width and truncation. updateStart must run first, because it casts the root target to
 * JCChart and caches axis 0. updateProperty does nothing while that cached axis is null. Each
 * updateProperty call matches one property by name and ignores names it does not handle. The hide
 * and percent-width branches also cast the root target to BaseChart.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;
import com.raldaro.wcf.jclass.chart.JCChart;

public class XAxisUpdate extends BaseUpdateHandler {

    public static final String LABEL_PROPERTY_NAME = "label";
    public static final String ANNOTATION_ANGLE_PROPERTY_NAME = "annotationAngle";
    public static final String HIDE_PROPERTY_NAME = "hide";
    public static final String MAX_ANNOTATION_WIDTH_PROPERTY_NAME = "maxAnnotationWidth";
    public static final String MAX_ANNOTATION_WIDTH_UNIT_PROPERTY_NAME = "maxAnnotationWidthUnit";
    public static final String ANNOTATION_TRUNCATION_PROPERTY_NAME = "annotationTruncation";

    protected JCAxis xAxis;

    /**
     * Caches the chart's primary x axis for the property updates.
     *
     * @param rootTarget          The root component instance, a chart.
     * @param target              The target being updated.
     * @param dataProperty        The config property being updated.
     * @param dataObject          The data being applied.
     * @param parentDataObject    This data's parent.
     */
    @Override
    public void updateStart(Object rootTarget, Object target, ConfigProperty dataProperty, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {
        // Only axis 0 is cached, so later property updates never touch other x axes.
        xAxis = ((JCChart) rootTarget).getChartArea().getXAxis(0);
    }

    /**
     * Applies a single property to the cached x axis.
     *
     * @param componentContext the component context
     * @param rootTarget       The root component instance.
     * @param target           the component to update
     * @param dataObject       the data source, may be null to use defaults
     * @param property         the property to update
     */
    @Override
    public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigProperty property) {
        if (xAxis == null) {
            return;
        }
        if (property.getName().equals(LABEL_PROPERTY_NAME)) {
            // A null title leaves the axis title as it was.
            String title = evaluateRV(componentContext, rootTarget, dataObject, property, timeRange, String.class);
            if (title != null) {
                xAxis.setTitle(new JCAxisTitle(title));
            }
        } else if (property.getName().equals(ANNOTATION_ANGLE_PROPERTY_NAME)) {
            String labelAngleEnum;
            // With no data object, the property's declared default decides the angle.
            if (dataObject == null) {
                labelAngleEnum = getDefaultEnum(property);
            } else {
                labelAngleEnum = getEnum(dataObject, property);
            }
            // Left and right use the same rotation mode and differ only in the angle sign, -45 or
            // +45 degrees; an unrecognized value leaves the rotation unchanged.
            if ("horizontal".equals(labelAngleEnum)) {
                xAxis.setAnnotationRotation(0);
            } else if ("angle-left".equals(labelAngleEnum)) {
                xAxis.setAnnotationRotation(4);
                xAxis.setAnnotationRotationAngle(1, -45.0);
            } else if ("angle-right".equals(labelAngleEnum)) {
                xAxis.setAnnotationRotation(4);
                xAxis.setAnnotationRotationAngle(1, 45.0);
            }
        } else if (property.getName().equals(HIDE_PROPERTY_NAME)) {
            boolean hide;
            if (dataObject != null) {
                hide = dataObject.getBoolean(property.getName());
            } else {
                // The default must be a non-null Boolean: the assert is only checked when
                // assertions are enabled, and the cast then unboxes it.
                Object defaultValue = property.getDefault();
                assert defaultValue != null : "The default value should not be null";
                hide = (Boolean) defaultValue;
            }
            xAxis.setVisible(!hide);
            // The chart's hide-annotations flag is only ever set to true here; showing the axis
            // leaves the flag as it was.
            if (hide) {
                ((BaseChart)rootTarget).setHideXAxisAnnotations(hide);
            }
        } else if (property.getName().equals(MAX_ANNOTATION_WIDTH_PROPERTY_NAME)) {
            // With no data object, the width stays at the largest int.
            int maxWidth = Integer.MAX_VALUE;
            if (dataObject != null) {
                maxWidth = dataObject.getInt(MAX_ANNOTATION_WIDTH_PROPERTY_NAME);
                String unit = dataObject.getEnumValue(MAX_ANNOTATION_WIDTH_UNIT_PROPERTY_NAME);
                if ("percent".equals(unit)) {
                    // Percent widths scale the chart width, multiplying before dividing so integer
                    // division loses less: width 800 at 25 gives 800 * 25 / 100 = 200. Any other
                    // unit uses the raw number.
                    maxWidth = (((BaseChart)rootTarget).getWidth() * maxWidth) / 100;
                }
            }
            xAxis.setMaxAnnotationWidth(maxWidth);
        } else if (property.getName().equals(ANNOTATION_TRUNCATION_PROPERTY_NAME)) {
            // With no data object, or a value outside these four, the truncation mode is left
            // unchanged.
            if (dataObject != null) {
                String trunc = dataObject.getEnumValue(ANNOTATION_TRUNCATION_PROPERTY_NAME);
                if ("left".equals(trunc)) {
                    xAxis.setAnnotationTruncateMode(0);
                } else if ("center".equals(trunc)) {
                    xAxis.setAnnotationTruncateMode(2);
                } else if ("right".equals(trunc)) {
                    xAxis.setAnnotationTruncateMode(1);
                } else if ("end".equals(trunc)) {
                    xAxis.setAnnotationTruncateMode(3);
                }
            }
        }
    }
}
