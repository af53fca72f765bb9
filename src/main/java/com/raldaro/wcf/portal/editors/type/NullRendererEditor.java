/*
 * Edits a reference to a null-type renderer: the filter limits choices to non-deprecated renderer
 * entities of type NULL, and a chosen id is wrapped in a NullRendererReference.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;

import org.jetbrains.annotations.NotNull;

public class NullRendererEditor extends AbstractRendererEditor<NullRendererReference> {
   public NullRendererEditor() {
      super("nullRenderer", true);
   }

   @Override
   protected NonDeprecatedEntityFilter<RendererEntity> getFilter() {
      // A new filter is created on each call; the inherited non-deprecated check runs first, so a
      // deprecated entity is rejected before its type is examined.
      return new NonDeprecatedEntityFilter<RendererEntity>() {
         @Override
         public boolean accept(RendererEntity entity, @NotNull ComponentContext componentContext) {
            if(!super.accept(entity, componentContext)) {
               return false;
            }
            return entity.getRendererType() == RendererType.NULL;
         }
      };
   }

   @Override
   protected NullRendererReference getDataRenderer(String rendererId) {
      return new NullRendererReference(rendererId);
   }
}
