/*
 * Renders an error message for a component, turning a Throwable, or a List holding Throwables,
 * into the text that the inherited message rendering then outputs. Configuration is read in two
 * steps: first the verbose flag is set from the tree config, then the parent reads its message
 * property. evaluateMessage depends on both. In verbose mode the configured message is followed by
 * full stack traces. Otherwise the configured message wins, and the exception's own message is
 * only a fallback.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer for error messages or exceptions.
 */
public class ErrorRendererImpl extends MessageRenderer implements ErrorRenderer {

  //**************************************************************************
  // Variables
  //**************************************************************************

  /** The flag variable for the verbose toggle property */
  private boolean verbose;

  private static final String VERBOSE_PROPERTY_NAME = "verbose";


  //**************************************************************************
  // Override Methods
  //**************************************************************************

  @Override protected void addClasses(Set<String> classes) {
    classes.add("errorMessage");
  }

  @Override protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig) {

    // Reset to false when the property is absent, so a reconfigured instance never keeps verbose
    // from an earlier configuration.
    if (rootConfig.isSet(VERBOSE_PROPERTY_NAME)) {
      this.verbose = rootConfig.getBoolean(VERBOSE_PROPERTY_NAME);
    } else {
      this.verbose = false;
    }

    // The parent call fills messageRV, which evaluateMessageProperty reads when evaluateMessage
    // runs.
    super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
  }

  @Override public void renderXMLImpl(
      @NotNull  XmlContext xmlContext,
      @Nullable Object value
  ) throws IOException {

    // A Throwable is never passed to the parent XML renderer; a fixed object element is written
    // instead, whatever the exception holds.
    if (value instanceof Throwable) {
      Writer out = xmlContext.getOut();
      // return the default throwable xml
      out.append("<object type=\"Exception\" id=\"value\" label=\"value\"/>\n");
    } else {
      super.renderXMLImpl(xmlContext, value);
    }
  }

  /**
   * @return the rendered message, either from the value if it is a Throwable or List containing Throwables
   *         if VERBOSE has been set, or the static message if set.
   */
  @Override @Nullable protected String evaluateMessage(@NotNull ComponentContext componentContext, Object value) {
    // Null when no message property is configured or its data point carries an exception.
    String evaluatedMessage = evaluateMessageProperty(componentContext);

    if (this.verbose) {
      if (value instanceof Throwable) {
        StringBuilder sb = new StringBuilder(1024);
        if (evaluatedMessage != null) {
          sb.append(evaluatedMessage);
          sb.append('\n');
        }
        sb.append(getStackTraceAsString((Throwable)value));

        evaluatedMessage = sb.toString();
      } else if (value instanceof List) {
        StringBuilder sb = new StringBuilder(1024);
        if (evaluatedMessage != null) {
          sb.append(evaluatedMessage);
          sb.append('\n');
        }

        // Each Throwable element adds its stack trace and a newline, while null and non-Throwable
        // elements are skipped. A list with no Throwables yields the configured message plus a
        // newline, or an empty string if no message is set.
        List<Object> list = (List<Object>)value;
        for (Object innerValue : list) {
          if (innerValue != null && innerValue instanceof Throwable) {
            //noinspection CallToPrintStackTrace
            sb.append(getStackTraceAsString((Throwable)innerValue));
            sb.append('\n');
          }
        }

        evaluatedMessage = sb.toString();
      }

    } else {
      // Without verbose, the exception text is only a fallback. For a list, only the first element
      // is looked at, so ["x", ex] yields null.
      if (evaluatedMessage == null) {
        if (value instanceof Throwable) {
          evaluatedMessage = ((Throwable)value).getMessage();
        } else if (value instanceof List) {
          List<Object> list = (List<Object>)value;

          Object insideList = list.isEmpty() ? null : list.get(0);
          if (insideList != null && insideList instanceof Throwable) {
            evaluatedMessage = ((Throwable)insideList).getMessage();
          }
        }
      }
    }

    return evaluatedMessage;
  }




  //**************************************************************************
  // Private Methods
  //**************************************************************************

  /**
   * @return The stack trace for the given Throwable as a String.
   */
  private static String getStackTraceAsString(Throwable t) {
    // printStackTrace writes through the PrintWriter into this in-memory buffer, whose contents
    // toString returns; 256 is only the starting capacity.
    Writer stackWriter = new CharArrayWriter(256);
    PrintWriter pw = new PrintWriter(stackWriter);
    t.printStackTrace(pw);

    return stackWriter.toString();
  }
}
