/*
 * Copies a view into a target module, together with the entities it reaches that are neither
 * public nor shared through a common ancestor module. With copyAllFromSrcModule, every reached
 * entity of the source module is copied as well. Reached entities can be views, queries,
 * functions, renderers, tasks, associations, icons, shared i18n strings and image files. Both
 * phases use the same recursive walkers. analyzeDeepCopy runs them in find mode, which checks view
 * roles and records the ids to copy as null-valued map entries. doDeepCopy then creates the
 * copies, switches find mode off and walks the copied view again, so the same walkers rewrite each
 * reference to point at its copy. Walkers return a TriState in which FALSE aborts the walk and
 * forbids the copy, while per-kind checked-id sets stop cycles and repeat visits;
 * getSuccessMessage afterwards renders an HTML summary, writes the audit entries and clears the
 * collected state.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DerivedQueryEntity;
import com.raldaro.wcf.core.module.DerivedQueryManager;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.FunctionWithMap;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.ScriptFunction;
import com.raldaro.wcf.core.module.ScriptHelperType;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.UnitTestableEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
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
import com.raldaro.wcf.core.module.references.FunctionReference;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.renderer.DataRendererReference;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.RendererReference;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.NameFilter;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringComparator;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.services.AuditService;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewDeepCopyHandler
{
    private static final Log LOG = LogFactory.getLog(ViewDeepCopyHandler.class);

    /**
     * The services are looked up once from the Registry when the class loads, and every instance
     * shares them.
     */
    private static final PersistenceService PERSISTENCE_SERVICE =
            Registry.getInstance(PersistenceService.class);
    private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);
    private static final AuditService AUDIT_SERVICE = Registry.getInstance(AuditService.class);

    private final View srcView;
    private final Module srcModule;
    private final Module targetModule;
    private final boolean copyAllFromSrcModule;
    /**
     * Ids already visited, one set per entity kind; a repeat visit returns TRUE at once, which
     * ends cycles such as two views that reference each other. The sets are not cleared between
     * the find and update passes. The update pass visits copies by their new ids, which were never
     * visited, while uncopied entities keep their original ids and stop at once.
     */
    private final Set<String> checkedViews = new HashSet<String>();
    private final Set<String> checkedQueries = new HashSet<String>();
    private final Set<String> checkedFunctions = new HashSet<String>();
    private final Set<String> checkedRenderers = new HashSet<String>();
    private final Set<String> checkedTasks = new HashSet<String>();
    private final Set<String> checkedAssociations = new HashSet<String>();
    private final Set<String> checkedIcons = new HashSet<String>();
    /**
     * Entities to copy, keyed by original fully qualified id. In find mode the value is a null
     * marker. analyzeEntitiesToCopy replaces it with the copy plus a flag that is true when the
     * copy replaced a stale earlier copy in the target module.
     */
    private final Map<String, Pair<View, Boolean>> viewsToCopy = new HashMap<String, Pair<View, Boolean>>();
    private final Map<String, Pair<QueryEntity, Boolean>> queriesToCopy = new HashMap<String, Pair<QueryEntity,
            Boolean>>();
    private final Map<String, Pair<Function, Boolean>> functionsToCopy =
            new HashMap<String, Pair<Function, Boolean>>();
    private final Map<String, Pair<RendererEntity, Boolean>> renderersToCopy =
            new HashMap<String, Pair<RendererEntity, Boolean>>();
    private final Map<String, Pair<Task, Boolean>> tasksToCopy = new HashMap<String, Pair<Task, Boolean>>();
    private final Map<String, Pair<Association, Boolean>> associationsToCopy =
            new HashMap<String, Pair<Association, Boolean>>();
    /**
     * Shared i18n keys of the source module, mapped first to null and then, by analyzeI18NsToCopy,
     * to the new key in the target module.
     */
    private final Map<String, String> i18nsToCopy = new HashMap<String, String>();
    private final Map<String, Pair<Icon, Boolean>> iconsToCopy = new HashMap<String, Pair<Icon, Boolean>>();
    /**
     * Image paths found inside the source module, mapped first to null and then, by
     * analyzeFilesToCopy, to the URL of the copied file.
     */
    private final Map<String, String> filesToCopy = new HashMap<String, String>();
    /**
     * Original ids whose copy already exists in the target module and is up to date, mapped to
     * that copy's id so references can be redirected without copying again.
     */
    private final Map<String, String> viewsAlreadyCopied = new HashMap<String, String>();
    private final Map<String, String> queriesAlreadyCopied = new HashMap<String, String>();
    private final Map<String, String> functionsAlreadyCopied = new HashMap<String, String>();
    private final Map<String, String> renderersAlreadyCopied = new HashMap<String, String>();
    private final Map<String, String> tasksAlreadyCopied = new HashMap<String, String>();
    private final Map<String, String> associationsAlreadyCopied = new HashMap<String, String>();
    private final Map<String, String> iconsAlreadyCopied = new HashMap<String, String>();

    /**
     * A single finder of each kind serves the whole walk; each use begins with reset, which sets
     * its state back to TRUE.
     */
    private final RVEntityFinder rvEntityFinder = new RVEntityFinder();
    private final ReactionEntityFinder reactionEntityFinder = new ReactionEntityFinder();
    /**
     * True while analyzing and creating copies; copyEntities sets it to false before the update
     * pass, which makes every walker rewrite references instead of recording them.
     */
    private boolean inFindMode = true;

    /**
     * Result of analyzeDeepCopy, which doDeepCopy checks before copying.
     */
    private TriState copyAllowed;
    /**
     * FALSE before analyzeDeepCopy, INDETERMINATE after it and TRUE once doDeepCopy has started,
     * so each phase runs at most once and in this order.
     */
    private TriState runState = TriState.FALSE;

    /**
     * Takes the view's own module as the source. Copying everything from the source module into
     * that same module throws IllegalArgumentException; without copyAllFromSrcModule the target
     * may be the source module.
     */
    public ViewDeepCopyHandler(final View view, final Module targetModule, final boolean copyAllFromSrcModule)
    {
        this.srcView = view;
        this.srcModule = view.getModule();
        this.targetModule = targetModule;
        this.copyAllFromSrcModule = copyAllFromSrcModule;
        assert srcModule != null;
        if (copyAllFromSrcModule && srcModule.getFullyQualifiedId().equals(targetModule.getFullyQualifiedId()))
        {
            throw new IllegalArgumentException("view may not be in the target module");
        }
    }

    /**
     * Runs the find pass from the source view and returns FALSE when the copy is refused or not
     * needed. A non-FALSE result may be INDETERMINATE when private entities were met, each of
     * which left a privateEntity message in the context errors. A second call throws
     * IllegalStateException.
     */
    public TriState analyzeDeepCopy(final ComponentContext componentContext)
    {
        if (runState != TriState.FALSE)
        {
            throw new IllegalStateException(
                    "analyzeDeepCopy may only be called once per instance of ViewDeepCopyHandler");
        }
        runState = TriState.INDETERMINATE;
        // Passing null as the view makes checkViewToDeepCopy load it by id.
        copyAllowed = checkViewToDeepCopy(srcView.getFullyQualifiedId(), null, componentContext);
        // An empty viewsToCopy means not even the source view was recorded, which happens when the
        // target already holds a copy made from the view's current timestamp; that case becomes a
        // deepCopyNotNeeded error.
        if (copyAllowed != TriState.FALSE && viewsToCopy.isEmpty())
        {
            Locale locale = componentContext.getLocale();
            addError(componentContext, "deepCopyNotNeeded", srcView.getDisplayName(locale),
                    targetModule.getDisplayName(locale));
            copyAllowed = TriState.FALSE;
        }
        // On refusal the collected ids are dropped; runState stays INDETERMINATE and copyAllowed
        // stays FALSE, so a later doDeepCopy call throws.
        if (copyAllowed == TriState.FALSE)
        {
            cleanup();
        }
        return copyAllowed;
    }

    /**
     * Replaces every message in the context's error list with this one localized message, so
     * earlier privateEntity notes are discarded.
     */
    private static void addError(final ComponentContext componentContext, final String errorKey,
                                 final Object... errorArgs)
    {
        List<String> errors = componentContext.getErrors();
        errors.clear();
        errors.add(Constants.I18N.getString(componentContext.getLocale(), errorKey, errorArgs));
    }

    /**
     * Creates the copies recorded by analyzeDeepCopy, rewrites their references and stores the
     * target module. It returns false with an error message when the source view has no copy or
     * storing fails.
     */
    public boolean doDeepCopy(final ComponentContext componentContext)
    {
        if (runState == TriState.FALSE)
        {
            throw new IllegalStateException("analyzeDeepCopy must be called beforecalling doDeepCopy");
        }
        else if (runState == TriState.TRUE)
        {
            throw new IllegalStateException("doDeepCopy was already called on this instance of ViewDeepCopyHandler");
        }
        // runState is set before copyAllowed is tested, so even a refused call cannot be retried
        // on this instance.
        runState = TriState.TRUE;
        if (copyAllowed == TriState.FALSE)
        {
            throw new IllegalStateException(
                    "doDeepCopy should not be called because analyzeDeepCopy determined that the copy is not allowed");
        }
        return copyEntities(componentContext);
    }

    /**
     * Each analyze step creates copies of one kind and adds them to the target module. All copies
     * must exist before the update pass, because rewriting a reference looks its copy up in the
     * to-copy maps. The update pass starts only after inFindMode is switched off.
     */
    private boolean copyEntities(final ComponentContext componentContext)
    {
        Locale locale = componentContext.getLocale();
        analyzeViewsToCopy(componentContext);
        analyzeQueriesToCopy(componentContext);
        analyzeFunctionsToCopy(componentContext);
        analyzeRenderersToCopy(componentContext);
        analyzeTasksToCopy(componentContext);
        analyzeAssociationsToCopy(componentContext);
        analyzeI18NsToCopy();
        analyzeIconsToCopy(componentContext);
        analyzeFilesToCopy();
        inFindMode = false;
        // updateEntityIds fails only when the source view has no copy; after it, the copies are
        // converted for user modules and the whole target module is persisted in one call.
        if (updateEntityIds(componentContext))
        {
            checkForI18nRvsToConvert();
            try
            {
                // If storing throws IOException, the copies stay added to the in-memory target
                // module while the error is reported.
                ModuleManager.storeModule(targetModule);
                return true;
            }
            catch (IOException e)
            {
                LOG.error("Failed to store current module, id=" + targetModule, e);
                componentContext.getErrors().add(Constants.I18N.getString(locale, "deepCopyFailed"));
            }
        }
        return false;
    }

    /**
     * For a user target module no i18n keys are copied, because RVEntityFinder skips them. The
     * i18n runtime values inside the copies are therefore converted against the source module
     * instead. Queries are not converted here, and among functions only FunctionWithMap instances
     * are converted.
     */
    private void checkForI18nRvsToConvert()
    {
        if (targetModule.isUser())
        {
            for (Pair<View, Boolean> pair : viewsToCopy.values())
            {
                convertConfigurableEntity(pair.getFirst());
            }
            for (Pair<RendererEntity, Boolean> pair : renderersToCopy.values())
            {
                convertConfigurableEntity(pair.getFirst());
            }
            for (Pair<Task, Boolean> pair : tasksToCopy.values())
            {
                convertConfigurableEntity(pair.getFirst());
            }
            for (Pair<Association, Boolean> pair : associationsToCopy.values())
            {
                convertConfigurableEntity(pair.getFirst());
            }
            for (Pair<Icon, Boolean> pair : iconsToCopy.values())
            {
                convertConfigurableEntity(pair.getFirst());
            }
            for (Pair<Function, Boolean> pair : functionsToCopy.values())
            {
                Function function = pair.getFirst();
                if (function instanceof FunctionWithMap)
                {
                    //noinspection unchecked
                    ((FunctionWithMap) function).convertI18nRvs(srcModule);
                }
            }
        }
    }

    /**
     * Turns the entity's i18n runtime values into strings, resolving them against the source
     * module.
     */
    private void convertConfigurableEntity(final Entity entity)
    {
        if (entity != null)
        {
            //noinspection unchecked
            entity.convertI18nRvsToString(srcModule);
        }
    }

    /**
     * Drops the collected ids, copies and mappings listed here. runState is left unchanged, so the
     * instance still cannot be run again.
     */
    public void cleanup()
    {
        checkedViews.clear();
        checkedQueries.clear();
        checkedFunctions.clear();
        checkedRenderers.clear();
        checkedTasks.clear();
        checkedAssociations.clear();

        viewsToCopy.clear();
        queriesToCopy.clear();
        functionsToCopy.clear();
        renderersToCopy.clear();
        tasksToCopy.clear();
        associationsToCopy.clear();
        i18nsToCopy.clear();
        iconsToCopy.clear();
        filesToCopy.clear();

        viewsAlreadyCopied.clear();
        queriesAlreadyCopied.clear();
        functionsAlreadyCopied.clear();
        renderersAlreadyCopied.clear();
        tasksAlreadyCopied.clear();
        associationsAlreadyCopied.clear();
        iconsAlreadyCopied.clear();
    }

    /**
     * Builds the HTML summary shown after a copy, and while doing so writes one deepCopy audit
     * entry for each listed entity and file. It ends with cleanup, so a second call finds empty
     * maps and renders only the header.
     */
    public String getSuccessMessage(final ActionContext componentContext)
    {
        String contextPath = componentContext.getContextPath();
        String themePath = componentContext.getTheme().getRequestUrl();
        String imageExt = componentContext.getUserAgent().getImageExt();
        Locale locale = componentContext.getLocale();
        StringBuilder builder = new StringBuilder(1024);
        String viewName = srcView.getDisplayName(locale);
        String moduleName = targetModule.getDisplayName(locale);

        builder.append("<div>");
        // The header is written into a StringBuilder, so the declared IOException is not expected
        // and is ignored.
        try
        {
            RenderUtils.renderCollapsibleHeader(builder, contextPath, themePath, imageExt, Constants.I18N, locale,
                "deepCopySucceeded", null, false, new Object[]{viewName, moduleName});
        }
        catch (IOException ignored)
        {
        }
        // Entities are listed kind by kind, each kind split into fresh copies and replacements of
        // stale copies.
        builder.append("<div style=\"height: 20em; overflow: auto;\">");
        renderEntityMapValues(builder, viewsToCopy, "deepCopiedViews", "deepCopiedViewsReplaced", componentContext);
        renderEntityMapValues(builder, queriesToCopy, "deepCopiedQueries", "deepCopiedQueriesReplaced",
                componentContext);
        renderEntityMapValues(builder, functionsToCopy, "deepCopiedFunctions", "deepCopiedFunctionsReplaced",
                componentContext);
        renderEntityMapValues(builder, renderersToCopy, "deepCopiedRenderers", "deepCopiedRenderersReplaced",
                componentContext);
        renderEntityMapValues(builder, tasksToCopy, "deepCopiedTasks", "deepCopiedTasksReplaced", componentContext);
        renderEntityMapValues(builder, associationsToCopy, "deepCopiedAssociations", "deepCopiedAssociationsReplaced",
                componentContext);
        renderEntityMapValues(builder, iconsToCopy, "deepCopiedIcons", "deepCopiedIconsReplaced", componentContext);
        if (!filesToCopy.isEmpty())
        {
            builder.append("<div>").append(Constants.I18N.getString(locale, "deepCopiedFiles"));
            builder.append("<ul>");
            for (Map.Entry<String, String> entry : filesToCopy.entrySet())
            {
                String newFilePath = entry.getValue();
                assert newFilePath != null : "invalid assumption that new file path is not null";
                // parseUrl yields the module id and resource name of a module URL. Only the
                // resource name is shown and audited, or the whole path when it does not parse.
                Pair<String,String> pair = CustomURLHandler.parseUrl(newFilePath);
                String file;
                if (pair == null)
                {
                    file = newFilePath;
                }
                else
                {
                    file = pair.getSecond();
                }
                AUDIT_SERVICE.audit(componentContext.getUser(), "file", file, "deepCopy");
                builder.append("<li>").append(StringEscapeUtils.escapeHtml(file)).append("</li>");
            }
            builder.append("</ul>");
            builder.append("</div>");
        }

        if (!i18nsToCopy.isEmpty())
        {
            builder.append("<div>").append(Constants.I18N.getString(locale, "deepCopiedI18ns"));
            builder.append("<ul>");
            for (Map.Entry<String, String> entry : i18nsToCopy.entrySet())
            {
                String i18nId = entry.getValue();
                if (i18nId != null)
                {
                    // The new key's root-locale text is what the list shows.
                    String string = ModuleManager.getString(i18nId, Locale.ROOT);
                    if (i18nId.equals(string))
                    {
                        string = i18nId;
                    }
                    builder.append("<li>").append(StringEscapeUtils.escapeHtml(string)).append("</li>");
                }
                else
                {
                    LOG.warn("deep copied i18n is null, key=" + entry.getKey());
                }
            }
            builder.append("</ul>");
            builder.append("</div>");
        }
        builder.append("</div></div>");
        cleanup();
        return builder.toString();
    }

    /**
     * Renders one map of copies as two sorted, HTML-escaped lists: copiedKey heads fresh copies
     * and replacedKey heads copies that replaced a stale one. Each copy is audited with its item
     * type name and new fully qualified id. A null copy is only logged, and an empty map writes
     * nothing.
     */
    private static <E extends Entity> void renderEntityMapValues(final StringBuilder builder,
                                                                 final Map<String, Pair<E, Boolean>> entitiesToCopy,
                                                                 final String copiedKey, final String replacedKey,
                                                                 final ComponentContext componentContext)
    {
        if (entitiesToCopy.isEmpty())
        {
            return;
        }
        Locale locale = componentContext.getLocale();
        List<String> entityCopiedNames = new ArrayList<String>(entitiesToCopy.size());
        List<String> entityReplacedNames = new ArrayList<String>(entitiesToCopy.size());
        for (Map.Entry<String, Pair<E, Boolean>> entry : entitiesToCopy.entrySet())
        {
            Pair<E, Boolean> value = entry.getValue();
            E entity = value.getFirst();
            if (entity != null)
            {
                if (value.getSecond())
                {
                    entityReplacedNames.add(entity.getDisplayName(locale));
                }
                else
                {
                    entityCopiedNames.add(entity.getDisplayName(locale));
                }
                AUDIT_SERVICE.audit(componentContext.getUser(), entity.getItemType().name(), 
                        entity.getFullyQualifiedId(), "deepCopy");
            }
            else
            {
                LOG.error("deep copied entity is null, key=" + entry.getKey());
            }
        }
        renderNamesAsList(builder, entityCopiedNames, copiedKey, componentContext);
        renderNamesAsList(builder, entityReplacedNames, replacedKey, componentContext);
    }

    /**
     * Sorts the names in place with the locale's StringComparator, then appends a localized
     * heading and an escaped list; an empty list writes nothing.
     */
    private static void renderNamesAsList(final StringBuilder builder, final List<String> entityNames,
                                          final String msgKey, final ComponentContext componentContext)
    {
        if (entityNames.isEmpty())
        {
            return;
        }
        Locale locale = componentContext.getLocale();
        Collections.sort(entityNames, StringComparator.getInstance(locale));
        builder.append("<div>").append(Constants.I18N.getString(locale, msgKey));
        builder.append("<ul>");
        for (String displayName : entityNames)
        {
            builder.append("<li>").append(StringEscapeUtils.escapeHtml(displayName)).append("</li>");
        }
        builder.append("</ul>");
        builder.append("</div>");
    }

    /**
     * Starts the update pass at the copy of the source view, which is filed under the source
     * view's original id. The walk's result is not used; failure is reported only when that copy
     * is missing.
     */
    private boolean updateEntityIds(final ComponentContext componentContext)
    {
        Pair<View, Boolean> value = viewsToCopy.get(srcView.getFullyQualifiedId());
        if (value == null)
        {
            LOG.error("Failed to find the view that was just deep copied");
            componentContext.getErrors().add(Constants.I18N.getString(componentContext.getLocale(), "deepCopyFailed"));
            return false;
        }
        findEntitiesToCopyInView(value.getFirst(), componentContext);
        return true;
    }

    /**
     * Visits one view by id. In find mode it decides whether the view must be copied, records it
     * and walks its contents; in update mode viewToCheck is the copy, and the walk rewrites its
     * references. It returns TRUE for an already visited or unknown view and FALSE when the user
     * lacks the view's roles. Otherwise it returns the view's state combined with that of
     * everything it references.
     */
    private TriState checkViewToDeepCopy(final String viewId, final @Nullable View viewToCheck,
                                         final ComponentContext componentContext)
    {
        if (checkedViews.contains(viewId))
        {
            return TriState.TRUE;
        }
        // The id is marked before the walk, so a reference back to this view ends the recursion.
        checkedViews.add(viewId);
        View view = viewToCheck;
        if (viewToCheck == null)
        {
            try
            {
                view = ModuleManager.getView(viewId);
            }
            catch (DefinitionNotFoundException e)
            {
                // A view that cannot be found is not copied and does not block the copy.
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            // Without copyAllFromSrcModule the source view is always copied and skips the
            // visibility check; any other view is copied only when checkEntityToDeepCopy does not
            // return FALSE.
            boolean checkingSrcView = viewId.equals(srcView.getFullyQualifiedId());
            if (copyAllFromSrcModule || !checkingSrcView)
            {
                entityToDeepCopy = checkEntityToDeepCopy(view, componentContext);
                // FALSE here means the view is public or shared through a common ancestor. It
                // stays where it is, none of its references are followed, and the walk continues
                // with TRUE.
                if (entityToDeepCopy == TriState.FALSE)
                {
                    return TriState.TRUE;
                }
            }
            // The role check applies to every view the walk is about to record, the source view
            // included.
            if (!checkViewRoles(view, componentContext))
            {
                return TriState.FALSE;
            }
            // If the target already holds a copy of the source view whose originating timestamp
            // equals the view's timestamp, nothing is recorded, and analyzeDeepCopy then reports
            // that no copy is needed. Any other existing copy is handled later by
            // analyzeEntitiesToCopy.
            if (checkingSrcView)
            {
                View viewByOUuid = targetModule.getViewByOriginatingUuid(view.getUuid());
                if (viewByOUuid != null && viewByOUuid.getOriginatingTimestamp() == view.getTimestamp())
                {
                    return TriState.TRUE;
                }
            }
            // A null value marks the id for analyzeEntitiesToCopy to copy.
            viewsToCopy.put(viewId, null);
        }
        // Views, queries and other entities reached from here go through the same checks, so
        // copying is transitive.
        return entityToDeepCopy.falseOrIndeterminate(findEntitiesToCopyInView(view, componentContext));
    }

    /**
     * Follows the checkViewToDeepCopy pattern for queries, without a role check. Ids starting with
     * customQuery: are neither loaded nor copied, and a derived query also brings in its base
     * query.
     */
    private TriState checkQueryToDeepCopy(final String queryId, final @Nullable QueryEntity query,
                                          final ComponentContext componentContext)
    {
        if (checkedQueries.contains(queryId))
        {
            return TriState.TRUE;
        }
        checkedQueries.add(queryId);
        if (queryId.startsWith("customQuery:"))
        {
            return TriState.TRUE;
        }
        QueryEntity entity = query;
        if (query == null)
        {
            try
            {
                entity = ModuleManager.getQuery(queryId);
            }
            catch (DefinitionNotFoundException e)
            {
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            entityToDeepCopy = checkEntityToDeepCopy(entity, componentContext);
            if (entityToDeepCopy == TriState.FALSE)
            {
                return TriState.TRUE;
            }
            queriesToCopy.put(queryId, null);
        }
        // In update mode a derived query is pointed at its base query's copy. When the base was
        // copied in this run, the query is removed from the DerivedQueryManager map and added back
        // around the id change, so the manager files it under the new base. When the base already
        // had an up-to-date copy in the target, only the id is set and the walk stops here.
        if (entity instanceof DerivedQueryEntity)
        {
            DerivedQueryEntity derivedQuery = (DerivedQueryEntity) entity;
            String baseQueryId = derivedQuery.getBaseQueryId();
            QueryEntity baseQuery = null;
            if (!inFindMode)
            {
                Pair<QueryEntity, Boolean> value = queriesToCopy.get(baseQueryId);
                if (value == null)
                {
                    String newId = queriesAlreadyCopied.get(baseQueryId);
                    if (newId != null)
                    {
                        derivedQuery.setBaseQueryId(newId);
                    }
                    return entityToDeepCopy;
                }
                else
                {
                    baseQuery = value.getFirst();
                    DerivedQueryManager.removeQueryFromBaseDerivedMap(derivedQuery);
                    String newId = baseQuery.getFullyQualifiedId();
                    derivedQuery.setBaseQueryId(newId);
                    DerivedQueryManager.addQueryToBaseDerivedMap(derivedQuery);
                    baseQueryId = newId;
                }
            }
            // In find mode baseQuery is null, so the base query is loaded by id and checked like
            // any other query.
            return entityToDeepCopy.falseOrIndeterminate(checkQueryToDeepCopy(baseQueryId, baseQuery, componentContext));
        }
        return entityToDeepCopy;
    }

    /**
     * Follows the same pattern for functions; the bodies of script functions are also scanned for
     * the entities they invoke.
     */
    private TriState checkFunctionToDeepCopy(final String functionId, final @Nullable Function function,
                                             final ComponentContext componentContext)
    {
        if (checkedFunctions.contains(functionId))
        {
            return TriState.TRUE;
        }
        checkedFunctions.add(functionId);
        Function func = function;
        if (function == null)
        {
            try
            {
                func = ModuleManager.getFunction(functionId);
            }
            catch (DefinitionNotFoundException e)
            {
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            entityToDeepCopy = checkEntityToDeepCopy(func, componentContext);
            if (entityToDeepCopy == TriState.FALSE)
            {
                return TriState.TRUE;
            }
            functionsToCopy.put(functionId, null);
        }
        return entityToDeepCopy.falseOrIndeterminate(findEntitiesToCopyInFunction(func, componentContext));
    }

    /**
     * Only ScriptFunction bodies are scanned; any other function, or a null script, references
     * nothing here. The scan collects referenced entities using the function helper's syntax. Find
     * mode then checks them, and update mode rewrites their ids inside the script text.
     */
    private TriState findEntitiesToCopyInFunction(final Function function, final ComponentContext componentContext)
    {
        if (!(function instanceof ScriptFunction))
        {
            return TriState.TRUE;
        }
        ScriptFunction scriptFunction = (ScriptFunction) function;
        Set<Entity> entities = new HashSet<Entity>();
        String scriptText = scriptFunction.getScriptText();
        if (scriptText == null)
        {
            return TriState.TRUE;
        }
        ModuleUtils.findEntityReferencesInScriptText(scriptText, entities, ScriptHelperType.FUNCTION_HELPER);
        if (inFindMode)
        {
            return findEntitiesToCopyFromScriptReferences(scriptFunction, entities, componentContext);
        }
        return updateCopiedEntitiesInScript(new ScriptFunctionHolder(scriptFunction), entities, componentContext,
                ScriptHelperType.FUNCTION_HELPER);
    }

    /**
     * Checks each entity that a script references. A script may reference only functions, queries
     * and associations; any other kind throws IllegalStateException. The loop returns FALSE at the
     * first refusal.
     */
    private TriState findEntitiesToCopyFromScriptReferences(final Entity entityWithScript, final Set<Entity> entities,
                                                            final ComponentContext componentContext)
    {
        TriState triState = TriState.TRUE;
        for (Entity entity : entities)
        {
            TriState rc;
            ModuleItemType itemType = entity.getItemType();
            if (itemType == ModuleItemType.function)
            {
                Function f = (Function) entity;
                rc = checkFunctionToDeepCopy(f.getFullyQualifiedId(), f, componentContext);
            }
            else if (itemType == ModuleItemType.query)
            {
                QueryEntity query = (QueryEntity) entity;
                rc = checkQueryToDeepCopy(query.getFullyQualifiedId(), query, componentContext);
            }
            else if (itemType == ModuleItemType.association)
            {
                Association association = (Association) entity;
                rc = checkAssociationToDeepCopy(association.getFullyQualifiedId(), association, componentContext);
            }
            else
            {
                throw new IllegalStateException(
                        "while finding entities to copy in " + entity.getItemType() + " id=" + entityWithScript
                                .getFullyQualifiedId() + " unexpected type " + "of entity reference found: " +
                                itemType.name() + " id: " + entity.getFullyQualifiedId());
            }
            if (rc == TriState.FALSE)
            {
                return TriState.FALSE;
            }
            triState = triState.indeterminate(rc);
        }
        return triState;
    }

    /**
     * Update-pass counterpart of findEntitiesToCopyFromScriptReferences. For each referenced
     * entity the script text is rewritten to the copy's id when a copy exists, and the copy, or
     * else the original id, is then visited. Associations are accepted only in function scripts;
     * an association referenced from an execute-script task throws IllegalStateException.
     */
    private TriState updateCopiedEntitiesInScript(final EntityWithScript entityWithScript,
                                                  final Set<Entity> entities, final ComponentContext componentContext,
                                                  final ScriptHelperType helperType)
    {
        TriState triState = TriState.TRUE;
        for (Entity entity : entities)
        {
            TriState rc;
            ModuleItemType itemType = entity.getItemType();
            if (itemType == ModuleItemType.function)
            {
                Pair<String, Function> pair =
                        updateCopiedEntitiesInScript(entityWithScript, (Function) entity, functionsToCopy,
                                functionsAlreadyCopied, helperType);
                rc = checkFunctionToDeepCopy(pair.getFirst(), pair.getSecond(), componentContext);
            }
            else if (itemType == ModuleItemType.query)
            {
                Pair<String, QueryEntity> pair =
                        updateCopiedEntitiesInScript(entityWithScript, (QueryEntity) entity, queriesToCopy,
                                queriesAlreadyCopied, helperType);
                rc = checkQueryToDeepCopy(pair.getFirst(), pair.getSecond(), componentContext);
            }
            else if (itemType == ModuleItemType.association && helperType == ScriptHelperType.FUNCTION_HELPER)
            {
                Pair<String, Association> pair =
                        updateCopiedEntitiesInScript(entityWithScript, (Association) entity, associationsToCopy,
                                associationsAlreadyCopied, helperType);
                rc = checkAssociationToDeepCopy(pair.getFirst(), pair.getSecond(), componentContext);
            }
            else
            {
                throw new IllegalStateException(
                        "while updating entities deep copied in function id=" + entityWithScript.getFullyQualifiedId() +
                                " unexpected type of entity found: " + itemType.name() + " id: " +
                                entity.getFullyQualifiedId());
            }
            if (rc == TriState.FALSE)
            {
                return TriState.FALSE;
            }
            triState = triState.indeterminate(rc);
        }
        return triState;
    }

    /**
     * Rewrites one script reference and returns the id to visit next together with the copy, if
     * any. Example: for a reference to original id S that was copied as T, S becomes T in the
     * script and (T, copy) is returned, so the copy gets walked. If S instead maps to an existing
     * copy U, S becomes U but (S, null) is returned; S is already checked, so nothing more is
     * walked. With neither mapping the script is left alone.
     */
    private static <E extends Entity> Pair<String, E> updateCopiedEntitiesInScript(
            final EntityWithScript entityWithScript, final E entityToReference,
            final Map<String, Pair<E, Boolean>> entitiesToCopy, final Map<String, String> entitiesAlreadyCopied,
            final ScriptHelperType helperType)
    {
        String replacementFqId = null;
        E copiedEntity = null;
        String fqId = entityToReference.getFullyQualifiedId();
        Pair<E, Boolean> pair = entitiesToCopy.get(fqId);
        String idToCheck;
        if (pair == null)
        {
            String newId = entitiesAlreadyCopied.get(fqId);
            if (newId != null)
            {
                replacementFqId = newId;
            }
            idToCheck = fqId;
        }
        else
        {
            copiedEntity = pair.getFirst();
            replacementFqId = copiedEntity.getFullyQualifiedId();
            idToCheck = replacementFqId;
        }
        // A null result from findAndReplaceInvokeId leaves the script text unchanged.
        if (replacementFqId != null)
        {
            String scriptText = entityWithScript.getScriptText();
            assert scriptText != null : "invalid assumption that if script text is null, should not get this far";
            String replacedText =
                    ModuleUtils.findAndReplaceInvokeId(scriptText, entityToReference.getItemType(), fqId,
                            replacementFqId, helperType);
            if (replacedText != null)
            {
                entityWithScript.setScriptText(replacedText);
            }
        }
        return new Pair<String, E>(idToCheck, copiedEntity);
    }

    /**
     * Follows the same pattern for renderers, whose configuration is walked for further
     * references.
     */
    @SuppressWarnings("unchecked")
    private TriState checkRendererToDeepCopy(final String rendererId, final @Nullable RendererEntity renderer,
                                             final ComponentContext componentContext)
    {
        if (checkedRenderers.contains(rendererId))
        {
            return TriState.TRUE;
        }
        checkedRenderers.add(rendererId);
        RendererEntity r = renderer;
        if (renderer == null)
        {
            try
            {
                r = ModuleManager.getRenderer(rendererId);
            }
            catch (DefinitionNotFoundException e)
            {
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            entityToDeepCopy = checkEntityToDeepCopy(r, componentContext);
            if (entityToDeepCopy == TriState.FALSE)
            {
                return TriState.TRUE;
            }
            renderersToCopy.put(rendererId, null);
        }
        return entityToDeepCopy.falseOrIndeterminate(findEntitiesToCopyInConfigDataObject(r.getConfiguration(),
                componentContext));
    }

    /**
     * Follows the same pattern for tasks; the walk covers the task's inputs, context,
     * configuration or script, and flow.
     */
    private TriState checkTaskToDeepCopy(final String taskId, final @Nullable Task task,
                                         final ComponentContext componentContext)
    {
        if (checkedTasks.contains(taskId))
        {
            return TriState.TRUE;
        }
        checkedTasks.add(taskId);
        Task taskToCheck = task;
        if (task == null)
        {
            try
            {
                taskToCheck = ModuleManager.getTask(taskId);
            }
            catch (DefinitionNotFoundException e)
            {
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            entityToDeepCopy = checkEntityToDeepCopy(taskToCheck, componentContext);
            if (entityToDeepCopy == TriState.FALSE)
            {
                return TriState.TRUE;
            }
            tasksToCopy.put(taskId, null);
        }
        return entityToDeepCopy.falseOrIndeterminate(findEntitiesToCopyInTask(taskToCheck, componentContext));
    }

    /**
     * Follows the same pattern for associations, walking their inputs, context and configuration.
     */
    private TriState checkAssociationToDeepCopy(final String associationId,
                                                final @Nullable Association associationToCheck,
                                                final ComponentContext componentContext)
    {
        if (checkedAssociations.contains(associationId))
        {
            return TriState.TRUE;
        }
        checkedAssociations.add(associationId);
        Association association = associationToCheck;
        if (associationToCheck == null)
        {
            try
            {
                association = ModuleManager.getAssociation(associationId);
            }
            catch (DefinitionNotFoundException e)
            {
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            entityToDeepCopy = checkEntityToDeepCopy(association, componentContext);
            if (entityToDeepCopy == TriState.FALSE)
            {
                return TriState.TRUE;
            }
            associationsToCopy.put(associationId, null);
        }
        return entityToDeepCopy.falseOrIndeterminate(findEntitiesToCopyInAssociation(association, componentContext));
    }

    /**
     * Follows the same pattern for icons, walking the icon's configuration.
     */
    private TriState checkIconToDeepCopy(final String iconId, final @Nullable Icon icon,
                                         final ComponentContext componentContext)
    {
        if (checkedIcons.contains(iconId))
        {
            return TriState.TRUE;
        }
        checkedIcons.add(iconId);
        Icon iconToCheck = icon;
        if (icon == null)
        {
            try
            {
                iconToCheck = ModuleManager.getIcon(iconId);
            }
            catch (DefinitionNotFoundException e)
            {
                return TriState.TRUE;
            }
        }
        TriState entityToDeepCopy = TriState.TRUE;
        if (inFindMode)
        {
            entityToDeepCopy = checkEntityToDeepCopy(iconToCheck, componentContext);
            if (entityToDeepCopy == TriState.FALSE)
            {
                return TriState.TRUE;
            }
            iconsToCopy.put(iconId, null);
        }
        return entityToDeepCopy.falseOrIndeterminate(findEntitiesToCopyInConfigDataObject(
                iconToCheck.getConfiguration(), componentContext));
    }

    /**
     * Allows the view when it lists no roles or when the user holds any one of them. Otherwise it
     * replaces the errors with deepCopyViewRoleNotSatisfied and returns FALSE, which aborts the
     * whole copy.
     */
    private static boolean checkViewRoles(final View viewToCheck, final ComponentContext componentContext)
    {
        Collection<String> allowedRoles = viewToCheck.getAllowedRoles();
        if (allowedRoles.isEmpty())
        {
            return true;
        }
        for (String role : allowedRoles)
        {
            if (ROLE_SERVICE.userRoleIsAllowed(componentContext.getUser(), role))
            {
                return true;
            }
        }
        addError(componentContext, "deepCopyViewRoleNotSatisfied",
                viewToCheck.getDisplayName(componentContext.getLocale()));
        return false;
    }

    /**
     * Walks the contents of a view in a fixed order: context input defaults, context values,
     * configuration and flow. After those come either the forward-referenced view or the windows
     * of a composite view. It returns FALSE at the first refusal and otherwise the states combined
     * with indeterminate.
     */
    private TriState findEntitiesToCopyInView(final View view, final ComponentContext componentContext)
    {
        TriState triState = TriState.TRUE;
        TriState rc = findEntitiesToCopyInContextInputs(view.getContextInputs(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        rc = findEntitiesToCopyInContext(view.getContext(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        rc = findEntitiesToCopyInConfigDataObject(view.getConfiguration(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        rc = findEntitiesToCopyInFlow(view.getFlow(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);

        // A forward-reference view names another view by id. In update mode that id is moved to
        // the copy, or to an existing up-to-date copy, before the named view is visited.
        if (view instanceof EntityForwardReference)
        {
            EntityForwardReference fwdRef = (EntityForwardReference) view;
            String fwdRefId = fwdRef.getForwardReferenceId();
            View copiedView = null;
            if (!inFindMode)
            {
                Pair<View, Boolean> value = viewsToCopy.get(fwdRefId);
                if (value == null)
                {
                    String newId = viewsAlreadyCopied.get(fwdRefId);
                    if (newId != null)
                    {
                        fwdRef.setForwardReferenceId(newId);
                    }
                }
                else
                {
                    copiedView = value.getFirst();
                    String fullyQualifiedId = copiedView.getFullyQualifiedId();
                    fwdRef.setForwardReferenceId(fullyQualifiedId);
                    fwdRefId = fullyQualifiedId;
                }
            }
            // In find mode copiedView is null, so the named view is loaded and checked by id.
            rc = checkViewToDeepCopy(fwdRefId, copiedView, componentContext);
            if (rc == TriState.FALSE)
            {
                return TriState.FALSE;
            }
            triState = triState.indeterminate(rc);
        }
        else if (view instanceof CompositeView)
        {
            // Each window adds its own context and configuration. A nested view belongs to the
            // window and is walked in place, without the checked-view guard. A referenced view is
            // visited by id, and the window's view id is rewritten when a copy exists.
            Collection<Window> windows = ((CompositeView) view).getWindows();
            for (Window window : windows)
            {
                rc = findEntitiesToCopyInContext(window.getContext(), componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                triState = triState.indeterminate(rc);
                rc = findEntitiesToCopyInConfigDataObject(window.getConfiguration(), componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                triState = triState.indeterminate(rc);
                if (window.isViewNested())
                {
                    try
                    {
                        rc = findEntitiesToCopyInView(window.getView(), componentContext);
                        if (rc == TriState.FALSE)
                        {
                            return TriState.FALSE;
                        }
                        triState = triState.indeterminate(rc);
                    }
                    catch (DefinitionNotFoundException e)
                    {
                        // A missing nested view is only logged, and the remaining windows are
                        // still walked.
                        LOG.error("nested view not found. ViewId=" + view.getFullyQualifiedId() + " windowId=" +
                                  window.getId() + " nestedViewId=" + window.getViewId());
                    }
                }
                else
                {
                    String viewId = window.getViewId();
                    Pair<TriState, String> result = checkViewToDeepCopy(componentContext, viewId);
                    String newId = result.getSecond();
                    if (newId != null)
                    {
                        window.setViewId(newId);
                    }
                    rc = result.getFirst();
                    if (rc == TriState.FALSE)
                    {
                        return TriState.FALSE;
                    }
                    triState = triState.indeterminate(rc);
                }
            }
        }
        return triState;
    }

    /**
     * Visits a view known only by id and returns the id the caller must store. That is the copy's
     * id when the view was copied in this run, in which case the copy is walked. It is the id of
     * an existing up-to-date copy when there is one; the original id is then visited and, already
     * checked, ends at once. It is null when nothing changes, which is always the case in find
     * mode.
     */
    @SuppressWarnings({ "ConstantConditions" })
    private Pair<TriState, String> checkViewToDeepCopy(final @NotNull ComponentContext componentContext,
                                                       final @NotNull String viewId)
    {
        String newId = null;
        View view = null;
        String viewIdToCheck = viewId;
        if (!inFindMode)
        {
            Pair<View, Boolean> value = viewsToCopy.get(viewId);
            if (value == null)
            {
                newId = viewsAlreadyCopied.get(viewId);
            }
            else
            {
                view = value.getFirst();
                String fullyQualifiedId = view.getFullyQualifiedId();
                newId = fullyQualifiedId;
                viewIdToCheck = fullyQualifiedId;
            }
        }
        TriState rc = checkViewToDeepCopy(viewIdToCheck, view, componentContext);
        return Pair.make(rc, newId);
    }

    /**
     * Walks a task's inputs and context, then its configuration or, for the wcf.execute-script
     * component, the references in its script, and finally its flow.
     */
    private TriState findEntitiesToCopyInTask(final Task task, final ComponentContext componentContext)
    {
        TriState triState = TriState.TRUE;
        TriState rc = findEntitiesToCopyInContextInputs(task.getContextInputs(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        rc = findEntitiesToCopyInContext(task.getContext(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        ConfigDataObject configuration = task.getConfiguration();
        // For an execute-script task the configuration is not walked as config data; only the
        // script text is scanned, using the task script helper's syntax.
        if (!"wcf.execute-script".equals(task.getComponentId()))
        {
            rc = findEntitiesToCopyInConfigDataObject(configuration, componentContext);
            if (rc == TriState.FALSE)
            {
                return TriState.FALSE;
            }
            triState = triState.indeterminate(rc);
        }
        else
        {
            // The script sits in the configuration's script property and may be unset, in which
            // case nothing is scanned.
            String scriptText = (String) configuration.get("script");
            if (scriptText != null)
            {
                Set<Entity> entities = new HashSet<Entity>();
                ModuleUtils.findEntityReferencesInScriptText(scriptText, entities,
                        ScriptHelperType.TASK_SCRIPT_HELPER);
                if (inFindMode)
                {
                    rc = findEntitiesToCopyFromScriptReferences(task, entities, componentContext);
                }
                else
                {
                    rc = updateCopiedEntitiesInScript(new ExecuteScriptTask(task), entities, componentContext,
                            ScriptHelperType.TASK_SCRIPT_HELPER);
                }
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                triState = triState.indeterminate(rc);
            }
        }
        return triState.falseOrIndeterminate(findEntitiesToCopyInFlow(task.getFlow(), componentContext));
    }

    private TriState findEntitiesToCopyInAssociation(final Association association,
                                                     final ComponentContext componentContext)
    {
        TriState triState = TriState.TRUE;
        TriState rc = findEntitiesToCopyInContextInputs(association.getContextInputs(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        rc = findEntitiesToCopyInContext(association.getContext(), componentContext);
        if (rc == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        triState = triState.indeterminate(rc);
        return triState.falseOrIndeterminate(findEntitiesToCopyInConfigDataObject(association.getConfiguration(),
                componentContext));
    }

    /**
     * Checks the default value of every context input; inputs without a default are skipped.
     */
    private TriState findEntitiesToCopyInContextInputs(final Map<String, ContextInput> inputs,
                                                       final ComponentContext componentContext)
    {
        TriState state = TriState.TRUE;
        for (ContextInput input : inputs.values())
        {
            Object defaultValue = input.getDefaultValue();
            if (defaultValue != null)
            {
                TriState rc = checkValue(defaultValue, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
        }
        return state;
    }

    /**
     * Checks every value of a context map, stopping at the first FALSE.
     */
    private TriState findEntitiesToCopyInContext(final Map<String, Object> context,
                                                 final ComponentContext componentContext)
    {
        TriState state = TriState.TRUE;
        for (Object o : context.values())
        {
            TriState rc = checkValue(o, componentContext);
            if (rc == TriState.FALSE)
            {
                return TriState.FALSE;
            }
            state = state.indeterminate(rc);
        }
        return state;
    }

    /**
     * Helper method to examine a value that is part of a context or a runtime value.
     *
     * @param value value to be examined
     * @param componentContext component context
     * @return FALSE if the copy is not allowed, otherwise the combined state of the referenced entities;
     *         null is returned if value isn't one of the reference classes or a runtime value.
     */
    @Nullable
    private TriState checkValue(final Object value, final ComponentContext componentContext)
    {
        if (value instanceof IconReference)
        {
            return checkIconReference((IconReference) value, componentContext);
        }
        else if (value instanceof ViewReference)
        {
            return checkViewReference((ViewReference) value, componentContext);
        }
        else if (value instanceof AssociationReference)
        {
            return checkAssociationReference((AssociationReference) value, componentContext);
        }
        else if (value instanceof FunctionReference)
        {
            return checkFunctionReference((FunctionReference) value, componentContext);
        }
        else if (value instanceof RuntimeValue)
        {
            // The finder is reset for each value, so the state it returns covers only this runtime
            // value and what it reaches.
            rvEntityFinder.reset(componentContext);
            RuntimeValue rv = (RuntimeValue) value;
            rv.accept(rvEntityFinder);
            return rvEntityFinder.getState();
        }
        return null;
    }

    /**
     * Walks every set property of a config object and dispatches on the property's declared value
     * class. Unset properties are skipped, a null object counts as TRUE, and the first refusal
     * returns FALSE. The shared runtime-value finder is reset at the start.
     */
    private TriState findEntitiesToCopyInConfigDataObject(final ConfigDataObject configDataObject,
                                                          final ComponentContext componentContext)
    {
        if (configDataObject == null)
        {
            return TriState.TRUE;
        }
        rvEntityFinder.reset(componentContext);
        TriState state = TriState.TRUE;
        ConfigType type = configDataObject.getType();
        Collection<ConfigProperty> properties = type.getProperties();
        for (ConfigProperty configProperty : properties)
        {
            if (!configDataObject.isSet(configProperty))
            {
                continue;
            }
            ConfigType propertyType = configProperty.getValueType();
            Class<?> typeClass = propertyType.getInstanceClass();
            TriState rc;
            // Each renderer kind is passed on with its own RendererType, which checkRenderers uses
            // to build a replacement reference of the same kind.
            if (ErrorRenderer.class.isAssignableFrom(typeClass))
            {
                rc = checkRenderers(configDataObject, configProperty, RendererType.ERROR, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
            else if (NullRenderer.class.isAssignableFrom(typeClass))
            {
                rc = checkRenderers(configDataObject, configProperty, RendererType.NULL, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
            else if (DataRenderer.class.isAssignableFrom(typeClass))
            {
                rc = checkRenderers(configDataObject, configProperty, RendererType.STANDARD, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
            else if (Reaction.class.isAssignableFrom(typeClass))
            {
                rc = checkReaction(configDataObject, configProperty, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
            else if (ConfigDataObject.class.isAssignableFrom(typeClass) && !propertyType.isEnum())
            {
                // enums implement ConfigDataObject
                rc = checkConfigDataObject(configDataObject, configProperty, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
            else
            {
                // Any other property holds a plain value, a reference, a runtime value or an image
                // reference, all of which checkProperty handles.
                rc = checkProperty(configProperty, configDataObject, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                state = state.indeterminate(rc);
            }
        }
        return state;
    }

    /**
     * Find mode records an image path only when CustomURLHandler places it inside the source
     * module. The update pass replaces the value with a reference to the copied file when
     * analyzeFilesToCopy produced one. Values of other types are ignored.
     */
    private void checkForImageReference(final ConfigDataObject configDataObject, final ConfigProperty configProperty)
    {
        Object value = configDataObject.get(configProperty);
        if (inFindMode)
        {
            if (value instanceof ImageReference)
            {
                String filePath = ((ImageReference) value).getImageString();
                if (CustomURLHandler.isResourceInModule(filePath, srcModule.getFullyQualifiedId()))
                {
                    filesToCopy.put(filePath, null);
                }
            }
        }
        else
        {
            if (value instanceof ImageReference)
            {
                String newFilePath = filesToCopy.get(((ImageReference) value).getImageString());
                if (newFilePath != null)
                {
                    configDataObject.set(configProperty, new ImageReference(newFilePath));
                }
            }
        }
    }

    /**
     * Handles one renderer-valued property. In update mode the property is replaced by a new
     * reference of the same kind that names the copy or an existing up-to-date copy. The renderer
     * is then visited, and only a copy made in this run is walked again.
     */
    private TriState checkRenderers(final ConfigDataObject configDataObject, final ConfigProperty configProperty,
                                    final RendererType rendererType, final ComponentContext componentContext)
    {
        assert !configProperty.isMany() :
                "invalid assumption that there are no isMany properties of type ErrorRenderer nor NullRenderer";
        DataRenderer renderer = (DataRenderer) configDataObject.get(configProperty);
        assert renderer != null : "property '" + configProperty.getName() + "' isn't actually set";
        String rendererId = renderer.getId();
        RendererEntity copiedRenderer = null;
        if (!inFindMode)
        {
            Pair<RendererEntity, Boolean> value = renderersToCopy.get(rendererId);
            if (value == null)
            {
                String newId = renderersAlreadyCopied.get(rendererId);
                if (newId != null)
                {
                    configDataObject.set(configProperty, createRenderer(rendererType, newId));
                }
            }
            else
            {
                copiedRenderer = value.getFirst();
                String copiedRendererId = copiedRenderer.getFullyQualifiedId();
                configDataObject.set(configProperty, createRenderer(rendererType, copiedRendererId));
                rendererId = copiedRendererId;
            }
        }
        return checkRendererToDeepCopy(rendererId, copiedRenderer, componentContext);
    }

    /**
     * ERROR and NULL get their own reference classes; every other RendererType, STANDARD included,
     * gets a DataRendererReference.
     */
    private static DataRenderer createRenderer(final RendererType rendererType, final String newId)
    {
        RendererReference reference;
        if (rendererType == RendererType.ERROR)
        {
            reference = new ErrorRendererReference(newId);
        }
        else if (rendererType == RendererType.NULL)
        {
            reference = new NullRendererReference(newId);
        }
        else
        {
            reference = new DataRendererReference(newId);
        }
        return reference;
    }

    /**
     * In update mode the reference is pointed at the icon's copy or at an existing up-to-date
     * copy, and the id visited next follows it. A copy made in this run is passed on as an object,
     * while an existing copy is loaded by id.
     */
    private TriState checkIconReference(final IconReference iconReference, final ComponentContext componentContext)
    {
        String iconId = iconReference.getIconId();
        String iconIdToCheck = iconId;
        Icon iconToCheck = null;
        if (!inFindMode)
        {
            Pair<Icon, Boolean> value = iconsToCopy.get(iconId);
            if (value == null)
            {
                String newId = iconsAlreadyCopied.get(iconId);
                if (newId != null)
                {
                    iconReference.setIconId(newId);
                    iconIdToCheck = newId;
                }
            }
            else
            {
                Icon copiedIcon = value.getFirst();
                String copiedIconId = copiedIcon.getFullyQualifiedId();
                iconReference.setIconId(copiedIconId);
                iconIdToCheck = copiedIconId;
                iconToCheck = copiedIcon;
            }
        }
        return checkIconToDeepCopy(iconIdToCheck, iconToCheck, componentContext);
    }

    /**
     * Nested view references are not followed here and count as TRUE; any other reference is
     * handled like an icon reference in checkIconReference.
     */
    private TriState checkViewReference(final ViewReference viewReference, final ComponentContext componentContext)
    {
        if (viewReference.isViewNested())
        {
            return TriState.TRUE;
        }
        String viewId = viewReference.getViewId();
        String viewIdToCheck = viewId;
        View viewToCheck = null;
        if (!inFindMode)
        {
            Pair<View, Boolean> value = viewsToCopy.get(viewId);
            if (value == null)
            {
                String newId = viewsAlreadyCopied.get(viewId);
                if (newId != null)
                {
                    viewReference.setViewId(newId);
                    viewIdToCheck = newId;
                }
            }
            else
            {
                View copiedView = value.getFirst();
                String copiedViewId = copiedView.getFullyQualifiedId();
                viewReference.setViewId(copiedViewId);
                viewIdToCheck = copiedViewId;
                viewToCheck = copiedView;
            }
        }
        return checkViewToDeepCopy(viewIdToCheck, viewToCheck, componentContext);
    }

    /**
     * Applies the same rewrite-then-visit steps as checkIconReference, for associations.
     */
    private TriState checkAssociationReference(final AssociationReference associationReference,
                                               final ComponentContext componentContext)
    {
        String associationId = associationReference.getAssociationId();
        String associationIdToCheck = associationId;
        Association associationToCheck = null;
        if (!inFindMode)
        {
            Pair<Association, Boolean> value = associationsToCopy.get(associationId);
            if (value == null)
            {
                String newId = associationsAlreadyCopied.get(associationId);
                if (newId != null)
                {
                    associationReference.setAssociationId(newId);
                    associationIdToCheck = newId;
                }
            }
            else
            {
                Association copiedAssociation = value.getFirst();
                String copiedAssociationId = copiedAssociation.getFullyQualifiedId();
                associationReference.setAssociationId(copiedAssociationId);
                associationIdToCheck = copiedAssociationId;
                associationToCheck = copiedAssociation;
            }
        }
        return checkAssociationToDeepCopy(associationIdToCheck, associationToCheck, componentContext);
    }

    /**
     * Applies the same rewrite-then-visit steps as checkIconReference, for functions.
     */
    @SuppressWarnings({ "TypeMayBeWeakened" })
    private TriState checkFunctionReference(final FunctionReference functionReference,
                                            final ComponentContext componentContext)
    {
        String functionId = functionReference.getFunctionId();
        String functionIdToCheck = functionId;
        Function functionToCheck = null;
        if (!inFindMode)
        {
            Pair<Function, Boolean> value = functionsToCopy.get(functionId);
            if (value == null)
            {
                String newId = functionsAlreadyCopied.get(functionId);
                if (newId != null)
                {
                    functionReference.setFunctionId(newId);
                    functionIdToCheck = newId;
                }
            }
            else
            {
                Function copiedFunction = value.getFirst();
                String copiedFunctionId = copiedFunction.getFullyQualifiedId();
                functionReference.setFunctionId(copiedFunctionId);
                functionIdToCheck = copiedFunctionId;
                functionToCheck = copiedFunction;
            }
        }
        return checkFunctionToDeepCopy(functionIdToCheck, functionToCheck, componentContext);
    }

    /**
     * Walks a reaction-valued property with the shared reaction finder. An IOException from the
     * visitor is only logged, and the state gathered up to that point is returned.
     */
    @SuppressWarnings({ "ThrowableInstanceNeverThrown", "ThrowableResultOfMethodCallIgnored" })
    private TriState checkReaction(final ConfigDataObject configDataObject, final ConfigProperty configProperty,
                                   final ComponentContext componentContext)
    {
        Reaction reaction = (Reaction) configDataObject.get(configProperty);
        assert reaction != null : "property '" + configProperty.getName() + "' isn't actually set";
        reactionEntityFinder.reset(componentContext);
        try
        {
            reaction.accept(reactionEntityFinder);
        }
        catch (IOException e)
        {
            LOG.error("unexpected IOException", e);
        }
        return reactionEntityFinder.getState();
    }

    /**
     * Walks nested config objects. A list property is walked item by item, skipping non-config
     * items and stopping after the first FALSE; a single value is walked only when it is a config
     * object.
     */
    private TriState checkConfigDataObject(final ConfigDataObject configDataObject, final ConfigProperty configProperty,
                                           final ComponentContext componentContext)
    {
        TriState state = TriState.TRUE;
        if (configProperty.isMany())
        {
            List<?> items = configDataObject.getList(configProperty.getName());
            for (Object item : items)
            {
                if (item instanceof ConfigDataObject)
                {
                    TriState rc =
                            findEntitiesToCopyInConfigDataObject((ConfigDataObject) item, componentContext);
                    state = state.falseOrIndeterminate(rc);
                    if (rc == TriState.FALSE)
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            Object o = configDataObject.get(configProperty);
            // might be an enumeration which implements ConfigDataObject
            if (o instanceof ConfigDataObject)
            {
                TriState rc = findEntitiesToCopyInConfigDataObject((ConfigDataObject) o, componentContext);
                state = state.falseOrIndeterminate(rc);
            }
        }
        return state;
    }

    /**
     * Handles plain properties. A list edited as runtime values has each item visited by the
     * runtime-value finder; other lists and single values go through checkValue. A value that
     * checkValue does not recognize is tested as an image reference, and a single such value
     * counts as TRUE.
     */
    private TriState checkProperty(final ConfigProperty configProperty, final ConfigDataObject configDataObject,
                                   final ComponentContext componentContext)
    {
        if (configProperty.isMany())
        {
            ConfigProperty.EditMode editMode = configProperty.getEditMode();
            if (editMode == ConfigProperty.EditMode.runtimeValue)
            {
                TriState state = TriState.TRUE;
                // The finder is not reset per item, so each state read here also reflects the
                // items visited before it.
                List<RuntimeValue> items = configDataObject.getList(configProperty.getName());
                for (RuntimeValue item : items)
                {
                    item.accept(rvEntityFinder);
                    TriState rc = rvEntityFinder.getState();
                    if (rc == TriState.FALSE)
                    {
                        return TriState.FALSE;
                    }
                    state = state.indeterminate(rc);

                }
                return state;
            }

            TriState state = TriState.TRUE;
            List<?> items = configDataObject.getList(configProperty.getName());
            for (Object item : items)
            {
                TriState rc = checkValue(item, componentContext);
                if (rc == TriState.FALSE)
                {
                    return TriState.FALSE;
                }
                else if (rc == null)
                {
                    checkForImageReference(configDataObject, configProperty);
                }
                else
                {
                    state = state.indeterminate(rc);
                }
            }
            return state;
        }
        else
        {
            Object value = configDataObject.get(configProperty);
            TriState rc = checkValue(value, componentContext);
            if (rc == null)
            {
                checkForImageReference(configDataObject, configProperty);
                return TriState.TRUE;
            }
            return rc;
        }
    }

    /**
     * Visits the reaction of every action in the flow with a freshly reset reaction finder.
     * Actions without a reaction add nothing, and a null flow counts as TRUE.
     */
    @SuppressWarnings({ "ThrowableInstanceNeverThrown", "ThrowableResultOfMethodCallIgnored" })
    private TriState findEntitiesToCopyInFlow(final Flow flow, final ComponentContext componentContext)
    {
        if (flow == null)
        {
            return TriState.TRUE;
        }
        TriState triState = TriState.TRUE;
        Collection<Action> actions = flow.getActions();
        for (Action action : actions)
        {
            reactionEntityFinder.reset(componentContext);
            try
            {
                Reaction reaction = action.getReaction();
                if (reaction != null)
                {
                    reaction.accept(reactionEntityFinder);
                }
            }
            catch (IOException e)
            {
                LOG.error("unexpected IOException", e);
            }
            TriState state = reactionEntityFinder.getState();
            if (state == TriState.FALSE)
            {
                return TriState.FALSE;
            }
            triState = triState.indeterminate(state);
        }
        return triState;
    }

    /**
     * Decides, in find mode only, whether an entity must be copied. It returns TRUE when
     * copyAllFromSrcModule is set and the id's prefix names the source module. It returns FALSE,
     * meaning no copy is needed, when the entity is public or its module shares an ancestor with
     * the target. Otherwise it adds a privateEntity error naming the kind, entity and module and
     * returns INDETERMINATE; callers copy on TRUE and INDETERMINATE alike.
     */
    private TriState checkEntityToDeepCopy(final Entity entity, final ComponentContext componentContext)
    {
        assert inFindMode : "invalid assumption that we're in find mode";
        // The QName prefix of a fully qualified id is taken as the id of the owning module.
        QName name = new QName(entity.getFullyQualifiedId());
        String entityModuleId = name.getPrefix();
        if (copyAllFromSrcModule && srcModule.getFullyQualifiedId().equals(entityModuleId))
        {
            return TriState.TRUE;
        }
        if (entity.isPublic())
        {
            return TriState.FALSE;
        }
        if (entity.getModule().hasCommonAncestor(targetModule))
        {
            // private from common parent
            return TriState.FALSE;
        }
        Locale locale = componentContext.getLocale();
        String itemTypeName = Constants.I18N.getString(locale, entity.getItemType().name());
        componentContext.getErrors().add(Constants.I18N.getString(locale, "privateEntity", itemTypeName,
                entity.getDisplayName(locale), entity.getModule().getDisplayName(locale)));
        return TriState.INDETERMINATE;
    }

    /**
     * Each of these wrappers runs analyzeEntitiesToCopy for one kind, with that kind's maps and
     * failure message key.
     */
    private void analyzeViewsToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.view, viewsToCopy, viewsAlreadyCopied, "viewCopyFailed",
                componentContext);
    }

    private void analyzeQueriesToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.query, queriesToCopy, queriesAlreadyCopied, "queryCopyFailed",
                componentContext);
    }

    private void analyzeFunctionsToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.function, functionsToCopy, functionsAlreadyCopied, "functionCopyFailed",
                componentContext);
    }

    private void analyzeRenderersToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.renderer, renderersToCopy, renderersAlreadyCopied, "rendererCopyFailed",
                componentContext);
        // The RendererManager is refreshed for the target module only when renderer copies were
        // added.
        if (!renderersToCopy.isEmpty())
        {
            RendererManager.refreshForModule(targetModule);
        }
    }

    private void analyzeTasksToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.task, tasksToCopy, tasksAlreadyCopied, "taskCopyFailed", componentContext);
    }

    private void analyzeAssociationsToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.association, associationsToCopy, associationsAlreadyCopied,
                "associationCopyFailed", componentContext);
    }

    private void analyzeIconsToCopy(final ComponentContext componentContext)
    {
        analyzeEntitiesToCopy(ModuleItemType.icon, iconsToCopy, iconsAlreadyCopied, "iconCopyFailed", componentContext);
    }

    /**
     * Turns every recorded id of one kind into a copy in the target module, and stores the copy
     * with its replaced flag as the map value. Ids with an up-to-date copy already in the target
     * move to entitiesAlreadyCopied and are removed. Ids whose copy fails are removed with an
     * error message.
     */
    private <E extends Entity> void analyzeEntitiesToCopy(final ModuleItemType entityType,
                                                          final Map<String, Pair<E, Boolean>> entitiesToCopy,
                                                          final Map<String, String> entitiesAlreadyCopied,
                                                          final String entityCopyFailedKey,
                                                          final ComponentContext componentContext)
    {
        // Kinds whose entity class implements UnitTestableEntity also get their unit tests copied.
        boolean hasUnitTests = UnitTestableEntity.class.isAssignableFrom(entityType.getSuperClass());
        Locale locale = componentContext.getLocale();
        String moduleId;
        // Removal goes through the iterator, and put on an existing key does not change the
        // HashMap's structure, so updating values inside this loop keeps the iterator valid.
        Iterator<String> iterator = entitiesToCopy.keySet().iterator();
        while (iterator.hasNext())
        {
            String id = iterator.next();
            E entityCopy;
            E originalEntity;
            boolean entityReplaced = false;
            try
            {
                QName qName = new QName(id);
                moduleId = qName.getPrefix();
                String entityId = qName.getPostfix();
                Definition originalDefinition;
                // Entities outside the source module get here only when private, because public
                // ones are never recorded.
                if (srcModule.getFullyQualifiedId().equals(moduleId))
                {
                    originalDefinition = srcModule.getDefinition(entityType, entityId);
                }
                else
                {
                    Module module = ModuleManager.getModule(moduleId);
                    originalDefinition = module.getDefinition(entityType, entityId);
                    assert !((Entity) originalDefinition).isPublic() : "entity is unexpectedly public, id=" + entityId;
                }
                //noinspection unchecked
                originalEntity = (E) originalDefinition;
                UUID originalUuid = originalEntity.getUuid();
                long originalTimestamp = originalEntity.getTimestamp();
                // An existing copy in the target is found through the original's uuid, which each
                // copy stores as its originating uuid.
                Entity entityByOUuid = targetModule.getEntityByOriginatingUuid(entityType, originalUuid);
                if (entityByOUuid != null)
                {
                    // Example: an original with timestamp 500 and an existing copy made from 500
                    // means the copy is current and is reused; an original timestamp of 600 means
                    // the original changed since, so it is copied again.
                    if (originalTimestamp <= entityByOUuid.getOriginatingTimestamp())
                    {
                        entitiesAlreadyCopied.put(originalEntity.getFullyQualifiedId(),
                                entityByOUuid.getFullyQualifiedId());
                        iterator.remove();
                        continue;
                    }
                    // copy a newer version
                    String idOfCopy = entityByOUuid.getId();
                    // The stale copy is dropped and the new copy takes over its id and uuid.
                    // References in the target module that already point at the old copy then
                    // resolve to the new one.
                    //noinspection unchecked
                    E temp = (E) originalEntity.createCopy(null, locale);
                    // The new copy is made with no module before the stale copy is removed, so a
                    // ModuleOperationException from createCopy leaves the stale copy in place.
                    targetModule.removeDefinition(entityType, idOfCopy);
                    entityCopy = temp;
                    entityCopy.initialize(targetModule);
                    entityCopy.setId(idOfCopy);
                    entityCopy.setUuid(entityByOUuid.getUuid());
                    entityCopy.setOriginatingUuid(originalUuid);
                    entityCopy.setOriginatingTimestamp(originalTimestamp);
                    entityReplaced = true;
                }
                else
                {
                    // A first copy records the original's uuid and timestamp, which later runs use
                    // to find it and judge whether it is stale.
                    entityCopy = (E) originalEntity.createCopy(targetModule, locale);
                    entityCopy.setOriginatingUuid(originalUuid);
                    entityCopy.setOriginatingTimestamp(originalTimestamp);
                }
            }
            catch (ModuleOperationException e)
            {
                // A failed copy is only reported, and the remaining entities of this kind are
                // still copied.
                LOG.warn("Failed to copy " + entityType + ", id=" + id, e);
                componentContext.getErrors().add(Constants.I18N.getString(locale, entityCopyFailedKey));
                iterator.remove();
                continue;
            }
            // Unit tests are copied after the copy joins the target module, since copyUnitTests
            // needs the copy's suite.
            targetModule.addDefinition(entityCopy);
            if (hasUnitTests)
            {
                copyUnitTests(originalEntity, entityCopy);
            }
            entitiesToCopy.put(id, new Pair<E, Boolean>(entityCopy, entityReplaced));
        }
    }

    /**
     * Copies the original entity's unit tests into the suite of its copy.
     */
    @SuppressWarnings({ "unchecked" })
    private static <E extends Entity> void copyUnitTests(final E originalEntity, final E entityCopy)
    {
        assert originalEntity instanceof UnitTestableEntity;
        assert entityCopy instanceof UnitTestableEntity;
        Suite newSuite = ((UnitTestableEntity) entityCopy).getSuite();
        assert newSuite != null : "invalid assumption that copied entity has module set";
        UnitTestableEntity srcUtEntity = (UnitTestableEntity) originalEntity;
        srcUtEntity.copyUnitTests(newSuite);
    }

    /**
     * Copies each recorded image file and maps its path to the copied file's URL. Paths that
     * CustomURLHandler cannot parse keep a null value, and paths whose copy fails are removed.
     */
    private void analyzeFilesToCopy()
    {
        String filePath;
        Iterator<String> iterator = filesToCopy.keySet().iterator();
        while (iterator.hasNext())
        {
            filePath = iterator.next();
            Pair<String, String> pair = CustomURLHandler.parseUrl(filePath);
            if (pair == null)
            {
                continue;
            }
            String moduleId = pair.getFirst();
            String resourceName = pair.getSecond();
            int resourceIndex = CustomURLHandler.getModuleThemeResourceIndex(resourceName);
            // With an index of 0 the resource is copied as one file from the public folder of its
            // module under the same name, and is addressed as WCFMODULE:<target id>/<resource
            // name>; any other index goes to copyThemeFiles.
            if (resourceIndex == 0)
            {
                if (!copyFile(moduleId, "public/" + resourceName))
                {
                    iterator.remove();
                    continue;
                }
                filesToCopy.put(filePath,
                        "WCFMODULE:" + targetModule.getFullyQualifiedId() + '/' + resourceName);
            }
            else
            {
                if (!copyThemeFiles(filePath, resourceIndex, moduleId))
                {
                    iterator.remove();
                    continue;
                }
            }
        }
    }

    /**
     * Streams one file from the given module's storage to the same name in the target module's
     * storage. It returns false after logging an IOException, and both streams are closed quietly
     * in every case.
     */
    private boolean copyFile(final String moduleId, final String fileName)
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = PERSISTENCE_SERVICE.get(moduleId, fileName);
            String targetModuleId = targetModule.getFullyQualifiedId();
            os = PERSISTENCE_SERVICE.store(targetModuleId, fileName);
            IOUtils.copy(is, os);
            return true;
        }
        catch (IOException e)
        {
            LOG.error("failed to copy file: " + fileName, e);
        }
        finally
        {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }
        return false;
    }

    /**
     * Copies every file in the source module's public folder that matches the name following the
     * module id in the path. The path maps to WCFMODULETHEME:<target id>/<name> once any copy
     * succeeds. Example: with resourceIndex 20 and a five-character module id, the name starts at
     * index 26, skipping one separator character. Returns false when nothing matches, the search
     * fails or no file copies.
     */
    private boolean copyThemeFiles(final String filePath, final int resourceIndex, final String moduleId)
    {
        String fileName = filePath.substring(resourceIndex + moduleId.length() + 1);
        Collection<String> resources;
        try
        {
            resources = PERSISTENCE_SERVICE.findWithFilter(moduleId, "public/",
                    (Filter) new NameFilter(fileName));
        }
        catch (IOException e)
        {
            LOG.error("error finding theme files: " + fileName, e);
            return false;
        }
        if (resources.isEmpty())
        {
            return false;
        }
        boolean aCopyMade = false;
        String targetModuleId = targetModule.getFullyQualifiedId();
        for (String resource : resources)
        {
            if (copyFile(moduleId, resource))
            {
                filesToCopy.put(filePath,
                        "WCFMODULETHEME:" + targetModuleId + '/' + fileName);
                aCopyMade = true;
            }
        }
        return aCopyMade;
    }

    /**
     * Copies each recorded i18n string from the root locale into the target module under a new key
     * with the same leading segment, then maps the old key to moduleId.newKey. A key whose root
     * lookup returns the key itself has no text and is dropped.
     */
    private void analyzeI18NsToCopy()
    {
        assert i18nsToCopy.isEmpty() || !targetModule
                .isUser() : "invalid assumption that won't copy i18ns for user modules";
        String moduleId = targetModule.getFullyQualifiedId();
        String i18nId;
        Iterator<String> iterator = i18nsToCopy.keySet().iterator();
        while (iterator.hasNext())
        {
            i18nId = iterator.next();
            String baseValue = ModuleManager.getString(i18nId, Locale.ROOT);
            if (i18nId.equals(baseValue))
            {
                iterator.remove();
                continue;
            }
            // Example: a postfix label.title gives prefix label., while a postfix title with no
            // dot gives plain.
            String postfix = new QName(i18nId).getPostfix();
            String prefix;
            int i = postfix.indexOf('.');
            // we have no idea what this key was used for.. name it plain.
            if (i == -1)
            {
                prefix = "plain.";
            }
            else
            {
                prefix = postfix.substring(0, i + 1);
            }
            String newId = targetModule.addStringWithKeyPrefix(prefix, baseValue);
            i18nsToCopy.put(i18nId, moduleId + '.' + newId);
        }
    }

    /**
     * Lets script rewriting treat a script function and an execute-script task alike, since both
     * expose an id and a script text that can be read and replaced.
     */
    private abstract static class EntityWithScript
    {

        @NotNull
        abstract String getFullyQualifiedId();

        @Nullable
        abstract String getScriptText();

        abstract void setScriptText(@NotNull final String scriptText);
    }

    /**
     * Reads and writes the script text of a ScriptFunction.
     */
    private static class ScriptFunctionHolder extends EntityWithScript
    {
            private final ScriptFunction function;

            private ScriptFunctionHolder(final ScriptFunction function)
            {

                this.function = function;
            }

            @NotNull
            String getFullyQualifiedId()
            {
                return function.getFullyQualifiedId();
            }

            @Nullable
            String getScriptText()
            {
                return function.getScriptText();
            }

            public void setScriptText(@NotNull final String scriptText)
            {
                function.setScriptText(scriptText);
            }
        }

    /**
     * Reads and writes the script property in the configuration of a wcf.execute-script task; the
     * constructor asserts that component id.
     */
    private static class ExecuteScriptTask extends EntityWithScript
    {
        private final Task task;

        private ExecuteScriptTask(final Task task)
        {
            assert "wcf.execute-script".equals(task.getComponentId()) :
                    "unsupported task component id=" + task.getComponentId();
            this.task = task;
        }

        @NotNull
        String getFullyQualifiedId()
        {
            return task.getFullyQualifiedId();
        }

        @Nullable
        String getScriptText()
        {
            ConfigDataObject config = task.getConfiguration();
            assert config != null;
            return (String) config.get("script");
        }

        void setScriptText(@NotNull final String scriptText)
        {
            ConfigDataObject config = task.getConfiguration();
            assert config != null;
            config.set("script", scriptText);
        }
    }

    /**
     * Runtime-value visitor that every check shares. It follows renderer, icon, query and function
     * ids as well as shared i18n keys, recording them in find mode or rewriting them in update
     * mode. Results are folded into state with falseOrIndeterminate, and the inherited done flag
     * is set when a check returns FALSE.
     */
    private class RVEntityFinder extends AbstractRuntimeValueVisitor
    {
        private ComponentContext componentContext;
        private TriState state;

        /**
         * Called before each use; it clears done and sets the state back to TRUE.
         */
        public void reset(final ComponentContext compContext)
        {
            done = false;
            componentContext = compContext;
            state = TriState.TRUE;
        }

        public TriState getState()
        {
            return state;
        }

        /**
         * Handles the renderer id that a runtime value may carry; a null id is ignored. In update
         * mode the id is moved to the renderer's copy, or to an existing up-to-date copy, before
         * the renderer is visited.
         */
        protected void visitRuntimeValue(final RuntimeValue rv)
        {
            String rendererId = rv.getRendererId();
            if (rendererId == null)
            {
                return;
            }
            RendererEntity renderer = null;
            if (!inFindMode)
            {
                Pair<RendererEntity, Boolean> value = renderersToCopy.get(rendererId);
                if (value == null)
                {
                    String newId = renderersAlreadyCopied.get(rendererId);
                    if (newId != null)
                    {
                        rv.setRendererId(newId);
                    }
                }
                else
                {
                    renderer = value.getFirst();
                    String newId = renderer.getFullyQualifiedId();
                    rv.setRendererId(newId);
                    rendererId = newId;
                }
            }
            TriState rc = checkRendererToDeepCopy(rendererId, renderer, componentContext);
            state = state.falseOrIndeterminate(rc);
            if (rc == TriState.FALSE)
            {
                done = true;
            }
        }

        /**
         * Shared i18n keys are tracked only for non-user target modules, because user modules have
         * them converted to strings instead. Find mode records keys whose prefix names the source
         * module, and update mode swaps a recorded key for its new key. The base visit runs in
         * every case.
         */
        public void visit(final I18nRuntimeValue i18nRV)
        {
            if (!targetModule.isUser())
            {
                String id = i18nRV.getKey();
                if (inFindMode)
                {
                    QName name = new QName(id);
                    if (!srcModule.getFullyQualifiedId().equals(name.getPrefix()))
                    {
                        // only copy shared i18ns from our source module
                        return;
                    }
                    i18nsToCopy.put(id, null);
                }
                else
                {
                    String newId = i18nsToCopy.get(id);
                    if (newId != null)
                    {
                        i18nRV.setKey(newId);
                    }
                }
            }
            super.visit(i18nRV);
        }

        /**
         * The icon id goes through the usual rewrite-then-visit steps; the base class visits
         * nested values only when the icon check did not return FALSE.
         */
        public void visit(final IconRuntimeValue iconRV)
        {
            String iconId = iconRV.getIconId();
            Icon icon = null;
            if (!inFindMode)
            {
                Pair<Icon, Boolean> value = iconsToCopy.get(iconId);
                if (value == null)
                {
                    String newId = iconsAlreadyCopied.get(iconId);
                    if (newId != null)
                    {
                        iconRV.setIconId(newId);
                    }
                }
                else
                {
                    icon = value.getFirst();
                    String newId = icon.getFullyQualifiedId();
                    iconRV.setIconId(newId);
                    iconId = newId;
                }
            }
            TriState rc = checkIconToDeepCopy(iconId, icon, componentContext);
            state = state.falseOrIndeterminate(rc);
            if (rc == TriState.FALSE)
            {
                done = true;
            }
            else
            {
                super.visit(iconRV);
            }
        }

        /**
         * Applies the same steps as the icon visit, for the query that the selection reads from.
         */
        public void visit(final QuerySelectionRuntimeValue querySelectionRV)
        {
            String queryId = querySelectionRV.getQuery();
            QueryEntity query = null;
            if (!inFindMode)
            {
                Pair<QueryEntity, Boolean> value = queriesToCopy.get(queryId);
                if (value == null)
                {
                    String newId = queriesAlreadyCopied.get(queryId);
                    if (newId != null)
                    {
                        querySelectionRV.setQuery(newId);
                    }
                }
                else
                {
                    query = value.getFirst();
                    String newId = query.getFullyQualifiedId();
                    querySelectionRV.setQuery(newId);
                    queryId = newId;
                }
            }
            TriState rc = checkQueryToDeepCopy(queryId, query, componentContext);
            state = state.falseOrIndeterminate(rc);
            if (rc == TriState.FALSE)
            {
                done = true;
            }
            else
            {
                super.visit(querySelectionRV);
            }
        }

        /**
         * Applies the same steps as the icon visit, for the invoked function.
         */
        public void visit(final FunctionRuntimeValue functionRV)
        {
            String functionId = functionRV.getFunctionId();
            Function function = null;
            if (!inFindMode)
            {
                Pair<Function, Boolean> value = functionsToCopy.get(functionId);
                if (value == null)
                {
                    String newId = functionsAlreadyCopied.get(functionId);
                    if (newId != null)
                    {
                        functionRV.setFunctionId(newId);
                    }
                }
                else
                {
                    function = value.getFirst();
                    String newId = function.getFullyQualifiedId();
                    functionRV.setFunctionId(newId);
                    functionId = newId;
                }
            }
            TriState rc = checkFunctionToDeepCopy(functionId, function, componentContext);
            state = state.falseOrIndeterminate(rc);
            if (rc == TriState.FALSE)
            {
                done = true;
            }
            else
            {
                super.visit(functionRV);
            }
        }

        /**
         * Returning this means that on-null fallbacks and every parameter value are walked by the
         * same finder, so their results add to the same state.
         */
        protected AbstractRuntimeValueVisitor getOnNullVisitor()
        {
            return this;
        }

        protected AbstractRuntimeValueVisitor getParameterVisitor(final int paramNum)
        {
            return this;
        }
    }

    /**
     * Reaction visitor shared by flows and reaction-valued properties. Each reaction's context is
     * checked, and nested reactions are visited with this same finder, so their results accumulate
     * in one state. Reactions that name a task or a view visit it and, in update mode, store the
     * copy's id.
     */
    @SuppressWarnings({ "ThrowableInstanceNeverThrown", "ThrowableResultOfMethodCallIgnored" })
    private class ReactionEntityFinder implements ReactionVisitor
    {
        private TriState state;
        private ComponentContext componentContext;

        // Called before each top-level accept; nested accepts made from inside the visitor do not
        // reset the state.
        public void reset(final ComponentContext compContext)
        {
            state = TriState.TRUE;
            componentContext = compContext;
        }

        public TriState getState()
        {
            return state;
        }

        public void visit(final ChooseValueReaction reaction) throws IOException
        {
            visitChooseReaction(reaction);
        }

        public void visit(final ChooseTypeReaction reaction) throws IOException
        {
            visitChooseReaction(reaction);
        }

        // This reaction, like others below that only call findEntitiesToCopyInContext, references
        // entities only through its context.
        public void visit(final CreateViewReaction reaction)
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
        }

        public void visit(final DwellReaction reaction) throws IOException
        {
            handlePopupReaction(reaction);
        }

        public void visit(@NotNull final ActivityManagerReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
            }
            else
            {
                state = state.indeterminate(rc);
            }
        }

        // Walks the context, then the default reaction, then each case, stopping at the first
        // FALSE.
        private void visitChooseReaction(final ChooseReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
                return;
            }
            state = state.indeterminate(rc);

            Reaction defaultReaction = reaction.getDefaultReaction();
            if (defaultReaction != null)
            {
                defaultReaction.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }
            for (Reaction value : reaction.getCases().values())
            {
                value.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }
        }

        // After the context, the invoked task id is moved in update mode to the task's copy or to
        // an existing up-to-date copy, and the task is then visited.
        public void visit(final InvokeTaskReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
                return;
            }
            state = state.indeterminate(rc);

            String taskId = reaction.getId();
            Task task = null;
            if (!inFindMode)
            {
                Pair<Task, Boolean> value = tasksToCopy.get(taskId);
                if (value == null)
                {
                    String newId = tasksAlreadyCopied.get(taskId);
                    if (newId != null)
                    {
                        reaction.setId(newId);
                    }
                }
                else
                {
                    task = value.getFirst();
                    String fullyQualifiedId = task.getFullyQualifiedId();
                    reaction.setId(fullyQualifiedId);
                    taskId = fullyQualifiedId;
                }
            }
            state = state.falseOrIndeterminate(checkTaskToDeepCopy(taskId, task, componentContext));
        }

        public void visit(final ExternalUrlReaction reaction) throws IOException
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
        }

        // The fallback reaction is visited only when the context did not yield FALSE.
        public void visit(final SelectTaggedViewReaction reaction) throws IOException
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
            if (state == TriState.FALSE)
            {
                return;
            }
            Reaction fallback = reaction.getFallback();
            if (fallback != null)
            {
                fallback.accept(this);
            }
        }

        public void visit(final SelectTypeFlowReaction reaction) throws IOException
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
            if (state == TriState.FALSE)
            {
                return;
            }
            Reaction defaultReaction = reaction.getDefaultReaction();
            if (defaultReaction != null)
            {
                defaultReaction.accept(this);
            }
        }

        // Checks the context and the on-view-not-found reaction before the target view, whose id
        // is replaced whenever checkViewToDeepCopy returns one.
        public void visit(final NewWindowReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
                return;
            }
            state = state.indeterminate(rc);
            Reaction onViewNotFound = reaction.getOnViewNotFound();
            if (onViewNotFound != null)
            {
                onViewNotFound.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }

            Pair<TriState, String> result = checkViewToDeepCopy(componentContext, reaction.getViewId());
            state = state.falseOrIndeterminate(result.getFirst());
            String newId = result.getSecond();
            if (newId != null)
            {
                reaction.setViewId(newId);
            }
        }

        // Works like the new-window visit, but also checks the missing-inputs reaction and an
        // optional restart view id, which is checked and rewritten the same way as the target
        // view.
        public void visit(final NextPageReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
                return;
            }
            state = state.indeterminate(rc);
            Reaction onMissingInputs = reaction.getOnMissingInputs();
            if (onMissingInputs != null)
            {
                onMissingInputs.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }
            Reaction onViewNotFound = reaction.getOnViewNotFound();
            if (onViewNotFound != null)
            {
                onViewNotFound.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }
            Pair<TriState, String> result = checkViewToDeepCopy(componentContext, reaction.getViewId());
            state = state.falseOrIndeterminate(result.getFirst());
            String newId = result.getSecond();
            if (newId != null)
            {
                reaction.setViewId(newId);

            }
            String restartId = reaction.getRestartId();
            if (restartId != null)
            {
                result = checkViewToDeepCopy(componentContext, restartId);
                state = state.falseOrIndeterminate(result.getFirst());
                newId = result.getSecond();
                if (newId != null)
                {
                    reaction.setRestartId(newId);
                }
            }
        }

        public void visit(final NOPReaction reaction) throws IOException
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
        }

        public void visit(final PopupReaction reaction) throws IOException
        {
            handlePopupReaction(reaction);
        }

        public void visit(final PreviousReaction reaction)
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
        }

        public void visit(final SequenceReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
                return;
            }
            state = state.indeterminate(rc);
            for (Reaction r : reaction.getReactions())
            {
                r.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }
        }

        public void visit(final ShowHelpReaction reaction) throws IOException
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
        }

        public void visit(final UpdateReaction reaction) throws IOException
        {
            state = state.falseOrIndeterminate(findEntitiesToCopyInContext(reaction.getContext(), componentContext));
        }

        // Shared by popup and dwell reactions: it checks the context, then the on-view-not-found
        // reaction, then the shown view, whose id is replaced when a copy exists.
        private void handlePopupReaction(final ShowViewReaction reaction) throws IOException
        {
            TriState rc = findEntitiesToCopyInContext(reaction.getContext(), componentContext);
            if (rc == TriState.FALSE)
            {
                state = TriState.FALSE;
                return;
            }
            state = state.indeterminate(rc);
            Reaction onViewNotFound = reaction.getOnViewNotFound();
            if (onViewNotFound != null)
            {
                onViewNotFound.accept(this);
                if (state == TriState.FALSE)
                {
                    return;
                }
            }
            Pair<TriState, String> result = checkViewToDeepCopy(componentContext, reaction.getViewId());
            state = state.falseOrIndeterminate(result.getFirst());
            String newId = result.getSecond();
            if (newId != null)
            {
                reaction.setViewId(newId);
            }
        }
    }
}
