package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletContainer;
import com.raldaro.wcf.components.titlepage.TitlePage;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The editor for a saved Title Page.
 * @see com.raldaro.wcf.components.titlepage.TitlePage
 */
public class TitlePageReportletEditor extends AbstractDecorationReportletEditor {

  private final static String CONFIG_TITLE_PAGE = "configTitlePage";

  private final PageDecorationEditor centerEditor;
  private final PageDecorationEditor southEditor;

  /**
   * @param portlet being edited, must not be <code>null</code>
   * @param module to which this portlet belongs, must not be <code>null</code>
   */
  public TitlePageReportletEditor(@NotNull final CustomizablePortlet portlet, @NotNull final Module module) {
    super(portlet, CONFIG_TITLE_PAGE);
    final ViewComponent viewComponent = portlet.getViewComponent();
    // The assert runs only with assertions enabled; otherwise a wrong view component fails on the
    // cast below with a ClassCastException.
    assert (viewComponent instanceof TitlePage) : "Incorrect assumption this is not a Title Page view component";
    final TitlePage titlePage = (TitlePage)viewComponent;

    // Rows 0, 1 and 2 of POSITION select the north, center and south decorations. north and
    // northEditor are inherited fields; center and south are reachable only through their editors.
    north = (PageDecoration)titlePage.getViewComponent(PageDecorationEditor.POSITION[0][0]);
    northEditor = new PageDecorationEditor(path, north, module);
    final PageDecoration center = (PageDecoration)titlePage.getViewComponent(PageDecorationEditor.POSITION[1][0]);
    centerEditor = new PageDecorationEditor(path, center, module);
    final PageDecoration south = (PageDecoration)titlePage.getViewComponent(PageDecorationEditor.POSITION[2][0]);
    southEditor = new PageDecorationEditor(path, south, module);
  }

  /**
   * Just render the three editors, one for each PageDecoration.
   * @param renderContext enables writing of html
   * @throws IOException if the response writer fails
   * @see PageDecorationEditor
   */
  @Override
  protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {
    // The script is written before the editors' markup.
    renderScript(renderContext);
    // now render
    northEditor.render(renderContext);
    centerEditor.render(renderContext);
    southEditor.render(renderContext);
  }

  /**
   * No validators to render.
   * @param renderContext for writing scripts
   * @throws IOException on write fail
   */
  @Override
  public void renderValidators(@NotNull final RenderContext renderContext) throws IOException {}

  /**
   * Handles the "saveConfig" action for all three decorations at once.
   */
  @Override
  @ProcessAction("saveConfig")
  public String changeViewConfig(@NotNull final ActionContext actionContext) {
    // Each editor applies its own part of the request first; oldConfig is cleared only after all
    // three took the new values.
    northEditor.changeViewConfig(actionContext);
    centerEditor.changeViewConfig(actionContext);
    southEditor.changeViewConfig(actionContext);
    oldConfig = null;

    ((DataPortletContainer)portlet.getViewComponent().getContainer()).store(actionContext);
    // Listeners are notified only after the container has stored the portlet.
    notifyComponent(actionContext);
    return null;
  }
}
