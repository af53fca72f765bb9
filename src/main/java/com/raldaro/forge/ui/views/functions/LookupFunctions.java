/*
 * Lookups against indexes held by EditableType.INDEX_MANAGER. They cover a keyed search of a named
 * index, domains by canonical name, icons and value editors by type, and the per-type browse
 * configuration. That configuration's closures yield an object's display name, icon and
 * visualization state. Three indexes are fetched on first use and cached in static fields, with no
 * synchronisation. The browse-configuration and value-editor lookups climb the supertype chain
 * until a type has an entry, so a base type's entry also serves subtypes without their own.
 */
package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions used to do lookups.
 */
public class LookupFunctions {

    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(LookupFunctions.class);

    /**
     * The list-of-Configuration type given to the result of getDomainsForCanonicalNames.
     */
    private static final Type CONFIGURATION_LIST = StandardType.LIST.construct(new TypeArgument(Configuration.TYPE));

    /**
     * Cached on the first getIconForType call with a non-null type; null until then.
     */
    private static Index<Configuration> iconForType;

    /**
     * Cached on the first call to getBrowseTypeConfiguration; null until then.
     */
    private static Index<Configuration> typeConfiguration;

    /**
     * Cached on the first call to getValueEditorForType; null until then.
     */
    private static Index<CustomViewDefinition> valueEditorForType;

    /**
     * Private constructor for utility class.
     */
    private LookupFunctions() {
    }

    /**
     * An unknown index id raises IllegalArgumentException. The keys are passed to the index as an
     * array, and matches come back as a list typed by the index's target type, not by
     * expectedType; no match gives an empty list of that type.
     */
    @NotNull
    public static DataList<Structure> searchIndex(@NotNull Type expectedType, @NotNull String indexId, @NotNull DataList<Object> keys) {
        Index<Structure> index = EditableType.INDEX_MANAGER.getIndex(indexId);
        if (index == null) {
            throw new IllegalArgumentException("Index not found: " + indexId);
        }
        Type targetType = index.getTargetType();
        assert expectedType.isAssignableFrom(targetType) : "The target type of the index '" + targetType + "' is not assignable to the expected type '" + expectedType + '\'';

        Set<Structure> objects = index.find(keys.toArray());
        Type type = StandardType.LIST.construct(new TypeArgument(targetType));
        return objects.isEmpty() ? DataListUtils.<Structure>empty(type) : new ArrayDataList<Structure>(type, objects);
    }

    /**
     * @param names the canonical names of the domains.
     * @return the domains found for the specified canonical names (no error if an object is not found).
     */
    @NotNull
    public static DataList<Configuration> getDomainsForCanonicalNames(DataList<String> names) {
        // A missing index is caught only by the assertion; with assertions off, the first find
        // call fails instead.
        Index<Configuration> domainIndex = EditableType.INDEX_MANAGER.getIndex("forge.ui.views.domainviewer:canonicalNameToDomain");
        assert domainIndex != null : "The index must be loaded.";

        // The list is sized for one domain per name, but names without a match are skipped, so the
        // result can be shorter and its positions need not line up with the names. Where several
        // domains match, only the first in the set's iteration order is kept.
        ArrayDataList<Configuration> domains = new ArrayDataList<Configuration>(CONFIGURATION_LIST, names.size());
        for (String name : names) {
            Set<Configuration> match = domainIndex.find(name);
            if (!match.isEmpty()) {
                domains.add(match.iterator().next());
            }
        }
        return domains;
    }

    /**
     * Gets the icon to use for visualizing instances of {@code type}.
     *
     * @param type the type of the object.
     * @return the icon to use for visualizing instances of {@code type}; or {@code null} if none.
     * @deprecated Create the type configuration instance in the mapping with the icon closure
     */
    @Nullable
    public static Icon getIconForType(@Nullable Type type) {
        // The deprecation warning is logged on every call, including the null-type case.
        LOG.warn("Function forge.ui.core.getIconForType() is deprecated");

        if (type == null) {
            return null;
        }

        if (iconForType == null) {
            iconForType = EditableType.INDEX_MANAGER.getIndex("forge.ui.core:iconForType");
            assert iconForType != null;
        }
        // Only the exact type is searched here, unlike the supertype walk in
        // getBrowseTypeConfiguration.
        Set<Configuration> set = iconForType.find(type);
        if (set.isEmpty()) {
            return null;
        } else {
            Configuration mapping = set.iterator().next();
            return (Icon) mapping.get("icon");
        }
    }

    /**
     * Runs the browse configuration's "displayNameClosure" on the object. It returns null when no
     * configuration or closure exists or when the closure throws InvocationException; a non-String
     * result raises ClassCastException, which is not caught.
     */
    @Nullable
    public static String lookUpObjectDisplayName(@Nullable Object data) {
        Type type = TypeUtils.getType(data);
        Configuration conf = getBrowseTypeConfiguration(type);

        if (conf != null) {
            Function closure = (Function) conf.get("displayNameClosure");
            if (closure != null) {
                try {
                    return (String) closure.invoke(data);
                } catch (InvocationException e) {
                    LOG.error("Failed to evaluate 'displayNameClosure'", e);
                    return null;
                }
            }

        }
        return null;
    }

    /**
     * Runs the "iconClosure" of the object's browse configuration, with the same null outcomes as
     * lookUpObjectDisplayName.
     */
    @Nullable
    public static Icon lookUpObjectIcon(@Nullable Object data) {
        Type type = TypeUtils.getType(data);
        Configuration conf = getBrowseTypeConfiguration(type);

        if (conf != null) {
            Function closure = (Function) conf.get("iconClosure");
            if (closure != null) {
                try {
                    return (Icon) closure.invoke(data);
                } catch (InvocationException e) {
                    LOG.error("Failed to evaluate 'iconClosure'", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Runs the "stateClosure" of the object's browse configuration; its KeyedObject result can be
     * passed to the visualization-state functions in DataObjectFunctions.
     */
    @Nullable
    public static KeyedObject lookUpObjectVisualizationState(@Nullable Object data) {
        Type type = TypeUtils.getType(data);
        Configuration conf = getBrowseTypeConfiguration(type);

        if (conf != null) {
            Function closure = (Function) conf.get("stateClosure");
            if (closure != null) {
                try {
                    return (KeyedObject) closure.invoke(data);
                } catch (InvocationException e) {
                    LOG.error("Failed to evaluate 'stateClosure'", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the browse configuration found for the runtime type of the data, applying the same
     * supertype walk.
     */
    @Nullable
    public static Configuration lookUpObjectConfiguration(@Nullable Object data) {

        Type type = TypeUtils.getType(data);
        return getBrowseTypeConfiguration(type);

    }

    /**
     * Tries the type, then each supertype in turn, stopping at the first with a configuration. For
     * C extends B extends A with only A indexed, find(C) and find(B) are empty and find(A)
     * matches. If the chain ends (getSuperType returns null) with nothing found, the last empty
     * set remains and null is returned.
     */
    @Nullable
    private static Configuration getBrowseTypeConfiguration(@NotNull Type type) {
        if (typeConfiguration == null) {
            typeConfiguration = EditableType.INDEX_MANAGER.getIndex("forge.ui.core:typeConfiguration");
            assert typeConfiguration != null;
        }
        Type tmpType = type;
        Set<Configuration> configurations;
        do {
            configurations = typeConfiguration.find(tmpType);
            if (configurations.isEmpty()) {
                tmpType = tmpType.getSuperType();
            } else {
                tmpType = null;
            }
        } while (tmpType != null);

        // CollectionUtils.isEmpty treats a null set as empty too; with several matches, the first
        // in iteration order wins.
        if (!CollectionUtils.isEmpty(configurations)) {
            return configurations.iterator().next();
        }


        return null;
    }

    /**
     * Gets the value editor that can edit values of {@code type}.
     *
     * @param type the type.
     * @return the value editor that can edit values of {@code type}; or {@code null} if none.
     */
    @Nullable
    public static Type getValueEditorForType(@NotNull Type type) {
        if (valueEditorForType == null) {
            valueEditorForType = EditableType.INDEX_MANAGER.getIndex("forge.ui.valueeditors:valueEditorForType");
            assert valueEditorForType != null;
        }

        Set<CustomViewDefinition> set = Collections.emptySet();
        // The walk stops before reaching StandardType.OBJECT, so an editor indexed for OBJECT
        // itself is never returned. A null type skips the loop and yields null.
        for (Type aType = type; aType != null && StandardType.OBJECT != aType; aType = aType.getSuperType()) {
            set = valueEditorForType.find(aType);
            if (!set.isEmpty()) {
                break;
            }
        }
        CustomViewDefinition customViewDefinition = set.isEmpty() ? null : set.iterator().next();
        // A generic editor is specialised with the originally requested type, not with the
        // ancestor at which the match was found; a non-generic editor is returned as is.
        if (customViewDefinition != null && customViewDefinition.isGeneric()) {
            return customViewDefinition.construct(new TypeArgument(type));
        } else {
            return customViewDefinition;
        }
    }

}
