/*
 * Checks a number renderer's configuration and rejects significant-digits combined with
 * min-fractional-digits, max-fractional-digits or integer-rounding-digits. A conflict adds one
 * localized sigDigitsConflicts message to the caller's error list rather than throwing.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.AbstractRendererCustomLogic;

import java.util.List;

public class NumberRendererCustomLogic extends AbstractRendererCustomLogic {

  @Override public void validate(RendererEntity entity, List<String> errors, ComponentContext componentContext) {

    ConfigDataObject root = entity.getConfiguration();

    // One error is added however many of the three other keys are set. Significant-digits alone,
    // or the other keys without it, pass.
    if (root.isSet("significant-digits") && (root.isSet("min-fractional-digits") || root.isSet("max-fractional-digits") || root.isSet("integer-rounding-digits"))) {
      errors.add(rendererInfo.getI18n().getString(componentContext.getLocale(), "sigDigitsConflicts"));
    }

  }
}
