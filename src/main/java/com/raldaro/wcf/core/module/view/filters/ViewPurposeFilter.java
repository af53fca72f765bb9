/*
 * Accepts a view only if it has the purpose given at construction and is preferred for the
 * context's user and user module name. Views that pass then face the ViewFilter checks, and no
 * current module is set.
 */
package com.raldaro.wcf.core.module.view.filters;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.View;

import org.jetbrains.annotations.NotNull;

public class ViewPurposeFilter extends ViewFilter
{
	private final View.Purpose purpose;

	public ViewPurposeFilter(final View.Purpose purpose)
	{
		super();
		this.purpose = purpose;
	}

	@Override
	public boolean accept(final View view, @NotNull final ComponentContext componentContext)
	{
		if (view.hasPurpose(purpose) == false)
			return false;

		if (view.isPreferred(componentContext.getUser(), componentContext.getUserModuleName()) == false)
			return false;

		return super.accept(view, componentContext);
	}

}
