/*
 * Renders an ImageReference value as an HTML img tag, as an embedded PDF image, or as an empty
 * string for text output. One shared instance is created lazily through the synchronized
 * getInstance, and the private constructor keeps it the only one. Both markup paths pass the
 * reference's image string through CustomURLHandler: in HTML to get the URL to write, in PDF to
 * load an Image. A non-null value must be an ImageReference, since both paths cast it.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;

import java.awt.Image;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageRenderer extends BaseRenderer {

  //**************************************************************************
  // Variables
  //**************************************************************************

  /**
   * Singleton instance
   */
  private static ImageRenderer instance;

  /**
   * Static logger for writing messages.
   */
  private static final Log LOG = LogFactory.getLog(ImageRenderer.class);

  //**************************************************************************
  // Factory
  //**************************************************************************

  public static synchronized ImageRenderer getInstance() {
    // The method is synchronized so concurrent first calls still share a single instance.
    if (instance == null) {
      instance = new ImageRenderer();
    }
    return instance;
  }


  //**************************************************************************
  // Constructor
  //**************************************************************************

  private ImageRenderer() {
  }

  @NotNull @Override protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
    // the best text alternative for an image is an empty String
    return "";
  }

  @Override protected void renderHTMLImpl(
      @NotNull  RenderContext context,
      @NotNull  Appendable out,
      @Nullable Object value,
      @Nullable RenderConfig renderConfig
  ) throws IOException {

    // A null value writes nothing at all, not even an empty img tag.
    if (value != null) {
      ImageReference imageRef = (ImageReference)value;
      String imageUrl = CustomURLHandler.checkAndProcessIfNeeded(context, imageRef.getImageString());
      String width = imageRef.getWidth();

      // Each optional attribute closes the previous quote before opening its own, and the alt part
      // closes the last one. For example, width 100 and no height gives <img src="u" width="100"
      // alt=""/>. Values are appended without HTML escaping.
      out.append("<img src=\"").append(imageUrl);
      if (width != null) {
        out.append("\" width=\"")
            .append(String.valueOf(width));
      }

      String height = imageRef.getHeight();
      if (height != null) {
        out
            .append("\" height=\"")
            .append(String.valueOf(height));
      }

      out.append("\" alt=\"\"/>");
    }
  }

  @Override protected void renderPDFImpl(
      @NotNull  RenderPDFContext pdfContext,
      @Nullable Object value,
      @Nullable RenderConfig renderConfig
  ) throws IOException {
    String url = null;
    Image img  = null;

    // A load IOException is only logged; img stays null, so nothing is embedded and no error text
    // appears in the PDF.
    if (value != null) {
      url = ((ImageReference)value).getImageString();
      try {
        img = CustomURLHandler.loadImageUrl(pdfContext, url);
      } catch (IOException e) {
        LOG.warn("Error loading image from \""+url+"\"", e);
      }
    }

    if (img != null) {
      try {
        pdfContext.renderEmbedImage(img);
      } catch (EndOfFrameException eofe) {
        LOG.warn("Error rendering image: "+url, eofe);

        String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
        pdfContext.renderError(msg);
      }
    }
  }



}
