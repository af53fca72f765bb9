/*
 * View component that holds a filter's state: the filter support with its match text and regex
 * flag, the model, and the list of filters. Construction order matters, because loadConfig writes
 * into filterSupport, so that must exist first. On each context init the list cache is cleared and
 * the filters are refreshed. The simple text filter is initialised at most once, and the model
 * then publishes the filter state into the context. Every action returns the "update" reaction.
 */
package com.raldaro.wcf.components.filter;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.components.filter.FilterSupport;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterComponent extends AtomicViewComponent {

    public static final String UPDATE_ACTION = "update";
	static final String FILTER_PATH = "filter-path";
	static final String LABEL_PROPERTY_NAME = "label";
	private final static String USE_REGEX_PROPERTY_NAME = "useRegex";

	public static final String CURRENT_TEXT = "current-text";

    final FilterSupport filterSupport;
    final FilterComponentModel model = new FilterComponentModel(this);
    private boolean persisted;
    final FilterList filterList;
    
    boolean initSimpleFilter;
    
    public FilterComponent(BaseViewComponent.Builder builder)
    {
        super(builder);
        // The model field's initialiser runs before this body, so the model already exists when
        // FilterSupport receives it.
        filterSupport = new FilterSupport(model);
        loadConfig();
        filterList = new FilterList(this);
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException
    {
        return getReaction(UPDATE_ACTION);
    }

    /**
	 * Saves the initial matching string.
	 * 
	 * @param value the matching string
	 */
	public void setCurrentText(@Nullable String value)
	{
		getConfiguration().set(CURRENT_TEXT, value);
	}
	
	@Override
	protected void reloadViewConfiguration()
	{
	    super.reloadViewConfiguration();
	    // The filter list reloads before loadConfig reapplies the regex flag and the saved text.
	    filterList.loadConfiguration();
	    loadConfig();
	}
	
	@Override
	protected void initComponentContext(@NotNull ComponentContext componentContext)
	{
		filterList.clearCache(componentContext);

		filterList.updateFilters(componentContext);
		
		// initFilters runs once per component instance, on the first init where match values
		// exist; the flag blocks every later call.
		if (!initSimpleFilter && filterSupport.getMatchValues() != null)
		{
			filterSupport.initFilters(componentContext);
			initSimpleFilter = true;
	    }
		model.adjustContext(componentContext);
	}
    
    @Override
    public void storeAdditionalBookmarkState(@NotNull ViewState state)
    {
        super.storeAdditionalBookmarkState(state);
		// Bookmarks record the match text only when the configuration is not marked persisted.
		if (!persisted)
        {
            getOrCreateBookmarkConfig(state).set(CURRENT_TEXT, filterSupport.getMatchValues());
        }
    }

    private void loadConfig()
    {
        ConfigDataObject config = getConfiguration();
        // The regex flag is read only when regex is allowed; otherwise filterSupport keeps
        // whatever setting it already has.
        if (model.isAllowRegex())
        {
            filterSupport.setUseRegex(config.getBoolean(USE_REGEX_PROPERTY_NAME));
        }

        String currentText = config.getString(CURRENT_TEXT);
		// Saved text is applied only for the text-field filter styles.
		if (currentText != null && model.isTextFieldFilter())
        {
            filterSupport.setMatchValues(currentText);
        }
        
        persisted = config.getBoolean("persisted");
    }
}
