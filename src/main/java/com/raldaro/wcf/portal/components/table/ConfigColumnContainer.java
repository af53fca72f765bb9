/*
 * Column group holding child column configurations; children can be added, and
 * hasConfiguredVisibleChildren reports, for a given context, on children configured as visible.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ConfigColumnContainer extends ConfigColumnComponent {
  @NotNull
  List<? extends ConfigColumnComponent> getChildren();

  void addColumn(@NotNull ConfigColumnComponent column);

  boolean hasConfiguredVisibleChildren(@NotNull ComponentContext componentContext);
}
