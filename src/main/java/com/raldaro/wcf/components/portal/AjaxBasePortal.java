/*
 * An abstract portal component that adds editing features on top of the Ajax portlet container: a
 * data tab, a views tab, an inputs editor, a delete menu option, a text-block dialog and an
 * add-view wizard. The constructor builds these children on this portal's path, and getComponent
 * resolves their ids. Page panel and menu updates add most of them only when the view is editable.
 * The action handlers change the view's context inputs or windows, persist with
 * viewComponent.store, and then either name a fragment to render or return null to ask for a full
 * UI render. The add-view wizard is held in a field from handleCreateView until
 * handleWizardAddView or the cancel action clears it, so those calls depend on that order.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.portal.components.DataTab;
import com.raldaro.wcf.components.portal.components.PortletsTab;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.models.ContextInputPropertyTreeModel;
import com.raldaro.wcf.components.portal.text.ReportText;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wizards.directors.AddDataViewDirector;
import com.raldaro.wcf.components.portal.wrapper.PortletWrapper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.FramePanel;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.menu.MenuSectionImpl;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.components.menu.Separator;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.models.RootInputTreeNode;
import com.raldaro.wcf.portal.models.SchemaBrowserNode;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.LabelTextStyle;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for portal-like components that use Ajax.
 */
public abstract class AjaxBasePortal<T extends PortletContainer> extends AjaxPortletContainer<T> {
    /**
     * Action names and child ids; CREATE_VIEW and CREATE_TEXT serve both as action names and as
     * component ids that getComponent resolves.
     */
    protected static final String CREATE_VIEW = "createView";
    protected static final String CREATE_TEXT = "createText";
    protected static final String WIZARD_ADD_VIEW = "wizardAddView";
    protected static final String ADD_TEXT = "addText";
    private static final Log LOG = LogFactory.getLog(AjaxPortletContainer.class);
    private static final String ADD_INPUT = "addInput";
    private static final String ADD_CONTEXT_INPUT = "addContextInput";
    private static final String REMOVE_CONTEXT_INPUT = "removeContextInput";
    private static final String CONTEXT_NODE_NOT_FOUND = "contextNodeNotFound";
    private static final String PORTLETS_TAB_ID = "portletsTab";
    private static final String DATA_TAB_ID = "dataTab";
    private static final String INPUTS_EDITOR_ID = "inputsEditor";
    private static final String DELETE_PORTAL = "deletePortal";
    private static final String VERIFY_DELETE = "verifyDelete";
    /**
     * Key given to the text-block dialog; protected so subclasses can use the same key.
     */
    protected static final String USER_TEXT_ENTRY_KEY = "userTextEntry";
    /**
     * Dialog resolved under the CREATE_TEXT id for entering a new text block.
     */
    protected NewTextBlockDialog labelEditor;
    private final ScriptMenuOption deleteOption;
    private final PortalInputsEditor inputsEditor;
    /**
     * Added to the text menu section for editable views; it is not assigned in this class, so it
     * must be set before updateMenu runs on an editable view.
     */
    protected MenuOption createTextBlock;
    /**
     * Set by handleCreateView and cleared once the wizard finishes or is cancelled; while it is
     * null, getComponent passes CREATE_VIEW on to the base class.
     */
    protected Wizard addViewWizard;
    private PortletsTab portletsTab;
    private DataTab dataTab;

    /**
     * Creates a new instance for the given view component.
     *
     * @param viewComponent       The component to create an AjaxBasePortal object for.
     * @param container           The container.
     * @param dataPortletPurpose  The default purpose for data portlet views.
     * @param dataTreeInstructions The instructions to show in the data tab.
     * @param layout              The layout delegate.
     */
    protected AjaxBasePortal(@NotNull T viewComponent, @NotNull Container container, @NotNull View.Purpose dataPortletPurpose,
                             @NotNull String dataTreeInstructions, @NotNull LayoutDelegate layout) {
        super(viewComponent, container, dataPortletPurpose, layout);

        // Each child shares this portal's path, so requests addressed to it come back through
        // getComponent by id.
        portletsTab = new PortletsTab(PORTLETS_TAB_ID, path, PORTAL_I18N, viewComponent.getFilter());
        dataTab = new DataTab(DATA_TAB_ID, path, PORTAL_I18N, viewComponent.getView(), viewComponent.getFilter(), viewComponent.getDomains(), dataTreeInstructions);
        // The option does not delete directly: its script opens a transient popup that loads the
        // VERIFY_DELETE part, and that part renders the confirmation.
        deleteOption = new ScriptMenuOption(DELETE_PORTAL, getI18n(), "Popup.showTransient(this, '" + path + "', '_part=verifyDelete')");
        inputsEditor = new PortalInputsEditor(path, INPUTS_EDITOR_ID, this);
        this.labelEditor = new NewTextBlockDialog(path, CREATE_TEXT, viewComponent.getView().getModule(), Constants.I18N, USER_TEXT_ENTRY_KEY);
    }

    /**
     * The handlers below rely on the data tab's input tree being backed by a
     * ContextInputPropertyTreeModel; any other model fails this cast.
     */
    private ContextInputPropertyTreeModel getInputModel() {
        return (ContextInputPropertyTreeModel) dataTab.getInputTree().getModel();
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Known child ids map to the components built in the constructor. For example,
        // "createView" returns the wizard only while one is open; otherwise it falls through to
        // the base container like any unknown id.
        if (PORTLETS_TAB_ID.equals(componentId)) {
            return portletsTab;
        } else if (DATA_TAB_ID.equals(componentId)) {
            return dataTab;
        } else if (INPUTS_EDITOR_ID.equals(componentId)) {
            return inputsEditor;
        } else if (CREATE_VIEW.equals(componentId) && addViewWizard != null) {
            return addViewWizard;
        } else if (CREATE_TEXT.equals(componentId)) {
            return labelEditor;
        } else {
            return super.getComponent(componentId);
        }
    }

    @Override
    public void updatePagePanel(@NotNull ComponentContext componentContext, @NotNull FramePanel pagePanel) {
        // The data and views tabs appear only for editable views, and the data tab is
        // re-initialised before it is added. The inputs section is added in every case.
        if (viewComponent.editable) {
            dataTab.reInit();
            pagePanel.addTab(PORTAL_I18N, "data", dataTab);
            pagePanel.addTab(PORTAL_I18N, "views", portletsTab);
        }
        pagePanel.addSection(getI18n(), "portalInputs", inputsEditor);
    }

    @Override
    public void updateMenu(@NotNull ComponentContext componentContext, Map<String, MenuSection> sections) {
        // The base menu is built first, and the code then expects it to have put an "actions"
        // section into the map.
        super.updateMenu(componentContext, sections);

        if (viewComponent.isEditable()) { // Update delete button, based on editable
            MenuSection actions = sections.get("actions");
            actions.addOption(deleteOption);
            actions.addOption(Separator.INSTANCE);

            // Add the 'Add Text' menu item.
            MenuSection setupActions = new MenuSectionImpl("textTitle", Constants.I18N);
            // The section is stored under its own id, so a repeated call replaces the earlier text
            // section instead of adding a second one.
            setupActions.addOption(createTextBlock);
            sections.put(setupActions.getId(), setupActions);
        }
    }

    @Override
    public void renderComponentIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
        // After the base rendering, the data tree fragment is re-rendered if it changed; input
        // values are pushed only when the editor holds inputs.
        super.renderComponentIfChanged(renderContext, maximizeBrowserPerformance);
        // Render data tree fragment, if it has changed
        dataTab.renderDataTreeInFragment(renderContext);
        if (inputsEditor.hasInputs()) {
            inputsEditor.updateValues(renderContext);
        }
    }

    @Override
    protected void renderInstructions(RenderContext renderContext) throws IOException {
        // Writes the localised instructions followed by an arrow image. Its URL is built as
        // context path + theme request URL + "/images/portal/arrow" + the user agent's image
        // extension.
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();

        Writer out = renderContext.getOut();
        out.append("<div class=\"portalInstructions\">").append(PORTAL_I18N.getHtmlString(locale, "portalInstructions")).append("&nbsp;")
                .append("<img src=\"").append(contextPath).append(themePath).append("/images/portal/arrow").append(imageExt).append("\" alt=\"\" style=\"vertical-align: middle\"/>")
                .append("</div>");
    }

    /**
     * Renders the delete confirmation fragment.
     *
     * @param fragmentContext The context under render.
     * @throws IOException if an error occurs while writing the response.
     */
    @RenderPart(VERIFY_DELETE)
    public void renderProperties(FragmentContext fragmentContext) throws IOException {
        Locale locale = fragmentContext.getLocale();
        Writer out = fragmentContext.getOut();
        View view = viewComponent.getView();
        String name = view.getDisplayName(locale);
        // When canDelete is true, the popup shows a named confirmation with Delete and Cancel
        // buttons, and Delete calls the client-side deletePortal with this path. When it is false,
        // the popup shows a refusal with a single Accept button that only closes it.
        if (canDelete()) {
            out.append("<div><label>").append(PORTAL_I18N.getHtmlString(locale, "deleteNamedView", new Object[]{name})).append("</label></div>")
                    .append("<div class=\"popupButtons\">").append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "delete"))
                    .append("\" onclick=\"PortletContainer.deletePortal('").append(getPath()).append("')\"/>")
                    .append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "cancel"))
                    .append("\" onclick=\"Popup.hide()\"/>")
                    .append("</div>");
        } else {
            out.append("<div>")
                    .append(PORTAL_I18N.getHtmlString(locale, "cannotDeleteView", new Object[]{name}))
                    .append("</div>")
                    .append("<div class=\"popupButtons\">")
                    .append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "accept")).append("\" onclick=\"Popup.hide()\"/>")
                    .append("</div>");
        }
    }

    /**
     * Deletes a portal from a module.
     *
     * @param actionContext The action context.
     * @return String: The next path to render.
     * @throws IOException if an error occurs on save.
     */
    @ProcessAction(DELETE_PORTAL)
    public String deletePortal(ActionContext actionContext) throws IOException {
        // Both checks are repeated here, independent of what the popup showed; failing either
        // leaves the module untouched and returns null for a full render.
        if (!viewComponent.isEditable() || !canDelete()) {
            return null;  // Render the full UI, instead
        }
        View view = viewComponent.getView();
        Module module = view.getModule();
        assert (module != null) : "Incorrect assumption that the module here is null";
        // The view is removed from the in-memory module before it is stored. A failed store is
        // logged and reported as an error, but the removal stays in memory and navigation still
        // proceeds.
        module.removeView(view.getId());
        try {
            ModuleManager.storeModule(module);
        } catch (IOException e) {
            LOG.warn("Error saving module: " + module.getDisplayName(), e);
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorDeletingView"));
        }
        // The root container is cast to HistoryFrame; its inner container selects its "default"
        // component, and that container's path is returned so the deleted portal is no longer
        // shown.
        FrameContainer c = ((HistoryFrame) getRootComponent().getContainer()).getContainer();
        c.selectComponent(c.getComponent("default"));
        return c.getPath();
    }

    /**
     * Add a new context input to the view.
     *
     * @param actionContext The action context.
     * @return The path to return.
     */
    @ProcessAction(ADD_INPUT)
    public String handleAddInput(ActionContext actionContext) {
        if (!viewComponent.isEditable()) {
            return null;  // Render the full UI, instead
        }

        // Handles a schema node dropped onto a portlet whose id comes from the "portlet"
        // parameter. If the node has no runtime value in the input model, nothing changes and null
        // asks for a full render.
        String componentId = extractComponentId(actionContext.getParameter("portlet"));
        ContextInputPropertyTreeModel model = getInputModel();
        SchemaBrowserNode node = (SchemaBrowserNode) actionContext.getDragSource().getDraggedData(actionContext);
        RuntimeValue nodeRv = model.getRvForNodeId(node);
        if (nodeRv == null) {
            return null;  // Render full UI, on invalid node selection
        }
        // The root of the dragged node names the portal context input that the portlet's view will
        // receive.
        SchemaBrowserNode rootNode = (SchemaBrowserNode) model.getRootNode(node);
        assert (rootNode != null) : "invalid assumption that node can't be null";
        DataPortlet component = (DataPortlet) viewComponent.getViewComponent(componentId);
        View view = component.getView();
        String vcId = view.getComponentId();
        List<RuntimeValue> objects = component.getObjects();

        // Branches on the portlet's view component id. Metrics wrappers accept only metric types
        // and append the value straight to the objects list. The other kinds validate the type and
        // delegate to an update helper, and a false return from a helper ends processing with this
        // path.
        if ("wcf.metrics-wrapper".equals(vcId)) {
            if (!TypeSupport.isMetric(node.getDataType())) {
                actionContext.setPart("invalidDataTypeForMetric");
                return path;
            }
            objects.add(nodeRv);
        } else {
            if ("wcf.portlet-wrapper".equals(vcId)) {
                // The dropped type must be assignable to the primary context input of the wrapped
                // view. A missing nested component gives a full render, and a missing primary
                // input or incompatible type selects the invalidDataTypeForPortlet part.
                ViewComponent nestedComponent = ((PortletWrapper) component).getNestedComponent();
                if (nestedComponent == null) {
                    return null;
                }
                ContextInput primaryCI = nestedComponent.getView().getPrimaryContextInput();
                if (primaryCI == null || !TypeSupport.isAssignableFrom(primaryCI.getValueType(), node.getDataType())) {
                    actionContext.setPart("invalidDataTypeForPortlet");
                    return path;
                }
                if (!updateDnDContextForPortletWrapper(actionContext, primaryCI.getList(), objects, nodeRv, view, "objects")) {
                    return path;
                }
            } else if ("wcf.key-value".equals(vcId) || "wcf.label".equals(vcId)) {
                if (!updateDnDCtxForPropertiesPortlet(actionContext, component, view, nodeRv, node.getDataType(), node.isListNode())) {
                    return path;
                }
            } else if ("wcf.table.row-table".equals(vcId)) {
                // The common type comes from the "inputObject" context entry when present and
                // otherwise from the current objects. A null result gives a full render, and the
                // list flag of that type is passed on as a TriState.
                Map<String, Object> context = component.getView().getContext();
                Object o = context.get("inputObject");
                TypeInfo info = DataPortletEditor.findCommonType(actionContext, (o == null) ? objects : Collections.singletonList(o), new ProviderFromComponentEntity(view));
                if (info == null) {
                    return null;
                }
                if (!TypeSupport.isAssignableFrom(info.getType(), node.getDataType())) {
                    actionContext.setPart("invalidDataTypeForPortlet");
                    return path;
                }
                if (!updateDnDContextForPortletWrapper(actionContext, TriState.valueOf(info.isList()), objects, nodeRv, view, "rows")) {
                    return path;
                }
            } else {
                return null;  // Unknown case, do a full UI refresh.
            }
            // After a non-metric update, a customizable delegate has its editor reset so that the
            // editor reflects the changed inputs.
            Component wrapperDelegate = getComponent(componentId);
            if (wrapperDelegate instanceof CustomizablePortlet) {
                ((CustomizablePortlet) wrapperDelegate).resetEditor();
            }
        }

        // The portlet's view must declare the input named by the root node's English text. A new
        // declaration copies the value type and list flag from the portal input of the same name
        // and is marked required, while an existing declaration is left as it is.
        Map<String, ContextInput> inputs = view.getContextInputs();
        String name = rootNode.getText(Locale.ENGLISH);
        if (!inputs.containsKey(name)) {
            ContextInput ri = viewComponent.getView().getContextInputs().get(name);
            ContextInputImpl ci = new ContextInputImpl(name, ri.getValueType(), ri.getList(), TypedInput.Usage.required, false);
            inputs.put(name, ci);
        }
        view.fireViewChangedEvent(this);
        // The value is taken from the portal's context and placed into the portlet's context. The
        // context and configuration notifications each run with the portlet pushed onto the action
        // context and popped afterwards, so each one sees the portlet as current.
        Object value = viewComponent.getContext().get(name);
        // update context
        actionContext.pushViewComponent(component);
        actionContext.getContext().put(name, value);
        component.contextUpdated(actionContext, null);
        actionContext.popViewComponent();
        // update configuration
        actionContext.pushViewComponent(component);
        component.configurationUpdated(actionContext);
        actionContext.popViewComponent();

        // After the change is stored, only this portlet's fragment is re-rendered.
        viewComponent.store(actionContext);
        actionContext.setPart("portletFragment", componentId);
        return path;
    }

    /**
     * Adds a new context input to the given view component.
     *
     * @param actionContext The Action Context
     * @return The path of the input tree.
     * @throws IOException if an error occurs while updating the Ajax response.
     */
    @ProcessAction(ADD_CONTEXT_INPUT)
    public String handleAddContextInput(ActionContext actionContext) throws IOException {
        // The dragged data node becomes an optional portal-level input. The name is the type name
        // with "List" appended for list nodes, so a type named "Order" gives "Order" or
        // "OrderList", and the single and list inputs can coexist.
        DataNode node = (DataNode) actionContext.getDragSource().getDraggedData(actionContext);
        Type type = node.getType();
        boolean isList = node.isList();
        String name = type.getName();
        if (isList) {
            name = name + "List";
        }
        View view = viewComponent.getView();
        Map<String, ContextInput> inputs = view.getContextInputs();
        ContextInput ci = inputs.get(name);
        // An existing input with the same name is reused only if its type matches. A mismatch
        // selects the invalidDataTypeForMetric part and returns before anything changes.
        if (ci == null) {
            ci = new ContextInputImpl(name, type, isList ? TriState.TRUE : TriState.FALSE, TypedInput.Usage.optional, false);
            inputs.put(name, ci);
        } else if (!type.equals(ci.getValueType())) {
            actionContext.setPart("invalidDataTypeForMetric");
            return path;
        }
        // The default value is replaced even when the input already existed. The view is then
        // stored, the context is re-evaluated, the X-JSON header carries the refreshed inputs
        // list, and the returned path renders the input tree.
        ci.setDefaultValue(node.createRuntimeValue());
        viewComponent.store(actionContext);
        viewComponent.evaluateContext(actionContext, false);
        actionContext.addHeader("X-JSON", inputsEditor.renderJSON(actionContext));
        return dataTab.getInputTree().getPath();
    }

    /**
     * Remove a context input from the view.
     *
     * @param actionContext The action context.
     * @throws IOException if an error occurs while updating the response.
     */
    @ProcessAction(REMOVE_CONTEXT_INPUT)
    public String handleRemoveContextInput(ActionContext actionContext) throws IOException {
        // get the ID of the input to delete
        String nodeId = actionContext.getParameter("id");
        // The "id" parameter is the input tree node id sent by the client.
        assert (null != nodeId);
        SchemaBrowserNode node = (SchemaBrowserNode) getInputModel().getNode(nodeId);
        RootInputTreeNode root = (RootInputTreeNode) getInputModel().getRoot();
        assert (node != null) : "invalid assumption that node can't be null";
        assert (root != null) : "invalid assumption that tree root can't be null";

        View view = viewComponent.getView();
        Map<String, ContextInput> inputs = view.getContextInputs();

        // Find the key for this input
        String key = root.getKeyForNode(nodeId);
        // Node ids map to context keys through the root node. A missing key, or a key with no
        // declared input, means the client's tree differs from the server, so a warning is sent
        // and null forces a full render.
        if (key == null) {
            // The page may be out of sync with the client
            LOG.warn("Failed to delete input node (id = " + nodeId + "), no matching context key found.  (Tree out of date?)");
            actionContext.sendWarning(Constants.I18N, CONTEXT_NODE_NOT_FOUND, nodeId);
            return null;
        }
        ContextInput input = inputs.get(key);
        if (input == null) {
            // As above, the page may be out of sync with the client
            LOG.warn("Failed to delete context input (key = " + key + "), no context input found.  (Tree out of date?)");
            actionContext.sendWarning(Constants.I18N, CONTEXT_NODE_NOT_FOUND, key);
            return null;
        }

        // Refuse to remove an input still used by a nested view
        for (Window win : ((CompositeView) view).getWindows()) {
            try {
                // The view is cast to CompositeView. Removal is refused if any nested window's
                // view still declares the same key, and it is also refused if a nested view
                // definition cannot be resolved, because its use of the key cannot then be
                // checked.
                if (win.getView().getContextInputs().containsKey(key)) {
                    actionContext.sendWarning(Constants.I18N, "contextInputInUse", key);
                    return null;
                }
            } catch (DefinitionNotFoundException dnfe) {
                LOG.error("Could not find definition of nested view for " + view.getId() + "/" + win.getId(), dnfe);
                actionContext.sendWarning(Constants.I18N, "errorExaminingNestedViews");
                return null;
            }
        }

        // Remove from view
        inputs.remove(key);

        // Remove from tree
        root.removeChild(nodeId);

        // Remove from context
        viewComponent.getContext().remove(key);

        // Save the view
        viewComponent.store(actionContext);

        // Return new editor-inputs list
        actionContext.addHeader("X-JSON", inputsEditor.renderJSON(actionContext));
        // The input is removed from the view, from the tree and from the live context before
        // storing, so all three agree. The X-JSON header carries the updated list, and the
        // returned path re-renders the input tree.
        return dataTab.getInputTree().getPath();
    }

    /**
     * Returns whether this view can be deleted.
     *
     * @return true if it can be deleted.
     */
    protected abstract boolean canDelete();

    @Nullable
    @Override
    protected AddViewHandler createRequestHandler(@NotNull ActionContext actionContext, @NotNull Object data, @Nullable String type) {
        // Only "inputNode" drops are handled here. A schema node with both a runtime value and a
        // data type yields a handler carrying its list flag; otherwise null means no handler is
        // created.
        if ("inputNode".equals(type)) {
            ContextInputPropertyTreeModel model = getInputModel();
            SchemaBrowserNode node = (SchemaBrowserNode) data;
            RuntimeValue nodeRV = model.getRvForNodeId(node);
            Type dataType = node.getDataType();
            if (nodeRV != null && dataType != null) {
                return new DataNodeAddViewHandler(actionContext, dataType, node.isListNode(), nodeRV, null);
            }
            return null;
        }
        // Other types are handled by the base class.
        return super.createRequestHandler(actionContext, data, type);
    }

    // View creation methods
    @ProcessAction(CREATE_VIEW)
    public String handleCreateView(ActionContext actionContext) throws IOException {
        // Each call replaces any open wizard with a new one whose director receives this portal as
        // a WizardContainer and the current timestamp. The returned path renders the wizard, which
        // getComponent now resolves under CREATE_VIEW.
        addViewWizard = new Wizard(path, CREATE_VIEW, getI18n(), "addView", "75", "45", "function(form) { form.done = true }",
                new AddDataViewDirector((WizardContainer) viewComponent, getTimestamp()));
        return addViewWizard.getPath();
    }

    @ProcessAction(WIZARD_ADD_VIEW)
    public String handleWizardAddView(ActionContext actionContext) throws IOException {
        if (addViewWizard != null) {
            Locale locale = actionContext.getLocale();
            // The new window takes the next unused id among the components. A view that is not a
            // data view gets a default display name containing that id if it has none, and is
            // initialised against the portal's module; a data view is referenced by its fully
            // qualified id instead.
            String componentId = IdUtils.getNextId(components);
            CompositeView view = (CompositeView) viewComponent.getView();
            ConfigDataObject config = ConfigDataUtils.createWindowConfig(view.getComponentId());
            assert (config != null);
            AddDataViewDirector dataViewDirector = (AddDataViewDirector) addViewWizard.getDirector();
            View reportlet = dataViewDirector.getView(config);
            String viewId = reportlet.getId();
            if (!dataViewDirector.isDataView()) {
                if (reportlet.getDisplayName() == null) {
                    reportlet.setDisplayName(PORTAL_I18N.getHtmlString(locale, "dataView", new Object[]{componentId}));
                }
                if (reportlet.getModule() == null) {
                    reportlet.initialize(view.getModule());
                }
            } else {
                viewId = reportlet.getFullyQualifiedId();
            }
            // The layout fills in the window config before the window is built. A non-data view is
            // nested directly in the window. An initial decoration is applied when the window's
            // view resolves, and an unresolved definition skips only the decoration.
            portalLayout.updateWindowConfig(config, null);
            WindowImpl window = new WindowImpl(componentId, viewId, Size.EMPTY_SIZE, config);
            if (!dataViewDirector.isDataView()) {
                window.setNestedView(reportlet);
            }
            try {
                View v = window.getView();
                ConfigDataObject d = ComponentUtils.getInitialPortletDecoration(v);
                if (d != null) {
                    viewComponent.setWindowDecoration(config, d);
                }
            } catch (DefinitionNotFoundException e) {
                // the nested view cannot be resolved; no initial decoration is applied
            }
            // The window is added to the view with a null position, and a component is created for
            // it. The wizard field is cleared before updateViewComponent registers the component.
            // Without an open wizard nothing changes and the path is returned.
            view.addWindow(window, null);
            ViewComponent nestedViewComponent =
                    viewComponent.createViewComponent(window, null, viewComponent.hasTitle(window));
            addViewWizard = null;
            updateViewComponent(actionContext, nestedViewComponent, componentId, null);
        }
        return path;
    }

    @ProcessAction("cancelAddViewWizard")
    public String handleCancelAddViewWizard(ActionContext actionContext) {
        // Discards the open wizard; the null return requests a full render.
        addViewWizard = null;
        return null;
    }

    /**
     * Create a new report-text block on the canvas, via ajax.
     *
     * @param actionContext The action context.
     * @return The portlet container part to render.
     * @throws IOException if an error occurs while saving the view.
     */
    @ProcessAction(ADD_TEXT)
    public String processCreateTextBlock(ActionContext actionContext) throws IOException {

        // The new block is placed before the component named by the "before" parameter. A
        // background image reference is built only when the parameter is not blank.
        String before = extractComponentId(actionContext.getParameter("before"));
        String styleName = actionContext.getParameter("textStyle");
        String text = actionContext.getParameter("labelText");
        assert (text != null) : "The text must not be null";
        String image = actionContext.getParameter("backgroundImage");

        ImageReference imageRef = null;
        if (StringUtils.isNotBlank(image)) {
            assert (image != null);
            imageRef = new ImageReference(image);
        }

        // Component id for the new text block, reused below for the window and the built
        // component.
        String component_id = viewComponent.getNextComponentId();

        // Create a new Reporttext, and add it to the canvas/container
        ViewImpl view = ReportText.createView(Constants.I18N.getString(actionContext.getLocale(), "userText"),
                viewComponent.createRuntimeValueForText(actionContext, text));
        // The "background" sub-config always gets an "image" entry, which is null when no image
        // was given. The style is set only when a name is given and LabelTextStyle.valueOf returns
        // a non-null style.
        ConfigDataObject viewConfig = view.getConfiguration();

        ConfigDataObject backgroundConfig = viewConfig.getOrCreate("background");
        backgroundConfig.set("image", imageRef);
        if (!StringUtils.isEmpty(styleName)) {
            LabelTextStyle style = LabelTextStyle.valueOf(styleName);
            if (style != null) {
                viewConfig.set("style", style);
            }
        }
        // The text view is initialised against the module only when the portal has one.
        Module module = viewComponent.getView().getModule();
        if (module != null) {
            view.initialize(module);
        }
        // The window config is prepared by the layout as in the wizard path; the window has no
        // view id and instead nests the text view directly.
        ConfigDataObject config = ConfigDataUtils.createWindowConfig(viewComponent.getView().getComponentId());
        assert (config != null);
        portalLayout.updateWindowConfig(config, null);
        WindowImpl window = new WindowImpl(component_id, null, Size.EMPTY_SIZE, config);
        window.setNestedView(view);
        ViewComponent label = new ReportText.Builder((ViewComponentContainer) viewComponent, view, window).id(component_id).title(true).topLevelBox(true).build();

        // The config is adjusted relative to "before", and the window is inserted at that position
        // in the view model. The component is added to the view component and, through its
        // delegate, to this container at the same position, and the result is stored.
        CompositeView compositeView = (CompositeView) viewComponent.getView();
        updateWindowConfig(compositeView, before, config);
        compositeView.addWindow(window, before);

        viewComponent.addViewComponent(label);
        addComponent(createDelegate(label), before);
        viewComponent.store(actionContext);

        // The label becomes the current component, and its context is seeded from the portal
        // context with entries copied for its declared inputs before initContext runs.
        actionContext.setViewComponent(label);
        ContextUtils.copyValidEntries(view.getContextInputs(), viewComponent.getContext(), actionContext.getContext());
        label.initContext(actionContext);

        String labelId = label.getId();
        // The response carries the generated portlet id in a header, and the portletFragment part
        // renders only the new label.
        actionContext.addHeader("X-WCF-PortletId", generatePortletId(labelId));
        actionContext.setPart("portletFragment", labelId);

        return path;
    }
}
