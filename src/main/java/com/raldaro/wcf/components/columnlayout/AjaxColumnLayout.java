/*
 * Renders a column layout container in two steps. First it emits a script call that creates a
 * client-side ColumnLayout on the container body with the configured spacing and the child count.
 * Then it renders each child delegate with attributes for its cell, alignment, weights and size
 * limits. A child's window settings come first; its sizing configuration fills in minimum sizes
 * not set there and supplies the maximum sizes.
 */
package com.raldaro.wcf.components.columnlayout;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.layouts.VerticalAlignment;
import com.raldaro.wcf.portal.util.Attributes;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxColumnLayout extends BaseAjaxContainer<BaseContainerViewComponent> {
  private static final HorizontalAlignment HSTRETCH = HorizontalAlignment.stretch;
  private static final VerticalAlignment VSTRETCH = VerticalAlignment.stretch;

  public AjaxColumnLayout (@NotNull BaseContainerViewComponent component, @NotNull Container container)  {
    super(component, container);
  }

  @Override
  public void renderComponent(@NotNull RenderContext renderContext) throws IOException {
    int count = components.size();

    String spacing = "0";
    ConfigDataObject config = getConfiguration();
    if (config != null)  {
      spacing = config.getString("spacing");
    }

    // The script receives the body element id, the spacing value for both directions and the
    // number of children; without a configuration, spacing is 0.
    Writer scriptOut = renderContext.getScriptOut();
    scriptOut.append("new ColumnLayout('")
      .append(getGuid()).append("_componentBody").append("', ")
      .append(spacing).append(", ").append(spacing).append(", ")
      .append(String.valueOf(count)).append(");\n");

    // One attribute set is reused for all children and cleared at the start of each iteration, so
    // no attributes carry over from one child to the next.
    Attributes attrs = new Attributes();    
    for (AjaxDelegate ac : components.values())  {
      attrs.clear();

      String row = "0", column = "0";
      boolean show_border = false;
      HorizontalAlignment halign = null;
      VerticalAlignment valign;
      String hweight;
      String vweight;
      String minWidth = null;
      String minHeight = null;
      String maxWidth = null;
      String maxHeight = null;
      ViewComponent vc = ac.getViewComponent();
      ConfigDataObject win_config = vc.getWindowConfiguration();
      if (win_config != null) {
        row = win_config.getString("row");
        column = win_config.getString("column");
        show_border = win_config.getBoolean("showBorder");

        halign = (HorizontalAlignment) (Object) win_config.getEnum("align");
        valign = (VerticalAlignment) win_config.getEnum("valign");
        hweight = win_config.getString("hweight");
        vweight = win_config.getString("vweight");
        minWidth = win_config.getString("minWidth");
        minHeight = win_config.getString("minHeight");

        boolean collapsed = win_config.getBoolean("collapsed");
        // The collapsed window setting is applied to the view component before the child is
        // rendered.
        if (collapsed)  {
          ac.getViewComponent().setCollapsed(true);
        }

        if (halign != null) {
          attrs.add("halign", halign.name(), true);
        }

        if (valign != null) {
          attrs.add("valign", valign.name(), true);

          // A vertically stretched child without a vertical weight gets weight 1, so it still has
          // a weight to stretch by.
          if (valign == VSTRETCH)
            if (StringUtils.isEmpty(vweight))
              vweight = "1";
        }

        if (hweight != null) {
          attrs.add("hweight", hweight);
        }

        if (vweight != null) {
          attrs.add("vweight", vweight);
        }
      }

      ConfigDataObject comp_config = vc.getConfiguration();
      if (comp_config != null)  {
        ComponentSizing cs = (ComponentSizing) comp_config.get("sizing");

        // Minimum sizes from the window settings take precedence; the component sizing is
        // consulted only when they are absent.
        if (minWidth == null)  {
          minWidth = getNullableString(cs.getMinimumWidth());
        }

        if (minHeight == null)  {
          minHeight = getNullableString(cs.getMinimumHeight());
        }

        maxWidth = getNullableString(cs.getMaximumWidth());
        maxHeight = getNullableString(cs.getMaximumHeight());
      }

      if (minWidth != null) {
        attrs.add("minHorz", minWidth);
      }

      if (minHeight != null) {
        attrs.add("minVert", minHeight);
      }

      if (maxWidth != null) {
        attrs.add("maxHorz", maxWidth);
      }

      if (maxHeight != null) {
        attrs.add("maxVert", maxHeight);
      }

      attrs.add("row", row);
      attrs.add("col", column);

      // Collapsing is offered by default when the layout has no configuration.
      boolean showCollapse = true;
      if (config != null) {
        showCollapse = config.getBoolean("allowCollapse");
      }

      if (showCollapse)  {
        Size size = ac.getViewComponent().getSize();
        // A child that stretches horizontally or has an explicit width is told not to render in
        // its collapsed form.
        if (halign == HSTRETCH || size.getWidth() != null) {
          ac.setRenderCollapsed(false);
        }
      }

      renderChildDelegate(renderContext, ac, show_border, showCollapse, attrs);
    }
  }

  @Nullable
  private static String getNullableString (Integer value) {
    return value == null ? null :  String.valueOf(value);
  }

  @Override
  protected void renderComponentWindowStyle (Writer out, ViewComponent childComponent) throws IOException {
    out.append("position: absolute;");
  }
}
