/*
 * Checks column and row layouts for gaps and describes windows by their grid position. validate
 * reads each configured window's row or column index and marks it in a list of flags, then adds a
 * localized error for every lower index left unmarked; getWindowInfo falls back to a localized row
 * and column text when the base class gives no info.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for custom logic for column & row layout containers.
 * <p/>
 * Contains validation for column & row layout.
 *
 */

public class BaseColumnRowLayoutCustomLogic extends BaseLayoutCustomLogic {
  public static final String COLUMN_LAYOUT_ID = "wcf.column-layout";
  public static final String ROW_LAYOUT_ID = "wcf.row-layout";

  @Override
  public void validate(@NotNull final ComponentEntity componentEntity, @NotNull final List<String> errors, @NotNull final ComponentContext componentContext, @NotNull final ContextKeyMetaDataProvider provider) {

    // last_entry is the highest index seen so far; tracker holds one flag per index from 0 to
    // last_entry.
    int last_entry = -1;
    final List<Boolean> tracker = new ArrayList<Boolean>();

    // The component id picks the axis: the row layout checks the row setting, and any other id
    // checks column.
    final boolean isRow = ROW_LAYOUT_ID.equals(componentEntity.getComponentId());
    // The entity must be a CompositeView, otherwise this cast throws.
    final Collection<Window> windows = ((CompositeView) componentEntity).getWindows();
    for (final Window window : windows) {
      final ConfigDataObject configRoot = window.getConfiguration();
      if (configRoot == null) {
        continue;
      }
      final int entry = isRow ? configRoot.getInt("row") : configRoot.getInt("column");
      // Pads tracker with FALSE up to entry, so the set below stays in range for any entry not
      // below zero.
      while (entry > last_entry) {
        ++last_entry;
        tracker.add(Boolean.FALSE);
      }
      tracker.set(entry, Boolean.TRUE);
    }

    final Locale locale = componentContext.getLocale();
    // The highest index is always marked, so it is skipped. Example: windows in columns 0 and 2
    // give [TRUE, FALSE, TRUE] and last_entry 2, so one error is reported, for column 1. With no
    // configured windows last_entry stays -1 and nothing is reported.
    for (int i = 0; i < last_entry; ++i) {
      if (!tracker.get(i)) {
        final String error = Constants.I18N.getHtmlString(locale, isRow ? "rowContainsNoWindows" : "columnContainsNoWindows", new Object[]{i});
        errors.add(error);
      }
    }
  }

  @Override
  protected String getWindowInfo(final Window window, final Locale locale) {
    final String info = super.getWindowInfo(window, locale);
    // StringUtils.isEmpty treats null and the empty string alike, so either one yields the row and
    // column text.
    if (StringUtils.isEmpty(info)) {
      final ConfigDataObject windowConfig = window.getConfiguration();
      assert windowConfig != null;
      return Constants.I18N.getString(locale, "tableInfo", new Object[]{windowConfig
          .getInt("row"), windowConfig.getInt("column")});
    } else {
      return info;
    }
  }
}
