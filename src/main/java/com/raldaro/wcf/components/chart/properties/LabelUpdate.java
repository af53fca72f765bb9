/*
 * Binds a header or footer configuration to the matching label of the root chart. update picks the
 * label by the property's name, keeps it in a field and passes it to the base handler as the
 * target. updateProperty writes to that stored label rather than to its own target argument, so it
 * does nothing until update has chosen one.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.jclass.chart.JCChart;

import javax.swing.JLabel;

/**
 * Updates JLabels for Chart header and footer.
 */
public class LabelUpdate extends BaseUpdateHandler {
  public static final String HEADER_PROPERTY_NAME = "header";
  public static final String FOOTER_PROPERTY_NAME = "footer";
  public static final String TEXT_PROPERTY_NAME = "text";
  /**
   * The chart's header or footer label being updated.
   */
  protected JLabel label;

  /**
   * {@inheritDoc}
   */
  @Override
  public Object update(ComponentContext componentContext, Object rootTarget, Object target, ConfigType dataType, ConfigProperty dataProperty, ConfigDataObject dataObject,
                       ConfigDataObject parentDataObject) {
    // Returning here skips label selection, so the field keeps whatever an earlier call stored.
    if (dataObject == null) {
      return null;
    }
    // A property named neither header nor footer leaves the earlier label in place, and the base
    // update still runs with it.
    if (dataProperty.getName().equals(HEADER_PROPERTY_NAME)) {
      this.label = (JLabel) ((JCChart) rootTarget).getHeader();
    } else if (dataProperty.getName().equals(FOOTER_PROPERTY_NAME)) {
      this.label = (JLabel) ((JCChart) rootTarget).getFooter();
    }

    super.update(componentContext, rootTarget, label, dataType, dataProperty, dataObject, parentDataObject);
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigProperty property) {
    if (label == null) {
      return;
    }

    if (property.getName().equals(TEXT_PROPERTY_NAME)) {
      DataPoint textDP = evaluateRVAsDataPoint(componentContext, rootTarget, dataObject, property, timeRange);
      String text = null;
      if (textDP != null) {
        text = textDP.getRenderedText(componentContext);
      }
      if (text != null) {
        label.setText(text);
      }
      // A null text keeps the old text but hides the label; an empty string is set and also hides
      // it, so "" hides the label while "Sales" shows it.
      if (text == null || "".equals(text)) {
        label.setVisible(false);
      } else {
        label.setVisible(true);
      }
    }
  }
}
