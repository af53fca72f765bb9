/*
 * Turns a grid layout view into a column layout view. convert checks that the source is a
 * composite grid view, builds the target view with a new root configuration that keeps spacing and
 * allowCollapse, and then passes the view's windows to convertGridToColumn. That method gives each
 * window a column-layout window configuration with the same cell, alignment, weights, sizes and
 * flags. It then renumbers the windows so that columns and rows run from zero with no gaps.
 */
package com.raldaro.wcf.components.columnlayout;

import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.view.ViewConverter;
import com.raldaro.wcf.core.module.view.impl.AbstractView;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.layouts.VerticalAlignment;

import java.util.Collection;
import java.util.Locale;

public class GridToColumnLayoutConverter extends ViewConverter {
    private final static ConfigType columnRootType = ConfigDataUtils.getComponentRootType("wcf.column-layout"); //$NON-NLS-1$

    static {
        // A missing root type fails class initialization, so convert never runs with a null type.
        if (columnRootType == null) {
            throw new IllegalStateException("root type for Row Layout is missing"); //$NON-NLS-1$
        }
    }

    @Override
    public AbstractView convert(final View src, final LogBuffer log, final Locale locale) throws ModuleOperationException {
      // Both checks run before anything is built, so an unsuitable view produces no partial
      // result.
      if (!"wcf.grid2".equals(src.getComponentId())) { //$NON-NLS-1$
        throw new IllegalArgumentException("view to be converted is not a Grid Layout");
      }
      if (!(src instanceof CompositeViewImpl)) {
        throw new IllegalArgumentException("View to be converted must be a CompositeView");
      }
      CompositeViewImpl view = (CompositeViewImpl) convert(src, "wcf.column-layout", locale); //$NON-NLS-1$
      ConfigDataObject targetConfig = new ConfigDataObjectImpl(columnRootType);
      ConfigDataObject sourceConfig = src.getConfiguration();
      // Root configuration is fully built and installed before the windows are converted.
      copyRootProperties(sourceConfig, targetConfig, log, locale);
      targetConfig.set("spacing", sourceConfig.getInt("spacing")); //$NON-NLS-1$ //$NON-NLS-2$
      targetConfig.set("allowCollapse", sourceConfig.getBoolean("allowCollapse")); //$NON-NLS-1$ //$NON-NLS-2$
      view.setConfiguration(targetConfig);
      convertGridToColumn(view.getWindows());
      return view;
    }
    
    /**
     * Changes the given windows in place. A negative column or row would index outside the array
     * below. An empty collection only creates a one-cell array.
     */
    public static void convertGridToColumn(Collection<Window> windows) {
        ConfigType windowType = ConfigTypeRegistry.getType("component.wcf.column-layout", "WindowRoot");
        assert (windowType != null);
        // The largest indices seen decide how big the cell array must be.
        int maxrow = 0;
        int maxcol = 0;
        for (Window window : windows) {
            ConfigDataObject oldConfig = window.getConfiguration();
            ConfigDataObject newConfig = new ConfigDataObjectImpl(windowType);
            assert (oldConfig != null);
            int col = oldConfig.getInt("column");
            newConfig.set("column", col);
            if (col > maxcol) {
                maxcol = col;
            }
            int row = oldConfig.getInt("row");
            newConfig.set("row", row);
            if (row > maxrow) {
                maxrow = row;
            }
            HorizontalAlignment ha = (HorizontalAlignment) (Object) oldConfig.getEnum("align");
            newConfig.set("align", ha);
            VerticalAlignment va = (VerticalAlignment) oldConfig.getEnum("valign");
            newConfig.set("valign", va);
            newConfig.set("hweight", oldConfig.getInt("hweight"));
            newConfig.set("vweight", oldConfig.getInt("vweight"));
            newConfig.set("minWidth", oldConfig.getInt("minWidth"));
            newConfig.set("minHeight", oldConfig.getInt("minHeight"));
            newConfig.set("showBorder", oldConfig.getBoolean("showBorder"));
            newConfig.set("showTitle", oldConfig.getBoolean("showTitle"));
            newConfig.set("collapsed", oldConfig.getBoolean("collapsed"));
            window.setConfiguration(newConfig);
        }
        // Largest index plus one gives the size: windows in columns 0 and 3 give maxcol 4.
        maxrow++;
        maxcol++;
        Window[][] cells = new Window[maxcol][];
        for (int i = 0; i < maxcol; ++i) {
            cells[i] = new Window[maxrow];
            for (int j = 0; j < maxrow; ++j) {
                cells[i][j] = null;
            }
        }
        // Positions are read from the new configurations, which still hold the original grid
        // numbers. If two windows share a cell, the later one takes the slot, and the earlier one
        // keeps its original numbers.
        for (Window window : windows) {
            ConfigDataObject config = window.getConfiguration();
            assert (config != null);
            int col = config.getInt("column");
            int row = config.getInt("row");
            cells[col][row] = window;
        }
        // compact the grid: renumber occupied cells, skipping empty columns and gaps in rows
        int curr_col = 0;
        // Example: windows at (column 0, row 2), (2, 0) and (2, 5). Column 1 is empty and is
        // skipped. They become (0, 0), (1, 0) and (1, 1).
        for (int i = 0; i < maxcol; ++i) {
            boolean colIsEmpty = true;
            int curr_row = 0;
            for (int j = 0; j < maxrow; ++j) {
                Window win = cells[i][j];
                if (win != null) {
                    ConfigDataObject config = win.getConfiguration();
                    assert (config != null);
                    config.set("column", curr_col);
                    config.set("row", curr_row);
                    ++curr_row;
                    colIsEmpty = false;
                }
            }
            // Only an occupied column moves the output column forward, so empty grid columns leave
            // no gap.
            if (!colIsEmpty) {
                ++curr_col;
            }
        }
    }
}
