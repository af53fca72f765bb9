/*
 * Serves the filter component over ajax. It renders the filter form and an advanced popup
 * fragment, and it handles the clear, apply and calendarExpanded actions. A render first refreshes
 * the component's filter list. It then writes an error message instead of the form when there are
 * no inputs, no filter configurations or no configuration. The clear and apply actions first
 * change the shared filter support and then run the flow action of the same name. A single form is
 * built in the constructor and serves the main render, the popup and the calendar action.
 */
package com.raldaro.wcf.components.filter;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter.FilterForm;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxFilter extends SmartUpdateAjaxDelegate<FilterComponent>
{
    private static final Log LOG = LogFactory.getLog(AjaxFilter.class);
    
    private final FilterForm filterForm;
    private final FilterComponentModel model;
    
	public AjaxFilter(FilterComponent viewComponent, Container container)
    {
        super(viewComponent, container);
        this.model = viewComponent.model;
        // The form wraps the component's own filter support, so edits made through it act on the
        // same state that clear and apply change.
        this.filterForm = new FilterForm(path, getGuid(), viewComponent.filterSupport);
    }
	
	@ProcessAction("calendarExpanded")
	public String processCalendarExpanded(@NotNull ActionContext actionContext) throws IOException
	{
		filterForm.processCalendarExpanded(actionContext);
		return null;
	}
	
	@Override
	protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
	{
	    final FilterList filterList = viewComponent.filterList;
	    // Filters are refreshed before the checks below, so those checks see the list's current
	    // inputs and configuration map.
	    filterList.updateFilters(renderContext);
	    
	    final I18n i18n = getI18n();
		final Locale locale = renderContext.getLocale();
		
		Writer out = renderContext.getOut();

		// Each guard writes one localized error block and returns without rendering the form.
		// Missing inputs are reported before missing filter definitions, and those before a
		// missing configuration.
		if (filterList.inputList==null || filterList.inputList.isEmpty())
		{
			out.append("<div class=\"errorMessage\">").append(i18n.getString(locale, "noElementsToFilter")).append("</div>");
			return;
		}
		if (filterList.configIdsMap.isEmpty())
		{
			out.append("<div class=\"errorMessage\">").append(i18n.getString(locale, "noFiltersDefined")).append("</div>");
			return;
		}
		View view = viewComponent.getView();
		ConfigDataObject config = getConfiguration();
		if (config == null)
		{
			out.append("<div class=\"errorMessage\">").append(i18n.getString(locale, "noConfiguration")).append("</div>");
			LOG.warn("Configuration is null for view: " + view.getFullyQualifiedId());
			return;
		}

		// Editors are initialised only after all guards pass, just before the form that uses them
		// is rendered.
		filterForm.initEditors();
		
		// Notes are hidden for the "textField" and "textWithAdvanced" styles and shown for any
		// other filter style.
		boolean showNotes = !model.isTextFieldFilter();
		filterForm.renderForm(renderContext, showNotes);
	}
	
    @Override
    public Component getComponent(@NotNull String componentId)
    {
        // A lookup for "popup" resolves to this delegate, so requests for that child reach this
        // object and its render parts, such as advancedPopup.
        if ("popup".equals(componentId))
        {
            return this;
        }
        return super.getComponent(componentId);
    }
    
    @RenderPart("advancedPopup")
	public void renderAdvancedPopup(@NotNull FragmentContext fragmentContext) throws IOException
	{
		// Unlike the main render, the popup always shows notes. Styles and scripts collected while
		// rendering are written into the fragment afterwards.
		filterForm.renderForm(fragmentContext, true);

		RenderUtils.renderStyle(fragmentContext.getOut(), fragmentContext.getStylesOut());
		RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
	}

	@ProcessAction("clear")
	public String clearFilters(@NotNull ActionContext actionContext) throws IOException
	{
		viewComponent.filterSupport.clearFilters(actionContext);
		// Filters are cleared before the flow action runs, so the flow sees the cleared state;
		// apply follows the same order.
		return processFlowAction(actionContext, "clear");
	}

	@ProcessAction("apply")
	public String applyFilter(@NotNull ActionContext actionContext) throws IOException
	{
		viewComponent.filterSupport.applyFilter(actionContext);
		return processFlowAction(actionContext, "apply");
	}
}
