/*
 * Checks a perspectives component's configuration. It resolves the metadata of the "perspectives"
 * value and reports a localized error, naming the offending type, when that value's data object
 * type is not assignable to the Perspective type.
 */
package com.raldaro.wcf.components.perspectives;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Validator for Perspectives viewer component.
 */
public class PerspectivesCustomLogic extends AbstractComponentCustomLogic {

   /**
    * Type that every configured perspectives value must be assignable to; it is looked up once,
    * when the class loads.
    */
   private static final Type PERSPECTIVE = TypeRegistry.getType("wcf.perspectives", "Perspective");

   public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                        @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
      final ConfigDataObject config = componentEntity.getConfiguration();
      final ValueMetaData metaData = DataSupport.getMetaData(config.get("perspectives"), provider, componentContext);
      final Type dataObjectType = metaData.getDataObjectType();
      // When the metadata gives no data object type, the check is skipped and no error is added,
      // so only a known, incompatible type is reported.
      if (dataObjectType != null && !TypeSupport.isAssignableFrom(PERSPECTIVE, dataObjectType)) {
         errors.add(componentInfo.getI18n().getString(componentContext.getLocale(), "perspectivesTypeMismatch", new Object[]{dataObjectType.getQualifiedName()}));
      }
   }
}
