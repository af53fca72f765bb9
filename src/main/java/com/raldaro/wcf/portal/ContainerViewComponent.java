/*
 * Joins ViewComponent and ViewComponentContainer into one type, with no members of its own.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;

public interface ContainerViewComponent extends ViewComponent, ViewComponentContainer {
}
