package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.DataSelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.TemplateRuntimeValue;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for handling update to config types.  To use, create a handler class that extends this and
 * override the update callbacks.
 */
public class BaseUpdateHandler implements PropertyUpdate {
    /**
     * Both maps are used as sets: each name is stored as its own key and value, and only key
     * presence is checked.
     */
    private static final Log LOG = LogFactory.getLog(BaseUpdateHandler.class);
    /**
     * Created only by the three-argument constructor, and only when processOnlySupportedProperties
     * is true. Otherwise it stays null and addSupportedProperty ignores names.
     */
    protected Map<String, String> supportedProperties;
    /**
     * Created only by the three-argument constructor, and only when
     * dontProcessUnsupportedProperties is true. Otherwise it stays null and addUnsupportedProperty
     * ignores names.
     */
    protected Map<String, String> unsupportedProperties;
    protected boolean processOnlySupportedProperties = false;   // if true, process only the properties in the map supportedProperties
    protected boolean dontProcessUnsupportedProperties = false; // if true, don't process any of the properties in the map unsupportedProperties
    protected boolean processChildNodes = true; // if true, process any child stuff and end up in updateNode
    /**
     * When non-null, this takes precedence over the root target's time range in getTimeRange.
     */
    protected TimeRange timeRange; // to override the time range in the root component

    /**
     * Leaves both filter maps null, so all properties are processed unless a subclass sets a flag.
     * Setting a flag without creating its map makes supportsProperty reject every property.
     */
    protected BaseUpdateHandler() {
    }

    /**
     * Each map is created only when its flag is set, so addSupportedProperty and
     * addUnsupportedProperty must be called after this constructor runs.
     */
    protected BaseUpdateHandler(boolean processChildNodes, boolean processOnlySupportedProperties, boolean dontProcessUnsupportedProperties) {
        this.processChildNodes = processChildNodes;
        this.processOnlySupportedProperties = processOnlySupportedProperties;
        if (processOnlySupportedProperties) {
            supportedProperties = new HashMap<String, String>();
        }
        this.dontProcessUnsupportedProperties = dontProcessUnsupportedProperties;
        if (dontProcessUnsupportedProperties) {
            unsupportedProperties = new HashMap<String, String>();
        }
    }

    /**
     * Has no effect unless the handler was built with processOnlySupportedProperties set.
     */
    protected void addSupportedProperty(String propName) {
        if (supportedProperties == null) {
            return;
        }
        supportedProperties.put(propName, propName);
    }

    /**
     * Has no effect unless the handler was built with dontProcessUnsupportedProperties set.
     */
    protected void addUnsupportedProperty(String propName) {
        if (unsupportedProperties == null) {
            return;
        }
        unsupportedProperties.put(propName, propName);
    }

    public void setTimeRange(@Nullable TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    @Override
    public Object update(ComponentContext componentContext, Object rootTarget, Object target, ConfigType dataType, ConfigProperty dataProperty, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {
        // A null dataObject means the type's defaults are walked instead of set values. Order is
        // updateStart, then each property in dataType order, then updateDone.
        updateStart(rootTarget, target, dataProperty, dataObject, parentDataObject);

        // iterate through each of the properties of the datatype (either a config root (which
        // doesn't have a property or a config property)
        for (ConfigProperty configProp : dataType.getProperties()) {
            if (!supportsProperty(configProp)) {
                continue;
            }
            ConfigType propType = configProp.getValueType();
            Collection<? extends ConfigProperty> subprops = propType.getProperties();
            // if we're at a lower layer and the property is not set, don't process it
            if (dataObject != null) {
                // At a set-value layer, a simple property is skipped only when it is unset and has
                // no default. Complex properties are always descended into, so nested defaults
                // still get applied.
                if (!dataObject.isSet(configProp) && configProp.getDefault() == null && subprops.isEmpty()) {
                    continue;
                }
            }
            // if this property's value type has properties, meaning it's a complex type
            if (!subprops.isEmpty() && !propType.isEnum()) {
                // if this property is a "many" set, then the value is a list of data objects
                if (configProp.isMany()) {
                    int propValIndex = 0;
                    ConfigDataObject propVal;
                    List<ConfigDataObject> propValList;
                    // get the value from either the current object we're processing (if not null) or the
                    // default of this property (if any)
                    if (dataObject != null) {
                        propValList = dataObject.getList(configProp.getName());
                    } else {
                        // Unchecked cast: a "many" complex property's default is assumed to be a
                        // list of data objects.
                        List<ConfigDataObject> tmpList = (List<ConfigDataObject>) configProp.getDefault();
                        propValList = tmpList;
                    }
                    // A missing list, whether unset or with no default, produces no updateNode
                    // calls at all. An empty list does the same.
                    if (propValList != null)
                        for (ConfigDataObject localPropVal : propValList) {
                            propVal = localPropVal;
                            // The index is the position in the list, starting at 0. Single-valued
                            // properties pass -1 instead.
                            updateNode(componentContext, rootTarget, target, configProp, propVal, propValIndex, dataObject, parentDataObject);
                            propValIndex++;
                        }
                }
                // only one value
                else {
                    ConfigDataObject propVal;
                    // get the value from either the current object we're processing (if not null) or the
                    // default of this property (if any)
                    if (dataObject != null) {
                        propVal = (ConfigDataObject) dataObject.get(configProp);
                    } else {
                        propVal = (ConfigDataObject) configProp.getDefault();
                    }
                    // propVal may be null here, either unset or without a default. updateNode is
                    // still called, so it must tolerate a null value.
                    updateNode(componentContext, rootTarget, target, configProp, propVal, -1, dataObject, parentDataObject);
                }
            }
            // non-data object value
            else {
                updateProperty(componentContext, rootTarget, target, dataObject, configProp);
            }
        }
        updateDone(componentContext, rootTarget, target, dataObject, parentDataObject);
        return null;
    }

    /**
     * Empty hook, called once before any property. Unlike the other hooks, it receives no
     * ComponentContext.
     */
    public void updateStart(Object rootTarget, Object target, ConfigProperty dataProperty, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {
    }

    /**
     * Empty hook for simple and enum-valued properties. The value is read from dataObject by
     * property, and dataObject is null while defaults are walked.
     */
    public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigProperty property) {

    }

    /**
     * Empty hook, called once after every supported property has been visited.
     */
    public void updateDone(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {

    }

    /**
     * Process the property val for the specified property.
     *
     * @param property    the property definition
     * @param propertyVal the value of the property
     * @param index       if a list, the index of the value, otherwise -1
     */
    public void updateNode(ComponentContext componentContext, Object rootTarget, Object target, ConfigProperty property, ConfigDataObject propertyVal, int index, ConfigDataObject thisDataObject, ConfigDataObject parentDataObject) {
        // Enum values always go to updateProperty, even when processChildNodes is false. Any other
        // value is dropped when processChildNodes is false.
        if (propertyVal != null && propertyVal.getType().isEnum()) {
            updateProperty(componentContext, rootTarget, target, thisDataObject, property);
        } else if (processChildNodes) {
            PropertyUpdate propertyUpdateHandler = getHandlersUpdateHandler(property);
            if (propertyUpdateHandler != null) {
                // The current object becomes the child's parent, and the child handler walks the
                // property's value type with propertyVal as its data object.
                propertyUpdateHandler.update(componentContext, rootTarget, target, property.getValueType(), property, propertyVal, thisDataObject);
            } else {
                // With no handler configured for the value type, the complex value is handed to
                // updateProperty as a whole.
                updateProperty(componentContext, rootTarget, target, thisDataObject, property);
            }
        }
    }

    /**
     * Override to choose a child handler other than the one declared on the property's value type.
     */
    protected PropertyUpdate getHandlersUpdateHandler(ConfigProperty property) {
        return getUpdateHandler(property.getValueType());
    }

    /**
     * processOnlySupportedProperties is checked first. When both flags are set, the unsupported
     * list is never consulted.
     */
    protected boolean supportsProperty(ConfigProperty property) {
        if (processOnlySupportedProperties) {
            if (property == null || supportedProperties == null) {
                return false;
            }
            return supportedProperties.get(property.getName()) != null;
        }
        if (dontProcessUnsupportedProperties) {
            if (property == null || unsupportedProperties == null) {
                return false;
            }
            return unsupportedProperties.get(property.getName()) == null;
        }
        return true;
    }

    /**
     * Throws NullPointerException for a null dataObject.
     */
    public static PropertyUpdate getUpdateHandler(ConfigDataObject dataObject) {
        ConfigType dataType = dataObject.getType();
        return getUpdateHandler(dataType);
    }

    /**
     * A new handler instance is created on every call. It needs an accessible no-argument
     * constructor. Every reflection failure is logged and yields null rather than an exception.
     */
    public static PropertyUpdate getUpdateHandler(ConfigType dataType) {
        String updateHandlerName = dataType.getUpdateHandler();
        PropertyUpdate updateHandler = null;
        if (updateHandlerName != null) {
            try {
                // asSubclass throws ClassCastException when the named class does not implement
                // PropertyUpdate. That case is handled by the catch below.
                Class<? extends PropertyUpdate> aClass = Class.forName(updateHandlerName).asSubclass(PropertyUpdate.class);
                updateHandler = aClass.newInstance();
            } catch (ClassNotFoundException cnfe) {
                LOG.warn("Update handler class not found", cnfe);
            } catch (ClassCastException cce) {
                LOG.warn("Update handler class does not implement PropertyUpdate", cce);
            } catch (InstantiationException ie) {
                LOG.warn("Update handler class could not be instantiated", ie);
            } catch (IllegalAccessException iae) {
                LOG.warn("Illegal access creating update handler class", iae);
            }
        }

        return updateHandler;
    }

    /**
     * An explicit time range wins. Otherwise the root target's is used, and the result is null
     * when the root target does not implement SupportsTimeRange.
     */
    protected static TimeRange getTimeRange(@Nullable TimeRange timeRange, @Nullable Object rootTarget) {
        if (timeRange != null) {
            return timeRange;
        }
        return getTimeRangeFromRootTarget(rootTarget);
    }

    protected static TimeRange getTimeRangeFromRootTarget(Object rootTarget) {
        if (rootTarget != null && rootTarget instanceof SupportsTimeRange) {
            return ((SupportsTimeRange) rootTarget).getTimeRange();
        } else {
            return null;
        }
    }

    protected static SpecificTimeRange getSpecificTimeRangeFromRootTarget(Object rootTarget) {
        if (rootTarget != null && rootTarget instanceof SupportsTimeRange) {
            return ((SupportsTimeRange) rootTarget).getSpecificTimeRange();
        } else {
            return null;
        }
    }

    /**
     * Get an object (runtime value, or oridinary value) from a property as a specific type
     *
     * @param componentContext the component context
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param dataObject       the data object
     * @param property         the config property
     * @param tr               optional time range to override rootTarget's time range, or null
     * @param returnType       the return type to be the default value of a runtime value, or null
     * @return the either the runtime value or the static value, depending
     */
    public static Object evaluateEither(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, ConfigProperty property, TimeRange tr, Class<?> returnType) {
        // Falls back to the property default only when there is no data object. A set data object
        // whose value is unset yields null, not the default.
        Object propVal;
        if (dataObject != null) {
            propVal = dataObject.get(property);
        } else {
            propVal = property.getDefault();
        }
        if (propVal == null)
            return null;
        if (propVal instanceof RuntimeValue) {
            // Runtime values are evaluated. Static values are only type-checked, with the failure
            // logged as a static-value error.
            return evaluateRV(componentContext, rootTarget, propVal, property.getName(), tr, returnType);
        } else {
            return checkType(propVal, returnType, property.getName(), rootTarget, false);
        }
    }

    /**
     * Get an object (runtime value, or oridinary value) from a property as a specific type
     *
     * @param componentContext the component context
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param dataObject       the data object
     * @param dataType         the config type (treated as the root "property"
     * @param propertyName     the property name
     * @param timeRange        optional time range to override rootTarget's time range, or null
     * @param returnType       the return type to be the default value of a runtime value, or null
     * @return the either the runtime value or the static value, depending
     */
    public static <T> T evaluateRV(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, ConfigType dataType, String propertyName, TimeRange timeRange, Class<T> returnType) {
        // Throws NullPointerException if dataType has no property of that name.
        return evaluateRV(componentContext, rootTarget, dataObject, dataType.getProperty(propertyName), timeRange, returnType);
    }

    /**
     * Get an object (runtime value, or oridinary value) from a property as a specific type
     *
     * @param componentContext the component context
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param dataObject       the data object
     * @param property         the property
     * @param timeRange        optional time range to override rootTarget's time range, or null
     * @param returnType       the return type to be the default value of a runtime value, or null
     * @return the either the runtime value or the static value, depending
     */
    public static <T> T evaluateRV(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, ConfigProperty property, TimeRange timeRange, Class<T> returnType) {
        Object propVal;
        if (dataObject != null) {
            propVal = dataObject.get(property);
        } else {
            propVal = property.getDefault();
        }
        if (propVal == null)
            return null;
        return evaluateRV(componentContext, rootTarget, propVal, property.getName(), timeRange, returnType);
    }

    /**
     * Evaluate a RuntimeValue
     *
     * @param componentContext the component context
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param propVal          a RuntimeValue to be evaluated
     * @param propertyName     the property name of this value (for error reporting)
     * @param timeRange        optional time range to override rootTarget's time range, or null
     * @param returnType       the desired return type to be the default value of a runtime value, or null
     * @return the object
     */
    @SuppressWarnings("unchecked")
    public static <T> T evaluateRV(ComponentContext componentContext, Object rootTarget, Object propVal, String propertyName, TimeRange timeRange, Class<T> returnType) {
        // Asking for List with a template value returns a list of rendered strings, one per data
        // point. The list is not type-checked.
        if (propVal instanceof TemplateRuntimeValue && returnType == List.class) {
            return (T) evaluateRVAsStringList(componentContext, rootTarget, propVal, propertyName, timeRange);
        } else if (propVal instanceof RuntimeValue) {
            Object retVal = null;
            // String and Color are taken from the data point, so its renderer decides the text or
            // color. Every other return type uses the raw getValue result.
            if (returnType == String.class || returnType == Color.class) {
                DataPoint dp = ((RuntimeValue) propVal).getDataPoint(componentContext, getTimeRange(timeRange, rootTarget));
                // A data point carrying an exception leaves retVal null. The exception is logged
                // and forwarded to the root target.
                if (dp.getException() != null) {
                    LOG.warn("Exception evaluating runtime value for property " + propertyName, dp.getException());
                    if (rootTarget instanceof ReportsExceptions) {
                        ((ReportsExceptions) rootTarget).addException(dp.getException());
                    }
                } else if (returnType == String.class) {
                    retVal = dp.getRenderedText(componentContext);
                } else if (returnType == Color.class) {
                    DataRenderer renderer = dp.getRenderer(componentContext);
                    if (renderer instanceof ColorAccessor) {
                        try {
                            retVal = ((ColorAccessor) renderer).getForegroundColor(componentContext, dp.getValue(componentContext));
                        } catch (RuntimeValueException rve) {
                            LOG.warn("Exception getting color from renderer for property " + propertyName, rve);
                            if (rootTarget instanceof ReportsExceptions) {
                                ((ReportsExceptions) rootTarget).addException(rve);
                            }
                        }
                    } else {
                        // Without a ColorAccessor renderer, the raw value is used. checkType
                        // converts it if it is a String and nulls it if it is some other non-Color
                        // type.
                        retVal = dp.getValue(componentContext);
                    }
                }
            } else {
                try {
                    retVal = (((RuntimeValue) propVal).getValue(componentContext, getTimeRange(timeRange, rootTarget)));
                } catch (RuntimeValueException rve) {
                    LOG.warn("Exception evaluating runtime value for property " + propertyName, rve);
                    if (rootTarget instanceof ReportsExceptions) {
                        ((ReportsExceptions) rootTarget).addException(rve);
                    }
                }
            }

            // For data-object runtime values, a null result gets an extra view/user-tagged warning
            // and skips the type check. Any other null passes through checkType unchanged.
            if (retVal == null && propVal instanceof DataObjectRuntimeValue) {
                LOG.warn(LogUtils.addViewAndUserToMessage(propVal.toString() + " could not be evaluated for property " + propertyName));
                return null;
            } else {
                retVal = checkType(retVal, returnType, propertyName, rootTarget, true);
                return (T) retVal;
            }
        } else if (propVal != null) {
            // A static value passed where a runtime value was expected is still returned after the
            // type check, not rejected.
            LOG.warn(LogUtils.addViewAndUserToMessage("Error evaluating runtime value for property " + propertyName + ": value is not a runtime value"));
            return (T) checkType(propVal, returnType, propertyName, rootTarget, true);
        }
        return null;
    }

    /**
     * A null value or a null typeClass is returned unchanged. A String is converted when a Color
     * is wanted. Any other mismatch returns null, is logged, and is forwarded to the root target.
     */
    protected static Object checkType(Object value, Class<?> typeClass, String propertyName, Object rootTarget, boolean fromRV) {
        Object retval = value;
        if ((value != null) && (typeClass != null) && (!typeClass.isInstance(value))) {
            if (typeClass == java.awt.Color.class && value instanceof String) {
                retval = ColorUtils.toColor((String) value);
            } else {
                RuntimeException rve =
                        new RuntimeException("Expected value of class " + typeClass + ", got " + value.getClass());

                if (fromRV) {
                    LOG.warn("Exception evaluating runtime value for property " + propertyName, rve);
                } else {
                    LOG.warn("Exception evaluating static value for property " + propertyName, rve);
                }
                if (rootTarget instanceof ReportsExceptions) {
                    ((ReportsExceptions) rootTarget).addException(rve);
                }
                retval = null;
            }
        }
        return retval;
    }

    /**
     * Evaluate the runtime value and return the rendered text of each of its data points, or null if
     * the value is not a runtime value or its evaluation reported an exception.
     *
     * @param componentContext the component context to use to get the specific time range
     * @param timeRange        rootTarget can be a HasChartablePeriod or any other SupportsTimeRange, or pass in a time range here
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange, or null (must provide this or timeRange in this case)
     * @param propVal          a RuntimeValue to be evaluated
     * @param propertyName     the property name of this value (for error reporting)
     * @return the strings to be used for the labels or null.  Doesn't return HTML labels.
     */
    public static List<String> evaluateRVAsStringList(ComponentContext componentContext, Object rootTarget, Object propVal, String propertyName, TimeRange timeRange) {
        // there may be exceptions in the data points, but this call will take care of putting those
        // into the rootTarget's exception collection.
        DataPoint[] dps = evaluateRVAsDataPointArray(componentContext, rootTarget, propVal, propertyName, timeRange);
        // Also null when the value is not a runtime value, or when any data point reported an
        // exception.
        if (dps == null) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error evaluating runtime value for property " + propertyName));
            return null;
        }
        List<String> returnText = new ArrayList<String>();
        for (DataPoint dp : dps) {
            if (dp != null) {
                returnText.add(dp.getRenderedText(componentContext));
                RuntimeValueException exception = dp.getException();
                if (exception != null) {
                    LOG.warn("Exception evaluating runtime value for property " + propertyName, exception);
                    if (rootTarget instanceof ReportsExceptions) {
                        ((ReportsExceptions) rootTarget).addException(exception);
                    }
                }
            } else {
                // A null entry keeps its position, so the result lines up index for index with the
                // data points.
                returnText.add(null);
                LOG.warn(LogUtils.addViewAndUserToMessage("Error evaluating runtime value for property " + propertyName));
            }
        }
        return returnText;
    }

    /**
     * If the property value is a runtime value, then evaluate it and return the data point, or null if
     * the value is not set, is not a runtime value, or its evaluation reported an exception.
     *
     * @param componentContext the component context to use to get the specific time range
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param dataObject       the object to use to get the data object
     * @param property         the property to get the value from
     * @param timeRange        null to use the rootTarget's time range, or another time range
     * @return the data point or null
     */
    @Nullable
    public static DataPoint evaluateRVAsDataPoint(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, ConfigProperty property, TimeRange timeRange) {
        return evaluateRVAsDataPoint(componentContext, rootTarget, dataObject, property.getName(), timeRange);
    }

    /**
     * If the property value is a runtime value, then evaluate it and return the data point, or null if
     * the value is not set, is not a runtime value, or its evaluation reported an exception.
     *
     * @param componentContext the component context to use to get the specific time range
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param dataObject       the object to use to get the data object
     * @param propertyName     the property name
     * @param timeRange        null to use the rootTarget's time range, or another time range
     * @return the data point or null
     */
    @Nullable
    public static DataPoint evaluateRVAsDataPoint(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, String propertyName, TimeRange timeRange) {
        if (dataObject == null)
            return null;
        Object propVal = dataObject.get(propertyName);
        return evaluateRVAsDataPoint(componentContext, rootTarget, propVal, propertyName, timeRange);
    }

    /**
     * If the property value is a runtime value, then evaluate it and return the data point, or null if
     * the value is null, is not a runtime value, or its evaluation reported an exception.
     *
     * @param componentContext the component context to use to get the specific time range, optional
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange, or null
     * @param propVal          the value
     * @param propertyName     the property name
     * @param timeRange        null to use the rootTarget's time range or another time range
     * @return the data point or null
     */
    @Nullable
    public static DataPoint evaluateRVAsDataPoint(ComponentContext componentContext, Object rootTarget, Object propVal, String propertyName, TimeRange timeRange) {
        if (propVal == null) {
            return null;
        }
        RuntimeValueException exception = null;
        DataPoint retDP;
        // Only data-selection values are evaluated for a time range. Other runtime values ignore
        // both timeRange and the root target's range.
        if (propVal instanceof DataSelectionRuntimeValue) {
            retDP = ((RuntimeValue) propVal).getDataPoint(componentContext, getTimeRange(timeRange, rootTarget));
        } else if (propVal instanceof RuntimeValue) {
            retDP = ((RuntimeValue) propVal).getDataPoint(componentContext);
        } else {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error evaluating runtime value for property " + propertyName + ": value is not a runtime value"));
            return null;
        }
        // A data point with an exception is replaced by null, so callers never see a failed point.
        if (retDP.getException() != null) {
            exception = retDP.getException();
            retDP = null;
        }
        if (exception != null) {
            LOG.warn("Exception evaluating runtime value for property " + propertyName, exception);
            if (rootTarget instanceof ReportsExceptions) {
                ((ReportsExceptions) rootTarget).addException(exception);
            }
        }
        return retDP;
    }

    /**
     * If the property value is a runtime value, then evaluate it and return the data points, or null if
     * the value is not set, is not a runtime value, or any data point reported an exception.
     *
     * @param componentContext the component context to use to get the specific time range
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param dataObject       the object to use to get the property value
     * @param propertyName     the name of the property
     * @param timeRange        null to use the rootTarget's time range, or another time range
     * @return the data points or null
     */
    @Nullable
    public static DataPoint[] evaluateRVAsDataPointArray(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, String propertyName, TimeRange timeRange) {
        if (dataObject == null)
            return null;
        Object propVal = dataObject.get(propertyName);
        return evaluateRVAsDataPointArray(componentContext, rootTarget, propVal, propertyName, timeRange);
    }

    @Nullable
    private static DataPoint[] evaluateRVAsDataPointArray(ComponentContext componentContext, Object rootTarget, Object propVal, String propertyName, TimeRange timeRange) {
        DataPoint[] retDPs;
        boolean foundException = false;
        if (propVal instanceof RuntimeValue) {
            // The returned array is iterated without a null check, so getDataPoints must not
            // return null.
            retDPs = ((RuntimeValue) propVal).getDataPoints(componentContext, getTimeRange(timeRange, rootTarget));
        } else {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error evaluating runtime value for property " + propertyName + ": value is not a runtime value"));
            return null;
        }
        // The loop does not stop at the first failure, so every failing point is logged and
        // reported before the whole array is discarded.
        for (DataPoint retDP : retDPs) {
            RuntimeValueException exception = retDP.getException();
            if (exception != null) {
                foundException = true;
                LOG.warn("Exception evaluating runtime value for property " + propertyName, exception);
                if (rootTarget instanceof ReportsExceptions) {
                    ((ReportsExceptions) rootTarget).addException(exception);
                }
            }
        }
        if (foundException) {
            retDPs = null;
        }
        return retDPs;
    }

    /**
     * Get the runtime value, evaluated as html.
     *
     * @param rootTarget       either a regular report or a live text, both of which are SupportsTimeRange
     * @param propVal          a RuntimeValue to be evaluated
     * @param propertyName     the property name
     * @param componentContext the context to use to get the date object
     * @param timeRange        null to use the root target's time range, or another
     * @return the rendered html, or null if input was null or could not be rendered
     */
    public static String evaluateRVAsRenderedHTML(ComponentContext componentContext, Object rootTarget, Object propVal, String propertyName, TimeRange timeRange) {
        DataPoint rvDP = evaluateRVAsDataPoint(componentContext, rootTarget, propVal, propertyName, timeRange);
        // evaluation errors have already been logged
        if (rvDP == null) {
            return null;
        }
        try {
            StringBuilder labelSB = new StringBuilder(256);
            // Outside a render context there is no HTML writer, so plain rendered text is returned
            // instead.
            if (componentContext instanceof RenderContext) {
                rvDP.renderHTML((RenderContext) componentContext, labelSB);
                return labelSB.toString();
            } else {
                // this isn't really html, but it will have to do if there is no render context
                return rvDP.getRenderedText(componentContext);
            }
        } catch (ClassCastException cce) {
            // A ClassCastException here is logged as rendering not possible until render time. It
            // returns null instead of propagating.
            LOG.warn(LogUtils.addViewAndUserToMessage("Cannot renderering runtime value as html for property " + propertyName + " until render time"), cce);
            if (rootTarget instanceof ReportsExceptions) {
                ((ReportsExceptions) rootTarget).addException(cce);
            }
        } catch (IOException ioe) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error renderering runtime value as html for property " + propertyName), ioe);
            if (rootTarget instanceof ReportsExceptions) {
                ((ReportsExceptions) rootTarget).addException(ioe);
            }
        }
        return null;
    }

    /**
     * Get an enum value from a property.
     *
     * @param dataObject the current object
     * @param property   the property to get an enum value from
     * @return the enum value or null
     */
    public static String getEnum(ConfigDataObject dataObject, ConfigProperty property) {
        return getEnum(dataObject, property.getName());
    }

    /**
     * Get an enum value from a property.
     *
     * @param dataObject   the current object
     * @param propertyName the name of the property to get an enum value from
     * @return the enum value or null
     */
    public static String getEnum(ConfigDataObject dataObject, String propertyName) {
        if (dataObject == null)
            return null;
        Object propVal = dataObject.get(propertyName);
        // An enum value is stored as a data object whose "value" property holds the constant name.
        // Any other stored type yields null.
        if (propVal instanceof ConfigDataObject) {
            return getEnumValue((ConfigDataObject) propVal);
        } else {
            return null;
        }
    }

    /**
     * Get the enum value from the data object
     *
     * @param dataObject the data object wrapping the enum value
     * @return the value or null
     */
    public static String getEnumValue(ConfigDataObject dataObject) {
        if (dataObject == null)
            return null;
        // A wrapper whose "value" is unset yields null rather than a default.
        if (dataObject.isSet("value")) {
            return dataObject.getString("value");
        } else {
            return null;
        }
    }

    /**
     * Get a default enum value from a property.
     *
     * @param dataType     the data type of the parent property
     * @param propertyName the name of the property get a default enum value of.
     * @return the enum value or null
     */
    public static String getDefaultEnum(ConfigType dataType, String propertyName) {
        // Casts without a null check. A missing property name reaches getDefaultEnum as null and
        // returns null.
        return getDefaultEnum(dataType.getProperty(propertyName));
    }

    /**
     * Get a default enum value from a property.
     *
     * @param property the property to get a default enum value of.
     * @return the enum value or null
     */
    public static String getDefaultEnum(ConfigProperty property) {
        if (property == null) {
            return null;
        }
        Object propVal = property.getDefault();
        if (propVal instanceof ConfigDataObject) {
            ConfigDataObject dj = (ConfigDataObject) propVal;
            if (dj.isSet("value")) {
                return dj.getString("value");
            }
        }
        return null;
    }

    /**
     * Get the color for a property (either the set value, default value, or runtime value)
     *
     * @param componentContext the component context to use to get the data object to get the property from
     * @param dataObject       the object to get the property from
     * @param propertyName     the property name of a Color property
     * @param timeRange        the time range to evaluate the runtime value for
     * @return a Color object or null if the property was not set or provided a defualt, or the runtime
     * value could not be evaluated to a color
     */
    public static Color getColor(ComponentContext componentContext, ConfigDataObject dataObject, String propertyName, TimeRange timeRange) {
        try {
            // Runtime-value failures are logged and turned into null. They are not forwarded to
            // any root target.
            return PropertyAccessor.getColor(componentContext, dataObject, propertyName, timeRange);
        } catch (RuntimeValueException rve) {
            LOG.warn("Error evaluating color for property " + propertyName, rve);
            return null;
        }
    }

    protected double convertValue(@NotNull ComponentContext componentContext, double value, DataObject valueUnit, DataObject desiredUnit) {
        double cvt;
        // Converts only when both units are known and differ. With either unit missing, the value
        // is returned unscaled. For example, 5 stays 5 when desiredUnit is null.
        if (desiredUnit != null && valueUnit != null && !desiredUnit.equals(valueUnit)) {
            UnitRenderer unitConverter = new UnitRenderer();
            unitConverter.setUnit(valueUnit);
            unitConverter.setDesiredUnit(desiredUnit);
            cvt = unitConverter.getScaledValue(componentContext, value);
        } else {
            cvt = value;
        }
        return cvt;
    }

    /**
     * Class to contain either a number or a runtime value that supplies a number. Difference is that the unit
     * only comes from the runtime value.
     */
    public static class NumberAndUnit {
        /**
         * Double.MAX_VALUE marks "no number evaluated". null marks a value of the wrong type.
         */
        public Number number;
        /**
         * Filled only from a runtime value's data point. It stays null for static numbers.
         */
        public DataObject unit;

        public NumberAndUnit() {
            // Starts with the Double.MAX_VALUE sentinel and no unit, until evaluation fills them
            // in.
            this(Double.MAX_VALUE, null);
        }

        public NumberAndUnit(Number number, DataObject unit) {
            this.number = number;
            this.unit = unit;
        }
    }

    /**
     * Returns null only when the property is unset with no default. A failed runtime evaluation
     * returns the Double.MAX_VALUE sentinel with a null unit. A non-numeric value returns number
     * null.
     */
    public NumberAndUnit evalNumericWithUnit(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject, ConfigProperty property, TimeRange timeRange) {
        Object propVal;
        if (dataObject != null) {
            propVal = dataObject.get(property);
        } else {
            propVal = property.getDefault();
        }
        if (propVal == null) {
            return null;
        }
        NumberAndUnit retVal = new NumberAndUnit();
        if (propVal instanceof RuntimeValue) {
            DataPoint evalDP = evaluateRVAsDataPoint(componentContext, rootTarget, propVal, property.getName(), timeRange);
            if (evalDP != null) {
                // The unit is taken even when the number fails the type check and becomes null.
                retVal.number = (Number) checkType(evalDP.getValue(componentContext), Number.class, property.getName(), rootTarget, true);
                retVal.unit = evalDP.getResultsUnit(componentContext);
            }
        } else {
            retVal.number = (Number) checkType(propVal, Number.class, property.getName(), rootTarget, false);
        }
        return retVal;
    }
}
