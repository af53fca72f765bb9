package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeSupport {

    /**
     * Caches assignability per (superType, subType) pair for both overloads. Entries are never
     * evicted; only clearCachedMatches drops them, by swapping in a new empty map. A concurrent
     * map lets lookups run from several threads without locking.
     */
    private static Map<CacheKey, Boolean> cachedMatches = new ConcurrentHashMap<CacheKey, Boolean>();

    private TypeSupport() {
    }

    /**
     * A type with no properties at all counts as a leaf.
     */
    static public boolean isLeaf(@NotNull SimpleType<?, ?> type) {
        return type.getProperties().isEmpty();
    }

    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean hasProperty(SimpleType<T, P> type, String propertyName) {
        return type.findProperty(propertyName) != null;
    }

    static public boolean isInstance(@Nullable DataObject dataObject, @Nullable Type type) {
        if (dataObject == null || type == null)
            return false;
        else
            return isAssignableFrom(type, dataObject.getType());
    }

    public static void clearCachedMatches() {
        cachedMatches = new ConcurrentHashMap<CacheKey, Boolean>();
    }

    /**
     * Nulls give false and are not cached. A cached answer is returned without recomputing.
     */
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean isAssignableFrom(SimpleType<T, P> superType, SimpleType<T, P> subType) {
        if (superType == null || subType == null)
            return false;
        CacheKey key = new CacheKey(superType, subType);
        Boolean result = cachedMatches.get(key);
        if (result != null)
            return result;

        return isAssignableFrom(superType, subType, key);
    }

    /**
     * Computes the result and always caches it under key, whether true or false.
     */
    static private <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean isAssignableFrom(SimpleType<T, P> superType, SimpleType<T, P> subType, @NotNull CacheKey key) {
        Class<?> superInstanceClass = superType.getInstanceClass();
        Class<?> subInstanceClass = subType.getInstanceClass();

        // A type whose instance class is not a DataObject and which has no properties is compared
        // by its Java instance class alone, so plain Java class assignability decides.
        boolean isSimpleType = !DataObject.class.isAssignableFrom(superInstanceClass) && isLeaf(superType);
        if (isSimpleType && superInstanceClass.isAssignableFrom(subInstanceClass)) {
            cachedMatches.put(key, Boolean.TRUE);
            return true;
        }

        boolean resultValue = false;
        SimpleType<T, P> currentType = subType;
        // Walks the supertype chain of subType, starting with subType itself.
        while (currentType != null) {
            if (currentType.equals(superType)) {
                resultValue = true;
                break;
            }

            // Reaching superType through an interface is not enough: the original subType must
            // also match superType structurally, property by property. The recursive call caches
            // each interface pair as well.
            if (!currentType.getInterfaces().isEmpty()) {
                Collection<T> interfaces = currentType.getInterfaces();
                for (T type : interfaces) {
                    if (isAssignableFrom(superType, type)) {
                        if (matchType(superType, subType, new HashSet<SimpleType<T, P>>())) {
                            resultValue = true;
                            break;
                        }
                    }
                }
            }
            // The inner break only leaves the interface loop; this one ends the supertype walk.
            if (resultValue)
                break;

            currentType = currentType.getSuperType();
        }
        cachedMatches.put(key, resultValue);
        return resultValue;
    }


    static public boolean isAssignableFrom(@Nullable Type superType, @Nullable Type subType) {
        if (superType == null || subType == null)
            return false;
        CacheKey key = new CacheKey(superType, subType);
        Boolean result = cachedMatches.get(key);
        if (result != null)
            return result;

        // Any type that counts as a data object is assignable to WCF_DATA_OBJECT, even when
        // WCF_DATA_OBJECT is not on its supertype chain.
        if (superType.equals(TypeRegistry.WCF_DATA_OBJECT)) {
            if (isDataObject(subType)) {
                cachedMatches.put(key, Boolean.TRUE);
                return true;
            }
        }

        return isAssignableFrom(superType, subType, key);
    }

    /**
     * An empty list gives WCF_OBJECT. Null and non-DataObject entries are skipped but rule out the
     * WCF_DATA_OBJECT fallback. A found type is returned even if some entries were not data
     * objects.
     */
    @NotNull
    public static Type getCommonType(@NotNull List<?> list) {
        if (list.isEmpty())
            return TypeRegistry.WCF_OBJECT;

        Type commonType = null;
        boolean areAllDataObjects = true;
        for (Object object : list) {
            if (object == null || !(object instanceof DataObject)) {
                areAllDataObjects = false;
                continue;
            }
            DataObject dataObject = (DataObject) object;

            if (commonType == null)
                commonType = dataObject.getType();
            else {
                commonType = (Type) TypeSupport.getCommonType(commonType, dataObject.getType());

                // Once two types share no ancestor the search stops, and the fallback below picks
                // WCF_DATA_OBJECT or WCF_OBJECT.
                if (commonType == null)
                    break;
            }
        }

        if (commonType == null) {
            for (Object object : list)
                if (!(object instanceof DataObject))
                    areAllDataObjects = false;
            if (areAllDataObjects)
                return TypeRegistry.WCF_DATA_OBJECT;
            else
                return TypeRegistry.WCF_OBJECT;
        } else
            return commonType;
    }

    /**
     * Returns null for an empty list or one holding only nulls. Values that are not DataObjects
     * are mapped through TypeRegistry by their Java class.
     */
    @Nullable
    public static Type getCommonTypeFromObjectList(@NotNull List<?> list) {
        Type commonType = null;
        for (Object object : list) {
            if (object instanceof List) {
                Type listType = getCommonTypeFromObjectList((List<?>) object);
                if (listType != null)
                    commonType = commonType == null ? listType : (Type) TypeSupport.getCommonType(commonType, listType);
            } else {
                commonType = getCommonTypeInternal(commonType, object);
            }
        }

        return commonType;
    }

    /**
     * Null entries are skipped while combining. If no common type results, WCF_DATA_OBJECT is
     * returned only when every entry is a data object type.
     */
    @NotNull
    public static Type getCommonType(@NotNull Collection<? extends Type> collection) {
        if (collection.isEmpty())
            return TypeRegistry.WCF_OBJECT;

        Type commonType = null;
        for (Type type : collection) {
            if (type != null) {
                if (commonType == null)
                    commonType = type;
                else {
                    commonType = (Type) TypeSupport.getCommonType(commonType, type);
                    if (commonType == null)
                        break;
                }
            }
        }

        if (commonType == null) {
            boolean areAllDataObjects = true;
            for (Type type : collection) {
                // isDataObject is false for null, so any null entry leads to WCF_OBJECT.
                if (!isDataObject(type)) {
                    areAllDataObjects = false;
                    break;
                }
            }
            if (areAllDataObjects)
                commonType = TypeRegistry.WCF_DATA_OBJECT;
            else
                commonType = TypeRegistry.WCF_OBJECT;
        }

        return commonType;
    }

    /**
     * Closest common ancestor along supertype chains only; interfaces are not considered. Example:
     * if A and B both extend C, and C extends D, the result is C. Null if either argument is null
     * or the chains never meet.
     */
    @Nullable
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> SimpleType<T, P> getCommonType(SimpleType<T, P> a, SimpleType<T, P> b) {
        if (a != null && a.equals(b))
            return a;

        SimpleType<T, P> currentType = a;
        while (currentType != null) {
            if (isSuperType(currentType, b)) {
                return currentType;
            }
            currentType = currentType.getSuperType();
        }
        return null;
    }

    /**
     * True when superType is subType itself or on its supertype chain. Interfaces are ignored
     * here, unlike TypeUtils.isSuperType.
     */
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean isSuperType(SimpleType<T, P> superType, SimpleType<T, P> subType) {
        SimpleType<T, P> currentType = subType;
        while (currentType != null) {
            if (currentType.equals(superType)) {
                return true;
            }
            currentType = currentType.getSuperType();
        }
        return false;
    }

    static public boolean isMetric(@Nullable DataObject dataObject) {
        if (dataObject == null)
            return false;
        else
            return isMetric(dataObject.getType());
    }

    static public boolean isMetric(@Nullable Type type) {
        return type != null && isAssignableFrom(TypeRegistry.WCF_METRIC, type);
    }

    static public boolean isObservation(@Nullable Type type) {
        return type != null && isAssignableFrom(TypeRegistry.WCF_OBSERVATION, type);
    }

    /**
     * A data object type either has an instance class implementing DataObject or is assignable to
     * WCF_STRUCTURE.
     */
    static public boolean isDataObject(@Nullable Type type) {
        return type != null && (DataObject.class.isAssignableFrom(type.getInstanceClass()) ||
                isAssignableFrom(TypeRegistry.WCF_STRUCTURE, type));
    }

    public static boolean isEnumObservation(Type type) {
        return type != null && isAssignableFrom(TypeRegistry.WCF_ENUM_OBSERVATION, type);
    }

    public static boolean isEnumObservationValue(Type type) {
        return type != null && isAssignableFrom(TypeRegistry.WCF_ENUM_OBSERVATION_VALUE, type);
    }

    static public boolean isEnum(Type type) {
        return type != null && isAssignableFrom(TypeRegistry.WCF_ENUM, type);
    }

    /**
     * Get the type of an xpath relative to the passed type
     *
     * @param type a type whose relative path type is to be retrieved
     * @param path the relative xpath to be tokenized
     * @return type of the path relative to the type. Or null if the path is invalid
     */

    @Nullable
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> T getTypeOfPath(@NotNull SimpleType<T, P> type, @Nullable String path) {
        // An empty or null path resolves to the type itself, so isPathValid is true for it. The
        // array overload instead returns null for an empty array, since no property is found.
        if (StringUtils.isEmpty(path))
            return (T) type;

        XPathElement[] elements = PathUtils.tokenizeXPath(path);
        return getTypeOfPath(type, elements);
    }


    /**
     * Get the type of an xpath relative to the passed tokenized path
     *
     * @param type a type whose relative path type is to be retrieved
     * @param elements the tokenized and compiled xpath to be resolved relative to type
     * @return type of the path relative to the type. Or null if the path is invalid
     */

    @Nullable
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> T getTypeOfPath(@NotNull SimpleType<T, P> type, @NotNull XPathElement[] elements) {
        P property = getPropertyOfPath(type, elements);
        return property == null ? null : property.getValueType();
    }


    /**
     * Get the type and isList of an xpath relative to the passed type
     *
     * @param type a type whose relative path type is to be retrieved
     * @param path the relative xpath to be tokenized
     * @return the type of the path relative to type and whether the path denotes a list.
     *         Or null if the path is invalid
     */

    @Nullable
    static public TypeAndIsList<Type,Property> getTypeAndIsListOfPath(@NotNull Type type, @Nullable String path) {

        // An empty or null path denotes the type itself and not a list, which also makes
        // isPathSortable true for it.
        if (StringUtils.isEmpty(path))
            return new TypeAndIsList<Type,Property>(type, false);

        XPathElement[] elements = PathUtils.tokenizeXPath(path);
        return  getTypeAndIsListOfPath(type, elements);
    }


    /**
     * Get the type and isList of an xpath relative to the passed tokenized path
     *
     * @param type a type whose relative path type is to be retrieved
     * @param elements the tokenized and compiled xpath to be resolved relative to type
     * @return the type of the path relative to type and whether the path denotes a list.
     *         Or null if the path is invalid
     */

    @Nullable
    static public TypeAndIsList<Type,Property> getTypeAndIsListOfPath(@NotNull Type type, @NotNull XPathElement[] elements) {

        Path.Info info = PathUtils.getInfo(type, elements);
        return info == null ? null : new TypeAndIsList<Type,Property>(info.getProperty().getValueType(), info.isList());
    }


    /**
     * Get property of an xpath relative to the passed type
     *
     * @param type a type whose relative path type is to be retrieved
     * @param path the relative xpath to be tokenized
     * @return property of the path relative to the type. Or null if the path has no property name or is invalid
     */

    @Nullable
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> P getPropertyOfPath(@NotNull SimpleType<T, P> type, @Nullable String path) {
        // Unlike getTypeOfPath, an empty path has no property and yields null.
        if (StringUtils.isEmpty(path))
            return null;

        XPathElement[] elements = PathUtils.tokenizeXPath(path);
        return getPropertyOfPath(type, elements);
    }


    /**
     * Get property of the end of an xpath relative to the passed tokenized path
     *
     * @param type a type whose relative path type is to be retrieved
     * @param elements the tokenized and compiled xpath to be resolved relative to type
     * @return the property of the path relative to the type. Or null if the path has no property names or is invalid
     */

    @Nullable
    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> P getPropertyOfPath(@NotNull SimpleType<T, P> type, @NotNull XPathElement[] elements) {
        // Each element's property name is looked up on the type reached so far, and that
        // property's value type becomes the context for the next element. An empty array returns
        // null.
        P property = null;
        for (XPathElement element : elements) {
            String propertyName = element.getPropertyName();
            property = type.findProperty(propertyName);
            if (property == null)
                return null;   //The path must be invalid
            type = property.getValueType();
        }
        return property;
    }

    /**
     * Get first ancestor of a given type of a dataObject. 
     * Good for finding a specified type of ancestor that may not be the closest ancestor
     * The search starts with the dataObject itself and matches instances of the type or of its sub-types
     * @param dataObject the DataObject whose ancestor is to be retrieved
     * @param type the type of the object the caller is interested in
     * @return the matching object, or null if there is none
     */
    static public DataObject getAncestor(@NotNull DataObject dataObject, @NotNull Type type) {
    	// The object itself is tested first, then each container outward. Returns null when none
    	// matches.
    	DataObject tmpObject = dataObject;
    	while (true) {
    		if (isInstance(tmpObject, type))
    			return tmpObject;
    		tmpObject = tmpObject.getContainer();
    		if (tmpObject == null)
    			break;
    	}
       	return null;
    }
    
    
    /**
     * Get the Path.Info of an xpath relative to the passed type
     *
     * @param type a type whose relative path type is to be retrieved
     * @param path the relative xpath to be tokenized
     * @return an Info object of the path relative to the type. Or null if the path is invalid or has no property
     */

    @Nullable
    static public Path.Info getPathInfo(@NotNull Type type, @Nullable String path) {
        if (StringUtils.isEmpty(path))
            return null;

        XPathElement[] elements = PathUtils.tokenizeXPath(path);
        return PathUtils.getInfo(type, elements);
    }


    /**
     * A path is valid if it resolves to a type relative to the given type.
     *
     * @param type to apply path
     * @param path xpath to apply to type
     * @return true if the path is 'valid' with respect to the type
     */

    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean isPathValid(@NotNull SimpleType<T, P> type, @Nullable String path) {
        return getTypeOfPath(type, path) != null;
    }


    /**
     * A path is valid if it resolves to a type relative to the given type.
     *
     * @param type to apply path
     * @return true if the path is 'valid' with respect to the type
     */

    static public <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean isPathValid(@NotNull SimpleType<T, P> type, @NotNull XPathElement[] elements) {
        return getTypeOfPath(type, elements) != null;
    }


    /**
     * Returns true if the provided type is a Metric or has a public Metric property.
     *
     * @param type the type in question
     */
    static public boolean hasMetric(@Nullable Type type) {
        // Only the type itself and its direct public properties are checked; nested properties are
        // not searched.
        if (type == null)
            return false;
        else if (isMetric(type))
            return true;
        else {
            for (Property property : type.getPublicProperties())
                if (isMetric(property.getValueType()))
                    return true;
        }

        return false;
    }

    /**
     * Is the path of a type sortable
     * @param type to check
     * @param path to check
     * @return true if the path resolves and does not denote a collection
     */
	public static boolean isPathSortable(@NotNull Type type, @Nullable String path) {
		// Paths that do not resolve are not sortable.
		boolean sortable = false;
		TypeAndIsList<Type, Property> typeAndIsList = getTypeAndIsListOfPath(type, path);
		if (typeAndIsList != null) {
			sortable = !typeAndIsList.isList();
		}
		return sortable;
	}

	/**
	 * get unit of a property
	 * @param prop to get unit
     * @param dataObject is the context metric or metric value for the property
	 * @return unit or null
	 */
	public static DataObject getPropertyUnit(@Nullable Property prop, @Nullable DataObject dataObject) {
		// A unit set on the property wins. Otherwise, for metric values and numbers only, the
		// nearest metric among dataObject and its containers supplies the unit of the property
		// that contains it. The search stops at the first metric even if that gives no unit.
		DataObject unit = null;
		if (prop == null)
			return unit;
		unit = prop.getUnit();

        if (unit == null) { // property does not have a unit. Get unit from Metric
            Type propType = prop.getValueType();
            if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, propType)||
                TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, propType)) {

                DataObject ancestor = dataObject;
                while (ancestor != null) {
                    if (TypeSupport.isMetric(ancestor.getType())) {
                        // get unit of the container.
                        Property containmentProp = ancestor.getContainmentProperty();

                        if (containmentProp != null) {
                            // get unit of the containment properties of the metric
                            unit =  containmentProp.getUnit();
                        }
                        break;
                    }

                    ancestor = ancestor.getContainer();
                }
            }
		}

		return unit;
	}

    // Combines the running common type with the type of the given object
    @Nullable
    private static Type getCommonTypeInternal(@Nullable Type commonType, @Nullable Object object) {
        // A null object leaves commonType unchanged.
        Type wcfType;
        if (object instanceof DataObject) {
            DataObject dataObject = (DataObject) object;
            wcfType = dataObject.getType();
            if (commonType == null)
                commonType = wcfType;
            else
                commonType = (Type) TypeSupport.getCommonType(commonType, wcfType);
        } else if (object != null) {
            wcfType = TypeRegistry.getWCFTypeForClass(object.getClass());
            if (commonType == null)
                commonType = wcfType;
            else
                commonType = (Type) TypeSupport.getCommonType(commonType, wcfType);
        }
        return commonType;
    }

    /**
     * Every property of exampleType must exist on examinedType with the same isMany and an equal
     * or recursively matching value type. Extra properties on examinedType are allowed. The shared
     * set stops cycles in recursive property types, and a type already visited counts as matching.
     */
    private static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> boolean matchType(SimpleType<T, P> exampleType, SimpleType<T, P> examinedType, Set<SimpleType<T, P>> examinedTypes) {

        if (examinedTypes.contains(examinedType)) //Prevent infinite recursion
            return true;

        examinedTypes.add(examinedType);

        // Instance classes must be compatible before any property is compared.
        if (!exampleType.getInstanceClass().isAssignableFrom(examinedType.getInstanceClass()))
            return false;

        for (P exampleProperty : exampleType.getProperties()) {
            if (!TypeSupport.hasProperty(examinedType, exampleProperty.getName()))
                return false;

            P examinedProperty = examinedType.getProperty(exampleProperty.getName());

            if (examinedProperty.isMany() != exampleProperty.isMany())
                return false;

            T examplePropertyType = exampleProperty.getValueType();
            T examinedPropertyType = examinedProperty.getValueType();

            // If the property types are not equal, recursively check them
            if (!examplePropertyType.equals(examinedPropertyType))
                if (!matchType(examplePropertyType, examinedPropertyType, examinedTypes))
                    return false;
        }
        return true;
    }

    /**
     * Text for messages: "null", the qualified type name of a data object, or otherwise the Java
     * class name.
     */
    @NotNull
    public static String getObjectTypeDescription(@Nullable Object object) {
        if (object == null)
            return "null";
        else if (object instanceof DataObject)
            return "a data object of type \"" + ((DataObject) object).getType().getQualifiedName() + '\"';
        else
            return "an instance of \"" + object.getClass().getName() + '\"';
    }

    /**
     * Result of resolving a path: the value type and whether the path denotes a list.
     */
    static public class TypeAndIsList<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> {
        protected T type;
        protected boolean isList;

        public TypeAndIsList(T type, boolean isList) {
            this.isList = isList;
            this.type = type;
        }


        public boolean isList() {
            return isList;
        }


        public T getType() {
            return type;
        }

    }


    /**
     * Key for the assignability cache. Order matters, so (A, B) and (B, A) are different keys. The
     * hash is computed once, so the types' hashCode must not change while cached. Example: hashes
     * 7 and 3 give 31 * 7 + 3 = 220; swapped they give 31 * 3 + 7 = 100.
     */
    private static class CacheKey {
        private final SimpleType<?, ?> superType;
        private final SimpleType<?, ?> subType;
        private final int hashCode;


        public CacheKey(@NotNull SimpleType<?, ?> superType, @NotNull SimpleType<?, ?> subType) {
            this.superType = superType;
            this.subType = subType;
            this.hashCode = makeHashCode();
        }

        private int makeHashCode() {
            int result;
            result = superType.hashCode();
            result = 31 * result + subType.hashCode();
            return result;
        }

        @Override

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            return subType.equals(cacheKey.subType) && superType.equals(cacheKey.superType);

        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return superType.toString() + '/' + subType.toString();
        }
    }

}
