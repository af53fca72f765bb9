/*
 * Converts a stored column layout view into a grid layout view. convert checks the source and lets
 * the inherited conversion produce a grid view. It then rebuilds the root configuration under the
 * grid root type. Finally, convertColumnToGrid replaces each window's configuration with a grid
 * window configuration carrying the same placement, alignment, weights, minimum sizes and display
 * flags.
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

public class ColumnLayoutToGridConverter extends ViewConverter {

  /**
   * Resolved once when the class loads; if the grid component's root type is not registered,
   * initialization throws and the class cannot be used.
   */
  private static final ConfigType gridRootType;

  static {
    gridRootType = ConfigDataUtils.getComponentRootType("wcf.grid2");
    if (gridRootType == null)  {
      throw new IllegalStateException("root type for Grid Layout is missing");
    }
  }


  @Override
  public AbstractView convert(View src, LogBuffer log, Locale locale) throws ModuleOperationException {

    if (!"wcf.column-layout".equals(src.getComponentId()))  {
      throw new IllegalArgumentException("view to be converted is not a Column Layout");
    }

    if (! (src instanceof CompositeViewImpl))  {
      throw new IllegalArgumentException("View to be converted must be a CompositeView");
    }

    CompositeViewImpl view = (CompositeViewImpl)convert(src, "wcf.grid2", locale);

    // Convert the root view config (root,spacing,allowCollapse)
    ConfigDataObject targetConfig = new ConfigDataObjectImpl(gridRootType);
    ConfigDataObject sourceConfig = src.getConfiguration();
    // Only the root properties, spacing and allowCollapse are copied, and the new configuration
    // replaces the source one on the converted view.
    copyRootProperties(sourceConfig, targetConfig, log, locale);
    targetConfig.set("spacing", sourceConfig.getInt("spacing"));
    targetConfig.set("allowCollapse", sourceConfig.getBoolean("allowCollapse"));
    view.setConfiguration(targetConfig);

    // convert each window
    convertColumnToGrid(view.getWindows());

    return view;
  }

  /**
   * Changes the given windows in place. Weights and minimum sizes are copied as ints. The asserts
   * on the window type and on each old configuration only take effect when assertions are enabled.
   */
  public static void convertColumnToGrid(Collection<Window> windows)  {

    ConfigType windowType = ConfigTypeRegistry.getType("component.wcf.grid2", "WindowRoot");
    assert windowType != null;

    for (Window window : windows)  {
      ConfigDataObject oldConfig = window.getConfiguration();
      ConfigDataObject newConfig = new ConfigDataObjectImpl(windowType);

      assert oldConfig != null;
      newConfig.set("column", oldConfig.getInt("column"));
      newConfig.set("row", oldConfig.getInt("row"));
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
  }

}
