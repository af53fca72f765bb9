/*
 * Validates a map topology's configuration, reporting an error when its tags list is present but
 * empty.
 */
package com.raldaro.wcf.components.topology.map;

import com.raldaro.wcf.components.topology.BaseTopologyCustomLogic;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class MapCustomLogic extends BaseTopologyCustomLogic {

    /**
     * Adds the localized tagNotConfigured message only when the tags entry exists and is an empty
     * list; a missing entry adds nothing. The entry must be a List, or the cast fails.
     */
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        I18n i18n = componentInfo.getI18n();
        Locale locale = componentContext.getLocale();
        ConfigDataObject root = componentEntity.getConfiguration();
        // Check that at least one tag has been selected
        Object tagObject = root.get("tags");
        if (tagObject != null) {
            List<?> tags = (List) tagObject;
            if (tags.isEmpty()) {
                errors.add(i18n.getString(locale, "tagNotConfigured"));

            }            
        }
       
    }
}
