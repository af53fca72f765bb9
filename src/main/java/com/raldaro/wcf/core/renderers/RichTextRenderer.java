/*
 * Renders RichText values through one shared instance. Text output uses the plain-text form, while
 * HTML output appends the stored value unescaped. A null value gives an empty string, or no HTML
 * at all.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.types.RichText;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextRenderer extends BaseRenderer
{

  private static final RichTextRenderer INSTANCE = new RichTextRenderer();

  public static RichTextRenderer getInstance()
  {
    return INSTANCE;
  }

  private RichTextRenderer()
  {
    super();
  }

  @NotNull
  @Override
  protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
  {
    if (value != null)
    {
      // Any non-null value that is not RichText fails this cast with a ClassCastException.
      RichText richText = (RichText) value;
      return richText.toPlainText();
    }

    return "";
  }

  @Override
  protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
  {
    if (value != null)
    {
      RichText richText = (RichText) value;
      out.append(richText.getValue());
    }
  }
}
