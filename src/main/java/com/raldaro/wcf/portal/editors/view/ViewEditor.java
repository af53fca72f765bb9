/*
 * Provides the abstract portal editor for view definitions: it shows a view or a forward reference
 * to one, renders a tabbed edit form, writes the posted fields back into a working copy, and
 * handles view actions such as copy, deep copy, share, replace, convert and test. Subclasses
 * supply the concrete view type through createView and add their own tabs through addTabs and
 * renderTabs. The constructor creates the dialog components and registers them as children, and
 * each action handler returns the path of the component to show next. State kept across requests
 * includes the current tab, the purpose and role selectors built on first render, and the deep
 * copy handler that confirmCopy creates and deepCopy then uses.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.context.marshaller.ContextMarshallerUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionConverter;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.core.module.view.ViewConverter;
import com.raldaro.wcf.core.module.view.impl.AbstractView;
import com.raldaro.wcf.core.module.view.impl.ViewForwardReference;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringArrayOptionsModel;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.books.MainBook;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.multiselect.MultiSelect;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.componententity.ComponentEntityEditor;
import com.raldaro.wcf.portal.editors.dialogs.ConfirmViewDeepCopy;
import com.raldaro.wcf.portal.editors.dialogs.SelectModule;
import com.raldaro.wcf.portal.editors.dialogs.TypedInputValues;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemModalEditor;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.models.PurposeMultiSelectModel;
import com.raldaro.wcf.portal.models.RoleMultiSelectModel;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;
import com.raldaro.wcf.portal.validators.view.ViewValidator;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Generic over the concrete view type it edits; T is what createView returns and what
 * getUpdatedDefinition and the conversion methods produce.
 */
public abstract class ViewEditor<T extends View> extends ComponentEntityEditor<T>
{
    /**
     * Action name of the PDF test toolbar button; it has the same value as the ProcessAction name
     * on processTestPDF.
     */
    private static final String TEST_PDF_ACTION = "testPdf";
    /**
     * Child component id of the module selection dialog; processShowTargetModule looks it up so
     * the dialog is built only once.
     */
    private static final String SELECT_MODULE_ID = "selectModule";
    /**
     * Request parameter that carries the chosen copy type, one of the two values below.
     */
    private static final String COPY_TYPE = "copyType";
    /**
     * The two copy type values also tag the copy popup menu items and match the ProcessAction
     * names of processDeepCopy and processNormalCopy.
     */
    private static final String COPY_TYPE_DEEP = "deepCopy";
    private static final String COPY_TYPE_NORMAL = "normalCopy";
    /**
     * Render part for the share error dialog; processShare and handleShareException set it and
     * renderShareError draws it.
     */
    private static final String SHARE_ERROR_PART = "shareError";
    
    private static final Log LOG = LogFactory.getLog(ViewEditor.class);

    /**
     * First tab of the edit form; its id, general, matches the general form's id and the initial
     * value of currentTab.
     */
    private static final TabInfo GENERAL_TAB_WITH_UPLOAD = new TabInfo("general", Constants.I18N, "general");

    /**
     * Options for the priority select. The empty value means no priority; every other value is a
     * ViewPriority name, so handleSaveAction can pass it straight to ViewPriority.valueOf. Entries
     * run from p9 down to p1.
     */
    private static final StringArrayOptionsModel PRIORITIES =
        new StringArrayOptionsModel(Constants.I18N, new String[][]{
            {"", "priority.none"},
            {ViewPriority.p9.name(), "priority.p9"},
            {ViewPriority.low.name(), "priority.low"},
            {ViewPriority.p7.name(), "priority.p7"},
            {ViewPriority.p6.name(), "priority.p6"},
            {ViewPriority.medium.name(), "priority.medium"},
            {ViewPriority.p4.name(), "priority.p4"},
            {ViewPriority.p3.name(), "priority.p3"},
            {ViewPriority.high.name(), "priority.high"},
            {ViewPriority.p1.name(), "priority.p1"},
        });


    /**
     * Signature a configuration wizard class must offer: a public constructor taking a ViewEditor,
     * which createConfigWizardDirector calls with this editor.
     */
    private static final Class<?>[] CONSTRUCTOR_PARAMS = {ViewEditor.class};

    /**
     * View component ids whose display toolbar gets an extra edit portal button.
     */
    protected static final Set<String> PORTAL_COMPONENT_IDS = new HashSet<String>(3);
    static
    {
        PORTAL_COMPONENT_IDS.add("wcf.fixed-portal");
        PORTAL_COMPONENT_IDS.add("wcf.portal");
        PORTAL_COMPONENT_IDS.add("wcf.report-builder");
    }
    /**
     * Component id under which the constructor registers the configuration wizard.
     */
    private static final String CONFIG_WIZARD_ID = "config.wizard";


    /**
     * Id of the tab to show when the edit form renders. editDefinition resets it to general, and
     * handleSaveAction takes it from the posted currentTab field, so after a save the form reopens
     * on the tab the user was on.
     */
    private String currentTab = "general";

    /**
     * These models and selectors stay null until the first render of a non-nested general form
     * creates them; handleSaveAction reads them only for non-nested views.
     */
    private PurposeMultiSelectModel purposesModel;
    private MultiSelect<View.Purpose> purposesSelector;

    private RoleMultiSelectModel relevantRolesModel;
    private MultiSelect<Role> relevantRolesSelector;

    private RoleMultiSelectModel allowedRolesModel;
    private MultiSelect<Role> allowedRolesSelector;

    /**
     * Dialog that collects values for the view's context inputs before a test run or a PDF test.
     */
    private final TypedInputValues typedInputValuesDialog;
    /**
     * Confirmation dialog for copies; processConfirmCopy sets its message, action, target module
     * and submit button.
     */
    private final ConfirmViewDeepCopy confirmCopy = new ConfirmViewDeepCopy(path);
    private final ShareView shareView;
    private ReplaceView replaceViewDialog;
    private ConfirmViewDelete confirmViewDelete;
    /**
     * Set by processConfirmCopy whenever a deep copy is analyzed, used later by processDeepCopy,
     * and released by cleanup.
     */
    private ViewDeepCopyHandler deepCopyHandler;

    /**
     * Creates the editor without a configuration wizard.
     */
    ViewEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container, @NotNull Module module)
    {
        this(id, parentPath, container, module, null);
    }

    /**
     * Registers the child dialogs. The wizard is added only when componentId is given and a
     * director can be built for it. The replace dialog is created before the delete confirmation
     * because the delete dialog needs the replace dialog's path.
     */
    ViewEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container,  @NotNull Module module, @Nullable String componentId)
    {
        super(id, parentPath, container, module, ModuleItemType.view, true);

        addComponent(confirmCopy);

        shareView = new ShareView(path);
        addComponent(shareView);

        typedInputValuesDialog = new TypedInputValues(path);
        addComponent(typedInputValuesDialog);

        if (componentId != null)
        {
            final WizardDirector director = createConfigWizardDirector(componentId);
            if (director != null)
            {
                final Wizard wizard = new Wizard(path, CONFIG_WIZARD_ID, Constants.I18N, "configWizard", "75", "45", null, director);
                addComponent(wizard);
            }
        }

        replaceViewDialog = new ReplaceView(path);
        addComponent(replaceViewDialog);

        confirmViewDelete = new ConfirmViewDelete(path);
        confirmViewDelete.setReplaceDialogPath(replaceViewDialog.getPath());
        addComponent(confirmViewDelete);
    }

    /**
     * Gives classes in this package the conversion log buffer.
     */
    LogBuffer getConversionLog()
    {
        return conversionLog;
    }

    /**
     * Gives classes in this package the editor's log buffer.
     */
    LogBuffer getLog()
    {
        return log;
    }

    /**
     * The constructor registers a ConfirmViewDelete instead, which checkDelete fills in and whose
     * path it returns.
     */
    @Override
    protected void addConfirmDeleteDialog()
    {
        // this over-rides parent class so we don't create a duplicate confirmDelete dialog
    }

    /**
     * Builds the wizard director for a component by reflection. Returns null when the component
     * names no wizard class. Any exception or linkage error while loading or constructing the
     * class is logged and also yields null, so the editor still opens, just without a wizard.
     */
    @Nullable
    private WizardDirector createConfigWizardDirector(@NotNull String componentId)
    {
        final ComponentInfo info = ComponentManager.getViewComponentInfo(componentId);

        try
        {
            final Class<?> editorClass = info.getEditorWizardClass();
            if (editorClass == null)
            {
                return null;
            }
            // This runs inside the constructor before replaceViewDialog and confirmViewDelete are
            // assigned, so the director receives an editor that is still being built.
            final Constructor<?> editorCtor = editorClass.getConstructor(CONSTRUCTOR_PARAMS);
            return (WizardDirector)editorCtor.newInstance(this);
        }
        catch(Exception e)
        {
            LOG.error("Error creating config wizard editor: " + componentId, e);
            return null;
        }
        catch(LinkageError e)
        {
            LOG.error("LinkageError loading config wizard editor class: " + componentId, e);
            return null;
        }
    }

    /**
     * Adds the flow from the flow editor to the definition that the superclass builds.
     */
    @Override
    public T getUpdatedDefinition()
    {
        T view = super.getUpdatedDefinition();
        view.setFlow(getEditedFlow());
        return view;
    }

    /**
     * Besides storing the definition, points the replace and share dialogs at it and copies its
     * nested flag. That flag decides which general fields are shown and saved and which toolbar
     * buttons appear.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void setCurrentDefinition(T view)
    {
        super.setCurrentDefinition(view);
        replaceViewDialog.setCurrentView(view, module);
        shareView.setViewToShare(view);
        isNested = view.isNested();
    }

    /**
     * Call this only for a nested view; the assert checks this only when assertions are enabled.
     * Hands the container's key provider to the context inputs editor.
     */
    void setContainerKeyProvider(@NotNull ContextKeyProvider containerContextKeyProvider)
    {
        assert isNested; // only call this when editor is for nested view

        contextInputsEditor.setContainerKeyProvider(containerContextKeyProvider);
    }

    /**
     * Also cleans up the deep copy handler when a copy was analyzed.
     */
    @Override
    protected void cleanup()
    {
        super.cleanup();
        if (deepCopyHandler != null)
        {
            deepCopyHandler.cleanup();
        }
    }

    /**
     * Resolves the component info from the current definition's component id; the result may be
     * null, as the annotation states, and callers check for it.
     */
    @Override
    @Nullable
    public ComponentInfo getComponentInfo()
    {
        return ComponentManager.getViewComponentInfo(getCurrentDefinition().getComponentId());
    }

    /**
     * Builds a new view for the component id posted as entityTypeId. It sets the module, default
     * configuration values, a default timeRange input, and one internal input for each global
     * generated context key whose data object type can be determined. Keys without a type are
     * skipped and are logged only at debug level.
     */
    @Override
    @NotNull
    protected T handleAddDefinition(@NotNull ActionContext actionContext)
    {
        String componentId = actionContext.getParameter("entityTypeId");
        ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(componentId);
        T view = createView(componentId);
        view.setModule(module); // important, this sets the id of the view

        // set config to default values
        view.setConfiguration(ConfigDataUtils.createComponentConfig(componentId));

        // add implicit context inputs
        Map<String, ContextInput> contextInputs = view.getContextInputs();
        // Inputs are keyed by name, so a generated key also named timeRange would replace this
        // default in the loop below.
        contextInputs.put("timeRange", ContextInputImpl.createDefaultTimeRangeInput());

        // get global internal generated context keys for component and add them to view if metadata can be determined
        Set<String> gcKeys = componentInfo.getGlobalInternalGeneratedContextKeys();
        for (String gcKey : gcKeys)
        {
            // The metadata lookup gets null as its first argument, plus the new view, the context
            // editor and the action context.
            ValueMetaData metaData = componentInfo.getGeneratedContextKeyMetaData(null, gcKey, view, contextEditor, actionContext);
            if (metaData != null && metaData.getDataObjectType() != null)
            {
                ContextInputImpl contextInput = new ContextInputImpl(gcKey, metaData.getDataObjectType(), metaData.getList(), TypedInput.Usage.internal, true);
                contextInputs.put(gcKey, contextInput);
            }
            else if (LOG.isDebugEnabled())
            {
                LOG.debug("Unable to create implicit context input for key: \"" + gcKey + "\" since unable to determine its type");                
            }
        }

        return view;
    }
    
    /**
     * Modifies the given <em>src</em> definition to the type specified by <em>targetId</em>.
     * @param src source definition to be converted. The given definition is modified by the computation
     * producing a successful return. If the method throws an exception, then the <em>src</em> definition
     * may have been partially modified.
     * @param targetId component id of the target 
     * @param componentContext request context for resolving user and locale
     * @throws ModuleOperationException if the conversion or the preparation for editing fails
     * @throws IllegalArgumentException if the view component of <em>src</em> is unknown
     * @throws IllegalStateException if there is no ViewConverter for view component with id <em>targetId</em>
     */
    void convertView(T src, String targetId, ComponentContext componentContext) throws ModuleOperationException
    {
        // Switching to convert mode and installing the source first makes getComponentInfo below
        // resolve the source component rather than the target.
        mode = ModuleItemModalEditor.Mode.convert;
        setCurrentDefinition(src);

        // get component info for the source view component
        ComponentInfo info = getComponentInfo();
        if (info == null)
        {
            throw new IllegalArgumentException("Unknown view component: " + src.getComponentId());
        }
        DefinitionConverter<? extends ComponentEntity> converter = info.getConverter(targetId, getClass().getClassLoader());

        if (!(converter instanceof ViewConverter))
        {
            throw new IllegalStateException("Converter for target view component \"" + targetId + "\" is not a ViewConverter");
        }

        Locale locale = componentContext.getLocale();
        // The log is cleared so that it holds only this conversion's messages, starting with a
        // localized warning before the converter adds its own entries.
        conversionLog.clear();
        conversionLog.warn(Constants.I18N.getString(locale, "convertWarning"));
        @SuppressWarnings("unchecked")
        ViewConverter viewConverter = (ViewConverter)converter;
        //noinspection unchecked
        @SuppressWarnings("unchecked")
        T target = (T)viewConverter.convert((AbstractView)src, conversionLog, locale);
        // The converted view becomes the working copy and prepareToEdit opens it in the editor, so
        // the user sees the result before anything is saved.
        setWorkingCopy(target);
        prepareToEdit(componentContext);
    }    

    /**
     * Each editing session that starts successfully opens on the general tab; if the superclass
     * refuses, currentTab is left as it was.
     */
    @Override
    public boolean editDefinition(ActionContext actionContext)
    {
        if (!super.editDefinition(actionContext))
        {
            return false;
        }
        currentTab = "general";
        return true;
    }

    /**
     * At the top level the view being checked and the view being copied are the same.
     */
    @Override
    public boolean checkCopy(View view, ComponentContext componentContext)
    {
        return checkViewForCopy(view, view, module, componentContext);
    }

    /**
     * Walks a view and returns false at the first reference the copy could not keep. It checks the
     * view's context, configuration and flow. For a composite view it then checks each window's
     * context and configuration, and the window's view: recursively when the view is nested, or by
     * id as an entity when it is only referenced. viewToCopy stays the top-level view throughout
     * the recursion. A window whose view cannot be found is skipped, not failed.
     */
    private static boolean checkViewForCopy(View viewToCheck, View viewToCopy, Module targetModule, ComponentContext componentContext)
    {
        // Forward references are rejected with an exception rather than a false result.
        if (viewToCheck instanceof EntityForwardReference)
            throw new IllegalStateException("viewToCheck may not be a ViewForwardReference, id=" + viewToCheck.getFullyQualifiedId());
        // check the view's context, then any configuration objects --- report queries
        if (!checkContextForCopy(viewToCheck.getContext(), viewToCopy, targetModule, componentContext))
            return false;
        if (!checkConfigDataObjectForCopy(viewToCheck.getConfiguration(), viewToCopy, targetModule, componentContext))
            return false;
        // check the flow for references to private entities
        if (!checkFlowForCopy(viewToCheck.getFlow(), viewToCopy, targetModule, componentContext))
            return false;
        // if its a CompositeView, then check its Windows
        if (viewToCheck instanceof CompositeView)
        {
            for (Window window : ((CompositeView)viewToCheck).getWindows())
            {
                if (!checkContextForCopy(window.getContext(), viewToCopy, targetModule, componentContext))
                    return false;
                if (!checkConfigDataObjectForCopy(window.getConfiguration(), viewToCopy, targetModule, componentContext))
                    return false;

                try
                {
                    // A nested view is walked in full, while a referenced view is checked only as
                    // an entity by its id.
                    if (window.isViewNested())
                    {
                        View windowView = window.getView();
                        if (!checkViewForCopy(windowView, viewToCopy, targetModule, componentContext))
                            return false;
                    }
                    else
                    {
                        if (!checkEntityForPrivate(ModuleItemType.view, window.getViewId(), viewToCopy, targetModule, componentContext))
                            return false;
                    }
                }
                catch(DefinitionNotFoundException e)
                {
                    // view that window points to was not found
                }
            }
        }
        return true;
    }


    /**
     * Sets the text and flags of the delete confirmation dialog and returns its path. If
     * getDependentsMessage reports dependents, or if the original view is public and its component
     * is unknown or not internal, the message explains this and the dialog's second flag is false.
     * Otherwise the dialog gets a delete confirmation, or a delete-or-replace choice when
     * replacing is allowed, plus any removable message, and true. The third flag is always the
     * result of allowsReplace.
     */
    @Override
    protected String checkDelete(ActionContext actionContext)
    {
        boolean allowReplace = allowsReplace();

        Locale locale = actionContext.getLocale();
        String definitionType = Constants.I18N.getString(locale, itemType.name());
        String msg = getDependentsMessage(locale, definitionType);

        if (msg == null)
        {
            // if deleting a public definition from outside the module library
            // then first warn that the public definition not be removed
            ComponentInfo componentInfo = getComponentInfo();
            View original = getOriginalDefinition();
            // A public view of an unknown component also takes this branch, because a null
            // componentInfo counts as not internal.
            if (original.isPublic() &&
                (componentInfo == null || !componentInfo.getGroups().contains(ComponentInfo.Group.internal)))
            {
                // In this branch the replace prompt is appended whether or not replacing is
                // allowed; the dialog gets allowReplace separately.
                msg = Constants.I18N.getString(locale, "publicRemoveDisallowed", new Object[]{definitionType})
                      + ' ' + Constants.I18N.getString(locale, "askToReplace");
                confirmViewDelete.setHtmlMessage(msg, false, allowReplace);
            }
            else
            {
                if (allowReplace)
                {
                    msg = Constants.I18N.getString(locale, "viewDeleteChoice");
                }
                else
                {
                    msg = Constants.I18N.getString(locale, "deleteEntityConfirm", new Object[]{definitionType});
                }

                String removeableMsg = getRemoveableMessage(locale);
                if (removeableMsg != null)
                {
                    // The removable note goes after a blank line in the HTML message.
                    msg += "<br/><br/>" + removeableMsg;
                }

                confirmViewDelete.setHtmlMessage(msg, true, allowReplace);
            }
        }
        else
        {
            if (allowReplace)
            {
                msg += Constants.I18N.getString(locale, "askToReplace");
            }
            confirmViewDelete.setHtmlMessage(msg, false, allowReplace);
        }
        return confirmViewDelete.getPath();
    }

    /**
     * Replacing is never offered for a nested view. A forward reference can always be replaced;
     * any other view only when its component is known and not in the internal group.
     */
    private boolean allowsReplace()
    {
        if (isNested)
            return false;
        View view = getOriginalDefinition();
        if (view instanceof EntityForwardReference)
            return true;
        ComponentInfo componentInfo = getComponentInfo();
        return componentInfo != null && !componentInfo.getGroups().contains(ComponentInfo.Group.internal);
    }

    /**
     * Creates an empty view of the concrete type for the component id; handleAddDefinition then
     * fills it in.
     */
    protected abstract T createView(String componentId);

    /**
     * Lets a subclass append tabs after the general, context and optional configuration tabs, and
     * before the flow tab.
     */
    protected abstract void addTabs(List<TabInfo> tabs);

    /**
     * Renders the panels for the tabs added by addTabs; it is called after the configuration panel
     * and before the flow panel.
     */
    protected abstract void renderTabs(RenderContext context) throws IOException;

    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException
    {
        final View view = getOriginalDefinition();
        if (view instanceof EntityForwardReference)
        {
            // this view is really just a reference to some other view
            // but we know the id of the view that it is really referencing
            // so lets just show some information about this view and
            // render a link back to show the other view that this is
            // really just pointing to
            renderForwardReference((EntityForwardReference)view, renderContext);
            return;
        }

        // An ordinary view renders its full definition, with links built from the container path.
        DefinitionUtils.renderViewDefinition(renderContext, view, container.getPath());
    }

    /**
     * Writes a small table with the module name, the view name, the last modified time, and an
     * inspect link to the view the reference forwards to.
     */
    private void renderForwardReference(EntityForwardReference fwdReference, RenderContext renderContext) throws IOException
    {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();

        out.write("<table>");
        renderModuleName(out, locale);
        renderDefinitionName(out, locale);
        DefinitionUtils.renderLastModifiedTime(renderContext, fwdReference);
        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "forwardReferenceTo");
        out.write("</td><td>");
        InspectUtils.renderInspectLink(fwdReference.getForwardReferenceId(), ModuleItemType.view, out, module, container.getPath(), renderContext);
        out.write("</td></tr></table>");
    }

    /**
     * Builds the tab list, writes a script that creates the client-side tabbed pane, then writes
     * one panel per tab in the same order. The configuration tab appears only when the view's
     * configuration type has public properties, and the flow tab only when the component declares
     * actions. The same two flags decide whether those panels are written, which keeps tabs and
     * panels in step.
     */
    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        View view = getWorkingCopy();
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(GENERAL_TAB_WITH_UPLOAD);
        tabs.add(CONTEXT_TAB);
        boolean showConfig = false;

        ConfigDataObject config = view.getConfiguration();
        if (config != null && !config.getType().getPublicProperties().isEmpty())
        {
            showConfig = true;
            tabs.add(CONFIG_TAB);
        }

        addTabs(tabs);

        ComponentInfo componentInfo = getComponentInfo();
        boolean hasActions = (componentInfo != null && !componentInfo.getActions().isEmpty());

        if (hasActions)
        {
            tabs.add(FLOW_TAB);
        }

        Writer scriptOut = renderContext.getScriptOut();
        // currentTab is escaped for JavaScript because it comes from a posted form field.
        scriptOut.append("new TabbedPane('editorContents', '").append(StringEscapeUtils.escapeJavaScript(currentTab)).append("', [");
        EditorUtils.renderTabs(scriptOut, locale, tabs);
        scriptOut.append("], {onChange: ViewEditor.tabChanged});\n");

        out.append("<div class=\"tabPanel\"></div><div class=\"tabPanelContainer\" style=\"overflow: hidden\">");
        renderGeneralForm(renderContext, view, componentInfo);
        renderContextTab(renderContext);
        if (showConfig)
        {
            // The editor is given the working copy's configuration just before it renders.
            configurationEditor.setConfig(config);
            configurationEditor.render(renderContext);
        }
        renderTabs(renderContext);
        if (hasActions)
        {
            out.append("<div id=\"flow\" class=\"editorTab\" style=\"display: none\">");
            // Flow data is taken from the working copy on every render, together with the
            // component info that supplies the actions.
            setFlowData(view.getFlow(), componentInfo);
            flowEditor.render(renderContext);
            out.write("</div>");
        }
        out.append("</div>");
    }

    /**
     * Testing is offered only for real views: not for forward references, not on browsers at the
     * IE6 CSS level, and not for internal components.
     */
    @Override
    protected boolean allowsTest(RenderContext renderContext)
    {
        View view = getCurrentDefinition(); // works for view during display mode and edit mode
        return !(view instanceof EntityForwardReference) &&
               renderContext.getUserAgent().getCssLevel() != UserAgent.CssLevel.ie6 &&
               !isCurrentInternalComponent();
    }

    @Override
    protected DefinitionValidator<T> getDefinitionValidator(@NotNull LogBuffer buffer)
    {
        return new ViewValidator<T>(buffer);
    }

    @Override
    protected boolean allowsEdit()
    {
        // view edits are only allowed if the original is not a forward reference
        View view = getOriginalDefinition();
        // Internal components are read-only here as well.
        return !(view instanceof EntityForwardReference) && !isCurrentInternalComponent();
    }

    /**
     * True only when the current definition's component is known and in the internal group; an
     * unknown component counts as not internal.
     */
    private boolean isCurrentInternalComponent()
    {
        String componentId = getCurrentDefinition().getComponentId();
        ComponentInfo info = ComponentManager.getViewComponentInfo(componentId);
        return info != null && info.getGroups().contains(ComponentInfo.Group.internal);
    }

    /**
     * Forward references cannot be removed, even when the superclass allows removal.
     */
    @Override
    protected boolean allowsRemove()
    {
        if (super.allowsRemove())
        {
            View view = getOriginalDefinition();
            return !(view instanceof EntityForwardReference);
        }
        else
        {
            return false;
        }
    }

    /**
     * Nested views cannot be moved; for other views the superclass decides.
     */
    @Override
    protected boolean allowsMove()
    {
        View view = getOriginalDefinition();
        if (view.isNested())
        {
            return false;
        }

        return super.allowsMove();
    }

    /**
     * After the standard edit toolbar, adds a wizard button when the component names a wizard
     * class. Forward references get no extra button. Errors while loading the wizard class are
     * logged, and the button is then left out.
     */
    @Override
    protected void renderEditToolbar(RenderContext renderContext) throws IOException
    {
        super.renderEditToolbar(renderContext);

        View view = getWorkingCopy();
        if (view instanceof EntityForwardReference)
        {
            return;
        }

        // add button to open configuration wizard
        String componentId = view.getComponentId();

        final ComponentInfo info = ComponentManager.getViewComponentInfo(componentId);

        // determine if wizard is available for view component
        Class<?> editorClass = null;
        try
        {
            editorClass = info.getEditorWizardClass();
        }
        catch (ClassNotFoundException e)
        {
            LOG.error("Error creating configuration wizard editor: " + componentId, e);
        }
        catch (LinkageError e)
        {
            LOG.error("LinkageError loading configuration wizard editor class: " + componentId, e);
        }
        if (editorClass != null)
        {
            RenderUtils.renderToolbarButton(renderContext.getOut(),
                                            renderContext.getContextPath(),
                                            renderContext.getTheme().getRequestUrl(),
                                            Constants.I18N,
                                            renderContext.getLocale(),
                                            "toolbar/wizard",
                                            renderContext.getUserAgent().getImageExt(),
                                            "configWizard", "showWizard", true, false);
        }

    }

    /**
     * Name of the client-side script object that drives display mode.
     */
    @Override
    protected String getDisplayScriptObjectName()
    {
        return "ViewDisplay";
    }

    /**
     * Adds the view's fully qualified id, wrapped in single quotes as a JavaScript string literal,
     * to the script arguments before the superclass writes them.
     */
    @Override
    public void renderDisplayScript(@NotNull Writer scriptOut, @NotNull Map<String, String> otherArgs) throws IOException
    {
        otherArgs.put("viewId", '\'' + getCurrentDefinition().getFullyQualifiedId() + '\'');
        super.renderDisplayScript(scriptOut, otherArgs);
    }

    /**
     * Returns the superclass's can-write message, which counts as no error when null, so callers
     * can reuse it. Forward references get no toolbar and null. Portal-type views get an edit
     * portal button first. Non-nested views get a copy button with its popup menu and, if the
     * component lists convert targets, a convert menu. Nested views of non-internal components get
     * a share button instead.
     */
    @Override
    protected String renderDisplayToolbar(RenderContext renderContext) throws IOException
    {
        View view = getOriginalDefinition();
        if (view instanceof EntityForwardReference)
        {
            return null;
        }

        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();

        String componentId = view.getComponentId();
        if (PORTAL_COMPONENT_IDS.contains(componentId))
        {
            String errorMessage = canWriteResources(locale);
            // Without auth the tooltip shows the no-authorization message; with auth it shows the
            // write error, if there is one. The button is disabled in either case.
            String canWriteErrorMessage = auth ? errorMessage : Constants.I18N.getString(locale, "moduleChangeNoAuth");
            boolean disabled = !auth || (errorMessage != null);
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                            "toolbar/edit", imageExt, "edit", "editPortal",
                                            true, canWriteErrorMessage, disabled);
        }

        String canWriteResourcesMsg = super.renderDisplayToolbar(renderContext);

        if (!isNested)
        {
            final String canCopyMsg = auth ? null : Constants.I18N.getString(locale, "moduleChangeNoAuth");
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                            "toolbar/copy", imageExt, "copy", "copy", true, canCopyMsg, !auth);
            // The popup offers a normal copy first, then a deep copy; each item is tagged with its
            // copy type value.
            out.append("<ul id=\"copyMenu\" class=\"popupMenu\"><li wcf:method=\"").append(COPY_TYPE_NORMAL)
               .append("\">").append(Constants.I18N.getHtmlString(locale, "normal...")).append("</li><li wcf:method=\"")
               .append(COPY_TYPE_DEEP).append("\">").append(Constants.I18N.getHtmlString(locale, "deep...")).append("</li></ul>");

            // render a convert button if the view is eligible for conversion
            ComponentInfo info = getComponentInfo();
            if (info != null)
            {
                Collection<String> convertTargets = info.getConvertTargets();
                if (!convertTargets.isEmpty())
                {
                    List<Pair<String, String>> menuItems = new ArrayList<Pair<String, String>>(convertTargets.size());
                    // Targets unknown to ComponentManager are left out of the menu, and display
                    // names are HTML-escaped before they are written.
                    for (String convertTarget : convertTargets)
                    {
                        ComponentInfo targetInfo = ComponentManager.getViewComponentInfo(convertTarget);
                        if (targetInfo != null)
                        {
                            String targetName = StringEscapeUtils.escapeHtml(targetInfo.getDisplayName(locale));
                            menuItems.add(new Pair<String, String>(convertTarget, targetName));
                        }
                    }
                    renderConvertMenu(menuItems, canWriteResourcesMsg, renderContext);
                }
            }
        }
        else
        {
            if (!isCurrentInternalComponent())
            {
                // Share is disabled and explained when the user lacks auth or when the module
                // cannot be written.
                final String canShareMsg = auth ? canWriteResourcesMsg : Constants.I18N.getString(locale, "moduleChangeNoAuth");
                final boolean disabled = !auth || canWriteResourcesMsg != null;
                RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                            "toolbar/share", imageExt, "share", "share", true, canShareMsg, disabled);
            }
        }
        return canWriteResourcesMsg;
    }

    /**
     * Adds the PDF test button after the standard test buttons.
     */
    @Override
    protected void renderDisplayModeTestButtons(Writer out, Locale locale, String contextPath,
                                                String themePath, String imageExt) throws IOException
    {
        super.renderDisplayModeTestButtons(out, locale, contextPath, themePath, imageExt);
        renderTestPdfButton(out, locale, contextPath, themePath, imageExt);
    }

    /**
     * The PDF button appears only for views with the report or reportlet purpose.
     */
    protected void renderTestPdfButton(Writer out, Locale locale, String contextPath,
                                       String themePath, String imageExt) throws IOException
    {
        View view = getOriginalDefinition();
        if (view.hasPurpose(View.Purpose.report)|| view.hasPurpose(View.Purpose.reportlet))
        {
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                            "toolbar/testPdf", imageExt,
                                            TEST_PDF_ACTION, "testPdf", true, false);

        }
    }

    /**
     * Turns the displayed nested view into a standalone view in the same module. It optionally
     * renames the view, copies it into the module, points the containing window at the copy's id,
     * sets purposes from the outer container, stores the module and writes an audit entry. Then it
     * closes the container's tab and displays the copy. If the window cannot be found, or copying
     * or storing fails, it sets the share error part and returns this editor's path.
     */
    @ProcessAction("share")
    public String processShare(ActionContext actionContext)
    {
        final Locale locale = actionContext.getLocale();
        final View nestedView = getOriginalDefinition();
        assert nestedView.isNested();
        // A blank or missing name leaves the display name unchanged; a given name is set on the
        // nested view itself before it is copied.
        String name = StringUtils.trimToNull(actionContext.getParameter("name"));
        if (name != null)
        {
            nestedView.setDisplayName(name);
        }

        // The container's current tab must be the editor of the composite view that holds this
        // nested view, as the cast requires.
        ContainerViewEditor containerViewEditor = (ContainerViewEditor)container.getCurrentTab();

        // sb receives a description of the failure from findContainerWindow.
        final StringBuilder sb = new StringBuilder(64);
        final Pair<Window, View> pair = findContainerWindow(nestedView, containerViewEditor, sb, locale);
        final Window window = (pair == null) ? null : pair.getFirst();
        if (window == null)
        {
            actionContext.setPart(SHARE_ERROR_PART, new Object[]{Constants.I18N.getHtmlString(locale, "shareViewNotFoundError")});
            return path;
        }
        try
        {
            final View copy = (View) nestedView.createCopy(module, locale);
            module.addView(copy);
            final String newFqId = copy.getFullyQualifiedId();
            window.setViewId(newFqId);
            final View containerView = pair.getSecond();
            // Purposes come only from a container that is not itself nested; when the container is
            // nested, setPurposes receives null and the copy's purposes are not changed.
            setPurposes(copy, containerView.isNested() ? null : containerView);
            ModuleManager.storeModule(module);
            AUDIT_SERVICE.audit(actionContext.getUser(), "view", newFqId, "shared");

            // remove nested view tab and display the new non-nested view
            container.removeTab(containerViewEditor);
            return container.displayDefinition(actionContext, copy);
        }
        catch(ModuleOperationException e)
        {
            return handleShareException(e, actionContext);
        }
        catch(IOException e)
        {
            return handleShareException(e, actionContext);
        }
    }

    /**
     * Searches the selected container view's windows for the nested window whose view is this
     * exact instance, compared by identity, and returns that window with its container. Returns
     * null, with a reason appended to sb, when no container view is selected or no window matches.
     * Windows whose nested view cannot be loaded are logged and skipped.
     */
    @Nullable
    private static Pair<Window, View> findContainerWindow(View nestedView, ContainerViewEditor containerViewEditor, StringBuilder sb, Locale locale)
    {
        final ContainerViewEditor.ViewPair pair = containerViewEditor.getSelectedViewPair();
        if (pair == null)
        {
            sb.append("Failed to determine selected contained view");
            return null;
        }
        final CompositeView containerView = pair.getContainerView();
        final Collection<Window> windows = containerView.getWindows();
        for (Window window : windows)
        {
            if (window.isViewNested())
            {
                try
                {
                    View containedView = window.getView();
                    if (nestedView == containedView)
                    {
                        return new Pair<Window, View>(window, containerView);
                    }
                }
                catch(DefinitionNotFoundException e)
                {
                    LOG.error("failed to get nested view from window. " +
                              "Container view id=" + containerView.getFullyQualifiedId() +
                              "name=" + containerView.getDisplayName() +
                              " window id=" + window.getId());
                }
            }
        }
        sb.append("Failed to find nested view name=").append(nestedView.getDisplayName(locale)).
           append(" in presumed container view name=").append(containerView.getDisplayName(locale));
        return null;
    }

    /**
     * Maps the container's purposes to one purpose for the shared copy. Dashboard, page or pagelet
     * gives pagelet; otherwise report or reportlet gives reportlet; any other set, or a null
     * container, leaves the copy unchanged. For example, a container with purposes page and report
     * yields pagelet, because that test comes first.
     */
    private static void setPurposes(View copy, View mainContainerView)
    {
        if (mainContainerView == null)
        {
            return;
        }
        final Set<View.Purpose> purposes = mainContainerView.getPurposes();
        if (purposes.contains(View.Purpose.dashboard) ||
            purposes.contains(View.Purpose.page) ||
            purposes.contains(View.Purpose.pagelet))
        {
            copy.setPurposes(Collections.singleton(View.Purpose.pagelet));
        }
        else if (purposes.contains(View.Purpose.report) || purposes.contains(View.Purpose.reportlet))
        {
            copy.setPurposes(Collections.singleton(View.Purpose.reportlet));
        }
    }

    /**
     * Logs the failure, sets the share error part with the exception's message, and returns this
     * editor's path.
     */
    private String handleShareException(Exception e, ActionContext actionContext)
    {
        LOG.error("Error sharing view", e);
        actionContext.setPart(SHARE_ERROR_PART, new Object[]{Constants.I18N.getHtmlString(actionContext.getLocale(), "shareViewError", new Object[]{e.getMessage()})});
        return path;
    }

    /**
     * Marks the response with an error state header, then shows the message in an error dialog.
     */
    @RenderPart(SHARE_ERROR_PART)
    public void renderShareError(@NotNull FragmentContext fragmentContext, @NotNull String message) throws IOException
    {
        fragmentContext.addHeader("X-WCF-State", "error");
        Dialog.renderMessage(fragmentContext, Constants.I18N, "error", message);
    }        

    /**
     * Converts the currently selected definition to its converted definition as specified by <em>targetId</em>.
     * @param targetId component id for target
     * @param componentContext request context for resolving user and locale
     * @return converted view
     * @throws ModuleOperationException if there is no component info for the original view component, there is
     * no ViewConverter for view component with id <em>targetId</em>, or if the converter throws an exception
     */
    @Override
    @NotNull
    protected T getConvertedDefinition(String targetId, ComponentContext componentContext) throws ModuleOperationException
    {
        // Unlike convertView, this converts the original definition without switching modes, does
        // not clear conversionLog first, and reports a missing component or wrong converter as a
        // ModuleOperationException.
        View originalView = getOriginalDefinition();

        ComponentInfo info = getComponentInfo();
        if (info == null)
        {
            throw new ModuleOperationException("ComponentInfo not found for view component \"" + originalView.getComponentId() + '"');
        }
        DefinitionConverter<? extends ComponentEntity> converter = info.getConverter(targetId, getClass().getClassLoader());

        if (!(converter instanceof ViewConverter))
        {
            throw new ModuleOperationException("Converter for view component \"" + originalView.getComponentId() + "\" is not a ViewConverter");
        }

        @SuppressWarnings({"unchecked"}) ViewConverter viewConverter = (ViewConverter)converter;
        //noinspection unchecked
        @SuppressWarnings("unchecked")
        T view = (T)viewConverter.convert((AbstractView)originalView, conversionLog, componentContext.getLocale());
        return view;
    }

    /**
     * Writes the general tab form. For a nested view it shows only module, component, name and
     * comments. A non-nested view also gets id, public, deprecated, legacy context, refresh
     * interval, priority, purposes, custom purposes, both role selectors and context help. Hidden
     * fields route the post to the save action and carry the current tab.
     */
    private void renderGeneralForm(RenderContext renderContext, View view, @Nullable ComponentInfo componentInfo) throws IOException
    {
        // Creates the client-side object for the general form, bound to this editor's path.
        renderContext.getScriptOut().append("new ViewEditorGeneralTab('general', '").append(path).append("');\n");

        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        out.append("<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" class=\"editorTab\" onsubmit=\"return false\"><div style=\"padding: 6px\">");
        out.write("<table>");
        renderModuleName(out, locale);
        final String componentDisplayName;
        // An unknown component is shown with the localized unknown label.
        if (componentInfo == null)
        {
            componentDisplayName = Constants.I18N.getString(locale, "unknown");
        }
        else
        {
            componentDisplayName = componentInfo.getDisplayName(locale);
        }
        ComponentUtils.renderRow(out, locale, "component", componentDisplayName);
        RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "50", view.getDisplayName(), false, true, (String[][])null);
        if (!isNested)
        {
            renderId(out, locale);
            renderPublicForEdit(view.isPublic(), out, locale);
            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "deprecated", "deprecated");
            out.write("</td><td>");
            RenderUtils.renderCheckbox(out, "deprecated", null, view.isDeprecated(), false, (String[][])null);
            out.write("</td></tr>");
            if (view.isLegacyContext())
            {
                // new views should have legacyContext set to false, so this clause should only
                // be true for legacy views
                out.write("<tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "legacyContext", "legacyContext");
                out.write("</td><td>");
                // The checkbox is always rendered checked, since this row appears only when the
                // flag is set. Unchecking it clears the flag on save, because handleSaveAction
                // treats a missing parameter as false.
                RenderUtils.renderCheckbox(out, "legacyContext", null, true, false, (String[][])null);
                out.write("</td></tr>");
            }
        }

        if (!isNested)
        {
            String refreshInterval = null;
            // A zero or negative interval shows as an empty field, and handleSaveAction reads an
            // empty field back as 0.
            if (view.getRefreshInterval() > 0)
            {
                refreshInterval = String.valueOf(view.getRefreshInterval());
            }

            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "refreshInterval", "refreshInterval");
            out.write("</td><td>");
            RenderUtils.renderTextInput(out, "refreshInterval", "4", refreshInterval, false, (String[][])null);
            out.write(" ");
            out.write(Constants.I18N.getString(locale, "seconds"));
            out.write("</td></tr>");

            Collection<String> customPurposes = view.getCustomPurposes();

            String currentCustomPurposes = null;
            if (!customPurposes.isEmpty())
            {
                // Custom purposes are shown joined with a comma and a space; for example a and b
                // become a, b. handleSaveAction splits on commas and strips spaces to get them
                // back.
                currentCustomPurposes = StringUtils.join(customPurposes.toArray(), ", ");
            }

            ViewPriority priority = view.getPriority();

            // create the selectors once, on the first render
            if (purposesModel == null)
            {
                purposesModel = new PurposeMultiSelectModel();
                purposesSelector = new MultiSelect<View.Purpose>(path, "purposesSelector", purposesModel, 5);
                addComponent(purposesSelector);

                relevantRolesModel = new RoleMultiSelectModel();
                relevantRolesSelector = new MultiSelect<Role>(path, "relevantRolesSelector", relevantRolesModel);
                addComponent(relevantRolesSelector);

                allowedRolesModel = new RoleMultiSelectModel(true);
                allowedRolesSelector = new MultiSelect<Role>(path, "allowedRolesSelector", allowedRolesModel);
                addComponent(allowedRolesSelector);
            }
            //noinspection unchecked
            purposesModel.setSelectedPurposes(view.getPurposes());

            // Selections are reloaded from the view on every render, so the selectors always start
            // from the view's stored values. The module's roles are given to each role model as
            // its fallback.
            relevantRolesModel.setSelectedItems(view.getRelevantRoles());
            relevantRolesModel.setFallback(module.getRelevantRoles());

            allowedRolesModel.setSelectedItems(view.getAllowedRoles());
            allowedRolesModel.setFallback(module.getAllowedRoles());
            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "priority", "priority");
            out.write("</td><td>");
            // A view with no priority selects the empty option.
            RenderUtils.renderSelect(out, locale, "priority", priority == null ? "" : priority.name(), (OptionsModel)PRIORITIES, false, (String[][])null);
            out.write("</td></tr><tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "purposes", null);
            out.write("</td><td>");
            purposesSelector.render(renderContext);
            out.write("</td></tr>");
            RenderUtils.renderTextField(out, Constants.I18N, locale, "customPurposes",
                                        "customPurposes", "50", currentCustomPurposes, false, true, (String[][])null);

            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "relevantRoles", null);
            out.write("</td><td>");
            relevantRolesSelector.render(renderContext);
            out.write("</td></tr>");

            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "allowedRoles", null);
            out.write("</td><td>");
            allowedRolesSelector.render(renderContext);
            out.write("</td></tr>");
        }

        out.write("<tr><td colspan=\"2\"><div>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "comments", "comments");
        out.write("</div><div>");
        RenderUtils.renderTextArea(out, "comments", "80", "3", view.getComments(), false);

        if (!isNested)
        {
            out.write("</div></td></tr><tr><td colspan=\"2\"><div>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "contextHelp", "contextHelp");
            out.write("</div><div>");
            RenderUtils.renderTextArea(out, "contextHelp", "80", "5", view.getContextHelp(), false);
        }

        RenderUtils.renderHidden(out, "_action", "save");                 // for view editor 
        // Posting currentTab back lets the form reopen on the same tab after a save.
        RenderUtils.renderHidden(out, "currentTab", currentTab);                
        out.write("</div></td></tr></table></div></form>");
    }

    /**
     * Copies the posted form fields into the working copy, then lets the superclass finish the
     * save. Fields that only a non-nested form shows are read only for non-nested views. An
     * invalid refresh interval logs an error and returns before the remaining fields and the
     * superclass save, but fields set before it stay on the working copy. updateView runs after
     * all common fields are set, and the flow is set last, only when the component has actions.
     */
    @Override
    protected void handleSaveAction(ActionContext actionContext)
    {
        View view = getWorkingCopy();
        updateCommonFields(actionContext, view);

        // This is stored before validation, so the tab is kept even when the save stops at the
        // refresh interval.
        currentTab = actionContext.getParameter("currentTab");

        String priority = StringUtils.trimToNull(actionContext.getParameter("priority"));
        String refreshInterval = StringUtils.trimToNull(actionContext.getParameter("refreshInterval"));
        String customPurposes = actionContext.getParameter("customPurposes");

        view.setContextInputs(contextInputsEditor.getContextInputs());

        if (!isNested)
        {
            view.setLegacyContext(actionContext.getParameter("legacyContext") != null);
            // The posted value is a ViewPriority name taken from PRIORITIES; the empty option
            // trims to null and clears the priority.
            view.setPriority(priority == null ? null : ViewPriority.valueOf(priority));
            // An empty field means 0, which the form shows as empty. A value that is not an
            // integer is rejected with "invalidInteger", and nothing is saved.
            try
            {
                view.setRefreshInterval(refreshInterval == null ? 0 : Integer.parseInt(refreshInterval));
            }
            catch (NumberFormatException e)
            {
                log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidInteger", new Object[]{refreshInterval}));
                return;
            }

            Collection<View.Purpose> purposes = purposesModel.getSelectedItems();
            view.setPurposes(purposes);

            // For example, a, b,,c splits into a, b and c, because StringUtils.split treats
            // adjacent separators as one, and each piece is stripped of surrounding spaces. A
            // missing parameter clears the custom purposes.
            view.setCustomPurposes(customPurposes == null ? null :
                                   Arrays.asList(StringUtils.stripAll(StringUtils.split(customPurposes, ','))));

            view.setRelevantRoles(relevantRolesModel.getSelected());
            view.setAllowedRoles(allowedRolesModel.getSelected());

        }

        view.setContextEntries(contextEditor.getContextEntries());

        // The configuration editor's result is used only when the view already has a
        // configuration, so a view without one stays without one.
        if (view.getConfiguration() != null)
        {
            view.setConfiguration(configurationEditor.getConfiguration());
        }

        view.setGlobalGeneratedContextMappings(globalGeneratedContextMappings);

        updateView();

        ComponentInfo componentInfo = getComponentInfo();
        if (componentInfo != null && !componentInfo.getActions().isEmpty())
        {
            view.setFlow(getEditedFlow());
        }
        super.handleSaveAction(actionContext);
    }

    /**
     * Hook for subclasses to copy their own tab fields into the working copy; it runs during save
     * after the common fields and before the flow. It does nothing by default.
     */
    protected void updateView()
    {
    }

    @Override
    protected void renderPrimaryInput(@NotNull RenderContext renderContext) throws IOException
    {
        // The primary input key is kept on AbstractView, so the working copy is cast to it here
        // and in setPrimaryInputKey.
        String key = ((AbstractView)getWorkingCopy()).getPrimaryInputKey();
        renderPrimaryInput(key, renderContext);
    }

    @Override
    protected void setPrimaryInputKey(String primaryInputKey)
    {
        AbstractView view = (AbstractView)getWorkingCopy();
        view.setPrimaryInputKey(primaryInputKey);
    }

    /**
     * After a save the replace dialog is pointed at the newly saved original.
     */
    @Override
    protected void definitionSaved()
    {
        View view = getOriginalDefinition();
        replaceViewDialog.setCurrentView(view, module);
    }

    /**
     * Replaces the displayed view with the one chosen in the replace dialog. It removes the
     * current definition, adds a forward reference that points to the replacement, removes
     * dependents deeply if requested, redirects usages to the replacement and stores the modules
     * involved, audits both sides, then closes this tab and displays the reference. If the
     * replacement cannot be found or removal fails, the error is logged and the container path is
     * returned.
     */
    @SuppressWarnings("unchecked")
    @ProcessAction("replaceView")
    public String processReplaceView(ActionContext actionContext)
    {
        // Replacing is expected only from display mode, where mode is null; the assert checks this
        // only when assertions are enabled.
        assert mode == null : "invalid assumption that we're in display mode";

        String viewId = actionContext.getParameter("viewId");
        assert viewId != null: "invalid assumption that view id is not null";

        final View replacementView;
        try
        {
            replacementView = ModuleManager.getView(viewId);
        }
        catch(DefinitionNotFoundException e)
        {
            LOG.error("selected replacement view not found, id: " + viewId);
            return container.getPath();
        }

        View currentDefinition = getOriginalDefinition();

        // The reference is built from the current definition before that definition is removed.
        ViewForwardReference reference = new ViewForwardReference(currentDefinition, replacementView);

        try
        {
            removeDefinition(actionContext, currentDefinition);
        }
        catch(ModuleOperationException e)
        {
            LOG.error("Error removing view: " + currentDefinition.getFullyQualifiedId()
                      + " in order to replace it with view: " + viewId);
            return container.getPath();
        }

        // The reference is added only after removal succeeded.
        module.addView(reference);
        deepRemoveIfSpecified(actionContext);

        Collection<Usage> usageInfos = currentDefinition.getAndReplaceUsages(replacementView);
        storeChangedModules(usageInfos, "replace", currentDefinition.getFullyQualifiedId(), module);

        // Two audit entries are written: the reference as the replace source and the chosen view
        // as the replace target.
        AUDIT_SERVICE.audit(actionContext.getUser(), "view", reference.getFullyQualifiedId(), "replaceSource");
        AUDIT_SERVICE.audit(actionContext.getUser(), "view", viewId, "replaceTarget");

        container.removeTab(container.getCurrentTab());
        return container.displayDefinition(actionContext, reference);
    }


    /**
     * Opens the module selection dialog for a copy, creating and registering it on first use. A
     * deep copy excludes the current module from the choices, while a normal copy allows it. Only
     * modules whose canStore check returns null are offered. The copy type is passed on as the
     * dialog's selection type.
     */
    @ProcessAction("showTargetModule")
    public String processShowTargetModule(ActionContext actionContext) throws IOException
    {
        String copyType = actionContext.getParameter(COPY_TYPE);
        assert(copyType != null);
        SelectModule selectModule = (SelectModule)getComponent(SELECT_MODULE_ID);
        if (selectModule == null)
        {
            // The submit handler validates the chosen target on the client, using this editor's
            // path, before the form is posted.
            String[][] attrs =
                {{"onsubmit", "return DefinitionsTab.validateCopyTargetModule(this, '" + path + "')"}};
            selectModule = new SelectModule(path, SELECT_MODULE_ID, Constants.I18N, "copy", null, null, attrs);
            addComponent(selectModule);
        }

        if (COPY_TYPE_DEEP.equals(copyType))
        {
            selectModule.setModuleToExclude(module);
        }
        else
        {
            selectModule.setModuleToExclude(null);
        }
        selectModule.setSelectionType(copyType);
        selectModule.setFilter(new Filter<Module>()
        {
            @Override
            public boolean accept(Module m)
            {
                return m.canStore(Locale.CANADA) == null;
            }
        });

        return selectModule.getPath();
    }


    /**
     * Prepares the copy confirmation dialog for the module chosen in the selection dialog and
     * returns its path. A normal copy is confirmed as such when every reference can be kept in the
     * target module. Otherwise it falls back to a deep copy analysis, created with false as its
     * last argument, and the dialog's action becomes deepCopy. A missing or unloadable target
     * module shows copyFailed with no submit button.
     */
    @ProcessAction("confirmCopy")
    public String processConfirmCopy(ActionContext actionContext)
    {
        Locale locale = actionContext.getLocale();
        String targetModuleId = actionContext.getParameter("module");
        if (targetModuleId == null)
        {
            LOG.error("copy failed, module parameter is missing");
            confirmCopy.setShowSubmitButton(false);
            confirmCopy.setMessage(Constants.I18N.getString(locale, "copyFailed"));
            return confirmCopy.getPath();
        }

        Module targetModule;
        try
        {
            targetModule = ModuleManager.getModule(targetModuleId);
        }
        catch(ModuleOperationException e)
        {
            LOG.error("Error getting copy target module: " + targetModuleId, e);
            confirmCopy.setShowSubmitButton(false);
            confirmCopy.setMessage(Constants.I18N.getString(locale, "copyFailed"));
            return confirmCopy.getPath();
        }

        View currentDefinition = getOriginalDefinition();

        String copyType = actionContext.getParameter(COPY_TYPE);
        if (COPY_TYPE_NORMAL.equals(copyType))
        {
            if (checkViewForCopy(currentDefinition, currentDefinition, targetModule, actionContext))
            {
                // all referenced entities are in the target module
                // so copy should be permitted
                confirmCopy.setAction(COPY_TYPE_NORMAL);
                confirmCopy.setTargetModule(targetModule);
                confirmCopy.setShowSubmitButton(true);
                confirmCopy.setMessage(Constants.I18N.getString(locale, "copyConfirm",
                                                                new Object[]{currentDefinition.getDisplayName(locale), targetModule.getDisplayName(locale)}));
            }
            else
            {
                // check if the deep copy handler determines that a deep copy can be allowed
                actionContext.getErrors().clear();
                confirmCopy.setTargetModule(null); // don't pass target module for deep copies since we may be creating new module
                confirmCopy.setAction(COPY_TYPE_DEEP);
                // The errors from the failed normal check were cleared just above, so the list now
                // holds only what the deep copy analysis reports, which appendCCErrors then lists
                // in the dialog.
                deepCopyHandler = new ViewDeepCopyHandler(currentDefinition, targetModule, false);
                TriState result = deepCopyHandler.analyzeDeepCopy(actionContext);
                switch(result)
                {
                    case FALSE:
                    {
                        // some problem that we cannot resolve was discovered, so deep copy is not possible
                        confirmCopy.setShowSubmitButton(false);
                        confirmCopy.setMessage(getConfirmMessage(actionContext, "viewEditor.normalCopyError", currentDefinition.getDisplayName(locale)));
                        return confirmCopy.getPath();
                    }
                    case TRUE:
                    {
                        // the deep copy handler found no private entities that cannot be referenced,
                        // although the normal copy check did
                        LOG.warn("deep copy handler did not find unreferenceable private entities that normal copy found");
                    }
                    // TRUE falls through to here after its log entry, so both results show the
                    // private-entity warning, the confirmation, the error list and an enabled
                    // submit button.
                    case INDETERMINATE:
                    {
                        confirmCopy.setShowSubmitButton(true);
                        StringBuilder sb = new StringBuilder(1024);
                        sb.append(Constants.I18N.getString(locale, "viewEditor.normalCopyPrivateWarning", new Object[]{currentDefinition.getDisplayName(locale), targetModule.getDisplayName(locale)}));
                        sb.append("<br/><br/>");
                        sb.append(Constants.I18N.getString(locale, "viewEditor.normalCopyConfirm"));
                        appendCCErrors(actionContext, sb);
                        confirmCopy.setMessage(sb.toString());
                    }
                }
            }
        }
        else
        {
            confirmCopy.setTargetModule(null); // don't pass target module for deep copies since we may be creating new module
            confirmCopy.setAction(COPY_TYPE_DEEP);
            deepCopyHandler = new ViewDeepCopyHandler(currentDefinition, targetModule, true);
            TriState result = deepCopyHandler.analyzeDeepCopy(actionContext);
            // FALSE disables submitting and lists the errors; TRUE gives a plain confirmation;
            // INDETERMINATE confirms with a private-entity warning and the error list.
            switch(result)
            {
                case FALSE:
                {
                    confirmCopy.setShowSubmitButton(false);
                    confirmCopy.setMessage(getConfirmMessage(actionContext, "viewEditor.deepCopyError"));
                    break;
                }
                case TRUE:
                {
                    confirmCopy.setShowSubmitButton(true);
                    confirmCopy.setMessage(Constants.I18N.getString(locale, "viewEditor.deepCopyConfirm",
                                                                    new Object[]{currentDefinition.getDisplayName(locale), targetModule.getDisplayName(locale)}));
                    break;
                }
                case INDETERMINATE:
                {
                    confirmCopy.setShowSubmitButton(true);
                    StringBuilder sb = new StringBuilder(1024);
                    sb.append("<div class=\"warning\">")
                        .append(Constants.I18N.getString(locale, "viewEditor.deepCopyPrivateWarning"))
                        .append("</div><br/>")
                        .append(Constants.I18N.getString(locale, "viewEditor.deepCopyConfirm",
                                                         new Object[]{currentDefinition.getDisplayName(locale), targetModule.getDisplayName(locale)}));
                    appendCCErrors(actionContext, sb);
                    confirmCopy.setMessage(sb.toString());
                }
            }
        }
        return confirmCopy.getPath();
    }

    /**
     * Formats a localized message with its arguments, then appends the context's errors as a list.
     */
    private static String getConfirmMessage(ComponentContext componentContext, String msgKey, Object... arguments)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append(Constants.I18N.getString(componentContext.getLocale(), msgKey, arguments));
        appendCCErrors(componentContext, sb);
        return sb.toString();
    }

    /**
     * Appends the context's errors as an HTML list, wrapped in a scrolling box 20em high when
     * there are more than 15; for example, 16 errors get the box and 15 do not. An empty error
     * list still produces an empty list element. Errors are appended as they are, without HTML
     * escaping.
     */
    private static void appendCCErrors(ComponentContext componentContext, StringBuilder sb)
    {
        boolean useScrollableDiv = false;
        List<String> errors = componentContext.getErrors();
        if (errors.size() > 15)
        {
            useScrollableDiv = true;
        }
        if (useScrollableDiv)
        {
            sb.append("<br/><br/><div style=\"height: 20em; overflow: auto\">");
        }
        sb.append("<ul>");               
        for (String error : errors)
        {
            sb.append("<li>");
            sb.append(error);
            sb.append("</li>");
        }
        sb.append("</ul>");
        if (useScrollableDiv)
        {
            sb.append("</div>");
        }

    }

    /**
     * Runs the copy that processConfirmCopy prepared, then shows the container, with a success
     * message if the copy worked.
     */
    @ProcessAction("deepCopy")
    public String processDeepCopy(ActionContext actionContext)
    {
        boolean success = deepCopyHandler.doDeepCopy(actionContext);
        if (success)
        {
            actionContext.setAttribute("htmlMessage", deepCopyHandler.getSuccessMessage(actionContext));
        }
        return container.getPath();
    }

    /**
     * Copies the original view into the module named by the targetModule parameter. A missing
     * parameter, a failed module lookup or a failed copy adds copyFailed to the errors. The
     * container path is returned in every case.
     */
    @ProcessAction("normalCopy")
    public String processNormalCopy(ActionContext actionContext)
    {
        String targetModuleId = actionContext.getParameter("targetModule");
        if (targetModuleId == null)
        {
            LOG.error("normal copy failed, module parameter is missing");
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "copyFailed"));
            return container.getPath();
        }

        Module targetModule;
        try
        {
            targetModule = ModuleManager.getModule(targetModuleId);
        }
        catch(ModuleOperationException e)
        {
            LOG.error("normal copy failed, error getting target module: " + targetModuleId, e);
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "copyFailed"));
            return container.getPath();
        }

        // perform the copy
        View currentView = getOriginalDefinition();
        try
        {
            performNormalCopy(currentView, targetModule, actionContext);
        }
        catch(ModuleOperationException e)
        {
            LOG.error("Error creating normal copy of view: " + currentView.getFullyQualifiedId()
                + ", target module: " + targetModuleId, e);
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "copyFailed"));
        }
        return container.getPath();
    }

    /**
     * Adds a copy of the view to the target module and stores the module. If storing fails,
     * copyFailed is added to the errors instead of the success message. The audit entry is written
     * after the store attempt.
     */
    private static void performNormalCopy(View viewToCopy, Module targetModule,
                                          ComponentContext componentContext) throws ModuleOperationException
    {
        Locale locale = componentContext.getLocale();
        View viewCopy = (View) viewToCopy.createCopy(targetModule, locale);
        targetModule.addView(viewCopy);
        try
        {
            ModuleManager.storeModule(targetModule);
            componentContext.setAttribute("htmlMessage", "<div>" +
                 Constants.I18N.getHtmlString(locale, "copySucceeded",
                                              new Object[]{viewCopy.getDisplayName(locale), targetModule.getFullyQualifiedName(locale)}) + "</div>");
        }
        catch(IOException e)
        {
            LOG.error("Failed to store current module, id=" + targetModule, e);
            componentContext.getErrors().add(Constants.I18N.getString(locale, "copyFailed"));
        }
        AUDIT_SERVICE.audit(componentContext.getUser(),
                            "view", viewCopy.getFullyQualifiedId(), "copy");
    }

    /**
     * Runs the test only when every typed input has a value; otherwise sends a warning naming the
     * missing inputs and returns null.
     */
    @ProcessAction("testResults")
    public String processTestResults(ActionContext actionContext) throws IOException
    {
        Set<String> unspecifiedInputs = typedInputValuesDialog.getUnspecifiedInputs();
        if (!unspecifiedInputs.isEmpty())
        {
            String missingStr = StringUtils.join(unspecifiedInputs.toArray(), ", ");
            actionContext.sendWarning(Constants.I18N, "missingViewInputsError", new Object[]{missingStr});
            return null;
        }
        return setupViewResults(actionContext);        
    }

    /**
     * When the view has context inputs, first opens the typed input dialog in PDF mode; otherwise
     * sets the part that opens the PDF directly.
     */
    @ProcessAction("testPdf")
    public String processTestPDF(ActionContext actionContext)
    {
        final Collection<ContextInput> inputs = getInputsForTest();
        if (!inputs.isEmpty())
        {
            return setupTypedInputsValues(actionContext, inputs, true);
        }

        actionContext.setPart("testPdfWindow", new Object[0]);
        return path;
    }

    /**
     * Answers with JavaScript that opens the original view's PDF URL in a new window.
     */
    @RenderPart("testPdfWindow")
    public void handleTestPdf(FragmentContext fragmentContext) throws IOException
    {
        final Writer out = fragmentContext.getOut();
        fragmentContext.setContentType("text/javascript; charset=UTF-8");
        out.append("window.open('").
            append(fragmentContext.getContextPath()).
            append("/pdf/").
            append(getOriginalDefinition().getFullyQualifiedId()).
            append("')");
    }

    /**
     * Writes a hidden form that posts the entered input values to the PDF URL in a new window. The
     * values are marshalled into one context field and HTML-escaped. If inputs are missing, a
     * warning is sent instead. If marshalling fails, the field is written without a value.
     */
    @RenderPart("testPdfResults")
    public void handleTestPdfResults(FragmentContext fragmentContext) throws IOException
    {
        final Set<String> unspecifiedInputs = typedInputValuesDialog.getUnspecifiedInputs();
        if (!unspecifiedInputs.isEmpty())
        {
            final String missingStr = StringUtils.join(unspecifiedInputs.toArray(), ", ");
            fragmentContext.sendWarning(Constants.I18N, "missingViewInputsError", missingStr);
            return;
        }
        final Map<String, Object> context = typedInputValuesDialog.getValues();
        final String fqId = getOriginalDefinition().getFullyQualifiedId();
        final Writer out = fragmentContext.getOut();
        out.append("<form id=\"pdfReportForm\" method=\"post\" type=\"multipart/form-data\" target=\"_blank\" style=\"display: none\" action=\"").
            append(fragmentContext.getContextPath()).
            append("/pdf/").
            append(fqId).append("\">");
        if (!context.isEmpty())
        {
            out.append("<input type=\"hidden\" name=\"context\"");
            try
            {
                final String serializedString = ContextMarshallerUtils.marshallContext(context);
                out.append(" value=\"").append(StringEscapeUtils.escapeHtml(serializedString)).append('"');
            }
            catch(JiBXException e)
            {
                LOG.error("failed to serialize context for Test Pdf of view: " + fqId);
            }
            out.append("></input>");            
        }
        out.append("</form>");
    }

    /**
     * The test goes through the typed input dialog when the view has inputs, and straight to the
     * results otherwise.
     */
    @Override
    protected String getTestDialogPath(@NotNull ActionContext actionContext) throws IOException
    {
        final Collection<ContextInput> inputs = getInputsForTest();
        if (!inputs.isEmpty())
        {
            return setupTypedInputsValues(actionContext, inputs, false);
        }
        return setupViewResults(actionContext);
    }

    /**
     * Loads the inputs into the dialog, records whether this is a PDF test, and returns the
     * dialog's path.
     */
    private String setupTypedInputsValues(@NotNull ComponentContext componentContext, Collection<ContextInput> inputs, boolean pdf)
    {
        typedInputValuesDialog.setInputs(componentContext, inputs, module);
        typedInputValuesDialog.setPdf(pdf);
        return typedInputValuesDialog.getPath();
    }

    /**
     * In edit mode, where mode is set, the inputs come from the context inputs editor, so unsaved
     * changes are tested; in display mode they come from the original definition. A new list is
     * returned each time.
     */
    private Collection<ContextInput> getInputsForTest()
    {
        return new ArrayList<ContextInput>(mode != null ? contextInputsEditor.getContextInputs().values()
                : getOriginalDefinition().getContextInputs().values());
    }

    /**
     * Opens a new main book with a frame for the current definition, merges the evaluated input
     * values into the request context, prepares the root component and redirects to the book's
     * page in a new window. Returns null, because the response is the redirect.
     */
    @Nullable
    private String setupViewResults(@NotNull ActionContext actionContext) throws IOException
    {
        // The action context must be a PortalComponentContext, as the cast requires.
        PortalComponentContext pcc = (PortalComponentContext)actionContext;
        final PortalSession portalSession = pcc.getPortalSession();

        final MainBook book = (MainBook)portalSession.createBook(BookType.main);

        final HistoryFrame frame = book.createFrame(getCurrentDefinition());
		final RootComponent rootComponent = frame.getCurrent();

        assert rootComponent != null;

        pcc.setViewComponent(rootComponent.getViewComponent());
        // The input values are merged before prepareForRender, so the view renders with them.
        actionContext.getContext().putAll(typedInputValuesDialog.getEvaluatedValues(actionContext));                

        rootComponent.prepareForRender(actionContext);
        actionContext.addHeader("X-WCF-Redirect-Mode", "new-window");
        // results are shown in a new window
        actionContext.sendRedirect("/page" + book.getPath());

        return null;
    }
}
