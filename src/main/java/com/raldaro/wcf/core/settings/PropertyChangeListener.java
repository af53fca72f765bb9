package com.raldaro.wcf.core.settings;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Implement this interface to receive change notifications for properties.
 *
 */
public interface PropertyChangeListener extends EventListener {

  /**
   * Called if a property has changed.
   * @param evt the event
   */
  void optionChanged(@NotNull PropertyChangeEvent evt);

}
