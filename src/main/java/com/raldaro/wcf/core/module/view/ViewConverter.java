/*
 * Gives subclasses a helper that copies a view onto a new component id and locale. The copy comes
 * from the source's createCopy within the source's own module. It then takes the source's module,
 * display name, id and UUID, while its configuration and flow are cleared.
 */
package com.raldaro.wcf.core.module.view;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.EntityConverter;

import java.util.Locale;

public abstract class ViewConverter extends EntityConverter<View> {

	protected View convert(View source, String targetViewComponentId, Locale targetLocale) throws ModuleOperationException {
		Module srcModule = source.getModule();
		View copy = (View) source.createCopy(srcModule, targetLocale);
		copy.setComponentId(targetViewComponentId);
		copy.setModule(srcModule);
		copy.setDisplayName(source.getDisplayName());
		copy.setId(source.getId());
		copy.setUuid(source.getUuid());
		copy.setConfiguration(null);
		copy.setFlow(null);
		return copy;
	}
}
