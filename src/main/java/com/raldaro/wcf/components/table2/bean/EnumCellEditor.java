/*
 * Edits enum-typed cells through a client-side dropdown whose options are the instances of a given
 * type. It writes a TableEnumEditor constructor call for the editor's guid. The options are sent
 * as an HTML list of items, each carrying the instance's "value" as the option key and its
 * localized name as the text. A posted key is turned back into the matching instance. Cells show
 * the localized name of a DataObject value and a non-breaking space for anything else.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enumeration cell editor for bean tables.
 */
public class EnumCellEditor implements TableCellEditor {
  /**
   * Type whose instances make up the option list and resolve posted values.
   */
  private final Type enumType;
  /**
   * Identifier passed to the client-side editor constructor.
   */
  private final String guid;

  public EnumCellEditor(@NotNull String guid, @NotNull Type enumType) {
    this.enumType = enumType;
    this.guid = guid;
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();
    out.append("new TableEnumEditor('").append(guid).append("');\n");
  }

  @Override
  public void renderOptions(@NotNull Writer out, @NotNull ComponentContext componentContext) throws IOException {
    StringBuilder htmlResponse = new StringBuilder(64);

    Locale locale = componentContext.getLocale();        // render locale for dropdowns
    SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
    // Each instance of the type becomes one option, in the order getInstances returns them.
    for (DataObject enumDO : enumType.getInstances()) {
      // The option key is the instance's "value" attribute, read for the context's time range and
      // cast to String.
      String value = (String) enumDO.get("value", timeRange);
      // Text is escaped twice: the key and the name are HTML-escaped inside the items, and then
      // the whole list is JavaScript-escaped for the single-quoted string, e.g. the name O'Neil is
      // written as O\'Neil.
      htmlResponse.append("<li wcf:option=\"").append(StringEscapeUtils.escapeHtml(value)).append("\">");
      String name = DataSourceTypeUtils.getEnumName(enumDO, locale);
      htmlResponse.append(StringEscapeUtils.escapeHtml(name)).append("</li>");
    }

    out.append("html: '").append(StringEscapeUtils.escapeJavaScript(htmlResponse.toString())).append("'");
  }


  @Override
  public void renderValidators(@NotNull Writer writer) throws IOException {
     writer.append("[]");
  }

  @Override
  public String getHorizontalAlignment() {
    return null;
  }

  @Nullable
  @Override
  public DataObject getValue(@NotNull ComponentContext componentContext) throws ParseException {
    String jsonFromPOST = componentContext.getParameter("value");
    // An empty or missing parameter gives null, which clears the cell; otherwise the key is looked
    // up among the type's instances.
    return StringUtils.isEmpty(jsonFromPOST) ? null : enumType.getInstance(jsonFromPOST);
  }

  @Override
  public void render(@NotNull Table component, @Nullable Object value, @NotNull Appendable out, @NotNull RenderContext renderContext,
                     int row, int column, @NotNull RenderConfig renderConfig) throws IOException {

    // Data points are resolved first; a failure writes the table's error output instead of the
    // cell.
    if ((value != null) && (value instanceof DataPoint)) {          // resolve the data point to its real value
      try {
        value = ((DataPoint) value).getRealValue(renderContext);
      } catch (RuntimeValueException e) {
        TableUtils.outputErrorRenderer(out, component, renderContext, e, column, null);
        return;
      }
    }

    if (value instanceof DataObject) {
      // The name is localized with the render context's locale, the same lookup the dropdown
      // options use.
      String enumName = DataSourceTypeUtils.getEnumName((DataObject) value, renderContext.getLocale());             // render locale here
      out.append(StringEscapeUtils.escapeHtml(enumName));
    } else {
      // Non-DataObject values, including null, render as a non-breaking space.
      out.append("&nbsp;");
    }
  }
}
