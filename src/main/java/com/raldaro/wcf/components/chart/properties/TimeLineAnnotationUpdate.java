/*
 * Builds timeline annotation labels on a BaseChart. It evaluates a list of annotation objects. For
 * each one, it evaluates the shared annotationProperties object for time, label, description and
 * style. It then creates a TimelineAnnotationChartLabel tied to the time axis and records an
 * AnnotationMetaData for it in the chart's label-to-annotation map. Label HTML goes through
 * modifyHTMLForJLabel so that image sources get the URL prefix. AnnotationTimeComparator sorts the
 * finished labels by axis position before they go to the chart's label manager.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.components.chart.metadata.AnnotationMetaData;
import com.raldaro.wcf.components.util.AlphaIndex;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.theme.ThemeConversionUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.chart.JCChartLabelManager;
import com.raldaro.wcf.jclass.chart.JCDataCoord;
import com.raldaro.wcf.jclass.chart.JCLineStyle;
import com.raldaro.wcf.jclass.util.label.JCLabel;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class TimeLineAnnotationUpdate extends BaseUpdateHandler {

    public static final String ANNOTATIONS_PROPERTY_NAME = "annotations";
    public static final String ANNOTATION_PROPERTIES_PROPERTY_NAME = "annotationProperties";
    public static final String TIME_PROPERTY_NAME = "time";
    public static final String LABEL_PROPERTY_NAME = "label";
    public static final String DESCRIPTION_PROPERTY_NAME = "description";
    public static final String STYLE_PROPERTY_NAME = "style";

    @Override
    public Object update(ComponentContext componentContext, Object rootTarget, Object target, ConfigType dataType,
        ConfigProperty dataProperty, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {

        BaseChart chart = null;
        if (rootTarget instanceof BaseChart) {
            chart = (BaseChart) rootTarget;
        }

        // Nothing is built unless a data object is given and the root target is a BaseChart; any
        // other root target returns null here.
        if (!(dataObject != null && chart != null)) {
            return null;
        }

        // Both the annotation list and its per-annotation properties must be set, since every
        // label is built from the two together.
        if (!(dataObject.isSet(ANNOTATIONS_PROPERTY_NAME) && dataObject.isSet(ANNOTATION_PROPERTIES_PROPERTY_NAME))) {
            return null;
        }

        ConfigDataObject propertiesDataObject = (ConfigDataObject) dataObject.get(ANNOTATION_PROPERTIES_PROPERTY_NAME);
        ConfigProperty annotationPropertyProperty = dataType.getProperty(ANNOTATION_PROPERTIES_PROPERTY_NAME);
        ConfigType propertiesDataType = annotationPropertyProperty.getValueType();

        // The map is cleared before the annotation list is evaluated, so a null list still leaves
        // the map empty rather than holding entries for earlier labels.
        Map<JCChartLabel, AnnotationMetaData> annoMap = chart.getMetaData().getChartLabelToAnnotationMap();
        annoMap.clear();

        //noinspection unchecked
        List<DataObject> annotations = (List<DataObject>) evaluateRV(componentContext, rootTarget, dataObject, dataType, ANNOTATIONS_PROPERTY_NAME, timeRange, List.class);
        if (annotations == null) {
            return null;

        }

        I18n i18n = ConfigTypeRegistry.getI18N(chart.getNamespace());
        String alphabet = i18n.getString(componentContext.getLocale(), "alphaIndex.alphabet");
        int annoIndex = 0;
        List<JCChartLabel> annotationLabels = new ArrayList<JCChartLabel>();
        for (DataObject annoObject : annotations) {
            // The index is bumped before the null check, so a null element still uses up its
            // number: if the second element is null, the third annotation gets index 3 and the
            // matching alpha index.
            annoIndex++;
            String annoAlphaIndex = AlphaIndex.constructAlphaIndex(annoIndex, alphabet);

            if (annoObject == null) {
                continue;
            }

            // The same properties object is evaluated for every annotation, so these context
            // entries are what let each evaluation see the current annotation, its number and its
            // alpha index; they must be in place before the evaluations below.
            componentContext.getContext().put("currentAnnotation", annoObject);
            componentContext.getContext().put("currentAnnotationIndex", String.valueOf(annoIndex));
            componentContext.getContext().put("currentAnnotationAlphaIndex", String.valueOf(annoAlphaIndex));

            Date tmpTime = evaluateRV(componentContext, rootTarget, propertiesDataObject, propertiesDataType, TIME_PROPERTY_NAME, timeRange, Date.class);
            // An annotation whose time evaluates to null gets no label and no metadata entry.
            if (tmpTime == null) {
                continue;
            }

            String tmpLabel = evaluateRVAsRenderedHTML(componentContext, rootTarget, propertiesDataObject.get(LABEL_PROPERTY_NAME), LABEL_PROPERTY_NAME, null);
            // Without a label, the plain alpha index is shown; a rendered label is wrapped and has
            // its image sources prefixed instead.
            if (tmpLabel == null) {
                tmpLabel = String.valueOf(annoAlphaIndex);
            } else {
                tmpLabel = modifyHTMLForJLabel(tmpLabel, componentContext.getURLPrefix().toString());
            }

            String tmpDesc = evaluateRVAsRenderedHTML(componentContext, rootTarget, propertiesDataObject.get(DESCRIPTION_PROPERTY_NAME), DESCRIPTION_PROPERTY_NAME, null);

            JCChartLabel chartLabel = new TimelineAnnotationChartLabel();

            // The metadata is keyed by the label instance, so later lookups on a chart label
            // return its annotation, time, indexes and description.
            AnnotationMetaData annoMetaData = new AnnotationMetaData(annoObject, tmpTime, String.valueOf(annoIndex), String.valueOf(annoAlphaIndex), tmpDesc);
            annoMap.put(chartLabel, annoMetaData);

            // Configure the JLabel component
            JLabel labelComponent = new JCLabel();
            Color chartForeground = chart.getForeground();
            labelComponent.setForeground(chartForeground);
            labelComponent.setFont(chart.getFont());
            // The component is made opaque so that the chart background set next is actually
            // painted behind the text.
            labelComponent.setOpaque(true);
            labelComponent.setBackground(chart.getRealBackgroundColor());
            chartLabel.setComponent(labelComponent);
            chartLabel.setText(tmpLabel);

            // Anchor the label and connect it to its data point
            chartLabel.setAnchor(7);
            chartLabel.setConnected(true);
            chartLabel.setConnectedAttachMode(1);

            // Configure our connection line style to have some transparency
            JCLineStyle annoLineStyle = new JCLineStyle(1, new Color(chartForeground.getRed(), chartForeground.getGreen(), chartForeground.getBlue(), 128), 1);
            annoLineStyle.setPattern(ThemeConversionUtils.LONG_DASH_ARRAY, ThemeConversionUtils.LEGEND_LONG_DASH_ARRAY);
            chartLabel.setConnectedLineStyle(annoLineStyle);

            // Offset the label itself up by 100
            chartLabel.setOffset(new Point(0, -100));
            chartLabel.setAttachMethod(2);

            //Create our data coordinate that will be used to locate the connector point
            long timeBase = chart.getChartArea().getXAxis(0).getTimeBase().getTime();
            long milliseconds = tmpTime.getTime();
            // The axis position is the annotation time in whole seconds after the x axis time
            // base: a time 90,400 ms after the base gives 90.4, which rounds to 90.
            double timeAxisPos = Math.round((milliseconds - timeBase) / 1000.0);
            // Y is fixed at 0.0, so every connector meets the chart at the same height and only
            // the time decides where it attaches.
            JCDataCoord dataCoord = new JCDataCoord(timeAxisPos, 0.0);
            chartLabel.setDataCoord(dataCoord);

            // The style update runs on the label component after the chart-derived font and colors
            // above have been set.
            ComponentStyleUpdate csu = new ComponentStyleUpdate();
            csu.update(componentContext, rootTarget, chartLabel.getComponent(),
                propertiesDataType.getProperty(STYLE_PROPERTY_NAME).getValueType(),
                propertiesDataType.getProperty(STYLE_PROPERTY_NAME), (ConfigDataObject) propertiesDataObject.get(STYLE_PROPERTY_NAME), dataObject);

            // The raised bevel is drawn outside a 2-pixel empty inset, so the text stays off the
            // bevel edge.
            Border outerBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED);
            Border innerBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
            Border compoundBorder = BorderFactory.createCompoundBorder(outerBorder, innerBorder);
            labelComponent.setBorder(compoundBorder);
            // Store the chart label for later
            annotationLabels.add(chartLabel);
        }


        // Sort the labels by time
        Collections.sort(annotationLabels, new AnnotationTimeComparator());

        // Add the labels to the manager
        JCChartLabelManager labelManager = chart.getChartLabelManager();
        for (JCChartLabel label : annotationLabels) {
            labelManager.addChartLabel(label);
        }

        // Labels are added to the chart as a side effect, and the method always returns null.
        return null;
    }

    /**
     * Wraps the label in html tags and inserts urlPrefix at the start of each img src value,
     * keeping any opening quote and dropping a self-closing slash. For example, a<img
     * src="x.png"/>b with prefix /ctx/ becomes <html>a<img src="/ctx/x.png">b</html>.
     */
    protected String modifyHTMLForJLabel(String tmpLabel, String urlPrefix) {
        final StringBuilder labelSB = new StringBuilder(256);
        labelSB.append("<html>"); // JLabel renders HTML only with this tag
        int fromIndex = 0;

        // Process label and adjust any images:
        while (fromIndex >= 0) {
            int imgTagIndex = tmpLabel.indexOf("<img", fromIndex);
            if (imgTagIndex >= 0) {
                // Scan forward for the image's source attribute:
                labelSB.append(tmpLabel.substring(fromIndex, imgTagIndex));
                fromIndex = imgTagIndex;
                int imgURLIndex = tmpLabel.indexOf("src=", fromIndex);
                if (imgURLIndex >= 0) {
                    labelSB.append(tmpLabel.substring(fromIndex, imgURLIndex));
                    labelSB.append("src=");
                    imgURLIndex += 4;
                    char nextChar = tmpLabel.charAt(imgURLIndex);
                    // Keep the opening quote
                    if (nextChar == '"' || nextChar == '\'') {
                        labelSB.append(nextChar);
                        imgURLIndex++;
                    }
                    // Add the URL prefix
                    labelSB.append(urlPrefix);
                    // Copying resumes just after the quote, so the original URL follows the
                    // prefix.
                    fromIndex = imgURLIndex;
                }
                int imgEndTagIndex = tmpLabel.indexOf('>', fromIndex);
                if (imgEndTagIndex >= 0) {
                    // The character before the closing '>' is checked so that a self-closing /> is
                    // written as a plain >.
                    if (tmpLabel.charAt(imgEndTagIndex - 1) == '/') {
                        //Don't output trailing slash.
                        labelSB.append(tmpLabel.substring(fromIndex, imgEndTagIndex - 1));
                    } else {
                        labelSB.append(tmpLabel.substring(fromIndex, imgEndTagIndex));
                    }
                    labelSB.append(">");
                    fromIndex = imgEndTagIndex + 1; //Include the input '>'
                } else {
                    // Unterminated tag: copy the rest and stop
                    labelSB.append(tmpLabel.substring(fromIndex));
                    fromIndex = -1;
                }
            } else {
                // No more images: copy the rest
                labelSB.append(tmpLabel.substring(fromIndex));
                // imgTagIndex is -1 in this branch, so this assignment ends the loop.
                fromIndex = imgTagIndex;
            }
        }
        labelSB.append("</html>");
        return labelSB.toString();
    }

    /**
     * Orders chart labels by the x value of their data coordinate, which for annotation labels is
     * their offset in seconds from the axis time base, so earlier annotations sort first.
     */
    public static class AnnotationTimeComparator implements Comparator<JCChartLabel> {

        @Override
        public int compare(JCChartLabel o1, JCChartLabel o2) {
            return Double.compare(o1.getDataCoord().getX(), o2.getDataCoord().getX());
        }
    }
}
