/*
 * Edits a table portlet's visible row limit and whether those table settings are kept as the
 * user's default. The constructor loads the user's custom settings and starts with the checkbox
 * checked only when a stored table config already exists there. render shows that checkbox and a
 * row-limit input seeded from the shared config. Each processField call first updates the config
 * or the persist flag, then either stores a fresh copy of the config in the user settings or
 * removes it.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supports optionally persisting table parameters
 * with the saved user portlet.
 */
public class TableOptionsEditor extends AbstractComponent implements WizardPanel {
  /**
   * Key under which the copied table config is kept in the user's custom settings; its presence
   * alone decides the initial checkbox state.
   */
  private static final String TABLE_PORTLET_OPTION_ID = "wcf.rowTablePortletOption";
  private static final String USE_AS_DEFAULT = "useAsDefault";

  private static final String ID = "wcf.tableOptionsEditor";

  /**
   * Shared with the caller; processField writes the row limit into it and copies it whenever
   * persist is set.
   */
  private final ConfigDataObject config;
  private final I18n i18n;
  private boolean persist = true;
  private CustomSettings settings;

  /**
   * Constructor.
   * @param config previously set values from the portlet configuration editor (must not be <code>null</code>)
   * @param i18n for the current module (must not be <code>null</code>)
   * @param userModuleName for storing and retrieving user persisted property values.
   */
  public TableOptionsEditor(@NotNull ConfigDataObject config, @NotNull final I18n i18n, @NotNull final String userModuleName) {
    super(ID);
    this.i18n = i18n;
    this.config = config;
    this.settings = CustomSettings.getUserSettings(userModuleName);
    // A user with a stored table config sees the default checkbox checked; without one it starts
    // unchecked.
    persist = this.settings.getCustomConfig(TABLE_PORTLET_OPTION_ID) != null;
  }

  /** {@inheritDoc} */
  public void render(@NotNull RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    out.append("<table class=\"fieldBlock border\"><tr><td>");
    RenderUtils.renderCheckbox(out, USE_AS_DEFAULT, "true", persist, false, null);
    out.append("<label style=\"vertical-align: middle\">").append(i18n.getHtmlString(renderContext.getLocale(), USE_AS_DEFAULT)).append("</label></td></tr></table>");
    // The input shows the current limit; a config holding 30 renders the value "30".
    final String limit = String.valueOf(config.getInt("largeDataVisibleRowLimit"));
    out.append("<table class=\"fieldBlock border\"><tr><td><label>").append(i18n.getHtmlString(locale, "maximumHeight")).append("</label></td><td>");
    RenderUtils.renderTextInput(out, "rowLimit", "20", limit, false, null);
    out.append(i18n.getHtmlString(locale, "editorRows"));
    out.append("</td></tr></table>");
  }

  /** {@inheritDoc} */
  public void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value) {
    if ("rowLimit".equals(name) && value != null) {
      try {
        // A non-numeric value such as "abc" throws here, so the config keeps its old limit while
        // the persist step below still runs.
        final int intValue = Integer.valueOf(value);
        config.set("largeDataVisibleRowLimit", intValue);
      } catch (NumberFormatException e) {
        value = null;
      }
    }
    if (name.equals(USE_AS_DEFAULT)) {
      // Any non-null value checks the option, and only null clears it.
      persist = value != null;
    }

    // Runs for every field, so each processed field refreshes or removes the stored copy to match
    // the current flag.
    if (persist) {
      // A new object of the config's type receives the values, and that object, not the live
      // config, goes into the settings.
      final ConfigDataObject newConfig = new ConfigDataObjectImpl(config.getType());
      ConfigDataUtils.copy(newConfig, config);
      settings.addCustomConfig(TABLE_PORTLET_OPTION_ID, newConfig);
    } else {
      settings.removeCustomConfig(TABLE_PORTLET_OPTION_ID);
    }

  }

  /** {@inheritDoc} */
  public boolean processInput(@NotNull ComponentContext componentContext) {
    // trimToNull turns a blank or whitespace entry into null, which skips parsing and leaves the
    // limit as it was.
    processField(componentContext, "rowLimit", StringUtils.trimToNull(componentContext.getParameter("rowLimit")));
    return true;
  }

  /** {@inheritDoc} */
  public void renderValidators(@NotNull RenderContext renderContext) throws IOException {
    // The browser requires a positive integer before submitting, so server-side parsing normally
    // sees digits.
    renderContext.getScriptOut().append("rowLimit: [new ValidateRequired(), new ValidatePositiveInteger()]");
  }

}
