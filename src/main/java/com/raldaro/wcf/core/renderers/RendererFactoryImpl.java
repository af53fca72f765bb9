/*
 * Picks a default renderer for a value. A number input type gets a newly built NumberUnitRenderer
 * that carries the property's precision and the given unit. Other values are matched by their
 * runtime class to shared renderer instances, and anything unmatched falls back to
 * DefaultRenderer. The null and error renderers are two static instances that differ only in their
 * constructor string.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.renderer.RendererFactory;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.types.PageNumber;
import com.raldaro.wcf.core.types.RichText;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RendererFactoryImpl implements RendererFactory
{

  private static final DefaultNullErrorRenderer DEFAULT_NULL_RENDERER = new DefaultNullErrorRenderer("null");
  private static final DefaultNullErrorRenderer DEFAULT_ERROR_RENDERER = new DefaultNullErrorRenderer("error");

  @NotNull
  @Override
  public NullRenderer getDefaultNullRenderer()
  {
    return DEFAULT_NULL_RENDERER;
  }

  @NotNull
  @Override
  public ErrorRenderer getDefaultErrorRenderer()
  {
    return DEFAULT_ERROR_RENDERER;
  }

  @NotNull
  @Override
  public DataRenderer getDefaultRenderer(@Nullable Object value, @Nullable Type inputType,
                                         @Nullable Property property, @Nullable DataObject unit)
  {
    // The input type is checked before the value's class, so a number type wins even when the
    // value is, for example, a List. With a null type, only the value's class decides.
    if (inputType != null)
    {
      if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, inputType))
      {
        // number renderers are not cached, a new one is created for each request
        return NumberUnitRenderer.getInstance(null, property, unit, null, null);
      }
    }
    // instanceof is false for null, so a null value with no number type ends at DefaultRenderer.
    if (value instanceof ImageReference)
    {
      return ImageRenderer.getInstance();
    }
    else
    if (value instanceof PageNumber)
    {
      return PageNumberRenderer.getInstance();
    }
    else
    if (value instanceof IconReference || value instanceof Icon)
    {
      return IconRenderer.getDefaultInstance();
    }
    else
    if (value instanceof RichText)
    {
      return RichTextRenderer.getInstance();
    }
    else
    if (value instanceof List)
    {
      return ListRenderer.getDefaultInstance();
    }
    else
    {
      return DefaultRenderer.getInstance();
    }
  }
}
