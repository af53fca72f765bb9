/*
 * Edits a context runtime value through an HTML form. postSetRenderData adds the child pickers:
 * context keys, the property tree, cast types and time range keys. renderRVBody writes table rows
 * from valueToRender and emits a client script call. updateRV reads the same form field names back
 * into a runtime value and stores the advanced-mode checkbox in the user's settings, and
 * renderRVBody reads that setting on the next render. checkContextRvListness and
 * updateDataPropertyTreeModel answer requests from the form using the parameters it submitted.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ReturnType;
import com.raldaro.wcf.core.module.runtimevalue.impl.BaseDataSelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringOptionsModel;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.listview.ListView;
import com.raldaro.wcf.portal.components.tree.FilterableTreeContainer;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.ContextKeysListModel;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModel;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModelUpdater;
import com.raldaro.wcf.portal.editors.models.TypeTreeModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edit a ContextRuntimeValue
 * <p/>
 * Renders the UI for a ContextRuntimeValue.
 */
public class ContextRVEditor extends AbstractRuntimeValueEditor<ContextRuntimeValue> implements
        DataPropertyTreeModelUpdater {
    /**
     * Ids of the child components registered in postSetRenderData and getPropertyTreeContainer.
     */
    private static final String CONTEXT_KEYS_LIST_ID = "contextKeysList";
    private static final String PROPERTIES_TREE_ID = "propertiesTree";
    private static final String CAST_TYPE_TREE_ID = "castTypeTree";
    private static final Log LOG = LogFactory.getLog(ContextRVEditor.class);
    private static final String TIME_RANGE_KEYS_LIST_ID = "timeRangeKeys";
    /**
     * Form parameter names are shared by renderRVBody, which writes the fields, and updateRV,
     * which reads them back, so both sides must change together.
     */
    private static final String SHOW_ADVANCED_NAME = "showAdvanced";
    private static final String INPUT_KEY_NAME = "inputKey";
    private static final String CAST_TYPE_NAME = "castType";
    /**
     * Evaluates to "castTypeText", the name of the visible read-only field beside the hidden
     * castType input.
     */
    private static final String CAST_TYPE_COMBO_TEXT = CAST_TYPE_NAME + "Text";
    private static final String TIME_RANGE_KEY_NAME = "timeRangeKey";
    private static final String RESULTS_INDEX_NAME = "resultsIndex";
    private static final String RETURN_TYPE_NAME = "returnType";
    private static final String UNIT_PROPERTY_NAME = "unitProperty";
    /**
     * Used both as the label key and as the parameter name of the editable path input.
     */
    private static final String CONTEXT_PATH_COMBO_TEXT = "path";
    /**
     * Key in the user's CustomSettings options that keeps the advanced-mode checkbox state between
     * requests.
     */
    private static final String ADVANCED_MODE_SETTING = "contextRvAdvancedMode";
    /**
     * Hides rows of the advanced fields when advanced mode is off.
     */
    private static final String STYLE_DISPLAY_NONE = "style=\"display: none\"";
    /**
     * Options for the return type select, with one entry per ReturnType constant.
     */
    private static final OptionsModel<ReturnType> RETURN_TYPES = new OptionsModel<ReturnType>() {
        Collection<ReturnType> options = Arrays.asList(ReturnType.values());

        @Override
        @NotNull
        public Collection<ReturnType> getOptions() {
            return options;
        }

        @Override
        @NotNull
        public String getValue(@NotNull ReturnType option) {
            // The option value is the enum name, so updateRV can turn the submitted value back
            // into a constant with ReturnType.valueOf.
            return option.name();
        }

        @Override
        @NotNull
        public String getText(@NotNull Locale locale, @NotNull ReturnType option) {
            return option.getDisplayName(locale);
        }

        @Override
        @Nullable
        public String getTooltip(@NotNull Locale locale, ReturnType option) {
            return null;
        }
    };
    /**
     * Fixed choices for the unit property select, with their display texts taken from the core
     * Constants.I18N bundle.
     */
    private static final StringOptionsModel UNIT_PROPERTY_NAMES = new StringOptionsModel(Constants.I18N,
            new String[]{"shortName", "singularLongName", "pluralLongName", "multiplier"});

    /**
     * Set in postSetRenderData; renderRVBody needs it to build the display text of the input key.
     */
    private ContextKeysListModel contextKeysListModel;
    /**
     * Created lazily by getPropertyTreeContainer, so the tree is added only once.
     */
    private FilterableTreeContainer propertyTreeContainer;

    public ContextRVEditor() {
        super("rvContext");
    }

    @Override
    protected boolean isExpectedClass(Object o) {
        return (o instanceof ContextRuntimeValue);
    }

    @Override
    protected ContextRuntimeValue createRV() {
        return new ContextRuntimeValueImpl();
    }

    @Override
    protected void postSetRenderData() {
        //create context keys list
        ContextKeyProvider provider = rvEditMetaData.getContextKeyProvider();
        contextKeysListModel = new ContextKeysListModel(provider);
        final ListView<String> contextKeysList = new ListView<String>(path, CONTEXT_KEYS_LIST_ID, contextKeysListModel);
        addComponent(contextKeysList);

        //create properties tree
        getPropertyTreeContainer();

        //create cast types tree
        TypeTreeModel typeTreeModel = new TypeTreeModel(provider);
        // Cast type tree, whose selection fills the hidden castType field.
        addComponent(new Tree(path, CAST_TYPE_TREE_ID, typeTreeModel));

        //create time range keys list
        ListView<String> trKeysList = new ListView<String>(path, TIME_RANGE_KEYS_LIST_ID,
                new TimeRangeKeysListModel(provider));
        addComponent(trKeysList);
    }

    /**
     * RENDER-PART that checks to see if the configured RV object is a LIST or
     * SINGLE...
     *
     * @param fragmentContext the context that this method is working on
     * @throws IOException if I/O error
     */
    @RenderPart("checkContextRvListness")
    public void checkContextRvListness(FragmentContext fragmentContext) throws IOException {
        // Builds a fresh value from the submitted parameters rather than from valueToRender, so
        // the answer reflects the unsaved form state; updateRV also saves the advanced-mode flag
        // as a side effect.
        ContextRuntimeValue rv = new ContextRuntimeValueImpl();
        updateRV(rv, fragmentContext);
        // The results index is cleared before the metadata is read, so the metadata describes the
        // whole value. For example, with "return first list object" checked, updateRV sets 0, the
        // index is set to -1, and a list-valued key reports TriState.TRUE.
        int resultsIndex = rv.getResultsIndex();
        rv.setResultsIndex(-1);
        ContextKeyMetaDataProvider provider = rvEditMetaData.getContextKeyProvider();
        ValueMetaData metaData = DataSupport.getMetaData(rv, provider, fragmentContext);
        rv.setResultsIndex(resultsIndex);
        // The body is plain text, exactly "true" or "false".
        fragmentContext.setContentType("text/plain; charset=UTF-8");
        Writer out = fragmentContext.getOut();
        // Only TriState.TRUE yields "true"; FALSE and INDETERMINATE both write "false".
        if (metaData.getList() == TriState.TRUE) {
            out.write("true");
        } else {
            out.write("false");
        }
    }

    @Override
    protected void renderRVBody(RenderContext renderContext) throws IOException {
        String inputKey = valueToRender.getInputKey();
        Type castType = null;
        // A DataSourceException leaves castType null, so the cast type field renders empty.
        try {
            castType = valueToRender.getCastType();
        } catch (DataSourceException drce) {
        }
        String rvPath = valueToRender.getPath();
        ReturnType returnType = valueToRender.getReturnType();
        String unitPropName = valueToRender.getUnitProperty();
        int resultsIndex = valueToRender.getResultsIndex();
        // An index of -1 means the whole result; updateRV writes only -1 or 0, so any other value
        // counts as checked.
        boolean returnFirstListObj = (resultsIndex != -1);
        String timeRangeKey = valueToRender.getTimeRangeKey();
        ContextKeyMetaDataProvider provider = rvEditMetaData.getContextKeyProvider();
        ValueMetaData metaData = DataSupport.getMetaData(valueToRender, provider, renderContext);
        // The checkbox is disabled when the metadata does not report a list, unless it is already
        // checked, so a checked box can still be cleared. For example, metadata FALSE with index 0
        // gives false, and the box stays enabled.
        boolean disableReturnFirstListObj = (metaData.getList() != TriState.TRUE) && !returnFirstListObj;
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        // check if the advanced mode should be activated
        CustomSettings settings = CustomSettings.getUserSettings(renderContext.getUserModuleName());
        // Reads the flag that updateRV stored under ADVANCED_MODE_SETTING.
        boolean showAdvanced = (Boolean) (settings.getOptions().get(ADVANCED_MODE_SETTING));

        out.write("<tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, "contextRVLabel");
        // Two non-breaking spaces separate the label from the checkbox.
        out.append("" + "\u00A0\u00A0");
        RenderUtils.renderCheckboxField(out, com.raldaro.wcf.portal.Constants.I18N, locale, SHOW_ADVANCED_NAME,
                SHOW_ADVANCED_NAME, null, null, showAdvanced, false, (String[][]) null);
        out.write("</td></tr>");

        out.write("<tr><td>");
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, INPUT_KEY_NAME);
        out.write("</td><td>");
        // The model derives the display text from the key; the raw key goes to the hidden field
        // instead.
        String inputText = inputKey == null ? null : contextKeysListModel.appendTypeToKey(inputKey, renderContext);
        // updateRV reads this hidden field; the visible keyText field is only for display.
        RenderUtils.renderHidden(out, INPUT_KEY_NAME, inputKey);
        out.append("<input type=\"text\" name=\"keyText\" class=\"dropDownField\" " + "size=\"").append(
                "50");
        if (inputText != null)
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(inputText));
        out.append("" + "\" readonly=\"readonly\" autocomplete=\"off\"/>");

        // Advanced rows are always written and only hidden with inline style, so their inputs are
        // still submitted and read by updateRV when collapsed.
        if (showAdvanced) {
            out.write("</td></tr><tr><td>");
        } else {
            out.write("</td></tr><tr " + STYLE_DISPLAY_NONE + "><td>");
        }
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, CAST_TYPE_NAME);
        out.write("</td><td>");
        String idValue, idText;
        // With no cast type, both fields are empty, and updateRV treats an empty id as no cast
        // type.
        if (castType == null) {
            idValue = idText = "";
        } else {
            idText = castType.getName(locale);
            // The qualified name goes to the hidden field, which updateRV resolves with
            // TypeRegistry.getType; the localized name is only shown.
            idValue = castType.getQualifiedName();
        }
        RenderUtils.renderHidden(out, CAST_TYPE_NAME, idValue);

        // read-only field; the value is chosen from the cast type tree
        out.append("<input type=\"text\" name=\"").append(CAST_TYPE_COMBO_TEXT).append("\" class=\"dropDownField\" " + "size=\"").append(
                "50");
        if (idText != null)
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(idText));
        out.append("" + "\" readonly=\"readonly\" autocomplete=\"off\"/>");

        // editable path field
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, CONTEXT_PATH_COMBO_TEXT);
        out.write("</td><td>");
        // Unlike the other picker fields, the path input is not read-only, so the user can type
        // the path.
        out.append("<input type=\"text\" name=\"").append(CONTEXT_PATH_COMBO_TEXT).append("\" class=\"dropDownField\" " + "size=\"").append(
                "50");
        if (rvPath != null) {
            out.append("\" value=\"");
            out.append(StringEscapeUtils.escapeHtml(rvPath));
        }
        out.append("" + "\" autocomplete=\"off\"/>");

        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, "returnFirstListObject",
                RESULTS_INDEX_NAME, new Object[0]);
        out.write("</td><td>");
        // updateRV checks only whether this parameter is present, not its value.
        RenderUtils.renderCheckbox(out, RESULTS_INDEX_NAME, null, returnFirstListObj, disableReturnFirstListObj,
                (String[][]) null);

        // extra row to insert spacing between rendered fields
        out.write("</td></tr><tr><td colspan=\"2\">\u00A0</td></tr>");

        renderRendererOptions(renderContext);
        if (showAdvanced) {
            out.write("<tr><td>");
        } else {
            out.write("<tr " + STYLE_DISPLAY_NONE + "><td>");
        }
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, RETURN_TYPE_NAME);
        out.write("</td><td>");
        RenderUtils.renderSelect(out, locale, RETURN_TYPE_NAME, returnType == null ? null : returnType.name(),
                RETURN_TYPES, false, (String[][]) null);
        if (showAdvanced) {
            out.write("</td></tr><tr><td>");
        } else {
            out.write("</td></tr><tr " + STYLE_DISPLAY_NONE + "><td>");
        }
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, "unitPropName");
        out.write("<td>");
        // The unit property select is disabled unless the return type is unit or units, and a null
        // return type also disables it.
        RenderUtils.renderSelect(out, locale, UNIT_PROPERTY_NAME, unitPropName, UNIT_PROPERTY_NAMES, (returnType != ReturnType.unit
                && returnType != ReturnType.units), (String[][]) null);
        if (showAdvanced) {
            out.write("</td></tr><tr");
        } else {
            // The tag is left open; the next write closes it with ">".
            out.write("</td></tr><tr " + STYLE_DISPLAY_NONE + "");
        }

        // spacer row with an empty label and a hidden input
        out.write("" + "><td colspan=\"2\"><label>\u00A0</label>" + "<input type=\"hidden\" name=\"spacerHidden\"/>");
        if (showAdvanced) {
            out.write("</td></tr><tr><td>");
        } else {
            out.write("</td></tr><tr " + STYLE_DISPLAY_NONE + "><td>");
        }
        RenderUtils.renderLabel(out, com.raldaro.wcf.portal.Constants.I18N, locale, "timeRangeToUse", TIME_RANGE_KEY_NAME,
                new Object[0]);
        out.write("</td><td>");
        // The localized time range name is only displayed; the hidden field carries the key
        // itself.
        String textValue = BaseDataSelectionRuntimeValue.getTimeRangeName(timeRangeKey, locale);
        RenderUtils.renderHidden(out, TIME_RANGE_KEY_NAME, timeRangeKey);
        out.append("<input type=\"text\" name=\"").append(
                TIME_RANGE_KEY_NAME + "Text" + "\" " +
                        "class=\"dropDownField\" " + "size=\"").append("50");
        if (textValue != null)
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(textValue));
        out.append("" + "\" readonly=\"readonly\" autocomplete=\"off\"/>");
        out.write("</td></tr>");

        // Emits a script statement that constructs ContextRVEditor with this editor's guid and
        // path and a callback that evaluates rvEditMetaData's script params against the form.
        renderContext.getScriptOut().append("new ContextRVEditor('").append(guid).append("', '").append(path).append(
                "', function(form) { return ").append(rvEditMetaData.getScriptParams()).append("; });\n");
    }

    @Override
    protected void updateRV(ContextRuntimeValue rv, ComponentContext componentContext) {
        // A checkbox parameter is sent only when the box is checked, so presence alone means true.
        String showAdvancedParam = componentContext.getParameter(SHOW_ADVANCED_NAME);
        boolean showAdvanced = (showAdvancedParam != null); // because of the checkbox
        CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
        // Saving the flag here makes the next renderRVBody open in the same mode.
        settings.getOptions().set(ADVANCED_MODE_SETTING, showAdvanced);

        String inputKeyStr = componentContext.getParameter(INPUT_KEY_NAME);
        String inputKey = null;
        // An empty key is stored as null.
        if (inputKeyStr != null && inputKeyStr.length() > 0)
            inputKey = inputKeyStr;
        rv.setInputKey(inputKey);

        String castTypeId = componentContext.getParameter(CAST_TYPE_NAME);
        // An unknown type id is logged and cleared rather than kept, as is an empty or missing id.
        if (castTypeId != null && castTypeId.length() > 0) {
            Type castType = TypeRegistry.getType(castTypeId);
            if (castType != null) {
                rv.setCastType(castType);
            } else {
                LOG.error("not setting Cast To since unknown type: " + castTypeId);
                rv.setCastType(null);
            }
        } else {
            rv.setCastType(null);
        }

        // A whitespace-only path becomes null.
        String pathStr = StringUtils.trimToNull(componentContext.getParameter(CONTEXT_PATH_COMBO_TEXT));
        String contextPath = (pathStr == null) ? null : pathStr;
        rv.setPath(contextPath);

        // The time range key is stored as submitted, null when absent.
        String timeRangeKey = componentContext.getParameter(TIME_RANGE_KEY_NAME);
        rv.setTimeRangeKey(timeRangeKey);
        String resultsIndexStr = componentContext.getParameter(RESULTS_INDEX_NAME);
        // Checked gives 0, the first list object, and unchecked gives -1, the whole result.
        int resultsIndex = -1;
        if (resultsIndexStr != null)
            resultsIndex = 0;
        rv.setResultsIndex(resultsIndex);
        String returnTypeName = componentContext.getParameter(RETURN_TYPE_NAME);
        // A missing parameter defaults to localizedValue; a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        ReturnType returnType = (returnTypeName == null) ? ReturnType.localizedValue : ReturnType
                .valueOf(returnTypeName);
        rv.setReturnType(returnType);
        String unitProperty = componentContext.getParameter(UNIT_PROPERTY_NAME);
        // The unit property is stored as submitted, null when absent.
        rv.setUnitProperty(unitProperty);

        setCommonRVAttributes(rv, componentContext);
    }

    @Override
    public void updateDataPropertyTreeModel(DataPropertyTreeModel model, ComponentContext componentContext) {
        //if they have selected a cast type, use it
        String castTypeName = componentContext.getParameter(CAST_TYPE_NAME);
        // A resolvable cast type takes precedence, and the method returns before the context key
        // is consulted; an unknown name is only logged and falls through to the context key.
        if (castTypeName != null) {
            Type castType = TypeRegistry.getType(castTypeName);
            if (castType != null) {
                model.setData(castType, null, null, false);
                return;
            } else {
                LOG.warn("ignoring Cast To for unknown type: " + castTypeName);
            }
        }


        //use current context key as data
        String contextKey = componentContext.getParameter("contextKey");
        // Uses the metadata of the submitted contextKey for the data type, the parent type and the
        // error message; without that parameter the model is left unchanged.
        if (contextKey != null) {
            ContextKeyProvider provider = rvEditMetaData.getContextKeyProvider();
            ValueMetaData metaData = provider.getMetaData(contextKey, componentContext);
            model.setData(metaData.getDataObjectType(), metaData.getParentDataObjectType(), metaData.getErrorMessage(),
                    false);
        } else {
            LOG.error("contextKey parameter missing, unable to update DataPropertyTreeModel");
        }
    }

    /**
     * Creates and registers the container on first call only; its tree model gets this editor as
     * updater, so updateDataPropertyTreeModel feeds the tree.
     */
    private FilterableTreeContainer getPropertyTreeContainer() {
        if ((propertyTreeContainer == null)) {
            TreeModel propertiesTreeModel = new DataPropertyTreeModel(this, true);
            propertyTreeContainer = new FilterableTreeContainer(PROPERTIES_TREE_ID, path, propertiesTreeModel, true);
            addComponent(propertyTreeContainer);
        }
        return propertyTreeContainer;
    }
}
