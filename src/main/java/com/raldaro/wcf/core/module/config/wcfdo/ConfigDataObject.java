package com.raldaro.wcf.core.module.config.wcfdo;

import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ConfigDataObject corresponds to an instance of a configuration Type. It provides easy access
 * to the DataObject-style API (Properties, subobjects and arrays), and supports getting both
 * strongly-typed (Object, int) and string (toString, getProperty(String)) values for all
 * Properties.
 * <p>
 * Configuration DataObjects support all Configuration Property types.
 */
@SuppressWarnings("rawtypes")
public interface ConfigDataObject extends Comparable<ConfigDataObject> {

    /**
     * Takes no recursive flag, unlike analyzeIsAnythingSet.
     */
    boolean isAnythingSet();

    /**
     * Same question as isAnythingSet, with the caller choosing the recursive flag.
     */
    boolean analyzeIsAnythingSet(boolean recursive);

    /**
     * Returns a default configuration Property value, by Property name.  This is only
     * valid for non-inherited properties. To get true "default" values, use a temporary
     * ConfigDataObject created from the same ConfigType and get values from that.
     *
     * @param propertyName the name of the property whose default value is desired.
     * @return the default value.
     */
    @Nullable
    Object getDefault(@NotNull String propertyName);

    /**
     * Takes a whole ConfigDataObject as the source of defaults. getDefault documents its values
     * only for non-inherited properties; for inherited ones, read from a temporary object of the
     * same ConfigType.
     */
    void setDefaults(@NotNull ConfigDataObject defaults);

    /**
     * Returns the label for this instance.  This is what is normally placed into a heading or a
     * table cell, for example.  This may differ based on locale.  If the label is a localizable
     * String property in the type and the value for this locale is set, the value is returned.
     * Otherwise it is derived based on conventions, which may also differ by locale.
     *
     * @param locale the current locale.
     * @return A human readable String representing the instance.
     */
    @NotNull
    String getLabel(@NotNull Locale locale);

    /**
     * Loads the configuration Property values of the given configuration DataObject
     * into this. The given ConfigDataObject must be of the same ConfigType as this.
     *
     * @param other the ConfigDataObject to get Property values from.
     */
    void loadProperties(@NotNull ConfigDataObject other);

    /**
     * For all instances of non-atomic configuration Types other than root types (LevelType Types
     * created indirectly via the Level getChild method), their container must be a DataObject of
     * the ConfigType configType.getContainerType().
     *
     * @return The containing DataObject.  May be null if this is not a LevelType.
     */
    ConfigDataObject getContainer();

    /**
     * For all instances of non-atomic configuration Types other than root types (LevelType Types
     * created indirectly via the Level getChild method), this indicates the configuration Property of
     * the getContainerType() that this instance occupies.
     *
     * @return The configuration Property of the getContainerType() that this instance
     * occupies.  Will be null if this is not a LevelType.
     */
    ConfigProperty getContainmentProperty();

    /**
     * Setter paired with getContainmentProperty. By that method's documentation, the property is
     * null unless this is a LevelType.
     */
    void setContainmentProperty(ConfigProperty containmentProperty);

    /**
     * @return The configuration Type of this instance.
     */
    @NotNull
    ConfigType getType();

    /**
     * @return The configuration namespace URI of this instance's configuration
     * Type. This is just a convenience method provided in ConfigDataObject to
     * obviate the need to call getType().getNamespace().
     */
    @NotNull
    String getNamespace();

    /**
     * Gets the value for the specified configuration Property, by Property name.
     *
     * @param propertyName The name (NCName) of the Property.
     * @param <T> the value type
     * @return The value.
     */
    @Nullable
    <T> T get(@NotNull String propertyName);

    /**
     * Gets the value for the specified configuration Property.
     *
     * @param property The configuration Property
     * @return The value.
     */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    @Nullable
    Object get(@NotNull ConfigProperty property);

    /**
     * Validates the given Property for this ConfigDataObject.
     *
     * @param property configuration Property
     * @param errorBuffer the log in which to log error messages.
     */
    void validate(@NotNull ConfigProperty property, @NotNull LogBuffer errorBuffer);

    /**
     * Determines if the named property has a non-default value assigned.
     *
     * @param propertyName The name (NCName) of the Property.
     * @return true if the Property has a non-default value explicitly assigned.
     */
    boolean isSet(@NotNull String propertyName);

    /**
     * Determines if the given Property has a non-default value assigned.
     *
     * @param property configuration Property
     * @return true if the Property has a non-default value assigned.
     */
    boolean isSet(@NotNull ConfigProperty property);

    /**
     * @param configProperty non-null configuration Property.
     * @return true if the specified configuration Property has a non-default value assigned to this
     * object, not by inheritance.
     */
    boolean isSetOnCurrent(@NotNull ConfigProperty configProperty);

    /**
     * Gets a map of configuration Property name to non-default value.
     *
     * @return configuration Property name to non-default value.
     */
    @NotNull
    Map<String, Object> getPropertyValues();

    /**
     * Gets the value for the specified enumerated configuration Property, by Property name.  The
     * current value must be non-null and be representable by the given enumeration type.  This
     * value must match one of the enumeration values by name.
     *
     * @param propertyName The name (NCName) of the Property.
     * @param enumType   The Java enumeration type that the value corresponds to.
     * @param <T> the enum type
     * @return The enumerated value.
     */
    <T extends Enum<T>> T getEnumValue(@NotNull String propertyName, Class<T> enumType);

    /**
     * Gets the value for the specified enumerated configuration Property.  The current value must
     * be non-null and be representable by the given enumeration type.  This value must match one of
     * the enumeration values by name.
     *
     * @param property  The configuration Property.
     * @param enumType The Java enumeration type that the value corresponds to.
     * @param <T> the enum type
     * @return The enumerated value.
     */
    <T extends Enum<T>> T getEnumValue(@NotNull ConfigProperty property, @NotNull Class<T> enumType);

    /**
     * Unlike the typed getEnumValue overloads, this one needs no Java enum class and returns the
     * value as a String.
     */
    String getEnumValue(@NotNull String propertyName);

    int getInt(@NotNull String propertyName);

    double getDouble(@NotNull String propertyName);

    boolean getBoolean(@NotNull String propertyName);

    @Nullable
    String getString(@NotNull String propertyName);

    @Nullable
    Date getDate(@NotNull String propertyName);

    <E extends Enum<E>> E getEnum(@NotNull String propertyName);

    @Nullable
    ConfigDataObject getDataObject(@NotNull String propertyName);

    @NotNull
    ConfigDataObject getOrCreate(@NotNull String propertyName);

    @NotNull
    <E> List<E> getList(@NotNull String propertyName);

    void set(String propertyName, Object value);

    /**
     * Counterpart to set(String, Object). isSet(String) reports whether a name currently has a
     * non-default value.
     */
    void unset(String propertyName);

    void set(@NotNull ConfigProperty property, Object value);

    /**
     * setClearIfSet and unsetClearIfSet change a per-property flag that isClearIfSet reads.
     */
    void setClearIfSet(@NotNull ConfigProperty property);

    void unsetClearIfSet(@NotNull final ConfigProperty property);

    boolean isClearIfSet(@NotNull ConfigProperty property);
}
