/*
 * Skips repeated evaluation of a property on a data object by remembering, per property name, the
 * time range it was last evaluated for. On a cache miss, evaluate clears the stored value, drops
 * the cache entry, runs the subclass's performEvaluation, and then records the name with the
 * range. If the property carries the ignoreTimeRange annotation, it records null instead of the
 * range.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStdHandler implements Handler<DataObjectImpl, Property>
{
    /**
     * A key that is present with a null value means the property was evaluated without a range, or
     * that its range is ignored.
     */
    private final Map<String, SpecificTimeRange> resolvedProperties = new HashMap<String, SpecificTimeRange>();

    public void evaluate(@NotNull DataObjectImpl dataObject, @NotNull Property property, @Nullable SpecificTimeRange timeRange)
    {
    	String resolvedName = property.getName();
    	SpecificTimeRange cachedTimeRange = resolvedProperties.get(resolvedName);
    	
        boolean timeRangeSame;
    	if (timeRange == null)
        {
            timeRangeSame = cachedTimeRange == null;
        }
        else
        {
            timeRangeSame = cachedTimeRange != null && cachedTimeRange.equals(timeRange);
        }
        // Only the Boolean.TRUE instance itself counts, because this compares by identity; null or
        // any other value means the range matters.
        boolean ignoreTimeRange = property.getAnnotation("ignoreTimeRange") == Boolean.TRUE;
        
        // Example: reading "load" with range R evaluates it, a second read with R is skipped, and
        // a read with R2 evaluates again unless ignoreTimeRange is set.
        if (!resolvedProperties.containsKey(resolvedName) || (!ignoreTimeRange && !timeRangeSame))
    	{
    		// The entry is removed before evaluating, so if performEvaluation throws, the next
    		// call tries again.
    		dataObject.set(property, null, timeRange); 
    		propertyUnresolved(property);
    		performEvaluation(dataObject, property, timeRange);
    		propertyResolved(property, timeRange, ignoreTimeRange);	
    	}
    }
    
    /**
     * Here is where a handler should do everything necessary to compute its dataattributes for the passed dataobject
     * @param dataObject
     * @param property
     * @param timeRange
     */
    public abstract void performEvaluation(@NotNull DataObject dataObject, @NotNull Property property, @Nullable SpecificTimeRange timeRange);

    private void propertyResolved(@NotNull Property property, @Nullable SpecificTimeRange timeRange, boolean ignoreTimeRange)
    {
    	String resolvedName = property.getName();
    	if (ignoreTimeRange)
    	{
            resolvedProperties.put(resolvedName, null);
            
    	}
    	else
    	{
            resolvedProperties.put(resolvedName, timeRange);
    	}
    }
    
    private void propertyUnresolved(@NotNull Property property)
    {
        resolvedProperties.remove(property.getName());
    }
}
