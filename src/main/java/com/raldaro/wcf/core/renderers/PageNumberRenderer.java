/*
 * Renders page number values. PDF output prints the value's macro into the current frame in the
 * current text style, while text output is always the fixed string "1". One lazily created
 * instance is shared through a synchronized accessor.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.types.PageNumber;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageNumberRenderer extends BaseRenderer
{

  private static PageNumberRenderer instance;

  private static final Log LOG = LogFactory.getLog(PageNumberRenderer.class);

  /**
   * Synchronized so that two first calls at the same time cannot each create an instance.
   */
  public static synchronized PageNumberRenderer getInstance()
  {
    if (instance == null)
    {
      instance = new PageNumberRenderer();
    }
    return instance;
  }

  private PageNumberRenderer()
  {
  }

  @NotNull
  @Override
  protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
  {
    return "1";
  }

  @Override
  protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
  {
    if (value == null)
    {
      return;
    }
    // A null value prints nothing. Any other value is cast to PageNumber. A full frame is logged
    // as a warning instead of being thrown, so the page is still produced without the number.
    try
    {
      pdfContext.getPDFCurrentFrame().print(pdfContext.getPDFTextStyle(), ((PageNumber) value).getMacro());
    }
    catch (EndOfFrameException eofe)
    {
      LOG.warn("Unable to render page number to current frame.", eofe);
    }
  }
}
