/*
 * Provides the behaviour shared by module definitions: a localized qualified name, search
 * delegation, a modification timestamp, deep copying through a shared serializer, and finding
 * which private entities are left unused once this definition is removed. That removal check first
 * gathers every definition reachable through dependency links. It then repeatedly drops non-public
 * entities whose remaining usages all point at definitions already counted as removed. Each
 * entity's usage list is cached between passes. Property lookup answers the localized "name"
 * itself and passes every other property to the module item base class.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

public abstract class BaseDefinition extends BaseModuleItem implements Definition {

    /**
     * One serializer is shared by every instance and is used by createCopy to make deep copies.
     */
    protected static final JiBXSerializer SERIALIZER = new JiBXSerializer( ModuleImpl.class);

    protected BaseDefinition(@NotNull final ModuleItemType itemType, @NotNull final Type type) {
        super(itemType, type);
        // A new definition starts with the current time as its timestamp.
        touch();
    }

    /**
     * Builds the name from three localized parts and feeds them into the "fullyQualifiedName"
     * message pattern. The parts are the prefix of the module's qualified id split at ':' (looked
     * up as a message key), the module's localized qualified name, and this definition's display
     * name. The module must be set, or the first line throws NullPointerException.
     */
    public String getFullyQualifiedName(final Locale locale) {
        final String qId = module.getFullyQualifiedId();
        final QName name = new QName(qId, ':');
        final String groupType = name.getPrefix();
        final String localizedGroupType = Constants.I18N.getString(locale, groupType);
        final String localizedModuleName = module.getFullyQualifiedName(locale);
        return Constants.I18N.getString(locale, "fullyQualifiedName", localizedGroupType,
                localizedModuleName, getDisplayName(locale));
    }

    @Override
    public void matches( @NotNull final SearchCriteria criteria, final List<SearchResult> results,
                         @NotNull final Locale locale ) {
        // The criteria object decides whether this definition matches and appends any hits to
        // results; passing this lets it use its definition-specific check.
        criteria.matchesDefinition( this, results, locale );
    }

    protected void touch() {
        timestamp = System.currentTimeMillis();
    }

    public void clearTimestamp() {
        // A zero timestamp reads back through the "timestamp" property as the epoch date.
        timestamp = 0L;
    }

    public Definition createCopy(@Nullable final Module targetModule, @Nullable final Locale locale)
            throws ModuleOperationException {
        try {
            final BaseDefinition copy = SERIALIZER.deepCopy(this);
            // When no target module is given, the copy is attached to this definition's own
            // module.
            if (targetModule == null && module != null) {
                copy.initialize(module);
            }
            // Marks the copy as newer than the original, whatever timestamp was copied.
            copy.touch();
            return copy;
        } catch (JiBXException e) {
            // Serializer failures are wrapped with the qualified id, so callers see which
            // definition failed.
            throw new ModuleOperationException("failed to copy definition, id=" + getFullyQualifiedId(), e);
        }
    }

    /**
     * Returns the private entities that only this definition keeps in use, directly or through
     * other entities already counted as removed.
     */
    @Override
    public Set<Entity> getRemoveableEntities() {
        // Removed ids are tracked per item type, matching equality, which combines item type and
        // qualified id. Any item type a dependency or usage can have must be listed here, or the
        // assertions below fail.
        final Map<ModuleItemType, Set<String>> removed = new HashMap<ModuleItemType, Set<String>>();
        removed.put(ModuleItemType.icon, new HashSet<String>());
        removed.put(ModuleItemType.query, new HashSet<String>());
        removed.put(ModuleItemType.renderer, new HashSet<String>());
        removed.put(ModuleItemType.function, new HashSet<String>());
        removed.put(ModuleItemType.association, new HashSet<String>());
        removed.put(ModuleItemType.task, new HashSet<String>());
        removed.put(ModuleItemType.typeMapping, new HashSet<String>());
        removed.put(ModuleItemType.unitMapping, new HashSet<String>());
        removed.put(ModuleItemType.view, new HashSet<String>());
        final Set<String> set = removed.get(itemType);
        assert set != null : "no set found for itemType: " + itemType;
        // This definition counts as removed first, so usages pointing back at it are discounted.
        set.add(getFullyQualifiedId());

        // getDeepDependencies returns a fresh set, so removing from it below changes no
        // definition's own data.
        final Set<Definition> dependencies = getDeepDependencies();
        final UsagesFound usagesFound = new UsagesFound();
        final Set<Entity> result = new HashSet<Entity>(dependencies.size());
        // Fixed-point loop: removing one entity can leave another with no usages, so passes repeat
        // until a whole pass removes nothing. Example: A uses private B, and B uses private C. B
        // drops once its only usage, A, is discounted. C drops as soon as B is marked removed, in
        // the same pass or the next depending on iteration order.
        boolean dependentRemoved = true;
        while (dependentRemoved) {
            dependentRemoved = false;
            final Iterator<Definition> iterator = dependencies.iterator();
            while (iterator.hasNext()) {
                final Definition dependent = iterator.next();
                if (dependent instanceof Entity) {
                    final Entity entity = (Entity) dependent;
                    // Public entities are never returned, even when nothing uses them.
                    if (!entity.isPublic()) {
                        // Usage lists are fetched once per entity and cached. The cached list is
                        // pruned in place on each pass, so later passes only recheck what is left.
                        Collection<Usage> usages = usagesFound.get(entity);
                        if (usages == null) {
                            usages = entity.getUsages();
                            usagesFound.put(entity, usages);
                        }
                        clearRemovedDefinitions(usages, removed);
                        if (usages.isEmpty()) {
                            result.add(entity);
                            // presumed removed so the next iteration won't find links to it
                            addToRemovedDefinitions(entity, removed);
                            // Removing through the iterator keeps the iteration valid and stops
                            // the entity from being checked again in later passes.
                            iterator.remove();
                            dependentRemoved = true;
                        }
                    }
                }
            }
        }

        // Clears the working collections; only result leaves the method.
        removed.clear();
        dependencies.clear();
        usagesFound.clear();

        return result;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale,
                         final SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        if ("name".equals(propertyName)) {
            // Without a locale, the default display name is used.
            return locale == null ? getDisplayName() : getDisplayName(locale);
        } else {
            return super.get(property, locale, timeRange);
        }
    }

    /**
     * Collects the transitive closure of definitions reachable through DefinitionUsage
     * dependencies. This definition itself is included only if a cycle leads back to it.
     */
    private Set<Definition> getDeepDependencies() {
        final Set<Definition> deepDependents = new HashSet<Definition>();
        processDefinition(this, deepDependents);
        return deepDependents;
    }

    /**
     * Recurses only into definitions newly added to the set, so each definition is expanded at
     * most once and cycles end. Recursion depth grows with the longest dependency chain.
     */
    private static void processDefinition(final Definition definition, final Set<Definition> deepDependents) {
        final Set<Definition> dependencies = getDependencies(definition);
        final Set<Definition> dependentsAdded = addDependencies(dependencies, deepDependents);
        for (final Definition dependency : dependentsAdded) {
            processDefinition(dependency, deepDependents);
        }
    }

    private static Set<Definition> getDependencies(final Definition definition) {
        final Set<Definition> dependents = new HashSet<Definition>();
        // Usages that are not DefinitionUsage carry no definition and are skipped.
        for (final Usage usageInfo : definition.getDependencies()) {
            if (usageInfo instanceof DefinitionUsage) {
                dependents.add(((DefinitionUsage) usageInfo).getDefinition());
            }
        }
        return dependents;
    }

    private static Set<Definition> addDependencies(final Set<Definition> dependencies,
                                                   final Set<Definition> deepDependents) {
        final Set<Definition> newDependencies = new HashSet<Definition>(dependencies.size());
        for (final Definition dependency : dependencies) {
            // Set.add returns false for a definition already seen, which keeps it out of the
            // returned set.
            if (deepDependents.add(dependency)) {
                newDependencies.add(dependency);
            }
        }
        return newDependencies;
    }

    /**
     * Removes in place every usage that points at a definition already marked removed. The
     * collection passed in must therefore allow removal through its iterator.
     */
    private static void clearRemovedDefinitions(final Collection<Usage> usages, final Map<ModuleItemType, Set<String>> removed) {
        final Iterator<Usage> iterator = usages.iterator();
        while (iterator.hasNext()) {
            final Usage usage = iterator.next();
            if (usage instanceof DefinitionUsage) {
                final Definition definition = ((DefinitionUsage) usage).getDefinition();
                final Set<String> removedForItemType = removed.get(definition.getItemType());
                assert removedForItemType != null : "no set found for itemType: " + definition.getItemType();
                if (removedForItemType.contains(definition.getFullyQualifiedId())) {
                    iterator.remove();
                }
            }
        }
    }

    private static void addToRemovedDefinitions(final Entity entity, final Map<ModuleItemType, Set<String>> removed) {
        final Set<String> removedForItemType = removed.get(entity.getItemType());
        assert removedForItemType != null : "no set found for itemType: " + entity.getItemType();
        removedForItemType.add(entity.getFullyQualifiedId());
    }

    /**
     * Caches each entity's usage collection, keyed first by item type and then by entity. An
     * entity whose item type is not registered in the constructor makes get and put throw
     * IllegalStateException.
     */
    private static class UsagesFound {

        private final Map<ModuleItemType, Map<Entity, Collection<Usage>>> usagesFound;

        private UsagesFound() {
            usagesFound = new HashMap<ModuleItemType, Map<Entity, Collection<Usage>>>();
            usagesFound.put(ModuleItemType.association, new HashMap<Entity, Collection<Usage>>());
            usagesFound.put(ModuleItemType.function, new HashMap<Entity, Collection<Usage>>());
            usagesFound.put(ModuleItemType.icon, new HashMap<Entity, Collection<Usage>>());
            usagesFound.put(ModuleItemType.query, new HashMap<Entity, Collection<Usage>>());
            usagesFound.put(ModuleItemType.renderer, new HashMap<Entity, Collection<Usage>>());
            usagesFound.put(ModuleItemType.task, new HashMap<Entity, Collection<Usage>>());
            usagesFound.put(ModuleItemType.view, new HashMap<Entity, Collection<Usage>>());
        }

        private void put(@NotNull final Entity entity, final Collection<Usage> usages) {
            final Map<Entity,Collection<Usage>> collection = getCollection(entity);
            collection.put(entity, usages);
        }

        private Collection<Usage> get(@NotNull final Entity entity) {
            final Map<Entity,Collection<Usage>> collection = getCollection(entity);
            return collection.get(entity);
        }

        private void clear() {
            usagesFound.clear();
        }

        @NotNull
        private Map<Entity,Collection<Usage>> getCollection(final Entity entity) {
            final Map<Entity,Collection<Usage>> collection = usagesFound.get(entity.getItemType());
            if (collection == null) {
                throw new IllegalStateException("unexpected entity item type: " + entity.getItemType());
            }
            return collection;
        }

    }
}
