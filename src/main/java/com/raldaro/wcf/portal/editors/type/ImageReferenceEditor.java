/*
 * Edits an image reference by delegating to an ImageSelector child. init creates a fresh selector,
 * setRenderData gives it the module and the current reference, and renderBody lets it render
 * itself. getValue builds an ImageReference from the submitted value parameter.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.imageselector.ImageSelector;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ImageReferenceEditor extends AbstractTypeEditor<ImageReference> {
   private ImageSelector selector;

   public ImageReferenceEditor() {
      super("imageReference");
   }

   @Override
   public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList) {
      super.init(parentPath, currentType, currentList);
      // A new selector replaces any earlier one on each init, so state set on a previous selector
      // is dropped.
      selector = new ImageSelector(this, "selector", false);
   }

   @Override
   public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
      super.setRenderData(componentContext, valueToRender, valueMetaData);
      Module module;
      // The module comes from the metadata itself or from configuration metadata; other metadata
      // gives the selector a null module.
      if(valueMetaData instanceof Module) {
         module = (Module)valueMetaData;
      } else if(valueMetaData instanceof ConfigurationEditorMetaData) {
         ConfigurationEditorMetaData md = (ConfigurationEditorMetaData)valueMetaData;
         module = md.getModule();
      } else {
         module = null;
      }
      selector.setModule(module);
      // A null value passes through the cast unchanged; any non-null value must be an
      // ImageReference or the cast throws.
      selector.setReference((ImageReference)valueToRender);
   }

   @Override
   public final Component getComponent(@NotNull String componentId) {
      // The selector is the only child, so it is returned whatever id is asked for.
      return selector;
   }

   @Override
   protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
      selector.render(renderContext);
   }

   @Override
   public ImageReference getValue(ComponentContext componentContext) {
      String value = componentContext.getParameter("value");
      assert value != null;
      return new ImageReference(value);
   }
}
