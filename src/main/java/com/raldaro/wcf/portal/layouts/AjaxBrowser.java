/*
 * Renders a browser layout as a split pane with the navigator component on one side and, on the
 * other, the current delegate's content, optionally topped by a views menu. loadConfig runs at
 * construction and on every view change. It reads the direction, scroll-bar and divider position
 * settings, and recreates the navigator delegate only when its view component changed. The client
 * reports divider moves through the positionChanged action, which stores the new position in the
 * configuration. typeChanged only sets a flag, and the views menu is rebuilt the next time the
 * component renders.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.MenuBar;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.menu.MenuBarImpl;
import com.raldaro.wcf.portal.components.menu.PopupMenu;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class AjaxBrowser extends BaseAjaxSwitchable<BrowserLayout> {
  public AjaxBrowser(BrowserLayout viewComponent, Container container) {
    super(viewComponent, container);
    loadConfig();
  }

  @Override
  public Component getComponent(@NotNull String name) {
    // The name "navigator" resolves to the navigator delegate, which the base lookup would not
    // return.
    if ("navigator".equals(name)) {
      return navigator;
    }
    else {
      return super.getComponent(name);
    }
  }

  @Override
  public void viewChanged(@NotNull ViewEvent event) {
    super.viewChanged(event);
    loadConfig();
  }

  @ProcessAction("positionChanged")
  public String processPositionChanged(ActionContext ac) throws IOException {
    // The position is kept exactly as sent. It is escaped later, wherever it is written into
    // script or style output.
    position = ac.getParameter("position");
    getConfiguration().set(POSITION_PROPERTY, position);
    return null;
  }

  @Override
  protected void renderChildrenIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
    // ignore 'maximizeBrowserPerformance' and render everything inside
    renderInFragment(renderContext);
  }

  @Override
  protected void renderComponent(@NotNull RenderContext rc) throws IOException {
    // The flag is cleared first, so each typeChanged leads to exactly one menu rebuild.
    if (shouldUpdateViewsMenu) {
      shouldUpdateViewsMenu = false;
      updateViewsMenu(rc);
    }

    final Writer out = rc.getOut();

    // Without a navigator, only the error message is written and no split-pane script is emitted.
    if (navigator == null) {
      out.append("<span class=\"errorMessage\">").append(getI18n().getHtmlString(rc.getLocale(), "navigatorNotDefined")).append("</span>");
      return;
    }

    final String guid = getGuid();
    Writer scriptOut = rc.getScriptOut();
    // For example, a vertical layout with position "200px" and guid g emits new
    // VerticalSplitPane('g_componentBody', '200px', '<path>');.
    scriptOut.append("new ").append(vertical ? "Vertical" : "Horizontal").append("SplitPane('").append(guid).append("_componentBody").append("', '").append(StringEscapeUtils.escapeJavaScript(position)).append("', '").append(getPath()).append("');\n");

    // The border layout is created only when the contents div will hold a menu or a delegate.
    if ((viewsMenu != null) | (currentDelegate != null)) {
      scriptOut.append("new BorderLayout('").append(guid).append("_contents');\n");
    }

    // The stored position becomes the navigator pane's width when the layout is vertical, and its
    // height otherwise.
    out.append("<div id=\"").append(navigator.getGuid()).append("_componentBody").append("\" style=\"overflow: ").append(disableScrollBars ? "hidden" : "auto").append("; ").append(vertical ? "width" : "height").append(": ").append(StringEscapeUtils.escapeHtml(position)).append("\">");
    // The navigator's view component is pushed for the duration of its render and popped
    // afterwards, so it renders with its own component as the current one.
    rc.pushViewComponent(navigator.getViewComponent());
    navigator.render(rc);
    rc.popViewComponent();
    out.append("</div>");
    out.append("<div id=\"").append(guid).append("_contents\" style=\"display: none\">");
    if (viewsMenu != null) {
      out.write("<div class=\"north componentMenu\">");
      viewsMenu.render(rc);
      out.write("</div>");
    }
    if (currentDelegate != null) {
      out.append("<div id=\"").append(currentDelegate.getGuid()).append("_componentBody").append("\" class=\"center rootWindow\" style=\"overflow: auto\">");
      rc.pushViewComponent(currentDelegate.getViewComponent());
      currentDelegate.render(rc);
      rc.popViewComponent();
      out.append("</div>");
    }
    out.write("</div>");
  }

  @Override
  public void typeChanged() {
    shouldUpdateViewsMenu = true;
  }

  /**
   * When infos is null, no menu exists, and renderComponent then leaves out the north menu div.
   */
  private void updateViewsMenu(ComponentContext rc) {
    if (viewComponent.infos == null) {
      viewsMenu = null;
    }
    else {
      viewsMenu = new MenuBarImpl(getGuid() + "-menu");
      viewsMenu.addOption(PopupMenu.createOtherViewsMenu(rc, path, viewComponent.infos));
    }
  }

  private void loadConfig() {
    final ConfigDataObject config = getConfiguration();
    vertical = "vertical".equals(config.getEnumValue("direction"));
    disableScrollBars = config.getBoolean("disableNavigatorScrollBars");
    position = config.getString(POSITION_PROPERTY);
    final ViewComponent newNavigatorViewComponent = viewComponent.getNavigator();
    // This is a reference comparison, so an unchanged navigator keeps its existing delegate.
    if (navigator == null || navigator.getViewComponent() != newNavigatorViewComponent) {
      navigator = AjaxDelegateFactory.create(this, newNavigatorViewComponent);
    }
  }

  /**
   * This configuration key is written by processPositionChanged and read back by loadConfig.
   */
  protected static final String POSITION_PROPERTY = "dividerPosition";

  private AjaxDelegate navigator;
  private boolean vertical, disableScrollBars;
  private MenuBar viewsMenu;
  private boolean shouldUpdateViewsMenu;
  private String position;
}
