package com.raldaro.forge.ui.views.util;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.settings.SettingsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of support functions related to the scaling of the
 * magnitude of data items with different units of measure to improve readability / precision.
 */
public class UnitUtils {
  /**
   * Log for recording errors.
   */
  private static final Log LOG = LogFactory.getLog(UnitUtils.class);

  // - Core Unit Properties -----------------------------------------------------------

  /**
   * Property for storing scaling factor of a Unit.
   */
  private static final String UNIT_MULTIPLIER = "multiplier";

  // - Core Unit Conversion Properties ------------------------------------------------

  /**
   * Property in Unit for storing list of available unit conversions.
   */
  private static final String UNIT_CONVERSIONS = "conversions";

  /**
   * Field in Unit Conversion object for storing the name of the target unit to which the method scales data values.
   */
  private static final String UNIT_CONVERSION_TARGET_UNIT = "target";

  /**
   * Field in Unit Conversion object for storing static Java method for scaling data values.
   */
  private static final String UNIT_CONVERSION_METHOD = "method";

  // - Core UnitGroup Properties ---------------------------------------------------------

  /**
   * Field in Unit Group for storing the mode for auto scaling data.
   */
  private static final String UNIT_GROUP_AUTO_SCALING_MODE = "autoScalingMode";

  /**
   * Field in Unit Group for storing method for auto scaling data.
   */
  private static final String UNIT_GROUP_AUTO_SCALING_METHOD = "autoScalingMethod";

  // - Enums ---------------------------------------------------------------

  /**
   * Mode used to scale the unit of a UnitGroup
   */
  private enum UnitAutoScalingMode {
    /**
     * Scale the UnitGroup by calculating which unit, when used to
     * represent a data item, will result in the smallest value possible while keeping the value above one.
     */
    SMALLEST_VALUE,


    /**
     * Scale the UnitGroup by using the unit defined by locale-specific rules or the user's settings.
     */
    LOCALE
  }

  /**
   * Private constructor prevents object creation.
   */
  private UnitUtils() {
  }

  /**
   * Finds a unit of the same unit group as the base unit that improves the readability of the given value,
   * according to the auto scaling mode of the unit group.
   *
   * @param baseUnit     the unit in which the value is given
   * @param scalingValue the value used to select the unit
   * @return the unit to use
   */
  @NotNull
  public static Structure getScaledUnit(@NotNull Structure baseUnit, double scalingValue) {
    // -1 turns off rounding of candidate values during the search. Only the SMALLEST_VALUE mode
    // uses it.
    return getScaledUnit(baseUnit, scalingValue, -1);
  }

  /**
   * Finds a unit of the same unit group as the base unit that improves the readability of the given value,
   * according to the auto scaling mode of the unit group.
   *
   * @param baseUnit         the unit in which the value is given
   * @param scalingValue     the value used to select the unit
   * @param maxDecimalDigits the number of maximum decimal digits to allow in the scaling process, -1 to ignore it
   * @return the unit to use
   */
  @NotNull
  public static Structure getScaledUnit(@NotNull Structure baseUnit, double scalingValue,
                                        int maxDecimalDigits)
  {
    Type type = baseUnit.getType();

    Structure scaledUnit;

    // A group type with no mode set falls back to SMALLEST_VALUE. A stored mode name that matches
    // no constant makes valueOf throw before the switch is reached.
    UnitAutoScalingMode autoScalingMode = getAutoScaleTypeFromUnitGroup(type);
    switch (autoScalingMode) {
      case SMALLEST_VALUE:
        // honorUnitBounds is false here, so the unit's lowerBound and upperBound are not read. The
        // search range runs from 0 to scalingValue.
        scaledUnit = UnitUtils.findBestUnit(baseUnit, scalingValue, false, maxDecimalDigits);
        break;

      case LOCALE:
        Structure targetUnit = UnitUtils.getAutoScaleUnitForLocale(type);
        // If neither the user's options nor the locale method yields a unit, the value stays in
        // its base unit.
        if (targetUnit == null || targetUnit.equals(baseUnit)) {
          scaledUnit = baseUnit;
        } else {
          scaledUnit = targetUnit;
        }
        break;

      // This branch cannot be reached while the enum has two constants. It lets the compiler see
      // scaledUnit as definitely assigned.
      default:
        throw new IllegalStateException("Unknown auto scaling mode: " + autoScalingMode);
    }

    return scaledUnit;
  }

  /**
   * Scales the passed value by using a scaling method if a match can be found, or by using the
   * multipliers of the two units otherwise.
   *
   * @param original the initial value (unscaled in the current unit).
   * @param baseUnit    the Unit Structure of the original value.
   * @param targetUnit the Unit Structure to which the original should be scaled.
   * @return the result of the scaling.
   */
  public static double scaleValue(double original, @NotNull Structure baseUnit, @NotNull Structure targetUnit) {

    // A conversion method listed on the base unit for this target takes precedence over the
    // multiplier ratio. For the same unit no method is found, and the multiplier ratio is then 1.
    String scalingMethod = lookupScalingMethod(baseUnit, targetUnit);
    if (scalingMethod != null) {
      return scaleViaMethod(scalingMethod, original);
    } else {
      double currentMultiplier = getDoubleProperty(baseUnit, UNIT_MULTIPLIER);
      double renderMultiplier = getDoubleProperty(targetUnit, UNIT_MULTIPLIER);
      // A missing multiplier reads as 0. The value is then passed through unscaled instead of
      // being divided by zero or zeroed.
      if (currentMultiplier == 0.0 || renderMultiplier == 0.0) {
        return original;
      } else {
        // Example: base multiplier 1000, target multiplier 1 and value 2.5 give 2.5 * 1000 / 1 =
        // 2500.
        return original * currentMultiplier / renderMultiplier;
      }
    }
  }

  /**
   * Scales the passed value by using a scaling method, invoked through the reflection mechanism. If the
   * scaling method is null or any error condition (class or method not found etc) returns 0;
   * in the latter case this causes a logging entry to write details of the error message.
   * <p>
   * The reigning assumption is that the scaling method specified as an argument contains
   * fully qualified class name as well. As a result the class name is parsed out of the method name
   * (for example, given "class.method" the class name becomes "class").
   *
   * @param methodName name of method to invoke by reflection, includes fully qualified class name. Can be null.
   * @param fromValue the initial value, unscaled in the current unit.
   * @return the result of the scaling, or 0 if an error occurs.
   */
  public static double scaleViaMethod(String methodName, double fromValue) {

    // 0 is both the failure result and a possible real result, so callers cannot tell a failed
    // conversion from a genuine zero.
    double toValue = 0.0;

    // if method is not defined, then just give up
    if (methodName == null) {
      LOG.error("Unit scaling method not defined");
      return toValue;
    }

    // break up name of method passed in into class and method name.
    int dotIndex = methodName.lastIndexOf('.');
    // The class is everything before the last dot, so "a.b.C.toX" gives class "a.b.C" and method
    // "toX". The method name itself therefore cannot contain a dot.
    String className = methodName.substring(0, dotIndex);
    String methodOnlyName = methodName.substring(dotIndex + 1);

    Method method = null;

    // find class and method for scaling method
    try {
      Class<?> scaleClass = Class.forName(className);
      // Lookup is by a boxed Double parameter, so a method declared with a primitive double
      // parameter does not match. The result is cast to Double, so the method must return a double
      // or Double.
      method = scaleClass.getMethod(methodOnlyName, Double.class);
    } catch (ClassNotFoundException cnfe) {
      LOG.error("Class of unit scaling method " + methodName + " could not be found", cnfe);
    } catch (NoSuchMethodException nsme) {
      LOG.error("Unit scaling method " + methodName + " could not be found", nsme);
    }

    // apply the method to the value
    try {
      // Invoking with a null receiver requires a static method. When the lookup above failed, the
      // error is already logged and the result stays 0.
      if (method != null)
        toValue = (Double) method.invoke(null, fromValue);
    } catch (IllegalAccessException iae) {
      LOG.error("Unit scaling method " + methodName + " could not be accessed", iae);
    } catch (InvocationTargetException ite) {
      LOG.error("Unit scaling method " + methodName + " could not be invoked", ite);
    }

    return toValue;
  }

  /**
   * Find conversion method from unit to the target unit.
   * If no mechanism exists to perform the conversion, null is returned.
   *
   * @param unit belongs to the Unit data type
   * @param targetUnit belongs to the Unit data type
   * @return Name of method used for conversion, or null if none
   */
  @Nullable
  protected static String lookupScalingMethod(@NotNull Structure unit, @NotNull Structure targetUnit) {
    if (unit.equals(targetUnit)) { // the same unit
      return null;
    }

    // search through the conversion property holding the list, if present
    Property unitConversions = unit.getType().getProperty(UNIT_CONVERSIONS);

    // Conversions are found through the property declared on the unit's Type. A type without that
    // property offers no conversion methods.
    if (unitConversions == null) {
      return null;
    }

    String targetName = (String) targetUnit.get("name"); // required property, must be defined in Type
    assert targetName != null : "Invalid unit without name.";

    // Each entry pairs a target unit name with a fully qualified method name.
    List<Structure> conversions = (List<Structure>) unit.get(unitConversions);
    if (conversions == null) {
      return null;
    }

    // The first entry whose target matches wins, and later duplicates are ignored.
    for (Structure conversion : conversions) {
      String testName = (String) conversion.get(UNIT_CONVERSION_TARGET_UNIT);
      if (targetName.equals(testName)) {
        return (String) conversion.get(UNIT_CONVERSION_METHOD);
      }
    }
    return null;
  }

  /**
   * Determine the scale under which the value is as small as possible but still larger or of the same order as 1,
   * given lower and upper bounds on base Data Unit value if set.
   *
   * @param dataUnit                data item holding upper and lower bound attributes
   * @param dataMax                 Maximum range value for data
   * @param honorUnitBounds         if true then the scaling of the unit will also consider upper and lower bounds
   *                                defined in the unit itself.
   * @param maxDecimalDigits        the number of maximum decimal digits to allow in the scaling process, -1 to ignore it.
   * @return Unit which best produces value of order 1
   */
  @NotNull
  private static Structure findBestUnit(@NotNull Structure dataUnit, double dataMax, boolean honorUnitBounds,
                                       int maxDecimalDigits) {
    // Double.MAX_VALUE serves as the "no upper bound" marker throughout this method.
    double lower = 0.0;
    double upper = Double.MAX_VALUE;

    if (honorUnitBounds) {
      // if lower and upper bounds are defined, then restrict search to the range the data spans
      Structure lowerBound = (Structure) dataUnit.get("lowerBound");
      if (lowerBound != null) {
        lower = UnitUtils.getDoubleProperty(lowerBound, "value");
      }
      Structure upperBound = (Structure) dataUnit.get("upperBound");
      if (upperBound != null) {
        upper = UnitUtils.getDoubleProperty(upperBound, "value");
      }
    }

    // The caller's value is used only when no unit upper bound was read. A caller passing
    // Double.MAX_VALUE with no bound gets the data unit back unchanged.
    if (upper == Double.MAX_VALUE && dataMax != Double.MAX_VALUE)
      upper = dataMax;

    if (upper == Double.MAX_VALUE) {
      return dataUnit;
    }

    // The search works on the span of the range. Example: bounds 10 and 5010 give 5000. The data
    // unit is passed as the starting unit.
    double dataValue = upper - lower;
    return findBestUnitFromUnitGroup(dataUnit, dataUnit, dataValue, dataValue, maxDecimalDigits);
  }

  /**
   * Determine which unit under which the value is as small as possible
   *
   * @param dataUnit                Unit value of the data being processed
   * @param scaledUnit              Current unit for the data being processed, null if not set yet
   * @param dataValue               Value as recorded in the original unit v(U_d)
   * @param scaledDataValue         Value as adjusted to a potential new unit v(U_sd)
   * @param maxDecimalDigits        the number of maximum decimal digits to allow in the scaling process, -1 to
   *                                ignore it.
   * @return the unit under which the value is as small as possible (within the unit group), or the original unit
   */
  @NotNull
  private static Structure findBestUnitFromUnitGroup(@NotNull Structure dataUnit, Structure scaledUnit,
                                                    double dataValue, double scaledDataValue, int maxDecimalDigits) {
    // iterate over all units in the unit group to find the unit that gives us the smallest value
    // (within the unit group)
    Structure currentBestUnit = scaledUnit;
    // A null starting unit means the search begins from the data unit itself.
    if (currentBestUnit == null) {
      currentBestUnit = dataUnit;
    }

    Type type = dataUnit.getType();

    // determine if we need to use a scaling method rather than relative scaling
    // to determine the unit to use
    UnitAutoScalingMode autoScalingMode = getAutoScaleTypeFromUnitGroup(type);
    switch (autoScalingMode) {
      case SMALLEST_VALUE:
        break;

      case LOCALE:
        // LOCALE groups skip the multiplier search entirely and return the user's or locale's
        // unit, or the data unit if there is none.
        currentBestUnit = UnitUtils.getAutoScaleUnitForLocale(type);
        if (currentBestUnit == null) {
          currentBestUnit = dataUnit;
        }
        return currentBestUnit;

      default:
        throw new IllegalStateException("Unknown auto scaling mode: " + autoScalingMode);
    }

    // for relative scaling
    double dataMultiplier = getDoubleProperty(dataUnit, UNIT_MULTIPLIER);
    // When the search starts from another unit, the value to beat must already be expressed in
    // that unit. That is why scaledDataValue is used instead.
    double currentConvertedDataValue = dataValue;
    if (!dataUnit.equals(currentBestUnit)) {
      currentConvertedDataValue = scaledDataValue;
    }

    // The candidates are the group type's static instances. The data unit and the starting unit
    // are skipped.
    List<? extends Structure> groupUnits = type.getStaticInstances(); // all units of a unit group

    for (Structure groupUnit : groupUnits) {
      if (groupUnit.equals(dataUnit)) {
        continue;
      }
      if (groupUnit.equals(currentBestUnit)) {
        continue; // Don't re-test the current best unit
      }

      double thisMultiplier = getDoubleProperty(groupUnit, UNIT_MULTIPLIER);
      // the multiple determines how much to multiply dataValue by to convert from dataUnit to thisUnit
      double scalingMultiple = dataMultiplier / thisMultiplier;
      // Example: data in a unit with multiplier 1 and a candidate with multiplier 1000 turn 2500
      // into 2.5.
      double convertedDataValue = dataValue * scalingMultiple;

      // round to the maximum number of decimals if specified
      if (maxDecimalDigits != -1) {
        // Format and parse both use the default locale, so separators round-trip. Rounding happens
        // before the >= 1 test: 0.9996 with 3 digits becomes 1 and qualifies.
        DecimalFormat formattedNumber = new DecimalFormat();
        formattedNumber.setMaximumFractionDigits(maxDecimalDigits);
        try {
          // If parsing fails, the unrounded value is kept.
          convertedDataValue = formattedNumber.parse(formattedNumber.format(convertedDataValue)).doubleValue();
        } catch (ParseException e) {
          // unlikely to happen, so we'll simply log the errors
          LOG.error("Failed to parse rounded convertedDataValue");
        }
      }

      // only consider units in which the value is at least 1
      if (convertedDataValue >= 1) {
        // take this unit if the current value is below 1 or this value is smaller
        if (currentConvertedDataValue < 1 || convertedDataValue < currentConvertedDataValue) {
          // Among units giving at least 1, the smallest value wins. A starting value below 1 is
          // replaced by any qualifying candidate. Example: for 2500 m, 2.5 km beats 2,500,000 mm.
          currentConvertedDataValue = convertedDataValue;
          currentBestUnit = groupUnit;
        }
      }
    }
    // If no candidate reaches 1, the starting unit is returned even when its value is below 1.
    return currentBestUnit;
  }

  /**
   * Find mode under which the Unit Group type will be scaled.
   *
   * @param type Type representing a UnitGroup
   * @return the scaling mode of the unit group, SMALLEST_VALUE if none is set
   */
  private static UnitAutoScalingMode getAutoScaleTypeFromUnitGroup(@NotNull Type type) {
    // The mode is an enum-instance Structure. Its "value" string must equal a UnitAutoScalingMode
    // constant name exactly.
    Structure groupTypeEnum = (Structure) type.get(UNIT_GROUP_AUTO_SCALING_MODE);

    UnitAutoScalingMode autoScalingMode;
    if (groupTypeEnum != null) {
      autoScalingMode = UnitAutoScalingMode.valueOf((String)groupTypeEnum.get("value"));
    } else {
      autoScalingMode = UnitAutoScalingMode.SMALLEST_VALUE;
    }
    return autoScalingMode;

  }

  /**
   * Determine the unit that best represents a data value in a given locale based on
   * the user's settings or the auto scaling method for the type and the user's locale.
   *
   * @param type Type representing a UnitGroup, with the auto scaling method attribute
   *  set to the name of a method that maps a locale to a unit name
   *
   * @return the unit Structure to use, or null if it could not be found.
   */
  @Nullable
  public static Structure getAutoScaleUnitForLocale(@NotNull Type type) {

    // find current user from context, to determine locale
    RuntimeContext rc = ContextManager.getContext();

    // for overridable user scaling settings
    Structure targetUnit = (Structure) SettingsManager.getUserOptions(rc.getUserNamespace()).get("temperatureUnit");
    if (targetUnit != null && !type.equals(targetUnit.getType())) {
      targetUnit = null;
    }

    // A unit of this group found in the user's options is returned as is, without consulting the
    // locale method.
    if(null == targetUnit) {
      String methodName = (String) type.get(UNIT_GROUP_AUTO_SCALING_METHOD);
      // if method is not defined, then just give up
      if (methodName == null) {
        LOG.error("Unit group auto scaling method not defined");
        return null;
      }

      // break up name of method passed in into class and method name.
      int dotIndex = methodName.lastIndexOf('.');
      // The name is split at the last dot, with the same rule as in scaleViaMethod.
      String className = methodName.substring(0, dotIndex);
      String methodOnlyName = methodName.substring(dotIndex + 1);

      Method method = null;

      // find class and method for scaling method
      try {
        Class<?> scaleClass = Class.forName(className);
        // The method must be static and take a Locale. It returns a String that is then used as a
        // property name on the group type.
        method = scaleClass.getMethod(methodOnlyName, Locale.class);
      } catch (ClassNotFoundException cnfe) {
        LOG.error("Class of unit group auto scaling method " + methodName + " could not be found", cnfe);
      } catch (NoSuchMethodException nsme) {
        LOG.error("Unit group auto scaling method " + methodName + " could not be found", nsme);
      }

      // apply the method to the unit group
      try {
        if (method != null) {
          // The user's locale comes from the current runtime context, which must be set on this
          // thread.
          String targetUnitName = (String) method.invoke(null, rc.getUserLocale());
          targetUnit = (Structure) type.get(targetUnitName);
        }
      } catch (IllegalAccessException iae) {
        LOG.error("Unit group auto scaling method " + methodName + " could not be accessed", iae);
      } catch (InvocationTargetException ite) {
        LOG.error("Unit group auto scaling method " + methodName + " could not be invoked", ite);
      }
    }
    // Returns null when no option is set and the method is undefined, not found or fails. Those
    // errors are logged, not thrown.
    return targetUnit;
  }

  /**
   * Reads a double property of a data item.
   *
   * @param dataObject              data item used to find property
   * @param propertyName            property name for data item
   * @return double value for property found, or 0 if not set
   */
  private static double getDoubleProperty(@NotNull Structure dataObject, @NotNull String propertyName) {
    Double value = (Double) dataObject.get(propertyName);
    // An absent property reads as 0, which scaleValue treats as "no multiplier".
    return (value == null ? 0 : value);
  }

  /**
   * Creates a map of string property names and values for unit-related properties.
   *
   * @param unit basic unit for data struct
   * @return map of unit data, or null if no unit is given
   */
  public static Map<String, Object> createUnitData(@Nullable Structure unit) {
    // A null unit gives a null map, not an empty one.
    Map<String, Object> data = null;
    if (unit != null) {
      data = new HashMap<String, Object>();

      String longLabel;
      String shortLabel;

      // populate unit properties

      String unitId = (String) unit.get("name");
      String longName = (String) unit.get("pluralLongName");
      String shortName = (String) unit.get("shortName");
      Double multiplier = (Double) unit.get("multiplier");

      // labels

      if ((longName == null) || longName.isEmpty()) {
        // Empty names count as missing. Example: "metres" and "m" give the long label "metres (m)"
        // and the short label "m". With both missing, the unit's name serves as both labels.
        if ((shortName == null) || shortName.isEmpty()) {
          longLabel = unitId;
          shortLabel = unitId;
        } else {
          longLabel = shortName;
          shortLabel = shortName;
        }
      } else {
        if ((shortName == null) || shortName.isEmpty()) {
          longLabel = longName;
          shortLabel = longName;
        } else {
          longLabel = longName + " (" + shortName + ")";
          shortLabel = shortName;
        }
      }

      // simple data

      data.put("unit", unitId);
      data.put("unitShortLabel", shortLabel);
      data.put("unitLongLabel", longLabel);
      // When the multiplier is absent, the key is left out instead of being mapped to null.
      if (multiplier != null) {
        data.put("multiplier", multiplier);
      }
    }
    return data;
  }
}
