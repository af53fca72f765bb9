/*
 * Renders the configured message in place of missing data, ignoring the value it is given on every
 * output path. In HTML and PDF, a rich-text template message is rendered straight from its data
 * point, keeping its formatting. Any other message goes through the inherited message rendering
 * with a null value, so only the message property decides the output. Text and XML output always
 * pass null to the parent and never take the rich-text branch.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.runtimevalue.RichTextTemplateRuntimeValue;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base renderer for custom null renderers, which should provide a message
 * to display in the component when data cannot be found.  This renderer basically
 * offers a message property to display.
 *
 */
public class NullStringRenderer extends MessageRenderer implements NullRenderer {

  //**************************************************************************
  // Override Methods
  //**************************************************************************

  @Override protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {

    // messageRV is set during the parent's configuration step; when it is null this test is false
    // and the inherited path runs, where evaluateMessageProperty returns null.
    if (this.messageRV instanceof RichTextTemplateRuntimeValue) {
      this.messageRV.getDataPoint(renderContext).renderHTML(renderContext, out, renderConfig);
    } else {
      // Passing null drops the value, so the output depends on the message property alone.
      super.renderHTMLImpl(renderContext, out, null, renderConfig);
    }
  }

  @Override protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {

    if (this.messageRV instanceof RichTextTemplateRuntimeValue) {
      this.messageRV.getDataPoint(pdfContext).renderPDF(pdfContext, renderConfig);
    } else {
      super.renderPDFImpl(pdfContext, null, renderConfig);
    }
  }

  @NotNull @Override protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
    return super.getRenderedTextImpl(componentContext, null, renderConfig);
  }

  @Override protected void renderXMLImpl(@NotNull XmlContext xmlContext, @Nullable Object value) throws IOException {
    super.renderXMLImpl(xmlContext, null);
  }
}
