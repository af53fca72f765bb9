/*
 * Edits function definitions of four kinds (Java, script, map, and script combined with map) by
 * rendering a read-only view and an HTML edit form, then copying the submitted values into the
 * working copy on save. Editing state is kept in fields between requests: the inputs and map-entry
 * tree models, the map input type, the output type, the output-list flag and the map default
 * value. Rendering the edit form loads these fields. Later actions change them, and
 * handleSaveAction writes them back, so the form must be rendered before those actions. One shared
 * type selector dialog serves inputs, output and map input, keyed by lastTypeEditItem. Tests
 * evaluate the current definition in a background task and show the results in a dialog.
 */
package com.raldaro.wcf.portal.editors.function;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.FunctionWithMap;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ScriptFunction;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.core.module.function.Java;
import com.raldaro.wcf.core.module.function.MapFunction;
import com.raldaro.wcf.core.module.function.Script;
import com.raldaro.wcf.core.module.function.ScriptMap;
import com.raldaro.wcf.core.module.function.StandardFunctionHelperFactory;
import com.raldaro.wcf.core.module.function.impl.AbstractFunction;
import com.raldaro.wcf.core.module.function.impl.AbstractScriptFunction;
import com.raldaro.wcf.core.module.function.impl.JavaImpl;
import com.raldaro.wcf.core.module.function.impl.MapFunctionImpl;
import com.raldaro.wcf.core.module.function.impl.ScriptImpl;
import com.raldaro.wcf.core.module.function.impl.ScriptMapImpl;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.Alignment;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.dialogs.TestResults;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.dialogs.TypedInputValues;
import com.raldaro.wcf.portal.editors.moduleitem.EntityEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractRuntimeValueEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractTypeEditorHandler;
import com.raldaro.wcf.portal.editors.runtimevalue.RuntimeValueEditMetaData;
import com.raldaro.wcf.portal.editors.runtimevalue.TypeEditorHandler;
import com.raldaro.wcf.portal.editors.test.UnitTestableEntityEditor;
import com.raldaro.wcf.portal.editors.util.BooleanCellRenderer;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.ItemTypeSelector;
import com.raldaro.wcf.portal.editors.util.NameCellRenderer;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;
import com.raldaro.wcf.portal.editors.util.TypeRenderer;
import com.raldaro.wcf.portal.editors.util.TypeSelector;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.menu.SubMenu;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;
import com.raldaro.wcf.portal.validators.FunctionValidator;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.script.ScriptType;
import com.raldaro.wcf.services.task.QueueType;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions: Java, Script, Map, ScriptMap
 */
public class FunctionEditor extends UnitTestableEntityEditor<AbstractFunction> {
  /**
   * Used only by the two enum handlers, to log when enum handling is reached for a type that is
   * not an enum.
   */
  private static final Log LOG = LogFactory.getLog(FunctionEditor.class);

  /**
   * Looked up once when the class loads. The task manager runs test evaluations. The script
   * service's list of supported script types decides whether a script-type row is shown, which
   * happens only when more than one type is supported.
   */
  private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);
  private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);

  /**
   * Used both as form field names and as i18n label keys. handleSaveAction treats a checkbox as
   * checked when its parameter is present at all, whatever its value.
   */
  private static final String CONVERTER = "converter";
  private static final String CACHE_RESULTS = "cacheResults";

  /**
   * Form field names for the Java class and method text fields and the script text area.
   * handleSaveAction reads them back by the same names.
   */
  private static final String CLASS_NAME = "className";
  private static final String METHOD_NAME = "methodName";
  private static final String SCRIPT_TEXT_NAME = "scriptText";

  private static final String TYPE_DISPLAY_NAME = "typeDisplayName";
  /**
   * The output-list checkbox name. On save, the flag is true only if this parameter is present in
   * the request.
   */
  private static final String OUTPUT_LIST = "outputList";
  /**
   * The item id of the map input type. It is compared with lastTypeEditItem and with the uniqueId
   * parameter, and is used as the id of the text input that renderTypeSelector emits.
   */
  private static final String TYPE_ITEM_MAP_INPUT_TYPE = "mapInputType";

  /**
   * Cancels native form submission inside the type selector dialog, so the dialog's own actions
   * handle the input.
   */
  private static final String[][] TYPE_DIALOG_ATTRS = {
      { "onsubmit", "return false" }
  };

  /**
   * Makes the list-column checkbox in the inputs table fire the listFieldChanged action when it is
   * toggled.
   */
  private static final String[][] LIST_ATTR = {
      { "wcf:action", "listFieldChanged" }
  };

  /**
   * The script text area lets the Tab key be typed into the text and fills the full width.
   */
  private static final String[][] SCRIPT_TEXT_ATTR = {
      { "onkeydown", "Util.allowTabsInTextArea(event)" },
      { "style", "width: 100%" }
  };

  /**
   * The item id of the output type. Like the map input id, it is the id of a type text field and
   * one of the values that processEditType and processSetType compare against.
   */
  private static final String TYPE_ITEM_OUTPUT_TYPE = "outputType";

  /**
   * Attributes for the edit image next to the map default value. They give it a hover effect and
   * the editDv class for client-side binding.
   */
  private static final String[][] MAP_DV_ATTRS = {
      { "class", "editDv" },
      { "style", "cursor: pointer; vertical-align: middle" },
      { "onmouseover", "ImageHover.mouseOver(event)" },
      { "onmouseout", "ImageHover.mouseOut(event)" }
  };

  /**
   * Refreshes the map default value display after a save, a clear, or an enum choice.
   */
  private static final String DISPLAY_MAP_DEFAULT_VALUE_PART = "displayMapDefaultValue";
  /**
   * Filled by renderInputsTable from the definition being edited. handleSaveAction reads it back
   * with getInputs, and the parameter actions address its rows by index.
   */
  private final FunctionInputsTableModel inputsModel = new FunctionInputsTableModel();
  /**
   * `path` here is the editor's own path, inherited from the superclass. It is available when
   * fields are initialised because the superclass constructor runs first.
   */
  private final TreeTable inputsTree = new NoTooltipTreeTable(path, "functionInputs", inputsModel);
  private final ItemTypeSelector typeSelectorDialog;
  /**
   * Either an input row index as text or one of the two type item ids. When a new item arrives
   * that differs from this one, the shared dialog's filter is cleared.
   */
  private String lastTypeEditItem;

  private final TreeTable mapEntriesTree;
  private final MapEntriesModel mapEntriesModel;
  private final MapEntryTypeEditorHandler typeEditorHandler;
  private final TypeEditorHandler<Object> mapDefaultValueEditorHandler;
  /**
   * Null until renderMapAttributes runs, which replaces null with WCF_OBJECT. handleSaveAction
   * logs an error instead of saving the map input type if this is still null.
   */
  private Type mapInputType;
  /**
   * Loaded from the definition when the map section renders. It is replaced by saveMapDefaultValue
   * and the enum choice, set to null by clear, and written back on save.
   */
  private Object mapDefaultValue;
  /**
   * Set from the definition each time the output row renders, with WCF_OBJECT as the fallback. The
   * type dialog changes it, and both map handlers use it as the expected value type.
   */
  private Type outputType;
  /**
   * Seeded from the definition while rendering. The handlers use it to decide whether static map
   * values and the default value are edited as lists.
   */
  private boolean outputList;

  /**
   * Both dialogs are created lazily the first time a test needs them, and are then reused for
   * later tests.
   */
  private TypedInputValues typedInputValuesDialog;
  private TestResults resultsDialog;

  public FunctionEditor(final String id, final ModuleItemEditorContainer container, final Module module) {
    super(id, container.getPath(), container, module, ModuleItemType.function);

    // Column 0 holds add/delete icons that fire the addParameter and deleteParameter actions.
    // Column 1 is the name, column 2 the type without an edit image, and column 3 the list
    // checkbox.
    inputsTree.setColumnCellRenderer(0, new IconsCellRenderer("addParameter", "deleteParameter", false));
    inputsTree.setColumnCellRenderer(1, new NameCellRenderer());
    inputsTree.setColumnCellRenderer(2, new InputTypeRenderer(inputsModel));
    inputsTree.setColumnCellRenderer(3, new BooleanCellRenderer(LIST_ATTR));
    // The first three columns do not wrap, and the list checkbox column is centred.
    List<TableColumn> columns = inputsTree.getTableState().getColumns();
    columns.get(0).setCellNowrap(Boolean.TRUE);
    columns.get(1).setCellNowrap(Boolean.TRUE);
    columns.get(2).setCellNowrap(Boolean.TRUE);
    columns.get(3).setCellAlignment(Alignment.HORIZONTAL_CENTRE);

    // The tree is shown as a flat table with sorting off. The actions address inputs by row index
    // into inputsModel, so the rows appear in model order.
    inputsTree.getTree().getTreeState().setViewMode(ViewMode.TABLE);
    inputsTree.setCreateJsObject(false);
    TreeTableState tableState = inputsTree.getTableState();
    inputsTree.setHighlightSelected(false);
    tableState.setSortable(false);
    addComponent(inputsTree);

    //dialog to set datatypes for inputs.
    typeSelectorDialog = new ItemTypeSelector(path, TYPE_DIALOG_ATTRS);
    addComponent(typeSelectorDialog);

    // Column 0 shows the key with add/delete icons, and column 1 shows the value. Each cell
    // renderer tags its edit image with wcf:isKey so that requests say which side is being edited.
    mapEntriesModel = new MapEntriesModel();
    mapEntriesTree = new NoTooltipTreeTable(path, "mapEntries", mapEntriesModel);
    mapEntriesTree.setCreateJsObject(false);
    mapEntriesTree.setColumnCellRenderer(0, new MapKeyCellRenderer());
    mapEntriesTree.setColumnCellRenderer(1, new MapValueCellRenderer(mapEntriesModel));

    mapEntriesTree.getTree().getTreeState().setViewMode(ViewMode.TABLE);
    tableState = mapEntriesTree.getTableState();
    tableState.setAllowReselection(true);
    mapEntriesTree.setHighlightSelected(false);
    tableState.setSortable(false);

    addComponent(mapEntriesTree);
    // The two value editor handlers share this metadata, so both resolve keys through the default
    // key provider against this editor's module.
    final RuntimeValueEditMetaData metaData = new RuntimeValueEditMetaData(DefaultKeyProvider.INSTANCE, module);
    //for map entries
    typeEditorHandler = new MapEntryTypeEditorHandler(path, metaData);
    addComponent(typeEditorHandler);
    //for map default
    mapDefaultValueEditorHandler = new MapDefaultValueTypeEditorHandler(path, metaData);
    addComponent(mapDefaultValueEditorHandler);
  }

  @Override
  public boolean checkCopy(final AbstractFunction function, final ComponentContext componentContext) {
    // Java and plain script functions always pass. The two map-based kinds pass only if every key
    // and value can be copied into this editor's module. Any other kind passes.
    switch (function.getFunctionType()) {
      case JAVA:
      case SCRIPT:
        return true;
      case MAP:
      case SCRIPT_MAP:
        return checkMapEntries((FunctionWithMap)function, module, componentContext);
      default:
        return true;
    }
  }

  /**
   * Checks each entry's key and then its value, and returns false at the first one that cannot be
   * copied. An empty entry list returns true. One visitor is shared across all checks.
   */
  private static boolean checkMapEntries(final FunctionWithMap functionWithMap, final Module targetModule,
      final ComponentContext componentContext) {
    EntityEditor.EntityCopyRvVisitor rvVisitor = new EntityEditor.EntityCopyRvVisitor(functionWithMap, targetModule,
        componentContext);
    List<MapEntry> mapEntryList = functionWithMap.getMapEntries();
    for (MapEntry entry : mapEntryList) {
      Object key = entry.getKey();
      if (!checkMapEntryValue(key, rvVisitor, functionWithMap, targetModule, componentContext)) {
        return false;
      }
      // The key variable is reused to hold the entry's value, so that the value goes through the
      // same check.
      key = entry.getValue();
      if (!checkMapEntryValue(key, rvVisitor, functionWithMap, targetModule, componentContext)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runtime values are walked by the shared visitor, which is reset first so that the result of an
   * earlier entry does not carry over. Icon references fail if the icon is private with respect to
   * the target module. Any other value, including null, passes.
   */
  private static boolean checkMapEntryValue(final Object entry, final EntityEditor.EntityCopyRvVisitor rvVisitor,
      final FunctionWithMap functionToCopy, final Module targetModule, final ComponentContext componentContext) {
    if (entry instanceof RuntimeValue) {
      rvVisitor.reset();
      ((RuntimeValue)entry).accept(rvVisitor);
      if (!rvVisitor.isRvCopiable()) {
        return false;
      }
    }
    else if (entry instanceof IconReference) {
      IconReference iconReference = (IconReference)entry;
      String iconId = iconReference.getIconId();
      if (!checkEntityForPrivate(ModuleItemType.icon, iconId, functionToCopy, targetModule, componentContext)) {
        return false;
      }
    }
    return true;
  }

  @ProcessAction("startTypeInlineEditor")
  public String processStartTypeInlineEditor(@NotNull final ActionContext actionContext) throws DataSourceException {
    //clear the filter so that if the user can see all the options in the select output.
    typeSelectorDialog.clearFilterModel();
    //this is for an input item or map input type
    lastTypeEditItem = actionContext.getParameter("item");
    assert lastTypeEditItem != null;
    Type type = getFunctionInputType(lastTypeEditItem);
    typeSelectorDialog.setType(type, actionContext);
    return null;
  }

  @NotNull
  @Override
  protected AbstractFunction handleAddDefinition(@NotNull final ActionContext actionContext) {
    // Maps the entityTypeId parameter to a new implementation. For example, "SCRIPT_MAP" creates a
    // ScriptMapImpl. A missing or unknown value throws IllegalStateException, so nothing is
    // created.
    final AbstractFunction function;
    final String functionType = actionContext.getParameter("entityTypeId");
    if (FunctionType.SCRIPT.name().equals(functionType)) {
      function = new ScriptImpl();
    }
    else if (FunctionType.MAP.name().equals(functionType)) {
      function = new MapFunctionImpl();
    }
    else if (FunctionType.SCRIPT_MAP.name().equals(functionType)) {
      function = new ScriptMapImpl();
    }
    else if (FunctionType.JAVA.name().equals(functionType)) {
      function = new JavaImpl();
    }
    else {
      throw new IllegalStateException("unsupported functionType: " + functionType);
    }
    //by default we cache
    function.setCacheResults(true);
    // The new function is tied to this editor's module before it is returned.
    function.setModule(module);
    return function;
  }

  @Override
  protected void cleanup() {
    // The models are emptied after the superclass cleanup, so rows from a previous definition do
    // not show in the next edit form.
    super.cleanup();
    inputsModel.clear();
    mapEntriesModel.clear();
  }

  @Override
  protected String getScriptObjectName() {
    return "FunctionEditor";
  }

  @Override
  protected DefinitionValidator<AbstractFunction> getDefinitionValidator(@NotNull final LogBuffer buffer) {
    return new FunctionValidator(buffer);
  }

  @Override
  protected void renderDisplayMode(final RenderContext renderContext) throws IOException {
    // Reads the original definition, not the working copy, so unsaved edits never appear in this
    // view.
    final Locale locale = renderContext.getLocale();
    final Writer out = renderContext.getOut();
    final AbstractFunction function = getOriginalDefinition();
    out.write("<table>");
    renderModuleName(out, locale);
    renderDefinitionName(out, locale);
    final FunctionType functionType = renderFunctionType(function, out, locale);
    ComponentUtils.renderBooleanRow(out, locale, CONVERTER, function.isConverter());
    ComponentUtils.renderBooleanRow(out, locale, CACHE_RESULTS, function.cacheResults());

    // Set only for the two script kinds. It fixes the width of the output type label cell, at 25%
    // for IE user agents and 150px for others.
    boolean setCol0Width = false;
    switch (functionType) {
      case JAVA: {
        final Java javaFunction = (Java)function;
        ComponentUtils.renderRow(out, locale, CLASS_NAME, javaFunction.getClassName());
        ComponentUtils.renderRow(out, locale, METHOD_NAME, javaFunction.getMethodName());
        renderInputsAsHTML(javaFunction.getInputs(), out, locale);
        break;
      }
      case SCRIPT: {
        final Script script = (Script)function;
        // The script type row is shown only when the script service supports more than one script
        // type.
        if (SCRIPT_SERVICE.getSupportedTypes().size() > 1) {
          ComponentUtils.renderRow(out, locale, "scriptType", script.getScriptType().name());
        }
        final Collection<TypedInput> scriptInputs = script.getInputs();
        final String scriptText = script.getScriptText();
        renderScriptAttributesAsHTML(scriptInputs, scriptText, out, locale);
        setCol0Width = true;
        break;
      }
      case MAP: {
        final MapFunction mapFunction = (MapFunction)function;
        renderMapAttributesAsHTML(mapFunction.getInputType(), mapFunction, false, renderContext);
        break;
      }
      case SCRIPT_MAP: {
        final ScriptMap scriptMap = (ScriptMap)function;
        if (SCRIPT_SERVICE.getSupportedTypes().size() > 1) {
          ComponentUtils.renderRow(out, locale, "scriptType", scriptMap.getScriptType().name());
        }
        renderScriptAttributesAsHTML(scriptMap.getInputs(), scriptMap.getScriptText(), out, locale);
        setCol0Width = true;
        // For script-map functions, the script rows come first and the map rows follow under the
        // "mapInputDataType" label, because useMapPrefix is true.
        renderMapAttributesAsHTML(scriptMap.getMapInputType(), scriptMap, true, renderContext);
        break;
      }
    }
    final String outputTypeName = function.getOutputTypeId();
    final Type type = TypeRegistry.getType(outputTypeName);
    // Shown as source type and object type joined by a colon, for example "source:object". The
    // list flag is passed as a TriState from isOutputList.
    final String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, type, function.isOutputList() ? TriState.TRUE : TriState.FALSE);
    out.write("<tr><td");
    if (setCol0Width) {
      if (renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
        out.write(" width=\"25%\"");
      }
      else {
        out.write(" width=\"150px\"");
      }
    }
    out.write('>');
    RenderUtils.renderLabel(out, Constants.I18N, locale, "outputDataType");
    out.write("</td><td>");
    out.write(StringEscapeUtils.escapeHtml(typeInfo[0] + ':' + typeInfo[1]));
    out.write("</td></tr>");

    DefinitionUtils.renderFullyQualifiedId(renderContext, function);
    DefinitionUtils.renderLastModifiedTime(renderContext, function);
    renderIsPublic(out, locale);
    renderIsDeprecated(out, locale);
    renderEntityComments(out, locale);
    renderEntityContextHelp(out, locale);
    out.write("</table>");
  }

  /**
   * Writes a row labelled with the localized text of "functionType.<NAME>" and returns the type so
   * that callers can switch on it without calling getFunctionType again.
   */
  private static FunctionType renderFunctionType(final AbstractFunction function, final Writer out, final Locale locale)
      throws IOException {
    final FunctionType functionType = function.getFunctionType();
    ComponentUtils.renderRow(out, locale, "functionType",
        Constants.I18N.getString(locale, "functionType." + functionType.name()));
    return functionType;
  }

  /**
   * Writes the parameter table and then the script text, keeping its line breaks and spacing.
   */
  private static void renderScriptAttributesAsHTML(final Collection<TypedInput> scriptInputs, final String scriptText, final Writer out,
      final Locale locale) throws IOException {
    renderInputsAsHTML(scriptInputs, out, locale);
    ComponentUtils.renderRowPreservingTextFormat(out, locale, "script", scriptText);
  }

  /**
   * Writes nothing when there are no inputs. Otherwise it writes a nested grid with one row per
   * input, giving its escaped name and its "source:object" type, which includes the input's list
   * flag.
   */
  private static void renderInputsAsHTML(final Collection<? extends TypedInput> inputs, final Writer out, final Locale locale)
      throws IOException {
    if (inputs.isEmpty()) {
      return;
    }
    out.append("<tr><td colspan=\"2\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "parameters");
    out.append("<table class=\"grid\" style=\"margin-left: 2em;\"><thead><tr><th>"); //$NON-NLS-1$
    out.append(Constants.I18N.getHtmlString(locale, "name"));
    out.append("</th><th>");
    out.append(Constants.I18N.getHtmlString(locale, "dataType"));
    out.append("</th></tr></thead><tbody>");
    for (TypedInput input : inputs) {
      out.append("<tr><td>");
      out.append(StringEscapeUtils.escapeHtml(input.getName()));
      out.append("</td>");
      final String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, input.getValueType(), input.getList());
      final String dataSourceTypeName = typeInfo[0];
      final String dataObjectTypeName = typeInfo[1];
      out.append("<td>");
      out.append(StringEscapeUtils.escapeHtml(dataSourceTypeName)).append(':').append(StringEscapeUtils.escapeHtml(dataObjectTypeName));
      out.append("</td></tr>");
    }
    out.append("</tbody></table></td></tr>");
  }

  /**
   * Shared by the map and script-map views. The label key is "mapInputDataType" when useMapPrefix
   * is true and "inputDataType" otherwise. The input type is shown with a list flag of FALSE.
   */
  private void renderMapAttributesAsHTML(@Nullable final Type inputType, @NotNull final FunctionWithMap functionWithMap,
      final boolean useMapPrefix, final RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    final String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, inputType, TriState.FALSE);
    final String inputDtName;
    if (useMapPrefix) {
      inputDtName = "mapInputDataType";
    }
    else {
      inputDtName = "inputDataType";
    }
    ComponentUtils.renderRow(out, locale, inputDtName, StringEscapeUtils.escapeHtml(typeInfo[0]) + ':' + StringEscapeUtils
        .escapeHtml(typeInfo[1]));
    final Object defaultValue = functionWithMap.getDefaultValue();
    // The default value row is left out entirely when there is no default value.
    if (defaultValue != null) {
      out.write("<tr><td>");
      RenderUtils.renderLabel(out, Constants.I18N, locale, "mapDefaultValue");
      out.write("</td><td>");
      DefinitionUtils.renderValueAsHTML(defaultValue, out, module, container.getPath(), renderContext);
      out.write("</td></tr>");
    }
    renderMapEntriesAsHTML(functionWithMap.getMapEntries(), renderContext);
  }

  /**
   * Writes nothing for an empty list. Otherwise it renders each key and value through
   * renderValueAsHTML in list order, and shows a null key as the localized "(null)" text.
   */
  private void renderMapEntriesAsHTML(final List<MapEntry> mapEntries, final RenderContext renderContext) throws IOException {
    if (mapEntries.isEmpty()) {
      return;
    }
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    out.append("<tr><td colspan=\"2\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "mapEntries");
    out.append("<table class=\"grid\" style=\"margin-left: 2em;\"><thead><tr><th>"); //$NON-NLS-1$
    out.append(Constants.I18N.getHtmlString(locale, "key"));
    out.append("</th><th>");
    out.append(Constants.I18N.getHtmlString(locale, "value"));
    out.append("</th></tr></thead><tbody>");
    final String actionPath = container.getPath();
    for (MapEntry mapEntry : mapEntries) {
      out.append("<tr style=\"vertical-align: top;\"><td>");
      Object key = mapEntry.getKey();
      // A null key is replaced by its label string before rendering, so the cell shows readable
      // text instead of being empty.
      if (key == null) {
        key = Constants.I18N.getString(locale, "(null)");
      }
      DefinitionUtils.renderValueAsHTML(key, out, module, actionPath, renderContext);
      out.append("</td><td>");
      DefinitionUtils.renderValueAsHTML(mapEntry.getValue(), out, module, actionPath, renderContext);
      out.append("</td></tr>");
    }
    out.append("</tbody></table></td></tr>");
  }

  @ProcessAction("editType")
  public String processEditType(final ActionContext actionContext) throws IOException {
    // The item is an input row index, TYPE_ITEM_OUTPUT_TYPE, or TYPE_ITEM_MAP_INPUT_TYPE. It is
    // stored as the dialog's uniqueId so that the follow-up set action knows which type to update.
    String item = actionContext.getParameter("item");
    assert item != null;
    // Clearing only on a change keeps the filter the user typed when the same field is edited
    // again.
    if (!item.equals(lastTypeEditItem)) {
      lastTypeEditItem = item;
      //changed item. so clear the state.
      typeSelectorDialog.clearFilterModel();
    }
    Type type;
    // Example: item "outputType" starts the dialog on the current outputType, and item "3" starts
    // it on the type of input row 3.
    if (TYPE_ITEM_OUTPUT_TYPE.equals(lastTypeEditItem)) {
      type = outputType;
    }
    else if (TYPE_ITEM_MAP_INPUT_TYPE.equals(lastTypeEditItem)) {
      type = mapInputType;
    }
    else {
      //this is an input item
      type = getFunctionInputType(lastTypeEditItem);
    }
    typeSelectorDialog.setUniqueId(lastTypeEditItem);
    typeSelectorDialog.setType(type, actionContext);
    return typeSelectorDialog.getPath();
  }

  /**
   * Parses the item as a row index into inputsModel. An input with no value type is reported as
   * WCF_OBJECT. A non-numeric item such as "mapInputType" returns null instead of throwing.
   */
  private Type getFunctionInputType(@NotNull final String item) {
    try {
      final Integer row = Integer.valueOf(item);
      final TypedInput input = inputsModel.getNode(row.intValue()).getInput();
      assert input != null;
      Type type = input.getValueType();
      if (type == null) {
        type = TypeRegistry.WCF_OBJECT;
      }
      return type;
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @ProcessAction("setType")
  public String processSetType(final ActionContext actionContext) throws DataSourceException {
    // A non-null path means the dialog rejected the choice and must be shown again, so no field is
    // changed.
    final String resultPath = typeSelectorDialog.validateType(actionContext);
    if (resultPath != null) {
      return resultPath;
    }
    final String item = actionContext.getParameter("uniqueId");
    final Type type = typeSelectorDialog.getType();
    // Any uniqueId other than the output item is treated as the map input type.
    if (FunctionEditor.TYPE_ITEM_OUTPUT_TYPE.equals(item)) {
      //this is the output item
      outputType = type;
    }
    else {
      assert FunctionEditor.TYPE_ITEM_MAP_INPUT_TYPE.equals(item);
      mapInputType = type;
    }
    final String displayName;
    // A null type produces an empty display name. Otherwise it produces "source:object", with the
    // list flag FALSE, which is sent back as the TYPE_DISPLAY_NAME part.
    if (type == null) {
      displayName = "";
    }
    else {
      final String[] info = TypeUtils.getDisplayTypeInfo(actionContext.getLocale(), type, TriState.FALSE);
      displayName = info[0] + ':' + info[1];
    }
    actionContext.setPart(FunctionEditor.TYPE_DISPLAY_NAME, displayName);
    return path;
  }

  @ProcessAction("setParamType")
  public String processSetParamType(final ActionContext actionContext) throws DataSourceException {
    // Works the same way as processSetType, but for an input row: the uniqueId is the row index,
    // and the row's dataType is updated in inputsModel.
    final String resultPath = typeSelectorDialog.validateType(actionContext);
    if (resultPath != null) {
      return resultPath;
    }
    final String item = actionContext.getParameter("uniqueId");
    final Type type = typeSelectorDialog.getType();
    try {
      final Integer row = Integer.valueOf(item);
      inputsModel.updateField("dataType", row, type, actionContext.getLocale());
      //return the inputs table.
      actionContext.setPart("rows");
      return inputsTree.getPath();
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @RenderPart(FunctionEditor.TYPE_DISPLAY_NAME)
  public void renderGetTypeDisplayName(@NotNull final FragmentContext fragmentContext, @NotNull final String displayName)
      throws IOException {
    // Sent as plain text so that the client can place the string directly into the type field.
    fragmentContext.setContentType("text/plain; charset=UTF-8");
    fragmentContext.getOut().write(displayName);
  }

  @ProcessAction("saveMapDefaultValue")
  public String processSaveMapDefaultValue(final ActionContext actionContext) throws IOException {
    final TypeEditor typeEditor = mapDefaultValueEditorHandler.getTypeEditor();
    final LogBuffer tmpLog = new LogBuffer();
    //now validate. If there are validation errors, it better not set.
    typeEditor.validate(actionContext, tmpLog);
    if (tmpLog.hasErrors()) {
      List<String> errors = actionContext.getErrors();
      errors.addAll(tmpLog.getErrors());
      actionContext.setPart("errors");
      return path;
    }
    final Object value = typeEditor.getValue(actionContext);
    // A null result leaves the previous default in place. Only the clear action sets it to null.
    if (value != null) {
      mapDefaultValue = value;
    }
    actionContext.setPart(FunctionEditor.DISPLAY_MAP_DEFAULT_VALUE_PART);
    return path;
  }

  @RenderPart(FunctionEditor.DISPLAY_MAP_DEFAULT_VALUE_PART)
  public void renderMapDefaultValue(final FragmentContext fragmentContext) throws IOException {
    final Writer out = fragmentContext.getOut();
    // A missing default is shown as an emphasized localized "(none)". Otherwise the value is
    // rendered in its short HTML form.
    if (mapDefaultValue == null) {
      out.append("<em>");
      out.write(Constants.I18N.getHtmlString(fragmentContext.getLocale(), "(none)"));
      out.append("</em>");
    }
    else {
      DefinitionUtils.renderValueAsShortHTML(mapDefaultValue, out, module, container.getPath(), fragmentContext);
    }
  }

  @ProcessAction("saveMapValue")
  public String processSaveMapValue(final ActionContext actionContext) throws IOException {
    // nodeId identifies the edited entry in mapEntriesModel and is also parsed as its integer
    // index for setMapEntry.
    final String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    final TypeEditor typeEditor = typeEditorHandler.getTypeEditor();
    final LogBuffer tmpLog = new LogBuffer();
    //now validate. If there are validation errors, it better not set.
    typeEditor.validate(actionContext, tmpLog);
    if (tmpLog.hasErrors()) {
      List<String> errors = actionContext.getErrors();
      errors.addAll(tmpLog.getErrors());
      actionContext.setPart("errors");
      return path;
    }
    final Object value = typeEditor.getValue(actionContext);
    if (value != null) {
      // The entry is replaced with a new MapEntry rather than changed in place. The isKey
      // parameter decides whether the new value goes to the key or the value side.
      final MapEntry mapEntry = (MapEntry)mapEntriesModel.getNode(nodeId);
      final MapEntry newMapEntry;
      if (isEditingMapKey(actionContext)) {
        newMapEntry = new MapEntry(value, mapEntry.getValue());
      }
      else {
        newMapEntry = new MapEntry(mapEntry.getKey(), value);
      }
      mapEntriesModel.setMapEntry(Integer.valueOf(nodeId), newMapEntry);
    }
    // Whether or not a value was set, the map entries rows are returned so the table redraws.
    actionContext.setPart("rows");
    return mapEntriesTree.getPath();
  }

  /**
   * The client sends wcf:isKey from the cell renderers as the isKey parameter. Boolean.valueOf
   * returns true only for "true" in any letter case, so anything else means the value side.
   */
  private static boolean isEditingMapKey(final ComponentContext componentContext) {
    String isKey = componentContext.getParameter("isKey");
    assert isKey != null;
    return Boolean.valueOf(isKey);
  }

  @Override
  protected void renderEditMode(final RenderContext renderContext) throws IOException {
    // Rendering from the working copy also reloads inputsModel, mapEntriesModel, outputType,
    // outputList, mapInputType and mapDefaultValue, so any unsaved editor-side state is reset
    // whenever this form renders.
    final AbstractFunction function = getWorkingCopy();
    final Writer out = renderContext.getOut();
    out.write("<form id=\"functionForm\" class=\"editorTab\" action=\"\"" +
        " accept-charset=\"UTF-8\" onsubmit=\"return false\"><div style=\"padding: 6px;\">");

    final Locale locale = renderContext.getLocale();
    final String displayName = function.getDisplayName();
    final String comments = function.getComments();
    final String contextHelp = function.getContextHelp();
    final boolean isPublic = function.isPublic();
    final boolean deprecated = function.isDeprecated();

    // The hidden _action field names the save action, and the client submits this form to it.
    RenderUtils.renderHidden(out, "_action", "save");
    out.write("<table>");
    renderModuleName(out, locale);
    RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "50", displayName, false, true, (
        String[][])null);
    renderId(out, locale);
    final FunctionType functionType = renderFunctionType(function, out, locale);
    out.write("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, CONVERTER, CONVERTER, new Object[]{});
    out.write("</td><td>");
    RenderUtils.renderCheckbox(out, CONVERTER, CONVERTER, null, function.isConverter(), false, (String[][])null);
    out.write("</td></tr><tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, CACHE_RESULTS, CACHE_RESULTS, new Object[]{});
    out.write("</td><td>");
    RenderUtils.renderCheckbox(out, CACHE_RESULTS, CACHE_RESULTS, null, function.cacheResults(), false, (String[][])null);
    out.write("</td></tr>");

    // A hidden field carries the function type. Trees and text areas are rendered outside table
    // markup, so each case closes the current table before them and opens a new one afterwards.
    RenderUtils.renderHidden(out, "functionType", functionType.name());
    switch (functionType) {
      case JAVA: {
        final Java javaFunction = (Java)function;
        RenderUtils.renderTextField(out, Constants.I18N, locale, CLASS_NAME, CLASS_NAME, "50", javaFunction.getClassName(), false, true, (
            String[][])null);
        RenderUtils.renderTextField(out, Constants.I18N, locale, METHOD_NAME, METHOD_NAME, "50", javaFunction.getMethodName(), false, true, (
            String[][])null);
        out.write("</table>");
        // The inputs tree and output type rows are rendered only for the kinds that have
        // parameters. Map-only functions get their output type from renderMapAttributes.
        renderInputsTable(javaFunction, renderContext);
        out.write("<table>");
        renderOutputTypeAndList(function, renderContext);
        break;
      }
      case SCRIPT: {
        final Script script = (Script)function;
        renderScriptType(renderContext, script);
        out.write("</td></tr></table>");
        renderInputsTable(script, renderContext);
        out.write("<table>");
        renderOutputTypeAndList(script, renderContext);
        out.write("</table>");
        renderScriptText(script.getScriptText(), script.getScriptType(), renderContext);
        out.write("<table>");
        break;
      }
      case MAP: {
        final MapFunction mapFunction = (MapFunction)function;
        renderMapAttributes(mapFunction, mapFunction.getInputType(), mapFunction.getMapEntries(), false, renderContext);
        out.write("<table>");
        break;
      }
      case SCRIPT_MAP: {
        final ScriptMap scriptMap = (ScriptMap)function;
        renderScriptType(renderContext, scriptMap);
        out.write("</table>");
        renderInputsTable(scriptMap, renderContext);
        renderScriptText(scriptMap.getScriptText(), scriptMap.getScriptType(), renderContext);
        out.write("<table>");
        // The map section closes its own table before the entries tree, so a fresh table is opened
        // for the trailing fields.
        renderMapAttributes(scriptMap, scriptMap.getMapInputType(), scriptMap.getMapEntries(), true, renderContext);
        out.write("<table>");
        break;
      }
    }

    // Fields common to every kind follow: public, deprecated, a four-row comments area and a
    // ten-row context help area.
    renderPublicForEdit(isPublic, out, locale);
    out.write("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "deprecated", "deprecated", new Object[]{});
    out.append("</td><td>");
    RenderUtils.renderCheckbox(out, "deprecated", null, deprecated, false, (String[][])null);
    out.append("</td></tr></table><div style=\"padding-left: 4px;\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "comments", "comments", new Object[]{});
    out.write("</div><div style=\"padding: 4px;\">");
    RenderUtils.renderTextArea(out, "comments", "4", comments);
    out.write("</div><div style=\"padding-left: 4px;\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "contextHelp", "contextHelp", new Object[]{});
    out.write("</div><div style=\"padding: 4px;\">");
    RenderUtils.renderTextArea(out, "contextHelp", "10", contextHelp);
    out.write("</div></div></form>");
  }

  /**
   * Renders nothing unless more than one script type is supported. The link calls
   * FunctionEditor.editScriptType on the client with this editor's path. The options come from the
   * editScriptType part, and the choice is posted to setScriptType.
   */
  private void renderScriptType(@NotNull final RenderContext renderContext, @NotNull final ScriptFunction function) throws IOException {
    if (FunctionEditor.SCRIPT_SERVICE.getSupportedTypes().size() > 1) {
      final Writer out = renderContext.getOut();
      final Locale locale = renderContext.getLocale();
      final ScriptType scriptType = function.getScriptType();
      out.append("<tr><td>");
      RenderUtils.renderLabel(out, Constants.I18N, locale, "scriptType");
      out.append("</td><td><a href=\"#\" style=\"margin-left: 1em\" onclick=\"return FunctionEditor.editScriptType(this, '")
          .append(path).append("', event)\">").append(StringEscapeUtils.escapeHtml(scriptType.name()))
          .append("</a></td></tr>");
    }
  }

  @ProcessAction("setScriptType")
  public String processSetPrimaryInput(@NotNull final ActionContext actionContext) {
    // Changes the working copy directly. A value that is not the name of a ScriptType constant
    // makes valueOf throw.
    final ScriptFunction function = (ScriptFunction)getWorkingCopy();
    function.setScriptType(ScriptType.valueOf(actionContext.getParameter("value")));
    return null;
  }

  @RenderPart("editScriptType")
  public void handleEditPrimaryInput(@NotNull final FragmentContext fragmentContext) throws IOException {
    final Writer out = fragmentContext.getOut();
    // One list item per supported script type. The wcf:option attribute carries the raw enum name,
    // and the visible text is escaped.
    for (ScriptType scriptType : SCRIPT_SERVICE.getSupportedTypes()) {
      out.append("<li wcf:option=\"").append(scriptType.name()).append("\">");
      out.append(StringEscapeUtils.escapeHtml(scriptType.name())).append("</li>");
    }
  }

  @Override
  protected void preStoreModule() throws IOException {
    // Only script-based functions are considered. If the working copy's script type differs from
    // the original's, the original's script file is deleted before the module is stored.
    final AbstractFunction original = getOriginalDefinition();
    if (original instanceof AbstractScriptFunction) {
      final ScriptType currentScriptType = ((AbstractScriptFunction)getWorkingCopy()).getScriptType();
      final ScriptType originalScriptType = ((AbstractScriptFunction)original).getScriptType();
      if (originalScriptType != currentScriptType) {
        ((AbstractScriptFunction)original).deleteScriptFile();
      }
    }
  }

  private void renderScriptText(@Nullable String scriptText, @NotNull ScriptType scriptType, @NotNull final RenderContext renderContext)
      throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    // Blank text is replaced by the localized default script. For groovy, a package line derived
    // from the module's fully qualified id is placed first, followed by a newline.
    if (StringUtils.isBlank(scriptText)) {
      scriptText = Constants.I18N.getString(locale, "defaultScriptText");
      if (scriptType == ScriptType.groovy) {
        StringBuilder sb = new StringBuilder(64);
        String packageName = IdUtils.getGroovyPackageFromModule(module.getFullyQualifiedId());
        sb.append(packageName).append("\n");
        sb.append(scriptText);
        scriptText = sb.toString();
      }
    }
    out.write("<div style=\"padding-left: 4px;\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, SCRIPT_TEXT_NAME, SCRIPT_TEXT_NAME, new Object[]{});
    // The label is followed by the script help, and then a 20-row text area named scriptText,
    // which handleSaveAction reads back.
    EditorUtils.renderScriptHelp(renderContext);
    out.write("</div><div style=\"padding: 4px;\">");
    RenderUtils.renderTextArea(out, SCRIPT_TEXT_NAME, null, "20", scriptText, false, SCRIPT_TEXT_ATTR);
    out.write("</div>");
  }

  private void renderInputsTable(final Function functionWithInputs, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    out.write("<div style=\"padding-left: 4px;\">");
    RenderUtils.renderLabel(out, Constants.I18N, renderContext.getLocale(), "parameters");
    out.write("</div><div style=\"padding: 4px;\">");
    // The model is reloaded from the given definition on every render, so the tree shows that
    // definition's current inputs before any edits are posted.
    inputsModel.setInputs(functionWithInputs.getInputs());
    inputsTree.render(renderContext);
    out.write("</div>");
  }

  private void renderMapAttributes(final FunctionWithMap function, final Type inputType, final List<MapEntry> mapEntries,
      final boolean useMapPrefix, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    // A missing map input type is shown and saved as WCF_OBJECT. This render is where mapInputType
    // gets its non-null value.
    mapInputType = inputType == null ? TypeRegistry.WCF_OBJECT : inputType;
    final String inputDtName;
    if (useMapPrefix) {
      inputDtName = "mapInputDataType";
    }
    else {
      inputDtName = "inputDataType";
    }
    renderTypeSelector(mapInputType, inputDtName, TYPE_ITEM_MAP_INPUT_TYPE, renderContext);
    renderOutputTypeAndList(function, renderContext);
    out.write("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "mapDefaultValue");
    out.write("</td><td>");
    // mapDefaultValue is seeded here from the definition. The edit image uses the component guid
    // as its id and the MAP_DV_ATTRS hover attributes.
    mapDefaultValue = function.getDefaultValue();
    out.write("<span>");
    RenderUtils.renderImage(out, renderContext.getContextPath(), Constants.I18N, locale,
        renderContext.getTheme().getRequestUrl() + "/images/actions/editItem" + renderContext.getUserAgent().getImageExt(), "edit", guid,
        "16", "16", MAP_DV_ATTRS);
    out.write("<span>");
    if (mapDefaultValue != null) {
      DefinitionUtils.renderValueAsShortHTML(mapDefaultValue, out, module, container.getPath(), renderContext);
    }
    else {
      out.write("<em>");
      out.write(Constants.I18N.getHtmlString(locale, "(none)"));
      out.write("</em>");
    }
    out.write("</span></span></td></tr></table><div style=\"padding-left: 4px;\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "mapEntries");
    out.write("</div><div style=\"padding: 4px;\">");
    // The entries model is loaded from the definition's list just before the tree renders,
    // replacing any earlier rows.
    mapEntriesModel.setMapEntries(mapEntries);
    mapEntriesTree.render(renderContext);
    out.write("</div>");
  }

  private void renderOutputTypeAndList(final Function function, final RenderContext renderContext) throws IOException {
    final String outputTypeName = function.getOutputTypeId();
    // A missing or unknown output type id falls back to WCF_OBJECT, so later handlers that expect
    // a type get a non-null one.
    outputType = getType(outputTypeName);
    if (outputType == null) {
      outputType = TypeRegistry.WCF_OBJECT;
    }
    renderTypeSelector(outputType, "outputDataType", TYPE_ITEM_OUTPUT_TYPE, renderContext);
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    //now the list checkbox
    out.write("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, OUTPUT_LIST, OUTPUT_LIST, new Object[]{});
    out.write("</td><td>");
    // outputList is seeded here from the definition. On save, it is taken from the checkbox
    // instead.
    outputList = function.isOutputList();
    RenderUtils.renderCheckbox(out, OUTPUT_LIST, null, outputList, false, (String[][])null);
    out.write("</td></tr>");
  }

  /**
   * Emits a text field and a hidden field, both named by inputId, showing the type's display name.
   * It also sets the shared dialog to this type and registers a client-side editor bound to the
   * dialog's table and filter form.
   */
  private void renderTypeSelector(@NotNull final Type type, @NotNull final String typeLabel, @NotNull final String inputId,
      @NotNull final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    out.write("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, typeLabel);
    out.write("</td><td><div style=\"white-space: nowrap\">");
    final String displayName = TypeUtils.getTypeDisplayName(type, locale);
    out.append("<input type=\"text\" id=\"").append(inputId).append("\" autocomplete=\"off\"")
        .append("class=\"popupField\" value=\"").append(StringEscapeUtils.escapeHtml(displayName))
        .append("\" style=\"width:250px\"/>");

    RenderUtils.renderHidden(out, inputId, inputId);

    TypeSelector selector = (TypeSelector)typeSelectorDialog.getComponent("");
    assert selector != null;
    // Because the dialog is shared, rendering several selectors leaves it set to the type rendered
    // last.
    typeSelectorDialog.setType(type, renderContext);
    LargeDataTable table = selector.getTable();
    FilterForm form = table.getFilterForm();
    assert form != null;
    final Writer scriptOut = renderContext.getScriptOut();
    scriptOut.append("FunctionEditor.createEditType(\"").append(inputId).append("\", \"").append(path).append("\", \"")
        .append(table.getPath()).append("\", \"").append(form.getPath()).append("\");");
    out.write("</div></td></tr>");
  }


  /**
   * Returns null for a null id instead of passing null to the registry.
   */
  private static Type getType(final String fqTypeName) {
    if (fqTypeName != null) {
      return TypeRegistry.getType(fqTypeName);
    }
    return null;
  }

  @ProcessAction("updateParameterField")
  public String processParameterField(@NotNull final ActionContext actionContext) throws DataSourceException {
    // rowIndex is parsed with Integer.valueOf, so a non-numeric value throws
    // NumberFormatException.
    final String field = actionContext.getParameter("field");
    final String rowIndex = actionContext.getParameter("rowIndex");
    final String value = actionContext.getParameter("value");
    // For dataType, the type comes from the dialog's current selection rather than from the
    // request value. Every other field takes the raw value string.
    if ("dataType".equals(field)) {
      TypeSelector tSelector = (TypeSelector)typeSelectorDialog.getComponent("");
      assert tSelector != null;
      Type type = tSelector.getSelectedType();
      inputsModel.updateField(field, Integer.valueOf(rowIndex), type, actionContext.getLocale());
    }
    else {
      inputsModel.updateField(field, Integer.valueOf(rowIndex), value, actionContext.getLocale());
    }
    return null;
  }

  @Override
  protected void handleSaveAction(final ActionContext actionContext) {
    final AbstractFunction function = getWorkingCopy();
    // A checkbox counts as checked when its parameter exists, so an unchecked box, which the
    // browser does not send, gives false.
    final boolean converter = (actionContext.getParameter(CONVERTER) != null);
    function.setConverter(converter);
    final boolean cacheResults = (actionContext.getParameter(CACHE_RESULTS) != null);
    function.setCacheResults(cacheResults);
    updateCommonFields(actionContext, function);
    final String scriptText;
    final Map<String, TypedInput> inputs;
    switch (function.getFunctionType()) {
      case JAVA: {
        // trimToNull turns blank class or method names into null before they are stored.
        final String className = StringUtils.trimToNull(actionContext.getParameter(CLASS_NAME));
        final String methodName = StringUtils.trimToNull(actionContext.getParameter(METHOD_NAME));
        inputs = inputsModel.getInputs(log, actionContext.getLocale());
        final Java javaFunction = (Java)function;
        javaFunction.setClassName(className);
        javaFunction.setMethodName(methodName);
        javaFunction.setInputs(inputs);
        break;
      }
      case SCRIPT: {
        scriptText = actionContext.getParameter(SCRIPT_TEXT_NAME);
        assert scriptText != null;
        inputs = inputsModel.getInputs(log, actionContext.getLocale());
        final Script script = (Script)function;
        script.setInputs(inputs);
        script.setScriptText(scriptText);
        break;
      }
      case MAP: {
        final MapFunction mapFunction = (MapFunction)function;
        // Without a map input type, an error is logged and the previously stored input type id is
        // kept.
        if (mapInputType == null) {
          log.error(Constants.I18N.getString(actionContext.getLocale(), "mapInputTypeNotSet"));
        }
        else {
          // Type ids are stored as namespace and name joined by a colon.
          mapFunction.setInputType(mapInputType.getNamespace() + ':' + mapInputType.getName());
        }
        mapFunction.setMapEntries(mapEntriesModel.getMapEntries());
        mapFunction.setDefaultValue(mapDefaultValue);
        break;
      }
      case SCRIPT_MAP: {
        inputs = inputsModel.getInputs(log, actionContext.getLocale());
        scriptText = actionContext.getParameter(SCRIPT_TEXT_NAME);
        assert scriptText != null;
        final ScriptMap scriptMap = (ScriptMap)function;
        scriptMap.setInputs(inputs);
        scriptMap.setScriptText(scriptText);
        if (mapInputType == null) {
          log.error(Constants.I18N.getString(actionContext.getLocale(), "mapInputTypeNotSet"));
        }
        else {
          scriptMap.setMapInputType(mapInputType.getNamespace() + ':' + mapInputType.getName());
        }
        scriptMap.setMapEntries(mapEntriesModel.getMapEntries());
        scriptMap.setDefaultValue(mapDefaultValue);
        break;
      }
    }

    // A missing output type logs an error and keeps the old id. The output-list flag is still
    // updated from the request.
    if (outputType == null) {
      log.error(Constants.I18N.getString(actionContext.getLocale(), "outputTypeNotSet"));
    }
    else {
      function.setOutputTypeId(outputType.getNamespace() + ':' + outputType.getName());
    }
    outputList = (actionContext.getParameter(OUTPUT_LIST) != null);
    function.setOutputList(outputList);
    // The superclass finishes the save, after every type-specific field has been copied into the
    // working copy.
    super.handleSaveAction(actionContext);
  }

  @Override
  protected boolean allowsTest(final RenderContext renderContext) {
    // Testing is offered to every user agent except those at the ie6 CSS level.
    return renderContext.getUserAgent().getCssLevel() != UserAgent.CssLevel.ie6;
  }

  @Override
  protected String canWriteResources(final Locale locale) {
    // A non-null message from the superclass is returned first. Otherwise the current definition's
    // canStore result for the locale is returned.
    final String msg = super.canWriteResources(locale);
    if (msg != null) {
      return msg;
    }
    return getCurrentDefinition().canStore(locale);
  }

  @Override
  protected String getTestDialogPath(final ActionContext actionContext) throws IOException {
    // A function without inputs starts evaluating at once and opens the results dialog. Otherwise
    // the input dialog is created on first use, filled with the inputs, and submitted later to
    // testResults.
    final Collection<? extends TypedInput> inputs = getCurrentDefinition().getInputs();
    if (inputs.isEmpty()) {
      setupResultsDialog(actionContext);
      return resultsDialog.getPath();
    }
    if (typedInputValuesDialog == null) {
      typedInputValuesDialog = new TypedInputValues(path);
      addComponent(typedInputValuesDialog);
    }
    typedInputValuesDialog.setInputs(actionContext, inputs, module);
    return typedInputValuesDialog.getPath();
  }

  /**
   * evaluation tracker implementation for function evaluation.
   */
  private static class EvaluationTrackerImpl extends TestResults.EvaluationTracker {
    private AbstractFunction function;
    private TypedInputValues inputDialog;

    /**
     * constructor
     *
     * @param componentContext current request context.
     * @param inputDialog      input values dialog component
     * @param function         current function definition.
     */
    public EvaluationTrackerImpl(@NotNull final ComponentContext componentContext, @Nullable final TypedInputValues inputDialog,
        @NotNull final AbstractFunction function) {
      super(componentContext);
      this.inputDialog = inputDialog;
      this.function = function;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(@NotNull final ComponentContext componentContext) {
      final List<Object> inputValues;
      if (!function.getInputs().isEmpty()) {
        inputValues = inputDialog.getEvaluatedValuesAsList(componentContext);
      }
      else {
        inputValues = Collections.emptyList();
      }
      final LogBuffer tmpLog = new LogBuffer();
      Exception ex = null;
      try {
        final List<Object> objects = FunctionManager.evaluateInputs(inputValues, componentContext, CustomTimeRange.ALL_TIME_AUTO);
        final List resultList;
        // Only the evaluate call is timed. Input evaluation happens before start is taken.
        final long start = System.currentTimeMillis();
        final Object result = FunctionManager.evaluate(function, objects, tmpLog, componentContext, CustomTimeRange.ALL_TIME_AUTO,
            StandardFunctionHelperFactory.INSTANCE);
        final long finish = System.currentTimeMillis();
        // Errors in the log take priority over any result. For a result, a List is used as it is,
        // a single value such as 42 becomes a one-element list, and null leaves results null.
        if (tmpLog.hasErrors()) {
          errorMessage = appendErrors(null, tmpLog.getErrors());
        }
        else {
          if (result instanceof List) {
            resultList = (List)result;
          }
          else if (result != null) {
            resultList = Collections.singletonList(result);
          }
          else {
            resultList = null;
          }
          results = resultList;
          executionTime = finish - start;
        }
      }
      catch (RuntimeValueException e) {
        ex = e;
      }
      catch (FunctionInvocationException e) {
        ex = e;
      }
      // For the two caught exception types, errorMessage holds the exception's message, or
      // toString if there is none, followed by any logged errors.
      if (ex != null) {
        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        if (tmpLog.hasErrors()) {
          msg = appendErrors(msg, tmpLog.getErrors());
        }
        errorMessage = msg;
      }
    }
  }

  private void setupResultsDialog(@NotNull final ComponentContext componentContext) {
    // The results dialog is created once. Each test gets a new tracker built from the current
    // definition, including unsaved edits.
    if (resultsDialog == null) {
      resultsDialog = new TestResults(path, Constants.I18N, "functionResults", "functionNoResults", "functionError");
      addComponent(resultsDialog);
    }
    EvaluationTrackerImpl evaluationTracker = new EvaluationTrackerImpl(componentContext, typedInputValuesDialog, getCurrentDefinition());
    // Runs the evaluation on the session queue of the caller's sub-session and passes the tracker
    // to the dialog so that it can show the outcome.
    FunctionEditor.TASK_MANAGER_SERVICE.start(evaluationTracker, componentContext.getSubSessionId(), QueueType.session, 50L);
    resultsDialog.setResults(evaluationTracker);
  }

  @ProcessAction("testResults")
  public String processTestResults(final ActionContext actionContext) throws IOException {
    // Reached after getTestDialogPath has created the input dialog. If any input has no value,
    // only a warning is sent and nothing is evaluated.
    if (!typedInputValuesDialog.getUnspecifiedInputs().isEmpty()) {
      actionContext.sendWarning(Constants.I18N, "missingFunctionInputsError");
      return null;
    }
    setupResultsDialog(actionContext);
    return resultsDialog.getPath();
  }

  /**
   * Renders a map key cell. It copies the base image attributes once, in the static block, and
   * adds wcf:isKey="true" so that edit requests mark the key side.
   */
  public static class MapKeyCellRenderer extends ValueCellRenderer {
    private static final String[][] IMG_ATTRS = new String[ATTRS.length + 1][];

    static {
      System.arraycopy(ATTRS, 0, IMG_ATTRS, 0, ATTRS.length);
      IMG_ATTRS[ATTRS.length] = new String[]{"wcf:isKey", "true"};
    }

    public MapKeyCellRenderer() {
      super(IMG_ATTRS);
    }

    @Override
    public void render(@NotNull final Table table, final Object object, @NotNull final Appendable out,
        @NotNull final RenderContext renderContext, final int row, final int column,
        @NotNull final RenderConfig renderConfig) throws IOException {
      // The value renders only when renderChangeIcons returns false.
      if (!IconsCellRenderer.renderChangeIcons((TreeTable)table, row, "addMapEntry", "deleteMapEntry", false, out, renderContext)) {
        super.render(table, object, out, renderContext, row, column, renderConfig);
      }
    }

    @Override
    protected boolean showEditImage(final Object node) {
      // Keys show the edit image for every node.
      return true;
    }

    @Override
    protected void outputNullValue(@NotNull final Appendable out, @NotNull final Table table, @NotNull final RenderContext renderContext,
        final int row, final int column, @NotNull final RenderConfig renderConfig) throws IOException {
      // A null key is shown as the localized "(null)" text.
      out.append("<span>").append(
          StringEscapeUtils.escapeHtml(Constants.I18N.getString(renderContext.getLocale(), "(null)")))
          .append("</span>");
    }
  }

  /**
   * Renders the value side with wcf:isKey="false". The edit image is hidden for the model's add
   * node, so the add row offers no value editing.
   */
  private static class MapValueCellRenderer extends ValueCellRenderer {
    private static final String[][] IMG_ATTRS = new String[ATTRS.length + 1][];

    static {
      System.arraycopy(ATTRS, 0, IMG_ATTRS, 0, ATTRS.length);
      IMG_ATTRS[ATTRS.length] = new String[]{"wcf:isKey", "false"};
    }

    private final TreeModel model;

    public MapValueCellRenderer(final TreeModel model) {
      super(IMG_ATTRS);
      this.model = model;
    }

    @Override
    protected boolean showEditImage(final Object node) {
      return !this.model.isAddNode(node);
    }
  }

  /**
   * Shows the input type with no edit image, because input types are changed through the type
   * selector dialog.
   */
  private static class InputTypeRenderer extends TypeRenderer {
    private InputTypeRenderer(final TreeModel model) {
      super(model, (String[][])null);
    }

    @Override
    protected boolean showEditImage(final Object node) {
      return false;
    }
  }

  /**
   * Generic map value editor handling.
   */
  private abstract class MapValueTypeEditorHandler<T> extends AbstractTypeEditorHandler<T> {
    private static final String ENUM_EDIT_MODE_PREFIX = "enum."; //$NON-NLS-1$
    private static final String EDIT_MODE_CLEAR = "wcf.clear"; //$NON-NLS-1$
    private final boolean supportsClear;

    /**
     * Without an id, supportsClear is false, so no clear item is offered. The entry handler uses
     * this form.
     */
    protected MapValueTypeEditorHandler(final String parentPath, final RuntimeValueEditMetaData metaData) {
      super(parentPath, metaData);
      this.supportsClear = false;
    }

    protected MapValueTypeEditorHandler(final String id, final String parentPath, final RuntimeValueEditMetaData metaData) {
      super(id, parentPath, metaData);
      this.supportsClear = true;
    }

    /**
     * Example: a null value with a static option gives "setTo <type>", followed by a setToBinding
     * submenu. A matching static value gives edit, then changeToBinding. A runtime value gives
     * edit, then a changeTo submenu holding the static option and a binding submenu.
     */
    protected PopupMenu getMapEditMenu(final Type expectedType, final Object editedValue, final ComponentContext componentContext) {
      final Locale locale = componentContext.getLocale();
      PopupMenu mainMenu = new PopupMenu();
      //value type is an enum
      if (expectedType.isEnum() && addEnumOptions(editedValue, expectedType, mainMenu, locale)) {
        return mainMenu;
      }
      SubMenu changeTo = null;
      // Edit, and clear if supported, are offered only when the current value is a runtime value
      // or an instance of the expected type.
      if (editedValue != null && (editedValue instanceof RuntimeValue || expectedType.getInstanceClass().isAssignableFrom(
          editedValue.getClass()))) {
        mainMenu.addMenuItem(new ActionItem(Constants.I18N, "editCurrentSetting", "edit"));
        if (supportsClear) {
          mainMenu.addMenuItem(new ActionItem(Constants.I18N, "clear", EDIT_MODE_CLEAR));
        }
        changeTo = new SubMenu(Constants.I18N, "changeTo");
      }
      Menu menuToAddTo = mainMenu;
      // A static option is offered only for a null value, a runtime value, or a value that does
      // not match the expected type.
      if (editedValue == null || editedValue instanceof RuntimeValue || changeTo == null) {
        final ActionItem staticOption = TypeEditorUtils.getStaticEditOption(expectedType, editedValue, locale);
        if (staticOption != null) {
          final String text;
          if (changeTo != null) {
            mainMenu.addMenuItem(changeTo);
            menuToAddTo = changeTo;
            changeTo = null;
            text = expectedType.getName(locale);
          }
          else {
            text = Constants.I18N.getString(locale, "setTo", expectedType.getName(locale));
          }
          menuToAddTo.addMenuItem(new ActionItem(text, "static"));
        }
      }
      if (changeTo == null) {
        if (menuToAddTo != mainMenu) {
          SubMenu subMenu = new SubMenu(Constants.I18N, "binding");
          menuToAddTo.addMenuItem(subMenu);
          menuToAddTo = subMenu;
        }
        else if (!mainMenu.isEmpty()) {
          SubMenu subMenu = new SubMenu(Constants.I18N, "setToBinding");
          mainMenu.addMenuItem(subMenu);
          menuToAddTo = subMenu;
        }
      }
      else {
        SubMenu subMenu = new SubMenu(Constants.I18N, "changeToBinding");
        mainMenu.addMenuItem(subMenu);
        menuToAddTo = subMenu;
      }
      // Runtime value options go into whichever menu or submenu was chosen above, depending on
      // whether the module is a user module.
      AbstractRuntimeValueEditor.addRVEditOptions(editedValue, metaData.isUserModule(), menuToAddTo);
      return mainMenu;
    }

    /**
     * Returns false when there are fewer than two instances. With a current value, it adds clear
     * if supported and nests the options under changeTo. The current value is skipped, and each
     * option's mode is "enum." plus the instance's enum value.
     */
    private boolean addEnumOptions(final Object editedValue, final Type enumType, Menu menu, final Locale locale) {
      final Collection<? extends DataObject> enums = enumType.getInstances();
      if (enums.size() < 2) {
        //can't set for one value
        return false;
      }
      if (editedValue != null) {
        if (supportsClear) {
          menu.addMenuItem(new ActionItem(Constants.I18N, "clear", EDIT_MODE_CLEAR));
        }
        final SubMenu subMenu = new SubMenu(Constants.I18N, "changeTo");
        menu.addMenuItem(subMenu);
        menu = subMenu;
      }
      for (DataObject enumItem : enums) {
        if (enumItem.equals(editedValue)) {
          //not showing the current value.
          continue;
        }
        final String value = DataSourceTypeUtils.getEnumValue(enumItem);
        final String text = DataSourceTypeUtils.getEnumName(enumItem, locale);
        final String description = DataSourceTypeUtils.getEnumDescription(enumItem, locale);
        menu.addMenuItem(new ActionItem(text, ENUM_EDIT_MODE_PREFIX + value, description));
      }
      return true;
    }

    @Override
    protected String handleEdit(@NotNull final ActionContext actionContext, @NotNull final T node, @NotNull final String editMode) {
      // Modes are checked in order. An enum mode that handleEnums rejects with null falls through
      // to the later checks and reaches runtime value editing.
      if (EDIT_MODE_CLEAR.equals(editMode)) {
        return handleClearValue(node, actionContext);
      }
      if (editMode.startsWith(ENUM_EDIT_MODE_PREFIX)) {
        final String enumValue = editMode.substring(ENUM_EDIT_MODE_PREFIX.length());
        final String renderPath = handleEnums(node, enumValue, actionContext);
        if (renderPath != null) {
          return renderPath;
        }
      }
      if ("edit".equals(editMode)) {
        return handleEditCurrent(node, actionContext);
      }
      if ("static".equals(editMode)) {
        return editStaticValue(actionContext, node, null);
      }
      return handleRuntimeValueEdit(actionContext, node, editMode, null);
    }

    /**
     * By default clearing does nothing and returns null. The default-value handler overrides this.
     */
    protected String handleClearValue(final T node, final ActionContext actionContext) {
      return null;
    }


    @Nullable
    protected abstract String handleEnums(T node, String enumValue, ActionContext actionContext);

    protected abstract String handleEditCurrent(T node, ActionContext actionContext);

    /**
     * A runtime value opens the runtime value editor. A static value whose class does not match
     * the expected type is discarded, so the static editor starts empty.
     */
    protected String editValue(Object value, final Type expectedType, final T node, final ActionContext actionContext) {
      if (value instanceof RuntimeValue) {
        return handleRuntimeValueEdit(actionContext, node, null, (RuntimeValue)value);
      }
      if (value != null && !expectedType.getInstanceClass().isAssignableFrom(value.getClass())) {
        value = null;
      }
      return editStaticValue(actionContext, node, value);
    }
  }

  /**
   * Map default value editor handling.
   */
  public class MapDefaultValueTypeEditorHandler extends MapValueTypeEditorHandler<Object> {
    protected MapDefaultValueTypeEditorHandler(final String parentPath, final RuntimeValueEditMetaData metaData) {
      // The id "mapDvHandler" selects the constructor that turns on the clear option.
      super("mapDvHandler", parentPath, metaData);
    }

    @ProcessAction("getEditOptions")
    public String processGetEditOptions(final ActionContext actionContext) throws IOException {
      return this.handleEditOptions(actionContext, "foo");
    }

    @ProcessAction("editValue")
    public String processEditValue(final ActionContext actionContext) throws IOException {
      return this.handleEdit(actionContext, "foo");
    }

    @Override
    protected Object getValue(final Object node, final ComponentContext componentContext) {
      return mapDefaultValue;
    }

    @Override
    protected PopupMenu getEditMenu(final Object node, final ComponentContext componentContext) {
      return getMapEditMenu(outputType, mapDefaultValue, componentContext);
    }

    @Override
    protected String handleClearValue(final Object node, final ActionContext actionContext) {
      // Clearing sets the default to null and returns the display part so the shown value updates.
      mapDefaultValue = null;
      actionContext.setPart(DISPLAY_MAP_DEFAULT_VALUE_PART);
      return path;
    }

    @Override
    protected String handleEnums(final Object node, final String enumValue, final ActionContext actionContext) {
      // outputType is set when the map section renders, before this handler's menu can be used.
      assert outputType != null;
      if (outputType.isEnum()) {
        // The chosen enum instance becomes the default, and the display part is refreshed. A
        // non-enum type only logs an error and returns null.
        mapDefaultValue = outputType.getInstance(enumValue);
        actionContext.setPart(DISPLAY_MAP_DEFAULT_VALUE_PART);
        return path;
      }
      else {
        LOG.error("not an enum type yet enum handling invoked. TypeId=" + outputType.getQualifiedName());
      }
      return null;
    }

    @Override
    protected String handleEditCurrent(final Object node, final ActionContext actionContext) {
      return editValue(mapDefaultValue, outputType, node, actionContext);
    }

    @Override
    protected TypeEditor getStaticEditor(@Nullable final Object value, final ComponentContext componentContext) {
      // The static editor follows the output type, and treats the default as a list when
      // outputList is set.
      return TypeEditorUtils.getStaticEditor(value, outputType.getName(), outputList ? TriState.TRUE : TriState.FALSE, path);
    }

    @Override
    protected String getEditDialogTitleSuffix(final Object node, final ComponentContext componentContext) {
      return Constants.I18N.getString(componentContext.getLocale(), "mapDefaultValue");
    }

    @Override
    @NotNull
    protected Type getNodeType(final Object node, final ComponentContext componentContext) {
      return outputType;
    }
  }

  /**
   * Map entry value editor handling.
   */
  public class MapEntryTypeEditorHandler extends MapValueTypeEditorHandler<MapEntry> {
    public MapEntryTypeEditorHandler(final String parentPath, final RuntimeValueEditMetaData metaData) {
      super(parentPath, metaData);
    }

    @ProcessAction("getEditOptions")
    public String processGetEditOptions(final ActionContext actionContext) throws IOException {
      final String nodeId = actionContext.getParameter("nodeId");
      assert nodeId != null;
      // Both actions resolve the node from the entries model on each request, so they see the
      // current rows.
      final MapEntry node = (MapEntry)mapEntriesModel.getNode(nodeId);
      assert node != null;
      return this.handleEditOptions(actionContext, node);
    }

    @ProcessAction("editValue")
    public String processEditValue(final ActionContext actionContext) throws IOException {
      final String nodeId = actionContext.getParameter("nodeId");
      assert nodeId != null;
      final MapEntry node = (MapEntry)mapEntriesModel.getNode(nodeId);
      assert node != null;
      return this.handleEdit(actionContext, node);
    }

    @Override
    protected PopupMenu getEditMenu(final MapEntry node, final ComponentContext componentContext) {
      final Type expectedType;
      final Object editedValue;
      if (isEditingMapKey(componentContext)) {
        expectedType = mapInputType;
        editedValue = node.getKey();
      }
      else {
        expectedType = outputType;
        editedValue = node.getValue();
      }
      return getMapEditMenu(expectedType, editedValue, componentContext);
    }

    @Override
    protected String handleEnums(final MapEntry node, final String enumValue, final ActionContext actionContext) {
      final boolean editingMapKey = isEditingMapKey(actionContext);
      final Type expectedType;
      if (editingMapKey) {
        expectedType = mapInputType;
      }
      else {
        expectedType = outputType;
      }
      // The new enum instance replaces one side of the entry. The entry is rebuilt and put back at
      // its index, and the rows part is returned.
      if (expectedType.isEnum()) {
        final DataObject value = expectedType.getInstance(enumValue);
        final MapEntry newMapEntry;
        if (editingMapKey) {
          newMapEntry = new MapEntry(value, node.getValue());
        }
        else {
          newMapEntry = new MapEntry(node.getKey(), value);
        }
        final int nodeIndex = mapEntriesModel.getNodeIndex(node);
        mapEntriesModel.setMapEntry(nodeIndex, newMapEntry);
        actionContext.setPart("rows");
        return mapEntriesTree.getPath();
      }
      else {
        LOG.error("not an enum type yet enum handling invoked. TypeId=" + expectedType.getQualifiedName());
      }
      return null;
    }

    @Override
    protected String handleEditCurrent(final MapEntry node, final ActionContext actionContext) {
      final Object value;
      final Type expectedType;
      if (isEditingMapKey(actionContext)) {
        value = node.getKey();
        expectedType = mapInputType;
      }
      else {
        value = node.getValue();
        expectedType = outputType;
      }
      return editValue(value, expectedType, node, actionContext);
    }

    @Override
    protected Object getValue(final MapEntry node, final ComponentContext componentContext) {
      if (isEditingMapKey(componentContext)) {
        return node.getKey();
      }
      return node.getValue();
    }

    @Override
    protected String getEditDialogTitleSuffix(final MapEntry node, final ComponentContext componentContext) {
      final Locale locale = componentContext.getLocale();
      // The title suffix is the localized "mapEntryWithArg" text, filled in with the localized
      // word for key or value.
      return Constants.I18N.getString(locale, "mapEntryWithArg",
          isEditingMapKey(componentContext) ? Constants.I18N.getString(locale, "key") : Constants.I18N.getString(locale, "value"));
    }

    @Override
    @NotNull
    protected Type getNodeType(final MapEntry node, final ComponentContext componentContext) {
      if (isEditingMapKey(componentContext)) {
        return mapInputType;
      }
      return outputType;
    }

    @Override
    protected TypeEditor getStaticEditor(@Nullable final Object value, final ComponentContext componentContext) {
      // Only the value side can be a list, and only when outputList is set. For example, with
      // outputList true, editing a key gives FALSE and editing a value gives TRUE.
      final TriState editedList = outputList && !isEditingMapKey(componentContext) ? TriState.TRUE : TriState.FALSE;
      final Type editedType;
      if (isEditingMapKey(componentContext)) {
        editedType = mapInputType;
      }
      else {
        editedType = outputType;
      }
      return TypeEditorUtils.getStaticEditor(value, editedType.getName(), editedList, path);
    }
  }
}
