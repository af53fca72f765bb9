/*
 * Filters a list of data objects by the value that a configured filter path yields for each
 * object. The path is evaluated against the object placed under the shared "currentItem" context
 * entry. applyFilter keeps objects whose value matches the stored FilterValue. applyMatchFilter
 * adds objects whose value, converted to text, contains a match token or matches a regex pattern.
 * The FilterValue is loaded from the configuration, else cloned from the path's initial value,
 * else created from the property, and a new one can be persisted. populateFilter supplies the
 * tokens and patterns, and clearFilter resets both modes.
 */
package com.raldaro.wcf.components.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.filter.FilterPath;
import com.raldaro.wcf.core.filter.FilterValue;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.portal.components.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies complex filter settings to the list and allows simple match filtering. 
 */
public class DataObjectFilter implements Filter
{
	private final static Log LOG = LogFactory.getLog(DataObjectFilter.class);

	final static String PATH_PROPERTY_NAME = "filter-path";
	final static String LABEL_PROPERTY_NAME = "label";
	final static String CURRENT_VALUE_PROPERTY_NAME = "current-value";
	
	protected final static String CURRENT_ITEM = "currentItem";
	/**
	 * Evaluates the filter path against the context entry named by CURRENT_ITEM; it stays null
	 * when the configuration has no filter path.
	 */
	private RuntimeValue filterPathRV;

	private FilterValue currentValue;
	private ConfigDataObject filterConfig;
	private Property property;

	protected List<String> matchTokens;
	protected boolean useRegex = false;
	protected List<Pattern> matchPatterns;

	public DataObjectFilter(ConfigDataObject config, @NotNull Property property, boolean persist)
	{
		this.filterConfig = config;
		
		FilterPath filterPath = (FilterPath)filterConfig.get(PATH_PROPERTY_NAME);
		// With no filter path the constructor returns early, and the runtime value, property and
		// current value all stay null.
		if (filterPath == null)
		{
			LOG.error("Configuration error:  bad filter configuration");
			return;
		}
		filterPathRV = new ContextRuntimeValueImpl(CURRENT_ITEM, filterPath.getPath());

		this.property = property;

		FilterValue initialValue = filterPath.getInitialValue();
		//load previous (saved) value from the config
		currentValue = (FilterValue)filterConfig.get(CURRENT_VALUE_PROPERTY_NAME);
		
		if (currentValue == null)
		{
			if (initialValue != null)
			{
				try
				{
					currentValue = initialValue.clone();
				}
				catch (CloneNotSupportedException cnse)
				{
					LOG.error("Error cloning initial filter value:", cnse);
				}
			}

			if (currentValue == null)
			{
				currentValue = FilterValue.createFilterValue(property);  //initialValue non-existent, or possibly failed to clone, so fall back to this
			}
			else
			{
				// A cloned value is bound to this filter's property here, which matches what
				// createFilterValue gives the value it builds.
				currentValue.setProperty(property);
			}

			// Only a newly built value is written back. A value loaded from the configuration is
			// not set again.
			if (persist)
			{
				filterConfig.set(CURRENT_VALUE_PROPERTY_NAME, currentValue);
			}
		}
		else
		{
			currentValue.setProperty(property);
		}
	}

	public boolean isUseRegex()
	{
		return useRegex;
	}

	@Override
	public void setUseRegex(boolean useRegex)
	{
		this.useRegex = useRegex;
	}

	public Property getProperty()
	{
		return property;
	}


	@Override
	public void populateFilter(@Nullable List<String> strings, @Nullable List<Pattern> patterns)
	{
		matchTokens = strings;
		if (useRegex)
		{
			// When regex is off, the patterns are not stored; earlier patterns may remain, but
			// applyMatchFilter ignores them because it also checks useRegex.
			matchPatterns = patterns; //assume compiled pattern objects have been provided
		}
	}

	@Override
	public void clearFilter()
	{
		matchTokens = null;
		matchPatterns = null;
		currentValue.clear();
	}

	public boolean isConfigured()
	{
		// True when tokens exist or the value reports itself configured, so a cleared value plus
		// the token list ["A"] still counts as configured.
		return (matchTokens != null && !matchTokens.isEmpty()) || currentValue.isConfigured();
	}

	@Override
	@NotNull
	public FilterValue getValue()
	{
		return currentValue;
	}
	
	/**
	 * Filter the list based on the configured filter values, if configured.
	 */
	@NotNull
	public List<DataObject> applyFilter(@NotNull ComponentContext componentContext, @NotNull List<DataObject> before)
	{
		if (!isConfigured())
		{
			// The same list instance comes back unfiltered, not a copy.
			return before;
		}

		List<DataObject> filtered = new ArrayList<>();
		for (DataObject bdo : before)
		{
			Object obj_val = getPathObject(componentContext, bdo);

			// Objects whose path evaluates to null are dropped, and so are objects whose
			// evaluation failed.
			if (obj_val != null && currentValue.matches(obj_val))
			{
				filtered.add(bdo);
			}
		}
		return filtered;
	}

	/**
	 * Extract the object to test from the evaluated runtime value
	 */
	protected Object getPathObject(@NotNull ComponentContext componentContext, DataObject currentObj)
	{
		Context context = componentContext.getContext();
		
		// The object is placed under CURRENT_ITEM so the path can resolve against it. The entry is
		// overwritten on every call and is never removed.
		context.put(CURRENT_ITEM, currentObj);
		Object obj_val;
		try
		{
			obj_val = filterPathRV.getValue(componentContext);
		}
		catch (RuntimeValueException wae)
		{
			LOG.error("error evaluating filterPath rv", wae);
			// Returning null makes both callers skip this object.
			return null;
		}
		
		return obj_val;
	}

	/**
	 * Add unmatched items matching the filter values for this filter to the matched list
	 */
	@NotNull
	public List<DataObject> applyMatchFilter(@NotNull ComponentContext componentContext, @NotNull List<DataObject> matched, @NotNull List<DataObject> source)
	{
		// Regex mode needs useRegex and at least one pattern. Otherwise substring matching on
		// tokens is used, even when useRegex is set.
		boolean internalUseRegex = (useRegex && matchPatterns != null && !matchPatterns.isEmpty());

		if (matchTokens == null || matchTokens.isEmpty())
		{
			// With no tokens the source list is returned, not the matched list.
			return source;
		}

		Locale locale = componentContext.getLocale();

		for (DataObject bdo : source)
		{
			// Objects already in the matched list are skipped, so none is added twice.
			if (matched.contains(bdo))
			{
				continue;
			}

			Object value = getPathObject(componentContext, bdo);
			//the user entered text could match a value which needs converting to a string (e.g. entering "3/5/2010" to match a date)
			String string_val = currentValue.convertObjectToString(value, componentContext);
			if (string_val == null)
			{
				continue;
			}
			if (!internalUseRegex)
			{
				// Tokens are compared as given against the upper-cased text. The value "Berlin"
				// becomes "BERLIN", which contains the token "ERL" but not "erl".
				string_val = string_val.toUpperCase(locale);
			}
			
			if (internalUseRegex)
			{
				for (Pattern pattern : matchPatterns)
				{
					Matcher m = pattern.matcher(string_val);
					// find() succeeds on a match anywhere in the text, not only when the whole
					// string matches.
					if (m.find())
					{
						matched.add(bdo);
						break;
					}
				}
			}
			else
			{
				for (String match : matchTokens)
				{
					if (string_val.contains(match))
					{
						matched.add(bdo);
						break;
					}
				}
			}
		}
		return matched;
	}

	@NotNull
	public String getFilterDescription(@NotNull ComponentContext componentContext)
	{
		// A configured label wins. It yields "error" when its evaluation threw and an empty string
		// when it is null. Without a label the localized property name is used, and with neither
		// the result is empty.
		if (filterConfig.isSet(LABEL_PROPERTY_NAME))
		{
			DataPoint dp = PropertyAccessor.getDataPoint(componentContext, filterConfig, LABEL_PROPERTY_NAME);
			if (dp.getException() != null)
			{
				return "error";
			}
			if (dp.isNull())
			{
				return "";
			}
			
			return dp.getRenderedText(componentContext);
		}

		if (property != null)
		{
			Locale locale = componentContext.getLocale();
			return property.getName(locale);
		}
		
		return "";
	}
}
