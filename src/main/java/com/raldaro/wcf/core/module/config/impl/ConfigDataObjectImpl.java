package com.raldaro.wcf.core.module.config.impl;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ExternalDefaultProperty;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic implementation of the ConfigDataObject interface
 */
public class ConfigDataObjectImpl implements ConfigDataObject {

    /**
     * Messages are logged under the interface's category, not this class.
     */
    private static final Log LOG = LogFactory.getLog(ConfigDataObject.class);

    private final ConfigType type;
    private final Map<String, Object> propertyValues;
    private final Set<ConfigProperty> clearIfSet;

    // result of the last analyzeIsAnythingSet() call
    private boolean isAnythingSet;

    /**
     * Creates a new object of the given type without defaults.
     *
     * @param type the type of the new object
     */
    public ConfigDataObjectImpl(@NotNull final ConfigType type) {
        this(type, null);
    }

    /**
     * Creates a new object of the given type that uses the given object as the source of its
     * default values.
     *
     * @param type     the type of the new object
     * @param defaults the defaults of the new object
     */
    public ConfigDataObjectImpl(@NotNull final ConfigType type,
                                @Nullable final ConfigDataObject defaults) {
        this.type = type;
        // Insertion order is kept, so iteration in analyzeIsAnythingSet and over getPropertyValues
        // follows the order properties were first set.
        this.propertyValues = new LinkedHashMap<>();
        // The public property count is only a capacity hint. The set may hold any number of
        // properties.
        this.clearIfSet = new HashSet<>(type.getPublicProperties().size());
        if (defaults != null) {
            setDefaults(defaults);
        }
    }

    /* Information whether there is anything set in this object */
    @Override
    public boolean isAnythingSet() {
        return isAnythingSet;
    }

    /**
     * Re-evaluates whether there is anything set in this object or any of its subobjects.
     *
     * @param ignoreDefaults if true values equal to defaults are ignored, otherwise not
     * @return information whether there is anything set in this object or any of its subobjects
     */
    @Override
    public boolean analyzeIsAnythingSet(final boolean ignoreDefaults) {
        boolean isSet = false;

        // A clearIfSet mark counts as set even with no values stored.
        if (clearIfSet.isEmpty() != true) {
            isSet = true;
        }
        for (Map.Entry<String, Object> entry : propertyValues.entrySet()) {
            final String propertyName = entry.getKey();
            // findProperty may give null for a stored name. The type-difference test below is then
            // skipped.
            final ConfigProperty property = type.findProperty(propertyName);
            final Object o = entry.getValue();
            if (o instanceof List<?>) {
                final List<?> list = (List<?>) o;
                for (Object item : list) {
                    if ((item instanceof ConfigDataObject) && !((ConfigDataObject) item).getType()
                            .isEnum()) {
                        final ConfigDataObject cdo = (ConfigDataObject) item;
                        // The sub-object is always analyzed first, which refreshes its cached
                        // flag. Its type differing from the property's declared value type is
                        // enough on its own to mark this object as set.
                        if (cdo.analyzeIsAnythingSet(ignoreDefaults) || ((property != null) &&
                                !cdo.getType().equals(property.getValueType()))) {
                            isSet = true;
                        }
                        continue;
                    }
                    // The first plain or enum item decides for the whole list. The entire list is
                    // compared with the default and the scan stops. ignoreDefaults is not applied
                    // here, and an empty list never counts as set.
                    if (o.equals(getDefault(propertyName)) == false) {
                        isSet = true;
                    }
                    break;
                }
            } else if ((o instanceof ConfigDataObject) && !((ConfigDataObject) o).getType()
                    .isEnum()) {
                final ConfigDataObject cdo = (ConfigDataObject) o;
                if (cdo.analyzeIsAnythingSet(ignoreDefaults) || ((property != null) && !cdo
                        .getType().equals(property.getValueType()))) {
                    isSet = true;
                }
            } else if ((o != null) && (ignoreDefaults || (o.equals(getDefault(propertyName)) ==
                    false))) {
                // Only plain values reach this branch. With ignoreDefaults true, any non-null
                // value counts without being compared to the default. With false, only a value
                // that differs from getDefault counts.
                isSet = true;
            }
        }
        // This is the only place the cached flag is written. isAnythingSet() returns false until
        // this runs, and it does not reflect later changes until this runs again.
        this.isAnythingSet = isSet;
        return isAnythingSet;
    }

    /**
     * Returns associated default value of the property or null if none exists.
     *
     * @param propertyName property name
     * @return associated default value of the property or null if none exists
     */
    @Override
    @Nullable
    public Object getDefault(@NotNull final String propertyName) {
        if (defaults != null) {
            return defaults.getPropertyValue(propertyName);
        }
        // This is reached only at the root of a defaults chain. Any object with defaults
        // delegates, and that delegation ends here.
        final ConfigProperty configProperty = type.getProperty(propertyName);
        return configProperty.getDefault();
    }

    /**
     * Sets an alternate default provider for this object. A default value is the value that this
     * ConfigDataObject returns when the getter is invoked for a property that has not been set.
     *
     * @param defaults a ConfigDataObject to serve as the source for default value
     */
    @Override
    public void setDefaults(@NotNull final ConfigDataObject defaults) {
        // Enum objects carry no defaults. A constructor given defaults for an enum type throws
        // here too.
        if (type instanceof EnumConfigType) {
            throw new IllegalStateException("setDefaults(ConfigDataObject) may not be called on " +
                    "enum ConfigDataObjects");
        }
        // The defaults object must be a ConfigDataObjectImpl, because the chain walks read its
        // defaults and propertyValues fields directly.
        this.defaults = (ConfigDataObjectImpl) defaults;
        for (ConfigProperty property : type.getProperties()) {
            final ConfigType propertyType = property.getValueType();
            if (!propertyType.isEnum() && ConfigDataObject.class.isAssignableFrom(
                    propertyType.getInstanceClass())) {
                final String name = property.getName();
                final Object value = defaults.get(property);
                if (!property.isMany()) {
                    ConfigDataObjectImpl local = (ConfigDataObjectImpl) propertyValues.get(name);
                    if (value != null) {
                        final ConfigDataObject cdo = (ConfigDataObject) value;
                        if (local == null) {
                            // The local sub-object starts without defaults. The setDefaults call
                            // below links it to the default sub-object, so the chain mirrors the
                            // structure.
                            local = new ConfigDataObjectImpl(cdo.getType());
                            propertyValues.put(name, local);
                        }
                        local.setDefaults(cdo);
                    } else if (local != null) {
                        // The analyze call also refreshes the cached flags of nested single-valued
                        // sub-objects. clearDefaults reads those flags through isAnythingSet(), so
                        // skipping this call would leave it deciding on stale results.
                        if (local.analyzeIsAnythingSet(false)) {
                            local.clearDefaults();
                        } else {
                            // nothing set locally and no default any more: drop the sub-object
                            propertyValues.remove(name);
                        }
                    }
                } else {
                    // get on a many-valued property goes through getPropertyValueList, which never
                    // returns null.
                    assert value != null : "The value should not be null";
                    final List<ConfigDataObject> list = (List<ConfigDataObject>) value;
                    List<ConfigDataObject> localList = (List<ConfigDataObject>) propertyValues.get
                            (name);
                    final int size = list.size();
                    if (localList == null) {
                        localList = new ArrayList<>(size);
                        for (ConfigDataObject cdo : list) {
                            // Each new item uses its default's own type and is constructed with it
                            // as defaults, which recurses through that item's sub-objects.
                            localList.add(new ConfigDataObjectImpl(cdo.getType(), cdo));
                        }
                        propertyValues.put(name, localList);
                    } else {
                        if (localList.size() > size) {
                            // subList keeps the first size items as a view of the stored list. For
                            // example, 5 local items against 3 defaults leaves 3.
                            localList = localList.subList(0, size);
                            propertyValues.put(name, localList);
                        }
                        final int localListSize = localList.size();
                        // localListSize is taken before appending, and items are appended in
                        // order, so index i always pairs with default item i. For example, 2 local
                        // items and 4 defaults give setDefaults on 0 and 1, then two new items at
                        // 2 and 3.
                        for (int i = 0; i < size; i++) {
                            final ConfigDataObject cdo = list.get(i);
                            if (localListSize > i) {
                                final ConfigDataObject local = localList.get(i);
                                if (local != null) {
                                    local.setDefaults(cdo);
                                } else {
                                    // Replaced and appended items take the property's declared
                                    // value type.
                                    localList.set(i, new ConfigDataObjectImpl(propertyType, cdo));
                                }
                            } else {
                                localList.add(new ConfigDataObjectImpl(propertyType, cdo));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getLabel(@NotNull final Locale locale) {
        if (type instanceof EnumConfigType) {
            // An enum object's label comes from its "name" property through the enum type.
            final String enumName = get("name");
            return ((EnumConfigType) type).getEnumValueName(enumName, locale);
        }
        return type.getName(locale);
    }

    /**
     * Clears the property values, and copies from the given config
     *
     * @param configDataObject the config data object to copy the properties from
     */
    @Override
    public void loadProperties(@NotNull final ConfigDataObject configDataObject) {
        // Without this guard, clear() would wipe the source before putAll copies from it.
        if (this == configDataObject) {
            return;
        }
        propertyValues.clear();
        final ConfigDataObjectImpl cdo = (ConfigDataObjectImpl) configDataObject;
        // This is a shallow copy: sub-objects and lists are shared with the source. defaults and
        // container are not copied.
        propertyValues.putAll(cdo.propertyValues);
        clearIfSet.clear();
        clearIfSet.addAll(cdo.clearIfSet);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o instanceof ConfigDataObject) == false) {
            return false;
        }
        final ConfigDataObjectImpl cdo = (ConfigDataObjectImpl) o;
        if (!type.equals(cdo.type)) {
            return false;
        }
        // An object of a non-comparable type equals only itself, since compareTo would throw for
        // it.
        if (!type.isComparable()) {
            return false;
        }
        if (compareTo(cdo) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing by type alone stays consistent with equals, which requires equal types.
        return type.hashCode();
    }

    private void setContainer(final ConfigDataObject container,
                              final ConfigProperty containmentProperty) {
        this.container = container;
        this.containmentProperty = containmentProperty;
    }

    @Override
    public String toString() {
        return "ConfigDataObject of type " + type.getNamespace() + ':' + type.getName();
    }

    @Override
    public ConfigDataObject getContainer() {
        return container;
    }

    @Override
    public ConfigProperty getContainmentProperty() {
        return containmentProperty;
    }

    @Override
    public void setContainmentProperty(final ConfigProperty containmentProperty) {
        this.containmentProperty = containmentProperty;
    }

    private ConfigDataObjectImpl defaults;
    private ConfigDataObject container;
    private ConfigProperty containmentProperty;


    /**
     * Returns the type of this object.
     *
     * @return the type of this object.
     */
    @Override
    @NotNull
    public ConfigType getType() {
        return type;
    }

    /**
     * Returns the namespace of this object's type.
     *
     * @return the namespace of this object's type.
     */
    @Override
    @NotNull
    public String getNamespace() {
        return type.getNamespace();
    }

    /**
     * Returns a negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object.
     * <p>
     * This method provides visibility into the natural order of instances of the same ConfigType.
     * Only comparisons between enum objects are supported, and then only across ConfigData objects
     * of the same type.
     *
     * @param that the <code>ConfigDataObject</code> to compare this object with
     * @return a negative integer, zero, or a positive integer as this object is less than
     *         <code>o</code>
     * @throws ClassCastException if the specified object's type can't be compared to this object.
     */
    @Override
    public int compareTo(@NotNull final ConfigDataObject that) throws ClassCastException {
        final ConfigType type2 = that.getType();
        // Both types must be comparable, otherwise the call throws ClassCastException.
        if (!type.isComparable() || !type2.isComparable()) {
            throw new ClassCastException("At least one of two provided types is not comparable: " +
                    type.getName() + " and " + type2.getName());
        }

        if (type.isEnum() && type2.isEnum()) {
            if (type.equals(type2)) {
                final int index1 = this.getInt("index");
                final int index2 = that.getInt("index");
                // Objects of the same enum type are ordered by index. For example, index 3 against
                // index 1 gives 2.
                return index1 - index2;
            }
            // Different enum types are ordered by type weight. Comparable non-enum types below
            // always compare as 0.
            return type.getWeight() - type2.getWeight();
        }
        return 0;
    }


    /**
     * Returns the value of a simple property of this object.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    @SuppressWarnings(value = "unchecked")
    @Nullable
    public <T> T get(@NotNull final String propertyName) {
        final ConfigProperty property = type.getProperty(propertyName);
        return (T) get(property);
    }

    /**
     * Returns the value of a simple property of this object.
     *
     * @param property the property to get.
     * @return the value of the property.
     */
    @Override
    @Nullable
    public Object get(@NotNull final ConfigProperty property) {
        final Object result;
        if (property.isMany()) {
            result = getPropertyValueList(property, null);
        } else {
            result = getPropertyValue(property.getName());
        }
        return result;
    }

    /**
     * When a property lookup detects an array size mismatch, put an error message into the
     * given log containing the info about the mismatch.
     */
    @Override
    public void validate(@NotNull final ConfigProperty property,
                         @NotNull final LogBuffer log) {
        if (property.isMany()) {
            // The list lookup runs only for its size-check messages into the log. The list itself
            // is discarded.
            getPropertyValueList(property, log);
        }
    }

    /**
     * Indicates whether the specified property of this object is explicitly set.
     *
     * @param propertyName the name of the property to get the set state for.
     * @return <code>true</code> if the property is set.
     */
    @Override
    public boolean isSet(@NotNull final String propertyName) {
        final ConfigProperty property = type.getProperty(propertyName);
        return isSet(property);
    }

    /**
     * Indicates whether the specified property of this object is explicitly set.
     *
     * @param property the property to get the set state for.
     * @return <code>true</code> if the property is set.
     */
    @Override
    public boolean isSet(@NotNull final ConfigProperty property) {
        // A clearIfSet mark counts as set even when no value is stored.
        if (clearIfSet.contains(property)) {
            return true;
        }
        final Object value = getPropertyValue(property.getName());
        final boolean result;
        if (!property.isMany()) {
            // This compares against the property definition default. A value inherited from a
            // defaults object that differs from it still counts as set.
            result = (value != null && !value.equals(property.getDefault()));
        } else {
            result = (value != null && !((Collection) value).isEmpty());
        }
        return result;
    }


    /**
     * @param property - the property
     * @return is property set on this exact cdo
     */
    @Override
    public boolean isSetOnCurrent(@NotNull final ConfigProperty property) {
        if (clearIfSet.contains(property)) {
            return true;
        }
        final Object value = propertyValues.get(property.getName());
        final boolean result;
        if (!property.isMany()) {
            // This compares against getDefault, which follows the defaults chain. A local value
            // equal to the inherited value is not counted as set.
            result = (value != null && !value.equals(getDefault(property.getName())));
        } else {
            result = (value != null && !((Collection) value).isEmpty());
        }
        return result;
    }


    /**
     * Returns the map of current values of all of the object's properties.
     *
     * @return the map of current values of all of the object's properties.
     */
    @Override
    @NotNull
    public Map<String, Object> getPropertyValues() {
        // This returns the live map. Writes to it skip setInternal's conversion, type checks and
        // container assignment.
        return propertyValues;
    }

    /**
     * Returns the value from the enum list that corresponds to the value of the specified property
     * or null if no value has been set for the property.
     *
     * @param enumPropertyName the name of the enum property to get.
     * @param enumClass        the class object of the Enum type specified by
     *                         <tt>enumPropertyName</tt>.
     * @return the value of the property or null if no value has been set for the property.
     */
    @Override
    public <T extends Enum<T>> T getEnumValue(@NotNull final String enumPropertyName,
                                              final Class<T> enumClass) {
        final ConfigDataObject o = (ConfigDataObject) get(enumPropertyName);
        // Enum.valueOf throws IllegalArgumentException when the stored "value" names no constant
        // of enumClass.
        return (o == null) ? null : Enum.valueOf(enumClass,
                (String) (o.get("value")));
    }

    /**
     * Returns the value from the enum list that corresponds to the value of the specified property
     * or null if no value has been set for the property.
     *
     * @param property  the enum property to get.
     * @param enumClass the class object of the Enum type specified by <tt>enumPropertyName</tt>.
     * @return the value of the property or null if no value has been set for the property.
     */
    @Override
    public <T extends Enum<T>> T getEnumValue(@NotNull final ConfigProperty property,
                                              @NotNull final Class<T> enumClass) {
        final ConfigDataObject o = (ConfigDataObject) get(property);
        return (o == null) ? null : Enum.valueOf(enumClass,
                (String) (o.get("value")));
    }

    /**
     * Returns the value from the enum list that corresponds to the value of the specified property
     * or null if no value has been set for the property.
     *
     * @param enumPropertyName the name of the enum property to get.
     * @return the value of the property or null if no value has been set for the property.
     */
    @Override
    public String getEnumValue(@NotNull final String enumPropertyName) {
        final ConfigDataObject dObj = (ConfigDataObject) get(enumPropertyName);
        return (dObj == null) ? null : (String) dObj.get("value");
    }

    /**
     * Returns the value from the property specified by <tt>propertyName</tt> as an integer.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    public int getInt(@NotNull final String propertyName) {
        return ConversionUtils.convertToInt(get(propertyName));
    }

    /**
     * Returns the value from the property specified by <tt>propertyName</tt> as a double
     * precision number.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    public double getDouble(@NotNull final String propertyName) {
        return ConversionUtils.convertToDouble(get(propertyName));
    }

    /**
     * Returns the value from the property specified by <tt>propertyName</tt> as boolean
     * primitive data type.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    public boolean getBoolean(@NotNull final String propertyName) {
        return ConversionUtils.convertToBoolean(get(propertyName));
    }

    /**
     * Returns the value from the property specified by <tt>propertyName</tt> as a string.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    @Nullable
    public String getString(@NotNull final String propertyName) {
        return ConversionUtils.convertToString(get(propertyName));
    }

    /**
     * Returns the value from the property specified by <tt>propertyName</tt> as a date.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    @Nullable
    public Date getDate(@NotNull final String propertyName) {
        return ConversionUtils.convertToDate(get(propertyName));
    }

    /**
     * @param propertyName - the WCF DataObject property
     * @return the Enum as an object.
     */
    @Override
    public <E extends Enum<E>> E getEnum(@NotNull final String propertyName) {
        return (E) get(propertyName);
    }


    /**
     * Returns the value from the property specified by <tt>propertyName</tt> as a non-simple
     * (e.g., object) type.
     *
     * @param propertyName the name of the property to get.
     * @return the value of the property.
     */
    @Override
    @Nullable
    public ConfigDataObject getDataObject(@NotNull final String propertyName) {
        return (ConfigDataObject) get(propertyName);
    }

    /**
     * @param propertyName - property name
     * @return this method returns the value of the property, but if the value is not set, a data
     *         object of the appropriate property type is created and then set as a property value.
     */
    @Override
    @NotNull
    public ConfigDataObject getOrCreate(@NotNull final String propertyName) {
        final ConfigProperty property = getType().getProperty(propertyName);
        // A sub-object inherited from the defaults chain is returned itself, not a local copy. A
        // new object is created and stored only when no layer has a value.
        ConfigDataObject value = (ConfigDataObject) getPropertyValue(propertyName);
        if (value == null) {
            value = new ConfigDataObjectImpl(property.getValueType());
            setInternal(property, value);
        }
        return value;
    }


    /**
     * @param propertyName - property name
     * @return the value of the property. This method has same functionality as get(), but
     *         returns the value typed as a list.
     */
    @Override
    @SuppressWarnings(value = "unchecked")
    @NotNull
    public <E> List<E> getList(@NotNull final String propertyName) {
        final List<E> list = (List<E>) get(propertyName);
        // get on a many-valued property never returns null. A single-valued property may still
        // yield null, and this assert fires only when assertions are enabled.
        assert list != null : "Property \"" + propertyName + "\" should not be null";
        return list;
    }


    /**
     * Returns the value of the property, or the default if not set
     *
     * @param propertyName - the name of the property to retrieve his value
     * @return the value of the property, or the default if not set
     */
    @Nullable
    private Object getPropertyValue(@NotNull final String propertyName) {
        // This uses containsKey rather than a null test. An explicitly stored null stops the
        // fallback and is returned as null. Only removal, as in unset, brings the default back.
        if (propertyValues.containsKey(propertyName)) {
            return propertyValues.get(propertyName);
        }
        return getDefault(propertyName);
    }

    /**
     * Returns the value of the property, or the default if not set
     */
    @NotNull
    private List<Object> getPropertyValueList(@NotNull final ConfigProperty property,
                                              @Nullable final LogBuffer log) {
        final String name = property.getName();
        List<Object> list = (List<Object>) propertyValues.get(name);

        final ConfigDataObjectImpl rootDefaults = getRootDefaults();

        boolean usingDefaultValue = false;
        // With no defaults chain there is no base list to compare against. The own list is
        // returned unchecked, or the read-only property default if there is none.
        if (rootDefaults == null) {
            if (list == null) {
                return getDefaultList(property);
            }
            // Just return list and not sizecheck it, as there are no
            // defaults and thus no point (both config is stored on
            // this object)
            return list;
        } else if (list == null) {
            // A null result means no layer has ever configured this property, so the property
            // definition default is used without a size check.
            list = (List<Object>) getNonPropertyDefaultValue(name);
            // Take a detour and get the default value without the
            // default value saved on the property definition. That
            // will reveal if the default value saved as a property value is to be used, or
            // the
            // configuration for the property has never been set before.
            if (list == null) {
                return getDefaultList(property);
            }
            // The list belongs to a defaults object and is wrapped read-only just below. A
            // truncated copy made later is wrapped again, so writes can never reach a defaults
            // layer.
            usingDefaultValue = true;

            // The list belongs to one of the default objects, so it is only
            // handed out as an immutable view.
            list = Collections.unmodifiableList(list);
        }

        // Without the allowSizeMismatchOnOverride tag, an override may not have more items than
        // the root default. Shorter or equal lists pass unchanged.
        if (!property.hasTag(ConfigProperty.Tag
                .allowSizeMismatchOnOverride)) {
            // Let's verify that the (potential) overriding list is of
            // the same size as the original list
            final int listSize = list.size();

            // This is the root's own stored value, or its property definition default when the
            // root stores nothing. When the list came from the root itself, the sizes are equal.
            final List<Object> rootDefaultValue = (List<Object>) rootDefaults.getPropertyValue
                    (name);
            // If the base is empty, the result is always an empty read-only list, whatever the
            // override holds. A message is produced only when the override is non-empty.
            if (rootDefaultValue == null ||
                    rootDefaultValue.isEmpty()) {
                if (listSize != 0) {
                    String message = "the list property \"" + property
                            .getName() +
                            "\" is overridden with " +
                            listSize +
                            " items but the base " +
                            "value of the property is empty. The extra overriding list items " +
                            "will be ignored.";
                    // The message goes to the caller's buffer as an error when one is given, as
                    // from validate. Otherwise it is logged as a warning with the extra hint.
                    if (log != null) {
                        log.error(message);
                    } else {
                        message = message + " " +
                                "Turn on  DEBUG level of logging to see which view contains " +
                                "the overriding property value. " +
                                "Either the configuration override or the view " +
                                "configuration needs to be changed so that the number of the " +
                                "list items are the same in both.";
                        LOG.warn(message);
                    }
                }
                return Collections.emptyList();
            }
            final int rootDefaultValueSize = rootDefaultValue.size();

            // For example, a root with 3 items and an override with 5 gives a warning, and only
            // the first 3 override items are returned.
            if (rootDefaultValueSize < listSize) {
                // Only support overriding lists of the same size or
                // smaller than the original list. Anything else is a
                // problem.
                String message = "the list property \"" + property
                        .getName() +
                        "\" is overridden with " +
                        listSize +
                        " items but the base " +
                        "value of the property only has " +
                        rootDefaultValueSize +
                        " item(s). The extra overriding list items " +
                        "will be ignored.";
                if (log != null) {
                    log.error(message);
                } else {
                    message += " " +
                            "Turn on DEBUG level of logging to see which view contains " +
                            "the overriding property value. " +
                            "Either the configuration override or the view " +
                            "configuration needs to be changed so that the number of the " +
                            "list items are the same in both.";
                    LOG.warn(message);
                }

                // This is a new list, so the stored override keeps all of its items. Only the
                // returned view is cut to the root size.
                final ConfigPropertyValueList truncatedList = new
                        ConfigPropertyValueList
                        (this, property, Collections.emptyList());

                for (int i = 0; i < rootDefaultValueSize; i++) {
                    truncatedList.add(list.get(i));
                }

                // An inherited list stays read-only after truncation. The object's own list is
                // returned as a plain ConfigPropertyValueList.
                if (usingDefaultValue) {
                    return Collections.unmodifiableList(truncatedList);
                }

                return truncatedList;
            }
        }

        return list;
    }

    /**
     * Return the default object at the root of the chain, i.e, the final object with no defaults,
     * or null.
     */
    private ConfigDataObjectImpl getRootDefaults() {
        ConfigDataObjectImpl rootDefaults = defaults;
        while (null != rootDefaults) {
            // Returns the last object in the chain, the one with no defaults of its own. The
            // result is null when this object has no defaults.
            if (null == rootDefaults.defaults) {
                return rootDefaults;
            }
            rootDefaults = rootDefaults.defaults;
        }
        return rootDefaults;
    }

    @SuppressWarnings(value = "unchecked")
    private static List<Object> getDefaultList(final ConfigProperty property) {
        assert property.isMany() : "property must be is-many='true'";
        final Object defaultValue = property.getDefault();
        // The property definition default is handed out read-only. A missing default gives an
        // empty list.
        if (defaultValue == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList((List<Object>) defaultValue);
    }


    /**
     * Get the default object NOT including default property values
     */
    private Object getNonPropertyDefaultValue(final String propertyName) {
        ConfigDataObjectImpl currentDefaults = defaults;
        while (currentDefaults != null) {
            // Unlike getPropertyValue, a stored null here does not stop the search, and the walk
            // moves on to the next defaults layer. Property definition defaults are never
            // consulted, so null means no layer holds a value.
            if (currentDefaults.propertyValues.containsKey(propertyName) == true) {
                final Object value = currentDefaults.propertyValues.get(propertyName);
                if (value != null) {
                    return value;
                }
            }
            if (currentDefaults.defaults == null) {
                return null;
            }
            currentDefaults = currentDefaults.defaults;
        }
        return null;
    }

    /**
     * Sets the value for the property.
     *
     * @param propertyName the name of the property to set.
     * @param value        the value to set the property to.
     */
    @Override
    public void set(final String propertyName,
                    final Object value) {
        if (type instanceof EnumConfigType) {
            throw new IllegalStateException("set(String, Object) may not be called on enum " +
                    "ConfigDataObjects");
        }
        final ConfigProperty property = type.getProperty(propertyName);
        set(property, value);
    }

    /**
     * Removes the value for the property. This causes getter method of the given property to return
     * the default value. If the default value is not set, then that method will return null.
     *
     * @param propertyName the name of the property to unset.
     */
    @Override
    public void unset(final String propertyName) {
        if (type instanceof EnumConfigType) {
            throw new IllegalStateException("unset(String) may not be called on enum " +
                    "ConfigDataObjects"
            );
        }

        // This removes only the stored value. A clearIfSet mark for the property stays.
        propertyValues.remove(propertyName);
    }

    /**
     * Sets the value for the property.
     *
     * @param property the property to set.
     * @param value    the value to set the property to.
     */
    @Override
    public void set(@NotNull final ConfigProperty property,
                    final Object value) {
        if (type instanceof EnumConfigType) {
            throw new IllegalStateException("set(ConfigProperty, Object) may not be called on enum" +
                    " ConfigDataObjects");
        }

        setInternal(property, value);
    }

    /**
     * Sets the property so that the value will be cleared in the configuration layers above in the
     * hierarchy.
     *
     * @param property the property to set.
     */
    @Override
    public void setClearIfSet(@NotNull final ConfigProperty property) {
        checkPropertyExists(property);
        clearIfSet.add(property);
    }

    /**
     * Unsets the property so that the value will not be cleared in the configuration layers above
     * in the hierarchy.
     *
     * @param property the property to unset.
     */
    @Override
    public void unsetClearIfSet(@NotNull final ConfigProperty property) {
        checkPropertyExists(property);
        clearIfSet.remove(property);
    }

    /**
     * @param property the property
     * @return if the clearIfSet flag is set for the passed in property.
     */
    @Override
    public boolean isClearIfSet(@NotNull final ConfigProperty property) {
        checkPropertyExists(property);
        return clearIfSet.contains(property);
    }


    /**
     * Sets the value for the enum property.
     *
     * @param propertyName the name of the property to set.
     * @param value        the value to set the property to. Needs to be an enum value corresponding
     *                     the property.
     */
    void setEnumProperty(final String propertyName,
                         final Object value) {
        // Unlike set, this is not blocked on enum types, so enum objects can fill their own
        // properties through it.
        final ConfigProperty property = type.getProperty(propertyName);
        setInternal(property, value);
    }

    /* Internal generic implementation of a set. */
    private void setInternal(@NotNull final ConfigProperty property,
                             final Object value) {
        checkPropertyExists(property);

        final String name = property.getName();

        if (property.isMany()) {

            // ensure property is of type collection
            if (!(value instanceof List)) {
                // A many-valued property only accepts a List, which is stored wrapped in a
                // ConfigPropertyValueList owned by this object.
                throw new IllegalArgumentException("If the property " + name + " is many-valued. The " +
                        "new value needs to be a List" + " instead of " +
                        (value == null ? "null" : value.getClass().getName()));
            }
            final List<Object> list = new ConfigPropertyValueList(this, property, (Collection<?>)
                    value);
            this.propertyValues.put(name, list);

        } else {

            final Object finalValue = checkSingleValueAndSetContainer(property, value);
            this.propertyValues.put(name, finalValue);
        }
    }

    private void checkPropertyExists(@NotNull final ConfigProperty property) {
        // Reference properties skip this check. Otherwise the property's containing type must be
        // assignable from this object's type, and a null containing type fails.
        if (!property.isReference() && !isCorrectType(property.getContainingType(),
                null)) {
            throw new IllegalArgumentException("Property " + property.getName() +
                    " is not a known property of type " + type.getName());
        }
    }

    /* This function converts 'value' of type other than property's value type */
    private static Object convertValue(final ConfigProperty property,
                                       Object value) {
        // Allow the pass through of the placeholder object.
        if (value instanceof RuntimeValue) {
            return value;
        }
        final ConfigType propertyType = property.getValueType();
        if (propertyType.isEnum() && value instanceof ConfigDataObject) {
            final ConfigDataObject cdo = (ConfigDataObject) value;
            final ConfigType type = cdo.getType();
            if (type.isEnum()) {
                final EnumConfigType enumType = (EnumConfigType) type;
                if (enumType.isJavaEnumBased()) {
                    // A data object of a Java-enum-based type is turned into its Java enum. If
                    // that enum does not fit the property, it is passed to
                    // reportUnconvertibleValue. If that call returns, the generic conversion below
                    // receives the Java enum, not the data object.
                    value = enumType.getJavaEnum(cdo);
                    if (propertyType.getInstanceClass().isInstance(value)) {
                        return value;
                    }
                    ConversionUtils.reportUnconvertibleValue(value, property);
                }
            }
        }

        return ConversionUtils.convertValue(property, value);
    }

    /**
     * This function is used check if the type of the value set on a property is OK.
     *
     * @param aType  the type that has to be assignable from the compared type
     * @param aType1 the compared type, or null to compare with the type of this object
     * @return true if <tt>aType</tt> is not null and is assignable from the compared type
     */
    private boolean isCorrectType(final ConfigType aType,
                                  final ConfigType aType1) {
        final ConfigType comparedType = aType1 != null ? aType1 : type;
        return aType != null &&
                TypeSupport.isAssignableFrom(aType, comparedType);

    }

    /* Checks the type of a value to be set on a single value property. */
    Object checkSingleValueAndSetContainer(final ConfigProperty property,
                                           Object value) throws IllegalArgumentException {
        final ConfigType propertyType = property.getValueType();

        // Java enum values skip conversion. They must match the enum property's instance class
        // exactly or the call fails.
        if (value instanceof Enum) {
            if (!propertyType.isEnum()) {
                // If this isn't the case properties files are broken, and config types aren't doing
                // their job enough.
                throw new IllegalArgumentException("Values of property '" + property.getName() + "'" +
                        " of WCFDO Type '" + type.getName() + "' can't be enums");
            }
            // A fail cheap approach
            if (!propertyType.getInstanceClass().isInstance(value)) {
                throw new IllegalArgumentException("Wrong Java type for the WCFDO property " +
                        "'" + property.getName() + "' of WCFDO Type '" + type.getName()
                        + "': " + value.getClass().getName() + " instead of " +
                        propertyType.getInstanceClass().getName());
            }

            return value;
        }

        // Do not convert the value if it is null or a RuntimeValue
        if (value != null && !(value instanceof RuntimeValue)) {
            final TriState list = property.getList();
            // A many-valued property or an absent list flag gives INDETERMINATE. Then only an
            // actual List value is converted item by item. FALSE always converts the whole value,
            // and TRUE always converts per item.
            final TriState isList = list == null || property.isMany() ?
                    TriState.INDETERMINATE : list;
            if (isList == TriState.FALSE ||
                    (isList == TriState.INDETERMINATE && !(value instanceof List))) {
                // Attempt to convert the value to the property's type
                if (!propertyType.getInstanceClass().isInstance(value)) {
                    value = convertValue(property, value);
                }
            } else {
                // The caller's list is never changed. The copy replaces it only if at least one
                // item needed conversion, otherwise the original list is stored.
                final List<Object> copy = new ArrayList<>();
                boolean modified = false;
                for (Object obj : (List<Object>) value) {
                    // Attempt to convert each item to the property's type
                    if (!propertyType.getInstanceClass().isInstance(obj)) {
                        obj = convertValue(property, obj);
                        modified = true;
                    }
                    copy.add(obj);
                }
                if (modified) {
                    value = copy;
                }
            }
        }

        if (!propertyType.isEnum() && !TypeSupport.isLeaf(propertyType)) {
            // A null value also fails this test, so an object-typed, non-enum, non-leaf property
            // can never be set to null.
            if (!(value instanceof ConfigDataObjectImpl)) {
                throw new IllegalArgumentException("Values of property '" + property.getName
                        () + "'" +
                        " of WCFDO Type '" + type.getName() + "' must be WCFDO DataObjects");
            }
            final ConfigDataObject sdo = (ConfigDataObject) value;
            if (!TypeSupport.isAssignableFrom(propertyType, sdo.getType())) {
                throw new IllegalArgumentException("Wrong WCFDO Type for the WCFDO Property '" +
                        property.getName() + "' of the WCFDO Type '" +
                        type.getQualifiedName() + "'. Expected: " +
                        propertyType.getQualifiedName() + ", Actual: " +
                        sdo.getType().getQualifiedName()
                );
            }
            // A contained sub-object is owned by this object and records it as its container. A
            // reference property points at the object without claiming it.
            if (!property.isReference()) {
                final ConfigDataObjectImpl ado = (ConfigDataObjectImpl) value;
                ado.setContainer(this, property);
            }
        }
        // The value receives the property definition default, not a value from the defaults chain.
        if (value instanceof ExternalDefaultProperty) {
            ((ExternalDefaultProperty) value).setDefault(property.getDefault());
        }
        return value;
    }

    /**
     * Drops the defaults of this object and of its single-valued sub-objects. Sub-objects that
     * have nothing set are removed.
     */
    private void clearDefaults() {
        defaults = null;
        // Many-valued sub-objects are left alone, and their items keep their own defaults.
        for (ConfigProperty property : type.getProperties()) {
            final ConfigType propertyType = property.getValueType();
            if (!propertyType.isEnum() && !property.isMany() &&
                    ConfigDataObject.class.isAssignableFrom(propertyType.getInstanceClass())) {
                final String name = property.getName();
                final ConfigDataObjectImpl local = (ConfigDataObjectImpl) propertyValues.get(name);
                if (local != null) {
                    // This relies on the cached flag, so it is correct only right after an
                    // analyzeIsAnythingSet run, as in setDefaults.
                    if (local.isAnythingSet()) {
                        local.clearDefaults();
                    } else {
                        propertyValues.remove(name);
                    }
                }
            }
        }
    }
}
