/*
 * Filters views so that one chosen view is rejected by comparing fully qualified ids, and every
 * other view goes on to the ViewFilter checks. setViewToExclude records the id, and accept
 * compares against it before deferring to the superclass.
 */
package com.raldaro.wcf.core.module.view.filters;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;

import org.jetbrains.annotations.NotNull;

public class NoSelfReferenceViewFilter extends ViewFilter
{
	/**
	 * Kept non-null, since null inputs are stored as an empty string, so the equals call in accept
	 * cannot throw on this side.
	 */
	private String viewIdToExclude = "";

	public NoSelfReferenceViewFilter()
	{
		super();
	}

	public NoSelfReferenceViewFilter(Module currentModule)
	{
		super(currentModule);
	}

	/**
	 * Sets the view that this filter rejects; null clears the exclusion.
	 * @param viewToExclude view to reject, or null
	 */
	public void setViewToExclude(final View viewToExclude)
	{
		if (viewToExclude == null)
		{
			viewIdToExclude = "";
		}
		else
		{
			String fqId = viewToExclude.getFullyQualifiedId();
			viewIdToExclude = fqId == null ? "" : fqId;
		}
	}

	@Override
	public boolean accept(final View view, @NotNull final ComponentContext componentContext)
	{
		// A view whose fully qualified id is null does not match here and falls through to the
		// superclass checks.
		if (viewIdToExclude.equals(view.getFullyQualifiedId()))
		{ return false; }

		return super.accept(view, componentContext);
	}
}
