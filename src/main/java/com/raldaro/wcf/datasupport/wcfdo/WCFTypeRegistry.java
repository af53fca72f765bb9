/*
 * Keeps older callers working through deprecated aliases for the WCF type set. Each public
 * constant holds the same Type object as the matching TypeRegistry constant, so comparing an alias
 * with its TypeRegistry counterpart by identity succeeds. The three static methods hold no state
 * of their own: the name lookup and the full listing go to the WCF namespace held by TypeRegistry,
 * and the class lookup goes to TypeRegistry's static method. The private constructor leaves the
 * class usable only through its static members. New code can switch to TypeRegistry member by
 * member, since each alias names its replacement.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility for global WCF types and looking up type definitions.
 *
 * @deprecated
 * @see TypeRegistry
 */
@SuppressWarnings({"UnusedDeclaration"})
@Deprecated
public class WCFTypeRegistry {

    /**
     * @see TypeRegistry#WCF_OBSERVATION
     * @deprecated
     */
    @Deprecated
    public static final Type OBSERVATION = TypeRegistry.WCF_OBSERVATION;

    /**
     * @see TypeRegistry#WCF_OBSERVATION_VALUE
     * @deprecated
     */
    @Deprecated
    public static final Type OBSERVATION_VALUE = TypeRegistry.WCF_OBSERVATION_VALUE;

    /**
     * @see TypeRegistry#WCF_METRIC
     * @deprecated
     */
    @Deprecated
    public static final Type METRIC = TypeRegistry.WCF_METRIC;

    /**
     * @see TypeRegistry#WCF_METRIC_VALUE
     * @deprecated
     */
    @Deprecated
    public static final Type METRIC_VALUE = TypeRegistry.WCF_METRIC_VALUE;

    /**
     * @see TypeRegistry#WCF_METRICS_MODEL
     * @deprecated
     */
    @Deprecated
    public static final Type METRICS_MODEL = TypeRegistry.WCF_METRICS_MODEL;

    /**
     * @see TypeRegistry#WCF_METRICS_MODEL_ENTRY
     * @deprecated
     */
    @Deprecated
    public static final Type METRICS_MODEL_ENTRY = TypeRegistry.WCF_METRICS_MODEL_ENTRY;

    /**
     * @see TypeRegistry#WCF_UNIT
     * @deprecated
     */
    @Deprecated
    public static final Type UNIT = TypeRegistry.WCF_UNIT;

    /**
     * @see TypeRegistry#WCF_UNIT_CONVERSION
     * @deprecated
     */
    @Deprecated
    public static final Type UNIT_CONVERSION = TypeRegistry.WCF_UNIT_CONVERSION;

    /**
     * @see TypeRegistry#WCF_BOUND
     * @deprecated
     */
    @Deprecated
    public static final Type BOUND = TypeRegistry.WCF_BOUND;

    /**
     * @see TypeRegistry#WCF_THRESHOLD_VALUE
     * @deprecated
     */
    @Deprecated
    public static final Type THRESHOLD_VALUE = TypeRegistry.WCF_THRESHOLD_VALUE;

    /**
     * @see TypeRegistry#WCF_COUNT
     * @deprecated
     */
    @Deprecated
    public static final Type COUNT = TypeRegistry.WCF_COUNT;

    /**
     * @see TypeRegistry#WCF_ENUM
     * @deprecated
     */
    @Deprecated
    public static final Type ENUM = TypeRegistry.WCF_ENUM;

    /**
     * @see TypeRegistry#WCF_ENUM_OBSERVATION
     * @deprecated
     */
    @Deprecated
    public static final Type ENUM_OBSERVATION = TypeRegistry.WCF_ENUM_OBSERVATION;

    /**
     * @see TypeRegistry#WCF_ENUM_OBSERVATION_VALUE
     * @deprecated
     */
    @Deprecated
    public static final Type ENUM_OBSERVATION_VALUE = TypeRegistry.WCF_ENUM_OBSERVATION_VALUE;

    /**
     * @see TypeRegistry#WCF_STRINGLIST_OBSERVATION
     * @deprecated
     */
    @Deprecated
    public static final Type STRINGLIST_OBSERVATION = TypeRegistry.WCF_STRINGLIST_OBSERVATION;

    /**
     * @see TypeRegistry#WCF_STRINGLIST_OBSERVATION_VALUE
     * @deprecated
     */
    @Deprecated
    public static final Type STRINGLIST_OBSERVATION_VALUE = TypeRegistry.WCF_STRINGLIST_OBSERVATION_VALUE;

    /**
     * @see TypeRegistry#WCF_DATA_OBJECT
     * @deprecated
     */
    @Deprecated
    public static final Type DATA_OBJECT = TypeRegistry.WCF_DATA_OBJECT;

    /**
     * @see TypeRegistry#WCF_BOOLEAN
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_BOOLEAN = TypeRegistry.WCF_BOOLEAN;

    /**
     * @see TypeRegistry#WCF_INTEGER
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_INTEGER = TypeRegistry.WCF_INTEGER;

    /**
     * @see TypeRegistry#WCF_NUMBER
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_NUMBER = TypeRegistry.WCF_NUMBER;

    /**
     * @see TypeRegistry#WCF_RICH_TEXT
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_RICH_TEXT = TypeRegistry.WCF_RICH_TEXT;

    /**
     * @see TypeRegistry#WCF_STRING
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_STRING = TypeRegistry.WCF_STRING;

    /**
     * @see TypeRegistry#WCF_COLOR
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_COLOR = TypeRegistry.WCF_COLOR;

    /**
     * @see TypeRegistry#WCF_PALETTE_ENTRY
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_PALETTE_ENTRY = TypeRegistry.WCF_PALETTE_ENTRY;

    /**
     * @see TypeRegistry#WCF_TIME_RANGE
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_TIME_RANGE = TypeRegistry.WCF_TIME_RANGE;

    /**
     * @see TypeRegistry#WCF_ICON_REFERENCE
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_ICON_REFERENCE = TypeRegistry.WCF_ICON_REFERENCE;

    /**
     * @see TypeRegistry#WCF_OBJECT
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_OBJECT = TypeRegistry.WCF_OBJECT;

    /**
     * @see TypeRegistry#WCF_DATE
     * @deprecated
     */
    @Deprecated
    public static final Type WCF_DATE = TypeRegistry.WCF_DATE;

    //Prevent instantiation
    private WCFTypeRegistry() {
    }

    /**
     * @deprecated
     */
    @Deprecated
    @NotNull
    public static Type getType(String name) throws DataSourceException {
        // The lookup is limited to the WCF namespace, so a name defined only in another namespace
        // is not found here, even if TypeRegistry knows it elsewhere.
        Type type = TypeRegistry.WCF.getType(name);
        // A missing type becomes a checked DataSourceException instead of a null return, which is
        // what lets the method promise a non-null result. For example, getType("foo") with no such
        // WCF type throws with the message "Unknown type: foo with namespace: wcf"; the namespace
        // text is fixed rather than read from TypeRegistry.WCF.
        if (type == null) throw new DataSourceException("Unknown type: " + name + " with namespace: " + "wcf");
        // Reached only when the lookup found a type, so the returned value is never null.
        return type;
    }

    /**
     * @deprecated
     */
    @Deprecated
    @NotNull
    public static Collection<Type> getTypes() {
        // Returns the namespace's collection exactly as the namespace hands it over, with no
        // filtering or sorting added here. Whether it is a copy or a live view is decided by the
        // namespace.
        return TypeRegistry.WCF.getTypes();
    }

    /**
     * @deprecated
     * @see TypeRegistry#getWCFTypeForClass(Class)
     */
    @Nullable
    @Deprecated
    public static Type getWCFTypeForClass(@NotNull Class<?> instanceClass) {
        // Passes the class straight through to TypeRegistry, so any matching rules live there. The
        // result can be null when no WCF type corresponds to the class, which is why this method
        // is marked Nullable while getType is not.
        return TypeRegistry.getWCFTypeForClass(instanceClass);
    }
}
