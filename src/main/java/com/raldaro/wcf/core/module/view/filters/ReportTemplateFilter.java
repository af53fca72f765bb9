/*
 * Filters candidate views against an entity given through setEntity, accepting views only while
 * that entity is a View with the report purpose. A View entity is also passed to setViewToExclude,
 * so it never offers itself. Views that pass go through the inherited checks, and many-index
 * requests are declined.
 */
package com.raldaro.wcf.core.module.view.filters;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ComponentEntityFilter;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReportTemplateFilter extends NoSelfReferenceViewFilter implements ComponentEntityFilter
{
	protected ComponentEntity componentEntity;

	public ReportTemplateFilter()
	{
		super();
	}

	public ReportTemplateFilter(Module currentModule)
	{
		super(currentModule);
	}

	/**
	 * It is expected that componentEntity is View for which report template will be applied
	 */
	@Override
	@SuppressWarnings("Duplicates")
	public void setEntity(@NotNull ComponentEntity componentEntity)
	{
		// Stored even when it is not a View, in which case accept rejects every candidate.
		this.componentEntity = componentEntity;

		if (componentEntity instanceof View)
		{
			final View view = (View) componentEntity;
			setViewToExclude(view);
		}
	}

	@Override
	public boolean isRequestIsManyIndex()
	{
		return false;
	}

	@Override
	public void setIsManyIndex(List<Integer> manyIndex)
	{
	}

	@Override
	public boolean accept(final View view, @NotNull final ComponentContext componentContext)
	{
		// Until setEntity is called the field is null and fails this test, so nothing is accepted.
		if ((componentEntity instanceof View) == false)
		{ return false; }

		final View componentView = (View) componentEntity;

		if (componentView.hasPurpose(View.Purpose.report) == false)
		{ return false; }

		return super.accept(view, componentContext);
	}
}
