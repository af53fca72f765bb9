/*
 * Adds a history sparkline checkbox to the metrics portlet editor and stores its state in the
 * showHistory property. render appends the checkbox after the base editor's form, pre-checked from
 * the current showHistory value. processField turns an incoming showSparkline field into that
 * boolean before passing every field to the base editor.
 */
package com.raldaro.wcf.components.severity.metriclist;

import com.raldaro.wcf.components.portal.data.AbstractMetricsPortletEditor;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetricsListEditor extends AbstractMetricsPortletEditor {

  public MetricsListEditor(@NotNull ConfigDataObject config, @NotNull String mode, @NotNull String userModuleName) {
    super(config, mode, userModuleName);
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    // The checkbox table is written after the base editor's output, so it appears below the
    // inherited fields.
    super.render(renderContext);
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    I18n i18n = ConfigTypeRegistry.getI18N(config.getType().getNamespace());

    out.append("<table class=\"fieldBlock\"><tr><td>");
    RenderUtils.renderCheckbox(out, "showSparkline", "true", ConversionUtils.convertToBoolean(config.get("showHistory")), false, (String[][])null);
    RenderUtils.renderLabel(out, i18n.getString(locale, "showSparkline"), "showSparklineLabel");
    out.append("</td></tr></table>");
  }

  @Override
  public void processField(@NotNull ComponentContext componentContext,@NotNull  String name, @Nullable String value) {
    if("showSparkline".equals(name)) {
      // Any non-null value counts as checked and null as unchecked, so the stored flag depends
      // only on presence and never on the text.
      config.set("showHistory",Boolean.valueOf(value != null));
    }
    // The base editor still receives every field, including showSparkline.
    super.processField(componentContext,name,value);
  }
}
