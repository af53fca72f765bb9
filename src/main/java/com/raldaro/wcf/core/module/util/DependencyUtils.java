/*
 * Walks module configuration objects, context maps, flows, map entries, windows and property
 * mappings, and adds ModuleItemUsage records for the definitions they refer to into a collection
 * the caller supplies. Static values resolve through EntityReference, runtime values through the
 * RVDependencyFinder visitor, and reactions through the ReactionDependencyFinder visitor, which
 * recurses into nested reactions and calls back into findDependenciesFromContext. Lookups that
 * throw DefinitionNotFoundException are caught and skipped, so an unresolved reference adds
 * nothing. findDependencies and findUsages wrap usages as UsageDataObject instances of the two
 * registered usage types, so they can be read as data objects.
 */
package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ActivityManagerReaction;
import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.CreateViewReaction;
import com.raldaro.wcf.core.module.flow.DwellReaction;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.NOPReaction;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PreviousReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.EntityReference;
import com.raldaro.wcf.core.module.references.FunctionReference;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependencyUtils {
	/**
	 * Used only to log IOExceptions raised while a reaction visitor runs; those errors are not
	 * rethrown.
	 */
	private static final Log LOG = LogFactory.getLog(DependencyUtils.class);
	/**
	 * Resolved once, when the class loads, from the type registry; assigned to any usage that is
	 * not a DefinitionUsage.
	 */
	private static final Type USAGE_TYPE = TypeRegistry.getType("metadata2:Usage");
	/**
	 * Assigned to DefinitionUsage instances, the only ones for which UsageDataObject can answer
	 * the "definition" property.
	 */
	private static final Type DEFINITION_USAGE_TYPE = TypeRegistry.getType("metadata2:DefinitionUsage");

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private DependencyUtils() {
	}

	/**
	 * Reads the "definition" argument and returns null when it is absent; otherwise returns one
	 * data object per entry of definition.getDependencies(), in iteration order, or an empty list
	 * when there are none.
	 */
	@Nullable
	public static List<DataObject> findDependencies(@NotNull FunctionHelper helper) {
		final Definition definition = (Definition)helper.getArguments().get("definition");
		if (definition == null) {
			return null;
		}
		final List<DataObject> dependencies = new ArrayList<DataObject>();
		for (final ModuleItemUsage moduleItemUsage : definition.getDependencies()) {
			final Type type;
			// The type decides which properties the wrapper exposes: a DefinitionUsage gets
			// DEFINITION_USAGE_TYPE so its definition can be read, and any other usage gets the
			// generic USAGE_TYPE.
			if (moduleItemUsage instanceof DefinitionUsage) {
				type = DEFINITION_USAGE_TYPE;;
			} else {
				type = USAGE_TYPE;
			}
			// Each wrapper gets a fresh random id, so two calls return different unique ids for
			// the same usage.
			dependencies.add(new UsageDataObject(type, moduleItemUsage));
		}
		return dependencies;
	}

	/**
	 * Same wrapping as findDependencies, but in the opposite direction: it lists the usages
	 * recorded on the "entity" argument, and returns null when that argument is absent.
	 */
	@Nullable
	public static List<DataObject> findUsages(@NotNull FunctionHelper helper) {
		final Entity entity = (Entity)helper.getArguments().get("entity");
		if (entity == null) {
			return null;
		}
		final List<DataObject> dependencies = new ArrayList<DataObject>();
		for (final Usage usage : entity.getUsages()) {
			final Type type;
			if (usage instanceof DefinitionUsage) {
				type = DEFINITION_USAGE_TYPE;;
			} else {
				type = USAGE_TYPE;
			}
			dependencies.add(new UsageDataObject(type, usage));
		}
		return dependencies;
	}

	/**
	 * Looks at each property declared by the config object's type and picks a branch from the
	 * instance class of the property's value type. Branches are tested in order and the first
	 * match wins. The caller's entityUsageType tags usages from the renderer, icon, view,
	 * reference and reaction branches. The last two branches always tag config, through
	 * addDependenciesFromObject. A null config object adds nothing.
	 */
	public static void findDependenciesFromConfigDataObject(@Nullable ConfigDataObject configDataObject, @NotNull Collection<ModuleItemUsage> dependencies, @NotNull DefinitionUsage.EntityUsageType entityUsageType, @NotNull DefinitionUsage.ValueUsageType valueType) {
		if (configDataObject == null) {
			return;
		}
		final ConfigType type = configDataObject.getType();
		final Collection<ConfigProperty> properties = type.getProperties();
		for (final ConfigProperty configProperty : properties) {
			// Unset properties are skipped here; getRenderer and getDefinitionsFromReaction assert
			// on this and read the value without a null check.
			if (!configDataObject.isSet(configProperty)) {
				continue;
			}
			final Class<?> typeClass = configProperty.getValueType().getInstanceClass();
			// Renderer properties are single-valued, and the renderer is resolved by id. A
			// renderer id that cannot be found adds nothing.
			if (ErrorRenderer.class.isAssignableFrom(typeClass) || NullRenderer.class.isAssignableFrom(typeClass) || DataRenderer.class.isAssignableFrom(typeClass)) {
				final RendererEntity renderer = getRenderer(configDataObject, configProperty);
				if (renderer != null) {
					final ModuleItemUsage dependencyInfo = new DefinitionUsageImpl(renderer, entityUsageType, valueType);
					dependencies.add(dependencyInfo);
				}
			} else if (IconReference.class.isAssignableFrom(typeClass)) {
				final Set<Definition> icons = getDefinitionsForProperty(configDataObject, configProperty);
				for (final Definition definition : icons) {
					final ModuleItemUsage dependencyInfo = new DefinitionUsageImpl(definition, entityUsageType, valueType);
					dependencies.add(dependencyInfo);
				}
			} else if (ViewReference.class.isAssignableFrom(typeClass)) {
				final Set<Definition> views = getDefinitionsForProperty(configDataObject, configProperty);
				for (final Definition definition : views) {
					if (definition instanceof View) {
						final View view = (View)definition;
						// A nested view is inlined: its own dependencies are added in place of the
						// view, and continue skips adding a usage for the view itself.
						if (view.isNested()) {
							dependencies.addAll(view.getDependencies());
							continue;
						}
					}
					final ModuleItemUsage dependencyInfo = new DefinitionUsageImpl(definition, entityUsageType, valueType);
					dependencies.add(dependencyInfo);
				}
			} else if (AssociationReference.class.isAssignableFrom(typeClass) || FunctionReference.class.isAssignableFrom(typeClass)) {
				final Set<Definition> definitions = getDefinitionsForProperty(configDataObject, configProperty);	// also works for FunctionRef
				for (final Definition definition : definitions) {
					final ModuleItemUsage dependencyInfo = new DefinitionUsageImpl(definition, entityUsageType, valueType);
					dependencies.add(dependencyInfo);
				}
			} else if (Reaction.class.isAssignableFrom(typeClass)) {
				final Set<Definition> definitions = getDefinitionsFromReaction(configDataObject, configProperty);
				for (final Definition definition : definitions) {
					final ModuleItemUsage dependencyInfo = new DefinitionUsageImpl(definition, entityUsageType, valueType);
					dependencies.add(dependencyInfo);
				}
			} else if (ConfigDataObject.class.isAssignableFrom(typeClass)) {
				final List<Object> objects = getObjectsFromConfigDataObject(configDataObject, configProperty);
				for (final Object object : objects) {
					addDependenciesFromObject(dependencies, object, valueType);
				}
			} else {
				final List<Object> objects = getObjectsFromProperty(configDataObject, configProperty);
				for (final Object object : objects) {
					addDependenciesFromObject(dependencies, object, valueType);
				}
			}
		}
	}

	/**
	 * Only default values are inspected, so an input without a default adds nothing. Usages are
	 * built with the two-argument constructor, which gives no value usage type.
	 */
	public static void findDependenciesFromContextInput(@NotNull Map<String, ContextInput> inputs, @NotNull Collection<ModuleItemUsage> dependencies) {
		for (final ContextInput input : inputs.values()) {
			final Object defaultValue = input.getDefaultValue();
			if (defaultValue != null) {
				final Set<Definition> definitions = getDefinitionsFromValue(defaultValue);
				for (final Definition definition : definitions) {
					final DefinitionUsage<? extends Definition> dependencyInfo = new DefinitionUsageImpl(definition, DefinitionUsage.EntityUsageType.contextinput);
					dependencies.add(dependencyInfo);
				}
			}
		}
	}

	/**
	 * Every value in the map is scanned, including nulls, which resolve to no definitions. A List
	 * value is checked one level deep, element by element.
	 */
	public static void findDependenciesFromContext(@NotNull Map<String, Object> context, @NotNull Collection<ModuleItemUsage> dependencies, @NotNull DefinitionUsage.EntityUsageType entityUsageType, @NotNull DefinitionUsage.ValueUsageType valueType) {
		for (final Object o : context.values()) {
			final Set<Definition> definitions = getDefinitionsFromValue(o);
			for (final Definition definition : definitions) {
				final DefinitionUsage<? extends Definition> dependencyInfo = new DefinitionUsageImpl(definition, entityUsageType, valueType);
				dependencies.add(dependencyInfo);
			}
		}
	}

	/**
	 * A null flow is a no-op. Actions with a null reaction are skipped by
	 * findDependenciesFromReaction.
	 */
	public static void findDependenciesFromFlow(@Nullable Flow flow, @NotNull Collection<ModuleItemUsage> dependencies) {
		if (flow == null) {
			return;
		}

		// Each action's reaction is scanned with the flow entity type. An action whose reaction is
		// null adds nothing.
		final Collection<Action> actions = flow.getActions();
		for (final Action action : actions) {
			findDependenciesFromReaction(action.getReaction(), dependencies, DefinitionUsage.EntityUsageType.flow);
		}
	}

	/**
	 * Keys and values are resolved separately, so a definition that appears in both is added
	 * twice, once tagged mapKey and once tagged mapValue.
	 */
	public static void findDependenciesFromMapEntries(@NotNull List<MapEntry> mapEntries, @NotNull Collection<ModuleItemUsage> dependencies, @NotNull DefinitionUsage.EntityUsageType entityUsageType) {
		for (final MapEntry entry : mapEntries) {
			for (final Definition definition : getDefinitionsFromValue(entry.getKey())) {
				dependencies.add(new DefinitionUsageImpl(definition, entityUsageType, DefinitionUsage.ValueUsageType.mapKey));
			}
			for (final Definition definition : getDefinitionsFromValue(entry.getValue())) {
				dependencies.add(new DefinitionUsageImpl(definition, entityUsageType, DefinitionUsage.ValueUsageType.mapValue));
			}
		}
	}

	/**
	 * Each window adds usages from three sources in this order: its context, its configuration,
	 * then its view.
	 */
	public static void findDependenciesFromWindows(@NotNull Collection<Window> windows, @NotNull Collection<ModuleItemUsage> dependencies) {
		for (final Window win : windows) {
			findDependenciesFromContext(win.getContext(), dependencies, DefinitionUsage.EntityUsageType.window, DefinitionUsage.ValueUsageType.windowcontext);
			findDependenciesFromConfigDataObject(win.getConfiguration(), dependencies, DefinitionUsage.EntityUsageType.window, DefinitionUsage.ValueUsageType.windowconfig);
			try {
				final View childView = win.getView();
				// A nested view is inlined with its dependencies, as in
				// findDependenciesFromConfigDataObject; otherwise the view itself is recorded with
				// an unknown value usage type.
				if (win.isViewNested()) {
					dependencies.addAll(childView.getDependencies());
				} else {
					final DefinitionUsage<View> dependencyInfo = new DefinitionUsageImpl(childView, DefinitionUsage.EntityUsageType.window, DefinitionUsage.ValueUsageType.unknown);
					dependencies.add(dependencyInfo);
				}
			} catch (final DefinitionNotFoundException e) {
			}
		}
	}

	/**
	 * Only the renderer id of each mapping counts. Mappings without one, or whose renderer cannot
	 * be found, add nothing.
	 */
	public static void findDependenciesFromPropertyMappings(@NotNull Collection<PropertyMapping> propertyMappings, @NotNull Collection<ModuleItemUsage> dependencies) {
		for (final PropertyMapping mapping : propertyMappings) {
			final String rendererId = mapping.getRendererId();
			try {
				if (rendererId != null) {
					final RendererEntity renderer = ModuleManager.getRenderer(rendererId);
					dependencies.add(new DefinitionUsageImpl(renderer, DefinitionUsage.EntityUsageType.general, DefinitionUsage.ValueUsageType.propertyMapping));
				}
			} catch (final DefinitionNotFoundException e) {
			}
		}
	}

	/**
	 * A null reaction adds nothing. The visitor collects usages into its own set; only the
	 * DefinitionUsage entries are copied out, each passed through DefinitionUsageImpl.getUsageInfo
	 * before it is added.
	 */
	public static void findDependenciesFromReaction(Reaction reaction, Collection<ModuleItemUsage> dependencies, DefinitionUsage.EntityUsageType flowType) {
		if (reaction == null) {
			return;
		}

		final ReactionDependencyFinder reactionDependencyFinder = new ReactionDependencyFinder(flowType);
		try {
			reaction.accept(reactionDependencyFinder);
		} catch (final IOException e) {
			// The exception is logged and not rethrown, so any usages collected before the failure
			// are still copied below.
			LOG.error("unexpected IOException",e); //$NON-NLS-1$
		}
		for (final ModuleItemUsage usageInfo : reactionDependencyFinder.getDependencies()) {
			if (usageInfo instanceof DefinitionUsage) {
				dependencies.add(DefinitionUsageImpl.getUsageInfo((DefinitionUsage)usageInfo));
			}
		}
	}

	/**
	 * Callers reach this only for properties that isSet confirmed; the asserts check that and the
	 * single-valued assumption only when assertions are enabled. Returns null when the renderer id
	 * is not registered.
	 */
	private static RendererEntity getRenderer(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		assert !configProperty.isMany():
			"invalid assumption that there are no isMany properties of type ErrorRenderer nor NullRenderer";		  //$NON-NLS-1$
		final DataRenderer renderer = (DataRenderer)configDataObject.get(configProperty);
		assert renderer != null : "property '" + configProperty.getName() + "' isn't actually set"; //$NON-NLS-1$ //$NON-NLS-2$
		final String rendererId = renderer.getId();
		try {
			return ModuleManager.getRenderer(rendererId);
		} catch (final DefinitionNotFoundException e) {
			return null;
		}
	}

	/**
	 * A many-valued property is the union of the results for each list item, and the set removes
	 * duplicates. For example, a list holding two references to the same icon gives one
	 * definition.
	 */
	private static Set<Definition> getDefinitionsForProperty(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		if (configProperty.isMany()) {
			final Set<Definition> definitions = new HashSet<Definition>();
			for (final Object obj : configDataObject.getList(configProperty.getName())) {
				definitions.addAll(getDefinitionsFromValue(obj));
			}
			return definitions;
		} else {
			final Object propertyValue = configDataObject.get(configProperty);
			return getDefinitionsFromValue(propertyValue);
		}
	}

	/**
	 * Returns the visitor's definition set, not its usage collection. The caller then builds new
	 * usages from these definitions with its own tags.
	 */
	private static Set<Definition> getDefinitionsFromReaction(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		final Reaction reaction = (Reaction)configDataObject.get(configProperty);
		assert reaction != null : "property '" + configProperty.getName() + "' isn't actually set";					  //$NON-NLS-1$ //$NON-NLS-2$
		final ReactionDependencyFinder reactionDependencyFinder = new ReactionDependencyFinder(DefinitionUsage.EntityUsageType.config);
		try {
			reaction.accept(reactionDependencyFinder);
		} catch (final IOException e) {
			LOG.error("unexpected IOException",e);		//$NON-NLS-1$
		}
		return reactionDependencyFinder.getDefinitions();
	}

	/**
	 * Builds usages into a temporary set, with fixed config and unknown tags, then unwraps each
	 * one to its definition or module item. findDependenciesFromConfigDataObject wraps these
	 * objects again with the real value usage type. List items that are not config objects are
	 * ignored.
	 */
	private static List<Object> getObjectsFromConfigDataObject(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		final List<Object> objects = new ArrayList<Object>();
		final Collection<ModuleItemUsage> dependencies = new HashSet<ModuleItemUsage>();
		if (configProperty.isMany()) {
			final List<?> items = configDataObject.getList(configProperty.getName());
			for (final Object item : items) {
				if (item instanceof ConfigDataObject) {
					findDependenciesFromConfigDataObject((ConfigDataObject) item, dependencies, DefinitionUsage.EntityUsageType.config, DefinitionUsage.ValueUsageType.unknown);
				}
			}
		} else {
			final Object o = configDataObject.get(configProperty);
			if (o instanceof ConfigDataObject) {
				findDependenciesFromConfigDataObject((ConfigDataObject) o, dependencies, DefinitionUsage.EntityUsageType.config, DefinitionUsage.ValueUsageType.unknown);
			}
		}
		for (final ModuleItemUsage dependencyInfo : dependencies) {
			if (dependencyInfo instanceof DefinitionUsage) {
				objects.add(((DefinitionUsage) dependencyInfo).getDefinition());
			} else {
				objects.add(dependencyInfo.getModuleItem());
			}
		}
		return objects;
	}

	/**
	 * Whether a value should be treated as a list comes from the property's TriState;
	 * addObjectsFromStaticValue uses this to decide how to read each value.
	 */
	private static List<Object> getObjectsFromProperty(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		final List<Object> objects = new ArrayList<Object>();
		final TriState isList = configProperty.getList();
		final ConfigType type = configProperty.getValueType();
		if (configProperty.isMany()) {
			final List<?> items = configDataObject.getList(configProperty.getName());
			for (final Object item : items) {
				addObjectsFromSingleValue(item, objects, type, isList);
			}
		} else {
			final Object value = configDataObject.get(configProperty);
			addObjectsFromSingleValue(value, objects, type, isList);
		}
		return objects;
	}

	private static void addObjectsFromSingleValue(Object value, List<Object> objects, ConfigType type, TriState isList) {
		// Null values, such as unset list entries, add nothing.
		if (value == null) {
			return;
		}
		if (value instanceof RuntimeValue) {
			final RuntimeValue rv = (RuntimeValue)value;
			final RVDependencyFinder rvDependencyFinder = new RVDependencyFinder();
			rv.accept(rvDependencyFinder);
			objects.addAll(rvDependencyFinder.getDefinitions());
		} else {
			addObjectsFromStaticValue(value, type, isList, objects);
		}
	}

	/**
	 * How values are read: with FALSE, the value is treated as one item even when it is a List.
	 * With INDETERMINATE, a non-List is one item and a List is read element by element. With TRUE,
	 * a List is read element by element and a non-List is ignored.
	 */
	private static void addObjectsFromStaticValue(Object value, ConfigType type, TriState isList, List<Object> objects) {
		if (isList == TriState.FALSE || (isList == TriState.INDETERMINATE && !(value instanceof List))) {
			addReferenceOrDefinition(value, type, objects);
			return;
		}
		if (!(value instanceof List)) {
			return;
		}
		@SuppressWarnings("rawtypes")
		final List valuesList = (List)value;
		for (final Object obj : valuesList) {
			addReferenceOrDefinition(obj, type, objects);
		}
	}

	private static void addReferenceOrDefinition(Object obj, ConfigType type, List<Object> objects) {
		// An image reference adds its path once for each module that claims the resource, so a
		// path found in two modules is added twice. Other types resolve through EntityReference.
		if (ConfigDataUtils.WCF_IMAGE_REFERENCE_TYPE.equals(type)) {
			if (obj instanceof ImageReference) {
				final String filePath = ((ImageReference)obj).getImageString();
				for (final Module module : ModuleManager.getModules()) {
					if (CustomURLHandler.isResourceInModule(filePath, module.getFullyQualifiedId())) {
						objects.add(filePath);
					}
				}
			}
		} else {
			final Definition def = getDefinitionFromStaticValue(obj);
			if (def != null) {
				objects.add(def);
			}
		}
	}

	/**
	 * Three cases: a runtime value is walked by the visitor, a List is resolved element by element
	 * without recursion, and anything else is resolved as a single static value. Values that
	 * resolve to nothing give an empty set.
	 */
	private static Set<Definition> getDefinitionsFromValue(Object value) {
		final Set<Definition> definitions = new HashSet<Definition>();
		if (value instanceof RuntimeValue) {
			final RuntimeValue rv = (RuntimeValue)value;
			final RVDependencyFinder rvDependencyFinder = new RVDependencyFinder();
			rv.accept(rvDependencyFinder);
			definitions.addAll(rvDependencyFinder.getDefinitions());
		} else if (value instanceof List) {
			final List<Object> valueList = (List<Object>)value;
			for (final Object obj : valueList) {
				final Definition def = getDefinitionFromStaticValue(obj);
				if (def != null) {
					definitions.add(def);
				}
			}
		} else {
			final Definition def = getDefinitionFromStaticValue(value);
			if (def != null) {
				definitions.add(def);
			}
		}
		return definitions;
	}

	/**
	 * Only an EntityReference yields a definition. A reference whose target cannot be found, and
	 * any other value, give null.
	 */
	private static Definition getDefinitionFromStaticValue(Object value) {
		if (value instanceof EntityReference) {
			try {
				return ((EntityReference)value).getEntity();
			} catch (final DefinitionNotFoundException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Definitions become config usages, and anything else, such as an image path, becomes a file
	 * usage keyed by its string form.
	 */
	private static void addDependenciesFromObject(Collection<ModuleItemUsage> dependencies, Object obj, DefinitionUsage.ValueUsageType valueType) {
		if (obj == null) {
			return;
		}
		if (obj instanceof Definition) {
		    dependencies.add(new DefinitionUsageImpl<Definition>((Definition)obj,DefinitionUsage.EntityUsageType.config, valueType));
		} else {
			dependencies.add(new ModuleItemUsageImpl(obj.toString(), ModuleItemType.file));
		}
	}

	/**
	 * Collects renderer, icon, query and function definitions from a runtime value tree. The null
	 * and parameter visitors return this instance, so nested values add to the same set.
	 */
	private static class RVDependencyFinder extends AbstractRuntimeValueVisitor {
		private final Collection<Definition> definitions = new HashSet<Definition>();

		public Collection<Definition> getDefinitions() {
			return definitions;
		}

		@Override
		protected void visitRuntimeValue(RuntimeValue rv) {
			final String rendererId = rv.getRendererId();
			if (rendererId == null) {
				return;
			}
			try {
				final Definition renderer = ModuleManager.getRenderer(rendererId);
				definitions.add(renderer);
			} catch (final DefinitionNotFoundException e) {
			}
		}

		@Override
		public void visit(IconRuntimeValue iconRV) {
			final String iconId = iconRV.getIconId();
			// Returning here also skips super.visit, so the nested values of an icon value without
			// an id are not visited.
			if (iconId == null) {
				return;
			}
			try {
				definitions.add(ModuleManager.getIcon(iconId));
			} catch (final DefinitionNotFoundException e) {
			}
			super.visit(iconRV);
		}

		@Override
		public void visit(QuerySelectionRuntimeValue querySelectionRV) {
			final String queryId = querySelectionRV.getQuery();
			if (queryId == null) {
				return;
			}
			// Queries whose id starts with the customQuery: prefix are not looked up in
			// ModuleManager, but their nested values are still visited below.
			if (!queryId.startsWith("customQuery:")) //$NON-NLS-1$
			{
				try {
					definitions.add(ModuleManager.getQuery(queryId));
				} catch (final DefinitionNotFoundException e) {
				}
			}
			super.visit(querySelectionRV);
		}

		@Override
		public void visit(FunctionRuntimeValue functionRV) {
			final String functionId = functionRV.getFunctionId();
			if (functionId == null) {
				return;
			}
			try {
				definitions.add(ModuleManager.getFunction(functionId));
			} catch (final DefinitionNotFoundException e) {
			}
			super.visit(functionRV);
		}

		@Override
		protected AbstractRuntimeValueVisitor getOnNullVisitor() {
			return this;
		}

		@Override
		protected AbstractRuntimeValueVisitor getParameterVisitor(int paramNum) {
			return this;
		}
	}

	/**
	 * Collects usages tagged with one entity type into dependencies. addDefinitions copies the
	 * definition of every DefinitionUsage entry into definitions, which getDefinitionsFromReaction
	 * returns.
	 */
	private static class ReactionDependencyFinder implements ReactionVisitor
	{
		private final DefinitionUsage.EntityUsageType entityType;
		private final Set<Definition> definitions = new HashSet<Definition>();
		private final Collection<ModuleItemUsage> dependencies = new HashSet<ModuleItemUsage>();

		public ReactionDependencyFinder(@NotNull DefinitionUsage.EntityUsageType entityType) {
			this.entityType = entityType;
		}

		public Set<Definition> getDefinitions()
		{
			return definitions;
		}

		public Collection<ModuleItemUsage> getDependencies()
		{
			return dependencies;
		}

		public void visit(ChooseValueReaction reaction) throws IOException
		{
			visitChooseReaction(reaction);

		}

		public void visit(ChooseTypeReaction reaction) throws IOException
		{
			visitChooseReaction(reaction);

		}

		public void visit(CreateViewReaction reaction)
		{
			addDefinitions(reaction);
		}

		public void visit(DwellReaction reaction) throws IOException
		{
			visitShowViewReaction(reaction);
		}

		public void visit(@NotNull ActivityManagerReaction reaction) throws IOException {
			addDefinitions(reaction);
		}

		/**
		 * Scans the choice's context, then its default reaction, then each case reaction
		 * recursively with this same visitor.
		 */
		private void visitChooseReaction(ChooseReaction reaction) throws IOException
		{
			DependencyUtils.findDependenciesFromContext(reaction.getContext(), dependencies, entityType, DefinitionUsage.ValueUsageType.reactioncontext);
			final Reaction defaultReaction = reaction.getDefaultReaction();
			if (defaultReaction != null)
			{
				defaultReaction.accept(this);
			}
			for (final Reaction value : reaction.getCases().values())
			{
				value.accept(this);
			}

		}

		/**
		 * The task is looked up by the reaction's id; a task that cannot be found adds no usage.
		 */
		public void visit(InvokeTaskReaction reaction) throws IOException
		{
			addDefinitions(reaction);
			final String taskId = reaction.getId();
			try
			{
				final Task task = ModuleManager.getTask(taskId);
				dependencies.add(new DefinitionUsageImpl(task, entityType));
			}
			catch (final DefinitionNotFoundException e)
			{
			}
		}

		public void visit(ExternalUrlReaction reaction) throws IOException
		{
			addDefinitions(reaction);
		}


		public void visit(SelectTaggedViewReaction reaction) throws IOException
		{
			addDefinitions(reaction);
			// A fallback reaction, if present, is visited with this same visitor.
			final Reaction fallback = reaction.getFallback();
			if (fallback != null)
			{
				fallback.accept(this);
			}
		}

		public void visit(SelectTypeFlowReaction reaction) throws IOException
		{
			addDefinitions(reaction);
			final Reaction defaultReaction = reaction.getDefaultReaction();
			if (defaultReaction != null)
			{
				defaultReaction.accept(this);
			}
		}


		/**
		 * Adds the target view, the optional restart view, and the dependencies of the optional
		 * onMissingInputs reaction.
		 */
		public void visit(NextPageReaction reaction) throws IOException
		{
			visitShowViewReaction(reaction);

			final String restartId = reaction.getRestartId();
			if (restartId != null) {
				addViewDependency(restartId);
			}
			final Reaction onMissingInputs = reaction.getOnMissingInputs();
			if (onMissingInputs != null)
			{
				onMissingInputs.accept(this);
			}
		}

		public void visit(NewWindowReaction reaction) throws IOException
		{
			visitShowViewReaction(reaction);

		}

		public void visit(NOPReaction reaction) throws IOException
		{
			addDefinitions(reaction);
		}


		public void visit(PopupReaction reaction) throws IOException
		{
			visitShowViewReaction(reaction);
		}


		public void visit(PreviousReaction reaction)
		{
			addDefinitions(reaction);
		}

		/**
		 * Only the child reactions are visited, in order; the sequence's own context is not
		 * scanned.
		 */
		public void visit(SequenceReaction reaction) throws IOException
		{
			for (final Reaction r : reaction.getReactions())
			{
				r.accept(this);
			}
		}

		public void visit(ShowHelpReaction reaction) throws IOException
		{
			addDefinitions(reaction);
		}


		public void visit(UpdateReaction reaction) throws IOException
		{
			addDefinitions(reaction);
		}


		/**
		 * The view usage is added before addDefinitions runs, so that call also copies the view
		 * into the definition set. The onViewNotFound reaction is then visited recursively.
		 */
		private void visitShowViewReaction(ShowViewReaction reaction) throws IOException
		{
			addViewDependency(reaction.getViewId());
			addDefinitions(reaction);
			final Reaction onViewNotFound = reaction.getOnViewNotFound();
			if (onViewNotFound != null)
			{
				onViewNotFound.accept(this);
			}
		}

		/**
		 * A view id that cannot be resolved adds nothing.
		 */
		private void addViewDependency(String viewId)
		{
			try
			{
				final View view = ModuleManager.getView(viewId);
				dependencies.add(new DefinitionUsageImpl(view, entityType));
			}
			catch (final DefinitionNotFoundException e)
			{
			}
		}


		/**
		 * After scanning this reaction's context, it copies every DefinitionUsage collected so
		 * far, not only the ones from this reaction, into the definition set.
		 */
		private void addDefinitions(Reaction reaction)
		{
			DependencyUtils.findDependenciesFromContext(reaction.getContext(), dependencies, entityType, DefinitionUsage.ValueUsageType.reactioncontext);
			for (final ModuleItemUsage dependencyInfo : dependencies) {
				if (dependencyInfo instanceof DefinitionUsage) {
					@SuppressWarnings("unchecked")
					final DefinitionUsage<Definition> tmp = (DefinitionUsage<Definition>)dependencyInfo;
					definitions.add(tmp.getDefinition());
				}
			}
		}

	}

	/**
	 * Read-only data object that exposes a wrapped usage through four property names: uniqueId,
	 * name, usageType and definition.
	 */
	private static class UsageDataObject extends BaseDataObject {
		private final String id;
		private final Usage moduleItemUsage;

		private UsageDataObject(@NotNull Type type, @NotNull Usage moduleItemUsage) {
			super(type);
			this.moduleItemUsage = moduleItemUsage;
			id = UUID.randomUUID().toString();
		}

		/**
		 * Locale and time range are ignored. A property name other than the four handled here
		 * throws IllegalArgumentException.
		 */
		protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
			final String name = property.getName();
			if ("uniqueId".equals(name)) {
				return getUniqueId();
			}
			if ("name".equals(name)) {
				return moduleItemUsage.getName();
			}
			if ("usageType".equals(name)) {
				return moduleItemUsage.getUsageTypeName();
			}
			// Only data objects created with DEFINITION_USAGE_TYPE wrap a DefinitionUsage, which
			// is what this cast relies on.
			if ("definition".equals(name)) {
				return ((DefinitionUsage)moduleItemUsage).getDefinition();
			}
			throw new IllegalArgumentException("unknown property: " + name);
		}

		@Override
		@NotNull
		public String getUniqueId() {
			return id;
		}
	}
}
