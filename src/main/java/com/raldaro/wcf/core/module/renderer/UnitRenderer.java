package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.util.UnitAutoScalingMode;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple class for rendering units.
 */
public class UnitRenderer
    implements Cloneable
{
    private static final Log LOG = LogFactory.getLog(UnitRenderer.class);

    private static final Type RATE_UNIT = TypeRegistry.WCF.getType("RateUnit");
    private static final Type CONVERTIBLE_UNIT = TypeRegistry.WCF.getType("ConvertibleUnit");

    protected DataObject unitObject;
    protected String desiredUnitName;
    protected DataObject desiredUnitObject;
    protected DataObject renderUnitObject;
    /**
     * This is set by both setters and cleared only by lookupDesiredUnit once a unit is present.
     */
    protected boolean mustLookupDesiredUnit;
    /**
     * A value in the unit times this gives the value in the render unit. It is ignored while
     * scalingMethod is set.
     */
    protected double scalingMultiple = 1;
    protected String scalingMethod;

    /**
     * Sets the unit object of this unit renderer
     * 
     * @param unitObject the unit object to set
     */
    public void setUnit(DataObject unitObject)
    {
        this.unitObject = unitObject;
    }
    
    /**
     * Gets the unit object of this unit renderer
     * 
     * @return the unit object
     */
    public DataObject getUnit()
    {
        return unitObject;
    }

    /**
     * Sets the desired unit name of this unit renderer
     * 
     * @param desiredUnitName the desired unit name to set
     */
    public void setDesiredUnitName(String desiredUnitName)
    {
        // Setting null leaves the flag as it was, so an earlier pending lookup still runs.
        this.desiredUnitName = desiredUnitName;
        // we'll lazily lookup the desired unit object later
        if (desiredUnitName != null)
            mustLookupDesiredUnit = true;
    }

    /**
     * Gets the desired unit name of this unit renderer
     * 
     * @return the desired unit name
     */
    public String getDesiredUnitName()
    {
        return desiredUnitName;
    }

    /**
     * Sets the desired unit object for this unit renderer
     * 
     * @param desiredUnitObject the desired unit object
     */
    public void setDesiredUnit(DataObject desiredUnitObject)
    {
        this.desiredUnitObject = desiredUnitObject;
        // The flag is set even for null. The lookup then resets the render unit, multiple and
        // method to no scaling.
        this.mustLookupDesiredUnit = true;
    }

    /**
     * Gets the desired unit object
     * 
     * @return the desired unit object
     */
    public DataObject getDesiredUnit()
    {
        return desiredUnitObject;
    }

    /**
     * Whether the desired unit must be looked up at first use
     * 
     * @return true if the desired unit must be looked up; otherwise false
     */
    public boolean getMustLookupDesiredUnit()
    {
        return mustLookupDesiredUnit;
    }

    /**
     * Gets the unit to render
     * 
     * @return the unit to render
     */
    public DataObject getRenderUnit()
    {
        // check if we've lazily lookup up the desired unit object
        if (mustLookupDesiredUnit)
            lookupDesiredUnit(LastNTimeRange.getSpecificDefault());

        // The lookup above runs first, so the render unit reflects the latest desired settings
        // before the fallbacks apply.
        if (renderUnitObject != null)
            return renderUnitObject;

        if (desiredUnitObject != null)
            return desiredUnitObject;

        return unitObject;
    }

    /**
     * Looks up and sets the desired unit scaling multiple and rendering unit
     * at the specified time range.
     * @param timeRange the time range used to resolve the unit properties
     * @return The multiple (in the direction of the desired unit) or null if
     * a desired unit was not specified.
     */
    public Number lookupDesiredUnit(SpecificTimeRange timeRange)
    {
        if (unitObject != null)
        {
            if (mustLookupDesiredUnit)
            {
                // The flag is cleared before resolving, so each setter change triggers at most one
                // lookup. Later calls reuse the cached render unit, multiple and method. A desired
                // name equal to the unit's own name falls through to the desired-object check.
                mustLookupDesiredUnit = false;
                // first look for a desired unit name
                if (desiredUnitName != null && !desiredUnitName.equals(unitObject.get("name", timeRange)))
                {
                    // verify we have a method that will let us convert to the desired unit
                    scalingMethod = lookupScalingMethod(unitObject, desiredUnitName, timeRange);

                    // The scaling method must be looked up first. The group lookup only recomputes
                    // scalingMultiple when scalingMethod is null.
                    lookupRenderUnitInGroupFromName(desiredUnitName, true, timeRange);
                }
                // else see if we have a desired data unit object
                else if (desiredUnitObject != null && !desiredUnitObject.equals(unitObject))
                {
                    // The render unit must be set before lookupRenderUnitScale, which divides by
                    // its multiplier.
                    renderUnitObject = desiredUnitObject;

                    scalingMethod = lookupScalingMethod(unitObject,
                            ConversionUtils.convertToString(desiredUnitObject.get("name", timeRange)),
                            timeRange);

                    // When a conversion method exists, scalingMultiple keeps its earlier value.
                    // getScaledValue applies the method instead.
                    if (scalingMethod == null)
                    {
                        Number renderScalar =lookupRenderUnitScale(timeRange);
                        if (renderScalar != null)
                            scalingMultiple = renderScalar.doubleValue();
                    }
                }
                // else we have no desired unit
                else
                {
                    renderUnitObject = null;
                    scalingMultiple = 1;
                    scalingMethod = null;
                }

                // The multiple is returned even when a method was found, so callers must check
                // getScalingMethod first.
                return scalingMultiple;
            }

            // else we only have a delayed desired unit object, copy it to the render unit object
            if (desiredUnitName == null && desiredUnitObject == null)
            {
                // This is the repeat-call path. With no desired unit, null is returned so
                // lookupRenderUnit falls back to auto scaling.
                renderUnitObject = null;
                return null;
            }

            // This restores the render unit that lookupRenderUnit cleared and returns the cached
            // multiple. When only a name was set, desiredUnitObject was filled by the group
            // lookup. If the name was not in the group, it is still null here.
            renderUnitObject = desiredUnitObject;
            return scalingMultiple;
        }
        
        // Without a unit, nothing is resolved and the lookup flag stays set, so the lookup is
        // retried after setUnit.
        return null;
    }

    /**
     * Looks up the render unit based upon the unit, value, and specified time range.
     * A desired unit, if set, takes precedence; otherwise the unit group's auto scaling
     * mode of the unit set in setUnit decides the render unit.
     * @param componentContext Contains context data required for rendering and locale.
     * @param value The value to be rendered.
     * @param timeRange The specified time range used to resolve the unit.
     * @return  The lookup unit scale.
     */
    public Number lookupRenderUnit(@NotNull ComponentContext componentContext, Object value, SpecificTimeRange timeRange)
    {
        Number scale = null;
        // The render unit is cleared first so one chosen for an earlier value does not carry over.
        // The desired-unit path sets it again.
        renderUnitObject = null;

        // first try to use any desired unit that has been set
        // does nothing if not unit has been set
        if (desiredUnitName != null || desiredUnitObject != null)
            scale = lookupDesiredUnit(timeRange);

        // Auto scaling is used only when no desired unit produced a scale.
        if (scale == null && unitObject != null)
        {
            Type type = unitObject.getType();
            UnitAutoScalingMode autoScalingMode = getAutoScaleTypeFromUnitGroup(type, timeRange);
            if (autoScalingMode == UnitAutoScalingMode.smallestValue)
            {
                DataObject bestUnit = null;
                if (value instanceof Number)
                {
                    // Magnitude is used, so -5000 picks the same unit as 5000.
                    bestUnit = findBestUnit(componentContext, unitObject, Math.abs(((Number)value).doubleValue()), false);
                }
                else if (value instanceof List)
                {
                    // This is a sentinel meaning no numeric element was seen. Example: [200,
                    // -3000, "x"] gives 3000. An empty or all-non-numeric list leaves no best
                    // unit, so the scale below comes out as 1.
                    double biggestNumber = -Double.MAX_VALUE;
                    for (Object listValue: (List)value)
                    {
                        if (listValue instanceof Number)
                            biggestNumber = Math.max(biggestNumber, Math.abs(((Number)listValue).doubleValue()));
                    }
                    if (biggestNumber != -Double.MAX_VALUE)
                        bestUnit = findBestUnit(componentContext, unitObject, biggestNumber, false);
                }
                if (bestUnit != null)
                    renderUnitObject = bestUnit;
                
                // Example: unit multiplier 1 and best unit multiplier 1024 give a scale of 1/1024.
                scale = lookupRenderUnitScale(timeRange);
            }
            else if (autoScalingMode == UnitAutoScalingMode.locale)
            {
                // get the unit of the group to use for the locale, and if it
                // differs from the unit then look up the scaling to it
                String targetUnitName = getAutoScaleUnitNameForLocale(componentContext, type);

                if (targetUnitName != null &&
                    !targetUnitName.equals(unitObject.get("name", timeRange)))
                {
                    //verify we have a method that will let us convert to the desired unit
                    scalingMethod = lookupScalingMethod(unitObject, targetUnitName, timeRange);
                    
                    lookupRenderUnitInGroupFromName(targetUnitName, false, timeRange);
                    if (scalingMethod == null)
                        scale = lookupRenderUnitScale(timeRange);
                }
                else
                {
                    // desired unit is the same as the last unit, meaning no scaling is required
                    scalingMethod = null;
                    // The locale unit is the unit itself, so the value renders unscaled.
                    renderUnitObject = unitObject;
                    scalingMultiple = 1;
                    scale = scalingMultiple;
                }
            }
        }

        return scale;        
    }
    
    // Looks-up the desired scaled unit using the specified unit name,
    // and if optionally set the desired unit object simultaneously.
    // If the scaling multiple has not yet been determined due to the
    // unavailability of a scaling method then this will be set by 
    // using the scale of the desired unit.
    protected void lookupRenderUnitInGroupFromName(String desiredName, boolean setDesired, SpecificTimeRange timeRange)
    {
        // we've found the desired unit, use this in the unit scalar
        // this will apply the unconverted value unit scale (e.g. KB from
        // bytes) or that to be used in conjunction with the multiple
        // or converted value unit scale (e.g. MB from KB)
        DataObject unit = unitObject.getType().getInstance(desiredName);
        // A name not found in the group changes nothing. The render unit, desired unit and
        // multiple keep their earlier values.
        if (unit != null)
        {
            if (setDesired)
                desiredUnitObject = unit;

            renderUnitObject = unit;
            
            // if we don't yet have the needed scalar multiple
            // applied then apply it using the new scale
            if (scalingMethod == null)
            {
                // recompute scalar multiple for the new rendering unit
                Number renderScalar = lookupRenderUnitScale(timeRange);
                // This is never null here because unitObject was already dereferenced above.
                if (renderScalar != null)
                    scalingMultiple = renderScalar.doubleValue();
            }                
        }
    }

    // Computes and stores the scaling multiple between the unit object
    // and the rendering unit, based on their multipliers. If no rendering
    // unit is set the multiple is 1.
    // @return  The scale between the unit and the render unit or NULL if not applicable.
    protected Number lookupRenderUnitScale(SpecificTimeRange timeRange)
    {
        if (unitObject != null)
        {
            if (renderUnitObject != null)
            {
                // Example: unit multiplier 1024 and render multiplier 1048576 give 0.0009765625,
                // so 2048 renders as 2. A zero multiplier on either side gives 1.
                double currentMultiplier = ConversionUtils.convertToDouble(unitObject.get("multiplier", timeRange)); 
                double renderMultiplier = ConversionUtils.convertToDouble(renderUnitObject.get("multiplier", timeRange));

                if (currentMultiplier != 0 && renderMultiplier != 0)
                    scalingMultiple = currentMultiplier/renderMultiplier;
                else
                    scalingMultiple = 1;
            }
            else
            {
                scalingMultiple = 1;
            }

            return scalingMultiple;
        }
        return null;
    }
    
    // Returns the scaling method string given the source unit and 
    //target conversion unit name specified.
    protected static String lookupScalingMethod(DataObject unit, String desiredName, SpecificTimeRange timeRange)
    {
        // Only ConvertibleUnit types carry conversions. The first conversion whose target equals
        // desiredName supplies the method string passed to scaleViaMethod.
        if (desiredName != null && unit != null &&
            TypeSupport.isAssignableFrom(CONVERTIBLE_UNIT, unit.getType()))
        {
            String method = null;
            List<DataObject> conversions = (List<DataObject>)unit.get("conversions", timeRange);
            if (conversions != null)
            {
                for (DataObject conversion: conversions)
                {
                    String target = ConversionUtils.convertToString(conversion.get("target", timeRange));
                    if (desiredName.equals(target))
                    {
                        method = ConversionUtils.convertToString(conversion.get("method", timeRange));
                        break;
                    }
                }
            }

            return method;
        }

        return null;
    }

    /**
     * @return the scalingMethod
     */
    public String getScalingMethod()
    {
        return scalingMethod;
    }

    /**
     * Scales the value from the unit to the desired unit, or leaves it unscaled if no
     * desired unit has been defined.
     * @return double The scaled value.
     */
    public double getScaledValue(@NotNull ComponentContext componentContext, double numericValue)
    {
        return getScaledValue(componentContext, numericValue, false, false);
    }

    private double getScaledValue(@NotNull ComponentContext componentContext, double numericValue, boolean autoScale, boolean useRenderUnit)
    {
        // Double.MAX_VALUE and NaN are returned untouched so such markers survive scaling.
        if (numericValue == Double.MAX_VALUE || Double.isNaN(numericValue))
            return numericValue;

        // compute the scaling factor for scaling the sample values
        Number scaleNumber;
        SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();
        // The public overload always takes the desired-unit path. The other two paths are reached
        // only through this private method.
        if (useRenderUnit)
            scaleNumber = lookupRenderUnitScale(timeRange);
        else if (autoScale)
            scaleNumber = lookupRenderUnit(componentContext, numericValue, timeRange);
        else
            scaleNumber = lookupDesiredUnit(timeRange);

        // A conversion method takes priority over the multiple. A zero multiple leaves the value
        // unchanged.
        if (scalingMethod != null)
            numericValue = scaleViaMethod(scalingMethod, numericValue);
        else if (scaleNumber != null)
        {
            double scaleMultiplier = scaleNumber.doubleValue();
            if (scaleMultiplier != 0)
                numericValue *= scaleMultiplier;
        }

        return numericValue;
    }

    /**
     * Get the renderered text based on the rendered unit, long name, and quantity.
     *
     * @param componentContext Contains the locale. Cannot be null.
     * @param useLongName If the long version of the name should be used. If false, then the short name will be used.
     * @param qty The quantity associated with the unit. This determines the singular or plural form of the name. If null,
     * the plural name will be used.
     * @return The rendered text.
     */
    @NotNull
    public String getRenderedText(@NotNull ComponentContext componentContext, boolean useLongName, @Nullable Number qty)
    {
        String unitText = null;
        DataObject unitToRender = getRenderUnit();
        if (unitToRender != null)
        {
            String propertyName;
            // intValue truncates, so a qty of 1.9 also selects the singular name. A null qty
            // selects the plural.
            if (!useLongName)
                propertyName = "shortName";
            else if (qty != null && qty.intValue() == 1)
                propertyName = "singularLongName";
            else 
                propertyName = "pluralLongName";
            unitText = getLocalizedUnitName(componentContext.getLocale(), unitToRender, propertyName);
        }

        // A missing unit or name renders as an empty string, never null.
        return StringUtils.trimToEmpty(unitText);
    }

    /**
     * Override of clone to simply call super
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // Object.clone is shallow, so the clone shares the same DataObject references.
        return super.clone();
    }
    
    /**
     * Gets the rendered text for a unit object, rendered in the desired unit if one is named.
     * @param unitObject the unit object
     * @param desiredUnitName the name of the desired unit, may be null
     * @param useLongName If the long version of the name should be used.
     * @param qty Determines singular/plural label.
     * @return The rendered unit text.
     */
    @NotNull
    public static String getRenderedText(@NotNull ComponentContext componentContext, DataObject unitObject, String desiredUnitName, boolean useLongName, Number qty)
    {
        // A fresh renderer per call keeps lookup state from leaking between calls.
        UnitRenderer unitRenderer = new UnitRenderer();
        unitRenderer.setUnit(unitObject);
        unitRenderer.setDesiredUnitName(desiredUnitName);
        return unitRenderer.getRenderedText(componentContext, useLongName, qty);
    }

    /**
     * Finds the "best" unit of measure to use for the given data value and its unit object
     * @param componentContext contains context information used for locale based units
     * @param dataUnit the data unit
     * @param dataMax the maximum data value. A data object is selected such that
     * when the data value is converted to that unit, its value is >= 1.
     * The difference between the upper and lower bounds is used as the data value.
     * @param honorUnitBounds if true then the unit's bounds are used for the range
     * @return the new desired unit, may be the same as the unit object
     */
    public static DataObject findBestUnit(@NotNull ComponentContext componentContext, DataObject dataUnit, double dataMax, boolean honorUnitBounds)
    {
        if (dataUnit == null)
            return null;

        SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();

        // get the lower bound for the range
        // which depending on the data set samples,
        // may differ from 0
        double lower = 0;
        // Double.MAX_VALUE here means unbounded.
        double upper = Double.MAX_VALUE;
        if (honorUnitBounds) {
            DataObject lowerBound = (DataObject)dataUnit.get("lowerBound", timeRange);
            if (lowerBound != null)
            {
                lower = ConversionUtils.convertToDouble(lowerBound.get("value", timeRange));
            }
            // same for the upper bound
            DataObject upperBound = (DataObject)dataUnit.get("upperBound", timeRange);
            if (upperBound != null)
                upper = ConversionUtils.convertToDouble(upperBound.get("value", timeRange));
        }

        // dataMax is used only when the unit gave no upper bound. With neither, the data unit is
        // returned unchanged.
        if (upper == Double.MAX_VALUE && dataMax != Double.MAX_VALUE)
        {
            upper = dataMax;
        }

        if (upper == Double.MAX_VALUE)
            return dataUnit;

        // Example: bounds 20 and 120 give 100. Without honorUnitBounds the lower bound is 0, so
        // this equals dataMax.
        double dataValue = upper - lower;
        return findBestUnitFromUnitGroup(componentContext, dataUnit, dataUnit, dataValue, dataValue, timeRange);
    }
    
    // Searches through the unit group for the best appropriate of measure for 
    // representing the data value, using the data and scaled data values and units.
    // @returns The new desired unit which may be the same as the data or scaled unit.
    private static DataObject findBestUnitFromUnitGroup(@NotNull ComponentContext componentContext, DataObject dataUnit, DataObject scaledUnit, double dataValue, double scaledDataValue, SpecificTimeRange timeRange)
    {
        if (dataUnit == null)
            return null;

        // findBestUnit passes the same unit for both, so the search starts from the data unit.
        DataObject currentBestUnit = (scaledUnit != null ? scaledUnit : dataUnit);
        Type type = dataUnit.getType();
        UnitAutoScalingMode autoScalingMode = getAutoScaleTypeFromUnitGroup(type, timeRange);
        if (autoScalingMode == UnitAutoScalingMode.locale)
        {
            // Locale mode ignores the value. The result is null when no locale unit name can be
            // resolved.
            currentBestUnit = getAutoScaleUnitForLocale(componentContext, type);
        }
        else
        {
            double dataMultiplier = ConversionUtils.convertToDouble(dataUnit.get("multiplier", timeRange));

            // If this is the original unit then use the original unit multiplier factor.
            double currentConvertedDataValue = dataValue;
            // When the caller passes a different scaled unit, its scaledDataValue is the value a
            // group unit must beat. If no group unit yields a value >= 1, the starting unit is
            // returned.
            if (!dataUnit.equals(currentBestUnit))
            {
                // Otherwise use the current scaled unit multiplier factor.
                currentConvertedDataValue = scaledDataValue;
            }

            // make sure that only units in that are part of this unit's group are considered
            for (DataObject groupUnit: type.getInstances())
            {
                if (!groupUnit.equals(dataUnit) &&
                    !groupUnit.equals(currentBestUnit))
                {
                    double thisMultiplier = ConversionUtils.convertToDouble(groupUnit.get("multiplier", timeRange));
                    // Example: the data unit has multiplier 1 and dataValue is 5,000,000.
                    // Multiplier 1024 gives 4882.8, multiplier 1048576 gives 4.77, and multiplier
                    // 1073741824 gives 0.0047. The second is kept as the smallest result that is
                    // still >= 1.
                    double scalingMultiple = dataMultiplier/thisMultiplier;

                    // Scale the value using this group unit multiplier factor and
                    // this computed (dataValue)
                    double convertedDataValue = dataValue*scalingMultiple;

                    // Find the unit giving the smallest converted value that is still >= 1.
                    if (convertedDataValue >= 1 &&
                        (currentConvertedDataValue < 1 ||
                         convertedDataValue < currentConvertedDataValue))
                    {
                        currentConvertedDataValue = convertedDataValue;
                        currentBestUnit = groupUnit;
                    }
                }
            }
        }

        return currentBestUnit;
    }

    // Searches through the union group to find the unit with the smallest
    // multiplier, which by default is the base unit.  If the autoScaleType
    // is set to locale then get the base unit automatically for the
    // context locale.
    // @param componentContext contains context information, like the locale.
    // @param dataUnit Any group member unit.
    // @param timeRange
    // @return  The min multiplier group member which is considered the base unit.
    public static DataObject findBaseUnit(@NotNull ComponentContext componentContext, DataObject dataUnit, SpecificTimeRange timeRange)
    {
        if (dataUnit == null)
            return null;

        Type type = dataUnit.getType();

        DataObject baseUnit = dataUnit;
        UnitAutoScalingMode autoScalingMode = getAutoScaleTypeFromUnitGroup(type, timeRange);
        if (autoScalingMode == UnitAutoScalingMode.locale)
        {
            baseUnit = getAutoScaleUnitForLocale(componentContext, type);
        }
        else
        {
            // The smallest multiplier wins, and ties keep the first unit met. An empty group
            // returns dataUnit.
            double minMult = Double.MAX_VALUE;
            for (DataObject groupUnit: type.getInstances())
            {
                double thisMult = ConversionUtils.convertToDouble(groupUnit.get("multiplier", timeRange));
                if (thisMult < minMult)
                {
                    minMult = thisMult;
                    baseUnit = groupUnit;
                }
            }
        }

        return baseUnit;
    }

    /**
     *  Synchs up the provided unit conversion map using the provided list of units, returning
     *  the completed unit conversion map.  The conversion map maps any units to the desired
     *  group unit.
     * @param units The list of units to synchronize.
     * @param unitConversionMap A map of original unit to new unit conversions.
     * @param timeRange time range.
     * @return  The modified unit conversion map.
     */
    public static Map<DataObject, DataObject> synchUpCommonUnits(List<DataObject> units, Map<DataObject, DataObject> unitConversionMap, SpecificTimeRange timeRange)
    {
        // A null list returns null rather than a map. A supplied map is changed in place and
        // returned.
        if (units == null)
            return null;
        
        if (unitConversionMap == null)
            unitConversionMap = new HashMap<DataObject, DataObject>();

        for (DataObject unit: units)
        {
            // validate the unit
            if (unit == null)
                continue;

            // skip units that are already mapped
            if (unitConversionMap.containsKey(unit))
                continue;

            // found stays false when no sibling is mapped yet. The unit then becomes its own
            // master.
            boolean found = false;
            double unitMultiplier = ConversionUtils.convertToDouble(unit.get("multiplier", timeRange));
            Type type = unit.getType();
            UnitAutoScalingMode autoScalingMode  = getAutoScaleTypeFromUnitGroup(type, timeRange);
            // Units in groups not using smallestValue are skipped and never enter the map.
            if (autoScalingMode != UnitAutoScalingMode.smallestValue)
                continue;

            // Only the first already-mapped sibling is compared through mapBestUnit. If this unit
            // wins, every later mapped sibling is redirected to it as well. If it loses, it maps
            // to that sibling's master and later siblings are left as they are.
            boolean firstTime = true;
            boolean listUnitWins = false;
            for (DataObject groupUnit: type.getInstances())
            {
                // skip the unit itself
                if (groupUnit.equals(unit))
                    continue;

                // only consider group units that are already mapped
                if (unitConversionMap.containsKey(groupUnit))
                {
                    // get the entry for the current map unit
                    DataObject mappedUnit = unitConversionMap.get(groupUnit);

                    // the first mapped group unit decides whether this unit wins
                    if (firstTime)
                    {
                        listUnitWins = mapBestUnit(unitConversionMap, unit, mappedUnit, groupUnit, unitMultiplier, timeRange);
                        found = true;
                        firstTime = false;
                    }
                    else if (listUnitWins)
                    {
                        // put the group unit winner for this map entry
                        unitConversionMap.put(groupUnit, unit);
                    }
                }
            }

            // the mapped unit is simply this unit
            if (!found)
                unitConversionMap.put(unit, unit);
        }

        return unitConversionMap;
    }
    
    /**
     * Used in conjunction with synchUpCommonUnits() hence private scope
     * @param unitConversionMap the map between various group units and master unit of a group unit chosen from among them
     * @param unit the master unit chosen from a group of units
     * @param mappedUnit a potential master unit for the chosen group unit
     * @param groupUnit a unit from the group chosen by the master unit
     * @param unitMultiplier the multiplier for the chosen group unit's master unit
     * @param timeRange timerange
     * @return true if unit is more suitable to be the master than mappedUnit; otherwise false
     */
    private static boolean mapBestUnit(Map<DataObject, DataObject> unitConversionMap, DataObject unit, DataObject mappedUnit, DataObject groupUnit, double unitMultiplier, SpecificTimeRange timeRange) {
        // select the unit with the larger multiplier, but use the
        // range if multipliers have the same value
        // e.g. two % units might have the same multiplier: one 90-100%, the other
        // 50-60% so we don't want to put both into the same zoomed in view
        boolean unitWins;

        double mappedUnitMultiplier = ConversionUtils.convertToDouble(mappedUnit.get("multiplier", timeRange));
        // The larger multiplier becomes master. For example, a unit with multiplier 1024 beats one
        // with multiplier 1.
        if (unitMultiplier > mappedUnitMultiplier)
            unitWins = true;
        else if (mappedUnitMultiplier > unitMultiplier)
            unitWins = false;
        else
        {
            // Equal multipliers are settled by range. Missing bounds default to plus or minus
            // Double.MAX_VALUE, so an unbounded unit beats a bounded one. Examples: 0-100 against
            // 50-60 wins on the upper bound; 50-60 against 90-100 wins on the lower bound; 0-100
            // against 0-100 wins on the containment test.
            double upperBound = getUpperBoundValue(unit, timeRange);
            double lowerBound = getLowerBoundValue(unit, timeRange);
            double groupUpperBound = getUpperBoundValue(mappedUnit, timeRange);
            double groupLowerBound = getLowerBoundValue(mappedUnit, timeRange);

            // if this unit range is larger than the mapped unit, unit wins
            // this (closes enough) handles equal ranges or whether there is overlap        
            unitWins = (upperBound > groupUpperBound || lowerBound < groupLowerBound ||
                        // this check for a different main unit of the
                        // same multiplier while there is a same range, but different
                        // range combination.
                        (groupUpperBound <= upperBound && groupLowerBound >= lowerBound));
        }

        // we need to set the mapped unit for the group unit as unit if
        // unit wins otherwise reset unit to map to the winning mapped
        // unit
        if (unitWins)
        {
            // set the mapped unit for the group unit to unit
            unitConversionMap.put(groupUnit, unit);
            // make sure the winner is set in the map
            unitConversionMap.put(mappedUnit, unit);
        }
        else // else reset unit to the winning mapped unit
        {
            // The losing unit maps to the winner. The winner's own entry is not touched here.
            unitConversionMap.put(unit, mappedUnit);
        }
        
        return unitWins;
    }

    /**
     * Converts a value in firstUnit to the equivalent value in secondUnit
     * @param componentContext component context
     * @param firstUnit unit of the value
     * @param secondUnit unit to convert to
     * @param value value to convert
     * @return converted value
     */
    public static double convertValueToNewUnit(ComponentContext componentContext, DataObject firstUnit, DataObject secondUnit, double value)
    {
        // Double.MAX_VALUE is passed through unconverted.
        if (value == Double.MAX_VALUE)
            return value;

        double cvtValue = value;
        // Two null units mean nothing to convert. A single null is logged and the value is
        // returned unchanged.
        if (firstUnit == null && secondUnit == null)
        {
            return cvtValue;
        }
        else if (firstUnit == null || secondUnit == null)
        {
            LOG.warn("Cannot convert to/from null unit");
            return cvtValue;
        }
        else if (secondUnit.equals(firstUnit))
        {
            return cvtValue;
        }

        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        Type type = firstUnit.getType(); 
        Type secondType = secondUnit.getType();
        // A group mismatch is only logged. Conversion still proceeds by method or multipliers.
        if (!type.equals(secondType))
        {
            LOG.warn("Cannot convert unit "+firstUnit.getLabel(componentContext.getLocale(), timeRange)+" to unit "+secondUnit.getLabel(componentContext.getLocale(), timeRange)+" that belongs to a different group");
        }

        // use a conversion method if one is defined for the target unit
        String conversionMethod = lookupScalingMethod(firstUnit, (String)secondUnit.get("name", timeRange), timeRange);
        // A conversion method defined on the first unit for the second unit's name takes priority
        // over multipliers.
        if (conversionMethod != null)
        {
            cvtValue = scaleViaMethod(conversionMethod, value);
        }
        else
        {
            double firstMultiplier = ConversionUtils.convertToDouble(firstUnit.get("multiplier", timeRange));
            double secondMultiplier = ConversionUtils.convertToDouble(secondUnit.get("multiplier", timeRange));

            // otherwise scale by the ratio of the unit multipliers
            if (firstMultiplier != 0 && secondMultiplier != 0)
            {
                // Example: 3 with multiplier 1048576 converted to multiplier 1024 gives 3072. A
                // zero multiplier leaves the value unchanged.
                cvtValue = (firstMultiplier/secondMultiplier)*value;
            }
        }
        return cvtValue;
    }

    /**
     * Scales the value provided up or down to the equivalent value of destUnit.
     * Other than scaling the unit of measure all other settings of unit will be ignored.
     * @param componentContext Needed for any auto locale unit.
     * @param baseUnit
     * @param destUnit
     * @param value
     * @return The destination unit value.
     */
    public static double scaleValue(@NotNull ComponentContext componentContext, DataObject baseUnit, DataObject destUnit, double value)
    {
        // A null destUnit or baseUnit leaves the value unscaled, because the temporary renderer
        // resolves no desired unit.
        if (baseUnit != null && destUnit != null && baseUnit.equals(destUnit))
            return value;

        UnitRenderer unitConverter = new UnitRenderer();
        unitConverter.setUnit(baseUnit);
        unitConverter.setDesiredUnit(destUnit);
        return unitConverter.getScaledValue(componentContext, value);
    }

    public static String getLocalizedUnitName(Locale locale, DataObject nameUnit, String nameProperty)
    {
        if (nameUnit == null)
            return null;
        
        SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();

        // first try and get the property specified for the locale
        Object nameValue = nameUnit.getLocalizedValue(nameProperty, locale, timeRange);
        // A localized value for the property wins. The fallback below only composes names for rate
        // units.
        if (nameValue != null)
            return (String)nameValue;

        boolean longOrShort;
        // see if we can find a rate unit suffix
        if ("shortName".equals(nameProperty))
            longOrShort = false;
        else if ("singularLongName".equals(nameProperty) || "pluralLongName".equals(nameProperty))
            longOrShort = true;
        else
            return null;

        // ensure the name unit is a rate unit (i.e. a compound unit)
        if (!TypeSupport.isAssignableFrom(RATE_UNIT, nameUnit.getType()))
            return null;

        // An empty pattern, a missing quantity or duration unit, or a missing localized part
        // yields an empty string.
        String name = "";
        String pattern;
        String sep;
        if (longOrShort)
        {
            pattern = Constants.I18N.getString(locale, "compound-unit.long-rate-pattern");
            sep = Constants.I18N.getString(locale, "compound-unit.long-rate-separator");
            // An empty localized separator falls back to this default.
            if ("".equals(sep)) sep = "per"; // default separator

        }
        else
        {
            pattern = Constants.I18N.getString(locale, "compound-unit.short-rate-pattern");
            sep = Constants.I18N.getString(locale, "compound-unit.short-rate-separator");
            if ("".equals(sep)) sep = "/"; // default separator
        }

        if (!"".equals(pattern))
        {
            DataObject qtyUnit = (DataObject)nameUnit.get("quantityUnit", timeRange);
            DataObject durUnit = (DataObject)nameUnit.get("durationUnit", timeRange);

            // The pattern receives the quantity name as {0}, the separator as {1} and the duration
            // name as {2}. For example, "{0} {1} {2}" with bytes, per and second gives "bytes per
            // second".
            if (qtyUnit != null && durUnit != null)
            {
                String locQtyName = (String)qtyUnit.getLocalizedValue(nameProperty, locale, timeRange);
                String locDurName = (String)durUnit.getLocalizedValue(nameProperty, locale, timeRange);
                if (locQtyName != null && locDurName != null)
                    name = MessageFormat.format(pattern, locQtyName, sep, locDurName);
            }
        }

        return name;
    }
    
    /**
     * methodName must be a fully qualified class name, a last dot, and a public static method
     * name. On any lookup or invocation failure the result is 0, not fromValue, and the failure is
     * only logged.
     */
    public static double scaleViaMethod(String methodName, double fromValue)
    {
        double toValue = 0;

        if (methodName == null)
        {
            LOG.error("Unit scaling method not defined");
            return toValue;
        }

        int dotIndex = methodName.lastIndexOf('.');
        String className = methodName.substring(0, dotIndex);
        String methodOnlyName = methodName.substring(dotIndex+1);

        Method method = null;
        try
        {
            Class<?> scaleClass = Class.forName(className);
            // The parameter must be declared as java.lang.Double. A method taking a primitive
            // double is not found by this signature.
            method = scaleClass.getMethod(methodOnlyName, Double.class);                
        }
        catch (ClassNotFoundException cnfe)
        {
            LOG.error("Class of unit scaling method " + methodName + " could not be found", cnfe);
        }
        catch (NoSuchMethodException nsme)
        {
            LOG.error("Unit scaling method " + methodName + " could not be found", nsme);
        }

        try
        {
            // The null receiver means the method is invoked as static. Its return value is cast to
            // Double.
            if (method != null)
                toValue = (Double)method.invoke(null, fromValue);            
        }
        catch (IllegalAccessException iae)
        {
            LOG.error("Unit scaling method " + methodName + " could not be accessed", iae);
        }
        catch (InvocationTargetException ite)
        {
            LOG.error("Unit scaling method " + methodName + " could not be invoked", ite);
        }

        return toValue;
    }
    
    public static UnitAutoScalingMode getAutoScaleTypeFromUnitGroup(Type type, SpecificTimeRange specificTimeRange)
    {
        DataObject groupTypeEnum = (DataObject)type.getAnnotation("autoScalingMode");
        UnitAutoScalingMode autoScalingMode;
        if (groupTypeEnum != null)
        {
            String value = (String)groupTypeEnum.get("value", specificTimeRange);
            // The annotation value must exactly match an UnitAutoScalingMode constant name, or
            // valueOf throws.
            autoScalingMode = UnitAutoScalingMode.valueOf(value);            
        }
        else
        {
            // Groups without the annotation default to smallestValue.
            autoScalingMode = UnitAutoScalingMode.smallestValue;
        }
        
        return autoScalingMode;        
    }

    // Returns the group member to scale given the user context locale.
    public static DataObject getAutoScaleUnitForLocale(@NotNull ComponentContext componentContext, @NotNull Type type)
    {
        String targetUnitName;
        DataObject targetUnit = null;
        targetUnitName = getAutoScaleUnitNameForLocale(componentContext, type);
        if (targetUnitName != null)
            targetUnit = type.getInstance(targetUnitName);

        return targetUnit;        
    }    
    
    public  static String getAutoScaleUnitNameForLocale(@NotNull ComponentContext componentContext, @NotNull Type type)
    {
        // When the user option temperatureUnit is set and names a unit of this group, it is used
        // as the target name, and the group's auto scaling method is not consulted.
        String targetUnitName = (String)CustomSettings.getUserSettings(componentContext.getUserModuleName()).getOptions().get("temperatureUnit");
        if (targetUnitName != null && type.getInstance(targetUnitName) == null)
            targetUnitName = null;
        
        if (targetUnitName == null)
        {
            // get the autoScalingMethod defined in the unit group unit
            String methodName = ConversionUtils.convertToString(type.getAnnotation("autoScalingMethod"));
            if (methodName == null)
            {
                LOG.error("Unit group auto scaling method not defined");
                return null;
            }
            
            // This uses the same class-dot-method format as scaleViaMethod, but the method takes a
            // Locale and receives the user locale. On failure null is returned.
            int dotIndex = methodName.lastIndexOf('.');
            String className = methodName.substring(0, dotIndex);
            String methodOnlyName = methodName.substring(dotIndex+1);
            
            Method method = null;
            try
            {
                Class<?> scaleClass = Class.forName(className);
                method = scaleClass.getMethod(methodOnlyName, Locale.class);                
            }
            catch (ClassNotFoundException cnfe)
            {
                LOG.error("Class of unit group auto scaling method " + methodName + " could not be found", cnfe);
            }
            catch (NoSuchMethodException nsme)
            {
                LOG.error("Unit group auto scaling method " + methodName + " could not be found", nsme);
            }

            try
            {
                if (method != null)
                    targetUnitName = (String)method.invoke(null, componentContext.getUserLocale());
            }
            catch (IllegalAccessException iae)
            {
                LOG.error("Unit group auto scaling method " + methodName + " could not be accessed", iae);
            }
            catch (InvocationTargetException ite)
            {
                LOG.error("Unit group auto scaling method " + methodName + " could not be invoked", ite);
            }
        }

        return targetUnitName;
    }

    private static double getUpperBoundValue(DataObject unit, SpecificTimeRange timeRange)
    {
        // A missing upper bound counts as unbounded above.
        double upperBound = Double.MAX_VALUE;
        DataObject upperBoundObj = (DataObject)unit.get("upperBound", timeRange);
        if (upperBoundObj != null)
            upperBound = ConversionUtils.convertToDouble(upperBoundObj.get("value", timeRange));

        return upperBound;
    }

    private static double getLowerBoundValue(DataObject unit, SpecificTimeRange timeRange)
    {
        // A missing lower bound counts as unbounded below.
        double lowerBound = -Double.MAX_VALUE;
        DataObject lowerBoundObj = (DataObject)unit.get("lowerBound", timeRange);
        if (lowerBoundObj != null)
            lowerBound = ConversionUtils.convertToDouble(lowerBoundObj.get("value", timeRange));
        
        return lowerBound;
    }
}
