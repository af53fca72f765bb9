/*
 * Lays out children in a grid. Each child's window configuration gives its row, column, spans,
 * alignments, weights and minimum sizes, and its component sizing fills in missing minimums and
 * supplies the maximums. loadConfig runs at construction and on every view change. It reads
 * whether nested titles are centered and rebuilds cellCounts. renderComponent relies on cellCounts
 * for its collapse decisions, so it depends on loadConfig having seen the same children. Each
 * child is rendered through renderChildDelegate with an Attributes set describing its cell.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.util.Attributes;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxGrid extends BaseAjaxContainer<GridLayout> {
  public AjaxGrid(GridLayout wcfComponent, Container container) {
    super(wcfComponent, container);
    loadConfig();
  }

  @Override
  public void viewChanged(@NotNull ViewEvent event) {
    super.viewChanged(event);
    loadConfig();
  }

  @Override
  protected boolean centerWindowTitle() {
    return centerTitle;
  }

  @Override
  protected boolean indentNestedWindowBody() {
    // Title centering and body indenting are exclusive: the body is indented only when titles are
    // not centered.
    return !centerTitle;
  }

  @Override
  protected void renderComponent(@NotNull RenderContext rc) throws IOException {
    final int n = components.size();
    final String spacing = viewComponent.getSpacing();

    final Writer scriptOut = rc.getScriptOut();
    // The single spacing value is used for both gaps. For example, spacing "4" with 3 children and
    // guid g emits new GridLayout('g_componentBody', 4, 4, 3);.
    scriptOut.append("new GridLayout('").append(getGuid()).append("_componentBody").append("', ").append(spacing).append(", ").append(spacing).append(", ").append(String.valueOf(n)).append(");\n");
    if (viewComponent.isForm()) {
      registerValidators(rc);
    }
    // One Attributes instance is reused for every child and cleared at the start of each
    // iteration.
    final Attributes attrs = new Attributes();
    for (AjaxDelegate nestedComponent : components.values()) {
      // These are the defaults for a child without a window configuration: cell 0,0 spanning 1 by
      // 1.
      int rowN = 0;
      String row = "0", column = "0", colspan = "1", rowspan = "1";
      HorizontalAlignment align = null;
      VerticalAlignment valign = null;
      String hweight = null, vweight = null, minWidth = null, minHeight = null, maxWidth = null, maxHeight = null;

      attrs.clear();

      final ViewComponent vc = nestedComponent.getViewComponent();
      final ConfigDataObject wconfig = vc.getWindowConfiguration();
      if (wconfig != null) {
        // The row is read twice, as an int to index cellCounts and as a string for the attribute.
        rowN = wconfig.getInt("row");
        row = wconfig.getString("row");
        column = wconfig.getString("column");
        colspan = wconfig.getString("colspan");
        rowspan = wconfig.getString("rowspan");
        align = (HorizontalAlignment) wconfig.getEnum("align");
        valign = (VerticalAlignment) wconfig.getEnum("valign");
        hweight = wconfig.getString("hweight");
        vweight = wconfig.getString("vweight");
        minWidth = wconfig.getString("minWidth");
        minHeight = wconfig.getString("minHeight");
      }
      final ConfigDataObject cconfig = vc.getConfiguration();
      if (cconfig != null) {
        final ComponentSizing cs = (ComponentSizing) cconfig.get("sizing");
        // Minimums from the window configuration take precedence, and sizing only fills those left
        // null. Maximums always come from sizing.
        if (minWidth == null) {
          minWidth = getNullableString(cs.getMinimumWidth());
        }
        if (minHeight == null) {
          minHeight = getNullableString(cs.getMinimumHeight());
        }
        maxWidth = getNullableString(cs.getMaximumWidth());
        maxHeight = getNullableString(cs.getMaximumHeight());
      }
      attrs.add("row", row);
      attrs.add("col", column);
      attrs.add("rowspan", rowspan);
      attrs.add("colspan", colspan);
      if (align != null) {
        attrs.add("halign", align.name(), true);
      }
      if (valign != null) {
        attrs.add("valign", valign.name(), true);
      }
      if (hweight != null) {
        attrs.add("hweight", hweight);
      }
      if (vweight != null) {
        attrs.add("vweight", vweight);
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
      // Collapsing is allowed by default. When the child has a window configuration, the grid's
      // own allowCollapse setting decides instead.
      boolean showCollapse = true;
      if (wconfig != null) {
        showCollapse = getConfiguration().getBoolean("allowCollapse");
      }
      if (showCollapse) {
        final Size size = nestedComponent.getViewComponent().getSize();
        // Stretched children and children with a set width are never rendered collapsed.
        if (align == HSTRETCH || size.getWidth() != null) {
          nestedComponent.setRenderCollapsed(false);
        }
      }
      // A collapsed state is kept only for a child alone in its row. For example, a row with two
      // visible children forces both to be expanded.
      if (nestedComponent.getViewComponent().isCollapsed() && cellCounts.get(rowN).intValue() != 1) {
        nestedComponent.getViewComponent().setCollapsed(false);
      }
      // The collapse control is offered only when collapsing is allowed and the child is the only
      // visible one in its row.
      renderChildDelegate(rc, nestedComponent, wconfig != null && wconfig.getBoolean("showBorder"), showCollapse && cellCounts.get(rowN).intValue() == 1, attrs);
    }
  }

  @Nullable
  private static String getNullableString(Integer i) {
    // A null Integer stays null, so the matching attribute is skipped instead of written as
    // "null".
    return i == null ? null : String.valueOf(i);
  }

  @Override
  protected void renderComponentWindowStyle(Writer out, ViewComponent childComponent) throws IOException {
    // Only the positioning mode is written. Unlike AjaxFixed, no coordinates are emitted here.
    out.append("position: absolute;");
  }

  private void loadConfig() {
    // Reset before reading, so a missing configuration means titles are not centered.
    centerTitle = false;
    final ConfigDataObject config = getConfiguration();
    if (config != null) {
      centerTitle = "center".equals(config.getEnumValue("nestedTitleLayout"));
    }
    final Collection<ViewComponent> windows = viewComponent.getComponents();
    // Rebuilt on each load as row index to number of visible children. Gaps, and the rows of hidden
    // children, are filled with zeros, so one child in row 2 gives [0, 0, 1].
    cellCounts.clear();
    for (ViewComponent nestedComponent : windows) {
      int row = 0;
      final ConfigDataObject configRoot = nestedComponent.getWindowConfiguration();
      if (configRoot != null) {
        row = configRoot.getInt("row");
      }
      // Grows the list until the index row exists, filling the new slots with zero counters.
      for (int j = cellCounts.size(); j <= row; ++j) {
        cellCounts.add(new AtomicInteger());
      }
      // Hidden children still extend the list to their row but are not counted in it.
      if (!nestedComponent.isHidden()) {
        cellCounts.get(row).incrementAndGet();
      }
    }
  }

  private static final HorizontalAlignment HSTRETCH = HorizontalAlignment.stretch;
  private boolean centerTitle;
  private final List<AtomicInteger> cellCounts = new ArrayList<AtomicInteger>();
}
