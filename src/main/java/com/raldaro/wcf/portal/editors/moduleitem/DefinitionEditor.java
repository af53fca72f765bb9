package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.ConfigurationEditorContainer;
import com.raldaro.wcf.portal.validators.DefinitionValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor of one definition of a module. Display mode shows the stored definition; edit, add, copy
 * and convert work on a working copy, which save validates and writes back into the module and
 * stores, and cancel drops.
 */
public abstract class DefinitionEditor<T extends Definition> extends ModuleItemModalEditor
        implements ConfigurationEditorContainer<T> {
    private static final Log LOG = LogFactory.getLog(DefinitionEditor.class);

    /** Warnings of the last conversion, shown with the save messages. */
    protected final LogBuffer conversionLog = new LogBuffer();
    private T originalDefinition;
    private T workingCopy;

    protected DefinitionEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container,
                               @NotNull Module module, @NotNull ModuleItemType itemType) {
        super(id, parentPath, container, module, itemType);
    }

    @Override
    @NotNull
    public Module getModule() {
        return module;
    }

    public T getOriginalDefinition() {
        return originalDefinition;
    }

    public T getWorkingCopy() {
        return workingCopy;
    }

    protected void setWorkingCopy(T workingCopy) {
        this.workingCopy = workingCopy;
    }

    /** The working copy while editing, else the stored definition. */
    @NotNull
    public T getCurrentDefinition() {
        return workingCopy != null ? workingCopy : originalDefinition;
    }

    /** Shows the given stored definition in display mode. */
    public void setCurrentDefinition(T definition) {
        originalDefinition = definition;
        workingCopy = null;
        mode = null;
    }

    public void setDefinitionAuth(boolean auth) {
        this.auth = auth;
    }

    /** The working copy with the edits of the sub-editors applied. */
    @Override
    public T getUpdatedDefinition() {
        return getWorkingCopy();
    }

    /** Takes the edits of the sub-editors into the working copy. */
    public void applyChanges() {
        setWorkingCopy(getUpdatedDefinition());
    }

    public void clearMessages() {
        log.clear();
    }

    @Override
    public String getTitle(@NotNull Locale locale) {
        // Through the getters, which a container view's editor takes from its main view's editor.
        T definition = getWorkingCopy() != null ? getWorkingCopy() : getOriginalDefinition();
        if (definition == null || mode == Mode.add) {
            return Constants.I18N.getString(locale, "new" + itemType.getSingularSuffix());
        }
        return definition.getDisplayName(locale);
    }

    @Override
    public boolean isForItem(Module itemModule, Object item) {
        return module.equals(itemModule) && originalDefinition != null && originalDefinition.equals(item);
    }

    /** Creates a new definition for add mode. */
    @NotNull
    protected abstract T handleAddDefinition(@NotNull ActionContext actionContext);

    protected abstract DefinitionValidator<T> getDefinitionValidator(@NotNull LogBuffer buffer);

    /** Whether a new definition takes the id of one that the module holds (a mapping's id is what it maps). */
    protected boolean isAddedTwice(@NotNull T definition) {
        if (mode == Mode.add) {
            for (T held : module.<T>getDefinitions(itemType)) {
                if (held.getId().equals(definition.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts add mode on a new definition. */
    public void addDefinition(@NotNull ActionContext actionContext) {
        originalDefinition = null;
        workingCopy = handleAddDefinition(actionContext);
        mode = Mode.add;
        prepareToEdit(actionContext);
    }

    /**
     * Starts edit mode on a copy of the stored definition that keeps its id, so saving replaces it;
     * false when no copy can be made.
     */
    @SuppressWarnings("unchecked")
    public boolean editDefinition(ActionContext actionContext) {
        try {
            workingCopy = (T) originalDefinition.createCopy(null, actionContext.getLocale());
        } catch (ModuleOperationException e) {
            LOG.error("Error copying " + itemType.name() + " for edit: " + originalDefinition.getFullyQualifiedId(), e);
            log.error(e.getLocalizedMessage());
            return false;
        }
        mode = Mode.edit;
        prepareToEdit(actionContext);
        return true;
    }

    /** Starts convert mode: the working copy becomes the definition converted to the target. */
    protected void convertDefinition(String targetId, ComponentContext componentContext) {
        try {
            conversionLog.clear();
            workingCopy = getConvertedDefinition(targetId, componentContext);
            mode = Mode.convert;
            prepareToEdit(componentContext);
        } catch (ModuleOperationException e) {
            log.error(e.getLocalizedMessage());
        }
    }

    /** Converts the stored definition; only editors whose definitions convert override this. */
    protected T getConvertedDefinition(String targetId, ComponentContext componentContext) throws ModuleOperationException {
        throw new UnsupportedOperationException(itemType.name() + " cannot be converted");
    }

    /** Hook that loads the sub-editors from the working copy before editing starts. */
    protected void prepareToEdit(@NotNull ComponentContext componentContext) {
    }

    /** Hook run just before the module is stored. */
    protected void preStoreModule() throws IOException {
    }

    /** Hook run after a definition was saved. */
    protected void definitionSaved() {
    }

    /** Drops what the sub-editors hold for the last edit. */
    protected void cleanup() {
    }

    /** Leaves edit mode and drops the working copy. */
    public void reset() {
        workingCopy = null;
        mode = null;
        cleanup();
    }

    @Override
    protected LogBuffer validateModuleItem(ComponentContext componentContext) {
        LogBuffer buffer = new LogBuffer();
        getDefinitionValidator(buffer).validate(getCurrentDefinition(), componentContext);
        return buffer;
    }

    /**
     * Validates the updated definition into the log; without errors it goes into the module, which
     * is stored, and the editor shows the saved definition.
     */
    protected void handleSaveAction(ActionContext actionContext) {
        T definition = getUpdatedDefinition();
        getDefinitionValidator(log).validate(definition, actionContext);
        if (log.hasErrors()) {
            return;
        }
        try {
            if (mode == Mode.add || mode == Mode.copy) {
                module.addDefinition(definition);
            } else if (definition instanceof View || definition instanceof RendererEntity) {
                // A view or renderer reads its name and texts from the module's strings under its keys.
                ((Entity) definition).updateKeys();
                module.replaceDefinition(definition);
            } else {
                // The module replaces only views and renderers; other kinds are removed and added again.
                module.removeDefinition(itemType, originalDefinition.getId());
                module.addDefinition(definition);
            }
            preStoreModule();
            ModuleManager.storeModule(module);
            AUDIT_SERVICE.audit(actionContext.getUser(), itemType.name(), definition.getFullyQualifiedId(), mode.name());
        } catch (IOException e) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "errorSaving" + itemType.getSingularSuffix()));
            LOG.error("Error saving " + itemType.name() + " for user: " + actionContext.getUser(), e);
            return;
        }
        if (mode == Mode.copy) {
            copiedDefinitionAdded(definition);
        }
        setCurrentDefinition(definition);
        cleanup();
        definitionSaved();
    }

    /** Hook run after a copy was added to the module. */
    protected void copiedDefinitionAdded(@NotNull T newDefinition) {
    }

    /** Whether the definition can be tried out from its display toolbar; not by default. */
    protected boolean allowsTest(RenderContext renderContext) {
        return false;
    }

    /** Returns the path of the dialog that asks for test inputs or shows the test results. */
    @Nullable
    protected String getTestDialogPath(@NotNull ActionContext actionContext) throws IOException {
        return null;
    }

    @ProcessAction("test")
    public String processTest(ActionContext actionContext) throws IOException {
        log.clear();
        return getTestDialogPath(actionContext);
    }

    /** Adds the test buttons to the display toolbar when the definition can be tried out. */
    @Override
    protected String renderDisplayToolbar(RenderContext renderContext) throws IOException {
        String errorMessage = super.renderDisplayToolbar(renderContext);
        if (allowsTest(renderContext)) {
            renderDisplayModeTestButtons(renderContext.getOut(), renderContext.getLocale(), renderContext.getContextPath(),
                    renderContext.getTheme().getRequestUrl(), renderContext.getUserAgent().getImageExt());
        }
        return errorMessage;
    }

    protected void renderDisplayModeTestButtons(Writer out, Locale locale, String contextPath, String themePath,
                                                String imageExt) throws IOException {
        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/test", imageExt,
                "test", "test", true, false);
    }

    @ProcessAction("edit")
    public String processEdit(ActionContext actionContext) {
        log.clear();
        editDefinition(actionContext);
        return path;
    }

    @ProcessAction("save")
    public String processSave(ActionContext actionContext) {
        log.clear();
        handleSaveAction(actionContext);
        return path;
    }

    /** The save button of the edit toolbar. */
    @ProcessAction("saveAndKeepOpen")
    public String processSaveAndKeepOpen(ActionContext actionContext) {
        return processSave(actionContext);
    }

    /** The cancel button of the edit toolbar. */
    @ProcessAction("cancelChanges")
    public String processCancelChanges(ActionContext actionContext) throws IOException {
        return processCancel(actionContext);
    }

    @ProcessAction("cancel")
    public String processCancel(ActionContext actionContext) throws IOException {
        log.clear();
        if (mode == Mode.add) {
            reset();
            container.removeTab(this);
            return container.getPath();
        }
        reset();
        return path;
    }

    @Override
    protected String checkDelete(ActionContext actionContext) {
        Locale locale = actionContext.getLocale();
        confirmDelete.setItemType(itemType);
        confirmDelete.setShowSubmitButton(true);
        confirmDelete.setMessage(Constants.I18N.getHtmlString(locale, "deleteEntityConfirm",
                Constants.I18N.getString(locale, itemType.name())));
        return confirmDelete.getPath();
    }

    @Override
    protected void deleteItem(ActionContext actionContext) {
        try {
            module.removeDefinition(itemType, originalDefinition.getId());
            ModuleManager.storeModule(module);
            AUDIT_SERVICE.audit(actionContext.getUser(), itemType.name(), originalDefinition.getFullyQualifiedId(), "delete");
        } catch (IOException e) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "errorDeleting" + itemType.getSingularSuffix()));
            LOG.error("Error deleting " + itemType.name() + ": " + originalDefinition.getFullyQualifiedId(), e);
        }
    }
}
