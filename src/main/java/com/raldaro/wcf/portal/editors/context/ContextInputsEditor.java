/*
 * Edits the context inputs of a module as rows of a tree table, with one row per input showing its
 * name, display name, usage, list flag, type and default value. The editor works in two modes,
 * chosen by whether a container key provider has been set. Without one, inputs are edited freely.
 * With one, each non-implicit input must pick its key from the container's error-free keys, and
 * its type and list flag are copied from that key. Implicit inputs are added and removed only
 * through the dedicated add and delete methods, and they keep their values as given. The editor
 * also serves as a context key provider, combining the default provider's keys with the keys of
 * its own inputs. A nested handler, reachable as the "helper" component, builds the popup menu for
 * a default value and applies the chosen edit.
 */
package com.raldaro.wcf.portal.editors.context;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringComparator;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.inputseditor.AbstractTypedInputsEditor;
import com.raldaro.wcf.portal.editors.models.TypedInputNode;
import com.raldaro.wcf.portal.editors.models.TypedInputsModel;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractRuntimeValueEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractTypeEditorHandler;
import com.raldaro.wcf.portal.editors.runtimevalue.RuntimeValueEditMetaData;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.NameCellRenderer;
import com.raldaro.wcf.portal.editors.util.TypeRenderer;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.menu.SubMenu;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextInputsEditor extends AbstractTypedInputsEditor<ContextInput> implements ContextKeyProvider {
  /**
   * Package-visible name of the key field; it matches the literal passed by KEY_ATTR's client-side
   * change handler.
   */
  static final String AVAILABLE_KEY = "availableKey";

  private static final Log LOG = LogFactory.getLog(ContextInputsEditor.class);

  private static final String ID = "contextInputs";
  private static final String INPUT_NODE_ID = "inputNodeId";

  /**
   * Extra HTML attributes for the key select, so that a change is reported to the client-side
   * ContextInputsEditor script as an 'availableKey' change.
   */
  private static final String[][] KEY_ATTR = { {"onchange", "ContextInputsEditor.inputFieldChanged('availableKey', this, this.value)"}};
  private static final String[][] USAGE_ATTR = { { "onchange", "ContextInputsEditor.inputFieldChanged('usage', this)" }};

  /**
   * Source of the base context keys and time range keys, to which this editor adds the keys of its
   * own inputs.
   */
  private static final ContextKeyProvider PARENT_PROVIDER = DefaultKeyProvider.INSTANCE;

  private final ContextInputTypeEditorHandler typeEditorHandler;

  /**
   * When non-null, the editor is in container mode: non-implicit rows choose their key from
   * availableInputs, and the list flag is shown as read-only text.
   */
  private ContextKeyProvider containerKeyProvider;

  // Set only when containerKeyProvider is set
  private Map<String, ValueMetaData> availableInputs;

  /**
   * @param parentPath
   * @param module
   *          module for which this editor is being used
   */
  public ContextInputsEditor(String parentPath, Module module) {
    // typeEditorHandler is handed the same table and path, so its edit actions update rows of this
    // editor's table.
    super(parentPath);
    RuntimeValueEditMetaData metaData = new RuntimeValueEditMetaData(this, module, true);
    // The handler is created once per editor and returned for the "helper" component id.
    typeEditorHandler = new ContextInputTypeEditorHandler(inputsList, path, metaData);
  }

  @Override
  protected void customizeTableConfig() {
    super.customizeTableConfig();

    // Column order is fixed from here on: 0 add/delete icons, 1 name, 2 display name, 3 usage, 4
    // list, 5 type, 6 default value. Other code addresses columns by these indexes, for example
    // setContainerKeyProvider hides column 2.
    inputsList.setColumnCellRenderer(0, new IconsCellRenderer("addInput", "deleteInput", true));
    inputsList.setColumnCellRenderer(1, new NameRenderer());
    inputsList.setColumnCellRenderer(2, new DisplayNameRenderer());
    inputsList.setColumnCellRenderer(3, new UsageRenderer());
    inputsList.setColumnCellRenderer(4, new ListRenderer());
    inputsList.setColumnCellRenderer(5, new InputTypeRenderer(model));
    inputsList.setColumnCellRenderer(6, new DefaultValueRenderer());

    TreeForTreeTableState treeSupport = inputsList.getTree().getTreeState();
    treeSupport.setViewMode(ViewMode.TABLE);

    List<TableColumn> tableColumns = inputsList.getTableState().getColumns();
    // Usage (3) and list (4) are the only columns that are left wrappable.
    tableColumns.get(0).setCellNowrap(Boolean.TRUE);
    tableColumns.get(1).setCellNowrap(Boolean.TRUE);
    tableColumns.get(2).setCellNowrap(Boolean.TRUE);
    tableColumns.get(5).setCellNowrap(Boolean.TRUE);
    tableColumns.get(6).setCellNowrap(Boolean.TRUE);
  }

  public Map<String, ContextInput> getContextInputs() {
    return super.getTypedInputs();
  }
  
  public void setContextInputs(Map<String, ContextInput> contextInputs, ComponentContext componentContext) {
    // In container mode the available keys are refreshed before the inputs are filtered, because
    // updateInputs reads availableInputs.
    if (containerKeyProvider != null) {
      // Wrapped as unmodifiable so that renderers can read the map but not change it. NameRenderer
      // copies its key set before removing entries.
      availableInputs = Collections.unmodifiableMap(getAvailableInputs(componentContext));
      contextInputs = updateInputs(contextInputs, componentContext);
    }
    super.setTypedInputs(componentContext, contextInputs);
  }

  private Map<String, ValueMetaData> getAvailableInputs(ComponentContext componentContext) {
    assert containerKeyProvider != null : "getAvailableInputs() should only be called when containerKeyProvider is set";
    // Keys are requested with canUseCurrentParameter set to false, so the list does not depend on
    // the node currently being edited.
    Set<String> keys = containerKeyProvider.getContextKeys(componentContext, false);
    Map<String, ValueMetaData> availInputs = new CaseInsensitiveMap();
    for (String key : keys) {
      ValueMetaData metaData = containerKeyProvider.getMetaData(key, componentContext);
      // Keys whose metadata reports an error are left out, so they can never be offered or matched
      // by updateInputs.
      if (metaData.getErrorMessage() == null) {
        availInputs.put(key, metaData);
      }
    }
    return availInputs;
  }

  /**
   * Returns updated copies of the specified inputs.
   * Non-implicit inputs take the type and list setting of the matching available input and
   * are dropped if there is none. If the type of the default value is not compatible with
   * the new type the value is cleared.
   *
   * @param inputs the inputs to update
   * @return the updated input map
   */
  private Map<String, ContextInput> updateInputs(Map<String, ContextInput> inputs, ComponentContext componentContext) {
    // Lookups into the result ignore case, like availableInputs, so "Region" and "region" end up
    // under the same key. The later put wins.
    Map<String, ContextInput> updatedInputs = new CaseInsensitiveMap(true);
    ContextKeyMetaDataProvider provider = ((ContextInputsModel)model).getProvider();
    for (ContextInput originalInput : inputs.values()) {
      String key = originalInput.getName();
      // Implicit inputs are kept unchanged
      if(originalInput.isImplicit()) {
        updatedInputs.put(key, originalInput);
        continue;
      }
      // The case-insensitive lookup means an input named "Region" still matches an available key
      // "region". A non-implicit input with no match is simply not copied, which removes it.
      ValueMetaData availableInputMd = availableInputs.get(key);
      if (availableInputMd != null) {
        Type type = availableInputMd.getDataObjectType();
        // The new input keeps the original's name and usage, but takes its type and list flag from
        // the container's metadata and is marked non-implicit.
        ContextInputImpl updatedInput = new ContextInputImpl(key, type, availableInputMd.getList(), originalInput.getUsage(), false);
        updatedInputs.put(key, updatedInput);
        Object defaultValue = originalInput.getDefaultValue();
        boolean keepDefaultValue;
        // An explicit null default is valid for any type, so it is always kept.
        if (defaultValue instanceof NullRuntimeValue) {
          keepDefaultValue = true;
        } else {
          ValueMetaData md = DataSupport.getMetaData(defaultValue, provider, componentContext);
          // For example, a default whose type is assignable to the container key's type is carried
          // over. Otherwise the updated input is left without a default.
          keepDefaultValue = TypeSupport.isAssignableFrom(type, md.getDataObjectType());
        }
        if (keepDefaultValue) {
          updatedInput.setDefaultValue(defaultValue);
        }
      }
    }
    return updatedInputs;
  }

  public void setContainerKeyProvider(ContextKeyProvider containerKeyProvider) {
    // Must be called before setContextInputs for the container filtering to apply, since
    // setContextInputs checks this field.
    this.containerKeyProvider = containerKeyProvider;
    ((ContextInputsModel)model).setContainerKeyProvider(containerKeyProvider);
    List<TableColumn> columns = inputsList.getTableState().getColumns();
    // In container mode the display name column (index 2) is hidden.
    TableColumn displayNameColumn = columns.get(2);
    displayNameColumn.setVisible(false);
  }

  /**
   * Adds or updates the implicit context input in the model.
   *
   * Be aware that this method will only do the right thing if you pass in a ContextInput that
   * IsImplicit() - if not, it might delete a valid context input if there's already one with
   * the same name in the model.
   *
   * @param contextInput the implicit context input to add to the model.
   * @param oldKey optional key of an old context input that will be deleted from
   *               the editor model. The old context input should be updated to have the new key.
   */
  public void addImplicitContextInput(@NotNull ContextInput contextInput,
                                      @Nullable String oldKey,
                                      ComponentContext componentContext) {
    assert contextInput.isImplicit() : "context input must be implicit";

    if (oldKey != null) {
      // The old implicit input is removed first, and its default value is carried over to the new
      // input, so renaming a key keeps the user's default.
      ContextInput deletedInput = deleteImplicitContextInput(oldKey, componentContext);
      if (deletedInput != null) {
        contextInput.setDefaultValue(deletedInput.getDefaultValue());
      }
    }

    TypedInputNode<ContextInput> nodeByKey = model.getNodeByKey(contextInput.getName());
    // Any existing node with the new name is replaced, whether it is implicit or not. A warning is
    // logged only when the type or usage differs.
    if (nodeByKey != null) {
      String newDataType = contextInput.getTypeName();
      TypedInput.Usage newUsage = contextInput.getUsage();

      ContextInput oldInput = nodeByKey.getInput();
      String oldType = oldInput.getTypeName();
      TypedInput.Usage oldUsage = oldInput.getUsage();
      if(!newDataType.equals(oldType) || (newUsage != oldUsage)) {
        LOG.warn("creating new implicit context input, key: \"" + contextInput.getName()
                  + "\", type: \"" + newDataType + "\", usage: \"" + newUsage
                  + "\" and deleting old input with same key, type: \"" + oldType
                  + "\", usage: \"" + oldUsage + "\"");
      }

      model.deleteNode(nodeByKey.getUniqueId(), componentContext);
    }
    // The table state is refreshed after the model changes so that the rendered rows match the
    // model. A refresh failure is only logged, and the model change stays in place.
    model.addTypedInput(componentContext, contextInput);
    try {
      inputsList.getTableState().refreshModel(componentContext);
    } catch (TableModelException e) {
      LOG.error("unexpected exception on model refresh", e);
    }
  }

  /**
   * Deletes the implicit context input specified by key from the model.
   *
   * @param key key of implicit context input to be deleted from the model
   * @return the deleted context input or null if no implicit context input
   *         was deleted.
   */
  public ContextInput deleteImplicitContextInput(String key, ComponentContext componentContext) {
    TypedInputNode<ContextInput> nodeByKey = model.getNodeByKey(key);
    // Returns null without changing anything when the key is unknown, when the node has no input
    // or a non-implicit one, or when the model refuses the delete.
    if(nodeByKey == null) {
      LOG.debug("unable to remove context input with key: \"" + key + "\" since no such node found");
      return null;
    }
    ContextInput input = nodeByKey.getInput();
    if (input == null || !input.isImplicit()) {
      LOG.debug("did not delete context input with key: \"" + key + "\" since it is not implicit");
      return null;
    }
    // The table is refreshed only after a successful delete, and the removed input is returned so
    // that callers can reuse its default value.
    boolean rc = model.deleteNode(nodeByKey.getUniqueId(), componentContext);
    if (rc) {
      try {
        inputsList.getTableState().refreshModel(componentContext);
      } catch (TableModelException e) {
        LOG.error("unexpected exception on model refresh", e);
      }
      return input;
    }
    LOG.debug("did not delete context input with key: \"" + key + "\" since found input could not be deleted from model");
    return null;
  }

  @Override
  protected ContextInputsModel getModel() {
    // Supplies the model as a ContextInputsModel. The casts of model to ContextInputsModel
    // elsewhere in this class assume this type.
    return new ContextInputsModel(ID);
  }

  @Override
  public Component getComponent(@NotNull String componentId) {
    // Exposes the default-value edit handler under the "helper" id, so that its ProcessAction
    // methods can be reached by component id.
    if ("helper".equals(componentId)) {
      return typeEditorHandler;
    }
    return super.getComponent(componentId);
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    // Emits a client-side constructor call, for example new
    // ContextInputsEditor('path',true,{...}), where true means no container key provider is set.
    // The table itself is rendered after the script.
    Writer scriptOut = renderContext.getScriptOut();
    scriptOut.write("new ContextInputsEditor('");
    scriptOut.write(inputsList.getPath());
    scriptOut.write("',");
    scriptOut.write(String.valueOf(containerKeyProvider == null));
    scriptOut.write(",{");
    inputsList.renderScriptOptions(renderContext);
    scriptOut.write("})\n");
    inputsList.render(renderContext);
  }

  @Override
  @NotNull
  public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
    // Starts from the default provider's keys and adds the keys of this editor's inputs.
    Set<String> keys = PARENT_PROVIDER.getContextKeys(componentContext, canUseCurrentParameter);
    String keyToExclude = null;
    // When the request names the input node being edited, that input's own key is excluded, so the
    // input cannot refer to itself.
    String contextInputNodeId = componentContext.getParameter(INPUT_NODE_ID);
    if (contextInputNodeId != null) {
      ContextInput contextInput = getContextInput(contextInputNodeId);
      if (contextInput != null) {
        keyToExclude = contextInput.getName();
      }
    }
    ((ContextInputsModel)model).addKeysToSet(keys, keyToExclude, null);
    return keys;
  }

  private ContextInput getContextInput(String nodeId) {
    // Returns null for an unknown node id; all nodes are expected to be ContextInputNode
    // instances.
    Object node = model.getNode(nodeId);
    if (node == null) {
      return null;
    }
    assert node instanceof ContextInputNode : "invalid assumption that all nodes are ContextInputNode instances";
    ContextInputNode ciNode = (ContextInputNode)node;
    return ciNode.getInput();
  }

  @Override
  @NotNull
  public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
    Set<String> keys = PARENT_PROVIDER.getTimeRangeKeys(componentContext);
    ((ContextInputsModel)model).addKeysToSet(keys, null, TypeRegistry.WCF_TIME_RANGE);
    return keys;
  }

  @Override
  @NotNull
  public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
    // Metadata is resolved through the model's provider, which is also used by updateInputs.
    return ((ContextInputsModel)model).getProvider().getMetaData(contextKey, componentContext);
  }

  @Override
  @Nullable
  public ContextKeyMetaDataProvider getParent() {
    return ((ContextInputsModel)model).getProvider().getParent();
  }

  @ProcessAction("saveDefaultValue")
  public String processSaveDefaultValue(ActionContext actionContext) {
    // The target row is identified by the "nodeId" request parameter.
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    ContextInputNode node = (ContextInputNode)model.getNode(nodeId);
    if (node == null) {
      LOG.error("unable to find node in model, id=" + nodeId);
      return null;
    }

    TypeEditor typeEditor = typeEditorHandler.getTypeEditor();
    LogBuffer log = new LogBuffer();
    // Validation errors are copied into the action context, and only the "errors" part of this
    // editor is re-rendered. The default value is left unchanged.
    typeEditor.validate(actionContext, log);
    if (log.hasErrors()) {
      List<String> errors = actionContext.getErrors();
      errors.addAll(log.getErrors());
      actionContext.setPart("errors");
      return path;
    }
    // On success the default value is set directly on the input, and only the table's "rows" part
    // is re-rendered.
    Object value = typeEditor.getValue(actionContext);
    // Guard against an unexpected null value from the editor
    if (value == null) {
      LOG.warn("Got an unexpected null value from the editor");
      return null;
    }
    ContextInput contextInput = node.getInput();
    contextInput.setDefaultValue(value);

    actionContext.setPart("rows");
    return inputsList.getPath();
  }

  private class ListRenderer extends InputsCellRenderer {
    @Override
    public void render(@NotNull Table table,
                       @Nullable Object object,
                       @NotNull Appendable out,
                       @NotNull RenderContext renderContext,
                       int row,
                       int column,
                       @NotNull RenderConfig renderConfig) throws IOException {

      RowInfo rowInfo = getRowInfo(row, table, renderContext);
      // The add row has no list cell.
      if (rowInfo.isAddRow()) {
        return;
      }

      TriState list;
      // A missing list value is shown as FALSE.
      if (object == null) {
        list = TriState.FALSE;
      } else {
        list = (TriState)object;
      }

      // Implicit rows and container-mode rows show the list flag as localized read-only text,
      // since it is not edited there. Only free-mode rows get a tri-state select.
      if(rowInfo.isImplicitRow()) {
        out.append(Constants.I18N.getString(renderContext.getLocale(), "enum." + list.toString()));
      } else if (containerKeyProvider == null) {
        EditorUtils.renderTriStateSelect(out, renderContext.getLocale(), "inputList", list, false, LIST_ATTR);
      } else {
        out.append(Constants.I18N.getString(renderContext.getLocale(), "enum." + list.toString()));
      }
    }

  }

  private static class UsageRenderer extends InputsCellRenderer {

    /**
     * Usages offered for implicit rows. Every other row is offered all Usage values.
     */
    private static final TypedInput.Usage[] IMPLICIT_USAGES = {
            (TypedInput.Usage.optional), (TypedInput.Usage.internal), (TypedInput.Usage.ephemeral)
    };

    @Override
    public void render(@NotNull Table table,
                       @Nullable Object object,
                       @NotNull Appendable out,
                       @NotNull RenderContext renderContext,
                       int row,
                       int column,
                       @NotNull RenderConfig renderConfig) throws IOException {
      RowInfo rowInfo = getRowInfo(row, table, renderContext);
      if (rowInfo.isAddRow()) {
        return;
      }

      TypedInput.Usage usage;
      if (object == null) {
        // A missing usage is shown as required.
        usage = TypedInput.Usage.required;
      } else {
        usage = (TypedInput.Usage)object;
      }

      TypedInput.Usage[] options;
      if(rowInfo.isImplicitRow()) {
        options = IMPLICIT_USAGES;
      } else {
        options = TypedInput.Usage.values();
      }
      RenderUtils.renderSelect(out, Constants.I18N, renderContext.getLocale(), "inputUsage", "enum.", usage, options, false, USAGE_ATTR);
    }
  }

  private static class DefaultValueRenderer extends ValueCellRenderer {

    public DefaultValueRenderer() {
    }

    @Override
    protected boolean showEditImage(Object node) {
      // The pencil icon is shown only for inputs whose usage is not required, so required inputs
      // cannot be given a default here.
      assert node instanceof ContextInputNode : "invalid assumption that all nodes are ContextInputNode instances";
      ContextInputNode ciNode = (ContextInputNode)node;
      ContextInput input = ciNode.getInput();
      return input != null && input.getUsage() != TypedInput.Usage.required;
    }

    @Override
    protected void outputNullValue(@NotNull Appendable out,
                                   @NotNull Table table,
                                   @NotNull RenderContext renderContext,
                                   int row,
                                   int column,
                                   @NotNull RenderConfig renderConfig) throws IOException {
    }
  }

  private static class InputTypeRenderer extends TypeRenderer {
    private InputTypeRenderer(TypedInputsModel<ContextInput> model) {
      super(model);
    }

    @Override
    protected boolean showEditImage(Object node) {
      // The type column never shows an edit icon.
      return false;
    }
  }

  private static class DisplayNameRenderer extends InputsCellRenderer {
    @Override
    public void render(@NotNull Table table,
                       @Nullable Object object,
                       @NotNull Appendable out,
                       @NotNull RenderContext renderContext,
                       int row,
                       int column,
                       @NotNull RenderConfig renderConfig) throws IOException {

      RowInfo rowInfo = getRowInfo(row, table, renderContext);
      if (rowInfo.isAddRow()) {
        return;
      }

      // Implicit rows and the add row have no display name cell.
      if (rowInfo.isImplicitRow()) {
        return;
      }

      // An empty or null display name is replaced by the localized "notSet" text before the cell
      // is drawn by the default renderer.
      if (StringUtils.isEmpty((String)object)) {
        object = Constants.I18N.getString(renderContext.getLocale(), "notSet");
      }
      super.render(table, object, out, renderContext, row, column, renderConfig);
    }
  }

  private class NameRenderer extends NameCellRenderer {
    @Override
    public void render(@NotNull Table table,
                       @Nullable Object object,
                       @NotNull Appendable out,
                       @NotNull RenderContext renderContext,
                       int row,
                       int column,
                       @NotNull RenderConfig renderConfig) throws IOException {

      // Without a container key provider the name is drawn by the default name renderer.
      if (containerKeyProvider == null) {
        super.render(table, object, out, renderContext, row, column, renderConfig);
        return;
      }

      TreeForTreeTable tree = ((TreeTable) table).getTree();
      TreeForTreeTableState treeState = tree.getTreeState();
      Object node = treeState.getNodeFromRow(row, renderContext);
      assert (node instanceof ContextInputNode);
      ContextInputNode ciNode = (ContextInputNode)node;

      TreeTableModel treeTableModel = tree.getModel();
      // In container mode the add row gets no name cell.
      if (treeTableModel.isAddNode(node)) {
        return;
      }

      ContextInput input = ciNode.getInput();
      assert input != null;
      if (input.isImplicit()) {
        // For an implicit input, render simple text
        out.append(input.getName());
        return;
      }
      String inputKey = input.getName();
      // If the current name is not among the available keys, matchFound is false, and the select
      // offers only unused keys with no entry matching the current name.
      boolean matchFound = availableInputs.containsKey(inputKey);
      // Get a copy of the available inputs so that we can remove the ones already used
      List<String> items = new ArrayList<String>(availableInputs.keySet());
      // For example, with available keys a, b and c, and inputs a (current) and b, the options are
      // a and c.
      removeExistingInputs(matchFound ? inputKey : null, items);
      Locale locale = renderContext.getLocale();
      InputKeyOptions model = new InputKeyOptions(items, locale);
      // The selected value is the input's current name. Changes are reported through KEY_ATTR.
      RenderUtils.renderSelect(out, locale, "inputKey", input.getName(), model, false, KEY_ATTR);
    }

    /** Remove from options those items for inputs already in the input list of this editor. */
    private void removeExistingInputs(String currentKey, List<String> availableKeys) {
      Map<String, ContextInput> inputs = model.getTypedInputs();
      Iterator<String> iterator = availableKeys.iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // Keep the key of the current input in the options so that the editor can show it
        if ((currentKey != null) && currentKey.equalsIgnoreCase(key)) {
          continue;
        }
        // A key used by another input is removed from the options, so two inputs cannot select the
        // same key.
        if (inputs.containsKey(key)) {
          iterator.remove();
        }
      }
    }
  }

  private abstract static class InputsCellRenderer extends DefaultCellRenderer {
      /**
       * Sorts a row into one of three kinds: implicit input (INDETERMINATE), add row (FALSE), or
       * ordinary input (TRUE). isAddRow and isImplicitRow test these values.
       */
      RowInfo getRowInfo(int row, @NotNull Table table, @NotNull ComponentContext componentContext) {
          TreeForTreeTable tree = ((TreeTable) table).getTree();
          TreeForTreeTableState treeState = tree.getTreeState();

          // The implicit check runs first. A row that is not implicit comes back carrying its
          // node, which is then tested against the add node.
          RowInfo rowInfo = getImplicitRowInfo(treeState, row, componentContext);
          if (rowInfo.isImplicitRow()) {
              return rowInfo;
          }

          ContextInputNode inputNode = rowInfo.getNode();
          assert inputNode != null;
          if (treeState.getModel().isAddNode(inputNode)) {
              return new RowInfo(TriState.FALSE);
          }
          return new RowInfo(TriState.TRUE);
      }
  }

  @NotNull
  private static RowInfo getImplicitRowInfo(TreeForTreeTableState state, int row, @NotNull ComponentContext componentContext) {
    Object node = state.getNodeFromRow(row, componentContext);
    assert(node instanceof ContextInputNode);
    ContextInputNode ciNode = (ContextInputNode)node;
    ContextInput input = ciNode.getInput();
    // An add row has a node with no input, so it falls through to the node-carrying result.
    if (input != null && input.isImplicit()) {
      return new RowInfo(TriState.INDETERMINATE);
    }
    return new RowInfo(ciNode);
  }

  /**
   * Holds either a row kind or a node. The node form is only an intermediate result inside
   * getRowInfo.
   */
  private static class RowInfo {
    private final TriState type;
    private final ContextInputNode node;

    private RowInfo(@NotNull TriState type) {
      this(type, null);
    }

    private RowInfo(@NotNull ContextInputNode node) {
      this(null, node);
    }

    private RowInfo(@Nullable TriState type, @Nullable ContextInputNode node) {
      this.type = type;
      this.node = node;
    }

    private boolean isAddRow() {
      return TriState.FALSE == type;
    }

    private boolean isImplicitRow() {
      return TriState.INDETERMINATE == type;
    }

    @Nullable
    public ContextInputNode getNode() {
      return node;
    }
  }

  protected static class ContextInputTypeEditorHandler extends AbstractTypeEditorHandler<ContextInputNode> {
    /**
     * Edit modes handled locally by handleEdit: "clear" removes the default value, and "null" sets
     * an explicit null value.
     */
    private static final String EDIT_MODE_CLEAR = "clear";
    private static final String EDIT_MODE_NULL = "null";

    /**
     * The editor's table, used to look up nodes and as the path to re-render after an edit.
     */
    private final TreeTable treeTable;

    private ContextInputTypeEditorHandler(TreeTable treeTable, String parentPath, RuntimeValueEditMetaData metaData) {
      super(parentPath, metaData);
      this.treeTable = treeTable;
    }

    @ProcessAction("showEditOptions")
    public String processShowEditOptions(ActionContext actionContext) throws IOException {
      // Both actions resolve the target row from the "nodeId" parameter before delegating to the
      // base handler.
      ContextInputNode node = getNodeFromParameter(actionContext);
      return handleEditOptions(actionContext, node);
    }

    @ProcessAction("edit")
    public String processEdit(ActionContext actionContext) throws IOException {
      ContextInputNode node = getNodeFromParameter(actionContext);
      return handleEdit(actionContext, node);
    }

    @Override
    protected PopupMenu getEditMenu(ContextInputNode node, ComponentContext componentContext) {
      Locale locale = componentContext.getLocale();
      PopupMenu mainMenu = new PopupMenu();

      ContextInput input = node.getInput();
      Type inputType = input.getValueType();
      assert (inputType != null);
      // An enum type with no instances is treated as non-enum, so the "edit" item is not
      // suppressed for it.
      boolean inputTypeIsEnum = inputType.isEnum();
      if (inputTypeIsEnum) {
        Collection<? extends DataObject> enums = inputType.getInstances();
        if (enums.isEmpty()) {
          inputTypeIsEnum = false;
        } else {
          TypeEditorUtils.addEnumOptions(enums, mainMenu, null, true, locale);
        }
      }

      boolean needChangeTo = false;
      Object value = input.getDefaultValue();
      if (value != null) {
        // The "edit" item is offered when there is a non-null default, except when that default is
        // an explicit null, or when it is a plain enum value that the enum items above already
        // cover. "clear" is offered whenever a default exists.
        if (  (!inputTypeIsEnum || (value instanceof RuntimeValue))
           && !(value instanceof NullRuntimeValue)) {
          // If it is an enum and the current value is not a binding, then no need for option to edit
          mainMenu.addMenuItem(new ActionItem(Constants.I18N, "editCurrentSetting", "edit"));
        }
        mainMenu.addMenuItem(new ActionItem(Constants.I18N, EDIT_MODE_CLEAR, EDIT_MODE_CLEAR));
        needChangeTo = true;
      }

      Menu menuToAddTo = mainMenu;
      // A static value option is offered only for inputs that are not lists. When a default
      // already exists, it goes under a "changeTo" submenu.
      if (input.getList() != TriState.TRUE) {
        ActionItem staticOption = TypeEditorUtils.getStaticEditOption(inputType, value, locale);
        if (staticOption != null) {
          if (needChangeTo) {
            SubMenu changeTo = new SubMenu(Constants.I18N, "changeTo");
            mainMenu.addMenuItem(changeTo);
            menuToAddTo = changeTo;
            needChangeTo = false;
          }
          menuToAddTo.addMenuItem(staticOption);
        }
      }

      // Picks the home for the binding options. If a default exists and no static option was
      // added, they go under "changeToBinding". If the static option went into "changeTo", they
      // nest under "binding" there. If the main menu holds anything else, they go under
      // "setToBinding". Otherwise they go directly in the main menu. For example, a non-enum input
      // with no default and a static option gives the static item followed by a "setToBinding"
      // submenu.
      if (needChangeTo) {
        SubMenu changeTo = new SubMenu(Constants.I18N, "changeToBinding");
        mainMenu.addMenuItem(changeTo);
        menuToAddTo = changeTo;
      } else if (menuToAddTo != mainMenu) {
        SubMenu subMenu = new SubMenu(Constants.I18N, "binding");
        menuToAddTo.addMenuItem(subMenu);
        menuToAddTo = subMenu;
      } else if (!mainMenu.isEmpty()) {
        SubMenu subMenu = new SubMenu(Constants.I18N, "setToBinding");
        mainMenu.addMenuItem(subMenu);
        menuToAddTo = subMenu;
      }
      boolean isUser = metaData.isUserModule();
      AbstractRuntimeValueEditor.addRVEditOptions(value, isUser, menuToAddTo);
      // "null" is not offered when the default is already an explicit null.
      if (!(value instanceof NullRuntimeValue)) {
        menuToAddTo.addMenuItem(new ActionItem(Constants.I18N, EDIT_MODE_NULL, EDIT_MODE_NULL));
      }

      return mainMenu;
    }

    @Override
    protected String handleEdit(@NotNull ActionContext actionContext, @NotNull ContextInputNode node, @NotNull String editMode) {
      // Each local mode updates the input directly and re-renders only the table rows. All other
      // modes go to the base handler.
      if (EDIT_MODE_CLEAR.equals(editMode)) {
        ContextInput contextInput = node.getInput();
        contextInput.setDefaultValue(null);
        actionContext.setPart("rows");

        return treeTable.getPath();
      } else if (EDIT_MODE_NULL.equals(editMode)) {
        ContextInput contextInput = node.getInput();
        contextInput.setDefaultValue(NullRuntimeValue.INSTANCE);
        actionContext.setPart("rows");

        return treeTable.getPath();
      } else if (editMode.startsWith("enum.")) {
        ContextInput contextInput = node.getInput();
        Type type = contextInput.getValueType();
        assert (type != null);
        assert (type.isEnum());
        // For example, the mode "enum.X" selects the enum instance named "X" of the input's value
        // type.
        String enumValue = editMode.substring("enum.".length());
        DataObject enumDO = type.getInstance(enumValue);
        contextInput.setDefaultValue(enumDO);
        actionContext.setPart("rows");

        return treeTable.getPath();
      } else {
        return super.handleEdit(actionContext, node, editMode);
      }
    }

    @Override
    protected String getTypeName(ContextInputNode node, String editMode) {
      // In "edit" mode the editor type is taken from the input's own value type when there is one.
      if ("edit".equals(editMode)) {
        Type type = node.getInput().getValueType();
        if (type != null) {
          return type.getName();
        }
      }
      return super.getTypeName(node, editMode);
    }

    @Override
    protected Object getValue(ContextInputNode node, ComponentContext componentContext) {
      // The value being edited is the input's default value.
      return node.getInput().getDefaultValue();
    }

    @Override
    protected String getEditDialogTitleSuffix(ContextInputNode node, ComponentContext componentContext) {
      Locale locale = componentContext.getLocale();
      // The dialog title includes the row's text when it is non-empty, and falls back to a generic
      // entry label otherwise.
      String key = node.getText(locale);
      if (StringUtils.isEmpty(key)) {
        return Constants.I18N.getString(locale, "contextInputEntry");
      } else {
        return Constants.I18N.getString(locale, "contextInputEntryWithKey", key);
      }
    }

    @Override
    @NotNull
    protected Type getNodeType(ContextInputNode node, ComponentContext componentContext) {
      Type type = node.getInput().getValueType();
      assert (type != null);
      return type;
    }

    @NotNull
    private ContextInputNode getNodeFromParameter(ComponentContext componentContext) {
      String nodeId = componentContext.getParameter("nodeId");
      assert nodeId != null;
      // Nodes are looked up in the table state's original tree table model, and a missing node
      // fails the assertion.
      ContextInputNode node  = (ContextInputNode)treeTable.getTableState().getOriginalTreeTableModel().getNode(nodeId);
      assert node != null : "Unable to find node in model, id=" + nodeId;
      return node;
    }

  }

  private static class InputKeyOptions implements OptionsModel<String> {

    private final Set<String> keys;

    private InputKeyOptions(List<String> options, Locale locale) {
      // Sorts the given list in place with a locale-aware comparator. NameRenderer passes its own
      // copy, so availableInputs is not affected.
      Collections.sort(options, StringComparator.getInstance(locale));
      // The linked set keeps the sorted order and drops exact duplicates.
      keys = new LinkedHashSet<String>(options);
    }

    @Override
    @NotNull
    public Collection<String> getOptions() {
      return keys;
    }

    @Override
    @NotNull
    public String getValue(String option) {
      // Each option's value and text are the key itself, and no tooltip is given.
      return option;
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale, String option) {
      return option;
    }

    @Override
    @Nullable
    public String getTooltip(@NotNull Locale locale, String option) {
      return null;
    }
  }
}
