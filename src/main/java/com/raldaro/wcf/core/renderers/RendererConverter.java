/*
 * Converts a renderer entity to another handler. The source is copied within its own module and
 * locale, the copy is pointed at the target renderer id, and the source's module, display name, id
 * and uuid are kept.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.base.EntityConverter;

import java.util.Locale;

abstract public class RendererConverter
  extends EntityConverter<RendererEntity>
{
  protected RendererEntity convert(RendererEntity source,
                                   String targetRendererId,
                                   Locale locale) throws ModuleOperationException
  {
    Module srcModule = source.getModule();
    RendererEntity copy = (RendererEntity) source.createCopy(srcModule, locale);
    copy.setHandler(targetRendererId);
    copy.setModule(srcModule);
    copy.setDisplayName(source.getDisplayName());
    copy.setId(source.getId());
    copy.setUuid(source.getUuid());

    // The copy starts with no configuration, so no settings from the source handler carry over.
    copy.setConfiguration(null);

    return copy;
  }
}
