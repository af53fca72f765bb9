/*
 * Edits a function runtime value in two steps: the user picks a function, then a path through that
 * function's output type. postSetRenderData registers a selector listing non-deprecated functions
 * and a properties tree, and the tree's model is filled by DptmUpdater from the submitted
 * functionId. renderRVBody writes a hidden functionId input, a read-only field showing the
 * function's display name, a path field, the renderer options and a script that starts the
 * client-side FunctionRVEditor. updateRV reads the same parameter names back into the runtime
 * value. When edit modes are supplied, they replace the default menu options.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.tree.FilterableTreeContainer;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.dialogs.TreeTableSelector;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModel;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModelUpdater;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.models.AllFunctionsModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a function runtime value as follows:
 *
 * <ul>
 * <li/>Uses a TreeTableSelector to show a list of all available Functions
 * <li/>Uses a Tree to let the user choose a path through the chosen function's output type
 * </ul>
 */
public class FunctionRVEditor extends AbstractRuntimeValueEditor<FunctionRuntimeValue> {

    /**
     * Request parameter name shared by the hidden input in renderRVBody, by updateRV and by
     * DptmUpdater, so all three must keep using the same constant.
     */
    private static final String FUNCTION_ID_NAME = "functionId";
    /**
     * Name of the path text input, which updateRV reads back.
     */
    private static final String PATH_NAME = "path";
    private static final String PROPERTIES_TREE_ID = "propertiesTree";

    /**
     * One updater instance is shared by every editor; it keeps no state apart from its static
     * logger.
     */
    private static final DataPropertyTreeModelUpdater DPTM_UPDATER = new DptmUpdater();

    /**
     * Null means addParameterRvEditOptions falls back to the superclass's default edit modes.
     */
    private final Set<EditMode> editModes;

    public FunctionRVEditor() {
        this(null);
    }

    /**
     * @param editModes The edit modes, or <code>null</code> to use the default edit modes.
     */
    public FunctionRVEditor(@Nullable Set<EditMode> editModes) {
        super("rvFunction");
        this.editModes = editModes;
    }

    @Override
    protected boolean isExpectedClass(Object o) {
        return o instanceof FunctionRuntimeValue;
    }

    @Override
    protected FunctionRuntimeValue createRV() {
        return new FunctionRuntimeValueImpl();
    }

    @Override
    protected void postSetRenderData() {
        // Add drop down for functions and properties
        Module module = rvEditMetaData.getModule();
        // Without a module in the edit metadata the filter is built with no arguments; otherwise
        // it is built with the module.
        NonDeprecatedEntityFilter<Function> filter;
        if (module == null) {
            filter = new NonDeprecatedEntityFilter<>();
        } else {
            filter = new NonDeprecatedEntityFilter<>(module);
        }
        TreeTableSelector functionsTTSelector = new TreeTableSelector(
                "fTTSelector",
                path,
                new AllFunctionsModel(filter, true),
                "availableFunctions",
                "selectFunction",
                true);
        // Columns come from the selector's tree table state; get(1) and get(2) throw
        // IndexOutOfBoundsException if there are fewer than three columns.
        List<TableColumn> tableColumns = functionsTTSelector.getTreeTableState().getColumns();

        // the second and third columns get no simple filter
        tableColumns.get(1).setSimpleFilterable(false);
        tableColumns.get(2).setSimpleFilterable(false);
        addComponent(functionsTTSelector);

        // The tree model is given DPTM_UPDATER, which fills it from the functionId request
        // parameter rather than from valueToRender.
        Tree propertiesTree = new Tree(path, PROPERTIES_TREE_ID, new DataPropertyTreeModel(DPTM_UPDATER, true));
        propertiesTree.setTreeNodeRenderer(new FilterableTreeContainer.NameRenderer());
        addComponent(propertiesTree);
    }

    @Override
    protected void renderRVBody(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String functionId = valueToRender.getFunctionId();
        String resultsPath = valueToRender.getPath();
        String functionName = null;
        // Only a non-empty id is looked up; null or "" leaves functionName null, so the text field
        // gets no value attribute.
        if (functionId != null && functionId.length() > 0) {
            functionName = ModuleManager.getFunctionDisplayName(functionId, locale);
        }
        out.append("<tr><td colspan=\"2\"><label>")
                .append(Constants.I18N.getHtmlString(locale, "functionRVLabel"))
                .append("</label></td></tr><tr><td><label for=\"").append(guid).append("_functionText\">")
                .append(Constants.I18N.getHtmlString(locale, "function"))
                .append("</label></td><td>");
        // The id travels back on submit through this hidden field; the visible functionText field
        // is read-only, only shows the display name, and is never read by updateRV.
        RenderUtils.renderHidden(out, FUNCTION_ID_NAME, functionId);
        // Clickable field for function
        out.append("<input type=\"text\" name=\"functionText\" id=\"").append(guid)
                .append("_functionText\" class=\"popupField\" size=\"50");
        // The closing quote of size is deferred: this branch closes it before adding value, and
        // the next append closes the last open attribute, e.g. size="50" value="Sum" readonly=...
        // or, with no name, size="50" readonly=...
        if (functionName != null) {
            out.append("\" value=\"");
            out.append(StringEscapeUtils.escapeHtml(functionName));
        }
        out.append("\" readonly=\"readonly\"/></td></tr><tr><td><label for=\"").append(guid)
                .append("_pathText\">")
                .append(Constants.I18N.getHtmlString(locale, "path"))
                .append("</label></td><td><input type=\"text\" name=\"")
                .append(PATH_NAME)
                .append("\" id=\"")
                .append(guid)
                .append("_pathText\" class=\"dropDownField\" size=\"50");
        // Same deferred-quote pattern as the function field; a null path leaves the field with no
        // value attribute.
        if (resultsPath != null) {
            out.append("\" value=\"");
            out.append(StringEscapeUtils.escapeHtml(resultsPath));
        }
        out.append("\" autocomplete=\"off\"/></td></tr>");

        // render the renderer options
        renderRendererOptions(renderContext);

        // append the JS for the editor
        renderContext.getScriptOut().append("new FunctionRVEditor('").append(guid).append("', '").append(path)
                .append("');\n");
    }

    @Override
    protected void updateRV(FunctionRuntimeValue rv, ComponentContext componentContext) {
        // The value is stored exactly as submitted, including null when the parameter is absent.
        String functionId = componentContext.getParameter(FUNCTION_ID_NAME);
        rv.setFunctionId(functionId);
        String pathStr = componentContext.getParameter(PATH_NAME);
        // Both an empty string and a missing parameter are stored as a null path.
        String functionPath = StringUtils.isEmpty(pathStr) ? null : pathStr;
        rv.setPath(functionPath);
        setCommonRVAttributes(rv, componentContext);
    }

    @Override
    protected void addParameterRvEditOptions(Object value, boolean isUserModule, Menu menu, Locale locale) {
        // With no edit modes set, the superclass chooses; otherwise only the given modes are
        // offered, with null passed as the fourth argument.
        if (editModes == null) {
            super.addParameterRvEditOptions(value, isUserModule, menu, locale);
        } else {
            addRVEditOptions(value, editModes, menu, null, isUserModule, locale);
        }
    }

    /**
     * Sets the properties tree's data to the output type of the function named by the submitted
     * functionId; a blank id leaves the model unchanged.
     */
    private static class DptmUpdater implements DataPropertyTreeModelUpdater {
        private static final Log LOG = LogFactory.getLog(DptmUpdater.class);

        @Override
        public void updateDataPropertyTreeModel(DataPropertyTreeModel model, ComponentContext componentContext) {
            String functionId = componentContext.getParameter(FUNCTION_ID_NAME);
            if (StringUtils.isNotBlank(functionId)) {
                // isNotBlank already excludes null; the assert only states this for tooling.
                assert functionId != null;
                Function function;
                try {
                    function = ModuleManager.getFunction(functionId);
                } catch (DefinitionNotFoundException e) {
                    // functionId does not refer to a known function
                    LOG.warn("path popup for functionRV not populated since failed to find functionId="
                                    + functionId);
                    // For an unknown id the method logs a warning and returns, leaving the model
                    // as it was.
                    return;
                }
                // The output type id is resolved through TypeRegistry; a null result is only
                // logged, and the model is not updated.
                Type objectType = TypeRegistry.getType(function.getOutputTypeId());
                if (objectType == null) {
                    LOG.warn("output type of function id=" + functionId + " could not be resolved");
                } else {
                    model.setData(objectType, null, null, false);
                }
            }
        }
    }
}
