/*
 * Marks renderers that accept a unit object, expose a unit renderer, report whether they scale,
 * and can be cloned.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;

public interface RendersUnits extends DataRenderer, Cloneable {

    void setUnit(DataObject unit);

    UnitRenderer getUnitRenderer();

    boolean isScaling();

    DataRenderer clone() throws CloneNotSupportedException;
}
