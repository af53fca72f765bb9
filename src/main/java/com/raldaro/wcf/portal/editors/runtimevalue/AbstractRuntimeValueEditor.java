/*
 * Provides the shared editor for runtime values: a subclass renders its own fields in renderRVBody
 * and rebuilds a value from request parameters in updateRV, while this class adds an optional
 * renderer picker and a tree of onNull and parameter values. setRenderData must run before
 * rendering, and rendering builds the tree on a clone of the value. Later actions (edit, unset,
 * save, refreshPON) find tree nodes by the nodeId parameter, open a nested editor in a dialog, and
 * write the edited value back into the tree and into the parent runtime value. Validation rebuilds
 * the root value from the request and tree, reports unassigned parameters, runs a
 * RuntimeValueValidator and then a property type check. Static helpers build "change to" menu
 * entries and pick the concrete editor for a mode or an existing value, and inner classes list
 * renderers filtered by the value's computed input type and the user's settings.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.CreateDataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RichTextTemplateRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringDataPoint;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.dialogs.TreeTableSelector;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.ValueDialog;
import com.raldaro.wcf.portal.editors.models.ParameterTreeModel;
import com.raldaro.wcf.portal.editors.models.ParameterTreeNode;
import com.raldaro.wcf.portal.editors.models.ParametersNode;
import com.raldaro.wcf.portal.editors.models.PropertyNode;
import com.raldaro.wcf.portal.editors.util.EditOption;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.menu.SubMenu;
import com.raldaro.wcf.portal.models.AllRenderersModel;
import com.raldaro.wcf.portal.models.EntityNode;
import com.raldaro.wcf.portal.models.StandardRendererFilter;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.validators.ConfigurationValidator;
import com.raldaro.wcf.portal.validators.RuntimeValueValidator;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the runtime value class a subclass edits and produces. Only components registered through
 * addComponent can be returned by getComponent, so the tree, the dialogs, the renderer selector
 * and nested editors are all registered there when they are created.
 */
public abstract class AbstractRuntimeValueEditor<T extends RuntimeValue> extends AbstractTypeEditor<T> {
    private static final Log LOG = LogFactory.getLog(AbstractRuntimeValueEditor.class);

    /**
     * Each constant's name() is used as the action value of a menu item, and getRVEditor turns an
     * incoming mode string back into a constant with valueOf. Renaming a constant therefore
     * changes the strings exchanged with the client. Any mode starting with "rv" is treated as a
     * runtime value mode in renderEdit and editParameterValue.
     */
    public static enum EditMode
    {
        rvContext,
        rvQuery,
        rvI18n,
        rvIcon,
        rvCreateDataObject,
        rvTheme,
        rvRichText,
        rvString,
        rvDataObject,
        rvList,
        rvFunction,
    }

    protected static final String MAX_REF_NAME = "maxRef";
    /**
     * Parameter reference numbers at or above this limit are reported as too large in
     * validateParameterReferences. Smaller numbers index the BitSet used there.
     */
    private static final int MAX_PARAM_REF_ALLOWED = 32;
    /**
     * Name of the hidden field that carries the selected renderer id. renderRendererOptions writes
     * it and setRenderer reads it back from the next request.
     */
    private static final String RENDERER_ID_NAME = "rendererId";
    /**
     * Request parameter with a query id. editParameterValue uses it only for nodes that lie under
     * an onNull, where it is forwarded to nested editors as currentParameterQuery.
     */
    private static final String ITERATE_PARAM = "iterate1stParamQueryId";
    /**
     * Fragment part returned by processSave when the nested editor reports errors; renderErrors is
     * bound to this name.
     */
    private static final String ERRORS_PART = "errors";
    /**
     * Names both the edit action and the mode value that means "edit the node's existing value"
     * rather than "create a new value of this kind".
     */
    private static final String EDIT_MODE_EDIT = "edit";
    /**
     * Action name for clearing an onNull node; getEditOptions offers it only for non-parameter
     * nodes that hold a value.
     */
    private static final String EDIT_MODE_UNSET = "unset";

    /**
     * Child components keyed by id. A later registration with the same id replaces the earlier
     * one, which happens each time the tree is rebuilt.
     */
    private final Map<String, Component> components = new HashMap<String, Component>();
    /**
     * Created in renderParametersAndOnNull. getNode, processRefreshPON, processUnset, processSave,
     * updateRootRV and setCommonRVAttributes (when the tree is shown) all use it, so the tree must
     * have been rendered first.
     */
    private TreeTable ponTree;
    /**
     * Editor shown inside typeEditorDialog. renderEdit sets it and processSave validates it and
     * reads its value.
     */
    private TypeEditor currentParamEditor;
    /**
     * Created on the first successful edit and reused; its error box id points at the PONEditForm
     * form.
     */
    private ValueDialog typeEditorDialog;
    /**
     * Created the first time no editor is found for a mode, and reused afterwards.
     */
    private Dialog messageDialog;
    /**
     * Set in setRenderData from the metadata argument. It decides whether the tree and the
     * renderer selector are shown and supplies the module and context key provider for validation.
     */
    protected RuntimeValueEditMetaData rvEditMetaData;
    /**
     * Created lazily by renderRendererOptions the first time a selector is needed, then reused.
     */
    private RendererSelector treeTableSelector;
    /**
     * Value of the size attribute of the renderer text field.
     */
    protected static final String INPUT_FIELD_WIDTH = "50";


    protected AbstractRuntimeValueEditor(String id) {
        super(id);
    }

    /**
     * Subclasses may return a different model. The default lists renderers through RendererFilter,
     * which narrows them by the value's input type unless the user allows mismatches.
     */
    protected AllRenderersModel getRenderersModel(Module module) {
        return new RenderersModel(module);
    }

    @Override
    public final void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {

        // if the value is inconsistent with the editor type then we create an empty rv of the correct type
        // to ensure we don't get class cast exceptions.
        Object value = valueToRender;
        if (valueToRender == null || !isExpectedClass(valueToRender)) {
            value = createRV();
        }

        super.setRenderData(componentContext, value, valueMetaData);
        // The metadata must be a RuntimeValueEditMetaData; any other object fails this cast.
        // postSetRenderData runs only after both valueToRender and rvEditMetaData are set, so
        // subclass hooks can use either.
        rvEditMetaData = (RuntimeValueEditMetaData) valueMetaData;
        postSetRenderData();
    }

    /**
     * Builds a new value on each call rather than returning valueToRender. The result holds only
     * what updateRV writes into the fresh instance from the request.
     */
    @Override
    public T getValue(ComponentContext componentContext) {
        T value = createRV();
        updateRV(value, componentContext);
        return value;
    }

    /**
     * Hook that runs at the end of setRenderData; the default does nothing.
     */
    protected void postSetRenderData() {
    }

    /**
     * Decides whether setRenderData can keep the given value or must replace it with createRV().
     */
    protected abstract boolean isExpectedClass(Object valueToRender);

    protected abstract T createRV();


    /**
     * Registers a child so getComponent can return it by id.
     */
    protected void addComponent(Component component) {
        components.put(component.getId(), component);
    }

    @Override
    public final Component getComponent(@NotNull String componentId) {
        return components.get(componentId);
    }

    @Override
    protected final void renderBody(@NotNull RenderContext renderContext) throws IOException {
        // Writes pass-through hidden fields first, then the subclass rows inside one table, then
        // the tree below it.
        assert valueToRender != null : "setRenderData() must be called before rendering the editor";

        Writer out = renderContext.getOut();

        // Hidden fields echo context parameters from this request so the form submission that
        // follows carries them again.
        String chooseTypeKey = renderContext.getParameter("parentChooseTypeKey");
        if (chooseTypeKey != null) {
            RenderUtils.renderHidden(out, "parentChooseTypeKey", chooseTypeKey);
        }

        // pass through the case parameters if present
        String dataType = renderContext.getParameter("caseDataType");
        if (dataType != null)
            RenderUtils.renderHidden(out, "caseDataType", dataType);
        String isList = renderContext.getParameter("caseIsList");
        if (isList != null)
            RenderUtils.renderHidden(out, "caseIsList", isList);

        // set hidden for property type if available
        PropertyNode propertyNode = rvEditMetaData.getPropertyNode();
        // When the value belongs to a configuration property, that property's type name travels
        // with the form as propertyType.
        if (propertyNode != null) {
            ConfigType propertyType = propertyNode.getProperty().getValueType();
            RenderUtils.renderHidden(out, "propertyType", propertyType.getName());
        }

        out.write("<table><tbody>");
        // Subclass output sits inside tbody, so it must consist of table rows.
        // renderRendererOptions writes such rows and is meant to be called from renderRVBody.
        renderRVBody(renderContext);       // render this RV type
        out.write("</tbody></table>");

        if (shouldRenderPONTree()) {
            out.write("<div style=\"margin-top: 5px;\"></div>");
            renderParametersAndOnNull(renderContext);
        }
    }

    /**
     * Returns true if a PON tree for onNull and parameters should be rendered.
     * @return true if PON tree should be rendered
     */
    protected boolean shouldRenderPONTree() {
        // The tree is shown only when the metadata asks for it and the value accepts an onNull,
        // parameters, or both.
        return rvEditMetaData.renderPONTree() &&
                (((RuntimeValue) valueToRender).allowsOnNull() || ((RuntimeValue) valueToRender).allowsParameters());
    }

    /**
     * Builds a new tree table each render from a clone of valueToRender, so tree edits change the
     * clone and its model rather than valueToRender. Column 1 holds add and delete parameter icons
     * and column 2 shows node values. Registering the new tree under the same id replaces the
     * previous tree in the component map.
     */
    private void renderParametersAndOnNull(RenderContext renderContext) throws IOException {
        RuntimeValue tempRV = ((RuntimeValue) valueToRender).clone();    // the tree works on a copy of the value
        ParameterTreeModel originalModel = new ParameterTreeModel(tempRV);
        ponTree = new NoTooltipTreeTable(path, "PONTree", originalModel);

        ponTree.setCreateJsObject(false);
        ponTree.getTableState().setRefreshOnRender(false);
        ponTree.getTableState().setAllowReselection(true);
        ponTree.setHighlightSelected(false);
        ponTree.setColumnCellRenderer(1, new IconsCellRenderer("addParameter", "deleteParameter", true));
        ponTree.setColumnCellRenderer(2, new ValueCellRenderer());
        ponTree.getTableState().setSortable(false);
        ponTree.getTableState().setAutoLayout(false);
        // With auto layout switched off, Internet Explorer gets a fixed 500px width.
        if (renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
            ponTree.getTableState().setWidth("500px");       // IE needs a fixed width without auto layout
        }
        // Column 1 is the narrow icon column, kept at 40px and unwrapped so its icons stay on one
        // line.
        TableColumn controlsColumn = ponTree.getTableState().getColumns().get(1);
        controlsColumn.setWidth("40px");
        controlsColumn.setCellNowrap(true);

        addComponent(ponTree);
        // The model is refreshed before expanding so the expand step sees the current nodes.
        refreshPonTreeModel(renderContext);
        ponTree.getTree().getTreeState().expandAllTree(renderContext);
        // Flags to the client that this form contains a parameters tree.
        RenderUtils.renderHidden(renderContext.getOut(), "hasPONTree", "true");

        Writer out = renderContext.getOut();
        out.write("<div class=\"nested\" style=\"width: 45em; height: 25em; overflow: auto;\">");
        ponTree.render(renderContext);
        out.write("</div>");
    }

    /**
     * Failures are logged and not rethrown; the tree then keeps whatever rows it had before.
     */
    private void refreshPonTreeModel(ComponentContext componentContext) {
        try {
            ponTree.getTableState().refreshModel(componentContext);
        } catch (TableModelException e) {
            LOG.error("Error refreshing parameters tree...", e);
        }
    }

    protected abstract void renderRVBody(RenderContext renderContext) throws IOException;

    /**
     * Writes a label row and a read-only text field with the renderer's display name, plus a
     * hidden field holding its id. The selector is shown when the metadata asks for it, or when a
     * property is being edited and the user's settings allow renderer type conversion.
     */
    protected void renderRendererOptions(RenderContext renderContext) throws IOException {
        boolean needsRendererSelector = this.rvEditMetaData.needsRendererSelector();

        // a property with type conversion allowed always gets the renderer selector
        PropertyNode node = rvEditMetaData.getPropertyNode();
        if (node != null) {
            String userModuleName = renderContext.getUserModuleName();
            CustomSettings settings = CustomSettings.getUserSettings(userModuleName);
            // The setting must hold a Boolean, since it is cast and unboxed directly.
            if (((Boolean) settings.getOptions().get(ALLOW_RENDERER_TYPE_CONVERSION)).booleanValue()) {
                needsRendererSelector = true;
            }
        }
        if (needsRendererSelector) {
            // The selector is built once per editor from the metadata's module and reused on later
            // renders.
            if (treeTableSelector == null) {
                Module module = rvEditMetaData.getModule();
                treeTableSelector = new RendererSelector(path, getRenderersModel(module));
                addComponent(treeTableSelector);
            }

            Writer out = renderContext.getOut();
            Locale locale = renderContext.getLocale();
            String rendererId = ((RuntimeValue) valueToRender).getRendererId();
            // Display names are looked up only for a set renderer id, so an unset renderer leaves
            // the field empty.
            String rendererName = rendererId == null ? null : ModuleManager.getRendererDisplayName(rendererId, locale);
            out.append("<tr><td><label for=\"").append(guid).append("_renderer\">").append(Constants.I18N
                .getHtmlString(locale,
                    "renderer")).append("</label></td><td>");
            RenderUtils.renderHidden(out, RENDERER_ID_NAME, rendererId);
            out.append("<input type=\"text\" name=\"rendererText\" id=\"").append(guid).append("_renderer\" class=\"popupField\" size=\"")
                .append(INPUT_FIELD_WIDTH);
            if (rendererName != null) {
                // The name is HTML-escaped because it is written inside an attribute value.
                out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(rendererName));
            }
            out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>");
        }
    }

    /**
     * Copies the renderer id from the request and, when the tree is shown, the tree's parameters
     * and onNull into rv. Subclasses call it from updateRV; it needs ponTree to exist whenever
     * shouldRenderPONTree is true.
     */
    protected void setCommonRVAttributes(T rv, ComponentContext componentContext) {
        setRenderer(rv, componentContext);
        if (shouldRenderPONTree()) {
            ParameterTreeModel model = (ParameterTreeModel) ponTree.getTableState().getOriginalTreeTableModel();
            setParametersAndOnNull(model.getRoot(), rv);
        }
    }


    protected void setRenderer(T rv, ComponentContext componentContext) {
        String rendererId = componentContext.getParameter(RENDERER_ID_NAME);
        // An empty or missing field clears the renderer instead of keeping the old id.
        if (rendererId != null && rendererId.length() > 0) {
            rv.setRendererId(rendererId);
        } else {
            rv.setRendererId(null);
        }
    }

    /**
     * Recursively pushes tree contents into runtime values. For a node with children it applies
     * the onNull child first and then the parameter list. setParameterList calls back here for
     * each non-null parameter value, so nested values receive their own parameters and onNull.
     */
    private void setParametersAndOnNull(SimpleTreeNode node, Object value) {
        Collection<? extends SimpleTreeNode> kids = node.getChildren();
        // Leaf nodes and values that are not runtime values (for example static parameter values)
        // end the recursion.
        if (kids.isEmpty() || !(value instanceof RuntimeValue)) {
            return;
        }

        RuntimeValue rv = (RuntimeValue) value;

        // check if this node has some onNull parameters
        ParameterTreeNode onNullNode = getOnNullChildNode(node);
        if (onNullNode != null && rv.allowsOnNull()) {
            setOnNull(rv, onNullNode);
        }

        SimpleTreeNode parametersNode = getParametersNode(node);
        setParameterList(rv, parametersNode);
    }

    /**
     * An onNull node, when present, is always the first child, and it is a ParameterTreeNode whose
     * isParam() is false. Any other first child means there is no onNull node.
     */
    protected static ParameterTreeNode getOnNullChildNode(SimpleTreeNode parent) {
        List<? extends SimpleTreeNode> kids = parent.getChildren();
        if (kids.isEmpty()) {
            return null;
        }

        SimpleTreeNode kid = kids.get(0);
        if ((kid instanceof ParameterTreeNode) && !((ParameterTreeNode) kid).isParam()) {
            return (ParameterTreeNode) kid;
        }

        return null;
    }

    private void setOnNull(RuntimeValue rv, ParameterTreeNode onNullNode) {
        // A null onNull node value clears the value's onNull.
        RuntimeValue onNullRV = (RuntimeValue) onNullNode.getValue();
        try {
            if (onNullRV == null) {
                rv.setOnNull(null);
                return;
            }

            // while we are here, assign the parameters
            if (onNullRV.allowsParameters()) {
                SimpleTreeNode parametersNode = getParametersNode(onNullNode);
                setParameterList(onNullRV, parametersNode);
            }

            rv.setOnNull(onNullRV);
        } catch (RuntimeValueException e) {
            LOG.warn("onNull set on RV that doesn't allow it: ", e);
        }
    }

    /**
     * Finds the node whose children are the parameters. Children [onNull, ParametersNode] give the
     * second child, [ParametersNode] gives the first, and [onNull] alone or no children give the
     * parent itself. Callers then treat the returned node's children as parameters.
     */
    protected static SimpleTreeNode getParametersNode(SimpleTreeNode parent) {
        List<? extends SimpleTreeNode> kids = parent.getChildren();
        if (kids.isEmpty()) {
            return parent;
        }

        SimpleTreeNode kid = kids.get(0);

        // if first kid is onNull then move to second node
        if ((kid instanceof ParameterTreeNode) && !((ParameterTreeNode) kid).isParam()) {
            if (kids.size() <= 1) {
                return parent;
            }
            kid = kids.get(1);
        }

        if (kid instanceof ParametersNode) {
            return kid;
        }

        return parent;
    }

    /**
     * Rebuilds the value's parameter list from parameter nodes in tree order. Null values are kept
     * so positions stay aligned: first parameter "a" and second unset give [a, null]. Nodes that
     * are not parameters are skipped, and values that do not allow parameters are left untouched.
     */
    private void setParameterList(RuntimeValue rv, SimpleTreeNode paramNode) {
        if (!rv.allowsParameters()) {
            return;
        }

        List<? extends SimpleTreeNode> paramNodes = paramNode.getChildren();

        if (paramNodes.isEmpty()) {
            // A parameters node with no children clears the list to empty rather than leaving old
            // parameters in place.
            rv.setParameters(Collections.emptyList());
            return;
        }

        List<Object> parameterList = new ArrayList<Object>();
        for (SimpleTreeNode simpleNode : paramNodes) {
            if ((simpleNode instanceof ParameterTreeNode)) {
                ParameterTreeNode node = (ParameterTreeNode) simpleNode;
                if (node.isParam()) {
                    Object value = node.getValue();
                    parameterList.add(value);
                    if (value != null) {
                        setParametersAndOnNull(node, value);
                    }
                }
            }
        }

        rv.setParameters(parameterList);
    }

    /**
     * Action that syncs the tree with the current form. The root value is rebuilt from the
     * request, the tree values are applied onto it, and the model is refreshed and expanded. Only
     * the tree's rows part is returned to the client.
     */
    @ProcessAction("refreshPON")
    public String processRefreshPON(ActionContext actionContext) throws IOException {
        updateRootRV(actionContext);
        refreshPonTreeModel(actionContext);
        ponTree.getTree().getTreeState().expandAllTree(actionContext);
        actionContext.setPart("rows");
        return ponTree.getPath();
    }

    /**
     * The model's root value is the clone built at render time. updateRV writes request fields
     * into it, then setParametersAndOnNull overwrites its parameters and onNull from the tree.
     */
    private void updateRootRV(ComponentContext componentContext) {
        ParameterTreeModel model = (ParameterTreeModel) ponTree.getTableState().getOriginalTreeTableModel();
        T rootRV = (T) model.getRootRV();
        updateRV(rootRV, componentContext);
        setParametersAndOnNull(model.getRoot(), rootRV);
    }

    /**
     * Sets up the RuntimeValues properties from the render parameters.
     *
     * @param rv               the RuntimeValue to update
     * @param componentContext the action context when saving/refreshing, or the render context when rendering
     */
    protected abstract void updateRV(T rv, ComponentContext componentContext);

    /**
     * Returns with no checks when the tree is not shown. Otherwise it validates either the tree's
     * root value (after syncing it with the request) or a fresh value from getValue, runs the
     * runtime value validator, and adds a property type check only when nothing has failed yet.
     */
    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        if (!rvEditMetaData.renderPONTree()) {
            return;
        }

        RuntimeValue rootRV;
        if (((RuntimeValue) valueToRender).allowsOnNull() || ((RuntimeValue) valueToRender).allowsParameters()) {
            updateRootRV(actionContext);
            ParameterTreeModel treeTableModel = (ParameterTreeModel) ponTree.getTableState().getOriginalTreeTableModel();
            // Reports unassigned parameters before the validator runs, so those errors also
            // suppress the type check below.
            validateNode(actionContext, treeTableModel.getRoot(), log);
            rootRV = treeTableModel.getRootRV();
        }
        else {
            rootRV = getValue(actionContext);
        }

        RuntimeValueValidator rvValidator = new RuntimeValueValidator(null, rvEditMetaData.getModule(),
            rvEditMetaData.getContextKeyProvider(), log, actionContext);
        rootRV.accept(rvValidator);

        // if we have no validation errors then lets do a type check of the value
        if (!log.hasErrors()) {
            String result = checkValueType(rootRV, actionContext);
            if (result != null) {
                log.error(result);
            }
        }
    }

    /**
     * Returns an error message or null. Without a property node there is nothing to compare
     * against, so null is returned.
     */
    private String checkValueType(RuntimeValue rv, ComponentContext componentContext) {
        PropertyNode node = rvEditMetaData.getPropertyNode();
        if (node == null) {
            return null;    // no type checks without a property
        }

        String userModuleName = componentContext.getUserModuleName();
        CustomSettings settings = CustomSettings.getUserSettings(userModuleName);
        return ConfigurationValidator.checkValueType(node.getProperty(), rv, this.rvEditMetaData.getContextKeyProvider(),
            settings, componentContext);
    }

    /**
     * validateNode and checkParams recurse into each other. They visit the children of the node
     * chosen by getParametersNode and descend into every ParameterTreeNode among them.
     */
    private void validateNode(ComponentContext componentContext, SimpleTreeNode node, LogBuffer log) {
        SimpleTreeNode paramsNode = getParametersNode(node);
        checkParams(componentContext, paramsNode, log);
    }

    /**
     * Logs one "unassignedParam" error for each parameter node without a value. Non-parameter
     * nodes such as onNull are not reported, but their subtrees are still searched.
     */
    private void checkParams(ComponentContext componentContext, SimpleTreeNode paramsNode, LogBuffer log) {
        Locale locale = componentContext.getLocale();

        List<? extends SimpleTreeNode> params = paramsNode.getChildren();
        for(SimpleTreeNode node : params) {
            if (!(node instanceof ParameterTreeNode)) {
                continue;
            }

            ParameterTreeNode paramNode = (ParameterTreeNode) node;
            if (paramNode.isParam()) {
                Object paramValue = paramNode.getValue();
                if (paramValue == null) {
                    log.error(Constants.I18N.getString(locale, "unassignedParam"));
                }
            }
            validateNode(componentContext, paramNode, log);
        }
    }

    /**
     * Client-requested fragment holding the popup menu for the tree node named by nodeId. The
     * property node id is sent back as a response header when there is one.
     */
    @RenderPart("select")
    public void renderEditOptions(FragmentContext fragmentContext) throws IOException {
        ParameterTreeNode node = getNode(fragmentContext);
        PopupMenu menu = getEditOptions(node, fragmentContext.getLocale());
        PropertyNode propertyNode = rvEditMetaData.getPropertyNode();
        if (propertyNode != null) {
            fragmentContext.addHeader("X-WCF-PropertyNode", propertyNode.getUniqueId());
        }
        menu.render(fragmentContext);
    }

    /**
     * Builds the menu by case. With a value and a static option the menu is: edit, unset (onNull
     * only), changeTo{static, binding{rv options}}. With a value and no static option it is: edit,
     * unset, changeToBinding{rv options}, and changeTo is not attached. With no value and a static
     * option it is: static, setToBinding{rv options}. With neither, the rv options sit directly in
     * the main menu.
     */
    private PopupMenu getEditOptions(ParameterTreeNode node, Locale locale) {
        PopupMenu mainMenu = new PopupMenu();
        SubMenu changeTo = null;

        Object value = node.getValue();
        if (value != null) {
            mainMenu.addMenuItem(new ActionItem(Constants.I18N, "editCurrentSetting", EDIT_MODE_EDIT));
            if (!node.isParam()) {
                mainMenu.addMenuItem(new ActionItem(Constants.I18N, "unsetOnNull", EDIT_MODE_UNSET));
            }
            changeTo = new SubMenu(Constants.I18N, "changeTo");
        }

        Menu menuToAddTo = mainMenu;
        ActionItem staticOption = TypeEditorUtils.getStaticEditOption(node.getType(), value, locale);
        if (staticOption != null) {
            if (changeTo != null) {
                mainMenu.addMenuItem(changeTo);
                menuToAddTo = changeTo;
            }
            menuToAddTo.addMenuItem(staticOption);
        }

        if (changeTo == null) {
            if (staticOption != null) {
                SubMenu subMenu = new SubMenu(Constants.I18N, "setToBinding");
                mainMenu.addMenuItem(subMenu);
                menuToAddTo = subMenu;
            }
        } else {
            SubMenu subMenu;
            if (staticOption == null) {
                subMenu = new SubMenu(Constants.I18N, "changeToBinding");
            } else {
                subMenu = new SubMenu(Constants.I18N, "binding");
            }
            menuToAddTo.addMenuItem(subMenu);
            menuToAddTo = subMenu;
        }

        boolean isUser = this.rvEditMetaData.isUserModule();
        addParameterRvEditOptions(value, isUser, menuToAddTo, locale);
        return mainMenu;
    }

    /**
     * Hook that lets subclasses change which runtime value kinds a parameter can switch to. The
     * default offers all of them through the simpler overload.
     */
    protected void addParameterRvEditOptions(Object value, boolean isUserModule, Menu menu, Locale locale) {
        addRVEditOptions(value, isUserModule, menu);
    }

    /**
     * For each mode in editModes that does not match the current value's class, adds either an
     * EditOption with a translated label (when menu is null, so editOptions must then be non-null)
     * or an ActionItem to menu. When a value exists, labels are indented with three non-breaking
     * spaces. I18n is never offered in a user module.
     */
    public static void addRVEditOptions(Object value, Set<EditMode> editModes, @Nullable Menu menu,
        @Nullable Set<EditOption> editOptions, boolean isUserModule, Locale locale)
    {
        String prefix = value != null ? "\u00a0\u00a0\u00a0" : "";
        if (!(value instanceof DataObjectRuntimeValue) && editModes.contains(EditMode.rvDataObject)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "dataObjectRV"),
                    EditMode.rvDataObject.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "dataObjectRV", EditMode.rvDataObject.name()));
            }
        }

        if (!(value instanceof ListRuntimeValue) && editModes.contains(EditMode.rvList)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "listRV"),
                    EditMode.rvList.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "listRV", EditMode.rvList.name()));
            }
        }

        if (!(value instanceof ContextRuntimeValue) && editModes.contains(EditMode.rvContext)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "contextRV"),
                    EditMode.rvContext.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "contextRV", EditMode.rvContext.name()));
            }
        }
        if (!(value instanceof QuerySelectionRuntimeValue) && editModes.contains(EditMode.rvQuery)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "queryRV"),
                    EditMode.rvQuery.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "queryRV", EditMode.rvQuery.name()));
            }
        }
        if (!(value instanceof FunctionRuntimeValue) && editModes.contains(EditMode.rvFunction)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "functionRV"),
                    EditMode.rvFunction.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "functionRV", EditMode.rvFunction.name()));
            }
        }
        if (!(value instanceof CreateDataObjectRuntimeValue) && editModes.contains(EditMode.rvCreateDataObject)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "createDataObjectRV"),
                    EditMode.rvCreateDataObject.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "createDataObjectRV",
                    EditMode.rvCreateDataObject.name()));
            }
        }
        if (!isUserModule && !(value instanceof I18nRuntimeValue) && editModes.contains(EditMode.rvI18n)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "i18nRV"),
                    EditMode.rvI18n.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "i18nRV", EditMode.rvI18n.name()));
            }
        }
        if (!(value instanceof IconRuntimeValue) && editModes.contains(EditMode.rvIcon)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "iconRV"),
                    EditMode.rvIcon.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "iconRV", EditMode.rvIcon.name()));
            }
        }
        if (!(value instanceof ThemeRuntimeValue) && editModes.contains(EditMode.rvTheme)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "themeRV"),
                    EditMode.rvTheme.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "themeRV", EditMode.rvTheme.name()));
            }
        }
        if (!(value instanceof StringRuntimeValue) && editModes.contains(EditMode.rvString)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "stringRV"),
                    EditMode.rvString.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "stringRV", EditMode.rvString.name()));
            }
        }
        if (!(value instanceof RichTextTemplateRuntimeValue) && editModes.contains(EditMode.rvRichText)) {
            if (menu == null) {
                editOptions.add(new EditOption(prefix + Constants.I18N.getString(locale, "richTextRV"),
                    EditMode.rvRichText.name()));
            } else {
                menu.addMenuItem(new ActionItem(Constants.I18N, "richTextRV", EditMode.rvRichText.name()));
            }
        }
    }

    /**
     * Adds rv edit options to the menu.
     *
     * @param value        The value editing rv or not if null.
     * @param isUserModule True if in the context of a user module.
     * @param menu         The menu to add items to.
     */
    public static void addRVEditOptions(Object value, boolean isUserModule, Menu menu) {
        if (!(value instanceof ContextRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "contextRV", EditMode.rvContext.name()));
        }
        if (!(value instanceof QuerySelectionRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "queryRV", EditMode.rvQuery.name()));
        }
        if (!(isUserModule || value instanceof I18nRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "i18nRV", EditMode.rvI18n.name()));
        }
        if (!(value instanceof FunctionRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "functionRV", EditMode.rvFunction.name()));
        }
        if (!(value instanceof IconRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "iconRV", EditMode.rvIcon.name()));
        }
        if (!(value instanceof ThemeRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "themeRV", EditMode.rvTheme.name()));
        }
        if (!(value instanceof ListRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "listRV", EditMode.rvList.name()));
        }
        if (!(value instanceof CreateDataObjectRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "createDataObjectRV",
                EditMode.rvCreateDataObject.name()));
        }
        if (!(value instanceof StringRuntimeValue)) {
            // show plain string
            menu.addMenuItem(new ActionItem(Constants.I18N, "stringRV", EditMode.rvString.name()));

            // show rich text
            menu.addMenuItem(new ActionItem(Constants.I18N, "richTextRV", EditMode.rvRichText.name()));
        } else {
            if (value instanceof RichTextTemplateRuntimeValue) { // show plain string
                menu.addMenuItem(new ActionItem(Constants.I18N, "stringRV", EditMode.rvString.name()));
            } else { // show rich text
                menu.addMenuItem(new ActionItem(Constants.I18N, "richTextRV", EditMode.rvRichText.name()));
            }
        }
        if (!(value instanceof DataObjectRuntimeValue)) {
            menu.addMenuItem(new ActionItem(Constants.I18N, "dataObjectRV", EditMode.rvDataObject.name()));
        }
    }

    /**
     * Opens the editor dialog for a tree node. Mode "edit" edits the node's current value; any
     * other mode starts from null and creates a value of that kind. Runtime value modes and
     * existing runtime values get an rv editor, and everything else gets a static editor keyed by
     * type name. If no editor exists, a message dialog is returned instead.
     */
    @ProcessAction(EDIT_MODE_EDIT)
    public String renderEdit(ActionContext actionContext) throws IOException {
        String mode = actionContext.getParameter("mode");
        assert mode != null : "invalid assumption that mode is always set for edit action";

        ParameterTreeNode node = getNode(actionContext);
        Object value = null;
        if (EDIT_MODE_EDIT.equals(mode)) {
            value = node.getValue();
        }

        if (value instanceof RuntimeValue || mode.startsWith("rv")) {     // rv type editor
            // if editing a theme within an rv list, force the correct return type
            Type returnType = null;
            // Applies only when this editor's id is "rvList" and the target is a theme: the
            // property's value type becomes the return type. getRVEditor passes a return type only
            // to the theme editor.
            if ("rvList".equals(this.id) && (value instanceof ThemeRuntimeValue || ("rvTheme".equals(mode)))) {
                PropertyNode pn = rvEditMetaData.getPropertyNode();
                if (pn != null) {
                    ConfigProperty cp = pn.getProperty();
                    if (cp != null) {
                        returnType = ConfigTypeRegistry.getWcfTypeFromConfigType(cp.getValueType());
                    }
                }
            }

            // Here value is either a runtime value or null, because a non-"edit" mode always
            // leaves value null.
            currentParamEditor = getRVEditor((RuntimeValue) value, mode, this.path, returnType);
        } else {    // static/simple type edit
            String typeName = mode;
            // For "edit" the static type comes from the node; for other modes the mode string
            // itself is the type name.
            if (EDIT_MODE_EDIT.equals(mode)) {
                Type expectedType = node.getType();
                typeName = expectedType.getName();
            }
            currentParamEditor = TypeEditorUtils.getStaticEditor(value, typeName, TriState.INDETERMINATE, this.path);
        }

        if (currentParamEditor != null) {
            editParameterValue(value, node, mode, actionContext);
            return typeEditorDialog.getPath();
        }

        // Built once with the mode of the first failed lookup and reused on later failures.
        if (messageDialog == null) {
            messageDialog = Dialog.createMessage(path, "messageDialog", Constants.I18N, "valueEditErrorTitle",
                "editorForTypeNotYetImplemented", mode);
            addComponent(messageDialog);
        }
        return messageDialog.getPath();
    }

    /**
     * Chooses an editor by testing each branch in order; a branch matches when either the value's
     * class or the mode fits, and the first match wins. For example, a ContextRuntimeValue with
     * mode "rvQuery" gets a ContextRVEditor. A null value with an unknown or null mode returns
     * null. The return type reaches init only for the theme editor.
     */
    public static AbstractRuntimeValueEditor<? extends RuntimeValue> getRVEditor(
        RuntimeValue rv, String mode, String parentPath, Type returnType)
    {
        EditMode editMode = null;
        if (mode != null) {
            try {
                // valueOf throws for strings that are not constant names, such as static type
                // names; editMode then stays null.
                editMode = EditMode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                // turns out the type wasn't an RV edit mode so default to null
            }
        }
        boolean setReturnType = false;
        AbstractRuntimeValueEditor<?> rvEditor = null;
        if (rv instanceof ContextRuntimeValue || EditMode.rvContext.equals(editMode)) {
            rvEditor = new ContextRVEditor();
        } else if (rv instanceof CreateDataObjectRuntimeValue || EditMode.rvCreateDataObject.equals(editMode)) {
            rvEditor = new CreateDataObjectRVEditor();
        } else if (rv instanceof QuerySelectionRuntimeValue || EditMode.rvQuery.equals(editMode)) {
            rvEditor = new QueryRVEditor();
        } else if (rv instanceof FunctionRuntimeValue || EditMode.rvFunction.equals(editMode)) {
            rvEditor = new FunctionRVEditor();
        } else if (rv instanceof I18nRuntimeValue || EditMode.rvI18n.equals(editMode)) {
            rvEditor = new I18nRVEditor();
        } else if (rv instanceof IconRuntimeValue || EditMode.rvIcon.equals(editMode)) {
            rvEditor = new IconRVEditor();
        } else if (rv instanceof ThemeRuntimeValue || EditMode.rvTheme.equals(editMode)) {
            rvEditor = new ThemeRVEditor();
            setReturnType = true;
        } else if (rv instanceof RichTextTemplateRuntimeValue || EditMode.rvRichText.equals(editMode)) {
            rvEditor = new RichTextRVEditor();
        } else if (rv instanceof StringRuntimeValue || EditMode.rvString.equals(editMode)) {
            rvEditor = new StringRVEditor();
        } else if (rv instanceof DataObjectRuntimeValue || EditMode.rvDataObject.equals(editMode)) {
            rvEditor = new DataObjectRVEditor();
        } else if (rv instanceof ListRuntimeValue || EditMode.rvList.equals(editMode)) {
            rvEditor = new ListRVEditor();
        }

        if (rvEditor != null) {
            rvEditor.init(parentPath, setReturnType ? returnType : null, TriState.INDETERMINATE);
        }

        return rvEditor;
    }


    /**
     * Prepares the nested editor and the shared dialog. Runtime value editors receive metadata
     * derived from this editor's metadata, possibly extended with the current parameter query.
     * Static editors receive only the module. The dialog title is the node's text in the request
     * locale.
     */
    private void editParameterValue(Object value, ParameterTreeNode node, String mode, ActionContext actionContext) throws IOException {
        Object editMetaData;
        if (value instanceof RuntimeValue || mode.startsWith("rv")) {
            String iterate1stParam = actionContext.getParameter(ITERATE_PARAM);
            boolean canUseCurrentParameter = false;
            if (iterate1stParam != null) {
                // The query is forwarded only when it was sent and the node lies under an onNull.
                canUseCurrentParameter = node.isAncestorOnNull();
            }

            // if the parameter is contained within an onNull, pass the current parameter query to the nested editors
            String showContextKeysOrPathsParams = rvEditMetaData.getScriptParams();
            if (canUseCurrentParameter) {
                // The script params are a JavaScript string expression, so the closing quote is
                // added here. With iterate1stParam "q1" and no existing params, the result is
                // 'currentParameterQuery=q1'. With existing params P, it becomes P +
                // '&currentParameterQuery=q1'.
                String currentParamQuery = "currentParameterQuery=" + URLEncoder.encode(iterate1stParam, "UTF-8") + '\'';

                if (showContextKeysOrPathsParams == null) {
                    showContextKeysOrPathsParams = '\'' + currentParamQuery;
                } else {
                    showContextKeysOrPathsParams += " + '&" + currentParamQuery;
                }
            }

            // The script params, possibly extended above, become part of the metadata handed to
            // nested editors.
            editMetaData = this.rvEditMetaData.createMetaDataForNestedEditors(showContextKeysOrPathsParams);
        } else {
            editMetaData = this.rvEditMetaData.getModule();
        }


        // The editor receives its data before it is registered and placed in the dialog, so it is
        // ready when the dialog renders it.
        currentParamEditor.setRenderData(actionContext, value, editMetaData);
        this.addComponent(currentParamEditor);
        if (typeEditorDialog == null) {
            typeEditorDialog = new ValueDialog(path, "typeEditorDialog");
            typeEditorDialog.setErrorBoxId("PONEditForm");
            addComponent(typeEditorDialog);
        }

        typeEditorDialog.setTitleText(node.getText(actionContext.getLocale()));
        typeEditorDialog.setEditor(currentParamEditor);
    }

    /**
     * Clears the node's value and re-applies its parent's parameters and onNull. For an onNull
     * node this sets the parent value's onNull to null. Only the tree rows are re-rendered.
     */
    @ProcessAction(EDIT_MODE_UNSET)
    public String processUnset(ActionContext actionContext) throws IOException {
        ParameterTreeNode node = getNode(actionContext);
        node.setValue(null);
        updateParentNode(actionContext, node);
        actionContext.setPart("rows");
        return ponTree.getPath();
    }

    /**
     * Validates the nested editor first. On errors they are copied to the action context and this
     * editor's errors part is returned, leaving the tree unchanged. Otherwise the new value goes
     * into the node, is pushed into the parent runtime value, and the tree rows are returned.
     */
    @ProcessAction("save")
    public String processSave(ActionContext actionContext) throws IOException {
        assert currentParamEditor != null : "The current editor shouldn't be null";

        LogBuffer log = new LogBuffer();
        currentParamEditor.validate(actionContext, log);
        if (log.hasErrors()) {
            actionContext.getErrors().addAll(log.getErrors());
            actionContext.setPart(ERRORS_PART);
            return path;
        }

        Object value = currentParamEditor.getValue(actionContext);
        ParameterTreeNode node = getNode(actionContext);
        node.setValue(value);
        updateParentNode(actionContext, node);
        actionContext.setPart("rows");
        return ponTree.getPath();
    }

    @RenderPart(ERRORS_PART)
    public void renderErrors(FragmentContext fragmentContext) throws IOException {
        List<String> errors = fragmentContext.getErrors();
        ComponentUtils.renderErrorsList(fragmentContext, errors);
    }

    /**
     * Counts the distinct parameter references in value and compares the count with
     * getMaxParameterReference plus one. With references 0, 2 and 2 the count is 2; if
     * getMaxParameterReference yields 2, maxRef is 3 and "paramRefMissing" is logged with 2 and 3.
     * Nothing is checked when the tree is not shown.
     */
    protected void validateParameterReferences(String value, LogBuffer log, ComponentContext componentContext) {
        if (!shouldRenderPONTree()) {
            return;
        }

        int maxRef = StringRVEditor.getMaxParameterReference(componentContext) + 1;
        Matcher matcher = StringDataPoint.PARAMETER_PATTERN.matcher(value);
        BitSet paramRefs = new BitSet();
        int count = 0;
        while (matcher.find()) {
            String group1 = matcher.group(1);
            try {
                int refNo = Integer.parseInt(group1);
                // Oversized references are logged and skipped, so they never reach the BitSet or
                // the count.
                if (refNo >= MAX_PARAM_REF_ALLOWED) {
                    log.error(Constants.I18N.getString(componentContext.getLocale(), "paramRefTooLarge",
                        refNo));
                    continue;
                }

                // A repeated reference is counted once.
                boolean isSet = paramRefs.get(refNo);
                if (!isSet) {
                    paramRefs.set(refNo);
                    count++;
                }
            } catch (NumberFormatException e) {
                log.error(Constants.I18N.getString(componentContext.getLocale(), "paramRefTooLarge",
                    group1));
            }
        }

        if (maxRef != count) {
            log.error(Constants.I18N.getString(componentContext.getLocale(), "paramRefMissing", count,
                maxRef));
        }
    }

    /**
     * Looks up the tree node named by the nodeId request parameter in the tree's original model.
     * Both the id and the node are checked only by assertions.
     */
    @NotNull
    private ParameterTreeNode getNode(@NotNull ComponentContext componentContext) {
        String nodeId = componentContext.getParameter("nodeId");
        assert nodeId != null : "nodeId is missing from request";

        ParameterTreeModel model = (ParameterTreeModel) ponTree.getTableState().getOriginalTreeTableModel();
        ParameterTreeNode node = (ParameterTreeNode) model.getNode(nodeId);

        assert node != null : "unable to find node with id: " + nodeId;

        return node;
    }

    /**
     * Finds the runtime value that owns node: the direct parent for an onNull node, or the
     * grandparent when node sits under a ParametersNode. That parent must be a ParameterTreeNode.
     * Its parameters and onNull are re-applied, then the tree is refreshed and fully expanded.
     */
    private void updateParentNode(ComponentContext componentContext, ParameterTreeNode node) {
        SimpleTreeTableNode candidate = node.getParent();
        if (candidate instanceof ParametersNode) {
            candidate = candidate.getParent();
        }

        ParameterTreeNode parent = (ParameterTreeNode) candidate;
        assert parent != null : "The parent node shouldn't be null";

        setParametersAndOnNull(parent, parent.getValue());
        refreshPonTreeModel(componentContext);
        ponTree.getTree().getTreeState().expandAllTree(componentContext);
    }


    private static final String[][] VIEW_AS_ATTR = {
        {"onclick", "RuntimeValueEditor.rendererViewAsChanged(this)"},
    };
    /**
     * User settings key, also used as the checkbox name and label key in RendererSelector.
     */
    private static final String ALLOW_RENDERER_INPUT_TYPE_MISMATCH = "allowRendererInputTypeMismatch";
    /**
     * User settings key that lets renderers without a value type pass the filter and forces the
     * selector to show for properties.
     */
    private static final String ALLOW_RENDERER_TYPE_CONVERSION = "allowRendererTypeConversion";
    /**
     * Client script hook fired when the mismatch checkbox is clicked.
     */
    private static final String[][] INPUT_TYPE_OPTION_ATTR = {
        {"onclick", "RuntimeValueEditor.rendererInputTypeChanged(this)"},
    };

    /**
     * Renderer picker dialog built on TreeTableSelector. Its label area shows a checkbox for the
     * input-type mismatch setting, and its refresh part re-renders the table after that setting or
     * the view changes.
     */
    public class RendererSelector extends TreeTableSelector {
        /**
         * Request attribute that tells RendererFilter.init to keep its previous input type.
         */
        private static final String MANUAL_REFRESH_ATTRIBUTE = "manualRefresh";
        private static final boolean ENABLE_VIEW_MODES = false;
        /**
         * Set in renderLabel. processRefresh writes to it when allowTypeMismatch is sent, so the
         * label must have rendered on this selector first.
         */
        private CustomSettings userSettings;

        private RendererSelector(String parentPath, TreeTableModel treeTableModel) {
            super("ttSelector", parentPath, treeTableModel, "selectRenderer", null, true);
        }

        @Override
        protected void renderLabel(RenderContext renderContext) throws IOException {
            Writer out = renderContext.getOut();
            Locale locale = renderContext.getLocale();

            // Settings are read again on every render, so the checkbox shows the current stored
            // choice.
            userSettings = CustomSettings.getUserSettings(renderContext.getUserModuleName());
            boolean allowTypeMismatch = (Boolean) this.userSettings.getOptions().get(ALLOW_RENDERER_INPUT_TYPE_MISMATCH);

            out.write("<table style=\"width: 50em;\"><tr><td>");
            out.write("</td><td align=\"right\">");

            RenderUtils.renderCheckbox(out, ALLOW_RENDERER_INPUT_TYPE_MISMATCH, ALLOW_RENDERER_INPUT_TYPE_MISMATCH, null, allowTypeMismatch, false, INPUT_TYPE_OPTION_ATTR);
            RenderUtils.renderLabel(out, Constants.I18N, locale, ALLOW_RENDERER_INPUT_TYPE_MISMATCH, ALLOW_RENDERER_INPUT_TYPE_MISMATCH);
            out.write("</td></tr></table>");
        }

        /**
         * Stores a changed mismatch choice in the user settings, where RenderersModel.refresh
         * reads it. It then refreshes the table without recomputing the input type and renders the
         * table together with the scripts collected while rendering.
         */
        @RenderPart("refresh")
        public void processRefresh(FragmentContext fragmentContext) throws IOException {
            ViewMode viewMode;
            String allowTypeMismatch = fragmentContext.getParameter("allowTypeMismatch");
            if (allowTypeMismatch != null) {
                boolean allow = "true".equals(allowTypeMismatch);
                userSettings.getOptions().set(ALLOW_RENDERER_INPUT_TYPE_MISMATCH, allow);
                viewMode = allow ? ViewMode.TREE : ViewMode.TABLE;
            } else {
                String viewAs = fragmentContext.getParameter("viewAs");
                assert viewAs != null;
                viewMode = "tree".equals(viewAs) ? ViewMode.TREE : ViewMode.TABLE;
            }

            // mark the refresh as manual so the renderer filter keeps its current input type
            fragmentContext.setAttribute(MANUAL_REFRESH_ATTRIBUTE, Boolean.TRUE);
            try {
                // This refresh reaches RendererFilter.init, which returns early because of the
                // attribute set above.
                treeTable.getTableState().refreshModel(fragmentContext);
            } catch (TableModelException e) {
                LOG.error("Error refreshing table", e);
            }

            treeTable.render(fragmentContext);
            RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        }

        /**
         * Shows the module column (index 3) only in table mode, then switches the selector's tree
         * view mode.
         */
        private void toggleViewMode(ViewMode viewMode) {
            List<TableColumn> columns = treeTableSelector.getTreeTableState().getColumns();

            TableColumn moduleColumn = columns.get(3);
            moduleColumn.setVisible(viewMode == ViewMode.TABLE);

            treeTableSelector.getTreeForTreeTableState().setViewMode(viewMode);
        }
    }

    /**
     * Column order of the renderer model. Index 3, the module, is handled by
     * RenderersModel.getValueAt and toggleViewMode.
     */
    private static final String[] COLUMN_NAMES = {"name", "renderer", "input", "module"};

    /**
     * Renderers model that adds a module column and dims renderers without a value type
     * when input type mismatches are not allowed.
     */
    private class RenderersModel extends AllRenderersModel {
        private boolean allowTypeMismatch;
        private boolean allowTypeConversion;

        private RenderersModel(Module module) {
            super(true, new RendererFilter(module), COLUMN_NAMES);
        }

        /**
         * Outside tree mode, mismatches are treated as allowed. In tree mode both flags come from
         * the user settings. The flags reach the filter before init and before super.refresh, so
         * accept sees them during the refresh.
         */
        @Override
        public void refresh(@NotNull ComponentContext componentContext) {
            if (!rvEditMetaData.renderPONTree()) {
                allowTypeMismatch = true;
            } else {
                String userModuleName = componentContext.getUserModuleName();
                CustomSettings userSettings = CustomSettings.getUserSettings(userModuleName);
                this.allowTypeMismatch = (Boolean) userSettings.getOptions().get(ALLOW_RENDERER_INPUT_TYPE_MISMATCH);
                this.allowTypeConversion = (Boolean) userSettings.getOptions().get(ALLOW_RENDERER_TYPE_CONVERSION);
            }
            RendererFilter rendererFilter = (RendererFilter) filter;
            rendererFilter.setUserPrefs(allowTypeMismatch, allowTypeConversion);
            filter.init(componentContext);
            super.refresh(componentContext);
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            // Column 3 shows the owning module's full name for entity rows and an empty string for
            // other rows.
            if (column == 3) {
                if (node instanceof EntityNode) {
                    Entity entity = ((EntityNode) node).getEntity();
                    return entity.getModule().getFullyQualifiedName(componentContext.getLocale());
                } else {
                    return "";
                }
            } else {
                return super.getValueAt(componentContext, node, column);
            }
        }

        @Override
        @NotNull
        public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
            // When mismatches are not allowed, renderers without a value type are dimmed;
            // RendererFilter lets such renderers through only when conversion is allowed.
            if (!allowTypeMismatch && node instanceof EntityNode) {
                EntityNode entityNode = (EntityNode) node;
                RendererEntity rendererEntity = (RendererEntity) entityNode.getEntity();
                Type valueType = rendererEntity.getValueType();
                if (valueType == null) {
                    return STYLE_DIM_SET;
                }
            }

            return super.getStyles(node, componentContext);
        }
    }

    /**
     * Narrows the standard renderer list to renderers whose value type and list-ness fit the value
     * being edited. The input type is computed in init, and the user flags come from
     * RenderersModel.refresh.
     */
    private class RendererFilter extends StandardRendererFilter {
        private Type inputType;
        private TriState inputList;
        private boolean allowTypeMismatch;
        private boolean allowTypeConversion;

        private RendererFilter(Module module) {
            super(module);
        }

        private void setUserPrefs(boolean allowTypeMismatch, boolean allowTypeConversion) {
            this.allowTypeMismatch = allowTypeMismatch;
            this.allowTypeConversion = allowTypeConversion;
        }

        /**
         * Computes the value from the current request and asks for its metadata. A metadata error
         * falls back to the generic object type with indeterminate list-ness. Manual refreshes
         * keep the previous input type.
         */
        @Override
        public void init(ComponentContext componentContext) {
            if (componentContext.getAttribute(RendererSelector.MANUAL_REFRESH_ATTRIBUTE) != null) {
                return;
            }

            T value = getValue(componentContext);
            ValueMetaData md = value.getMetaData(componentContext, rvEditMetaData.getContextKeyProvider(),
                true);
            if (md.getErrorMessage() == null) {
                inputType = md.getDataObjectType();
                inputList = md.getList();
            } else {
                inputType = TypeRegistry.WCF_OBJECT;
                inputList = TriState.INDETERMINATE;
            }
        }

        /**
         * With mismatches allowed, only the standard filter applies. Otherwise a renderer must
         * pass that filter. A renderer without a value type passes only if conversion is allowed,
         * and one with a type must match the input's list-ness and accept the input type. For
         * example, after a metadata error the input is the generic object type, so only renderers
         * whose type can accept it remain.
         */
        @Override
        public boolean accept(RendererEntity entity, @NotNull ComponentContext componentContext) {
            if (allowTypeMismatch) {
                return super.accept(entity, componentContext);
            }

            if (!super.accept(entity, componentContext)) {
                return false;
            }

            Type valueType = entity.getValueType();
            if (valueType == null) {
                return allowTypeConversion;
            } else if (!TriState.isAssignable(entity.isValueList(), inputList)) {
                return false;
            } else {
                return TypeSupport.isAssignableFrom(valueType, inputType);
            }
        }
    }
}
