/*
 * Merges an original and a modified version of one module into a new module, and as a command-line
 * tool merges every module found in two archives into one output archive. For each entity kind,
 * analyzeEntities sorts entities into original ones to keep, copy ones to keep, and copy ones that
 * need a new id. process adds the kept entities, copies the rest into the result under new ids
 * recorded in per-kind maps, and then rewrites references in copy-side entities and mappings
 * through two visitors. Each instance serves a single merge, because process fills its lists and
 * maps in a fixed order. The static initializer sets up the service registry when no context
 * exists, before FACTORY and SERIALIZER are read.
 */
package com.raldaro.wcf.core.module.util;

import com.raldaro.forge.ui.core.lifecycle.LifeCycleManager;
import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.data.factory.impl.WritableDataObjectFactoryImpl;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DerivedQueryEntity;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.FunctionWithMap;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleFactory;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.UnitMapping;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ModuleFactoryImpl;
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
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.renderer.DataRendererReference;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataPointFactoryImpl;
import com.raldaro.wcf.core.module.types.ModuleNamespace;
import com.raldaro.wcf.core.renderers.RendererFactoryImpl;
import com.raldaro.wcf.core.scanners.JarManager;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.proto3.PrototypeContextListener;
import com.raldaro.wcf.prototype.ExtensionContextImpl;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.services.PrototypeUtils;
import com.raldaro.wcf.services.Registry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IXMLWriter;
import org.jibx.runtime.JiBXException;

/**
 * Instances are created only by mergeModules. Every field below is filled during one call to
 * process and read later in that same call.
 */
public class MergeTool {

	private static final Log LOG = LogFactory.getLog(MergeTool.class);

	/**
	 * Evaluates to "system", i.e. "system:" with the colon dropped. Its length 6 is where
	 * findModules expects the first slash in an entry name such as "system/foo/wcf.xml".
	 * writeBaseProperties matches it against fully qualified ids such as "system:foo".
	 */
	private static final String SYSTEM_PREFIX = "system:".substring(0, "system:".length() - 1);

	/**
	 * Evaluates to "user". Its length 4 marks the expected slash in entries such as
	 * "user/bar/wcf.xml".
	 */
	private static final String USER_PREFIX = "user:".substring(0, "user:".length() - 1);

	static {
		// Run from the command line, no web start has set the extension context. The steps of the
		// web start that a merge reads run here: the WCF home that com.raldaro.wcf.home names, the
		// forge and wcf services, the module factory, the forge and module namespaces and the cartridges.
		try {
			// The call is only a probe: an IllegalStateException is taken to mean no context has
			// been set, and only then does the setup below run.
			Registry.getContext();
		} catch (IllegalStateException e) {
			PersistenceManager.loadHome(null);
			ExtensionContextImpl context = new ExtensionContextImpl();
			PrototypeUtils.loadExtensions(context);
			PrototypeContextListener.loadExtensions(context);
			context.register(new ModuleFactoryImpl());
			context.register(new DataPointFactoryImpl());
			context.register(new RendererFactoryImpl());
			// The registry context is set here, after the module, data point and renderer
			// factories are registered; the writable data object factory is registered after this
			// point.
			Registry.setContext(context);
			context.register(new WritableDataObjectFactoryImpl());
			PersistenceManager.setExtensionContext(context);
			com.raldaro.forge.ui.core.services.Registry.setContext(context);
			// The data layer is bootstrapped only after both the wcf and forge registries point at
			// the new context.
			LifeCycleManager.bootstrapDataLayer();
			ModuleNamespace.loadNamespaces();
			PersistenceManager.loadCartridges();
		}
	}

	/**
	 * Java runs static initializers in textual order, so this lookup runs after the static block
	 * above. Moving this field above that block would look up ModuleFactory before any context
	 * exists on a command-line run.
	 */
	private static final ModuleFactory FACTORY = Registry.getInstance(ModuleFactory.class);

	/**
	 * One serializer is shared: it loads every module in mergeModules and builds the single
	 * marshalling context used by writeResult.
	 */
	private static final JiBXSerializer SERIALIZER = FACTORY.getSerializer();

	/**
	 * The per-module strings file name. findModules uses it to read entries and
	 * writeBaseProperties uses it to write them.
	 */
	private static final String WCF_RESOURCE_FILE_NAME = "strings.properties";

	/**
	 * Each call builds a fresh instance, because the classification lists and renumber maps belong
	 * to one merge. Entities taken from modifiedCopy are added to the result and have their
	 * references rewritten in place, so modifiedCopy is changed by the merge. componentContext may
	 * be null, in which case copies use the default locale.
	 */
	public static Module mergeModules(Module original, Properties originalProperties, Module modifiedCopy, Properties modifiedProperties,
			ComponentContext componentContext) {
		// process runs the whole merge and returns a module with the original's fully qualified
		// id.
		return new MergeTool(original, originalProperties, modifiedCopy, modifiedProperties, componentContext).process();
	}

	// ========================================================================

	private final Module original;
	/**
	 * Becomes the base resource bundle of the result; strings changed in the copy are added on top
	 * of it by RVEntityRenumberer.
	 */
	private final Properties originalProperties;

	private final Module modifiedCopy;
	/**
	 * Read only by RVEntityRenumberer when it compares i18n strings of the copy against the
	 * original.
	 */
	private final Properties modifiedProperties;

	/**
	 * Only its locale is used, through getLocale.
	 */
	private final ComponentContext componentContext;

	// ------------------------------------------------------------------------

	private final List<Icon> iconsFromOriginalAsIs = new ArrayList<Icon>();
	/**
	 * Each entity kind has four members. There is a list of originals kept as-is, a list of copy
	 * entities kept as-is and a list of copy entities to renumber. The fourth member is a map from
	 * old reference to new fully qualified id. The renumber list later holds the new copies in the
	 * result, not the copy's own objects.
	 */
	private final List<Icon> iconsFromCopyAsIs = new ArrayList<Icon>();
	private final List<Icon> iconsFromCopyToRenumber = new ArrayList<Icon>();
	/**
	 * Keys are the result module's fully qualified id, a dot and the entity's id in the copy;
	 * values are the renumbered copy's fully qualified id. Only a stored reference written in
	 * exactly that key form is rewritten by the lookups below.
	 */
	private Map<String, String> iconsRenumbered = new HashMap<String, String>();

	/**
	 * Same four-part layout as the icons above; this holds for every kind down to views.
	 */
	private final List<QueryEntity> queriesFromOriginalAsIs = new ArrayList<QueryEntity>();
	private final List<QueryEntity> queriesFromCopyAsIs = new ArrayList<QueryEntity>();
	private final List<QueryEntity> queriesFromCopyToRenumber = new ArrayList<QueryEntity>();
	private Map<String, String> queriesRenumbered = new HashMap<String, String>();

	private final List<Function> functionsFromOriginalAsIs = new ArrayList<Function>();
	private final List<Function> functionsFromCopyAsIs = new ArrayList<Function>();
	private final List<Function> functionsFromCopyToRenumber = new ArrayList<Function>();
	private Map<String, String> functionsRenumbered = new HashMap<String, String>();

	private final List<RendererEntity> renderersFromOriginalAsIs = new ArrayList<RendererEntity>();
	private final List<RendererEntity> renderersFromCopyAsIs = new ArrayList<RendererEntity>();
	private final List<RendererEntity> renderersFromCopyToRenumber = new ArrayList<RendererEntity>();
	private Map<String, String> renderersRenumbered = new HashMap<String, String>();

	private final List<Task> tasksFromOriginalAsIs = new ArrayList<Task>();
	private final List<Task> tasksFromCopyAsIs = new ArrayList<Task>();
	private final List<Task> tasksFromCopyToRenumber = new ArrayList<Task>();
	private Map<String, String> tasksRenumbered = new HashMap<String, String>();

	private final List<Association> associationsFromOriginalAsIs = new ArrayList<Association>();
	private final List<Association> associationsFromCopyAsIs = new ArrayList<Association>();
	private final List<Association> associationsFromCopyToRenumber = new ArrayList<Association>();
	private Map<String, String> associationsRenumbered = new HashMap<String, String>();

	/**
	 * viewsRenumbered is also consulted for window view ids, forward references, view references
	 * in configurations and view ids in reactions.
	 */
	private final List<View> viewsFromOriginalAsIs = new ArrayList<View>();
	private final List<View> viewsFromCopyAsIs = new ArrayList<View>();
	private final List<View> viewsFromCopyToRenumber = new ArrayList<View>();
	private Map<String, String> viewsRenumbered = new HashMap<String, String>();

	// ------------------------------------------------------------------------

	private final RVEntityRenumberer rvEntityRenumberer;
	/**
	 * A single visitor instance is reused for every flow and reaction. It reads the renumber maps,
	 * so it must only run after processEntitiesToRenumber has filled them.
	 */
	private final ReactionEntityRenumberer reactionEntityRenumberer;

	// ========================================================================

	private MergeTool(Module original, Properties originalProperties, Module modifiedCopy, Properties modifiedProperties,
			ComponentContext componentContext) {
		// Only the two modules are checked. Either properties object and the context may be null
		// at this point.
		if (original == null || modifiedCopy == null) {
			throw new IllegalArgumentException("the input modules may not be null");
		}
		this.original = original;
		this.originalProperties = originalProperties;
		this.modifiedCopy = modifiedCopy;
		this.modifiedProperties = modifiedProperties;
		this.componentContext = componentContext;
		// Both visitors are inner classes that read this instance's maps, so each merge needs its
		// own pair.
		this.rvEntityRenumberer = new RVEntityRenumberer();
		this.reactionEntityRenumberer = new ReactionEntityRenumberer();
	}

	private Module process() {
		// Classification must come first, because every later step reads the lists it fills.
		checkEntities();
		// The result takes the original's id, so it can stand in for the original module.
		Module result = FACTORY.createModule(original.getFullyQualifiedId());
		// Base strings come from the original; strings that changed in the copy are added later,
		// while references are rewritten.
		result.setBaseResourceBundleProperties(originalProperties);
		// Display name and context help are taken from the copy without any timestamp check.
		result.setDisplayName(modifiedCopy.getDisplayName());
		result.setContextHelp(modifiedCopy.getContextHelp());
		// Kept entities are added, and their ids reported through updateLastEntityId, before any
		// copy is created in the result by the next step.
		addEntitiesAsIs(result);
		processEntitiesToRenumber(result);
		// Mappings come last, because rewriting their references needs the renderer, icon, task
		// and view maps filled by the previous step.
		mergeMappings(result);
		return result;
	}

	/**
	 * Each kind is compared separately, so ids are matched only against entities of the same kind.
	 */
	private void checkEntities() {
		analyzeEntities(original.getIcons(), modifiedCopy.getIcons(), iconsFromOriginalAsIs, iconsFromCopyAsIs, iconsFromCopyToRenumber);
		analyzeEntities(original.getQueries(), modifiedCopy.getQueries(), queriesFromOriginalAsIs, queriesFromCopyAsIs, queriesFromCopyToRenumber);
		analyzeEntities(original.getFunctions(), modifiedCopy.getFunctions(), functionsFromOriginalAsIs, functionsFromCopyAsIs,
				functionsFromCopyToRenumber);
		analyzeEntities(original.getRenderers(), modifiedCopy.getRenderers(), renderersFromOriginalAsIs, renderersFromCopyAsIs,
				renderersFromCopyToRenumber);
		analyzeEntities(original.getTasks(), modifiedCopy.getTasks(), tasksFromOriginalAsIs, tasksFromCopyAsIs, tasksFromCopyToRenumber);
		analyzeEntities(original.getAssociations(), modifiedCopy.getAssociations(), associationsFromOriginalAsIs, associationsFromCopyAsIs,
				associationsFromCopyToRenumber);
		analyzeEntities(original.getViews(), modifiedCopy.getViews(), viewsFromOriginalAsIs, viewsFromCopyAsIs, viewsFromCopyToRenumber);
	}

	/**
	 * Matches entities by id and decides which side's entity is kept. Example: the original holds
	 * ids 1, 2 and 3, and the copy holds 1 (same uuid, newer timestamp), 3 (different uuid) and 4.
	 * Copy 1 is kept as-is, originals 2 and 3 are kept as-is, and copies 3 and 4 are renumbered.
	 */
	private static <E extends Entity> void analyzeEntities(List<E> entitiesFromOrig, List<E> entitiesFromCopy, List<E> entitiesFromOriginalAsIs,
			List<E> entitiesFromCopyAsIs, List<E> entitiesFromCopyToRenumber) {
		// A LinkedHashMap keeps the copy's order, so entities to renumber get new ids in copy
		// order. If the copy holds the same id twice, the later entity replaces the earlier one,
		// which is then dropped.
		Map<String, E> entitiesFromCopyMap = new LinkedHashMap<String, E>(entitiesFromCopy.size());
		for (E entity : entitiesFromCopy) {
			entitiesFromCopyMap.put(entity.getId(), entity);
		}
		// copy entities left in the map after this loop are new and get renumbered
		for (E entity : entitiesFromOrig) {
			E entityFromCopy = entitiesFromCopyMap.get(entity.getId());
			if (entityFromCopy == null) {
				entitiesFromOriginalAsIs.add(entity);
			} else if (entity.getUuid().equals(entityFromCopy.getUuid())) {
				entitiesFromCopyMap.remove(entityFromCopy.getId());
				// The copy must be strictly newer; on equal timestamps the original is kept.
				if (entityFromCopy.getTimestamp() > entity.getTimestamp()) {
					entitiesFromCopyAsIs.add(entityFromCopy);
				} else {
					entitiesFromOriginalAsIs.add(entity);
				}
			} else {
				// Same id but different uuid means two unrelated entities collided. The original
				// keeps the id, and the copy's entity stays in the map so it gets a new id.
				entitiesFromOriginalAsIs.add(entity);
			}
		}
		// What is left in the map is copy entities that are new or that collided on their id.
		entitiesFromCopyToRenumber.addAll(entitiesFromCopyMap.values());
	}

	/**
	 * Only mappings taken from the copy get their references rewritten, since renumbered ids come
	 * from copy entities.
	 */
	private void mergeMappings(Module result) {
		List<TypeMapping> tmFromCopyInResult = mergeMappings(result, original.getTypeMappings(), modifiedCopy.getTypeMappings());
		updateTypeMappingReferences(tmFromCopyInResult);
		List<UnitMapping> umFromCopyInResult = mergeMappings(result, original.getUnitMappings(), modifiedCopy.getUnitMappings());
		updateUnitMappingReferences(umFromCopyInResult);
	}

	/**
	 * Merges by fully qualified id and returns the copy-side mappings placed in the result.
	 * Example: original timestamp 5 against copy timestamp 5 puts the copy in the result and the
	 * returned list; original 6 against copy 5 keeps the original. Mappings found only in the copy
	 * are also added and returned.
	 */
	private static <D extends Definition> List<D> mergeMappings(Module result, List<D> mappingsFromOriginal, List<D> mappingsFromCopy) {
		List<D> mappingsFromCopyInResult = new ArrayList<D>(mappingsFromCopy.size());
		Map<String, D> mappingsFromCopyMap = new HashMap<String, D>(mappingsFromCopy.size());
		for (D definition : mappingsFromCopy) {
			mappingsFromCopyMap.put(definition.getFullyQualifiedId(), definition);
		}
		for (D mapping : mappingsFromOriginal) {
			String fqId = mapping.getFullyQualifiedId();
			D mappingFromCopy = mappingsFromCopyMap.get(fqId);
			if (mappingFromCopy == null) {
				result.addDefinition(mapping);
			} else {
				// Unlike entities, a tie here goes to the copy, because the original wins only
				// when strictly newer.
				if (mapping.getTimestamp() > mappingFromCopy.getTimestamp()) {
					result.addDefinition(mapping);
				} else {
					result.addDefinition(mappingFromCopy);
					mappingsFromCopyInResult.add(mappingFromCopy);
				}
				// Removing the matched id leaves only copy-only mappings for the loop below.
				mappingsFromCopyMap.remove(fqId);
			}
		}
		for (D mapping : mappingsFromCopyMap.values()) {
			result.addDefinition(mapping);
			mappingsFromCopyInResult.add(mapping);
		}
		return mappingsFromCopyInResult;
	}

	/**
	 * Originals are added before copy entities for each kind.
	 */
	private void addEntitiesAsIs(Module result) {
		addEntitiesAsIs(result, iconsFromOriginalAsIs, iconsFromCopyAsIs);
		addEntitiesAsIs(result, queriesFromOriginalAsIs, queriesFromCopyAsIs);
		addEntitiesAsIs(result, functionsFromOriginalAsIs, functionsFromCopyAsIs);
		addEntitiesAsIs(result, renderersFromOriginalAsIs, renderersFromCopyAsIs);
		addEntitiesAsIs(result, tasksFromOriginalAsIs, tasksFromCopyAsIs);
		addEntitiesAsIs(result, associationsFromOriginalAsIs, associationsFromCopyAsIs);
		addEntitiesAsIs(result, viewsFromOriginalAsIs, viewsFromCopyAsIs);
	}

	private static <E extends Entity> void addEntitiesAsIs(Module result, List<E> entitiesFromOriginalAsIs, List<E> entitiesFromCopyAsIs) {
		addEntitiesToModule(result, entitiesFromOriginalAsIs, false);
		// Only copy entities get updateKeys; originals go in unchanged.
		addEntitiesToModule(result, entitiesFromCopyAsIs, true);
	}

	private static <E extends Entity> void addEntitiesToModule(Module result, List<E> entities, boolean updateStrings) {
		for (E entity : entities) {
			result.addDefinition(entity);
			if (updateStrings) {
				// updateKeys runs after the entity has been added to the result.
				entity.updateKeys();
			}
			// Every kept id is reported to the result, whether it came from the original or the
			// copy.
			result.updateLastEntityId(entity.getId());
		}
	}

	/**
	 * All kinds are renumbered before any reference is rewritten, because an entity of one kind
	 * can refer to an entity of another kind. Original entities are never scanned. Their
	 * references point at original ids, and a colliding copy id in a map key would otherwise
	 * redirect them to the wrong entity.
	 */
	private void processEntitiesToRenumber(Module result) {
		addAndRenumberEntities(result, iconsFromCopyToRenumber, iconsRenumbered);
		addAndRenumberEntities(result, queriesFromCopyToRenumber, queriesRenumbered);
		addAndRenumberEntities(result, functionsFromCopyToRenumber, functionsRenumbered);
		addAndRenumberEntities(result, renderersFromCopyToRenumber, renderersRenumbered);
		addAndRenumberEntities(result, tasksFromCopyToRenumber, tasksRenumbered);
		addAndRenumberEntities(result, associationsFromCopyToRenumber, associationsRenumbered);
		addAndRenumberEntities(result, viewsFromCopyToRenumber, viewsRenumbered);

		// Must precede the updates: the i18n visitor writes changed strings into this module.
		rvEntityRenumberer.setResultModule(result);
		updateIconReferences();
		updateQueryReferences();
		updateFunctionReferences();
		updateRendererReferences();
		updateTaskReferences();
		updateAssociationReferences();
		updateViewReferences();
	}

	/**
	 * Example: copy entity id "4" in a result module whose fully qualified id is M gives the key
	 * "M.4", and the new copy's fully qualified id is stored as the value. If createCopy fails,
	 * the error is logged and the copy's own object stays in the list with no map entry.
	 * References to that entity then stay unchanged, and it is still scanned for references.
	 */
	private <E extends Entity> void addAndRenumberEntities(Module result, List<E> entitiesFromCopyToRenumber, Map<String, String> entitiesRenumbered) {
		for (int i = 0; i < entitiesFromCopyToRenumber.size(); i++) {
			E entity = entitiesFromCopyToRenumber.get(i);
			try {
				@SuppressWarnings("unchecked")
				E entityCopy = (E) entity.createCopy(result, getLocale());
				// The copy keeps its uuid, which analyzeEntities compares, so the entity's
				// identity survives the new id.
				entityCopy.setUuid(entity.getUuid());
				result.addDefinition(entityCopy);
				// The list element is replaced so that the reference updates below work on the
				// object now in the result, not on the detached copy-side entity.
				entitiesFromCopyToRenumber.set(i, entityCopy);
				// The key uses the old id and the value the new one, so later lookups that pass an
				// old reference in this form can be redirected.
				entitiesRenumbered.put(entityCopy.getModule().getFullyQualifiedId() + '.' + entity.getId(), entityCopy.getFullyQualifiedId());
			} catch (ModuleOperationException e) {
				LOG.error("failed to create copy of " + entity.getItemType().name() + "from modifiedCopy module, " + "id=" + entity.getId()
						+ " name=\"" + entity.getDisplayName() + '"', e);
			}
		}
	}

	private Locale getLocale() {
		// A null context happens on the command-line path, where the system default locale is
		// used.
		return componentContext == null ? Locale.getDefault() : componentContext.getLocale();
	}

	// ========================================================================

	private void updateIconReferences() {
		// Both copy-side lists are scanned: the kept copy entities may refer to entities that were
		// renumbered.
		for (Icon icon : iconsFromCopyAsIs) {
			checkIconForRenumbering(icon);
		}
		for (Icon icon : iconsFromCopyToRenumber) {
			checkIconForRenumbering(icon);
		}
	}

	private void checkIconForRenumbering(Icon iconToCheck) {
		// Icons carry references only in their configuration.
		findEntitiesToRenumberInConfigDataObject(iconToCheck.getConfiguration());
	}

	// ========================================================================

	private void updateQueryReferences() {
		for (QueryEntity queryEntity : queriesFromCopyAsIs) {
			checkQueryForRenumbering(queryEntity);
		}
		for (QueryEntity queryEntity : queriesFromCopyToRenumber) {
			checkQueryForRenumbering(queryEntity);
		}
	}

	private void checkQueryForRenumbering(QueryEntity queryToCheck) {
		// Only derived queries reference another entity here, namely their base query.
		if (queryToCheck instanceof DerivedQueryEntity) {
			DerivedQueryEntity derivedQuery = (DerivedQueryEntity) queryToCheck;
			String baseQueryId = derivedQuery.getBaseQueryId();
			String newId = queriesRenumbered.get(baseQueryId);
			if (newId != null) {
				// The base query id is replaced only when that query was renumbered; otherwise it
				// is left as stored.
				derivedQuery.setBaseQueryId(newId);
			}
		}
	}

	// ========================================================================

	private void updateFunctionReferences() {
		for (Function function : functionsFromCopyAsIs) {
			checkFunctionForRenumbering(function);
		}
		for (Function function : functionsFromCopyToRenumber) {
			checkFunctionForRenumbering(function);
		}
	}

	/**
	 * Only MAP and SCRIPT_MAP functions are scanned; every other function type is left untouched.
	 */
	private void checkFunctionForRenumbering(Function function) {
		final FunctionType functionType = function.getFunctionType();
		switch (functionType) {
			case MAP:
			case SCRIPT_MAP:
				FunctionWithMap mapFunction = (FunctionWithMap) function;
				List<MapEntry> mapEntries = mapFunction.getMapEntries();
				for (MapEntry mapEntry : mapEntries) {
					// Both the key and the value of a map entry may be runtime values or icon
					// references.
					findEntitiesToRenumberInValue(mapEntry.getKey());
					findEntitiesToRenumberInValue(mapEntry.getValue());
				}
				break;
		}
	}

	// ========================================================================

	private void updateRendererReferences() {
		for (RendererEntity rendererEntity : renderersFromCopyAsIs) {
			checkRendererForRenumbering(rendererEntity);
		}
		for (RendererEntity rendererEntity : renderersFromCopyToRenumber) {
			checkRendererForRenumbering(rendererEntity);
		}
	}

	private void checkRendererForRenumbering(RendererEntity rendererEntity) {
		findEntitiesToRenumberInConfigDataObject(rendererEntity.getConfiguration());
	}

	// ========================================================================

	private void updateTaskReferences() {
		for (Task task : tasksFromCopyAsIs) {
			checkTaskForRenumbering(task);
		}
		for (Task task : tasksFromCopyToRenumber) {
			checkTaskForRenumbering(task);
		}
	}

	private void checkTaskForRenumbering(Task taskToCheck) {
		// A task is scanned in its context input defaults, its context, its configuration and the
		// reactions of its flow.
		findEntitiesToRenumberInContextInputs(taskToCheck.getContextInputs());
		findEntitiesToRenumberInContext(taskToCheck.getContext());
		findEntitiesToRenumberInConfigDataObject(taskToCheck.getConfiguration());
		// Despite its name, this call rewrites ids in the flow's reactions through the reaction
		// visitor.
		findEntitiesToCopyInFlow(taskToCheck.getFlow());
	}

	// ========================================================================

	private void updateAssociationReferences() {
		for (Association association : associationsFromCopyAsIs) {
			checkAssociationForRenumbering(association);
		}
		for (Association association : associationsFromCopyToRenumber) {
			checkAssociationForRenumbering(association);
		}
	}

	private void checkAssociationForRenumbering(Association associationToCheck) {
		// Associations are scanned like tasks, except that they have no flow.
		findEntitiesToRenumberInContextInputs(associationToCheck.getContextInputs());
		findEntitiesToRenumberInContext(associationToCheck.getContext());
		findEntitiesToRenumberInConfigDataObject(associationToCheck.getConfiguration());
	}

	// ========================================================================

	private void updateViewReferences() {
		for (View view : viewsFromCopyAsIs) {
			checkViewForRenumbering(view);
		}
		for (View view : viewsFromCopyToRenumber) {
			checkViewForRenumbering(view);
		}
	}

	/**
	 * Views are scanned like tasks. A forward-reference view also has its target view id
	 * rewritten, and a composite view also has each of its windows scanned.
	 */
	private void checkViewForRenumbering(View viewToCheck) {
		findEntitiesToRenumberInContextInputs(viewToCheck.getContextInputs());
		findEntitiesToRenumberInContext(viewToCheck.getContext());
		findEntitiesToRenumberInConfigDataObject(viewToCheck.getConfiguration());
		findEntitiesToCopyInFlow(viewToCheck.getFlow());
		if (viewToCheck instanceof EntityForwardReference) {
			EntityForwardReference fwdRef = (EntityForwardReference) viewToCheck;
			// The forward reference id is replaced only when the target view was renumbered.
			String newId = viewsRenumbered.get(fwdRef.getForwardReferenceId());
			if (newId != null) {
				fwdRef.setForwardReferenceId(newId);
			}
		} else if (viewToCheck instanceof CompositeView) {
			Collection<Window> windows = ((CompositeView) viewToCheck).getWindows();
			for (Window window : windows) {
				findEntitiesToRenumberInContext(window.getContext());
				findEntitiesToRenumberInConfigDataObject(window.getConfiguration());
				// A nested view is scanned recursively as a view. A nested view that cannot be
				// found is logged, and only that window is affected.
				if (window.isViewNested()) {
					try {
						checkViewForRenumbering(window.getView());
					} catch (DefinitionNotFoundException e) {
						LOG.error("nested view not found. ViewId=" + viewToCheck.getFullyQualifiedId() + " windowId=" + window.getId() + " nestedViewId="
								+ window.getViewId());
					}
				} else {
					// A window that is not nested refers to another view by id, so only that id is
					// rewritten.
					String newId = viewsRenumbered.get(window.getViewId());
					if (newId != null) {
						window.setViewId(newId);
					}
				}
			}
		}
	}

	// ========================================================================

	private void updateTypeMappingReferences(List<TypeMapping> typeMappings) {
		// Rewrites each copy-side type mapping. Its flow reactions are visited, its renderer and
		// icon ids are redirected, and so is the renderer id of each property mapping. An
		// IOException stops the remaining flows of that mapping only; the renderer and icon
		// updates below still run.
		for (TypeMapping typeMapping : typeMappings) {
			try {
				for (TypeFlow flow : typeMapping.getFlows()) {
					Reaction reaction = flow.getReaction();
					reaction.accept(reactionEntityRenumberer);
				}
			} catch (IOException e) {
				LOG.error("unexpected IOException", e);
			}
			String newId = renderersRenumbered.get(typeMapping.getRendererId());
			if (newId != null) {
				typeMapping.setRendererId(newId);
			}
			Map<String, PropertyMapping> propertyMappings = typeMapping.getPropertyMappings();
			for (PropertyMapping propertyMapping : propertyMappings.values()) {
				newId = renderersRenumbered.get(propertyMapping.getRendererId());
				if (newId != null) {
					propertyMapping.setRendererId(newId);
				}
			}
			newId = iconsRenumbered.get(typeMapping.getIconId());
			if (newId != null) {
				typeMapping.setIconId(newId);
			}
		}
	}

	/**
	 * Unit mappings refer only to a renderer.
	 */
	private void updateUnitMappingReferences(List<UnitMapping> unitMappings) {
		for (UnitMapping unitMapping : unitMappings) {
			String newId = renderersRenumbered.get(unitMapping.getRendererId());
			if (newId != null) {
				unitMapping.setRendererId(newId);
			}
		}
	}

	// ========================================================================

	private void findEntitiesToRenumberInContextInputs(Map<String, ContextInput> inputs) {
		// Only the default value of each input can hold a reference.
		for (ContextInput input : inputs.values()) {
			final Object defaultValue = input.getDefaultValue();
			findEntitiesToRenumberInValue(defaultValue);
		}
	}

	private void findEntitiesToRenumberInContext(Map<String, ?> context) {
		for (Object o : context.values()) {
			findEntitiesToRenumberInValue(o);
		}
	}

	/**
	 * Only runtime values and icon references are handled; any other value, including null, is
	 * left alone.
	 */
	private void findEntitiesToRenumberInValue(Object value) {
		if (value instanceof RuntimeValue) {
			((RuntimeValue) value).accept(rvEntityRenumberer);
		} else if (value instanceof IconReference) {
			IconReference iconRef = (IconReference) value;
			String newId = iconsRenumbered.get(iconRef.getIconId());
			if (newId != null) {
				iconRef.setIconId(newId);
			}
		}
	}

	/**
	 * Walks each set property of a configuration and picks the handling from the property's value
	 * class. Nested configurations recurse through checkConfigDataObject.
	 */
	private void findEntitiesToRenumberInConfigDataObject(ConfigDataObject configDataObject) {
		if (configDataObject == null) {
			return;
		}
		final ConfigType type = configDataObject.getType();
		final Collection<ConfigProperty> properties = type.getProperties();
		for (ConfigProperty configProperty : properties) {
			// Unset properties are skipped, which is what the null assertions in the branches
			// below rely on.
			if (!configDataObject.isSet(configProperty)) {
				continue;
			}
			final ConfigType propertyType = configProperty.getValueType();
			final Class<?> typeClass = propertyType.getInstanceClass();
			// NullRenderer and ErrorRenderer are tested before DataRenderer, so a property typed
			// as one of them gets a reference of the matching kind.
			if (NullRenderer.class.isAssignableFrom(typeClass)) {
				checkRenderers(configDataObject, configProperty, RendererType.NULL);
			} else if (ErrorRenderer.class.isAssignableFrom(typeClass)) {
				checkRenderers(configDataObject, configProperty, RendererType.ERROR);
			} else if (DataRenderer.class.isAssignableFrom(typeClass)) {
				checkRenderers(configDataObject, configProperty, RendererType.STANDARD);
			} else if (ViewReference.class.isAssignableFrom(typeClass)) {
				final ViewReference viewRef = (ViewReference) configDataObject.get(configProperty);
				assert (viewRef != null) : "property \"" + configProperty.getName() + "\" is set yet has a null value";
				// Only a view reference that is not nested is looked up by id.
				if (!viewRef.isViewNested()) {
					final String newId = viewsRenumbered.get(viewRef.getViewId());
					if (newId != null) {
						viewRef.setViewId(newId);
					}
				}
			} else if (AssociationReference.class.isAssignableFrom(typeClass)) {
				final AssociationReference associationRef = (AssociationReference) configDataObject.get(configProperty);
				assert (associationRef != null) : "property \"" + configProperty.getName() + "\" is set yet has a null value";
				String newId = associationsRenumbered.get(associationRef.getAssociationId());
				if (newId != null) {
					associationRef.setAssociationId(newId);
				}
			} else if (IconReference.class.isAssignableFrom(typeClass)) {
				final IconReference iconRef = (IconReference) configDataObject.get(configProperty);
				assert (iconRef != null) : "property \"" + configProperty.getName() + "\" is set yet has a null value";
				String newId = iconsRenumbered.get(iconRef.getIconId());
				if (newId != null) {
					iconRef.setIconId(newId);
				}
			} else if (Reaction.class.isAssignableFrom(typeClass)) {
				checkReaction(configDataObject, configProperty);
			} else if (ConfigDataObject.class.isAssignableFrom(typeClass) && !(propertyType.isEnum())) {
				checkConfigDataObject(configDataObject, configProperty);
			} else {
				final ConfigProperty.EditMode editMode = configProperty.getEditMode();
				// Static values cannot be runtime values, so they are skipped.
				if (editMode == ConfigProperty.EditMode.staticValue) {
					continue;
				} else if (configProperty.isMany()) {
					if (editMode == ConfigProperty.EditMode.runtimeValue) {
						// In runtimeValue mode every list item is cast to RuntimeValue; in other
						// modes, items that are not runtime values are skipped.
						final List<RuntimeValue> items = (List<RuntimeValue>) (List<?>) configDataObject.getList(configProperty.getName());
						for (RuntimeValue item : items) {
							item.accept(rvEntityRenumberer);
						}
					} else {
						final List<?> items = configDataObject.getList(configProperty.getName());
						for (Object item : items) {
							if (item instanceof RuntimeValue) {
								RuntimeValue rv = (RuntimeValue) item;
								rv.accept(rvEntityRenumberer);
							}
						}
					}
				} else {
					// A single value follows the same rule: cast in runtimeValue mode, otherwise
					// visited only when it actually is a runtime value.
					RuntimeValue rv = null;
					if (editMode == ConfigProperty.EditMode.runtimeValue) {
						rv = (RuntimeValue) configDataObject.get(configProperty);
					} else {
						final Object value = configDataObject.get(configProperty);
						if (!(value instanceof RuntimeValue)) {
							continue;
						}
						rv = (RuntimeValue) value;
					}
					assert rv != null : "property \"" + configProperty.getName() + "\" is set yet has a null value";
					rv.accept(rvEntityRenumberer);
				}
			}
		}
	}

	/**
	 * Null flows and null reactions are skipped. An IOException is logged per action, and the loop
	 * goes on with the next action.
	 */
	private void findEntitiesToCopyInFlow(Flow flow) {
		if (flow == null) {
			return;
		}
		final Collection<Action> actions = flow.getActions();
		for (Action action : actions) {
			try {
				final Reaction reaction = action.getReaction();
				if (reaction != null) {
					reaction.accept(reactionEntityRenumberer);
				}
			} catch (IOException e) {
				LOG.error("unexpected IOException", e);
			}
		}
	}

	/**
	 * The renderer value is replaced with a new reference object rather than changed in place.
	 * Example: a property of type ErrorRenderer whose renderer id was renumbered to N gets a new
	 * ErrorRendererReference(N). An id with no map entry leaves the property as it was.
	 */
	private void checkRenderers(ConfigDataObject configDataObject, ConfigProperty configProperty, RendererType rendererType) {
		final DataRenderer renderer = (DataRenderer) configDataObject.get(configProperty);
		assert renderer != null : "property \"" + configProperty.getName() + "\" is set yet has a null value";
		final String newId = renderersRenumbered.get(renderer.getId());
		if (newId != null) {
			final DataRenderer newRenderer;
			if (rendererType == RendererType.NULL) {
				newRenderer = new NullRendererReference(newId);
			} else if (rendererType == RendererType.ERROR) {
				newRenderer = new ErrorRendererReference(newId);
			} else {
				newRenderer = new DataRendererReference(newId);
			}
			configDataObject.set(configProperty, newRenderer);
		}
	}

	/**
	 * A reaction stored in a configuration is visited like one from a flow, including all of its
	 * nested reactions.
	 */
	private void checkReaction(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		final Reaction reaction = (Reaction) configDataObject.get(configProperty);
		assert (reaction != null) : "property '" + configProperty.getName() + "' isn't actually set";
		try {
			reaction.accept(reactionEntityRenumberer);
		} catch (IOException e) {
			LOG.error("unexpected IOException", e);
		}
	}

	/**
	 * Recurses into one or more nested configurations; for a list, items that are not
	 * configurations are skipped.
	 */
	private void checkConfigDataObject(ConfigDataObject configDataObject, ConfigProperty configProperty) {
		if (configProperty.isMany()) {
			final List<?> items = configDataObject.getList(configProperty.getName());
			for (Object item : items) {
				if (item instanceof ConfigDataObject) {
					findEntitiesToRenumberInConfigDataObject((ConfigDataObject) item);
				}
			}
		} else {
			final Object o = configDataObject.get(configProperty);
			if (o instanceof ConfigDataObject) {
				findEntitiesToRenumberInConfigDataObject((ConfigDataObject) o);
			}
		}
	}

	// ========================================================================
	// ========================================================================

	public static void main(String[] args) {
		// Exactly three arguments are expected: the original archive, the modified archive and the
		// output name; any other count prints the usage text.
		if (args.length != 3) {
			usage();
			return;
		}
		// Manifest search for resources is limited to the jar named wcf-module-merge.jar.
		Resource.setSearchJarManifestFilter(new Filter<File>() {
			@Override
			public boolean accept(File jarFile) {
				return "wcf-module-merge.jar".equals(jarFile.getName());
			}
		});
		// JarManager is started with no extra entries.
		JarManager.init(Collections.<String>emptySet());
		run(args);
	}

	/**
	 * Reads both archives, merges the module pairs and writes the output; each archive is opened
	 * only after the previous step succeeded.
	 */
	private static void run(String[] args) {
		ZipFile originalModulesZip = openZipFile(args[0]);
		if (originalModulesZip == null) {
			return;
		}
		Map<String, Pair<ZipEntry, ZipEntry>> originalModulesMap = new HashMap<String, Pair<ZipEntry, ZipEntry>>();
		Set<ZipEntry> originalOtherFiles = new HashSet<ZipEntry>();
		findModules(originalModulesZip, originalModulesMap, originalOtherFiles);
		ZipFile modifiedModulesZip = openZipFile(args[1]);
		if (modifiedModulesZip == null) {
			// If the modified archive cannot be opened, the already open original archive is
			// closed before returning.
			try {
				originalModulesZip.close();
			} catch (IOException e) {
				// ignore
			}
			return;
		}
		Map<String, Pair<ZipEntry, ZipEntry>> modifiedModulesMap = new HashMap<String, Pair<ZipEntry, ZipEntry>>();
		Set<ZipEntry> modifiedOtherFiles = new HashSet<ZipEntry>();
		findModules(modifiedModulesZip, modifiedModulesMap, modifiedOtherFiles);
		Set<Module> mergedModules = processModules(originalModulesZip, originalModulesMap, modifiedModulesZip, modifiedModulesMap);
		writeResult(args[2], mergedModules, originalModulesZip, originalOtherFiles, modifiedModulesZip, modifiedOtherFiles);

		// Both archives stay open until writeResult has copied the other files out of them.
		try {
			originalModulesZip.close();
			modifiedModulesZip.close();
		} catch (IOException e) {
			// ignore
		}
	}

	private static void usage() {
		System.out.println(Constants.I18N.getString(Locale.getDefault(), "mm.usage"));
	}

	/**
	 * Prints an i18n error and returns null on failure; every caller checks for null.
	 */
	private static ZipFile openZipFile(String fileName) {
		try {
			return new ZipFile(fileName);
		} catch (IOException e) {
			System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.zipOpenError", fileName, e.getMessage()));
			return null;
		}
	}

	/**
	 * Maps each module id to a pair: first its wcf.xml entry, then its strings.properties entry.
	 * Either slot may be null. A later entry for the same module replaces only its own slot.
	 * Directories are skipped, and anything outside the prefix/module/file layout goes to
	 * moduleOtherFiles, as does a user module's strings file, which writeBaseProperties does not write.
	 */
	private static void findModules(ZipFile zipFile, Map<String, Pair<ZipEntry, ZipEntry>> moduleMap, Set<ZipEntry> moduleOtherFiles) {
		Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
		while (enumeration.hasMoreElements()) {
			ZipEntry zipEntry = enumeration.nextElement();
			String entryName = zipEntry.getName();
			if (zipEntry.isDirectory()) {
				continue;
			}

			final int firstSlashIndex;
			// Example: for "system/foo/wcf.xml", firstSlashIndex is 6, the length of "system".
			// Entries matching neither prefix are kept as other files.
			if (entryName.startsWith(SYSTEM_PREFIX)) {
				firstSlashIndex = SYSTEM_PREFIX.length();
			} else if (entryName.startsWith(USER_PREFIX)) {
				firstSlashIndex = USER_PREFIX.length();
			} else {
				moduleOtherFiles.add(zipEntry);
				continue;
			}

			boolean foundIsWcfDefinition = false;
			String moduleId = null;
			// A wcf.xml under either prefix fills the first slot of the pair.
			if (entryName.endsWith("wcf.xml")) {
				foundIsWcfDefinition = true;
				moduleId = getModuleId(entryName, firstSlashIndex, "wcf.xml");
			}
			else if (entryName.endsWith(WCF_RESOURCE_FILE_NAME) && entryName.startsWith(SYSTEM_PREFIX)) {
				foundIsWcfDefinition = false;
				moduleId = getModuleId(entryName, firstSlashIndex, WCF_RESOURCE_FILE_NAME);
			}
			// A null id here means either a file other than the two known names, or a path that
			// does not have exactly the prefix/module/file shape.
			if (moduleId == null) {
				moduleOtherFiles.add(zipEntry);
				continue;
			}
			Pair<ZipEntry, ZipEntry> pair = moduleMap.get(moduleId);
			if (pair == null) {
				if (foundIsWcfDefinition) {
					moduleMap.put(moduleId, new Pair<ZipEntry, ZipEntry>(zipEntry, null));
				} else {
					moduleMap.put(moduleId, new Pair<ZipEntry, ZipEntry>(null, zipEntry));
				}
			} else {
				if (foundIsWcfDefinition) {
					moduleMap.put(moduleId, new Pair<ZipEntry, ZipEntry>(zipEntry, pair.getSecond()));
				} else {
					moduleMap.put(moduleId, new Pair<ZipEntry, ZipEntry>(pair.getFirst(), zipEntry));
				}
			}
		}
	}

	/**
	 * Parses the following format: prefix '/' moduleName '/' fileName
	 */
	private static String getModuleId(String entryName, int firstSlashIndex, final String fileName) {
		// Example: "system/foo/wcf.xml" with index 6 gives the suffix "foo/wcf.xml", the tokens
		// "foo" and "wcf.xml", and the result "system:foo".
		String suffix = entryName.substring(firstSlashIndex + 1); // +1, advance AFTER '/'
		String[] tokens = suffix.split("/");
		// Exactly two tokens are required, the second equal to the expected file name; a deeper
		// path such as "system/a/b/wcf.xml" gives null.
		if (tokens.length != 2 || !(fileName.equals(tokens[1]))) {
			return null;
		}
		return entryName.substring(0, firstSlashIndex) + ':' + tokens[0];
	}

	/**
	 * Only module ids found in the original archive are looked at. An id missing from the modified
	 * archive is passed over, and so is one whose wcf.xml slot is empty on either side. A missing
	 * strings entry only leads to empty properties.
	 */
	private static Set<Module> processModules(ZipFile originalModulesZip, Map<String, Pair<ZipEntry, ZipEntry>> originalModulesMap,
			ZipFile modifiedModulesZip, Map<String, Pair<ZipEntry, ZipEntry>> modifiedModulesMap) {
		Set<Module> mergedModules = new HashSet<Module>(originalModulesMap.size());
		for (Map.Entry<String, Pair<ZipEntry, ZipEntry>> entry : originalModulesMap.entrySet()) {
			String moduleName = entry.getKey();
			Pair<ZipEntry, ZipEntry> originalPair = entry.getValue();
			ZipEntry originalModule = originalPair.getFirst();
			if (originalModule == null) {
				System.out.println(Constants.I18N.getString(Locale.getDefault(), "mm.origStringsMissing", moduleName));
				continue;
			}
			Pair<ZipEntry, ZipEntry> modifiedPair = modifiedModulesMap.get(moduleName);
			if (modifiedPair != null) {
				ZipEntry modifiedModule = modifiedPair.getFirst();
				if (modifiedModule == null) {
					System.out.println(Constants.I18N.getString(Locale.getDefault(), "mm.modifiedStringsMissing", moduleName));
					continue;
				}
				InputStream originalModuleIStream = null;
				InputStream modifiedModuleIStream = null;
				try {
					originalModuleIStream = originalModulesZip.getInputStream(originalModule);
					modifiedModuleIStream = modifiedModulesZip.getInputStream(modifiedModule);
					// Missing or unreadable strings files give empty Properties instead of
					// stopping the merge.
					final Properties originalModuleProperties = getModuleProperties(originalModulesZip, originalPair.getSecond());
					final Properties modifiedModuleProperties = getModuleProperties(modifiedModulesZip, modifiedPair.getSecond());
					final Module result = mergeModules(moduleName, originalModuleIStream, originalModuleProperties, modifiedModuleIStream,
							modifiedModuleProperties);
					// A module that failed to deserialize comes back as null and is left out.
					if (result != null) {
						mergedModules.add(result);
					}
				} catch (IOException e) {
					System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.zipEntryError", moduleName, e.getMessage()));
				} finally {
					// Both streams are closed in every case, including when one of them was never
					// opened.
					IOUtils.closeQuietly(originalModuleIStream);
					IOUtils.closeQuietly(modifiedModuleIStream);
				}
			}
		}
		return mergedModules;
	}

	/**
	 * Returns empty Properties both for a missing entry and for a read error; the read error
	 * prints a warning first.
	 */
	private static Properties getModuleProperties(ZipFile zipFile, ZipEntry zipEntry) {
		if (zipEntry == null) {
			return new Properties();
		}
		try {
			final InputStream inputStream = zipFile.getInputStream(zipEntry);
			final Properties properties = new Properties();
			try {
				properties.load(inputStream);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			return properties;
		} catch (IOException e) {
			System.out.print(Constants.I18N.getString(Locale.getDefault(), "mm.propertiesWarn", zipEntry.getName(), e.getMessage()));
			return new Properties();
		}
	}

	private static Module mergeModules(String name, InputStream originalModuleIStream, Properties originalProperties, InputStream modifiedModuleIStream,
			Properties modifiedProperties) {
		final Module originalModule;
		final Module modifiedModule;
		try {
			// Both modules are loaded under the same module name; if either load fails, the module
			// is reported and skipped.
			originalModule = (Module) SERIALIZER.load("originalModuleIStream", originalModuleIStream, name);
			modifiedModule = (Module) SERIALIZER.load("modifiedModuleIStream", modifiedModuleIStream, name);
		} catch (JiBXException e) {
			System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.deserializeError", name, e.getMessage()));
			return null;
		}
		System.out.println(Constants.I18N.getString(Locale.getDefault(), "mm.mergingModule", name));
		// The context is null here, so copies made during the merge use the default locale.
		return mergeModules(originalModule, originalProperties, modifiedModule, modifiedProperties, null);
	}

	private static void writeResult(String outputModuleZipName, Set<Module> mergedModules, ZipFile originalModulesZip, Set<ZipEntry> originalOtherFiles,
			ZipFile modifiedModulesZip, Set<ZipEntry> modifiedOtherFiles) {
		// With nothing merged, no output file is created.
		if (mergedModules.isEmpty()) {
			System.out.println(Constants.I18N.getString(Locale.getDefault(), "mm.noModulesFound"));
			return;
		}
		// Example: an output name of "merged" becomes "merged.zip".
		if (!(outputModuleZipName.endsWith(".zip"))) {
			outputModuleZipName += ".zip";
		}
		System.out.println(Constants.I18N.getString(Locale.getDefault(), "mm.generatingResult", outputModuleZipName));
		ZipOutputStream out;
		try {
			out = new ZipOutputStream(new FileOutputStream(outputModuleZipName));
		} catch (FileNotFoundException e) {
			System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.writeError", outputModuleZipName, e.getMessage()));
			return;
		}
		out.setLevel(Deflater.DEFAULT_COMPRESSION);
		IMarshallingContext marshallingContext;
		try {
			// One marshalling context is bound to the output stream and reset after each module.
			marshallingContext = SERIALIZER.getMarshallingContext(out);
		} catch (JiBXException e) {
			System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.serializeError", e.getMessage()));
			return;
		}
		// The modules come out of a HashSet, so their order in the archive is unspecified. A
		// failure on one module is printed, and the loop goes on with the rest.
		for (Module module : mergedModules) {
			final String fqId = module.getFullyQualifiedId();
			try {
				final QName qName = new QName(fqId, ':');
				writeModule(module, qName, out, marshallingContext);
				writeBaseProperties(module, qName, out);
			} catch (IOException e) {
				System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.zipEntryAddError", fqId, e.getMessage()));
			} catch (JiBXException e) {
				System.err.println(Constants.I18N.getString(Locale.getDefault(), "mm.serializeModuleError", fqId, e.getMessage()));
			}
		}
		// Other files are copied after all modules, into the same stream.
		writeOtherFiles(out, originalModulesZip, originalOtherFiles, modifiedModulesZip, modifiedOtherFiles);
		IOUtils.closeQuietly(out);
	}

	private static void writeModule(Module module, QName qName, ZipOutputStream out, IMarshallingContext marshallingContext) throws IOException, JiBXException {
		// The entry follows the same prefix/module/wcf.xml layout that findModules reads.
		final String fileName = qName.getPrefix() + '/' + qName.getPostfix() + '/' + "wcf.xml";
		ZipEntry entry = new ZipEntry(fileName);
		out.putNextEntry(entry);
		marshallingContext.startDocument("UTF-8", null);
		assert (module instanceof IMarshallable) : "invalid assumption that Module is marshallable";
		final IMarshallable marshallable = (IMarshallable) module;
		marshallable.marshal(marshallingContext);
		IXMLWriter writer = marshallingContext.getXmlWriter();
		// The writer is flushed before the entry is closed, so the buffered XML lands inside this
		// entry.
		writer.flush();
		// Resetting lets the same context start a fresh document for the next module.
		marshallingContext.reset();
		out.closeEntry();
	}

	private static void writeBaseProperties(Module module, QName qName, ZipOutputStream out) throws IOException {
		// Only system modules get a strings file written. For a user module only its wcf.xml is
		// written; its strings file is copied with the other files.
		if (!(module.getFullyQualifiedId().startsWith(SYSTEM_PREFIX))) {
			return;
		}
		final String fileName = qName.getPrefix() + '/' + qName.getPostfix() + '/' + WCF_RESOURCE_FILE_NAME;
		ZipEntry entry = new ZipEntry(fileName);
		out.putNextEntry(entry);
		@SuppressWarnings("unchecked")
		Map<Object, Object> baseProperties = module.getResourceBundleProperties();
		// Properties.store needs a Properties object, so the module's bundle map is copied into
		// one.
		Properties properties = new Properties();
		properties.putAll(baseProperties);
		// Properties.store leaves the stream open, which lets closeEntry and later entries follow.
		properties.store(out, null);
		out.closeEntry();
	}

	/**
	 * Each name is taken from one archive: the original's entry, unless the modified archive's
	 * entry is strictly newer or exists only there. Example: with equal times on both sides, the
	 * original file is copied.
	 */
	private static void writeOtherFiles(ZipOutputStream out, ZipFile originalModulesZip, Set<ZipEntry> originalOtherFiles, ZipFile modifiedModulesZip,
			Set<ZipEntry> modifiedOtherFiles) {
		Map<String, Pair<Boolean, ZipEntry>> result = new HashMap<String, Pair<Boolean, ZipEntry>>();
		for (ZipEntry originalOtherFile : originalOtherFiles) {
			result.put(originalOtherFile.getName(), new Pair<Boolean, ZipEntry>(true, originalOtherFile));
		}
		for (ZipEntry modifiedOtherFile : modifiedOtherFiles) {
			String name = modifiedOtherFile.getName();
			Pair<Boolean, ZipEntry> pair = result.get(name);
			if (pair == null || modifiedOtherFile.getTime() > pair.getSecond().getTime()) {
				result.put(name, new Pair<Boolean, ZipEntry>(false, modifiedOtherFile));
			}
		}
		for (Pair<Boolean, ZipEntry> pair : result.values()) {
			Boolean fromOrig = pair.getFirst();
			ZipEntry zipEntry = pair.getSecond();
			InputStream is = null;
			try {
				// The flag records which archive the chosen entry must be read from.
				if (fromOrig) {
					is = originalModulesZip.getInputStream(zipEntry);
				} else {
					is = modifiedModulesZip.getInputStream(zipEntry);
				}
				// The entry object is reused from the input archive. Its stored compressed size
				// would not match the recompressed data, and ZipOutputStream rejects such a
				// mismatch, so the size is cleared and recomputed.
				zipEntry.setCompressedSize(-1);
				out.putNextEntry(zipEntry);
				IOUtils.copy(is, out);
				out.closeEntry();
			} catch (IOException e) {
				// A failed copy is logged, and the remaining files are still written.
				LOG.error("error copying file: \"" + zipEntry.getName() + "\" from " + (fromOrig ? "originalModules" : "modifiedModules") + " to resulting zip", e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
	}

	// ========================================================================
	// ========================================================================

	private class RVEntityRenumberer extends AbstractRuntimeValueVisitor {

		/**
		 * A sentinel compared by identity, not by equals, in visit(I18nRuntimeValue).
		 */
		private static final String VALUE_NOT_FOUND = "???";
		/**
		 * Caches each original i18n key that was given a new key, so repeated references to it
		 * reuse one new string.
		 */
		private final Map<String, String> renumberedI18ns = new HashMap<String, String>();
		/**
		 * Set by processEntitiesToRenumber before any visit; the i18n branch writes into it.
		 */
		private Module resultModule;

		public void setResultModule(Module resultModule) {
			this.resultModule = resultModule;
		}

		@Override
		protected void visitRuntimeValue(RuntimeValue rv) {
			// The renderer id of the visited value is redirected when that renderer was
			// renumbered.
			final String newId = renderersRenumbered.get(rv.getRendererId());
			if (newId != null) {
				rv.setRendererId(newId);
			}
		}

		@Override
		public void visit(I18nRuntimeValue i18nRV) {
			final String fqId = i18nRV.getKey();
			String newFqId = renumberedI18ns.get(fqId);
			if (newFqId == null) {
				final QName qName = new QName(fqId);
				final String moduleId = qName.getPrefix();
				// Only keys whose prefix is the original module's id are compared; keys of other
				// modules pass through unchanged.
				if (original.getFullyQualifiedId().equals(moduleId)) {
					String id = qName.getPostfix();
					// getProperty returns the default object itself when the key is missing, so
					// the != test means the copy has a value, even one whose text is the same as
					// the sentinel. The same identity test is used on the result of
					// original.getString.
					String mcValue = modifiedProperties.getProperty(id, VALUE_NOT_FOUND);
					if (mcValue != VALUE_NOT_FOUND) {
						final String origValue = original.getString(Locale.ROOT, id, VALUE_NOT_FOUND);
						assert (origValue != null);
						// Key missing in the original: the copy's value is stored in the result
						// under the same key, and the reference stays unchanged.
						if (origValue == VALUE_NOT_FOUND) {
							assert (resultModule != null) : "resultModule should have been set by now";
							resultModule.setString(id, mcValue);
						} else if (!(origValue.equals(mcValue))) {
							final String newKey = resultModule.addStringWithKeyPrefix("plain.", mcValue);
							final String newId = moduleId + '.' + newKey;
							renumberedI18ns.put(fqId, newId);
							i18nRV.setKey(newId);
						}
					}
				}
			} else {
				// A cache hit reuses the key created for an earlier reference to the same original
				// key.
				i18nRV.setKey(newFqId);
			}
			// The base visit runs after the key has been rewritten.
			super.visit(i18nRV);
		}

		@Override
		public void visit(IconRuntimeValue iconRV) {
			String iconId = iconRV.getIconId();
			String newId = iconsRenumbered.get(iconId);
			if (newId != null) {
				iconRV.setIconId(newId);
			}
			super.visit(iconRV);
		}

		@Override
		public void visit(QuerySelectionRuntimeValue querySelectionRV) {
			String newId = queriesRenumbered.get(querySelectionRV.getQuery());
			if (newId != null) {
				querySelectionRV.setQuery(newId);
			}
			super.visit(querySelectionRV);
		}

		@Override
		public void visit(FunctionRuntimeValue functionRV) {
			String newId = functionsRenumbered.get(functionRV.getFunctionId());
			if (newId != null) {
				functionRV.setFunctionId(newId);
			}
			super.visit(functionRV);
		}

		@Override
		protected AbstractRuntimeValueVisitor getOnNullVisitor() {
			// Returning this means values the base class hands to these hooks get the same
			// renumbering maps and i18n cache.
			return this;
		}

		@Override
		protected AbstractRuntimeValueVisitor getParameterVisitor(int paramNum) {
			return this;
		}
	}

	// ========================================================================
	// ========================================================================

	/**
	 * Methods throw IOException just because the reactions require it.
	 */
	private class ReactionEntityRenumberer implements ReactionVisitor {

		/**
		 * Each visit scans the reaction's context and then visits every nested reaction it holds.
		 * Reactions that name a task or view also have that id redirected.
		 */
		@Override
		public void visit(ChooseValueReaction reaction) throws IOException {
			visitChooseReaction(reaction);
		}

		@Override
		public void visit(ChooseTypeReaction reaction) throws IOException {
			visitChooseReaction(reaction);
		}

		@Override
		public void visit(CreateViewReaction reaction) {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		@Override
		public void visit(DwellReaction reaction) throws IOException {
			handlePopupReaction(reaction);
		}

		/**
		 * Shared by both choose reactions: the context, then the default reaction if present, then
		 * every case reaction.
		 */
		private void visitChooseReaction(ChooseReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			Reaction defaultReaction = reaction.getDefaultReaction();
			if (defaultReaction != null) {
				defaultReaction.accept(this);
			}
			for (Reaction value : reaction.getCases().values()) {
				value.accept(this);
			}
		}

		@Override
		public void visit(InvokeTaskReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			// The task id is redirected only when the task was renumbered.
			String newId = tasksRenumbered.get(reaction.getId());
			if (newId != null) {
				reaction.setId(newId);
			}
		}

		@Override
		public void visit(ExternalUrlReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		@Override
		public void visit(SelectTaggedViewReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			Reaction fallback = reaction.getFallback();
			if (fallback != null) {
				fallback.accept(this);
			}
		}

		/**
		 * Only the context and the default reaction are visited here.
		 */
		@Override
		public void visit(SelectTypeFlowReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			Reaction defaultReaction = reaction.getDefaultReaction();
			if (defaultReaction != null) {
				defaultReaction.accept(this);
			}
		}

		@Override
		public void visit(NextPageReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			Reaction onMissingInputs = reaction.getOnMissingInputs();
			if (onMissingInputs != null) {
				onMissingInputs.accept(this);
			}
			Reaction onViewNotFound = reaction.getOnViewNotFound();
			if (onViewNotFound != null) {
				onViewNotFound.accept(this);
			}
			// Both the target view and the restart view are redirected, each only when renumbered.
			String newId = viewsRenumbered.get(reaction.getViewId());
			if (newId != null) {
				reaction.setViewId(newId);
			}
			newId = viewsRenumbered.get(reaction.getRestartId());
			if (newId != null) {
				reaction.setRestartId(newId);
			}
		}

		@Override
		public void visit(NewWindowReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			Reaction onViewNotFound = reaction.getOnViewNotFound();
			if (onViewNotFound != null) {
				onViewNotFound.accept(this);
			}
			String newId = viewsRenumbered.get(reaction.getViewId());
			if (newId != null) {
				reaction.setViewId(newId);
			}
		}

		@Override
		public void visit(NOPReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		@Override
		public void visit(PopupReaction reaction) throws IOException {
			handlePopupReaction(reaction);
		}

		@Override
		public void visit(PreviousReaction reaction) {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		@Override
		public void visit(SequenceReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			for (Reaction r : reaction.getReactions()) {
				r.accept(this);
			}
		}

		@Override
		public void visit(ShowHelpReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		@Override
		public void visit(UpdateReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		@Override
		public void visit(@NotNull ActivityManagerReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
		}

		/**
		 * Shared by dwell and popup reactions: the context, then the reaction for a missing view,
		 * then the view id.
		 */
		private void handlePopupReaction(ShowViewReaction reaction) throws IOException {
			findEntitiesToRenumberInContext(reaction.getContext());
			Reaction onViewNotFound = reaction.getOnViewNotFound();
			if (onViewNotFound != null) {
				onViewNotFound.accept(this);
			}
			String newId = viewsRenumbered.get(reaction.getViewId());
			if (newId != null) {
				reaction.setViewId(newId);
			}
		}
	}
}
