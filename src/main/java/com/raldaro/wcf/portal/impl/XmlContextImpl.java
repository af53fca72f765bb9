package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.Utility;

/**
 * Generates a schema or instance document.
 */
public class XmlContextImpl extends NonInteractiveRenderContext implements XmlContext {
  /**
   * Constructs a context for generating an instance document via the servlet pipeline.
   *
   * @param response  the servlet response.
   * @param session   the current portal session.
   * @param component a component.
   */
  public XmlContextImpl(@NotNull HttpServletResponse response, @NotNull PortalSession session, @Nullable ViewComponent component) {
    this(response, session, component, false);
  }

  /**
   * Constructs a context for generating a schema or instance document via the servlet pipeline.
   *
   * @param response  the servlet response.
   * @param session   the current portal session.
   * @param component a component.
   * @param isSchema  true to generate a schema; false to generate an instance document.
   */
  public XmlContextImpl(@NotNull HttpServletResponse response, @NotNull PortalSession session, @Nullable ViewComponent component, boolean isSchema) {
    super(response, session, component);
    generateSchema = isSchema;
  }

  /**
   * Constructs a context for generating an instance document outside the servlet pipeline.
   *
   * @param session     the current portal session.
   * @param outputStream the OutputStream to write the data.
   * @param component   a component.
   */
  public XmlContextImpl(@NotNull PortalSession session, @NotNull OutputStream outputStream, @Nullable ViewComponent component) throws IOException {
    super(session, component);

    // getOut returns this writer whenever it is set, so the servlet-response branch never runs for
    // a context built here. The XML declaration is written at once because that branch, which
    // would otherwise write it, is skipped.
    writer = new OutputStreamWriter(outputStream, "UTF-8");
    writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  /**
   * {@inheritDoc}
   *
   * @throws java.io.IOException  in case of an I/O error.
   */
  public void dumpObject(@NotNull Object obj, @Nullable SpecificTimeRange userTimeRange) throws IOException {
    dumpObject(obj, userTimeRange, 1);
  }

  /**
   * {@inheritDoc}
   *
   * @throws java.io.IOException  in case of an I/O error.
   */
  @Override
  public void dumpDataObject(@NotNull final DataObject obj, @Nullable SpecificTimeRange userTimeRange) throws IOException {
    dumpDataObject(obj, userTimeRange, 1);
  }

  /**
   * {@inheritDoc}
   *
   * @throws java.io.IOException  in case of an I/O error.
   */
  @Override
  public void dumpList(@NotNull List<?> list, @Nullable SpecificTimeRange userTimeRange) throws IOException {
    dumpList(list, userTimeRange, 1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSchema() {
    return generateSchema;
  }

  /**
   * {@inheritDoc}
   *
   * @throws java.io.IOException  in case of an I/O error.
   */
  @Override
  @NotNull
  public Writer getOut() throws IOException {
    // The writer is cached after the first call, so headers and the XML declaration are written
    // only once per document.
    if (writer != null) {
      return writer;
    }
    else {
      assert response != null : "The response should not be null";
      // Content type and charset are set before getWriter, because the servlet writer takes its
      // encoding when it is first obtained.
      response.setContentType("text/xml; charset=UTF-8");
      response.setHeader("Content-Disposition", "attachment; filename=\"" + ComponentUtils.getFilename(viewComponent) + (generateSchema ? ".xsd" : ".xml") + "\"");
      writer = response.getWriter();
      writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      return writer;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void flush() throws IOException {
    writer.flush();
  }

  /**
   * Dumps an instance document of the XML schema for the specified object.
   *
   * @param obj          the object to process.
   * @param userTimeRange    the user time range to apply.
   * @param indentLevel  the indentation level.
   * @throws java.io.IOException  in case of an I/O error.
   */
  private void dumpObject(@NotNull Object obj, @Nullable SpecificTimeRange userTimeRange, int indentLevel) throws IOException {
    // indentLevel is a nesting depth, not whitespace. Only a DataObject value raises it; a list
    // keeps its parent's level.
    if (obj instanceof DataObject) {
      dumpDataObject((DataObject) obj, userTimeRange, indentLevel + 1);
    }
    else if (obj instanceof List) {
      dumpList(((List) obj), userTimeRange, indentLevel);
    }
    else if (obj instanceof Date) {
      final Writer out = getOut();
      // Dates are written in xs:dateTime form rather than through Date.toString.
      out.append(Utility.serializeDateTime((Date) obj));
      out.append('\n');
    }
    else {
      final Writer out = getOut();
      // Escaped, so a value containing '<' or '&' cannot break the surrounding element markup.
      StringEscapeUtils.escapeXml(out, obj.toString());
      out.append('\n');
    }
  }

  /**
   * Dumps an instance document of the XML schema for the specified data object.
   *
   * @param obj          the object to process.
   * @param userTimeRange    the user time range to apply.
   * @param indentLevel  the indentation level.
   * @throws java.io.IOException  in case of an I/O error.
   */
  private void dumpDataObject(@NotNull DataObject obj, @Nullable SpecificTimeRange userTimeRange, int indentLevel) throws IOException {
    final Locale referenceLocale = getLocale();
    // The time range is resolved once here and passed down, so nested objects and list items share
    // it.
    if (userTimeRange == null) {
      userTimeRange = TimeRangeUtils.getSpecificTimeRange(this);
    }
    for (Property p : obj.getType().getProperties()) {
      final Object propertyValue = obj.getLocalizedValue(p, referenceLocale, userTimeRange);
      // Null values are skipped. A DataObject value is written only if its property is not a
      // reference and the depth is below 5. Starting from the public entry at level 1, nested
      // objects at levels 2 to 4 appear, while a DataObject value found at level 5 is dropped with
      // no element at all.
      if (propertyValue != null && (!(propertyValue instanceof DataObject) || !p.isReference() && indentLevel < 5)) {
        final String propertyName = StringEscapeUtils.escapeXml(p.getName());
        final Writer out = getOut();
        out.append("<object type=\"");
        // A many-valued property is labelled "List"; any other value type is cast to Type for its
        // qualified name.
        if (p.isMany()) {
          out.append("List");
        }
        else {
          StringEscapeUtils.escapeXml(out, p.getValueType().getQualifiedName());
        }
        // label and id both carry the same escaped property name.
        out.append("\" label=\"").append(propertyName).append("\" id=\"").append(propertyName);
        DataObject unit = p.getUnit();
        if (unit != null) {
          // The unit attribute is emitted only when the unit has a non-null name.
          String unitName = (String) unit.get("name", null);
          if (unitName != null) {
            out.append("\" unit=\"");
            StringEscapeUtils.escapeXml(out, unitName);
          }
        }
        out.append("\">\n");
        dumpObject(propertyValue, userTimeRange, indentLevel);
        out.append("</object>\n");
      }
    }
  }

  /**
   * Dumps an instance document of the XML schema for the specified list.
   *
   * @param list         the list to process.
   * @param userTimeRange    the user time range to apply.
   * @param indentLevel  the indentation level.
   * @throws java.io.IOException  in case of an I/O error.
   */
  private void dumpList(@NotNull List<?> list, @Nullable SpecificTimeRange userTimeRange, int indentLevel) throws IOException {
    // idx advances only for non-null items, so labels stay dense. For example, [a, null, b] yields
    // labels 0 and 1.
    int idx = 0;
    for (Object item : list) {
      if (item != null) {
        final String label = String.valueOf(idx);
        final Writer out = getOut();
        out.append("<object type=\"");
        if (item instanceof DataObject) {
          StringEscapeUtils.escapeXml(out, ((DataObject) item).getType().getQualifiedName());
        }
        else if (item instanceof List) {
          out.append("List");
        }
        else if (item instanceof DataPoint) {
          // A DataPoint is typed by the class of its current value. A null value gives the
          // localized "unknown" text instead.
          final Object dpVal = (((DataPoint) item).getValue(this));
          if (dpVal != null) {
            out.append(dpVal.getClass().getName());
          }
          else {
            out.append(Constants.I18N.getString(getLocale(), "unknown"));
          }
        }
        else {
          out.append(item.getClass().getName());
        }
        out.append("\" label=\"").append(label).append("\" id=\"").append(label).append("\">\n");
        // List items recurse at the list's own level; only DataObject nesting counts toward the
        // depth limit.
        dumpObject(item, userTimeRange, indentLevel);
        out.append("</object>\n");
        ++idx;
      }
    }
  }

  protected Writer writer;
  private boolean generateSchema;
}
