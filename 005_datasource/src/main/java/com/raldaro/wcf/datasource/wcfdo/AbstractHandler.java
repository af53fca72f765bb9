package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates each property at most once per handler instance, keyed by property name only.
 */
public abstract class AbstractHandler<D extends DataObject, P extends Property> implements Handler<D, P>
{

    protected Set<String> mResolvedProperties = new HashSet<String>();

	public void evaluate(@NotNull D dataObject, @NotNull P property, SpecificTimeRange timeRange) {
    	String resolvedName = property.getName();
        if (!mResolvedProperties.contains(resolvedName))
    	{
        	// The property is marked only after performEvaluation returns, so a throwing
        	// evaluation is retried on the next call. Later calls with a different time range do
        	// nothing.
        	performEvaluation(dataObject, property, timeRange);
        	mResolvedProperties.add(resolvedName);	
    	}
    }
    
    /**
     * Here is where a handler should do everything necessary to compute its dataattributes for the passed dataobject
     * 
     * @param dataObject
     * @param property
     * @param timeRange
     */
    protected abstract void performEvaluation(@NotNull D dataObject, @NotNull P property, @Nullable SpecificTimeRange timeRange);
}
