/*
 * Finds the node Association for a type by searching that type and its ancestors in the supplied
 * index, and caches hits and misses in nodeAssnLookup. getForTypeAndTags checks the cache at each
 * step, queries the index when the cache has nothing, and takes the first association that carries
 * one of the tags. get reads the cache only. Cache entries are keyed by type alone, so tags do not
 * change a cached answer.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.associations.Association;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class NodeAssociationLookup {
    private static final Log LOG = LogFactory.getLog(NodeAssociationLookup.class);
    protected TypeMapLookup<Association> nodeAssnLookup;
    private Index<Association> index;

    public NodeAssociationLookup(Index<Association> index) {
        this.nodeAssnLookup = new TypeMapLookup<Association>();
        this.index = index;
    }

    /**
     * @param type
     * @param isList
     * @param tags
     * @return the node Association for the given type and tags; if no exact match for the type is found, we
     *         continually search up the type hierarchy until a match is found
     */
    public Association getForTypeAndTags(@NotNull Type type, boolean isList, @NotNull List<String> tags) {
        Type lookupType = type;
        Type listArgType = null;
        Type listType = null;

        // For a list type, its supertype becomes the base for rebuilt list types and the first
        // type argument becomes the element type, which climbs before the list itself does.
        if (isList) {
            listType = lookupType.getSuperType();
            List<TypeArgument> typeArgs = lookupType.getTypeArguments();
            if (!typeArgs.isEmpty()) {
                listArgType = typeArgs.get(0).getType();
            }
        }

        while (lookupType != null) {
            // Unlike the edge lookup, a non-matching mark on any type reached in the walk ends the
            // whole search, not just one step.
            if (nodeAssnLookup.isNonMatchingType(lookupType)) {
                //
                // we've been at this type before, so we should end the search with no match
                //
                return null;
            } else if (nodeAssnLookup.hasMatch(lookupType)) {
                return nodeAssnLookup.get(lookupType);
            } else {
                Association match = null;
                Set<Association> matchAssns = index.find(new Object[] {lookupType});

                // Tags are tried in order, so the first tag with any association listing it wins,
                // whatever later tags would match.
                for (String tag : tags) {
                    assert StringUtils.isNotEmpty(tag);
                    if (!matchAssns.isEmpty()) {
                        for (Association possibleNodeAssn : matchAssns) {
                            List<String> nodeTags = (List<String>)possibleNodeAssn.get("tags");
                            if ((nodeTags != null) && nodeTags.contains(tag)) {
                                match = possibleNodeAssn;
                                match.compile(LOG);
                                // Links the original type to the matched ancestor so
                                // hasMatch(type) is true on the next call.
                                if (!type.equals(lookupType)) {
                                    nodeAssnLookup.addRelatedMatch(type, lookupType);
                                }
                                nodeAssnLookup.put(lookupType, match);
                                return match;
                            }
                        }
                    }
                }
                // Example: a list of Circle, where Circle extends Shape and Shape has no
                // supertype, looks up the list rebuilt around Shape, then type's own supertype,
                // then plain supertypes from there.
                if ((listType != null) && (listArgType != null)) {
                    listArgType = listArgType.getSuperType();
                    if (listArgType == null) {
                        // no more superType
                        lookupType = type.getSuperType();
                        // Clearing listType makes every later step a plain supertype step.
                        listType = null;
                        listArgType = null;
                    } else {
                        lookupType = new ConstructedType(listType, new TypeArgument[] {new TypeArgument(listArgType)});
                    }
                } else {
                    lookupType = lookupType.getSuperType();
                }
            }
        }

        // Only the original type is marked; the supertypes visited are not, so a search that
        // starts at one of them still queries the index.
        nodeAssnLookup.addNonMatchingType(type);

        return null;
    }

    /**
     * No index query. TypeMapLookup.get walks type's supertypes among cached keys and marks type
     * non-matching when none has a value.
     */
    public Association get(Type type) {
        return nodeAssnLookup.get(type);
    }

}
