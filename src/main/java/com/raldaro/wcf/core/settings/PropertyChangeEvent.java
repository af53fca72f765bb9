/*
 * Event that carries the name of a changed option and its new value, with the source passed on to
 * EventObject; the fields are set once in the constructor.
 */
package com.raldaro.wcf.core.settings;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides information about a change of an option.
 * 
 */
public class PropertyChangeEvent extends EventObject {

  private String optionName;
  /**
   * May be null, as the constructor parameter is marked Nullable.
   */
  private Object newValue;

  public PropertyChangeEvent(@NotNull Object source, @NotNull String optionName, @Nullable Object newValue) {
    super(source);
    this.optionName = optionName;
    this.newValue = newValue;
  }

  @NotNull
  public String getOptionName() {
    return optionName;
  }

  @Nullable
  public Object getNewValue() {
    return newValue;
  }

}
