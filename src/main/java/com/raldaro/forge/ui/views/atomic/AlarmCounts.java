/*
 * Renders fatal, critical and warning alarm counts for the client. Property writes store the
 * counts, unit and number style and then request a repaint. getViewData formats each present count
 * in a unit scaled from that count's own value, using the number style.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.views.functions.RenderFunctions;
import com.raldaro.forge.ui.views.util.UnitUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of Alarm Counts.
 */
public class AlarmCounts extends BaseAtomicView {
  private Configuration  numberStyle;
  private Integer        fatalCount;
  private Integer        warningCount;
  private Integer        criticalCount;
  private KeyedObject    unit;

  public AlarmCounts(@NotNull Type type, @NotNull String id, @NotNull Container container) {
    super(type, id, container);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    // Each value is cast to its field type, so a value of another type fails with a
    // ClassCastException; names not handled here go to the base view.
    if ("fatalCount".equals(propertyName)) {
      fatalCount = (Integer) value;
      repaint();
    } else if ("criticalCount".equals(propertyName)) {
      criticalCount = (Integer) value;
      repaint();
    } else if ("warningCount".equals(propertyName)) {
      warningCount = (Integer) value;
      repaint();
    } else if ("unit".equals(propertyName)) {
      unit = (KeyedObject) value;
      repaint();
    } else if ("numberStyle".equals(propertyName)) {
      numberStyle = (Configuration) value;
      repaint();
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  @NotNull
  public Map<String, ?> getClientSpec() {
    return buildClientSpec("AlarmCounts");
  }

  @Override
  protected Object getViewData() {
    Map<String, Object> data = new HashMap<String, Object>();
    // Without a number style nothing is rendered and an empty map is returned, even when counts
    // are set.
    if (numberStyle != null) {
      Integer maxDecimalDigits = (Integer) numberStyle.get("maxDecimalDigits");
      // A style without maxDecimalDigits is treated as zero decimal digits when the scaled unit is
      // chosen.
      if (maxDecimalDigits == null) maxDecimalDigits = 0;
      // Each count gets its own scaled unit, computed from its own value; a null count is left out
      // of the map entirely.
      if (fatalCount != null) {
        KeyedObject scaledFatal = (KeyedObject) UnitUtils.getScaledUnit(unit, fatalCount.doubleValue(), maxDecimalDigits);
        data.put("fatalCount", RenderFunctions.renderNumberAs(fatalCount, unit, scaledFatal, numberStyle));
      }
      if (criticalCount != null) {
        KeyedObject scaledCritical = (KeyedObject) UnitUtils.getScaledUnit(unit, criticalCount.doubleValue(), maxDecimalDigits);
        data.put("criticalCount", RenderFunctions.renderNumberAs(criticalCount, unit, scaledCritical, numberStyle));
      }
      if (warningCount != null) {
        KeyedObject scaledWarning = (KeyedObject) UnitUtils.getScaledUnit(unit, warningCount.doubleValue(), maxDecimalDigits);
        data.put("warningCount", RenderFunctions.renderNumberAs(warningCount, unit, scaledWarning, numberStyle));
      }

    }

    return data;
  }
}
