/*
 * Caches values by Type with two shortcuts: relatedTypesMap sends a type to the key whose value it
 * shares, and nonMatchingTypes remembers types with no value. get and getWithFoundType fill both
 * shortcuts as they walk supertypes, while hasMatch and isNonMatchingType only read them, which
 * lets callers steer their own hierarchy searches.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TypeMapLookup<T> {
    protected Map<Type, T> typesMap;
    protected Map<Type, Type> relatedTypesMap;
    protected Set<Type> nonMatchingTypes;

    public TypeMapLookup() {
        typesMap = new HashMap<Type, T>();
        relatedTypesMap = new HashMap<Type, Type>();
        nonMatchingTypes = new HashSet<Type>();
    }

    public Collection<T> values() {
        return typesMap.values();
    }

    public Set<Type> keySet() {
        return typesMap.keySet();
    }

    public void put(Type type, T value) {
        typesMap.put(type, value);
    }

    /**
     * All three are cleared together because the related and non-matching entries only make sense
     * against the current typesMap.
     */
    public void clear() {
        typesMap.clear();
        relatedTypesMap.clear();
        nonMatchingTypes.clear();
    }

    protected T getExact(Type type) {
        return typesMap.get(type);
    }

    public T get(Type type) {
        Pair<T, Type> ret = getWithFoundType(type);
        if (ret == null) {
            return null;
        } else {
            return ret.getFirst();
        }
    }

    /**
     * @param type
     * @return pair of (value for the given type, type that was the key to the match); if no match was found null is
     *         returned
     */
    public Pair<T, Type> getWithFoundType(Type type) {
        if (type == null) {
            return null;
        }
        // Resolution order is exact key, then related key, then non-matching mark, then supertype
        // walk; a key stored with a null value counts as absent here, although hasMatch reports
        // it.
        T value = typesMap.get(type);
        if (value != null) {
            return new Pair<T, Type>(value, type);
        }
        Type relatedType = relatedTypesMap.get(type);
        if (relatedType != null) {
            value = typesMap.get(relatedType);
            if (value != null) {
                return new Pair<T, Type>(value, relatedType);
            }
        }
        if (nonMatchingTypes.contains(type)) {
            return null;
        }
        // Example: after put(Shape, v), get(Circle) with Circle's supertype Shape finds Shape,
        // caches Circle to Shape and returns (v, Shape); hasMatch(Circle) is then true.
        Type checkType = type.getSuperType();
        for (; checkType != null; checkType = checkType.getSuperType()) {
            value = typesMap.get(checkType);
            if (value != null) {
                relatedTypesMap.put(type, checkType);
                return new Pair<T, Type>(value, checkType);
            }
        }
        // The mark stays until clear; a later put for an ancestor does not remove it, though a put
        // for the type itself still wins through the exact check.
        nonMatchingTypes.add(type);
        return null;
    }

    public boolean isNonMatchingType(Type type) {
        return nonMatchingTypes.contains(type);
    }

    public void addNonMatchingType(Type type) {
        nonMatchingTypes.add(type);
    }

    /**
     * Consults neither supertypes nor the non-matching set.
     */
    public boolean hasMatch(Type type) {
        return typesMap.containsKey(type) || relatedTypesMap.containsKey(type);
    }

    public void addRelatedMatch(Type keyType, Type relatedType) {
        relatedTypesMap.put(keyType, relatedType);
    }

}
