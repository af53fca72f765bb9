/*
 * Base for single views that load their default property values during construction, before any
 * subclass field initializers or constructor bodies run.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.views.base.BaseView;

import org.jetbrains.annotations.NotNull;

public abstract class BaseAtomicView extends BaseView {
  protected BaseAtomicView(@NotNull Type type, @NotNull String id, @NotNull Container container) {
    super(type, id, container);
    loadDefaultValues();
  }
}
