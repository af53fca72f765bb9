/*
 * Finds the Association for an edge between a from type and a to type by searching both type
 * hierarchies, and caches what it finds. getForTypesAndTags walks from the given from type up
 * through its supertypes. For each one it walks the to type and its supertypes, answering a pair
 * from the two-level fromLookup cache when it can and otherwise through findForTypePair, which
 * queries the shared typesToEdge index and caches any hit. getSuperType supplies the next type in
 * each walk, and for list types it steps through the element type's ancestors first. Misses are
 * recorded as non-matching to types, so a repeated failing search stops early.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EdgeAssociationLookup {
    private static final Log LOG = LogFactory.getLog(EdgeAssociationLookup.class);
    /**
     * Keyed by from type; each value maps to types to their cached Association and also records
     * the to types that are known to have no match for that from type.
     */
    protected TypeMapLookup<TypeMapLookup<Association>> fromLookup = new TypeMapLookup<TypeMapLookup<Association>>();

    /**
     * Static, so every instance queries the same index with a two-element key of from type and to
     * type, while each instance keeps its own cache.
     */
    private static final Index<Association> TYPES_TO_EDGE = EditableType.INDEX_MANAGER.getIndex(
        "forge.ui.views.topology:typesToEdge");

    public EdgeAssociationLookup() {
    }

    /**
     * Returns the first Association found, or null. A nearer pair in the walk beats any tag, and
     * tags decide only within a pair. Example: from Circle (supertype Shape) and to Line tries
     * (Circle, Line), then (Circle, Line's supertypes), and only then (Shape, Line).
     */
    public Association getForTypesAndTags(@NotNull Type fromType, boolean fromIsList, @NotNull Type toType,
        boolean toIsList, @NotNull List<String> tags) {
        Type lookupFromType = fromType;
        Type listFromArgType = null;
        Type listFromType = null;
        // For a list from type, its supertype is kept as the base for rebuilt list types and its
        // first type argument becomes the element type that climbs first; with no type arguments
        // the walk is a plain supertype walk.
        if (fromIsList) {
            listFromType = lookupFromType.getSuperType();
            List<TypeArgument> typeArgs = lookupFromType.getTypeArguments();
            if (!typeArgs.isEmpty()) {
                listFromArgType = typeArgs.get(0).getType();
            }
        }
        while (lookupFromType != null) {
            // hasMatch checks only exact and related keys, not supertypes, so an ancestor's cached
            // lookup is reached only when the outer loop climbs to it.
            if (fromLookup.hasMatch(lookupFromType)) {
                TypeMapLookup<Association> toLookup = fromLookup.get(lookupFromType);
                Type lookupToType = toType;
                Type listToArgType = null;
                Type listToType = null;
                if (toIsList) {
                    listToType = lookupToType.getSuperType();
                    List<TypeArgument> typeArgs = lookupToType.getTypeArguments();
                    if (!typeArgs.isEmpty()) {
                        listToArgType = typeArgs.get(0).getType();
                    }
                }
                while (lookupToType != null) {
                    if (toLookup.isNonMatchingType(lookupToType)) {
                        //
                        // If we've specified that this toType doesnt match this fromType then we can stop searching the toTypes
                        // here because it implies we've already searched back to this toType; move on to the parent fromType
                        //
                        break;
                    } else if (toLookup.hasMatch(lookupToType)) {
                        // get resolves through related types, so a to type that was matched
                        // earlier via an ancestor returns that ancestor's Association.
                        return toLookup.get(lookupToType);
                    } else {
                        Association assn = findForTypePair(lookupFromType, lookupToType, tags, toLookup, fromType, toType);
                        if (assn != null) {
                            return assn;
                        }
                    }
                    Pair<Type, Type> superTypes = getSuperType(lookupToType, toType, listToType, listToArgType);
                    lookupToType = superTypes.getFirst();
                    listToArgType = superTypes.getSecond();
                }
                // Marks the original to type, not the current one, whether the inner loop broke or
                // ran out of supertypes; a later search that reaches this from type with the same
                // to type then breaks on its first step.
                toLookup.addNonMatchingType(toType);
            } else {
                //
                // no lookup exists yet for this fromType
                //
                Type lookupToType = toType;
                Type listToArgType = null;
                Type listToType = null;
                if (toIsList) {
                    listToType = lookupToType.getSuperType();
                    List<TypeArgument> typeArgs = lookupToType.getTypeArguments();
                    if (!typeArgs.isEmpty()) {
                        listToArgType = typeArgs.get(0).getType();
                    }
                }
                while (lookupToType != null) {
                    // Null is passed because no lookup exists for this from type; findForTypePair
                    // creates and registers one only on a hit.
                    Association assn = findForTypePair(lookupFromType, lookupToType, tags, null, fromType, toType);
                    if (assn != null) {
                        return assn;
                    }
                    Pair<Type, Type> superTypes = getSuperType(lookupToType, toType, listToType, listToArgType);
                    lookupToType = superTypes.getFirst();
                    listToArgType = superTypes.getSecond();
                }
            }
            // The second pair item carries the element type's new value, which must be fed back
            // for the next step.
            Pair<Type, Type> superTypes = getSuperType(lookupFromType, fromType, listFromType, listFromArgType);
            lookupFromType = superTypes.getFirst();
            listFromArgType = superTypes.getSecond();
        }
        // we were called with a toType that doesn't match this type or any of its parents;
        // register that fromType doesn't match toType, creating a lookup for fromType if needed
        TypeMapLookup<Association> edgeToLookup = fromLookup.get(fromType);
        // fromLookup.get also resolves through related keys and supertypes, so the lookup found
        // may belong to an ancestor of fromType; on a full miss get marks fromType non-matching in
        // fromLookup and a fresh lookup is created here.
        if (edgeToLookup == null) {
            edgeToLookup = new TypeMapLookup<Association>();
            fromLookup.put(fromType, edgeToLookup);
        }
        edgeToLookup.addNonMatchingType(toType);
        return null;
    }

    /**
     * Returns (next type to look up, updated element type). Example: a list type with element
     * Circle, where Circle extends Shape and Shape has no supertype, yields listType rebuilt
     * around Shape, then origType's supertype (listType itself) with a null element type, and
     * plain supertype steps after that.
     */
    protected Pair<Type, Type> getSuperType(Type lookupType, Type origType, Type listType, Type listArgType) {
        Type superType;
        if ((listType != null) && (listArgType != null)) {
            listArgType = listArgType.getSuperType();
            if (listArgType == null) {
                // no more superType
                superType = origType.getSuperType();
                // The null element type returned here switches every later call to the plain
                // supertype branch.
                listArgType = null;
            } else {
                superType = new ConstructedType(listType, new TypeArgument[] {new TypeArgument(listArgType)});
            }
        } else {
            superType = lookupType.getSuperType();
        }
        return new Pair<Type, Type>(superType, listArgType);
    }

    /**
     * Tries tags in list order and, for each tag, the associations in the set's iteration order.
     * On a hit it calls compile, caches the result under the current pair and links the original
     * from and to types to the matched ones, so hasMatch succeeds for them on later calls. Returns
     * null if tags or the index result is empty.
     */
    protected Association findForTypePair(@NotNull Type fromType, @NotNull Type toType, @NotNull List<String> tags,
        @Nullable TypeMapLookup<Association> edgeToLookup, @NotNull Type origFromType, @NotNull Type origToType) {
        // Try to find an Association since we don't already have one cached in edgeToLookup
        Set<Association> matchAssns = TYPES_TO_EDGE.find(new Object[] {fromType, toType});
        for (String tag : tags) {
            assert StringUtils.isNotEmpty(tag);
            if (!matchAssns.isEmpty()) {
                for (Association possibleEdgeAssn : matchAssns) {
                    // Associations without a "tags" entry never match.
                    List<String> edgeTags = (List<String>)possibleEdgeAssn.get("tags");
                    if ((edgeTags != null) && edgeTags.contains(tag)) {
                        Association match = possibleEdgeAssn;
                        match.compile(LOG);
                        // A new to-lookup is registered under the current from type, which may be
                        // an ancestor of origFromType.
                        if (edgeToLookup == null) {
                            edgeToLookup = new TypeMapLookup<Association>();
                            fromLookup.put(fromType, edgeToLookup);
                        }
                        if (!origFromType.equals(fromType)) {
                            fromLookup.addRelatedMatch(origFromType, fromType);
                        }
                        if (!origToType.equals(toType)) {
                            edgeToLookup.addRelatedMatch(origToType, toType);
                        }
                        edgeToLookup.put(toType, match);
                        return match;
                    }
                }
            }
        }

        return null;
    }

}
