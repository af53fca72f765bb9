/*
 * Writes HTML table rows for data source editor forms and reads form parameters. Each render
 * method emits one row: a label cell from the locale bundle, then either the HTML-escaped value as
 * text or a text input.
 */
package com.raldaro.wcf.datasupport.datasource;

import com.raldaro.wcf.datasupport.util.LocaleBundle;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorUtils {
  @Nullable
  public static String getParameter(@NotNull final Map<String, String[]> parameters, @NotNull final String name) {
    final String[] values = parameters.get(name);
    // Takes only the first value of a multi-valued parameter; an absent name gives null.
    return (values == null) ? null : values[0];
  }

  public static void renderDisplayProperty(@NotNull final Writer out,
                                           @NotNull final Locale locale, @NotNull final LocaleBundle bundle, @NotNull final String labelKey,
                                           @Nullable final String value) throws IOException {
    out.append("<tr><td><label>").append(bundle.getHtmlString(locale, labelKey)).
        append("</label></td><td>");
    if (value != null) {
      StringEscapeUtils.escapeHtml(out, value);
    }
    out.append("</td></tr>");
  }

  public static void renderEditProperty(@NotNull final Writer out,
                                        @NotNull final Locale locale, @NotNull final LocaleBundle bundle, @NotNull final String labelKey,
                                        @NotNull final String name, @NotNull final String size, @Nullable final String value)
      throws IOException {
    out.append("<tr><td><label>").append(bundle.getHtmlString(locale, labelKey)).
        append("</label></td>").append("<td><input type=\"text\" name=\"").append(name).
        append("\" size=\"").append(size);
    // With a null value the value attribute is left out, and the quote appended at the end closes
    // either size or value. For example, name "host", size "40" and no value give <input
    // type="text" name="host" size="40"/>.
    if (value != null) {
      out.append("\" value=\"");
      StringEscapeUtils.escapeHtml(out, value);
    }
    out.append("\"/></td></tr>");
  }
}
