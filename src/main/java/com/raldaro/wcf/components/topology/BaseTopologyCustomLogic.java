package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;

/**
 * The custom logic shared by the topology components; each family adds its own validation.
 */
public abstract class BaseTopologyCustomLogic extends AbstractComponentCustomLogic {
}
