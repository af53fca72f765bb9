/*
 * Serves as the base for entities that hold three things: a case-insensitive map of context
 * inputs, a set of context entries and a configuration object. loadProperties copies all three
 * from another definition of this kind and then rebuilds the display-name strings in the module's
 * resource bundle. These strings are keyed by item type, id and input or context key. createCopy
 * and the i18n hooks extend the base class's handling of runtime values to the context and the
 * configuration, and getDependencies adds what inputs, context and configuration depend on. The
 * generic property lookup returns inputs and context entries as new lists.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.ContextEntry;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.TypedInput.Usage;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Definition base class for definitions that have context inputs, context and a configuration.
 */
public abstract class ContextManagingEntityImpl extends BaseEntity
{
   private static final Log LOG = LogFactory.getLog(ContextManagingEntityImpl.class);

   /**
    * Keys are input names matched without regard to case, so adding "TimeRange" replaces an
    * existing "timeRange".
    */
   protected final Map<String, ContextInput> contextInputs = new CaseInsensitiveMap<String, ContextInput>(true);
   protected final ComponentEntityContext context = new ComponentEntityContext();
   /**
    * Can be null; setConfiguration either replaces this object or overlays new values onto it.
    */
   protected ConfigDataObject configuration;

   /**
    * Despite the names, these strings are appended after ".displayName." to build the resource-key
    * prefix for input and context display names.
    */
   private static final String INPUT_SUFFIX = "input.";
   private static final String CONTEXT_SUFFIX = "context.";

   protected ContextManagingEntityImpl(@NotNull final ModuleItemType itemType, @NotNull final Type type, final boolean setUuid)
   {
      super(itemType, type, setUuid);
   }

   protected ContextManagingEntityImpl(@NotNull final ModuleItemType itemType, @NotNull final Type type, @Nullable final String id, final boolean setUuid)
   {
      super(itemType, type, id, setUuid);
   }

   /**
    * Picks the input named by primaryInputKey when it is present in the map. Otherwise it scans
    * for a single required input, or else the best optional one, and returns null when none can be
    * chosen.
    */
   protected static ContextInput getPrimaryContextInput(@Nullable final String primaryInputKey, @NotNull final Map<String, ContextInput> inputs)
   {
      if (inputs.isEmpty())
      {
         LOG.debug("Cannot identify primary input - no inputs present");
         return null;
      }
      if (primaryInputKey != null)
      {
         final ContextInput input = inputs.get(primaryInputKey);
         if (input != null)
            return input;
      }

      ContextInput primaryInput = null;
      // If the only input is the one named "timeRange", the loop picks nothing and null is
      // returned.
      for (final ContextInput candidate : inputs.values())
      {
         // ignore the time range input
         if ("timeRange".equalsIgnoreCase(candidate.getName()))
            continue;
         final Usage primaryUsage = primaryInput == null ? null : primaryInput.getUsage();
         final Usage candidateUsage = candidate.getUsage();
         // A candidate replaces the current pick in three cases: no pick exists yet, the candidate
         // is required and the pick is not, or the candidate is optional and the pick's usage
         // ordinal is at least internal's. primaryUsage is null only when primaryInput is null,
         // and that case is settled by the first test, so ordinal() is never called on null. For
         // example, with an optional "a" followed by a required "b", "a" is picked first and "b"
         // then replaces it.
         if (primaryInput == null || (candidateUsage == Usage.required && primaryUsage != Usage.required) || (candidateUsage == Usage.optional && primaryUsage.ordinal() >= Usage.internal.ordinal()))
         {
            primaryInput = candidate;
         }
         else if (candidateUsage == Usage.required)
         {
            // Reached when the candidate is required and so is the current pick, for example two
            // required inputs "a" and "b"; the choice is ambiguous.
            LOG.debug("Cannot identify primary input - more than one required input was found");
            return null;
         }
      }
      return primaryInput;
   }

   @Override
   public void loadProperties(final Definition definition)
   {
      super.loadProperties(definition);
      // The definition must be a ContextManagingEntityImpl, otherwise the cast throws
      // ClassCastException.
      final ContextManagingEntityImpl componentEntity = (ContextManagingEntityImpl)definition;
      setContextInputs(componentEntity.contextInputs);
      setContextEntries(componentEntity.getContextEntries());
      // Runs after inputs and context entries are replaced, because it writes display names from
      // them.
      updateDisplayNames();
      // The configuration is set last and overlays any existing configuration (see
      // setConfiguration).
      setConfiguration(componentEntity.configuration);
   }

   @NotNull
   public Map<String, ContextInput> getContextInputs()
   {
      return contextInputs;
   }

   public void setContextInputs(@NotNull final Map<String, ContextInput> contextInputs)
   {
      this.contextInputs.clear();
      // The entries are copied into this entity's own map; the caller's map is not kept.
      this.contextInputs.putAll(contextInputs);
   }

   public ConfigDataObject getConfiguration()
   {
      return configuration;
   }

   public void setConfiguration(final ConfigDataObject configuration)
   {
      // Replaces the field when either side is null, so passing null clears it. Otherwise the new
      // values are loaded into the existing object, which stays the same instance.
      if (this.configuration == null || configuration == null)
         this.configuration = configuration;
      else
         // if we have existing data, try to overlay
         this.configuration.loadProperties(configuration);
   }

   @NotNull
   public Map<String, Object> getContext()
   {
      return context;
   }

   protected void setContext(final ComponentEntityContext entityContext) {
   }

   public void setContextEntries(final Collection<ContextEntry> entries)
   {
      // Clears first so the result holds exactly the given entries.
      context.clear();
      context.addEntries(entries);
   }

   public Collection<ContextEntry> getContextEntries()
   {
      return context.entrySet();
   }

   @Override
   public Definition createCopy(@Nullable final Module targetModule, @Nullable final Locale locale) throws ModuleOperationException
   {
      final ContextManagingEntityImpl copy = (ContextManagingEntityImpl)super.createCopy(targetModule, locale);
      // copy i18n resources from the old to the new module (if necessary)
      if (targetModule != null && module != null)
      {
         // A user target module gets the i18n values turned into plain strings; any other target
         // gets them copied across, as I18nCopier does, which does not accept user modules.
         if (targetModule.isUser())
            copy.convertI18nRvsToString(module);
         else
            copy.checkForI18nRVsToCopy(module, targetModule);
      }
      // Applies only to the copy's configuration, and only when it has one.
      if (copy.configuration != null)
         resolveViewForwardReference(copy.configuration);
      return copy;
   }

   @Override
   public void convertI18nRvsToString(@NotNull final Module expectedSrcModule)
   {
      super.convertI18nRvsToString(expectedSrcModule);
      checkContextForI18nRvsToConvert(getContext(), expectedSrcModule);
      checkConfigForI18nRvsToConvert(configuration, expectedSrcModule);
   }

   @Override
   @NotNull
   public RuntimeValueVisitor checkForI18nRVsToCopy(@NotNull final Module srcModule, @NotNull final Module targetModule)
   {
      final RuntimeValueVisitor visitor = super.checkForI18nRVsToCopy(srcModule, targetModule);
      checkContextForI18nRVsToCopy(getContext(), visitor);
      checkConfigForI18nRVsToCopy(configuration, visitor);
      return visitor;
   }

   @Override
   public Collection<ModuleItemUsage> getDependencies()
   {
      final Collection<ModuleItemUsage> dependencies = super.getDependencies();
      // Each helper adds to the same collection that the base class returned.
      DependencyUtils.findDependenciesFromContextInput(getContextInputs(), dependencies);
      DependencyUtils.findDependenciesFromContext(getContext(), dependencies, DefinitionUsage.EntityUsageType.additionalcontext, DefinitionUsage.ValueUsageType.unknown);
      DependencyUtils.findDependenciesFromConfigDataObject(getConfiguration(), dependencies, DefinitionUsage.EntityUsageType.config, DefinitionUsage.ValueUsageType.unknown);
      return dependencies;
   }

   public void addContextInput(@NotNull final ContextInput input)
   {
      contextInputs.put(input.getName(), input);
   }

   protected Iterator<ContextInput> contextInputIterator()
   {
      return contextInputs.values().iterator();
   }

   protected boolean contextInputTest()
   {
      return !contextInputs.isEmpty();
   }

   @Override
   public void removed()
   {
      // Nothing is done for a missing module or a user module, not even the base class's removal.
      if (module == null || module.isUser())
         return;
      super.removed();
      removeDisplayNames(INPUT_SUFFIX);
      removeDisplayNames(CONTEXT_SUFFIX);
   }

   protected void updateDisplayNames()
   {
      if (module == null || module.isUser())
         return;
      // Old keys under the prefix are removed before the current names are written, so renamed or
      // removed inputs leave no stale strings. Inputs with an empty display name get no key, for
      // example "<itemType>.<id>.displayName.input.<name>".
      String prefix = removeDisplayNames(INPUT_SUFFIX);
      for (final ContextInput input : contextInputs.values())
      {
         final String displayName = input.getDisplayName();
         if (!StringUtils.isEmpty(displayName))
            module.setString(prefix + input.getName(), displayName);
      }
      prefix = removeDisplayNames(CONTEXT_SUFFIX);
      for (final Object entry : context.entrySet())
      {
         final ContextEntry e = (ContextEntry)entry;
         final String displayName = e.getDisplayName();
         if (!StringUtils.isEmpty(displayName))
            module.setString(prefix + e.getKey(), displayName);
      }
   }

   private String removeDisplayNames(@NotNull final String suffix)
   {
      // For item type T with id "x" and suffix "input.", the prefix is "T.x.displayName.input.".
      final String prefix = itemType.name() + '.' + getId() + ".displayName." + suffix;
      final Map<Object, Object> map = module.getResourceBundleProperties();
      assert map != null;
      // Keys are gathered first and removed in a second loop, so the map is not changed while its
      // key set is being iterated.
      final Set<String> oldKeys = new HashSet<String>(map.size());
      for (final Object o : map.keySet())
      {
         final String key = (String)o;
         if (key.startsWith(prefix))
            oldKeys.add(key);
      }
      for (final String key : oldKeys)
         module.setString(key, null); // will remove the key
      // The prefix is returned so that callers can append input names or context keys to it.
      return prefix;
   }

   @Override
   public void updateKeys()
   {
      super.updateKeys();
      // Rebuilds the display-name keys after the base class has updated its keys, using the
      // current item type and id.
      updateDisplayNames();
   }

   @Override
   protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange)
   {
      final String propertyName = property.getName();
      if ("inputs".equals(propertyName))
         return new ArrayList<ContextInput>(contextInputs.values());
      if ("context".equals(propertyName))
      {
         final Set<?> entries = context.entrySet();
         return new ArrayList<Object>(entries);
      }
      return super.get(property, locale, timeRange);
   }
}
