/*
 * Exports a switchable container to Excel by handing the work to an Excel delegate built for
 * whichever child component is currently switched in.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.excel.BaseExcelDelegate;
import com.raldaro.wcf.portal.excel.ExcelDelegateFactory;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class BaseExcelSwitchable extends BaseExcelDelegate<BaseSwitchableContainer<?>> {
  public BaseExcelSwitchable(final BaseSwitchableContainer<?> viewComponent) {
    super(viewComponent);
  }

  @Override
  public void renderComponent(@NotNull final ExcelContext excelContext) throws IOException {
    // Renders nothing without a current component; otherwise only the child is exported, with its
    // view component on the stack.
    if (viewComponent.hasCurrentComponent()) {
      final ViewComponent vc = viewComponent.getCurrentComponent();
      assert vc != null;
      excelContext.pushViewComponent(vc);
      // A new delegate is created from the factory on every render; nothing is cached between
      // exports.
      ExcelDelegateFactory.create(vc).render(excelContext);
      // Popping restores the stack so later siblings render under the container's own view
      // component.
      excelContext.popViewComponent();
    }
  }
}
