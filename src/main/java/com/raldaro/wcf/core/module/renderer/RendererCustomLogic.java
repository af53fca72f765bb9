/*
 * Hook for renderer-specific behaviour: init receives renderer info, and validate receives a
 * renderer entity, a warning list and the component context.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.RendererEntity;

import java.util.List;

public interface RendererCustomLogic {

  void init(RendererInfo rendererInfo);

  void validate(RendererEntity renderer, List<String> warnings, ComponentContext componentContext);
}
