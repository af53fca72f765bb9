/*
 * Lets the user pick an error renderer. The filter keeps only entities that the base filter
 * accepts and whose renderer type is ERROR, and the chosen id is wrapped in an
 * ErrorRendererReference.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;

import org.jetbrains.annotations.NotNull;

/**
 * An editor for {@link ErrorRendererReference} objects
 */
public class ErrorRendererEditor extends AbstractRendererEditor<ErrorRendererReference> {

    public ErrorRendererEditor() {
        super("errorRenderer", true);
    }

    @Override
    protected NonDeprecatedEntityFilter<RendererEntity> getFilter() {
        return new NonDeprecatedEntityFilter<RendererEntity>() {
            @Override
            public boolean accept(RendererEntity entity, @NotNull ComponentContext componentContext) {
                // The base filter's verdict comes first, and a rejection there ends the check.
                if (!super.accept(entity, componentContext)) {
                    return false;
                }

                // Unlike the data renderer editor, no configured input type narrows this list, so
                // every accepted ERROR renderer is offered.
                return entity.getRendererType() == RendererType.ERROR;
            }
        };
    }

    @Override
    protected ErrorRendererReference getDataRenderer(String rendererId) {
        return new ErrorRendererReference(rendererId);
    }
}
