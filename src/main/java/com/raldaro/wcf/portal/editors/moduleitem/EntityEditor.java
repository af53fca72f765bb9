/*
 * Adds entity handling to the definition editor: deletion that checks the definition's users and
 * can also remove entities that only it uses, conversion through a toolbar menu, copying an entity
 * into the editor's module, and the rows of the fields all entities share. checkDelete fills the
 * confirm dialog, and deleteItem then runs the optional deep removal before the inherited removal
 * and store. Copy checks walk configuration values, lists, icon and view references and runtime
 * values, and ask for each referenced id whether its definition may be referred to from the target
 * module. Changed modules are gathered into insertion-ordered sets, so each is stored once.
 */
package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.ModuleUsage;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor of an entity: beside the definition editing it shows and edits the fields every entity
 * has (name, public, deprecated, comments, context help) and copies entities into its module.
 */
public abstract class EntityEditor<T extends Entity> extends DefinitionEditor<T> {
    private static final Log LOG = LogFactory.getLog(EntityEditor.class);

    protected EntityEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container,
                           @NotNull Module module, @NotNull ModuleItemType itemType) {
        super(id, parentPath, container, module, itemType);
    }

    /** Removes the definition from the module; a removed entity is told so. */
    protected void removeDefinition(@NotNull ActionContext actionContext, @NotNull Definition definition)
            throws ModuleOperationException {
        // The id is removed under this editor's item type from this editor's module, whichever
        // module the definition object itself names.
        module.removeDefinition(itemType, definition.getId());
        // Only entities get the removed() callback; other definitions are just dropped from the
        // module.
        if (definition instanceof Entity) {
            ((Entity) definition).removed();
        }
    }

    /**
     * When the user asked for it with the "deepRemove" parameter, also removes the entities that
     * only the removed definition used, and stores their modules.
     */
    protected void deepRemoveIfSpecified(@NotNull ActionContext actionContext) {
        // Any value of the parameter counts as asked, even an empty one; the check box of
        // getRemoveableMessage posts "true".
        if (actionContext.getParameter("deepRemove") == null) {
            return;
        }
        // The removed entities may sit in different modules. The set keeps each module once, in
        // first-seen order, so a module that loses several entities is stored only once.
        Set<Module> changed = new LinkedHashSet<Module>();
        // Needs a stored definition, so it cannot run in add mode, where the original definition
        // is null.
        for (Entity entity : getOriginalDefinition().getRemoveableEntities()) {
            Module entityModule = entity.getModule();
            entityModule.removeDefinition(entity.getItemType(), entity.getId());
            entity.removed();
            changed.add(entityModule);
        }
        // Storing waits until every removal is done, and a module that fails to store is logged
        // without stopping the others.
        storeModules(changed);
    }

    /** Lists the entities that only this definition uses and offers to remove them with it, or null when there are none. */
    @Nullable
    protected String getRemoveableMessage(@NotNull Locale locale) {
        Set<Entity> removeable = getOriginalDefinition().getRemoveableEntities();
        // Null tells checkDelete to keep the plain confirm message.
        if (removeable.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.I18N.getHtmlString(locale, "removeableEntities")).append("<ul>");
        for (Entity entity : removeable) {
            sb.append("<li>").append(StringEscapeUtils.escapeHtml(entity.getFullyQualifiedName(locale))).append("</li>");
        }
        // Entity names are HTML-escaped, while the I18N texts come from getHtmlString. The check
        // box is named "deepRemove", so posting the dialog with it ticked makes
        // deepRemoveIfSpecified act.
        sb.append("</ul><label><input type=\"checkbox\" name=\"deepRemove\" value=\"true\"/>")
          .append(Constants.I18N.getHtmlString(locale, "deepRemove")).append("</label>");
        return sb.toString();
    }

    /** Lists the definitions that use this one, or returns null when none does. */
    @Nullable
    protected String getDependentsMessage(@NotNull Locale locale, @NotNull String definitionType) {
        Collection<Usage> usages = getOriginalDefinition().getUsages();
        if (usages.isEmpty()) {
            // Null lets checkDelete go on to the removeable-entities message.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.I18N.getHtmlString(locale, "definitionInUse", definitionType)).append("<ul>");
        for (Usage usage : usages) {
            // A definition usage is named by the fully qualified name of the definition that uses
            // this one; any other usage is named by its own localized name. Each item then reads
            // "<usage type name>: <user>", escaped as a whole.
            String user = usage instanceof DefinitionUsage ? ((DefinitionUsage<?>) usage).getDefinition().getFullyQualifiedName(locale)
                    : usage.getLocalizedName(locale);
            sb.append("<li>").append(StringEscapeUtils.escapeHtml(usage.getLocalizedUsageTypeName(locale) + ": " + user)).append("</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    /**
     * A definition in use is not removed: the dialog names its users. Else it offers to remove the entities that only
     * this definition uses.
     */
    @Override
    protected String checkDelete(ActionContext actionContext) {
        // The inherited setup runs first and sets the item type, the submit button and the default
        // message; the message is then replaced as needed, and the dialog path is returned
        // unchanged.
        String dialog = super.checkDelete(actionContext);
        Locale locale = actionContext.getLocale();
        String definitionType = Constants.I18N.getString(locale, itemType.name());
        String dependents = getDependentsMessage(locale, definitionType);
        String removeable = getRemoveableMessage(locale);
        // Users take precedence: the dialog lists them and hides its submit button, so the delete
        // cannot be confirmed. The removeable list is then not shown, even when there is one.
        if (dependents != null) {
            confirmDelete.setMessage(dependents);
            confirmDelete.setShowSubmitButton(false);
        } else if (removeable != null) {
            // With no users but with removeable entities, the default confirm text gets the list
            // and the deep-remove check box appended; with neither, the default message set by the
            // superclass stays.
            confirmDelete.setMessage(Constants.I18N.getHtmlString(locale, "deleteEntityConfirm", definitionType) + "<br/><br/>" + removeable);
        }
        return dialog;
    }

    @Override
    protected void deleteItem(ActionContext actionContext) {
        // Entities used only by this definition are removed, and their modules stored, before the
        // definition itself is removed and its module stored. The order matters because
        // getRemoveableEntities is read from the still-held original definition.
        deepRemoveIfSpecified(actionContext);
        super.deleteItem(actionContext);
    }

    /** Stores the modules that hold the changed usages, and the given module. */
    protected void storeChangedModules(@NotNull Collection<Usage> usages, @NotNull String action, @NotNull String id,
                                       @NotNull Module changedModule) {
        Set<Module> changed = new LinkedHashSet<Module>();
        // The given module is added first, so it is stored first and only once even when a usage
        // also lies in it.
        changed.add(changedModule);
        // Usages that are neither definition nor module usages add no module.
        for (Usage usage : usages) {
            if (usage instanceof DefinitionUsage) {
                changed.add(((DefinitionUsage<?>) usage).getDefinition().getModule());
            } else if (usage instanceof ModuleUsage) {
                changed.add(((ModuleUsage) usage).getModule());
            }
        }
        // The count includes the given module.
        LOG.debug(action + " of " + id + " changed " + changed.size() + " module(s)");
        storeModules(changed);
    }

    /**
     * Stores in the set's order; an IOException is logged and the loop moves on, so the caller
     * learns nothing of failed stores.
     */
    private static void storeModules(Set<Module> modules) {
        for (Module changed : modules) {
            try {
                ModuleManager.storeModule(changed);
            } catch (IOException e) {
                LOG.error("Error storing module " + changed.getFullyQualifiedId(), e);
            }
        }
    }

    /** Renders the toolbar menu that converts the definition to another component. */
    protected void renderConvertMenu(@NotNull List<Pair<String, String>> targets, @Nullable String canWriteResourcesMsg,
                                     @NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // canWriteResourcesMsg is passed along with a flag that is true exactly when the message
        // is non-null.
        RenderUtils.renderToolbarButton(out, renderContext.getContextPath(), renderContext.getTheme().getRequestUrl(),
                Constants.I18N, locale, "toolbar/convert", renderContext.getUserAgent().getImageExt(), "convert",
                "convert", true, canWriteResourcesMsg, canWriteResourcesMsg != null);
        // The menu list starts hidden. Each item's wcf:option attribute holds the pair's first
        // value, escaped, and its text is the second value as given.
        out.append("<ul class=\"convertMenu\" style=\"display: none\">");
        for (Pair<String, String> target : targets) {
            // The display names come escaped already.
            out.append("<li wcf:option=\"").append(StringEscapeUtils.escapeHtml(target.getFirst())).append("\">")
               .append(target.getSecond()).append("</li>");
        }
        out.append("</ul>");
    }

    /** Converts the definition to the component of the "targetId" parameter. */
    @ProcessAction("convert")
    public String processConvert(@NotNull ActionContext actionContext) {
        // Without a targetId the action only redisplays the editor. With one, a
        // ModuleOperationException during conversion is written to the messages by
        // convertDefinition, and the mode stays as it was.
        String targetId = actionContext.getParameter("targetId");
        if (targetId != null) {
            convertDefinition(targetId, actionContext);
        }
        return path;
    }

    /** Whether the entity may be moved to another module; nested entities may not. */
    protected boolean allowsMove() {
        return true;
    }

    /** Whether the entity may be copied into this editor's module; entities without references may always be. */
    public boolean checkCopy(T entity, ComponentContext componentContext) {
        return true;
    }

    /** Starts copy mode on a copy of the entity in this editor's module; false when it may not be copied. */
    @SuppressWarnings("unchecked")
    public boolean copyEntity(ActionContext actionContext, T entity) {
        // checkCopy runs before any copy is made, so a refused entity leaves the working copy and
        // the mode unchanged.
        if (!checkCopy(entity, actionContext)) {
            return false;
        }
        try {
            // The copy is made for this editor's module, whereas edit mode copies with a null
            // module. On failure the error goes to both the server log and the editor's messages,
            // and nothing else changes.
            setWorkingCopy((T) entity.createCopy(module, actionContext.getLocale()));
        } catch (ModuleOperationException e) {
            LOG.error("Error copying " + itemType.name() + ": " + entity.getFullyQualifiedId(), e);
            log.error(e.getLocalizedMessage());
            return false;
        }
        // Copy mode makes save add the working copy to the module and call copiedDefinitionAdded,
        // and makes renderId show no id.
        mode = Mode.copy;
        prepareToEdit(actionContext);
        return true;
    }

    /** Reads the common fields of the general form, when it was posted, into the entity. */
    protected void updateCommonFields(@NotNull ActionContext actionContext, @NotNull Entity entity) {
        String name = actionContext.getParameter("name");
        // A missing name parameter means the general form was not posted, so no field is touched.
        // Otherwise each check box that is absent from the request counts as unchecked, because
        // unchecked boxes are not submitted.
        if (name == null) {
            return;
        }
        // Surrounding whitespace is dropped from the name, so a name of spaces becomes empty.
        entity.setDisplayName(name.trim());
        entity.setPublic(actionContext.getParameter("public") != null);
        entity.setDeprecated(actionContext.getParameter("deprecated") != null);
        // Comments and context help are set as posted, and become null when the parameter is
        // absent.
        entity.setComments(actionContext.getParameter("comments"));
        entity.setContextHelp(actionContext.getParameter("contextHelp"));
    }

    protected void renderDefinitionName(Writer out, Locale locale) throws IOException {
        ComponentUtils.renderRow(out, locale, "name", getCurrentDefinition().getDisplayName(locale));
    }

    protected void renderId(Writer out, Locale locale) throws IOException {
        // In add and copy mode the id row is given null instead of the working copy's id.
        ComponentUtils.renderRow(out, locale, "id", mode == Mode.add || mode == Mode.copy ? null : getCurrentDefinition().getId());
    }

    protected void renderIsPublic(Writer out, Locale locale) throws IOException {
        ComponentUtils.renderRow(out, locale, "public",
                Constants.I18N.getString(locale, getCurrentDefinition().isPublic() ? "yes" : "no"));
    }

    protected void renderIsDeprecated(Writer out, Locale locale) throws IOException {
        ComponentUtils.renderRow(out, locale, "deprecated",
                Constants.I18N.getString(locale, getCurrentDefinition().isDeprecated() ? "yes" : "no"));
    }

    protected void renderEntityComments(Writer out, Locale locale) throws IOException {
        ComponentUtils.renderRowPreservingTextFormat(out, locale, "comments", getCurrentDefinition().getComments(locale));
    }

    protected void renderEntityContextHelp(Writer out, Locale locale) throws IOException {
        ComponentUtils.renderRowPreservingTextFormat(out, locale, "contextHelp", getCurrentDefinition().getContextHelp(locale));
    }

    /** The edit fields of the common entity properties, as rows of the general form. */
    protected void renderCommonFieldsForEdit(Writer out, Locale locale, boolean isPublic, boolean deprecated,
                                             String comments, String contextHelp) throws IOException {
        // Rows come in the order public, deprecated, comments, context help. Their field names are
        // the parameter names that updateCommonFields reads, and the name field is not among them.
        renderPublicForEdit(isPublic, out, locale);
        renderCheckboxRow("deprecated", deprecated, out, locale);
        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "comments", "comments");
        out.write("</td><td>");
        RenderUtils.renderTextArea(out, "comments", "50", "4", comments, false);
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "contextHelp", "contextHelp");
        out.write("</td><td>");
        RenderUtils.renderTextArea(out, "contextHelp", "50", "4", contextHelp, false);
        out.write("</td></tr>");
    }

    /** The row of the "public" check box of the general form. */
    protected void renderPublicForEdit(boolean isPublic, Writer out, Locale locale) throws IOException {
        // renderCommonFieldsForEdit calls this for the public row, so overriding it changes that
        // row alone.
        renderCheckboxRow("public", isPublic, out, locale);
    }

    private static void renderCheckboxRow(String name, boolean checked, Writer out, Locale locale) throws IOException {
        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, name, name);
        out.write("</td><td>");
        RenderUtils.renderCheckbox(out, name, null, checked, false, (String[][]) null);
        out.write("</td></tr>");
    }

    /**
     * Whether a copy of the entity in the target module may refer to the definition of the given
     * kind and id: only a definition that is referenceable from there may be referred to. An id
     * that names no definition does not stop the copy.
     */
    protected static boolean checkEntityForPrivate(@NotNull ModuleItemType itemType, @Nullable String id,
                                                   @NotNull Entity entityToCopy, @NotNull Module targetModule,
                                                   @NotNull ComponentContext componentContext) {
        // No id means nothing is referred to, so nothing blocks the copy.
        if (id == null) {
            return true;
        }
        Definition definition;
        try {
            // The global lookup comes first. If it throws not-found or any runtime exception, the
            // id is looked up in the copied entity's own module. If that also finds nothing, the
            // reference is taken as dangling and allowed.
            definition = ModuleManager.getDefinition(itemType, id);
        } catch (DefinitionNotFoundException | RuntimeException e) {
            try {
                definition = entityToCopy.getModule().getDefinition(itemType, id);
            } catch (DefinitionNotFoundException e2) {
                return true;
            }
        }
        // A definition that is not an entity is allowed without a visibility check, and an entity
        // must be referenceable from the target module. Example: copying into module B a reference
        // to an entity whose isReferenceableFrom(B) is false returns false and logs it.
        if (!(definition instanceof Entity) || ((Entity) definition).isReferenceableFrom(targetModule)) {
            return true;
        }
        LOG.info("cannot copy " + entityToCopy.getFullyQualifiedId() + " to " + targetModule.getFullyQualifiedId()
                 + " since it refers to the private " + itemType.name() + " " + id);
        return false;
    }

    /** Whether every value of the context may be copied into the target module. */
    protected static boolean checkContextForCopy(@Nullable Map<String, Object> context, @NotNull Entity entityToCopy,
                                                 @NotNull Module targetModule, @NotNull ComponentContext componentContext) {
        // A null context holds nothing that could block the copy.
        if (context == null) {
            return true;
        }
        // One visitor serves all values, and checkValueForCopy resets it before each runtime
        // value.
        EntityCopyRvVisitor visitor = new EntityCopyRvVisitor(entityToCopy, targetModule, componentContext);
        // Only the values are checked, not the keys, and the check stops at the first value that
        // may not be copied.
        for (Object value : context.values()) {
            if (!checkValueForCopy(value, visitor, entityToCopy, targetModule, componentContext)) {
                return false;
            }
        }
        return true;
    }

    /** Whether every value of the configuration, nested ones included, may be copied into the target module. */
    protected static boolean checkConfigDataObjectForCopy(@Nullable ConfigDataObject config, @NotNull Entity entityToCopy,
                                                          @NotNull Module targetModule,
                                                          @NotNull ComponentContext componentContext) {
        if (config == null) {
            return true;
        }
        EntityCopyRvVisitor visitor = new EntityCopyRvVisitor(entityToCopy, targetModule, componentContext);
        // Only the properties declared by the object's type are read and checked.
        for (ConfigProperty property : config.getType().getProperties()) {
            if (!checkValueForCopy(config.get(property), visitor, entityToCopy, targetModule, componentContext)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkValueForCopy(@Nullable Object value, EntityCopyRvVisitor visitor, Entity entityToCopy,
                                             Module targetModule, ComponentContext componentContext) {
        // A runtime value goes to the visitor, and its flag after the visit tells whether a named
        // query, function, icon or renderer blocks the copy.
        if (value instanceof RuntimeValue) {
            visitor.reset();
            ((RuntimeValue) value).accept(visitor);
            return visitor.isRvCopiable();
        }
        if (value instanceof IconReference) {
            return checkEntityForPrivate(ModuleItemType.icon, ((IconReference) value).getIconId(), entityToCopy,
                    targetModule, componentContext);
        }
        if (value instanceof ViewReference) {
            return checkEntityForPrivate(ModuleItemType.view, ((ViewReference) value).getViewId(), entityToCopy,
                    targetModule, componentContext);
        }
        // A nested configuration object recurses with a visitor of its own.
        if (value instanceof ConfigDataObject) {
            return checkConfigDataObjectForCopy((ConfigDataObject) value, entityToCopy, targetModule, componentContext);
        }
        // Each list element is checked with the same visitor, nested lists included. Any other
        // value, null included, refers to nothing and passes.
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                if (!checkValueForCopy(element, visitor, entityToCopy, targetModule, componentContext)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Visits a runtime value, its parameters and its fallback, and finds whether each query,
     * function, icon and renderer it names may be referred to from the target module.
     */
    public static class EntityCopyRvVisitor extends AbstractRuntimeValueVisitor {
        /**
         * The entity, target and context are kept so that the child visitors made for the fallback
         * and parameters check against the same copy.
         */
        private final Entity entityToCopy;
        private final Module targetModule;
        private final ComponentContext componentContext;

        public EntityCopyRvVisitor(@NotNull Entity entityToCopy, @NotNull Module targetModule,
                                   @NotNull ComponentContext componentContext) {
            this.entityToCopy = entityToCopy;
            this.targetModule = targetModule;
            this.componentContext = componentContext;
        }

        /** Makes the visitor ready for the next value. */
        public void reset() {
            // done comes from the base visitor, and this class sets it when a blocking reference
            // is found, so it must be cleared before each new value.
            done = false;
        }

        /** Whether the last visited value may be copied. */
        public boolean isRvCopiable() {
            // Copiable exactly when no visit since the last reset set done.
            return !done;
        }

        @Override
        protected void visitRuntimeValue(RuntimeValue rv) {
            // The renderer is checked for every runtime value; a query selection, function or icon
            // value also checks the id it names. Every check runs even after one fails, because &=
            // does not short-circuit.
            boolean copiable = check(ModuleItemType.renderer, rv.getRendererId());
            if (rv instanceof QuerySelectionRuntimeValue) {
                copiable &= check(ModuleItemType.query, ((QuerySelectionRuntimeValue) rv).getQuery());
            } else if (rv instanceof FunctionRuntimeValue) {
                copiable &= check(ModuleItemType.function, ((FunctionRuntimeValue) rv).getFunctionId());
            } else if (rv instanceof IconRuntimeValue) {
                copiable &= check(ModuleItemType.icon, ((IconRuntimeValue) rv).getIconId());
            }
            // Only a failure sets done; a later copiable value never clears it.
            if (!copiable) {
                done = true;
            }
        }

        private boolean check(ModuleItemType itemType, @Nullable String id) {
            return checkEntityForPrivate(itemType, id, entityToCopy, targetModule, componentContext);
        }

        @Override
        protected AbstractRuntimeValueVisitor getOnNullVisitor() {
            // The fallback value gets a fresh visitor with the same entity, target and context.
            return new EntityCopyRvVisitor(entityToCopy, targetModule, componentContext);
        }

        @Override
        protected AbstractRuntimeValueVisitor getParameterVisitor(int i) {
            // Each parameter gets its own fresh visitor with the same entity, target and context.
            return new EntityCopyRvVisitor(entityToCopy, targetModule, componentContext);
        }
    }
}
