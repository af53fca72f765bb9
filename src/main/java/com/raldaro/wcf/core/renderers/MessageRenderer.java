package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer for error messages or exceptions.  Can be extended, and the
 * {@link #evaluateMessage(ComponentContext, Object) method overridden}
 * to determine what the message that is rendered is based on.
 *
 */
public class MessageRenderer extends StringRenderer {
  /**
   * Every output path passes the evaluateMessage result, not the raw value, to StringRenderer.
   */
  private static final Log LOG = LogFactory.getLog(MessageRenderer.class);

  //**************************************************************************
  // Constants
  //**************************************************************************
  private static final String MESSAGE_PROPERTY_NAME = "message";

  //**************************************************************************
  // Variables
  //**************************************************************************

  protected RuntimeValue messageRV = null;

  //**************************************************************************
  // Override Methods
  //**************************************************************************

  @Override protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig) {

    // When the property is unset, the previous messageRV is kept (initially null).
    if (rootConfig.isSet(MESSAGE_PROPERTY_NAME)) {
      this.messageRV = (RuntimeValue) rootConfig.get(MESSAGE_PROPERTY_NAME);
    }

    super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
  }

  @Override protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {
    // The value is replaced by the evaluated message, which may be null.
    super.renderHTMLImpl(renderContext, out, evaluateMessage(renderContext, value), renderConfig);
  }

  @Override protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {
    super.renderPDFImpl(pdfContext, evaluateMessage(pdfContext, value), renderConfig);
  }

  @NotNull @Override protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
    return super.getRenderedTextImpl(componentContext, evaluateMessage(componentContext, value), renderConfig);
  }

  //**************************************************************************
  // Methods
  //**************************************************************************

  /**
   * This method is called from the renderXXX and getRenderedText methods
   * to evaluate the message object.  The default implementation returns the
   * static message if set. However, subclases can change
   * this behavior by overriding this method.
   *
   * @param componentContext the context
   * @param value the value for the request
   * @return the text of the message (i.e. the thing that should be passed
   * to the super.renderXXX methods).
   */
  @Nullable protected String evaluateMessage(@NotNull ComponentContext componentContext, @Nullable Object value) {
    // The default ignores the value entirely and returns only the configured message.
    return evaluateMessageProperty(componentContext);
  }

  /**
   * @return the static MESSAGE text property.
   */
  @Nullable protected String evaluateMessageProperty(@NotNull ComponentContext componentContext) {
    String evaluatedMessage = null;

    if (messageRV != null) {

      DataPoint dataPoint = messageRV.getDataPoint(componentContext);
      // A data point carrying an exception is logged and yields null, so callers render no
      // configured message.
      if (dataPoint.getException() != null) {
        LOG.warn("Exception evaluating runtime value for null renderer message: " + dataPoint.getException());
      } else {
        evaluatedMessage = dataPoint.getRenderedText(componentContext);
      }
    }

    return evaluatedMessage;
  }
}
