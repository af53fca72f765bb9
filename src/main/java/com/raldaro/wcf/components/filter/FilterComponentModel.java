/*
 * Exposes the filter component's editors, filters and settings to the shared filter UI, and
 * publishes the filter's outcome into the context. adjustContext builds a localized description,
 * either of the free-text match or of each configured filter. It then stores an applied or unset
 * state, that description and the filter list under keys generated from the view and the "update"
 * action. Editor and filter lookups return entries straight from the component's FilterList maps.
 * A filter label comes from its configured label, else from the property name, and includes the
 * containing type when the path contains '/'.
 */
package com.raldaro.wcf.components.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.filter.FilterPath;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.components.filter.Filter;
import com.raldaro.wcf.portal.components.filter.FilterModel;
import com.raldaro.wcf.portal.components.filter.FilterValueEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class FilterComponentModel implements FilterModel
{
	/**
	 * EnumFilterState instances, looked up once in the static initialiser and shared by every
	 * model.
	 */
	private final static DataObject FILTER_APPLIED;
	private final static DataObject FILTER_UNSET;
	/**
	 * Context key under which the filter list is made available to target components.
	 */
	private static final String FILTERED_ITEMS_KEY = "filteredItems";
	private static final String FILTER_STATE_KEY = "filterState";
	private static final String FILTER_CONTENT_KEY = "filterContent";

	private FilterComponent viewComponent;

    static
    {
        Type type = TypeRegistry.WCF.getType("EnumFilterState");
        assert type != null : "Type not found: EnumFilterState";
		FILTER_APPLIED = type.getInstance("applied");
		FILTER_UNSET = type.getInstance("unset");
	}

	public FilterComponentModel(@NotNull FilterComponent viewComponent)
	{
        this.viewComponent = viewComponent;
    }

	@Override
	@NotNull
	public Collection<FilterValueEditor> getEditors()
	{
		// This returns the map's values view, so it follows later changes to the map.
		return  viewComponent.filterList.editorIdsMap.values();
	}

	@Override
	@NotNull
	public FilterValueEditor getEditor(@NotNull String id)
	{
		return  viewComponent.filterList.editorIdsMap.get(id);
	}

	@Override
	@NotNull
	public Collection<DataObjectFilter> getFilters()
	{
		return viewComponent.filterList.filterIdsMap.values();
	}

	@Override
	@NotNull
	public Filter getFilter(@NotNull String id)
	{
		return viewComponent.filterList.filterIdsMap.get(id);
	}

	@Override
	public boolean isShowAdvancedButton()
	{
		String filterStyle = viewComponent.getConfiguration().getEnumValue("filterStyle");
		
		// Only "textWithAdvanced" shows the advanced button, while isTextFieldFilter treats both
		// text styles alike.
		return "textWithAdvanced".equals(filterStyle);
	}

	@Override
	public boolean isTextFieldFilter()
	{
		String filterStyle = viewComponent.getConfiguration().getEnumValue("filterStyle");
		
		return "textField".equals(filterStyle) || "textWithAdvanced".equals(filterStyle);
	}

	@Override
	public boolean isAllowRegex()
	{
		return viewComponent.getConfiguration().getBoolean("allowRegex");
	}

	@Override
	@NotNull
	public String getJSClassName()
	{
		return "FilterViewComponent";
	}

	@Override
	public void renderJSOptions(Writer out) throws IOException
	{
	}

	@Override
    public void adjustContext(@NotNull ComponentContext componentContext)
	{
		boolean filterApplied = false;
		Locale locale = componentContext.getLocale();
		final StringBuilder filterDesc = new StringBuilder(256);
		I18n i18n = viewComponent.getI18n();
		// Match values are read once here and used both for the description and for saving back
		// through setCurrentText.
		String matchValues = viewComponent.filterSupport.getMatchValues();

		if (viewComponent.filterList.isInputListEmpty(componentContext))
		{
			filterDesc.append(i18n.getString(locale, "noObjectsToFilter"));
		}
		else
		{
			filterDesc.append(i18n.getString(locale, "filteredOn"));

			// The free-text description is used only when no advanced setting is active; otherwise
			// each configured filter is listed.
			if (isTextFieldFilter() && !viewComponent.filterSupport.hasAdvancedSet())
			{
				filterDesc.append(i18n.getString(locale, "objectsMatching"));
				// The filter counts as applied only when match text exists. With null text the
				// description says all objects match, but the state is unset and an empty
				// description is published.
				filterApplied = (matchValues != null);
				filterDesc.append(matchValues != null ? matchValues : i18n.getString(locale, "objectsMatchAll"));
				filterDesc.append(".");
			}
			else
			{
				for (DataObjectFilter filter : getFilters())
				{
					if (filter.isConfigured())
					{
						filterApplied = true;
						// Each configured filter adds its quoted label and value summary followed
						// by ", ", for example "Name abc", .
						filterDesc.append("\"").append(filter.getFilterDescription(componentContext));
						filterDesc.append(" ").append(filter.getValue().getShortSummary(locale));
						filterDesc.append("\", ");
					}
				}
				int end = filterDesc.length();
				// This replaces the trailing ", " with a period, giving "Name abc". If no filter
				// was configured, filterApplied stays false and this text is not published.
				filterDesc.replace(end - 2, end, ".");
			}
		}
		// The match text is saved on every adjust, and a null value clears any saved text.
		viewComponent.setCurrentText(matchValues);
		DataObject state = filterApplied ? FILTER_APPLIED : FILTER_UNSET;
		// The description is published only when a filter is applied; otherwise an empty string is
		// stored with the unset state.
		addToContext(componentContext, state, filterApplied ? filterDesc.toString() : "");
		String contextKey = ContextUtils.getKeyForGeneratedContext(viewComponent.getView(), FilterComponent.UPDATE_ACTION, FILTERED_ITEMS_KEY);
		// Target components find the filter list itself under a key generated from this view,
		// alongside the state and description.
		componentContext.getContext().put(contextKey, viewComponent.filterList);
	}

	@Override
	@NotNull
	public DataPoint getFilterLabel(@NotNull ComponentContext componentContext, @NotNull String id)
	{
		FilterList filterRV = viewComponent.filterList;
		DataObjectFilter filter = filterRV.filterIdsMap.get(id);
		ConfigDataObject filterConfig = filterRV.configIdsMap.get(id);

		// The filter and its configuration are looked up by the same id in the two FilterList
		// maps.
		FilterPath fp = (FilterPath)filterConfig.get(FilterComponent.FILTER_PATH);
		assert fp != null;
		
		Property property = filter.getProperty();
		String pathName = fp.getPath();

		DataPoint labelDP = PropertyAccessor.getDataPoint(componentContext, filterConfig, FilterComponent.LABEL_PROPERTY_NAME);
		// A configured label is returned even when its evaluation failed, so the error travels
		// with it. Only a null label falls back to the property.
		if (labelDP.getException() != null || !labelDP.isNull())
		{
			return labelDP;
		}
		
		if (property != null)
		{
			I18n i18n = viewComponent.getI18n();
			Locale locale = componentContext.getLocale();
			// A '/' in the path means the property sits on a nested object. A path like "a/b" uses
			// the message that names the property together with its containing type.
			if (pathName.indexOf('/') != -1)
			{
				//the property is a parent of the target object (several nesting levels could be involved)
				return new SimpleDataPoint(i18n.getString(locale, "showPropertyAndParent", new Object[]{property.getName(locale), property.getContainingType().getName(locale)}));
			}
			else
			{
				//property belongs to the target object
				return new SimpleDataPoint(i18n.getString(locale, "showProperty", new Object[]{property.getName(locale)}));
			}
		}
		// With no label and no property the result is the NULL_VALUE data point.
		return SimpleDataPoint.NULL_VALUE;
	}

	/**
	 * Adds the filter state and description to the context.
	 * 
	 * @param componentContext
	 *            the component context
	 * @param state
	 *            the current state of the filter
	 * @param description
	 *            the filter description
	 */
	private void addToContext(@NotNull ComponentContext componentContext, @NotNull DataObject state, @NotNull String description)
	{
		// Both keys are generated from this view and the "update" action, so each filter view
		// writes its own context entries.
		String filterStateKey = ContextUtils.getKeyForGeneratedContext(viewComponent.getView(), FilterComponent.UPDATE_ACTION, FILTER_STATE_KEY);
		String filterContentKey = ContextUtils.getKeyForGeneratedContext(viewComponent.getView(), FilterComponent.UPDATE_ACTION, FILTER_CONTENT_KEY);

		Context context = componentContext.getContext();
		context.put(filterStateKey, state);
		context.put(filterContentKey, description);
	}

}
