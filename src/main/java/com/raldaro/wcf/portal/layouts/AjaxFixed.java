/*
 * Lays out child components at absolute pixel positions taken from the "left" and "top" of each
 * child's window configuration, with 0,0 used when a child has none. renderComponent first
 * computes the rectangle enclosing all visible children and passes its size to a client-side
 * FixedLayout script call. It then renders each child delegate, with a border when the child's
 * window configuration asks for one. renderComponentWindowStyle supplies each child's absolute
 * position.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A container layout in which sub-components are absolutely-positioned and sized.
 *
 **/
public class AjaxFixed extends BaseAjaxContainer<BaseContainerViewComponent> {
  public AjaxFixed(BaseContainerViewComponent viewComponent, Container container) {
    super(viewComponent, container);
  }

  @Override
  protected void renderComponent(@NotNull RenderContext rc) throws IOException {
    final Collection<ViewComponent> viewComponents = viewComponent.getComponents();
    final Size size = computeCompositeSize(rc, viewComponents);
    final Writer scriptOut = rc.getScriptOut();

    // For example, a computed size of 300 by 250 with guid g emits new
    // FixedLayout('g_componentBody', 300, 250);.
    scriptOut.append("new FixedLayout('").append(getGuid()).append("_componentBody").append("', ").append(String.valueOf(size.getWidth().getValue())).append(", ").append(String.valueOf(size.getHeight().getValue())).append(");\n");

    for (AjaxDelegate nestedComponent : components.values()) {
      final ViewComponent childComponent = nestedComponent.getViewComponent();
      final ConfigDataObject window = childComponent.getWindowConfiguration();
      // A child without a window configuration is rendered without a border.
      renderChildDelegate(rc, nestedComponent, window != null && window.getBoolean("showBorder"), false);
    }
  }

  @Override
  protected void renderComponentWindowStyle(Writer out, ViewComponent childComponent) throws IOException {
    // Defaults to 0,0 when there is no window configuration, which matches what
    // computeCompositeSize assumes.
    int left = 0, top = 0;
    final ConfigDataObject config = childComponent.getWindowConfiguration();
    if (config != null) {
      left = config.getInt("left");
      top = config.getInt("top");
    }
    out.write("position: absolute; left:");
    out.write(String.valueOf(left));
    out.write("px; top:");
    out.write(String.valueOf(top));
    out.write("px;");
  }

  /**
   * Computes the smallest rectangle that fully encloses all the components.
   *
   * @param rc         the context.
   * @param components the contained components.
   * @return the dimensions.
   */
  private static Size computeCompositeSize(RenderContext rc, Collection<ViewComponent> components) {
    final Theme theme = rc.getTheme();
    // The title height and border width come from the theme, so the enclosure covers window chrome
    // and not just content size.
    final int titleHeight = theme.get("/theme/public/style[@name='component-title']").getInteger("height");
    final int borderWidth = theme.get("/theme/public/style[@name='border']").getInteger("border-width");

    int w = 0, h = 0;

    for (ViewComponent component : components) {
      // Hidden children never enlarge the computed area.
      if (component.isHidden()) continue;
      final ConfigDataObject config = component.getWindowConfiguration();
      final int left = config == null ? 0 : config.getInt("left");
      final int top = config == null ? 0 : config.getInt("top");
      final Size size = component.getSize();
      final boolean hasBorder = config != null && config.getBoolean("showBorder");

      // For example, left 10, width 200 and a 1px border give 10+200+2=212. Top 5, height 100,
      // that border and a title height of 20 give 5+100+2+20=127.
      int v = left + size.getWidth().getValue();
      if (hasBorder) {
        v += 2 * borderWidth; // two borders
      }
      if (v > w) w = v;

      v = top + size.getHeight().getValue();
      if (hasBorder) {
        v += 2 * borderWidth; // two borders
      }
      // A title adds only to height, never to width.
      if (component.hasTitle()) v += titleHeight;
      if (v > h) h = v;
    }
    return new Size(w, h);
  }
}
