package com.raldaro.wcf.core.module.view.filters;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Filters out views that are forward references.
 */
public class ViewFilter extends NonDeprecatedEntityFilter<View>
{
	/**
	 * Stored policy; accept in this class does not read it.
	 */
	protected View.FilterBy filterBy;

	public ViewFilter()
	{
		super();
	}

	public ViewFilter(Module currentModule)
	{
		super(currentModule);
	}

	/**
	 * Set view filter policy.
	 * 
	 * @param filterBy
	 *            one of the View.FilterBy values
	 */
	public void setFilterBy(View.FilterBy filterBy)
	{
		this.filterBy = filterBy;
	}

	/**
	 * Forward references are rejected before the superclass's deprecation check runs.
	 */
	@Override
	public boolean accept(View view, @NotNull ComponentContext componentContext)
	{
		// filter out forward references
		if (view instanceof EntityForwardReference)
			return false;

		return super.accept(view, componentContext);
	}

}
