/*
 * Column layout editor built on BaseRowColumnEditor, adding a collapsed checkbox to the form, to
 * the saved configuration and to the written fragment. Windows are ordered by column then row, and
 * updateCompositeView renumbers columns into a consecutive sequence, assuming windows arrive in
 * that order.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ColumnLayoutEditor extends BaseRowColumnEditor {
  /**
   * Component id returned by getLayoutIdName; it resolves to the type key
   * component.wcf.column-layout.
   */
  public static final String COLUMN_LAYOUT_ID = "wcf.column-layout";

  public ColumnLayoutEditor(@NotNull String id, @NotNull String parentPath,
                            @NotNull ModuleItemEditorContainer container,
                            @NotNull Module module) {
    super(id, parentPath, container, module);
  }

  @Override
  public void renderPropertiesPanel(@NotNull Writer out, @NotNull Locale locale,
                                    @NotNull Window window) throws IOException {
    super.renderPropertiesPanel(out, locale, window);
    
    // Rendered after the base form, so the checkbox follows the show options.
    boolean collapsed = false;
    ConfigDataObject config = window.getConfiguration();
    if (config != null) {
      collapsed = config.getBoolean("collapsed");
    }
    
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "collapsed", "collapsed", null, null, collapsed, false, (String[][]) null);
    
  }
  
  @Override
  public void updateCompositeView() {
    super.updateCompositeView();

    // Update column values
    int current_src_column = 0;
    // Same compaction as the bean container rows, applied to column: columns 0, 3, 3, 7 become 0,
    // 1, 1, 2. It assumes windows arrive in ascending column order, the order WindowComparator
    // defines.
    int current_dest_column = 0;
    for (Window win : getWorkingCopy().getWindows()) {
      ConfigDataObject config = win.getConfiguration();
      final int col = config.getInt("column");
      if (col > current_src_column) {
        current_dest_column++;
        current_src_column = col;
      }

      if (current_src_column != current_dest_column) {
        config.set("column", current_dest_column);
      }
    }
  }
  
  @Override
  protected void updateWindowFields(ComponentContext componentContext,Window window) {
  
    // The base update runs first so a missing configuration is created before collapsed is stored;
    // if there is still none, nothing more is set.
    super.updateWindowFields(componentContext, window);
    
    ConfigDataObject config = window.getConfiguration();
    if (config == null) {
      return;
    }

    // An unchecked checkbox submits no parameter, so presence alone means collapsed.
    final boolean collapsed = componentContext.getParameter("collapsed") != null;
    config.set("collapsed", collapsed);
    
  }
  
  
  @Override
  protected void writeConfiguration(Writer out, ConfigDataObject config) throws IOException {
    // Appended after the base pairs so the fragment stays one comma-separated list.
    super.writeConfiguration(out, config);
    
    boolean collapsed = false;

    if (config != null) {
      collapsed = config.getBoolean("collapsed");
    }

    out.append(", collapsed:").append(String.valueOf(collapsed));
  }
  
  @Override
  protected Comparator<Window> getWindowComparator() {
    return new WindowComparator();
  }
  

  @Override
  protected String getLayoutEditorName() {
    return "ColumnLayoutEditor";
  }
  
  @Override
  protected String getLayoutIdName() {
    return COLUMN_LAYOUT_ID;
  }
  
  /**
   * Sorts by column, then by row within a column; e.g. a window at row 3, column 1 sorts before
   * one at row 0, column 2. Both windows are asserted to have a configuration.
   */
  private static class WindowComparator implements Comparator<Window> {
    @Override
    public int compare(Window w1, Window w2) {
      final ConfigDataObject config1 = w1.getConfiguration();
      assert config1 != null;
      final int r1 = config1.getInt("row");
      final int c1 = config1.getInt("column");

      final ConfigDataObject config2 = w2.getConfiguration();
      assert config2 != null;
      final int r2 = config2.getInt("row");
      final int c2 = config2.getInt("column");

      return c1 == c2 ? (r1 == r2 ? 0 : (r1 > r2 ? 1 : -1)) : (c1 > c2 ? 1 : -1);
    }
  }

}
