package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps a Type to a value and falls back to the nearest super type that has one. Super-type hits
 * are cached in relatedTypesMap and misses in nonMatchingTypes, so later lookups skip the walk.
 */
public class TypeMapLookup<T> {

    protected Map<Type, T> typesMap = new HashMap<>();
    protected Map<Type, Type> relatedTypesMap = new HashMap<>();
    protected Set<Type> nonMatchingTypes = new HashSet<>();

    public Collection<T> values() {
        return typesMap.values();
    }

    public Set<Type> keySet() {
        return typesMap.keySet();
    }

    public void put(Type type, T value) {
        typesMap.put(type, value);
        nonMatchingTypes.clear();     // a new element may match types that were cached as non-matching
    }

    public void clear() {
        typesMap.clear();
        relatedTypesMap.clear();
        nonMatchingTypes.clear();     // this can also be cleared since new elements may or may not match
    }

    protected T getExact(Type type) {
        return typesMap.get(type);
    }

    public T get(Type type) {
        Pair<T, Type> ret = getWithFoundType(type);
        if (ret == null) {
            return null;
        }
        return ret.getFirst();
    }

    /**
     * Returns the value and the type it was stored under, which is a super type for inherited
     * matches. Returns null for a null type or when nothing matches.
     */
    public Pair<T, Type> getWithFoundType(Type type) {
        if (type == null) {
            return null; }

        // if there is an exact type match then return it
        T value = typesMap.get(type);
        if (value != null) {
            return new Pair<>(value, type); }

        // if there is an already found related type then return it
        Type relatedType = relatedTypesMap.get(type);
        // A cached related type is used only while it still has a value; otherwise the lookup goes
        // on to the miss cache and the super-type walk.
        if (relatedType != null) {
            value = typesMap.get(relatedType);
            if (value != null) {
                return new Pair<>(value, relatedType); }}

        // if this type is already known to be non-matching, then return null
        if (nonMatchingTypes.contains(type)) {
            return null; }

        // for each super type, if there is a match then set this type to that related type
        // and return that related type
        Type checkType = type.getSuperType();
        while (checkType != null) {
            value = typesMap.get(checkType);

            // if the super-type matches then mark this type as a related type and return it
            if (value != null) {
                relatedTypesMap.put(type, checkType);
                return new Pair<>(value, checkType);
            }

            // next super type
            checkType = checkType.getSuperType(); }

        // otherwise mark this type as non-matching and return null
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
     * Only exact keys and types already resolved through a lookup count. A type not yet looked up
     * gives false even when its super type matches.
     */
    public boolean hasMatch(Type type) {
        return typesMap.containsKey(type) || relatedTypesMap.containsKey(type);
    }

    public void addRelatedMatch(Type keyType, Type relatedType) {
        relatedTypesMap.put(keyType, relatedType);
    }
}
