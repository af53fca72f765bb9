package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.Date;

/*
 * Hook so some types can be asked for their earliest date.
 */
public interface EarliestDateHandler {
  /**
   * @param context The component's own context
   * @param target The currently-rendering object reference
   * @param item The object to inspect for its earliest date
   * @return The earliest Date
   */
  public Date getEarliestDate(ComponentContext context, Object target, ConfigDataObject item);
}
