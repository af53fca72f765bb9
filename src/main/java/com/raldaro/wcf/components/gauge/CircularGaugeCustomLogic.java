/*
 * Checks a circular gauge configuration by bounding its offset angle with a limit that depends on
 * the configured shape, and adds a localized error message when the angle falls outside it.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class CircularGaugeCustomLogic extends AbstractComponentCustomLogic {
	@Override
	public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull
                         ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider)
    {
 		ConfigDataObject root = componentEntity.getConfiguration();
        I18n i18n = componentInfo.getI18n();
        Locale locale = componentContext.getLocale();

		// The bound of 134 applies to every shape except "topHalf", which narrows it to 89.
		int max = 134;
		if(root.isSet("shape")){
			String shape = root.getEnumValue("shape");
			if("topHalf".equals(shape)) max = 89;
		}

		int offset = root.getInt("offsetAngle");
		// The check is inclusive at both ends, so an offset of 100 passes for the default shape
		// but fails for "topHalf".
		if(offset < 0 || offset > max){
			// An error is recorded instead of thrown, so the caller can gather every validation
			// message.
			errors.add(i18n.getString(locale, "offsetAngleBad"));
		}
	}
}
