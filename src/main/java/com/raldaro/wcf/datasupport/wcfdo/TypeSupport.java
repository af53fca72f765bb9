package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.PathElement;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type related parts
 */
public class TypeSupport
{
    /**
     * Cache of assignability results keyed by the ordered (super type, sub type) pair. Both true
     * and false results are stored, and they stay until clearCachedMatches replaces the map.
     */
    private static Map<CacheKey, Boolean> cachedMatches = new ConcurrentHashMap<>();

    private TypeSupport()
    {
    }

    /**
     * Returns whether the type has no properties.
     *
     * @param type
     *     a type
     *
     * @return whether the type has no properties
     */
    public static boolean isLeaf(@NotNull SimpleType<?, ?> type)
    {
        return type.getProperties().isEmpty();
    }

    /**
     * Checks whether a given type
     * declares (case sensitively) a property of the given name
     *
     * @param type
     *     a type
     *    @param propertyName
     *     a property name
     *
     * @return whether the type has the given property
     */
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean hasProperty(SimpleType<T, P> type, String propertyName)
    {
        return type.findProperty(propertyName) != null;
    }

    /**
     * Checks if an instance is an instance of a given simple type
     *
     * @param dataObject
     *     a data object or null
     *    @param type
     *     a simple type or null
     *
     * @return whether the data object is an instance of the type
     */
    public static boolean isInstance(@Nullable DataObject dataObject, @Nullable Type type)
    {
        if (dataObject == null || type == null)
        {
            return false;
        }
        else
        {
            return isAssignableFrom(type, dataObject.getType());
        }
    }

    /**
     * Utility method possibly useful for the framework only.
     *
     * If the type hierarchy is changed,
     * this method can be used to empty the cache so stale data won't skew the result.
     */
    public static void clearCachedMatches()
    {
        // Swaps in a new empty map instead of clearing the old one. Every lookup after this
        // recomputes its result from the current type hierarchy.
        cachedMatches = new ConcurrentHashMap<>();
    }

    /**
     * Checks the assignability of two object types in a structured way.
     * For leaf types that are not data object types (Java types like Integer, String, etc.)
     * the instance classes are compared, so that native types are handled correctly.
     * When the declared 'super' type is a data object type, the structural matching
     * kicks in and extra properties in 'sub' type are allowed.
     *
     * @param superType
     *     a super type
     *    @param subType
     *     a sub type
     *
     * @return whether the two types are compatible
     */
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean isAssignableFrom(SimpleType<T, P> superType, SimpleType<T, P> subType)
    {
        if (superType == null || subType == null)
        {
            return false;
        }

        CacheKey key = new CacheKey(superType, subType);
        Boolean result = cachedMatches.get(key);

        if (result != null)
        {
            return result;
        }
        else
        {
            return isAssignableFrom(superType, subType, key);
        }
    }

    private static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean isAssignableFrom(SimpleType<T, P> superType, SimpleType<T, P> subType, @NotNull CacheKey key)
    {
        Class<?> superInstanceClass = superType.getInstanceClass();
        Class<?> subInstanceClass = subType.getInstanceClass();
        // Shortcut for leaf types whose Java instance class is not a DataObject. These are
        // compared by Java class only. For example, a leaf super type with class Number accepts a
        // sub type with class Integer.
        boolean isSimpleType = !DataObject.class.isAssignableFrom(superInstanceClass) && isLeaf(superType);
        // Only a positive result is cached here. A failed class check falls through to the
        // hierarchy walk below.
        if (isSimpleType && superInstanceClass.isAssignableFrom(subInstanceClass))
        {
            cachedMatches.put(key, true);
            return true;
        }
        boolean resultValue = false;

        // go through the supertype chain from the sub type to the top
        for (SimpleType<T, P> currentType = subType; currentType != null; )
        {
            if (currentType.equals(superType))
            {
                resultValue = true;
                break;
            }
            else if (!currentType.getInterfaces().isEmpty())
            {
                Collection<T> interfaces = currentType.getInterfaces();

                for (T type : interfaces)
                {
                    // Recursion goes through the public overload, so interface checks are cached
                    // under their own key.
                    if (isAssignableFrom(superType, type))
                    {
                        // The structural match is done against the original sub type, not the
                        // current ancestor. A fresh visited set per match keeps earlier matches
                        // from counting a type as already examined.
                        if (matchType(superType, subType, new HashSet<SimpleType<T, P>>()))
                        {
                            resultValue = true;
                            break;
                        }
                    }
                }
                if (resultValue) break;
            }

            currentType = currentType.getSuperType();
        }
        // Negative results are cached too, so a repeat query for a non-assignable pair skips the
        // walk.
        cachedMatches.put(key, resultValue);
        return resultValue;
    }

    /**
     * Checks the assignability of two object types in a structured way.
     * For leaf types that are not data object types (Java types like Integer, String, etc.)
     * the instance classes are compared, so that native types are handled correctly.
     * When the declared 'super' type is a data object type, the structural matching
     * kicks in and extra properties in 'sub' type are allowed.
     * Any data object type is assignable to the fundamental data object type.
     * Results are cached.
     *
     * @param superType
     *     a super type
     *    @param subType
     *     a sub type
     *
     * @return whether two types are compatible
     */
    @SuppressWarnings({"RedundantIfStatement"})
    public static boolean isAssignableFrom(@Nullable Type superType, @Nullable Type subType)
    {
        if (superType == null || subType == null)
        {
            return false;
        }

        // Every Type passed in is cast to SimpleType. Only this overload applies the
        // WCF_DATA_OBJECT shortcut below; the generic overload goes straight to the cache and the
        // chain walk.
        CacheKey key = new CacheKey((SimpleType) superType, (SimpleType) subType);
        Boolean result = cachedMatches.get(key);

        if (result != null)
        {
            return result;
        }
        else
        {
            // Any data object type, whether by instance class or by structure, counts as
            // assignable to the fundamental data object type without walking the hierarchy.
            if (superType.equals(TypeRegistry.WCF_DATA_OBJECT) && isDataObject(subType))
            {
                cachedMatches.put(key, true);
                return true;
            }
            return isAssignableFrom((SimpleType) superType, (SimpleType) subType, key);
        }
    }

    /**
     * Returns the most specific common type, which a List of objects can belong to.
     *
     * @param list
     *     a list of objects
     *
     * @return the common type
     */
    @NotNull
    public static Type getCommonType(@NotNull List<?> list)
    {
        if (list.isEmpty())
        {
            return TypeRegistry.WCF_OBJECT;
        }

        boolean areAllDataObjects = true;
        Type commonType = null;

        for (Object object : list)
        {
            // A null or non-data-object element only clears the all-data-objects flag. It never
            // affects the common type. So [5, a data object of type A] yields A.
            if (object == null || !(object instanceof DataObject))
            {
                areAllDataObjects = false;
            }
            if (object instanceof DataObject)
            {
                DataObject dataObject = (DataObject) object;

                if (commonType == null)
                {
                    commonType = dataObject.getType();
                }
                else
                {
                    // The reduction is pairwise. Once a pair has no common type, the loop stops.
                    commonType = (Type) getCommonType((SimpleType) commonType, (SimpleType) dataObject.getType());

                    // If no common type was found, we are done
                    if (commonType == null)
                    {
                        break;
                    }
                }
            }
        }

        // A null common type means one of two things. Either no element was a data object, or two
        // data object types shared no ancestor. The fallback depends on whether every element
        // is a data object.
        if (commonType == null)
        {
            for (Object object : list)
            {
                if (!(object instanceof DataObject))
                {
                    areAllDataObjects = false;
                }
            }
            if (areAllDataObjects)
            {
                return TypeRegistry.WCF_DATA_OBJECT;
            }
            else
            {
                return TypeRegistry.WCF_OBJECT;
            }
        }

        return commonType;
    }

    /**
     * Returns the common type of a list of objects, where the list may contain
     * recursively nested lists.
     * A nested list's common type is combined with the common type collected so far.
     *
     * @param list
     *     a list of objects
     *
     * @return the common type object, or null if there is none
     */
    @Nullable
    public static Type getCommonTypeFromObjectList(@NotNull List<?> list)
    {
        Type commonType = null;

        for (Object object : list)
        {
            // For [a, [b]] the result is the common type of a and b.
            if (object instanceof List)
            {
                Type listType = getCommonTypeFromObjectList((List) object);
                if (listType != null)
                {
                    commonType = (commonType == null) ? listType : (Type) getCommonType((SimpleType) commonType, (SimpleType) listType);
                }
            }
            else
            {
                // Null elements leave the common type unchanged. If an earlier pair produced no
                // common type, the next element starts afresh from its own type.
                commonType = getCommonTypeInternal(commonType, object);
            }
        }
        return commonType;
    }

    /**
     * Returns the most specific common type, of which a collection of certain types of objects can belong to.
     *
     * @param collection
     *     a collection of object types
     *
     * @return the common type
     */
    @NotNull
    public static Type getCommonType(@NotNull Collection<? extends Type> collection)
    {
        if (collection.isEmpty())
        {
            return TypeRegistry.WCF_OBJECT;
        }

        Type commonType = null;

        for (Type type : collection)
        {
            // Null entries are skipped here. In the fallback they still count as non-data-object
            // types, because isDataObject(null) is false.
            if (type != null)
            {
                if (commonType == null)
                {
                    commonType = type;
                }
                else
                {
                    // The getCommonType method accepts SimpleType values
                    commonType = (Type) getCommonType((SimpleType) commonType, (SimpleType) type);

                    // If no common type was found, we are done
                    if (commonType == null)
                    {
                        break;
                    }
                }
            }
        }

        if (commonType == null)
        {
            boolean areAllDataObjects = true;

            for (Type type : collection)
            {
                // This is reached when no entry produced a type, for example when all entries
                // are null, or when two types shared no ancestor.
                if (!isDataObject(type))
                {
                    areAllDataObjects = false;
                    break;
                }
            }
            if (areAllDataObjects)
            {
                commonType = TypeRegistry.WCF_DATA_OBJECT;
            }
            else
            {
                commonType = TypeRegistry.WCF_OBJECT;
            }
        }

        return commonType;
    }

    /**
     * Returns the lowest common type of two types, if there is one.
     *
     * @param type1
     *     the first type
     *    @param type2
     *     the second type
     *
     * @return the lowest common type of the two types, if there is one
     */
    @Nullable
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    SimpleType<T, P> getCommonType(SimpleType<T, P> type1, SimpleType<T, P> type2)
    {
        // if the two types are the same then the type
        // is the common type and we can ignore the rest
        // of this method
        if (type1 != null && type1.equals(type2))
        {
            return type1;
        }

        // Only super type chains are considered; interfaces and structural matches are not. The
        // first ancestor of type1 that is also an ancestor of type2 wins. With B and C both
        // extending A, the result is A. If either type is null, the result is null.
        for (SimpleType<T, P> superType = type1; superType != null; superType = superType.getSuperType())
        {
            if (isSuperType(superType, type2))
            {
                return superType;
            }
        }

        return null;
    }

    /**
     * Checks whether the first type is the super type of the second type,
     * by walking the super type chain only, without matching structures.
     * @param superType  the possible super type
     * @param subType the possible sub type
     * @return true is the first type is the super type of the second type
     */
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean isSuperType(SimpleType<T, P> superType, SimpleType<T, P> subType)
    {
        // The check includes equality, so every type counts as its own super type.
        for (SimpleType<T, P> type = subType; type != null; type = type.getSuperType())
        {
            if (type.equals(superType))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether the data object instance's type inherits from the fundamental Metric type
     *
     * @param dataObject
     *     the possible metric instance
     *
     * @return whether the instance is a metric instance
     */
    public static boolean isMetric(@Nullable DataObject dataObject)
    {
        if (dataObject == null)
        {
            return false;
        }
        else
        {
            return isMetric(dataObject.getType());
        }
    }

    /**
     * Tests whether the type inherits from the fundamental Metric type
     *
     * @param type
     *     the to check for metricity
     *
     * @return whether the type is inherited from the metric type
     */
    public static boolean isMetric(@Nullable Type type)
    {
        return type != null && isAssignableFrom(TypeRegistry.WCF_METRIC, type);
    }

    /**
     * Tests whether the type inherits from the fundamental Observation type
     *
     * @param type
     *     the to check for observation
     *
     * @return whether the type is inherited from the observation type
     */
    public static boolean isObservation(@Nullable Type type)
    {
        return type != null && isAssignableFrom(TypeRegistry.WCF_OBSERVATION, type);
    }

    /**
     * Tests whether the type is a data object type
     *
     * @param type
     *     the to check data object type status
     *
     * @return whether the type is a data object type
     */
    public static boolean isDataObject(@Nullable Type type)
    {
        // A type counts as a data object type if its instance class implements DataObject, or if
        // it is assignable (possibly structurally) to the structure type.
        return type != null &&
                (DataObject.class.isAssignableFrom(type.getInstanceClass()) || TypeSupport.isAssignableFrom(TypeRegistry.WCF_STRUCTURE, type));
    }

    /**
     * Tests whether the type is an enum observation type.
     *
     * @param type
     *     the type to test
     *
     * @return whether the type is an enum observation type
     */
    public static boolean isEnumObservation(Type type)
    {
        return type != null && isAssignableFrom(TypeRegistry.WCF_ENUM_OBSERVATION, type);
    }

    /**
     * Tests whether the type is an enum observation value type.
     *
     * @param type
     *     the type to test
     *
     * @return whether the type is an enum observation value type
     */
    public static boolean isEnumObservationValue(Type type)
    {
        return type != null && isAssignableFrom(TypeRegistry.WCF_ENUM_OBSERVATION_VALUE, type);
    }

    /**
     * Tests whether the type is an enum type.
     *
     * @param type
     *     the type to test
     *
     * @return whether the type is an enum type
     */
    public static boolean isEnum(Type type)
    {
        return type != null && isAssignableFrom(TypeRegistry.WCF_ENUM, type);
    }

    /**
     * Returns the type of an XPath rooted at a container type
     *
     * @param type
     *     the container type
     *    @param path
     *     the xpath to traverse from the container
     *
     * @return the type if any
     */
    @Nullable
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    T getTypeOfPath(@NotNull SimpleType<T, P> type, @Nullable String path)
    {
        // An empty or null path resolves to the container type itself. This makes isPathValid true
        // for an empty path.
        if (org.apache.commons.lang.StringUtils.isEmpty(path))
        {
            return (T) type;
        }
        else
        {
            return getTypeOfPath(type, PathUtils.tokenizeXPath(path));
        }
    }

    /**
     * Returns the type of an XPath rooted at a container type
     *
     * @param path
     *     the xpath parts tokenized to traverse from the container
     *    @param type
     *     the container type
     *
     * @return the type if any
     */
    @Nullable
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    T getTypeOfPath(@NotNull SimpleType<T, P> type, @NotNull PathElement[] path)
    {
        P prop = getPropertyOfPath(type, path);

        return prop == null ? null : prop.getValueType();
    }

    /**
     * Returns the type of the given path (rooted at the container type)  and whether the end result
     * is a collection of values or a single value.
     *
     * @param container
     *     the container type
     *    @param path
     *     the relative path to traverse
     *
     * @return the TypeAndIsList of the up to the given path from the container
     */
    public static @Nullable
    TypeAndIsList<Type, Property> getTypeAndIsListOfPath(@NotNull Type container, @Nullable String path)
    {
        if (org.apache.commons.lang.StringUtils.isEmpty(path))
        {
            // An empty path means the container itself, as a single value.
            return new TypeAndIsList<>(container, false);
        }

        return getTypeAndIsListOfPath(container, PathUtils.tokenizeXPath(path));
    }

    /**
     * Returns the type of the given path (rooted at the container type)  and whether the end result
     * is a collection of values or a single value.
     *
     * @param container
     *     the container type
     *    @param path
     *     the relative path to traverse in a tokenized way
     *
     * @return the TypeAndIsList of the up to the given path from the container
     */
    public static @Nullable
    TypeAndIsList<Type, Property> getTypeAndIsListOfPath(@NotNull Type container, @NotNull PathElement[] path)
    {
        TypeSupport.PropertyAndIsList<Type, Property> propAndList = getPropertyAndIsListOfPath(container, path);

        return propAndList == null ? null : new TypeAndIsList<>(propAndList.property.getValueType(), propAndList.isList);
    }


    /**
     * Returns the last property of the property chain
     * @param path
     *     the chain given in XPath-like form
     *    @param type
     *      the data object at which the chain starts
     *
     * @return the last property
     */
    @Nullable
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    P getPropertyOfPath(@NotNull SimpleType<T, P> type, @Nullable String path)
    {
        // Unlike getTypeOfPath, an empty path yields no property, because no property is selected.
        if (StringUtils.isEmpty(path))
        {
            return null;
        }
        else
        {
            return getPropertyOfPath(type, PathUtils.tokenizeXPath(path));
        }
    }

    /**
     * Returns the last element of the property chain
     *
     * @param path
     *     the tokenized parts of the property chain
     *    @param type
     *      the type possessing the first property of the path
     *
     * @return the last element of the chain
     */
    @Nullable
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    P getPropertyOfPath(@NotNull SimpleType<T, P> type, @NotNull PathElement[] path)
    {
        P prop = null;
        // for each property in the incrementally growing path
        for (PathElement element : path)
        {
            // Only the property name of each element is used. Indexes and filters do not affect
            // which property is found.
            String segment = element.getPropertyName();

            prop = type.findProperty(segment);

            // if there is no current property to descend into
            // return null to indicate that there is no property
            // at the given path
            if (prop == null)
            {
                return null;
            }
            else
            {
                type = prop.getValueType();
            }
        }

        // An empty element array leaves prop null.
        return prop;
    }

    /**
     * Returns the ancestor data object of a given type from the given data object,
     * if any.
     *
     * @param fromDO
     *     the data object to start the ascending
     *    @param type
     *     the desired type of the ancestor
     *
     * @return the ancestor of the given type if that exists
     */
    public static DataObject getAncestor(@NotNull DataObject fromDO, @NotNull Type type)
    {
        DataObject tmpObject = fromDO;

        do
        {
            // The starting object itself is checked first. If no container up the chain matches,
            // the result is null.
            if (isInstance(tmpObject, type))
            {
                return tmpObject;
            }
            tmpObject = tmpObject.getContainer();
        }
        while (tmpObject != null);

        return null;
    }

    /**
     * Returns the containerProperty, value and metadata of
     * an abstract path rooted in a given type
     *
     * @param path
     *      the relative path string the tokenized property path (separated by / characters )
     *
     * @param type
     *   the container type
     *
     * @return the containerProperty, value and metadata
     */
    @Nullable
    public static PropertyAndIsList<Type, Property> getPropertyAndIsListOfPath(@NotNull Type type, @Nullable String path)
    {
        if (StringUtils.isEmpty(path))
        {
            return null;
        }
        else
        {
            return getPropertyAndIsListOfPath(type, PathUtils.tokenizeXPath(path));
        }
    }

    /**
     * @return the property, unit and list status at the end of the path, or null for an empty path
     *         or one that does not resolve in the type
     */
    @Nullable
    public static Path.Info getPathInfo(@NotNull Type type, @Nullable String path)
    {
        return StringUtils.isEmpty(path) ? null : PathUtils.getInfo(type, PathUtils.tokenizeXPath(path));
    }

    /**
     * Returns the last property of the chain of properties given by path in the given type
     *
     * @param path
     *     the tokenized parts of the property path
     *    @param type
     *     the type possessing the first property of the path
     *
     * @return the property, its unit and an indication of list status
     */
    @Nullable
    public static PropertyAndIsList<Type, Property> getPropertyAndIsListOfPath(@NotNull Type type, @NotNull PathElement[] path)
    {
        // An empty path has no last property, so there is nothing to return.
        if (path.length == 0)
        {
            return null;
        }

        boolean isList = false;
        Property prop = null;
        DataObject unit = null;

        // for each property in the incrementally growing path
        for (PathElement element : path)
        {
            String segment = element.getPropertyName();

            prop = type.findProperty(segment);

            // if there is no current property to descend into
            // return null to indicate that there is no property
            // at the given path
            if (prop == null)
            {
                return null;
            }

            // One unindexed, unfiltered many-valued step makes the whole path a list, even if
            // later steps are single-valued. "a/b" with a many-valued is a list; "a[1]/b" is not.
            if (!element.hasIndexOrFilter() && prop.isMany())
            {
                isList = true;
            }
            type = prop.getValueType();
            // Remembers the unit of the most recent metric-typed step. It is used when the final
            // property declares no unit of its own.
            if (isMetric(type))
            {
                unit = prop.getUnit();
            }
        }

        if (prop != null)
        {
            // The final property's own unit takes precedence over a unit inherited from a metric
            // step earlier in the path.
            DataObject propUnit = prop.getUnit();

            if (propUnit == null)
            {
                propUnit = unit;
            }

            return new PropertyAndIsList<>(prop, isList, propUnit);
        }
        else
        {
            return new PropertyAndIsList<>(prop, isList);
        }
    }

    /**
     * Checks whether the property chain given by the path tokens is valid in the given type.
     * @param type the given type
     * @param path the property chain
     * @return  true if the path is valid in the given type
     */
    public static  <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean isPathValid(@NotNull SimpleType<T, P> type, @Nullable String path)
    {
        return getTypeOfPath(type, path) != null;
    }

    /**
     * Checks whether the property chain given by the path tokens is valid in the given type.
     * @param type the given type
     * @param path the property chain in token form
     * @return  true if the path is valid in the given type
     */
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean isPathValid(@NotNull SimpleType<T, P> type, @NotNull PathElement[] path)
    {
        return getTypeOfPath(type, path) != null;
    }

    /**
     * Checks whether the given type is metric type, or a compound (structural) type with
     * at least one metric sub-element.
     *
     * @param type
     *     a given type
     *
     * @return whether the type or has a metric sub-element
     */
    public static boolean hasMetric(@NotNull Type type)
    {
        if (isMetric(type))
        {
            return true;
        }

        // Only public properties one level deep are checked. Metrics nested further down are not
        // found.
        Collection<Property> props = type.getPublicProperties();
        for (Property prop : props)
        {
            if (isMetric(prop.getValueType()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A path is sortable if it resolves in the given type and does not
     * represent a collection of values.
     *
     * @param type
     *      the containerType
     * @param path
     *      the path
     * @return true if the value represented by the path is sortable.
     */
    public static boolean isPathSortable(@NotNull Type type, @Nullable String path)
    {
        boolean sortable = false;
        TypeAndIsList<Type, Property> typeAndIsList = getTypeAndIsListOfPath(type, path);

        if (typeAndIsList != null)
        {
            // A path that does not resolve is never sortable. An empty path resolves to the
            // container and counts as sortable.
            sortable = !typeAndIsList.isList();
        }

        return sortable;
    }

    /**
     * Determines the measurement unit of a property.
     * <p> If the property has no unit of its own and holds a metric value or number,
     * the unit is taken from the containment property of the nearest metric container.
     *
     * @param prop
     *     the property
     *    @param parentDataObject
     *     the parent dataobject, which owns the property
     *
     * @return the measurement unit for the given property
     */

    public static DataObject getPropertyUnit(@Nullable Property prop, @Nullable DataObject parentDataObject)
    {
        DataObject unit = null;

        if (prop == null)
        {
            return unit;
        }

        unit = prop.getUnit();
        if (unit == null)
        {
            Type propType = prop.getValueType();
            // The container search only applies to metric values and numbers. Properties of other
            // types without their own unit get null.
            if (isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, propType) || isAssignableFrom(TypeRegistry.WCF_NUMBER, propType))
            {
                // The search starts with the parent object itself and climbs through containers.
                for (DataObject currentDataObject = parentDataObject; currentDataObject != null; currentDataObject = currentDataObject.getContainer())
                {
                    Type containerType = currentDataObject.getType();

                    if (isMetric(containerType))
                    {
                        Property containmentProp = currentDataObject.getContainmentProperty();

                        if (containmentProp != null)
                        {
                            unit = containmentProp.getUnit();
                        }

                        // The search stops at the nearest metric container, even if its
                        // containment property has no unit. Metric containers further up are never
                        // consulted.
                        break;
                    }
                }
            }
        }

        return unit;
    }

    @Nullable
    private static Type getCommonTypeInternal(@Nullable Type existingCommonType, @Nullable Object value)
    {
        Type commonType = existingCommonType;

        if (value instanceof DataObject)
        {
            DataObject dataObject = (DataObject) value;

            if (commonType == null)
            {
                commonType = dataObject.getType();
            }
            else
            {
                commonType = (Type) getCommonType((SimpleType) commonType, (SimpleType) dataObject.getType());
            }
        }
        else if (value != null)
        {
            // Non-data-object values are mapped from their Java class to the registered WCF type
            // before being combined.
            Type wcfType = TypeRegistry.getWCFTypeForClass(value.getClass());

            if (commonType == null)
            {
                commonType = wcfType;
            }
            else
            {
                commonType = (Type) getCommonType((SimpleType) commonType, (SimpleType) wcfType);
            }
        }

        return commonType;
    }

    // Recursive structural matching of types

    private static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    boolean matchType(SimpleType<T, P> exampleType, SimpleType<T, P> examinedType, Set<SimpleType<T, P>> examinedTypes)
    {
        // A type already in the set counts as matching. This ends recursion through
        // self-referencing or mutually referencing types.
        if (examinedTypes.contains(examinedType))
        {
            return true;
        }
        else
        {
            examinedTypes.add(examinedType);
        }
        // Instance classes must still be compatible before any properties are compared.
        if (!exampleType.getInstanceClass().isAssignableFrom(examinedType.getInstanceClass()))
        {
            return false;
        }
        for (P exampleProperty : exampleType.getProperties())
        {
            if (!hasProperty(examinedType, exampleProperty.getName()))
            {
                return false;
            }

            P examinedProperty = examinedType.getProperty(exampleProperty.getName());

            if (examinedProperty.isMany() != exampleProperty.isMany())
            {
                return false;
            }

            T examplePropertyType = exampleProperty.getValueType();
            T examinedPropertyType = examinedProperty.getValueType();

            // Equal value types match directly. Only differing ones are matched structurally,
            // sharing the same visited set.
            if (!examplePropertyType.equals(examinedPropertyType))
            {
                if (!matchType(examplePropertyType, examinedPropertyType, examinedTypes))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns a String describing an object's type.
     * If the object is a DataObject, this returns "a data object of type 'type'"
     * Otherwise it returns "an instance of 'classname'"
     *
     * @param object
     *     an object or null
     *
     * @return a String describing an object's type
     */
    @NotNull
    public static String getObjectTypeDescription(@Nullable Object object)
    {
        String description;
        if (object == null)
        {
            description = "null";
        }
        else if (object instanceof DataObject)
        {
            description = "a data object of type \"" + ((DataObject) object).getType().getQualifiedName() + '"';
        }
        else
        {
            description = "an instance of \"" + object.getClass().getName() + '"';
        }
        return description;
    }

    /**
     * Pairs a resolved type with whether the path that produced it is many-valued.
     */
    public static class TypeAndIsList<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    {
        protected T type;
        protected boolean isList;


        public TypeAndIsList(T type, boolean isList)
        {
            this.isList = isList;
            this.type = type;
        }

        public boolean isList()
        {
            return isList;
        }

        public T getType()
        {
            return type;
        }
    }

    /**
     * A container consisting of the last property in a property chain
     * with an indication of whether the propery has many values
     * and an optional unit metadata.
     */
    public static class PropertyAndIsList<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    {
        protected P property;
        protected boolean isList;
        protected DataObject unit;

        public PropertyAndIsList(P property, boolean isList)
        {
            this.isList = isList;
            this.property = property;
        }

        public PropertyAndIsList(P property, boolean isList, DataObject unit)
        {
            this(property, isList);
            this.unit = unit;
        }

        public boolean isList()
        {
            return isList;
        }

        public P getProperty()
        {
            return property;
        }

        public DataObject getUnit()
        {
            return unit;
        }
    }

    /**
     * Ordered pair key, so (A, B) and (B, A) are separate entries. The hash is computed once, so
     * the wrapped types' hash codes must not change while they are cached.
     */
    private static class CacheKey
    {
        private final SimpleType<?, ?> superType;
        private final SimpleType<?, ?> subType;
        private final int hashCode;

        public CacheKey(@NotNull SimpleType<?, ?> superType, @NotNull SimpleType<?, ?> subType)
        {
            this.superType = superType;
            this.subType = subType;
            this.hashCode = makeHashCode();
        }

        private int makeHashCode()
        {
            int result = superType.hashCode();
            // Standard 31-multiplier combination of the two hashes.
            result = 31 * result + subType.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            return subType.equals(cacheKey.subType) && superType.equals(cacheKey.superType);
        }

        @Override
        public int hashCode()
        {
            return hashCode;
        }

        @Override
        public String toString()
        {
            return superType.toString() + '/' + subType.toString();
        }
    }
}
