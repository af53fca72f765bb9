/*
 * Renders a query definition in two ways and writes edits back into it: a read-only summary of the
 * saved definition, and an HTML form over the working copy that handleSaveAction reads back on
 * submit. It can also run the query as a test in a session task. Rendering and saving share one
 * field-naming scheme. The condition tree is flattened into fields whose names end in a level
 * string such as "_0_1". On save, ParameterCounts sorts those keys into tree order, and
 * loadCondition and loadChildrenConditions rebuild the tree by walking them through a shared
 * iterator with a one-key pushback. Aggregation and order-by fields carry running indexes; the
 * indexes are counted first so the reading loops know when to stop. Instance state lives across
 * requests: selectedType is set while rendering and read again on save, and the sub-type list is
 * cached per type.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.conditions.AggregationImpl;
import com.raldaro.wcf.core.conditions.ConditionComparisonImpl;
import com.raldaro.wcf.core.conditions.ConditionIsNullImpl;
import com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl;
import com.raldaro.wcf.core.conditions.ConditionNotImpl;
import com.raldaro.wcf.core.conditions.Conditions;
import com.raldaro.wcf.core.conditions.ConditionsAndImpl;
import com.raldaro.wcf.core.conditions.ConditionsOrImpl;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DerivedQueryEntity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.NormalQueryEntity;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl;
import com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl;
import com.raldaro.wcf.core.module.query.NormalQueryEntityImpl;
import com.raldaro.wcf.core.module.query.OrderByKeyImpl;
import com.raldaro.wcf.core.module.query.ParameterReferenceImpl;
import com.raldaro.wcf.core.module.query.SyntheticPathImpl;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringOptionsModel;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.AggregationType;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ConditionIsNull;
import com.raldaro.wcf.data.query.ConditionIsSubType;
import com.raldaro.wcf.data.query.ConditionNot;
import com.raldaro.wcf.data.query.ConditionsOr;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.DataSourceRootReference;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.data.query.SyntheticPath;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.util.DataPath;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.multiselect.MultiSelect;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.tree.FilterableTreeContainer;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.dialogs.TestResults;
import com.raldaro.wcf.portal.editors.dialogs.TypedInputValues;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModel;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModelUpdater;
import com.raldaro.wcf.portal.editors.models.SortableDataPropertyTreeModel;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemModalEditor;
import com.raldaro.wcf.portal.editors.test.UnitTestableEntityEditor;
import com.raldaro.wcf.portal.editors.util.ItemTypeSelector;
import com.raldaro.wcf.portal.editors.util.TypeSelector;
import com.raldaro.wcf.portal.models.RoleMultiSelectModel;
import com.raldaro.wcf.portal.models.operators.OperatorOptions;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;
import com.raldaro.wcf.portal.validators.QueryValidator;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.task.QueueType;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Editor for QueryEntity definitions. It also fills the data property tree models with the type to
 * browse, as their DataPropertyTreeModelUpdater.
 */
public class QueryEditor extends UnitTestableEntityEditor<QueryEntity> implements DataPropertyTreeModelUpdater {
    private static final Log LOG = LogFactory.getLog(QueryEditor.class);
    /**
     * Looked up once when the class loads and shared by all editors; setupQueryResultsDialog uses
     * it to start test query tasks.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

    /**
     * Property picker for path drop-downs; its model calls back into updateDataPropertyTreeModel
     * to learn which type to show.
     */
    private final Tree propertiesTree;
    /**
     * Picker for the root reference. Its selected node id has the form
     * "datasourceType.<type>:<instance>" or "parameter.<name>", and both
     * updateDataPropertyTreeModel and handleSaveAction parse that id.
     */
    private final Tree rootReferenceTree;
    /**
     * Picker for order-by paths, created on first use by getSortableTree rather than in the
     * constructor.
     */
    private Tree sortableTree;


    private static final String PROPERTIES_TREE_ID = "propertiesTree";
    private static final String ROOT_REF_TREE_ID = "rootReferenceTree";
    private static final String SORTABLE_TREE_ID = "sortableTree";

    /**
     * One indentation step for display-mode text, written by appendIndents; display output nests
     * conditions with multiples of it.
     */
    private static final String INDENT = "&nbsp;&nbsp;&nbsp;&nbsp;";

    private static final String ROOT_QUERY = "rootQuery";
    private static final String HIDE_ROOT = "hideRoot";

    /**
     * Radio values for the operand kinds: parameter, path or literal value.
     * loadComparisonCondition and the is-null branch of loadCondition compare the submitted radio
     * value against these.
     */
    private static final String TYPE_PARAM = "param";
    private static final String TYPE_PATH = "path";
    private static final String TYPE_VALUE = "value";

    /**
     * Form field for the maximum search depth; handleSaveAction parses it as an int for normal
     * queries only.
     */
    private static final String MAX_DEPTH = "maxDepth";

    /**
     * Prefix of the indexed aggregation fields, e.g. "aggregate_type_0" and "aggregate_path_0";
     * ParameterCounts counts the "_type_" keys.
     */
    private static final String AGGREGATE = "aggregate";
    /**
     * Prefix of the identifying-value fields of an aggregation, e.g. "identifyingValue_path_2" and
     * "identifyingValue_value_2" for the aggregation at index 2.
     */
    private static final String AGGREGATE_SYNTHETIC_PATH = "identifyingValue";

    /**
     * Top-N form fields: the enabling checkbox, the literal value, the selected parameter, the
     * radio choosing value or parameter, and the include/exclude radio.
     */
    private static final String TOP_N_IS_SET = "topNIsSet";
    private static final String TOP_N_VALUE = "topNValue";
    private static final String TOP_N_PARAM = "topNParam";
    private static final String TOP_N_VALUE_PARAM = "topNValueParam";
    private static final String TOP_N_INCLUDE_EXCLUDE = "topNIncludeExclude";

    /**
     * Prefix of every condition field. Combined with a suffix and a level it gives names such as
     * "expression_type_0_1" or "expression_lhsPath_0".
     */
    private static final String EXPRESSION = "expression";

    /**
     * Root reference fields. rootPathBase is a hidden field that holds the tree node id,
     * rootPathBaseText is its read-only display, and rootPathPath holds the path below the root.
     */
    private static final String ROOT_COMBO_TEXT = "rootPathDisplay";
    private static final String ROOT_BASE = "rootPathBase";
    private static final String ROOT_PATH = "rootPathPath";

    /**
     * Attribute pairs given to RenderUtils; the root-query checkbox calls a client-side handler
     * when clicked.
     */
    private static final String[][] ROOT_QUERY_ATTRS = new String[][] {
                {"onclick", "QueryEditor.rootQueryClick(this)"}
        };

    /**
     * Delete-image attributes that only call client-side row handling; renderDeleteRowImage picks
     * this set when submitForm is false.
     */
    private static final String[][] DELETE_TABLE_ROW = new String[][] {
            {"onclick", "Util.deleteTableRow(this)"}, {"onmouseover", "ImageHover.mouseOver(event)"},
            {"onmouseout", "ImageHover.mouseOut(event)"}, {"style", "cursor: pointer;"}
    };

    /**
     * Delete-image attributes that call QueryEditor.deleteRowAndSubmit, so the server sees the
     * changed form; renderDeleteRowImage picks this set when submitForm is true.
     */
    private static final String[][] DELETE_TABLE_ROW_AND_SUBMIT = new String[][] {
            {"onclick", "QueryEditor.deleteRowAndSubmit(this)"}, {"onmouseover", "ImageHover.mouseOver(event)"},
            {"onmouseout", "ImageHover.mouseOut(event)"}, {"style", "cursor: pointer;"}
    };

    /**
     * Asks the client component layer to invoke 'update' on the current editor. The aggregation
     * type select uses it so the property list is rebuilt for the newly chosen type.
     */
    private static final String[][] SUBMIT_ON_CHANGE = new String[][] {
            {"onchange", "Component.invoke('currentEditor', 'update')"}
    };

    /**
     * Client hook on the comparison operator select, next to the case-insensitive checkbox whose
     * enabled state depends on the operator.
     */
    private static final String[][] CONDITION_OPERATOR_ON_CHANGE = new String[][] {
            {"onchange", "QueryEditor.conditionOperatorChanged(this)"}
    };

    /**
     * Same update invocation as SUBMIT_ON_CHANGE, but on click; radios that switch operand kind
     * use it so the enabled inputs are re-rendered.
     */
    private static final String[][] SUBMIT_ON_CLICK = new String[][] {
            {"onclick", "Component.invoke('currentEditor', 'update')"}
    };

    /**
     * Clears the literal top-N text when a parameter is picked, so the value and the parameter are
     * not both filled in.
     */
    private static final String[][] CLEAR_TOP_N_VALUE = new String[][] {
            {"onchange", "form.topNValue.value='';"}
    };

    /**
     * Suffixes joined with EXPRESSION and a level; TYPE gives the per-condition type field that
     * ParameterCounts collects.
     */
    private static final String PATH = "_path";
    private static final String VALUE = "_value";
    private static final String TYPE = "_type";

    /**
     * Condition kind codes. They are written into hidden type fields and menu calls, and read back
     * by loadCondition and addCondition; "and" and "or" also serve as I18N keys in
     * CONDITION_OPTIONS.
     */
    private static final String CONDITION_AND = "and";
    private static final String CONDITION_OR = "or";
    private static final String CONDITION_COMPARISON = "comparison";
    private static final String CONDITION_IS_NULL = "isNull";
    private static final String CONDITION_IS_SUB_TYPE = "isSubType";
    private static final String CONDITION_NOT = "not";

    /**
     * Values the client puts in the hidden ADD_ITEM field to ask handleSaveAction to append a
     * blank order-by key or aggregation; the identifying-value one carries a "_<index>" suffix.
     */
    private static final String ADD_ORDER_BY_ITEM = "addOrderByItem";
    private static final String ADD_AGGREGATION_ITEM = "addAggregationItem";
    private static final String ADD_AGGREGATION_SYNTHETIC_PATH_ITEM = "addIdentifyingValueItem";

    /**
     * Comparison field suffixes; renderComparisonCondition and loadComparisonCondition must use
     * the same names for a round trip to work.
     */
    private static final String OPERATOR = "_operator";
    private static final String CASE_INSENSITIVE = "_caseInsensitive";

    /**
     * Left-hand operand fields: the kind radio, the path drop-down value and its text, and the
     * literal value.
     */
    private static final String LHS_TYPE = "_lhsType";
    private static final String LHS_PATH = "_lhsPath";
    private static final String LHS_PATH_COMBO_TEXT = "_lhsPathText";
    private static final String LHS_VALUE = "_lhsValue";

    /**
     * Left-hand parameter operand fields: the selected "{name}", plus a path below the parameter
     * with its text.
     */
    private static final String LHS_PARAM = "_lhsParam";
    private static final String LHS_PARAM_PATH = "_lhsParamPath";
    private static final String LHS_PARAM_PATH_COMBO_TEXT = "_lhsParamText";

    /**
     * Right-hand counterparts of the LHS fields, read by the isRHS branch of
     * getComparisonParamValue.
     */
    private static final String RHS_TYPE = "_rhsType";
    private static final String RHS_PATH = "_rhsPath";
    private static final String RHS_PATH_COMBO_TEXT = "_rhsPathText";
    private static final String RHS_VALUE = "_rhsValue";

    private static final String RHS_PARAM = "_rhsParam";
    private static final String RHS_PARAM_PATH = "_rhsParamPath";
    private static final String RHS_PARAM_PATH_COMBO_TEXT = "_rhsParamText";

    /**
     * Is-null condition fields. They mirror the comparison LHS set: a path or a parameter with an
     * optional path, chosen by the IS_SET_TYPE radio.
     */
    private static final String IS_SET_PATH = "_isSetPath";
    private static final String IS_SET_TYPE = "_isSetType";
    private static final String IS_SET_PATH_COMBO_TEXT = "_isSetPathText";
    private static final String IS_SET_PARAM = "_isSetParam";
    private static final String IS_SET_VALUE = "_isSetValue";
    private static final String IS_SET_PARAM_PATH = "_isSetParamPath";
    private static final String IS_SET_PARAM_PATH_COMBO_TEXT = "_isSetParamText";
    /**
     * Field holding the qualified name of the sub-type for an is-subtype condition; loadCondition
     * validates it against getAllSubTypes.
     */
    private static final String IS_SUB_TYPE_TYPE = "_isSubTypeType";

    /**
     * Order-by fields are indexed without a separator, e.g. "orderByPath0" and
     * "orderByDirection0"; ParameterCounts counts keys starting with "orderByPath".
     */
    private static final String IS_SUB_COMBO_TEXT = "_isSubText";
    private static final String ORDER_BY_PATH = "orderByPath";
    private static final String ORDER_BY_COMBO_TEXT = "orderByText";
    private static final String ORDER_BY_DIRECTION = "orderByDirection";

    /**
     * String forms of booleans, compared against submitted values such as objectsRequired and the
     * top-N exclude radio.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Indentation in pixels for nested editing blocks; the LARGE variants use twice this, 40px.
     */
    private static final int INDENT_PIXELS = 20;
    private static final String SMALL_INDENT_DIV = "<div style=\"margin-left:" + INDENT_PIXELS + "px\">";
    private static final String LARGE_INDENT_DIV = "<div style=\"margin-left:" + (INDENT_PIXELS * 2) + "px\">";
    private static final String SMALL_INDENT_TABLE = "<table style=\"margin-left:" + INDENT_PIXELS + "px\">";
    private static final String SMALL_INDENT_GRID_TABLE = "<table class=\"grid\" style=\"margin-left:" + INDENT_PIXELS + "px\">";
    private static final String LARGE_INDENT_TABLE = "<table style=\"margin-left:" + (INDENT_PIXELS * 2) + "px\">";

    /**
     * Option models shared by all instances; the maximum depth can be chosen from 0 through 5.
     */
    private static final OperatorOptions OPERATOR_OPTIONS = new OperatorOptions();
    private static final StringOptionsModel MAX_DEPTH_OPTIONS = new StringOptionsModel(null, new String[] {"0", "1", "2", "3", "4", "5"});
    private static final StringOptionsModel CONDITION_OPTIONS = new StringOptionsModel(Constants.I18N, new String[] {CONDITION_AND, CONDITION_OR});

    /** The type corresponding to the last result request from getAllSubTypes. */
    private Type subTypeParentType;
    /** The last result from getAllSubTypes. */
    private Collection<Type> subTypes;

    /** The dialog for the query parameter values. */
    private TypedInputValues typedInputValuesDialog;
    /** The dialog that shows query results. */
    private TestResults queryResultsDialog;

    /** The selection type. */
    private Type selectedType;

    /** Model for the relevant roles selector. */
    private final RoleMultiSelectModel relevantRolesModel;
    /** Selector for the relevant roles. */
    private final MultiSelect<Role> relevantRolesSelector;
    /** Model for the allowed roles selector. */
    private final RoleMultiSelectModel allowedRolesModel;
    /** Selector for the allowed roles. */
    private final MultiSelect<Role> allowedRolesSelector;

    /** Form attributes for the sub type selector dialog. */
    private final String[][] typeAttrs = new String[][] {
            {"onsubmit", "return QueryEditor.setSubType(this, '" + path + "')"}
    };

    /**
     * Value of the hidden _action field; the ProcessAction annotation routes a form submit with it
     * to processProcess.
     */
    private static final String PROCESS_ACTION = "process";
    /**
     * Hidden fields the client fills before submitting: the level to add a child under or to wrap,
     * the condition kind, and the ADD_ITEM request. renderEditMode writes them all empty.
     */
    private static final String LEVEL_TO_ADD = "levelToAdd";
    private static final String LEVEL_TO_WRAP = "levelToWrap";
    private static final String TYPE_TO_ADD = "typeToAdd";
    private static final String ADD_ITEM = "addItem";

    /**
     * Created in the field initializer, which runs after the superclass constructor has set path.
     * The constructor shares it with the root reference model so parameter roots can be listed.
     */
    private ParametersEditor parametersEditor = new ParametersEditor(path);
    /**
     * The most recently created sub-type selector dialog. getSubTypeSelector replaces it each time
     * it is called, and processSetType validates against it.
     */
    private ItemTypeSelector typeSelectorDialog;
    /**
     * Id of the field whose sub-type dialog was last opened; processEditType clears the dialog
     * filter only when the field changes.
     */
    private String lastEditSubTypeFieldId;
    /**
     * One-key pushback for the condition-key walk: a key read too early by loadChildrenConditions
     * is parked here, and nextParameter returns it first.
     */
    private String nextTypeKey;
    /**
     * Iterator over the sorted condition type keys of the current submit, set in handleSaveAction
     * before the condition tree is rebuilt.
     */
    private Iterator<String> expressionsParamsIterator;

    /**
     * Builds the trees, role selectors and parameters editor and registers them as child
     * components. The sortable tree, the dialogs and the type selector are created later, on
     * demand.
     */
    public QueryEditor(String id, ModuleItemEditorContainer container, Module module) {
        super(id, container.getPath(), container, module, ModuleItemType.query);

        propertiesTree = new Tree(path, PROPERTIES_TREE_ID, new DataPropertyTreeModel(this, true));
        propertiesTree.setTreeNodeRenderer(new FilterableTreeContainer.NameRenderer());

        RootReferenceSelectionModel rootSelectionModel = new RootReferenceSelectionModel(parametersEditor);
        rootReferenceTree = new Tree(path, ROOT_REF_TREE_ID, rootSelectionModel);

        relevantRolesModel = new RoleMultiSelectModel();
        relevantRolesSelector = new MultiSelect<Role>(path, "relevantRolesSelector", relevantRolesModel);

        allowedRolesModel = new RoleMultiSelectModel(true);
        allowedRolesSelector = new MultiSelect<Role>(path, "allowedRolesSelector", allowedRolesModel);

        addComponent(propertiesTree);
        addComponent(relevantRolesSelector);
        addComponent(allowedRolesSelector);
        addComponent(parametersEditor);
        addComponent(rootReferenceTree);
    }

    /**
     * Only a NormalQueryEntity takes a new selection type name; for a derived query the call has
     * no effect. The selectedType field is not changed here.
     */
    public void setSelectedType(@NotNull Type type) {
        QueryEntity queryEntity = getWorkingCopy();
        if (queryEntity instanceof NormalQueryEntity) {
            ((NormalQueryEntity) queryEntity).setSelectionTypeName(type.getQualifiedName());
        }
    }

    /**
     * Resolves which type the tree model should show. An explicit dataType request parameter wins;
     * a "{name}" value is first mapped to that parameter's type name. Without a dataType
     * parameter, the node selected in the root reference tree decides. With no such node the model
     * is left untouched.
     */
    @Override
    public void updateDataPropertyTreeModel(DataPropertyTreeModel model, ComponentContext componentContext) {
        Type dataType = null;

        // If the component context contains a dataType parameter then use that dataType
        String typeName = StringUtils.trimToNull(componentContext.getParameter("dataType"));
        boolean objectsRequired = TRUE.equals(componentContext.getParameter("objectsRequired"));

        if (typeName != null) {
            // Try parameter type
            if (typeName.startsWith("{")) {
                // Strips the braces, so "{host}" becomes "host". If the working copy has no such
                // parameter, the braced text goes to TypeRegistry unchanged.
                String paramName = typeName.substring(1, typeName.length() - 1);
                QueryParameter parameter = getWorkingCopy().getParameter(paramName);
                if (parameter != null) {
                    typeName = parameter.getTypeName();
                }
            }

            dataType = TypeRegistry.getType(typeName);

        } else {
            // No dataType was given and no root is selected, so there is nothing to show; return
            // before calling setData.
            String nodeId = rootReferenceTree.getSelectedNodeId(componentContext);
            if (nodeId == null) {
                return;
            }

            // Parses "datasourceType.<type>:<instance>". For "datasourceType.ds:default", dot is
            // 15 and the type name is "ds"; the instance part is ignored because only the data
            // source's root type matters here.
            if (nodeId.startsWith("datasourceType.")) {
                int dot = nodeId.indexOf('.') + 1;
                int colon = nodeId.indexOf(':', dot);
                DataSourceType dst = DataSourceManager.getType(nodeId.substring(dot, colon));
                try {
                    if (dst != null) {
                        dataType = dst.getDataObjectRootType();
                    }
                } catch (DataSourceException e) {
                    LOG.warn("Error getting data source root type", e);
                }
            } else if (nodeId.startsWith("parameter")) {
                String paramName = nodeId.substring(nodeId.indexOf('.') + 1);
                QueryParameter queryParameter = parametersEditor.getTypedInputs().get(paramName);

                if (queryParameter != null) {
                    dataType = queryParameter.getValueType();
                }
            }
        }

        // dataType may still be null, for example for an unknown type name or a failed root-type
        // lookup; it is passed through as it is.
        model.setData(dataType, null, null, objectsRequired);
    }

    /**
     * New definitions always start as normal queries bound to this editor's module.
     */
    @Override
    @NotNull
    protected QueryEntity handleAddDefinition(@NotNull ActionContext actionContext) {
        NormalQueryEntity query = new NormalQueryEntityImpl(true);
        query.setModule(module);
        return query;
    }

    /**
     * Switches the editor to add mode and makes a new derived query that points at the chosen base
     * id, named from the base's display name. If the base cannot be loaded, an error is reported
     * and the working copy is left as it was.
     */
    public void deriveDefinition(ActionContext actionContext) {
        mode = ModuleItemModalEditor.Mode.add;
        String baseQueryId = actionContext.getParameter("definitionId");
        assert baseQueryId != null : "invalid assumption that definitionId parameter is always set";

        try {
            QueryEntity baseQuery = ModuleManager.getQuery(baseQueryId);
            DerivedQueryEntity derivedQuery = new DerivedQueryEntityImpl(true);
            derivedQuery.setBaseQueryId(baseQueryId);
            derivedQuery.setDisplayName(Constants.I18N.getString(actionContext.getLocale(), "derivedFromParam",
                    baseQuery.getDisplayName()));
            setWorkingCopy(derivedQuery);
        } catch (ModuleOperationException e) {
            LOG.error("Derivation of query failed", e);
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorDerivingQuery"));
        }
    }

    /**
     * The base class would call this from renderEditScript, which is overridden here to write
     * nothing, so reaching it means the editing script path changed.
     */
    @Override
    protected String getScriptObjectName() {
        throw new IllegalStateException("method not expected to be called since renderEditScript() is overridden to do nothing");
    }

    @Override
    protected DefinitionValidator<QueryEntity> getDefinitionValidator(@NotNull LogBuffer buffer) {
        return new QueryValidator(buffer);
    }

    /**
     * Intentionally empty, because renderEditMode writes the editor script at the end of the form.
     */
    @Override
    public void renderEditScript(RenderContext renderContext) throws IOException {
        // The editor script is written by renderEditMode.
    }

    /**
     * Writes one indented line per aggregation, plus a deeper line for its identifying value if it
     * has one. Each aggregation is cast to AggregationImpl, so other implementations are not
     * accepted here.
     */
    private static void displayAggregations(QueryEntity query, Writer out, Locale locale) throws IOException {
        for (Aggregation aggr : query.getAggregations()) {
            AggregationImpl aggregation = (AggregationImpl) aggr;
            appendIndents(out, 1);
            Object[] aggArgs = new Object[] { Constants.I18N.getString(locale, aggregation.getAggregationTypeAsString()),
                    aggregation.getAggregationPath() };
            out.write(Constants.I18N.getString(locale, "aggregateResultsOnProperty", aggArgs));
            out.write("<br/>");

            SyntheticPath sp = aggregation.getSyntheticPath();
            if (sp != null) {
                appendIndents(out, 2);
                Object[] synthArgs = new Object[] { sp.getPath(), sp.getValue()};
                out.write(Constants.I18N.getString(locale, "fillPropertyWithValue", synthArgs));
                out.write("<br/>");
            }
        }
    }

    /**
     * Writes numIndents copies of INDENT; zero or a negative count writes nothing.
     */
    private static void appendIndents(Appendable out, int numIndents) throws IOException {
        for (int i = 0; i < numIndents; i++) {
            out.append(INDENT);
        }
    }

    /**
     * Recursively renders a condition as display text. The text is built in a local buffer and
     * then indented and wrapped in the optional MessageFormat pattern. initialIndentsDone tells a
     * child that it continues the current line, so it must not indent itself. A condition that
     * produces no text, such as an empty group or a NOT without a child, writes nothing.
     */
    private static void appendDisplayExpression(ComponentContext componentContext, Appendable outBuff, Condition condition,
            int numIndents, @Nullable String format, boolean initialIndentsDone) throws IOException {
        Locale locale = componentContext.getLocale();
        StringBuilder buffer = new StringBuilder(256);
        int myNumIndents = numIndents;

        if (condition instanceof Conditions) {
            Conditions cs = (Conditions) condition;
            String conditionSuffix = cs instanceof ConditionsOr ? Constants.I18N.getString(locale, CONDITION_OR)
                                                                : Constants.I18N.getString(locale, CONDITION_AND);

            int num_children = cs.getConditions().size();

            for (int i = 0; i < num_children; ++i) {
                Condition child = cs.getConditions().get(i);
                String subFormat;
                boolean subInitialIndentsDone = true;

                // Child formats for a group. A lone child is shown bare. Otherwise the first opens
                // "(" and the last closes ")", and every child except the last ends with the
                // localized and/or plus a line break. Children after the first start on new lines
                // and indent themselves.
                if (num_children == 1) {
                    subFormat = "{0}";
                } else if (i == 0) {
                    // Once there are several children, everything inside the group and the group's
                    // own first line use one extra indent. For an AND of x and y at 2 indents, the
                    // output is three indents then "(x and<br/>", then three indents then "y)".
                    myNumIndents = numIndents + 1;
                    subFormat = "({0} " + conditionSuffix + "<br/>";
                } else if (i == num_children - 1) {
                    subFormat = "{0})";
                    subInitialIndentsDone = false;
                } else {
                    subFormat = "{0} " + conditionSuffix + "<br/>";
                    subInitialIndentsDone = false;
                }

                appendDisplayExpression(componentContext, buffer, child, myNumIndents, subFormat, subInitialIndentsDone);
            }
        } else if (condition instanceof ConditionComparison) {
            ConditionComparison cc = (ConditionComparison) condition;

            // Comparison text is LHS, operator, an optional localized "(case insensitive)" note,
            // then RHS, each operand formatted by appendValue.
            appendValue(buffer, cc.getLHS());
            buffer.append(' ');
            buffer.append(cc.getOperator());

            if (cc.isCaseInsensitive()) {
                buffer.append(" (").append(Constants.I18N.getString(locale, "caseInsensitive")).append(')');
            }

            buffer.append(' ');
            appendValue(buffer, cc.getRHS());
        } else if (condition instanceof ConditionIsNull) {
            ConditionIsNull cis = (ConditionIsNull) condition;
            buffer.append(MessageFormat.format(Constants.I18N.getString(locale, "XIsNull"), cis.getObject()));
        } else if (condition instanceof ConditionIsSubType) {
            ConditionIsSubType cis = (ConditionIsSubType) condition;
            // The sub-type is shown by its display name; TypeUtils gets whatever TypeRegistry
            // returns for the stored name.
            String displayName = TypeUtils.getTypeDisplayName(TypeRegistry.getType(cis.getTypeName()), locale);
            buffer.append(MessageFormat.format(Constants.I18N.getString(locale, "XIsSubType"), displayName));
        } else if (condition instanceof ConditionNot) {
            ConditionNot cn = (ConditionNot) condition;
            Condition subCondition = cn.getCondition();
            if (subCondition != null) {
                // The child is wrapped in the localized "not true" pattern. It is passed
                // initialIndentsDone true, so only this NOT's own indent at the end applies.
                appendDisplayExpression(componentContext, buffer,
                        cn.getCondition(),
                        numIndents, Constants.I18N.getString(locale, "XNotTrue"), true);
            }
        }

        // Indent and emit only when something was produced, so empty groups leave no blank
        // indented line.
        if (0 < buffer.length()) {
            if (!initialIndentsDone) {
                appendIndents(outBuff, myNumIndents); // indent the row
            }
            if (format == null) {
                outBuff.append(buffer.toString());
            } else {
                Object[] args = new Object[] { buffer.toString() };
                outBuff.append(MessageFormat.format(format, args));
            }
        }
    }

    /**
     * Formats one operand. Literal values are quoted with their toString. Paths and data
     * references get a prefix that depends on their kind, followed by "/" and the path. For
     * example, a parameter reference to "host" with path "name" gives "{host}/name", and a root
     * with type "ds" and no instance id gives "(ds:default)".
     */
    private static void appendValue(@NotNull Appendable buffer, @NotNull Object value) throws IOException {
        Path dataPath;
        if (value instanceof Path) {
            dataPath = (Path) value;
        } else if (value instanceof DataReference) {
            dataPath = ((DataReference) value).getPath();
        } else {
            buffer.append('"').append(value.toString()).append('"');
            return;
        }

        if (value instanceof ParameterReference) {
            ParameterReference pr = (ParameterReference) value;
            buffer.append("{").append(pr.getParameterName()).append("}");
        } else if (value instanceof DataSourceRootReference) {
            String dstName = ((DataSourceRootReference) value).getDataSourceTypeName();
            String dsId = ((DataSourceRootReference) value).getDataSourceId();
            if (dsId == null) {
                dsId = "default";
            }

            buffer.append("(").append(dstName).append(":").append(dsId).append(")");
        }
        if (dataPath != null) {
            buffer.append('/').append(dataPath.getPath());
        }
    }

    /**
     * Read-only summary of the original definition, not the working copy. The header table comes
     * first, then the query description. The description is skipped when a derived query's base is
     * missing or the selection type cannot be resolved. selectedType is set along the way for
     * later sub-type lookups.
     */
    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        QueryEntity queryEntity = getOriginalDefinition();

        out.write("<table>");
        renderModuleName(out, locale);
        QueryEntity baseQuery = null;
        if (queryEntity instanceof DerivedQueryEntity) {
            DerivedQueryEntity derivedQuery = (DerivedQueryEntity) queryEntity;
            try {
                baseQuery = derivedQuery.getBaseQuery();
            } catch (DefinitionNotFoundException e) {
                LOG.warn(
                        "Error getting base query: " + derivedQuery.getBaseQueryId()
                                + " for derived query: " + queryEntity.getFullyQualifiedId()
                                + " (" + queryEntity.getFullyQualifiedName(Locale.ENGLISH) + ")"
                                + e);
            }
            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "derivedFrom");
            out.write("</td><td>");
            if (baseQuery == null) {
                out.write(StringEscapeUtils.escapeHtml(derivedQuery.getBaseQueryId()));
            } else {
                InspectUtils.renderInspectLink(baseQuery, out, module, container.getPath(), renderContext);
            }
            out.write("</td></tr>");
        }

        renderDefinitionName(out, locale);
        DefinitionUtils.renderFullyQualifiedId(renderContext, queryEntity);
        DefinitionUtils.renderLastModifiedTime(renderContext, queryEntity);

        boolean isRootQuery = queryEntity.isRootQuery();
        ComponentUtils.renderRow(out, locale, "rootQuery", Constants.I18N.getString(locale, isRootQuery ? "yes" : "no"));
        ComponentUtils.renderRow(out, locale, "ignoreReferences",
                Constants.I18N.getString(locale, queryEntity.ignoreReferences() ? "yes" : "no"));

        if (isRootQuery) {
            boolean isHideRoot = queryEntity.isHideRoot();
            out.write("<tr><td><div style='margin-left: 2em;'>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "hideRoot");
            out.write("</div></td><td>");
            out.write(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, isHideRoot ? "yes" : "no")));
            out.write("</td></tr>");
        }

        renderIsPublic(out, locale);
        renderIsDeprecated(out, locale);
        renderEntityComments(out, locale);
        renderEntityContextHelp(out, locale);

        DefinitionUtils.renderRoles(out, locale, "relevantRoles", queryEntity.getRelevantRoles(), module.getRelevantRoles(), true);
        DefinitionUtils.renderRoles(out, locale, "allowedRoles", queryEntity.getAllowedRoles(), module.getAllowedRoles(), false);

        out.write("</table><br/>");

        // With no base query there is nothing to describe, so only the header table and a message
        // naming the base id are rendered.
        if ((queryEntity instanceof DerivedQueryEntity) && (baseQuery == null)) {
            RenderUtils.renderLabel(out, Constants.I18N, locale, "queryEditTestDisabledNoBaseQuery", null, 
                ((DerivedQueryEntity) queryEntity).getBaseQueryId());
            return;
        }

        try {
            // Sets selectedType as a side effect; the sub-type helpers and hasType read this field
            // later.
            selectedType = queryEntity.getSelectionType();
        } catch (DataSourceException e) {
            RenderUtils.renderLabel(out, Constants.I18N, locale, "queryEditTestDisabledNoType", null,
                queryEntity.getSelectionTypeName());
            return;
        }

        int numParameters = queryEntity.sizeParameters();
        if (0 < numParameters) {
            out.write(Constants.I18N.getString(locale, "withParameters"));
            out.write("<br/>");

            for (TypedInput param : queryEntity.getParameters()) {
                appendIndents(out, 1);
                // The message key depends on the parameter's list value, so list and single
                // parameters can be worded differently.
                out.write(Constants.I18N.getString(locale, "paramNNameType_" + param.getList(),
                        param.getName(), param.getTypeName()));
                out.write("<br/>");
            }
        }

        out.write(Constants.I18N.getString(locale, "selectObjectsOfType"));

        String selectionTypeName = queryEntity.getSelectionTypeName();
        Type aType = TypeRegistry.getType(selectionTypeName);
        // Uses the localized type name when the type is registered, and falls back to the stored
        // qualified name otherwise.
        selectionTypeName = (aType != null) ? aType.getName(locale) : selectionTypeName;
        out.append(' ').append(selectionTypeName).append(' ');

        // dsInfo is (type name, instance id). A "p:" id marks a parameter root, "*" means all
        // instances, and a null id means the default instance; with no type name, "none" is
        // written as the data source.
        Pair<String, String> dsInfo = getDataSourceInfo(queryEntity);
        String dstName = dsInfo.getFirst();
        String dstId = dsInfo.getSecond();
        if (dstName == null) {
            out.write(Constants.I18N.getString(locale, "fromDataSourceTypeX", "none"));
        }

        if (dstId != null && dstId.startsWith("p:")) {
            out.write(Constants.I18N.getString(locale, "fromParameterName", "{" + dstId.substring(2) + "}"));
        } else if ("*".equals(dstId)) {
            out.write(Constants.I18N.getString(locale, "fromDataSourceTypeXAll", dstName));
        } else if (dstName != null) {
            out.write(Constants.I18N.getString(locale, "fromDataSourceXTypeY", dstId == null ? Constants.I18N.getString(locale, "default") : dstId, dstName));
        }
        out.write("<br/>");

        appendIndents(out, 1);
        // The root selection is rendered in the same notation as condition operands; without one,
        // an empty root is shown.
        Object rootSelection = queryEntity.getRootSelection();
        String root;
        if (rootSelection == null) {
            root = "";
        } else {
            StringBuilder sb = new StringBuilder(64);
            appendValue(sb, rootSelection);
            root = sb.toString();
        }
        out.append(Constants.I18N.getString(locale, "fromRootOf", root)).append("<br/>");

        int maxDepth = queryEntity.getMaxDepth();

        // Zero is the unset depth and is not shown; only a positive depth is listed.
        if (maxDepth > 0) {
            appendIndents(out, 1);
            out.write(Constants.I18N.getString(locale, "toMaxDepth") + " " + queryEntity.getMaxDepth() + "<br/>");
        }

        if (queryEntity.isTopNSet()) {
            displayTopN(out, queryEntity);
        }

        if (queryEntity.hasAggregations()) {
            displayAggregations(queryEntity, out, locale);
        }

        // The sort keys are listed as path plus direction under a fixed English heading.
        Collection<OrderByKey> sortKeys = queryEntity.getSortKeys();
        if (!sortKeys.isEmpty()) {
            appendIndents(out, 1);
            out.write("order by:<br/>");

            for (OrderByKey key : sortKeys) {
                appendIndents(out, 2);
                out.append(key.getPath()).append(" ").append(Constants.I18N.getHtmlString(locale,
                        key.isDescending() ? "descending" : "ascending")).append("<br/>");
            }
        }

        Condition condition = queryEntity.getCondition();
        if (condition != null) {
            appendIndents(out, 1);
            out.write("where:<br/>");
            // The condition starts at two indents, below the fixed "where:" line at one indent.
            appendDisplayExpression(renderContext, out, condition, 2, null, false);
            out.append("<br/>");
        }
    }

    @Override
    protected boolean allowsEdit() {
        return allowEditOrTest();
    }

    /**
     * Edit and test are allowed only when a derived query's base query can be loaded and the
     * selection type can be resolved. Either failure gives false, using the current definition.
     */
    private boolean allowEditOrTest() {
        QueryEntity query = getCurrentDefinition();
        if (query instanceof DerivedQueryEntity) {
            try {
                ((DerivedQueryEntity) query).getBaseQuery();
            } catch (DefinitionNotFoundException e) {
                // No editing or testing without the base query
                LOG.warn(
                        "Error getting base query: " + ((DerivedQueryEntity) query).getBaseQueryId()
                                + " for derived query: " + query.getFullyQualifiedId()
                                + " (" + query.getFullyQualifiedName(Locale.ENGLISH) + ")"
                                + e);
                return false;
            }
        }
        try {
            query.getSelectionType();
            return true;
        } catch (DataSourceException e) {
            return false;
        }
    }

    /**
     * A derived query is copied only if checkEntityForPrivate accepts its base query id. Normal
     * queries need no check.
     */
    @Override
    public boolean checkCopy(QueryEntity queryEntity, ComponentContext componentContext) {
        if (queryEntity instanceof DerivedQueryEntity) {
            DerivedQueryEntity derivedQuery = (DerivedQueryEntity) queryEntity;
            String baseQueryId = derivedQuery.getBaseQueryId();
            return checkEntityForPrivate(ModuleItemType.query, baseQueryId, queryEntity, module, componentContext);
        }
        return true;
    }

    /**
     * Renders the edit form for the working copy. Client validations are collected in a map along
     * the way and written at the end as the argument of a new client QueryEditor object. Sections
     * read local values where the query has them and otherwise show the base query's values
     * read-only.
     */
    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException {
        String contextPath = renderContext.getContextPath();
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();
        Map<String, String> validations = new HashMap<String, String>();

        // Clears any earlier node selection in the properties tree on every render.
        propertiesTree.getTreeState().getTreeSelectedModel().clearSelection();
        QueryEntity query = getWorkingCopy();
        //noinspection HardCodedStringLiteral
        out.append("<form id=\"submitForm\" class=\"editorTab\" action=\"\" accept-charset=\"UTF-8\" ").append(
                "onsubmit=\"return false\"><table style=\"height: 100%; width: 95%; margin: 6px\">");
        renderModuleName(out, locale);

        // For a normal query the "base" is the query itself, so the later local-or-base choices
        // use the query's own values.
        QueryEntity baseQuery = query;
        boolean isDerived = query instanceof DerivedQueryEntity;
        if (isDerived) {
            DerivedQueryEntity derivedQuery = (DerivedQueryEntity) query;
            try {
                baseQuery = derivedQuery.getBaseQuery();
            } catch (DefinitionNotFoundException e) {
                // allowsEdit reports false when the base or the selection type is missing; if this
                // form is reached anyway, rendering stops with an IllegalStateException.
                throw new IllegalStateException("", e);
            }

            out.write("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "derivedFrom");
            out.write("</td><td>");
            out.write(StringEscapeUtils.escapeHtml(baseQuery.getFullyQualifiedName(locale)));
            out.write("</td></tr>");
        }

        try {
            selectedType = query.getSelectionType();
        } catch (DataSourceException e) {
            throw new IllegalStateException("", e);
        }

        RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "80", query.getDisplayName(), false, true, null);
        renderId(out, locale);

        out.write("<tr><td>");
        boolean isRootQuery = query.isRootQuery();
        // Hide-root depends on root-query: it is rendered disabled unless the query is a root
        // query.
        RenderUtils.renderCheckbox(out, ROOT_QUERY, null, isRootQuery, false, ROOT_QUERY_ATTRS);
        RenderUtils.renderLabel(out, Constants.I18N, locale, ROOT_QUERY, ROOT_QUERY);
        out.write("</td><td>");
        RenderUtils.renderCheckbox(out, HIDE_ROOT, null, query.isHideRoot(), !isRootQuery, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, HIDE_ROOT, HIDE_ROOT);
        out.write("</td></tr><tr><td>");

        RenderUtils.renderCheckbox(out, "public", null, query.isPublic(), false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "public", "public");
        out.write("</td><td>");
        RenderUtils.renderCheckbox(out, "deprecated", null, query.isDeprecated(), false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "deprecated", "deprecated");

        out.write("</td></tr>");

        // The role models are loaded from the working copy, with the module's roles as fallback,
        // before the selectors render, and handleSaveAction reads the selections back from these
        // models.
        relevantRolesModel.setSelectedItems(query.getRelevantRoles());
        relevantRolesModel.setFallback(module.getRelevantRoles());
        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "relevantRoles", null);
        out.write("</td><td>");
        relevantRolesSelector.render(renderContext);
        out.write("</td></tr>");

        allowedRolesModel.setSelectedItems(query.getAllowedRoles());
        allowedRolesModel.setFallback(module.getAllowedRoles());
        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "allowedRoles", null);
        out.write("</td><td>");
        allowedRolesSelector.render(renderContext);
        out.write("</td></tr>");

        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "objectType");
        out.write("</td><td>");
        out.write(selectedType.getQualifiedName());
        out.write("</td></tr>");

        out.write("<tr><td colspan='2'>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "requiredParameters");
        // The parameters editor is reloaded from the working copy's parameter map on every render.
        parametersEditor.setTypedInputs(renderContext, query.getParametersMap());
        parametersEditor.render(renderContext);
        out.write("</td></tr>");

        renderRootPath(renderContext);


        out.write("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "maxSearchDepth");
        out.write("</td><td>");
        // Only normal queries have an editable depth; handleSaveAction likewise sets it only for
        // normal queries.
        if (!isDerived) {
            RenderUtils.renderSelect(out, locale, MAX_DEPTH, String.valueOf(query.getMaxDepth()), MAX_DEPTH_OPTIONS, false, null);
        } else {
            out.write(String.valueOf(query.getMaxDepth()));
        }

        out.write("<span style=\"margin-left: 2em;\">");
        boolean ignoreRefs = query.ignoreReferences();
        RenderUtils.renderCheckbox(out, "ignoreReferences", null, ignoreRefs, false, null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "ignoreReferences", "ignoreReferences");
        out.write("</span></td></tr><tr><td colspan='2'>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "aggregations");
        out.write("</td></tr>");

        // Local aggregations are editable rows whose fields carry the running index i. A derived
        // query without local ones shows the inherited aggregations read-only.
        if (query.hasAggregations()) {
            out.write("<tr><td colspan='2'>");
            if (query.hasLocalAggregations()) {
                out.write(SMALL_INDENT_TABLE);
                Iterator<Aggregation> aggregationsIterator = query.getLocalAggregations().iterator();

                int i = 0;
                while (aggregationsIterator.hasNext()) {
                    out.write("<tr><td>");
                    Aggregation aggregation = aggregationsIterator.next();
                    out.write(Constants.I18N.getString(locale, "calculate"));
                    out.write(' ');

                    AggregationType aggType = aggregation.getAggregationType();
                    // Changing the aggregation type submits the form, because the allowed property
                    // list below depends on the type.
                    RenderUtils.renderSelect(out, Constants.I18N, locale, AGGREGATE + "_type_" + i, null, aggType, AggregationType.values(),
                        false, SUBMIT_ON_CHANGE);

                    out.write(' ');
                    out.write(Constants.I18N.getString(locale, "onProperty"));
                    out.write(' ');

                    // Count needs no property, so its list is empty and the select disabled. Max
                    // and min are also assumed when the type is null, and they get an extra "no
                    // property" entry.
                    boolean isCount = AggregationType.count.equals(aggType);
                    boolean isMaxMin = false;
                    if (!isCount) {
                        isMaxMin = aggType == null || AggregationType.max.equals(aggType) || AggregationType.min.equals(aggType);
                    }

                    String currentPath = aggregation.getAggregationPath();
                    List<Property> properties;
                    if (isCount) {
                        properties = Collections.emptyList();
                    } else {
                        properties = new ArrayList<Property>();
                        if (isMaxMin) {
                            properties.add(null); // Entry for no property
                        }

                        boolean foundPath = false;
                        // Only single-valued properties are listed. A metric property always
                        // qualifies. For max or min, any comparable type or any type that is not a
                        // data object qualifies. For the other types, the property must be a
                        // non-data-object whose instance class is a Number subclass or whose type
                        // is named "Object", and averageSamples accepts only metrics. For example,
                        // a sum offers an int-valued property but not a string one.
                        for (Property prop : selectedType.getPublicProperties()) {
                            Type propType = prop.getValueType();
                            if ((!prop.isMany()) && (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, propType) ||
                                (isMaxMin ? propType.isComparable() || !TypeSupport.isDataObject(propType)
                                          : !TypeSupport.isDataObject(propType) && !AggregationType.averageSamples.equals(aggType) &&
                                            (Number.class.isAssignableFrom(propType.getInstanceClass()) ||
                                                    "Object".equals(propType.getName()))))) {
                                properties.add(prop);
                                if (prop.getName().equals(currentPath)) {
                                    foundPath = true;
                                }
                            }
                        }
                        // A stored path that is not among the listed properties is dropped, so the
                        // select opens with no choice rather than a value it does not offer.
                        if (!foundPath) {
                            currentPath = null;
                        }
                    }

                    RenderUtils.renderSelect(out, locale, "aggregate_path_" + i, currentPath, new PropertyOptions(properties),
                            isCount || properties.isEmpty(), null);

                    renderDeleteRowImage(out, contextPath, locale, "deleteAggregation", themePath, imageExt, true);

                    // Identifying values are offered only for non-count aggregations. Only
                    // single-valued String properties can take one, and the text value is required
                    // on the client.
                    if (!isCount) {
                        out.write(SMALL_INDENT_DIV);
                        RenderUtils.renderLabel(out, Constants.I18N, locale, "identifyingValues");
                        out.write("</div>");

                        SyntheticPath sp = aggregation.getSyntheticPath();
                        if (sp != null) {
                            out.write(LARGE_INDENT_TABLE);
                            out.write("<tr><td nowrap=\"nowrap\">");
                            out.write(Constants.I18N.getString(locale, "property"));
                            out.write(' ');
                            out.write("</td><td>");
                            currentPath = sp.getPath();
                            properties = new ArrayList<Property>();

                            boolean foundPath = false;
                            for (Property prop : selectedType.getPublicProperties()) {
                                Type propType = prop.getValueType();
                                if ((!prop.isMany()) && ("String".equals(propType.getName()))) {
                                    properties.add(prop);
                                    if (prop.getName().equals(currentPath)) {
                                        foundPath = true;
                                    }
                                }
                            }
                            if (!foundPath) {
                                currentPath = null;
                            }

                            RenderUtils.renderSelect(out, locale, AGGREGATE_SYNTHETIC_PATH + "_path_" + i, currentPath,
                                new PropertyOptions(properties), isCount, null);

                            out.write("</td><td> ");
                            out.write(Constants.I18N.getString(locale, "textValue"));
                            out.write(" </td><td>");
                            validations.put(AGGREGATE_SYNTHETIC_PATH + "_value_" + i, "[new ValidateRequired()]");
                            RenderUtils.renderTextInput(out, AGGREGATE_SYNTHETIC_PATH + "_value_" + i, "20", sp.getValue(), false, null);
                            out.write("</td><td>");
                            renderDeleteRowImage(out, contextPath, locale, "deleteIdentifyingValue", themePath, imageExt, true);
                            out.write("</td></tr></table>");
                        } else {
                            // The add link puts "addIdentifyingValueItem_<i>" in ADD_ITEM; on
                            // save, that aggregation gets a blank SyntheticPathImpl to fill in.
                            renderAddItemImage(out, contextPath, locale, "addIdentifyingValue",
                                ADD_AGGREGATION_SYNTHETIC_PATH_ITEM + "_" + i, LARGE_INDENT_DIV, themePath, imageExt);
                        }
                    }
                    out.write("</td></tr>");
                    ++i;
                }
                out.write("</table>");
            } else if (baseQuery.hasAggregations()) {
                displayAggregations(baseQuery, out, locale);
            }
            out.write("</td></tr>");
        }

        // New aggregations can be added when the query already has local ones or the base has
        // none; inherited aggregations are otherwise shown without an add link.
        if (query.hasLocalAggregations() || (!baseQuery.hasAggregations())) {
            out.write("<tr><td colspan='2'>");
            renderAddItemImage(out, contextPath, locale, "addAggregation", ADD_AGGREGATION_ITEM, SMALL_INDENT_DIV, themePath, imageExt);
            out.write("</td></tr>");
        }

        out.write("<tr><td colspan='2'>");

        // Top-N is editable when set locally or not set on the base; otherwise the base's value is
        // shown read-only.
        boolean isLocalTopNSet = query.isLocalTopNSet();
        boolean isBaseTopNSet = baseQuery.isTopNSet();
        if (isLocalTopNSet || !isBaseTopNSet) {
            String localTopNString = query.getTopNString();
            // A parameter-valued top-N is stored as "{name}". This check reads the first
            // character, so getTopNString is expected to return a non-empty string here.
            boolean topNIsParameter = localTopNString.charAt(0) == '{';
            RenderUtils.renderCheckbox(out, TOP_N_IS_SET, TRUE, isLocalTopNSet, false, null);
            RenderUtils.renderLabel(out, Constants.I18N, locale, "filterResults", TOP_N_IS_SET);
            out.write("</td></tr>");

            out.write("<tr><td colspan='2'>");
            out.write(SMALL_INDENT_GRID_TABLE);
            out.write("<tr><th colspan='2' class='grid' style='text-align:left;'>");
            out.write(Constants.I18N.getString(locale, "valueOfN"));
            out.write("</th><th style='width:20px; border:none;'></th><th class='grid' style='text-align:left;'>");
            out.write(Constants.I18N.getString(locale, "resultsToInclude"));
            out.write("</th></tr>");

            out.write("<tr><td class='grid' style='border-right:none; border-bottom:none;'>");
            // When top-N is unchecked, every radio, input and select of the section is rendered
            // disabled.
            RenderUtils.renderRadio(out, TOP_N_VALUE_PARAM, TYPE_VALUE, isLocalTopNSet && !topNIsParameter, !isLocalTopNSet,
                    SUBMIT_ON_CLICK);

            RenderUtils.renderLabel(out, Constants.I18N, locale, "specificValue", TOP_N_VALUE_PARAM + "_" + TYPE_VALUE);
            out.write("</td><td class='grid' style='border-left:none; border-bottom:none;'>");

            // The unset marker "-1" and parameter references are not shown in the literal text
            // box.
            if ("-1".equals(localTopNString) || topNIsParameter) {
                localTopNString = "";
            }
            // The positive-integer check is registered only when a literal value is the active
            // choice.
            if (isLocalTopNSet && !topNIsParameter) {
                validations.put(TOP_N_VALUE, "[new ValidateRequired(), new ValidatePositiveInteger()]");
            }
            RenderUtils.renderTextInput(out, TOP_N_VALUE, "3", localTopNString, /* disabled= */ !isLocalTopNSet || topNIsParameter, null);

            out.write("</td><td style='border:none;'></td><td class='grid' style='border-bottom:none;'>");
            RenderUtils.renderRadio(out, TOP_N_INCLUDE_EXCLUDE, FALSE, !query.isLocalTopNExcluded(), !isLocalTopNSet, null);
            RenderUtils.renderLabel(out, Constants.I18N, locale, "onlyTopN", TOP_N_INCLUDE_EXCLUDE + "_" + FALSE);
            out.write("</td></tr>");

            // With no first option, the list holds every parameter that has a name, a type name
            // and a resolvable type; the parameter radio is disabled when none qualify.
            StringOptionsModel parametersOptions = getParametersOptions(null, query.getParameters());
            boolean hasParameters = !parametersOptions.isEmpty();
            out.write("<tr><td class='grid' style='border-right:none; border-top:none;'>");
            RenderUtils.renderRadio(out, TOP_N_VALUE_PARAM, TYPE_PARAM, isLocalTopNSet && hasParameters && topNIsParameter,
                    !hasParameters || !isLocalTopNSet, SUBMIT_ON_CLICK);
            RenderUtils.renderLabel(out, Constants.I18N, locale, "fromParameter", TOP_N_VALUE_PARAM + "_" + TYPE_PARAM);
            out.write("</td><td class='grid' style='border-left:none; border-top:none;'>");
            String currentTopNParam = topNIsParameter ? query.getTopNString() : null;
            RenderUtils.renderSelect(out, locale, TOP_N_PARAM, currentTopNParam, parametersOptions, !hasParameters || !isLocalTopNSet
                    || !topNIsParameter, CLEAR_TOP_N_VALUE);


            out.write("</td><td style='border:none;'></td><td class='grid' style='border-top:none;'>");
            RenderUtils.renderRadio(out, TOP_N_INCLUDE_EXCLUDE, TRUE, query.isLocalTopNExcluded(), !isLocalTopNSet, null);
            RenderUtils.renderLabel(out, Constants.I18N, locale, "allButTopN", TOP_N_INCLUDE_EXCLUDE + "_" + TRUE);
            out.write("</td></tr></table>");

        } else {
            if (isBaseTopNSet) {
                RenderUtils.renderLabel(out, Constants.I18N, locale, "filterResults", null);
                out.write("</td><tr><td colspan='2'>");
                displayTopN(out, query);
            }
        }
        out.write("</td></tr>");

        // The check uses getAggregations, not the getLocalAggregations used above.
        boolean orderByFlag = true;
        for (Aggregation aggregation : query.getAggregations()) {
            if (AggregationType.count.equals(aggregation.getAggregationType())) {
                orderByFlag = false;  // If there is a count, then we don't provide order by
                break;
            }
        }

        if (orderByFlag) {
        out.write("<tr><td colspan='2'>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "orderBy");
        out.write("</td></tr>");

        if (query.hasOrderBy()) {
            // This creates the sortable tree on first use and clears any earlier selection before
            // the drop-downs refer to it.
            getSortableTree().getTreeState().getTreeSelectedModel().clearSelection();

            out.write("<tr><td colspan='2'>");
            out.write(SMALL_INDENT_TABLE);

            if (query.hasLocalOrderBy()) {
                int i = 0;
                Collection<OrderByKey> localSortKeys = query.getLocalSortKeys();
                for (OrderByKey key : localSortKeys) {
                    out.write("<tr><td>");
                    out.write(Constants.I18N.getString(locale, "path"));
                    out.write(' ');
                    out.write("</td><td>");
                    // Each path text is required; the row index continues the unseparated field
                    // names such as "orderByText0".
                    validations.put(ORDER_BY_COMBO_TEXT + i, "[new ValidateRequired()]");
                    // The drop-down opens the sortable tree for the query's selection type,
                    // passing the type name in the client call.
                    RenderUtils.renderDropDown(out, ORDER_BY_PATH + i, ORDER_BY_COMBO_TEXT + i, "40", key.getPath(), key.getPath(),
                            "QueryEditor.showPropertiesTreeByType(this, '" + path + '/' + SORTABLE_TREE_ID + "', '" +
                                query.getSelectionTypeName() + "', false, true)",
                           null, false, true);
                    out.write("</td><td>");
                    String name = ORDER_BY_DIRECTION + i;
                    RenderUtils.renderRadio(out, name, "asc", !key.isDescending(), false, null);
                    RenderUtils.renderLabel(out, Constants.I18N, locale, "ascending", name + '_' +
                        "asc");
                    out.write("</td><td>");
                    RenderUtils.renderRadio(out, name, "desc", key.isDescending(), false, null);
                    RenderUtils.renderLabel(out, Constants.I18N, locale, "descending", name + '_' +
                        "desc");
                    out.write("</td><td>");
                    renderDeleteRowImage(out, contextPath, locale, "deleteOrderBy", themePath, imageExt, true);
                    out.write("</td></tr>");
                    ++i;
                }
            } else {
                // Without local keys, the base query's keys are listed read-only.
                Collection<OrderByKey> sortKeys = baseQuery.getSortKeys();
                for (OrderByKey key : sortKeys) {
                    out.write("<tr><td>");
                    out.write(key.getPath());
                    out.write("</td><td>");
                    out.write(Constants.I18N.getHtmlString(locale, key.isDescending() ? "descending" : "ascending"));
                    out.write("</td></tr>");
                }
            }
            out.write("</table></td></tr>");
        }

        // Same add rule as aggregations: the add link appears with local keys or when the base has
        // none.
        if (query.hasLocalOrderBy() || !baseQuery.hasOrderBy()) {
            out.write("<tr><td colspan='2'>");

            renderAddItemImage(out, contextPath, locale, "addOrderBy", ADD_ORDER_BY_ITEM, SMALL_INDENT_DIV, themePath, imageExt);
            out.write("</td></tr>");
        }
        }

        out.write("<tr><td colspan='2'>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "where");

        out.write("</td></tr><tr><td colspan='2'>");

        // A local condition is rendered editable from root level "_0". Without one, an inherited
        // base condition is shown read-only, and with neither, a top-level add menu with an empty
        // level is shown.
        Condition condition = query.getLocalCondition();
        Condition baseCondition = baseQuery.getCondition();
        if ((condition == null) && (baseCondition == null)) {
            renderAddConditionMenu(renderContext, "addCondition", "", false, "addCondition", locale, themePath, imageExt);
        } else if (condition != null) {
            out.write(SMALL_INDENT_TABLE);
            // The root is rendered with submitOnNextDelete true, so deleting the root group
            // submits the form.
            renderEditableExpression(renderContext, query, condition, "_0", validations, true);
            out.write("</table>");
        } else if (baseCondition != null) {
            appendDisplayExpression(renderContext, out, baseCondition, 1, null, false);
        }

        out.write("</td></tr>");

        out.write("<tr><td colspan=\"2\"><div>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "comments");
        out.write("</div><div>");
        RenderUtils.renderTextArea(out, "comments", "3", query.getComments());
        out.write("</div></td></tr><tr><td colspan=\"2\"><div>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "contextHelp");
        out.write("</div><div>");
        RenderUtils.renderTextArea(out, "contextHelp", "5", query.getContextHelp());
        out.write("</div></td></tr></table>");

        // Hidden fields read by handleSaveAction and loadCondition. The client fills LEVEL_TO_ADD,
        // LEVEL_TO_WRAP, TYPE_TO_ADD and ADD_ITEM before submitting; they are rendered empty.
        RenderUtils.renderHidden(out, "_action", PROCESS_ACTION);
        RenderUtils.renderHidden(out, LEVEL_TO_ADD, "");
        RenderUtils.renderHidden(out, LEVEL_TO_WRAP, "");
        RenderUtils.renderHidden(out, TYPE_TO_ADD, "");
        RenderUtils.renderHidden(out, ADD_ITEM, "");
        out.write("</form>");

        Writer scriptOut = renderContext.getScriptOut();
        // Creates the client editor with this component's guid and path. name and rootPathBaseText
        // are always required, and the validations collected above are added, keyed by field name.
        scriptOut.append("new QueryEditor('").append(guid).append("', '").append(path).append(
                "', new Validator({name: [new ValidateRequired()], ");
        scriptOut.write(ROOT_BASE + "Text: [new ValidateRequired()]");

        for (Map.Entry<String, String> entry : validations.entrySet()) {
            scriptOut.append(",\n").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        scriptOut.write("\n}));\n");
    }

    /**
     * Returns (data source type name, instance id) for the root. A parameter root gives (namespace
     * of the parameter's value type, "p:<name>"). A parameter that is unknown or has no type, a
     * missing root, or any other root kind gives (null, null).
     */
    @NotNull
    private static Pair<String, String> getDataSourceInfo(@NotNull QueryEntity query) {
        DataReference rootSelection = query.getRootSelection();
        if (rootSelection instanceof DataSourceRootReference) {
            return new Pair<String, String>(((DataSourceRootReference) rootSelection).getDataSourceTypeName(),
                ((DataSourceRootReference) rootSelection).getDataSourceId());
        } else if (rootSelection instanceof ParameterReference) {
            QueryParameter parameter = query.getParameter(((ParameterReference) rootSelection).getParameterName());
            if (parameter != null) {
                Type type = parameter.getValueType();
                if (type != null) {
                    return new Pair<String, String>(type.getNamespace(), "p:" + parameter.getName());
                }
            }
        }

        return new Pair<String, String>(null, null);
    }

    /**
     * For a normal query, writes the hidden node id, a read-only text naming the root, and a path
     * drop-down. A derived query shows its root as read-only text. The node id written here is the
     * one handleSaveAction parses back.
     */
    private void renderRootPath(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        QueryEntity query = getWorkingCopy();
        DataReference rootSelection = query.getRootSelection();

        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "rootReference");
        out.append("</td><td>");

        if (!(query instanceof DerivedQueryEntity)) {
            String textValue = null;
            String textId = null;
            String rootPath = null;

            if (rootSelection != null) {
                Path p = rootSelection.getPath();
                rootPath = (p != null) ? p.getPath() : null;
                // A parameter root is labelled only when the working copy still has that
                // parameter; otherwise the hidden id and the text stay empty.
                if (rootSelection instanceof ParameterReference) {
                    ParameterReference pr = (ParameterReference) rootSelection;
                    QueryParameter parameter = query.getParameter(pr.getParameterName());
                    if (parameter != null) {
                        textId = "parameter." + pr.getParameterName();
                        textValue = Constants.I18N.getHtmlString(locale, "parameterAndName",
                            "{" + pr.getParameterName() + "}");
                    }
                } else {
                    // Any root that is not a parameter reference is treated as a data source root;
                    // a data source type unknown to DataSourceManager leaves the id and the text
                    // empty.
                    String dstName = ((DataSourceRootReference) rootSelection).getDataSourceTypeName();
                    String dsId = ((DataSourceRootReference) rootSelection).getDataSourceId();
                    DataSourceType dsType = DataSourceManager.getType(dstName);
                    if (dsType != null) {
                        String dstDisplayName = dsType.getDisplayName(locale);
                        String instanceName = dsId;

                        // A null instance id means the default instance. Its node id is
                        // "s_default" for singleton types and "default" otherwise, so a singleton
                        // type "ds" gives "datasourceType.ds:s_default"; handleSaveAction maps
                        // both back to null.
                        if ("*".equals(dsId)) {
                            instanceName = Constants.I18N.getHtmlString(locale, "allInstances");
                        } else if (dsId == null) {
                            instanceName = Constants.I18N.getHtmlString(locale, "defaultInstance");
                            dsId = DataSourceManager.isSingleton(dstName) ? "s_default" : "default";
                        }

                        textId = "datasourceType." + dstName + ':' + dsId;
                        textValue = Constants.I18N.getHtmlString(locale, "dataSourceAndInstance", dstDisplayName, instanceName);
                    }
                }
            }

            out.append("<label for=\"").append(guid).append("_" + ROOT_BASE + "\" style=\"padding-right: 3px\">")
               .append(Constants.I18N.getString(locale, "from"))
               .append("</label><input type=\"hidden\" name=\"").append(ROOT_BASE);
            // With no node id, the value attribute is omitted, so the hidden field submits empty.
            if (textId != null) {
                out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(textId));
            }
            out.append("\"/><input type=\"text\" name=\"").append(ROOT_BASE).append("Text").append("\" ")
               .append("id=\"").append(guid).append('_').append(ROOT_BASE).append("\" class=\"").append("dropDownField")
               .append("\" size=\"72");
            if (textValue != null) {
                out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(textValue));
            }

            out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>" +
                    "<tr><td></td>" +
                    "<td><label style=\"padding-right: 5px\">").append(Constants.I18N.getString(locale, "path")).append("</label>");

            // The tree selection is set to the current root, so an unchanged form saves the same
            // root reference.
            rootReferenceTree.setSelectedNodeId(textId);
            // The path drop-down opens the properties tree with no type name;
            // updateDataPropertyTreeModel then resolves the type from the root reference tree
            // selection.
            RenderUtils.renderDropDown(out, ROOT_PATH, ROOT_COMBO_TEXT, "72", rootPath, rootPath,
                    "QueryEditor.showPropertiesTreeByType(this, '" + path + '/' + PROPERTIES_TREE_ID + "', '', true, true)",
                    null, false, true);
        } else {
            // A derived query is expected to have a root selection; it is shown in the display
            // notation and cannot be edited.
            assert rootSelection != null;
            appendValue(out, rootSelection);
        }
        out.append("</td></tr>");
    }

    /**
     * A query with parameters first opens the input dialog, created once and reused.
     * processTestResults later runs the query with the values entered there. Without parameters
     * the query runs at once.
     */
    @Override
    protected String getTestDialogPath(ActionContext actionContext) throws IOException {
        Collection<QueryParameter> inputs = getCurrentDefinition().getParameters();

        if (!inputs.isEmpty()) {
            if (typedInputValuesDialog == null) {
                typedInputValuesDialog = new TypedInputValues(path);
                addComponent(typedInputValuesDialog);
            }
            typedInputValuesDialog.setInputs(actionContext, inputs, module);
            return typedInputValuesDialog.getPath();
        }

        setupQueryResultsDialog(actionContext);
        return queryResultsDialog.getPath();
    }

    /**
     * Creates the results dialog once. Each call makes a new tracker for the current definition
     * and starts it as a session task. The dialog gets the tracker so it can show results or
     * errors once the task finishes.
     */
    private void setupQueryResultsDialog(@NotNull ComponentContext componentContext) {
        if (queryResultsDialog == null) {
            queryResultsDialog = new TestResults(path, Constants.I18N, "queryResults", "queryNoResults",
                    "cantExecuteQuery");
            addComponent(queryResultsDialog);
        }

        // typedInputValuesDialog may still be null here; the tracker reads it only when the query
        // has parameters, which is when getTestDialogPath creates it.
        TestResults.EvaluationTracker evaluationTracker
                = new EvaluationTrackerImpl(componentContext, typedInputValuesDialog, getCurrentDefinition());

        // Run the query as a session task.
        TASK_MANAGER_SERVICE.start(evaluationTracker, componentContext.getSubSessionId(), QueueType.session, 50);
        queryResultsDialog.setResults(evaluationTracker);
    }

    /**
     * Clears old messages, saves the submitted form into the working copy, and returns this
     * editor's path so it re-renders.
     */
    @ProcessAction (PROCESS_ACTION)
    public String processProcess(ActionContext actionContext) throws IOException {
        log.clear();
        handleSaveAction(actionContext);
        return path;
    }

    /**
     * Opens the sub-type dialog for one condition field. A new selector is created on each call;
     * its filter is cleared only when a different field asks, and the typed name is preselected.
     * Returns null when no selection type is known.
     */
    @ProcessAction ("editSubType")
    public String processEditType(@NotNull ActionContext actionContext) throws IOException {
        String fieldId = actionContext.getParameter("nodeId");
        assert fieldId != null;
        typeSelectorDialog = getSubTypeSelector();
        if (typeSelectorDialog != null) {
            if (!fieldId.equals(lastEditSubTypeFieldId)) {
                lastEditSubTypeFieldId = fieldId;
                typeSelectorDialog.clearFilterModel();
            }

            String subTypeName = StringUtils.trimToEmpty(actionContext.getParameter("name"));
            typeSelectorDialog.setType(TypeRegistry.getType(subTypeName), actionContext);
            typeSelectorDialog.setUniqueId(fieldId);
            return typeSelectorDialog.getPath();
        }
        return null;
    }

    /**
     * If the dialog's validation returns a path, that path is returned. Otherwise the chosen type
     * is sent to the client in an X-JSON header as typeId (qualified name) and typeName (display
     * name), and this editor's path is returned.
     */
    @ProcessAction ("validateSubType")
    public String processSetType(ActionContext actionContext) throws DataSourceException {
        if (typeSelectorDialog != null) {
            String resultPath = typeSelectorDialog.validateType(actionContext);
            if (resultPath != null) {
                return resultPath;
            }

            Type type = typeSelectorDialog.getType();
            if (type != null) {
                StringBuilder sb = new StringBuilder(64);
                sb.append("{\"typeId\":\"").append(type.getQualifiedName());
                sb.append("\", \"typeName\":\"").append(TypeUtils.getTypeDisplayName(type, actionContext.getLocale()));
                sb.append("\"}");
                actionContext.addHeader("X-JSON", sb.toString());
            }
        }

        return path;
    }

    /**
     * Runs after the parameter dialog is submitted, so typedInputValuesDialog has been created by
     * getTestDialogPath. If any input is still unspecified, a warning is sent and no dialog path
     * is returned.
     */
    @ProcessAction ("testResults")
    public String processTestResults(ActionContext actionContext) throws IOException {
        if (!typedInputValuesDialog.getUnspecifiedInputs().isEmpty()) {
            actionContext.sendWarning(Constants.I18N, "missingQueryParametersError");
            return null;
        }

        setupQueryResultsDialog(actionContext);
        return queryResultsDialog.getPath();
    }

    /**
     * The top-N line uses fixed English text; the string may be a number or "{param}".
     */
    private static void displayTopN(Writer out, QueryEntity query) throws IOException {
        appendIndents(out, 1);

        String format;
        if (query.isTopNExcluded()) {
            format = "return everything except the top {0} objects";
        } else {
            format = "return the top {0} objects";
        }

        Object[] args = new Object[] { query.getTopNString() };
        out.write(MessageFormat.format(format, args) + "<br/>");
    }

    /**
     * Returns an options model that represents the parameters that return a particular data type.
     * Skip Parameters with no name, no type name, or no type.
     *
     * @param firstOption  the first option in the selection.
     * @param parameters   Parameters to check.
     * @return Options representing parameters
     */
    private StringOptionsModel getParametersOptions(@Nullable String firstOption, @NotNull Collection<QueryParameter> parameters) {
        List<String> options = new ArrayList<String>();

        if (firstOption != null) {
            options.add(firstOption);
        }

        for (TypedInput param : parameters) {
            String name = param.getName();
            if (StringUtils.isEmpty(name)) {
                continue;
            }

            String typeName = param.getTypeName();
            if (StringUtils.isEmpty(typeName)) {
                continue;
            }

            Type type = param.getValueType();
            if (type == null) {
                continue;
            } else if (firstOption == null || hasType(type)) {
                String optionText = "{" + param.getName() + "}";
                options.add(optionText);
            }
        }

        return new StringOptionsModel(null, options);
    }

    /**
     * Returns true if this item contains an item of the specified type.
     * <p>
     * This could be the item type or indirectly through one of its properties.
     *
     * @param type  The Data Object Type to look for.
     * @return True if this item contains an item of the specified type.
     */
    public boolean hasType(@NotNull Type type) {
        // Checks whether selectedType is assignable from the type, then tries each public
        // property's value type depth first and returns at the first match; selectedType must
        // already be set.
        if (TypeSupport.isAssignableFrom(selectedType, type)) {
            return true;
        }

        for (Property property : type.getPublicProperties()) {
            if (hasType(property.getValueType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Renders one condition as a table row: a wrap menu on the left and the condition's own
     * controls on the right. Child levels append "_<index>", so the second child of root "_0" is
     * "_0_1". A hidden type field is written for every kind except comparison, which writes its
     * own.
     */
    private void renderEditableExpression(RenderContext renderContext, QueryEntity query, Condition condition,
            String level, Map<String, String> validations, boolean submitOnNextDelete) throws IOException {

        String contextPath = renderContext.getContextPath();
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();
        String conditionType = null;
        boolean printedType = false;

        out.write("<tr valign=\"top\"><td>");
        // The wrap menu offers only and/or/not; the chosen kind becomes a new parent of this
        // condition on save.
        renderAddConditionMenu(renderContext, "wrapCondition", level, true, "wrapCondition", locale, themePath, imageExt);
        out.write("</td><td>");

        if (condition instanceof Conditions) {
            Conditions cs = (Conditions) condition;
            String addConditionTitle;

            if (cs instanceof ConditionsOr) {
                conditionType = CONDITION_OR;
                addConditionTitle = "addConditionToOr";
            } else {
                conditionType = CONDITION_AND;
                addConditionTitle = "addConditionToAnd";
            }

            // The and/or choice is a select named like the type field, so switching it on the
            // client changes the group kind on save.
            RenderUtils.renderSelect(out, locale, EXPRESSION + TYPE + level, conditionType, CONDITION_OPTIONS, false, null);
            out.write(' ');
            renderDeleteRowImage(out, contextPath, locale, "deleteCondition", themePath, imageExt, submitOnNextDelete);

            int num_children = cs.getConditions().size();
            String childLevelPrefix = level + "_";

            if (0 < num_children) {
                out.write(SMALL_INDENT_TABLE);

                for (int i = 0; i < num_children; ++i) {
                    Condition child = (cs.getConditions().get(i));
                    String childLevel = childLevelPrefix + i;

                    // Children of a group get submitOnNextDelete false, so deleting a nested group
                    // or NOT row is handled on the client only.
                    renderEditableExpression(renderContext, query, child, childLevel, validations, /*submitOnNextDelete*/ false);
                }

                out.write("</table>");
            } else {
                out.write("<br/>");
            }

            // The add menu under a group targets this group's level, and loadCondition appends the
            // new child when LEVEL_TO_ADD matches.
            renderAddConditionMenu(renderContext, "addCondition", level, false, addConditionTitle, locale, themePath, imageExt);
        } else if (condition instanceof ConditionComparison) {
            conditionType = CONDITION_COMPARISON;
            renderComparisonCondition(query, (ConditionComparison) condition, level, selectedType, renderContext);
            printedType = true;
        } else if (condition instanceof ConditionIsNull) {
            conditionType = CONDITION_IS_NULL;
            ConditionIsNull cis = (ConditionIsNull) condition;
            // Is-null offers a property path or a parameter with an optional path. The input not
            // chosen is disabled, and the parameter option is disabled when no parameter
            // qualifies.
            out.write(Constants.I18N.getHtmlString(locale, "pathIsNull"));

            Object object = cis.getObject();
            boolean isPath = object instanceof Path;
            boolean isParameterReference = object instanceof ParameterReference;

            StringOptionsModel parametersOptions = getParametersOptions(null, query.getParameters());
            boolean hasParameters = !parametersOptions.isEmpty();

            String objectPath = null;
            if (isPath) {
                objectPath = ((Path) object).getPath();
            }

            out.write("<table><tr><td>");
            RenderUtils.renderRadio(out, EXPRESSION + IS_SET_TYPE + level, TYPE_PATH, isPath, false, SUBMIT_ON_CLICK);
            RenderUtils.renderLabel(out, Constants.I18N, locale, TYPE_PATH, EXPRESSION + IS_SET_TYPE + level + '_' + TYPE_PATH);
            out.write(" </td><td>");
            RenderUtils.renderDropDown(out, EXPRESSION + IS_SET_PATH + level, EXPRESSION + IS_SET_PATH_COMBO_TEXT + level, "20",
                    objectPath, objectPath, "QueryEditor.showPropertiesTreeByType(this, '" + path + '/' + PROPERTIES_TREE_ID +
                            "', '" + query.getSelectionTypeName() + "', false, true)", null, selectedType == null || !isPath, true);

            String objectParameterName = "";
            String objectParameterPath = "";

            if (isParameterReference) {
                ParameterReference pr = (ParameterReference) object;
                objectParameterName = pr.getParameterName();
                Path prPath = pr.getPath();
                if (prPath != null) {
                    objectParameterPath = prPath.getPath();
                }
            }

            out.write("</td></tr><tr><td>");
            RenderUtils.renderRadio(out, EXPRESSION + IS_SET_TYPE + level, TYPE_PARAM, hasParameters && isParameterReference,
                    !hasParameters, SUBMIT_ON_CLICK);
            RenderUtils.renderLabel(out, Constants.I18N, locale, "fromParameter",
                    EXPRESSION + IS_SET_TYPE + level + '_' + TYPE_PARAM);
            out.write(" </td><td>");
            // Changing the parameter clears the stale value and the path below the old parameter.
            String[][] clearObjValue = new String[][] {
                    { "onchange", "form." + EXPRESSION + IS_SET_VALUE + level + ".value='';" +
                            "form." + EXPRESSION + IS_SET_PARAM_PATH + level + ".value='';" +
                            "form." + EXPRESSION + IS_SET_PARAM_PATH_COMBO_TEXT + level + ".value='';"
                    }
            };
            String paramFieldName = EXPRESSION + IS_SET_PARAM + level;
            // The current parameter is preselected as "{name}"; a condition without a parameter
            // reference yields "{}".
            RenderUtils.renderSelect(out, locale, paramFieldName, "{" + objectParameterName + "}",
                                     parametersOptions, (!hasParameters || !isParameterReference), clearObjValue);

            out.write(' ');
            out.write(Constants.I18N.getString(locale, "withPath"));
            out.write(' ');

            RenderUtils.renderDropDown(out, EXPRESSION + IS_SET_PARAM_PATH + level, EXPRESSION + IS_SET_PARAM_PATH_COMBO_TEXT + level,
                                       "20", objectParameterPath, objectParameterPath,
                                       "QueryEditor.showPropertiesTreeByField(this, '" + path + '/' + PROPERTIES_TREE_ID
                                               + "', '" + paramFieldName + "', false, true)",
                                       null, ((!hasParameters || !isParameterReference)), true);
            out.write(" </td></tr></table>");
            renderDeleteRowImage(out, contextPath, locale, "deleteCondition", themePath, imageExt, true);
        } else if (condition instanceof ConditionIsSubType) {
            conditionType = CONDITION_IS_SUB_TYPE;
            ConditionIsSubType cist = (ConditionIsSubType) condition;
            out.write(Constants.I18N.getHtmlString(locale, "objectIsSubType"));
            out.write("&nbsp;");
            // The sub-type text is required on the client for every is-subtype row.
            validations.put(EXPRESSION + IS_SUB_COMBO_TEXT + level, "[new ValidateRequired()]");

            String subTypeName = cist.getTypeName();
            // The input and the selector wiring are written only when selectedType has sub-types,
            // taken from the per-type cache.
            Collection<Type> types = getAllSubTypes(selectedType);
            if (types != null && !types.isEmpty()) {
                Type type = TypeRegistry.getType(subTypeName);
                String displayName = TypeUtils.getTypeDisplayName(type, locale);
                String name = EXPRESSION + IS_SUB_TYPE_TYPE + level;
                out.append("<input type=\"text\" id=\"").append(name).append("\" autocomplete=\"off\"")
                        .append("class=\"popupField\" value=\"").append(StringEscapeUtils.escapeHtml(displayName))
                        .append("\" style=\"width:250px\"/>");
                RenderUtils.renderHidden(out, name, subTypeName);

                // A new selector is created and preset to the current type. The script connects
                // the text input to the selector's table and filter form by their component paths.
                ItemTypeSelector subTypeSelector = getSubTypeSelector();
                TypeSelector selector = (TypeSelector) subTypeSelector.getComponent("");
                subTypeSelector.setType(type, renderContext);

                LargeDataTable table = selector.getTable();
                FilterForm form = table.getFilterForm();
                assert form != null;
                Writer scriptOut = renderContext.getScriptOut();
                scriptOut.append("QueryEditor.createEditSubType(\"").append(name).append("\", \"").append(path).append("\", \"")
                        .append(table.getPath()).append("\", \"").append(form.getPath()).append("\");");
            }


            renderDeleteRowImage(out, contextPath, locale, "deleteCondition", themePath, imageExt, true);
        } else if (condition instanceof ConditionNot) {
            conditionType = CONDITION_NOT;
            ConditionNot cn = (ConditionNot) condition;
            Condition subCondition = cn.getCondition();
            RenderUtils.renderLabel(out, Constants.I18N, locale, CONDITION_NOT);
            renderDeleteRowImage(out, contextPath, locale, "deleteCondition", themePath, imageExt, submitOnNextDelete);
            // A NOT with a child renders it at level + "_0" with submitOnNextDelete true; without
            // a child, a menu to set one is shown.
            if (subCondition != null) {
                out.write(SMALL_INDENT_TABLE);
                renderEditableExpression(renderContext, query, cn.getCondition(), level + "_0", validations, /* submitOnNextDelete= */ true);
                out.write("</table>");
            } else {
                renderAddConditionMenu(renderContext, "addNot", level, false, "setConditionForNot", locale, themePath, imageExt);
            }
        }

        // This hidden type field is what ParameterCounts collects and loadCondition reads to learn
        // the kind at this level.
        if (!printedType) {
            RenderUtils.renderHidden(out, EXPRESSION + TYPE + level, conditionType);
        }
        out.write("</td></tr>");
   }

    /**
     * Lays out a comparison in three rows of path, literal value and parameter for each side, with
     * the operator select spanning them. Each side's radio group shares one name with the values
     * path, value and param; loadComparisonCondition reads them back under the same level.
     */
    private void renderComparisonCondition(QueryEntity query, ConditionComparison conditionComparison, String level,
            Type objectType, RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();

        Object lhs = conditionComparison.getLHS();
        boolean lhsIsPath = lhs instanceof Path;
        boolean lhsIsParameterReference = lhs instanceof ParameterReference;
        // Anything that is neither a Path nor a ParameterReference counts as a literal value and
        // fills the text input through toString.
        boolean lhsIsValue = !(lhsIsPath || lhsIsParameterReference);

        Object rhs = conditionComparison.getRHS();
        boolean rhsIsPath = rhs instanceof Path;
        boolean rhsIsParameterReference = rhs instanceof ParameterReference;
        boolean rhsIsValue = !(rhsIsPath || rhsIsParameterReference);

        out.write("<table><tr><td>");

        String lhsPath = null;
        if (lhsIsPath) {
            lhsPath = ((Path) lhs).getPath();
        }

        out.write("<table><tr><td>");
        RenderUtils.renderRadio(out, EXPRESSION + LHS_TYPE + level, TYPE_PATH, lhsIsPath, false, SUBMIT_ON_CLICK);
        RenderUtils.renderLabel(out, Constants.I18N, locale, TYPE_PATH, EXPRESSION + LHS_TYPE + level + '_' + TYPE_PATH);
        out.write(" </td><td>");
        RenderUtils.renderDropDown(out, EXPRESSION + LHS_PATH + level, EXPRESSION + LHS_PATH_COMBO_TEXT + level, "20",
                lhsPath, lhsPath, "QueryEditor.showPropertiesTreeByType(this, '" + path + '/' + PROPERTIES_TREE_ID +
                "', '" + query.getSelectionTypeName() + "', false, true)", null, objectType == null || !lhsIsPath, true);
        out.write("</td><td rowspan=\"3\">");
        out.write("&nbsp;");
        ComparisonOperator operator = conditionComparison.getOperator();
        RenderUtils.renderSelect(out, locale, EXPRESSION + OPERATOR + level, operator.name(), OPERATOR_OPTIONS, false, CONDITION_OPERATOR_ON_CHANGE);
        out.append("<div>");
        String caseInsensitiveName = EXPRESSION + CASE_INSENSITIVE + level;
        // The case-insensitive checkbox is disabled unless the operator is one that
        // operatorSupportsCaseSensitivity accepts.
        RenderUtils.renderCheckbox(out, caseInsensitiveName,
            null, conditionComparison.isCaseInsensitive(), !operatorSupportsCaseSensitivity(operator), null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "caseInsensitive", caseInsensitiveName);
        out.append("</div>");
        out.append("</td><td>");

        String rhsPath = null;
        if (rhsIsPath) {
            rhsPath = ((Path) rhs).getPath();
        }
        RenderUtils.renderRadio(out, EXPRESSION + RHS_TYPE + level, TYPE_PATH, rhsIsPath, false, SUBMIT_ON_CLICK);
        RenderUtils.renderLabel(out, Constants.I18N, locale, TYPE_PATH, EXPRESSION + RHS_TYPE + level + '_' + TYPE_PATH);
        out.write(" </td><td>");
        RenderUtils.renderDropDown(out, EXPRESSION + RHS_PATH + level, EXPRESSION + RHS_PATH_COMBO_TEXT + level, "20",
                rhsPath, rhsPath, "QueryEditor.showPropertiesTreeByType(this, '" + path + '/' + PROPERTIES_TREE_ID +
                "', '" + query.getSelectionTypeName() + "', false, true)", null, objectType == null || !rhsIsPath, true);
        out.write("</td></tr>");

        out.write("<tr><td>");
        RenderUtils.renderRadio(out, EXPRESSION + LHS_TYPE + level, TYPE_VALUE, lhsIsValue, false, SUBMIT_ON_CLICK);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "specificValue", EXPRESSION + LHS_TYPE + level + '_' + TYPE_VALUE);
        out.write(" </td><td>");
        RenderUtils.renderTextInput(out, EXPRESSION + LHS_VALUE + level, "30", lhsIsValue ? lhs.toString() : null, !lhsIsValue, null);
        out.write(" </td><td>");
        RenderUtils.renderRadio(out, EXPRESSION + RHS_TYPE + level, TYPE_VALUE, rhsIsValue, false, SUBMIT_ON_CLICK);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "specificValue", EXPRESSION + RHS_TYPE + level + '_' + TYPE_VALUE);
        out.write("</td><td>");
        RenderUtils.renderTextInput(out, EXPRESSION + RHS_VALUE + level, "30", rhsIsValue ? rhs.toString() : null, !rhsIsValue, null);
        out.write("</td></tr>");

        StringOptionsModel parametersOptions = getParametersOptions(null, query.getParameters());
        boolean hasParameters = !parametersOptions.isEmpty();

        String lhsParameterName = "";
        String lhsParameterPath = "";
        if (lhsIsParameterReference) {
            ParameterReference pr = (ParameterReference) lhs;
            lhsParameterName = pr.getParameterName();
            Path prPath = pr.getPath();
            if (prPath != null) {
                lhsParameterPath = prPath.getPath();
            }
        }


        out.write("<tr><td>");
        RenderUtils.renderRadio(out, EXPRESSION + LHS_TYPE + level, TYPE_PARAM, hasParameters && lhsIsParameterReference,
                !hasParameters, SUBMIT_ON_CLICK);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "fromParameter", EXPRESSION + LHS_TYPE + level + '_' + TYPE_PARAM);
        out.write(" </td><td>");
        String[][] clearLhsValue = new String[][] {
                { "onchange", "form." + EXPRESSION + LHS_VALUE + level + ".value='';" +
                        "form." + EXPRESSION + LHS_PARAM_PATH + level + ".value='';" +
                        "form." + EXPRESSION + LHS_PARAM_PATH_COMBO_TEXT + level + ".value='';"
                }
        };
        String paramFieldName = EXPRESSION + LHS_PARAM + level;
        RenderUtils.renderSelect(out, locale, paramFieldName, "{" + lhsParameterName + "}",
                                 parametersOptions, (!hasParameters || !lhsIsParameterReference), clearLhsValue);

        out.write(' ');
        out.write(Constants.I18N.getString(locale, "withPath"));
        out.write(' ');

        RenderUtils.renderDropDown(out, EXPRESSION + LHS_PARAM_PATH + level, EXPRESSION + LHS_PARAM_PATH_COMBO_TEXT + level, "20",
                lhsParameterPath, lhsParameterPath, "QueryEditor.showPropertiesTreeByField(this, '" + path + '/' + PROPERTIES_TREE_ID +
                "', '" + paramFieldName + "', false, true)",
                null, (!hasParameters || !lhsIsParameterReference), true);

        String rhsParameterName = "";
        String rhsParameterPath = "";
        if (rhsIsParameterReference) {
            ParameterReference pr = (ParameterReference) rhs;
            rhsParameterName = pr.getParameterName();
            Path prPath = pr.getPath();
            if (prPath != null) {
                rhsParameterPath = prPath.getPath();
            }
        }


        out.write(" </td><td>");
        RenderUtils.renderRadio(out, EXPRESSION + RHS_TYPE + level, TYPE_PARAM, hasParameters && rhsIsParameterReference,
                !hasParameters, SUBMIT_ON_CLICK);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "fromParameter", EXPRESSION + RHS_TYPE + level + '_' + TYPE_PARAM);
        out.write("</td><td>");
        String[][] clearRhsValue = new String[][] {
                { "onchange", "form." + EXPRESSION + RHS_VALUE + level + ".value='';" +
                        "form." + EXPRESSION + RHS_PARAM_PATH + level + ".value='';" +
                        "form." + EXPRESSION + RHS_PARAM_PATH_COMBO_TEXT + level + ".value='';"
                }
        };
        paramFieldName = EXPRESSION + RHS_PARAM + level;
        RenderUtils.renderSelect(out, locale, paramFieldName, "{" + rhsParameterName + "}",
                                 parametersOptions, (!hasParameters || !rhsIsParameterReference), clearRhsValue);

        out.write(' ');
        out.write(Constants.I18N.getString(locale, "withPath"));
        out.write(' ');

        RenderUtils.renderDropDown(out, EXPRESSION + RHS_PARAM_PATH + level, EXPRESSION + RHS_PARAM_PATH_COMBO_TEXT + level, "20",
                rhsParameterPath, rhsParameterPath,
                "QueryEditor.showPropertiesTreeByField(this, '" + path + '/' + PROPERTIES_TREE_ID + "', '" + paramFieldName +
                        "', false, true)",
                null, (!hasParameters || !rhsIsParameterReference), true);
        out.write("</td></tr></table>");
        out.write("</td><td style=\"vertical-align: top;\">");
        renderDeleteRowImage(out, renderContext.getContextPath(), locale, "deleteCondition", themePath, imageExt, true);
       RenderUtils.renderHidden(out, EXPRESSION + TYPE + level, CONDITION_COMPARISON);
        out.write("</td></tr></table>");
   }

    /**
     * Only equals, notEquals and like have a case-insensitive form; loadComparisonCondition reads
     * the checkbox only for these.
     */
    private static boolean operatorSupportsCaseSensitivity(@NotNull ComparisonOperator operator) {
        return ComparisonOperator.equals.equals(operator) ||
               ComparisonOperator.notEquals.equals(operator) ||
               ComparisonOperator.like.equals(operator);
    }

    /**
     * Get all of the sub-types of a data object type.
     *
     * @param objectType Data object type for which to get sub-types.
     * @return All sub-types
     */
    @Nullable
    private Collection<Type> getAllSubTypes(@NotNull Type objectType) {
        // The cache is keyed by reference identity, so a distinct but equal Type instance
        // recomputes the list. The scan covers every registered namespace and keeps each type for
        // which TypeSupport.isSuperType holds between objectType, cast to SimpleType, and that
        // type's super type.
        if (objectType == subTypeParentType) {
            return subTypes;
        }

        List<Type> newTypes = new ArrayList<Type>();
        for (Namespace namespace : TypeRegistry.getNamespaces()) {
            Collection<Type> types = TypeRegistry.getTypes(namespace.getName());
            assert types != null : "Types not found for namespace: " + namespace;
            for (Type dataType : types) {
                if (TypeSupport.isSuperType((SimpleType) objectType, dataType.getSuperType())) {
                    newTypes.add(dataType);
                }
            }

            subTypeParentType = objectType;
            subTypes = newTypes;
        }
        return subTypes;
    }

    /**
     * Same test as getAllSubTypes, but it returns at the first match and does not touch the cache.
     */
    private static boolean hasSubTypes(Type objectType) {
        for (Namespace namespace : TypeRegistry.getNamespaces()) {
            Collection<Type> types = TypeRegistry.getTypes(namespace.getName());
            assert types != null : "Types not found for data source: " + namespace;
            for (Type dataType : types) {
                if (TypeSupport.isSuperType((SimpleType) objectType, dataType.getSuperType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the query for the test dialog. It holds the definition and the optional parameter
     * dialog, and fills the inherited results, traceInfo, executionTime or errorMessage fields
     * that the dialog reads.
     */
    private static class EvaluationTrackerImpl extends TestResults.EvaluationTracker {
        private QueryEntity query;
        private TypedInputValues inputDialog;

        public EvaluationTrackerImpl(@NotNull ComponentContext componentContext, @Nullable TypedInputValues inputDialog,
                @NotNull QueryEntity query) {
            super(componentContext);
            this.inputDialog = inputDialog;
            this.query = query;
        }

        @Override
        protected void execute(@NotNull ComponentContext componentContext) {
            // Test runs always span the automatic all-time range. Parameter values come from the
            // dialog only when the query declares parameters.
            SpecificTimeRange timeRange = CustomTimeRange.createAllTimeRangeAuto();
            List<Object> parameterValues;
            if (!query.getParameters().isEmpty()) {
                parameterValues = inputDialog.getEvaluatedValuesAsList(componentContext);
            } else {
                parameterValues = Collections.emptyList();
            }

            try {
                long start = System.currentTimeMillis();
                traceInfo = new ArrayList<String>();
                List<?> testResults = QueryManager.getQueryTestingResults(componentContext, query, timeRange, parameterValues, traceInfo);
                // A null result list becomes an empty one, so the dialog shows "no results" rather
                // than failing.
                results = (testResults != null) ? testResults : Collections.emptyList();
                long finish = System.currentTimeMillis();
                executionTime = finish - start;
            } catch (DataSourceException e) {
                // A failed run leaves results unset; the message falls back to toString when the
                // exception has no message.
                errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }
        }
    }

    /**
     * Writes a popup menu whose id is menuId + level, e.g. "addCondition_0_1", and an add image
     * that opens it. In logic-only mode, leaf kinds are left out and the options become wrap
     * actions; only the add mode gets the indent div.
     */
    private static void renderAddConditionMenu(RenderContext renderContext, String menuId, String level, boolean onlyLogicOperators,
                                               String addConditionTitle, Locale locale, String themePath, String imageExt) throws IOException {
        String contextPath = renderContext.getContextPath();
        Writer out = renderContext.getOut();
        out.append("<ul id=\"").append(menuId).append(level).append("\" class=\"popupMenu\">");

        if (!onlyLogicOperators) {
            renderAddConditionMenuOption(out, level, CONDITION_COMPARISON, onlyLogicOperators, locale);
            renderAddConditionMenuOption(out, level, CONDITION_IS_NULL, onlyLogicOperators, locale);
            renderAddConditionMenuOption(out, level, CONDITION_IS_SUB_TYPE, onlyLogicOperators, locale);
        }
        renderAddConditionMenuOption(out, level, CONDITION_AND, onlyLogicOperators, locale);
        renderAddConditionMenuOption(out, level, CONDITION_OR, onlyLogicOperators, locale);
        renderAddConditionMenuOption(out, level, CONDITION_NOT, onlyLogicOperators, locale);

        out.write("</ul>");

        if (!onlyLogicOperators) {
            out.write(SMALL_INDENT_DIV);
        }
        RenderUtils.renderImage(out, contextPath, Constants.I18N, locale, themePath + "/images/actions/addItem" + imageExt, addConditionTitle,
                null, "9", "9", new String[][] {
                { "onclick", "PopupMenu.show(this, '" + menuId + level + "')" }, {"style", "cursor: pointer;"}
        });
        if (!onlyLogicOperators) {
            out.write("</div>");
        }
    }

    private static void renderAddConditionMenuOption(Writer out, String level, String conditionType, boolean doWrap,
            Locale locale) throws IOException {
        // The caller passes onlyLogicOperators as doWrap, so logic-only menus call wrapCondition
        // and others call addCondition, with the level and kind. Labels use the key prefixed
        // "wrap_" when wrapping.
        out.append("<li onmouseup=\"Component.invoke('currentEditor', '").append(doWrap ? "wrap" : "add").append("Condition', ['")
           .append(level).append("', '").append(conditionType).append("'])\">")
           .append(Constants.I18N.getString(locale, (doWrap ? "wrap_" : "") + conditionType)).append("</li>");
    }

    /**
     * The client's QueryEditor.handleAdd gets the item name; the ADD_ITEM values read on save use
     * the same names.
     */
    private static void renderAddItemImage(Writer out, String contextPath, Locale locale, String title, String itemName, String indentDiv,
            String themePath, String imageExt) throws IOException {
        if (indentDiv != null) {
            out.write(indentDiv);
        }
        String[][] addAndSubmit = new String[][] { { "onclick", "QueryEditor.handleAdd('" + itemName + "');" },
                { "style", "cursor: pointer;" }};
        RenderUtils.renderImage(out, contextPath, Constants.I18N, locale, themePath + "/images/actions/addItem" + imageExt, title,
                null, "9", "9", addAndSubmit);
        if (indentDiv != null) {
            out.write("</div>");
        }
    }

    /**
     * submitForm chooses the attribute set that submits after deleting the row instead of only
     * changing the page.
     */
    private static void renderDeleteRowImage(Writer out, String contextPath, Locale locale, String title, String themePath,
            String imageExt, boolean submitForm) throws IOException {
        out.write("&nbsp;");
        RenderUtils.renderImage(out, contextPath, Constants.I18N, locale, themePath + "/images/actions/deleteItem" + imageExt, title,
            null, "9", "9", submitForm ? DELETE_TABLE_ROW_AND_SUBMIT : DELETE_TABLE_ROW);
    }

    /**
     * Copies the submitted form into the working copy. The order is: common fields and flags,
     * roles, parameters, root and depth, aggregations, top-N, order-by keys, then the condition
     * tree; a count-change check follows before the inherited save. Checkbox flags are true when
     * the parameter is present at all.
     */
    @Override
    protected void handleSaveAction(ActionContext actionContext) {
        Locale locale = actionContext.getLocale();
        QueryEntity query = getWorkingCopy();
        boolean isDerived = query instanceof DerivedQueryEntity;

        updateCommonFields(actionContext, query);

        query.setRootQuery(actionContext.getParameter(ROOT_QUERY) != null);
        query.setHideRoot(actionContext.getParameter(HIDE_ROOT) != null);
        query.setIgnoreReferences(actionContext.getParameter("ignoreReferences") != null);

        query.setRelevantRoles(relevantRolesModel.getSelected());
        query.setAllowedRoles(allowedRolesModel.getSelected());

        // Counts the indexed aggregation and order-by fields and sorts the condition type keys
        // from this submit's parameter names.
        ParameterCounts parameterCounts = new ParameterCounts(actionContext.getParameterMap().keySet());

        // Parameters are added before the later fallbacks that call query.getFirstParameter().
        query.addParameters(parametersEditor.getTypedInputs());

        String addItemValue = actionContext.getParameter(ADD_ITEM);

        if (!isDerived) {
            NormalQueryEntity normalQuery = (NormalQueryEntity) query;
            String rootPath = StringUtils.trimToEmpty(actionContext.getParameter(ROOT_PATH));
            String nodeId = rootReferenceTree.getSelectedNodeId(actionContext);

            if (nodeId != null) {
                DataReference rootReference;

                // Node id parsing: "parameter.host" gives dot 10 and parameter "host"; the path
                // text becomes the DataPath below the root. With no node selected, the root
                // selection is left unchanged.
                int dot = nodeId.indexOf('.') + 1;
                if (nodeId.startsWith("datasourceType.")) {
                    int colon = nodeId.indexOf(':', dot);
                    String dst = nodeId.substring(dot, colon);
                    String inst = nodeId.substring(colon + 1);
                    // Both ids written for the default instance, default and s_default, map
                    // back to null, the default instance.
                    rootReference = new DataSourceRootReferenceImpl(dst,
                            ("default".equals(inst) || "s_default".equals(inst)) ? null : inst, new DataPath(rootPath));
                } else {
                    String paramName = nodeId.substring(dot);
                    rootReference = new ParameterReferenceImpl(paramName, new DataPath(rootPath));
                }
                normalQuery.setRootSelection(rootReference);
            }

            // A missing or non-numeric depth leaves the stored depth unchanged, since
            // Integer.parseInt throws NumberFormatException for null too.
            try {
                normalQuery.setMaxDepth(Integer.parseInt(actionContext.getParameter(MAX_DEPTH)));
            } catch (NumberFormatException nfe) {
                // Do Nothing
            }
        }

        String aggregatePathPrefix = AGGREGATE + "_path_";
        String aggregateTypePrefix = AGGREGATE + "_type_";
        // Indexes may have gaps after rows were deleted on the client, so indexes are scanned
        // upward until as many type fields as were counted have been found. With aggregate_type_0
        // and aggregate_type_2, i visits 0, 1 and 2 and then stops.
        final int numAggregates = parameterCounts.getNumAggregates();
        int foundAggregates = 0;
        String aggTypeName;
        query.removeAllAggregations();  // Easy way out - delete all and re-add

        int i = 0;
        while (foundAggregates != numAggregates) {
            aggTypeName = actionContext.getParameter(aggregateTypePrefix + i);
            if (aggTypeName != null) {
                ++foundAggregates;
                aggTypeName = aggTypeName.trim();
                // AggregationType.valueOf throws IllegalArgumentException for a name that is not a
                // constant.
                AggregationType aggType = AggregationType.valueOf(aggTypeName);
                String aggregationPath = StringUtils.trimToEmpty(actionContext.getParameter(aggregatePathPrefix + i));
                AggregationImpl aggregation = new AggregationImpl();
                aggregation.setAggregationPath(aggregationPath);
                aggregation.setAggregationType(aggType);
                String syntheticPathPath = AGGREGATE_SYNTHETIC_PATH + "_path_" + i;
                String syntheticPathValue = AGGREGATE_SYNTHETIC_PATH + "_value_" + i;

                String sPath = actionContext.getParameter(syntheticPathPath);
                // When an identifying path is posted, its value field is expected alongside it;
                // both are trimmed.
                if (sPath != null) {
                    sPath = sPath.trim();
                    String sValue = actionContext.getParameter(syntheticPathValue).trim();
                    SyntheticPathImpl syntheticPath = new SyntheticPathImpl(sPath, sValue);
                    aggregation.setSyntheticPath(syntheticPath);
                } else if ((ADD_AGGREGATION_SYNTHETIC_PATH_ITEM + '_' + i).equals(addItemValue)) {
                    aggregation.setSyntheticPath(new SyntheticPathImpl());   // Add a blank synthetic path item to be filled in
                }

                query.addAggregation(aggregation);
            }

            ++i;
        }

        // Appended after the rebuilt list, so a new row appears last, as max with an empty path.
        if (ADD_AGGREGATION_ITEM.equals(addItemValue)) {
            // Append a new item at the end
            AggregationImpl aggregation = new AggregationImpl();
            aggregation.setAggregationType(AggregationType.max);  // Default to max with a blank path
            aggregation.setAggregationPath("");
            query.addAggregation(aggregation);
        }

        boolean isTopNSet = actionContext.getParameter(TOP_N_IS_SET) != null;

        if (isTopNSet) {
            // Any choice other than "param" is treated as a literal. A missing literal becomes
            // "1", and a missing parameter falls back to the query's first parameter as "{name}".
            String valueOrParam = actionContext.getParameter(TOP_N_VALUE_PARAM);
            boolean isValue = !TYPE_PARAM.equals(valueOrParam);
            String topN;
            if (isValue) {
                topN = actionContext.getParameter(TOP_N_VALUE);
                if (topN == null) {
                    topN = "1";
                }
            } else {
                topN = actionContext.getParameter(TOP_N_PARAM);
                if (topN == null) {
                    topN = "{" + query.getFirstParameter().getName() + "}";
                }
            }

            boolean isExclude = TRUE.equals(actionContext.getParameter(TOP_N_INCLUDE_EXCLUDE));

            // A bad value is logged as an error, but the exclude flag is still stored.
            try {
                query.setTopNString(topN);
            } catch (NumberFormatException nfe) {
                log.error(Constants.I18N.getString(locale, "badTopNValue"));
            }

            query.setTopNExcluded(isExclude);
        } else {
            // An unchecked box clears top-N entirely.
            query.setTopN(0, false, null);
        }

        // Same counted scan as for aggregations, over "orderByPath<i>"; the direction is passed on
        // as the raw submitted string.
        int numOrderBy = parameterCounts.getNumOrderBys();
        int foundOrderBy = 0;
        query.removeAllKeys(); // Easy way out - delete all and re-add
        int orderByIndex = 0;
        while (foundOrderBy != numOrderBy) {
            String orderByPath = actionContext.getParameter(ORDER_BY_PATH + orderByIndex);
            if (orderByPath != null) {
                ++foundOrderBy;
                orderByPath = orderByPath.trim();
                String direction = actionContext.getParameter(ORDER_BY_DIRECTION + orderByIndex);
                OrderByKeyImpl newKey = new OrderByKeyImpl(orderByPath, direction);
                query.addKey(newKey);
            }
            orderByIndex++;
        }
        if (ADD_ORDER_BY_ITEM.equals(addItemValue)) {
            // Append a new item at the end
            query.addKey(new OrderByKeyImpl("", "asc"));
        }

        // The sorted keys put the root first. loadCondition consumes the iterator recursively, so
        // the keys must be in parent-before-child order.
        expressionsParamsIterator = parameterCounts.getExpressionsIterator();
        if (haveMoreParameters()) {
            String conditionTypeKey = nextParameter();
            Condition root = loadCondition(actionContext, conditionTypeKey, query);
            query.setCondition(root);
        } else {
            // With no condition fields, the condition is cleared. A new root is created only when
            // the top-level menu was used; the hidden TYPE_TO_ADD field is always rendered, so it
            // is expected to be present.
            String levelToAdd = actionContext.getParameter(LEVEL_TO_ADD);
            String typeToAdd = actionContext.getParameter(TYPE_TO_ADD);

            query.setCondition(null);
            // An is-subtype condition cannot be added when the selection type has no sub-types; an
            // error is logged and no condition is set.
            if (CONDITION_IS_SUB_TYPE.equals(typeToAdd) && !hasSubTypes(selectedType)) {
                log.error(Constants.I18N.getString(locale, "badAddConditionNoSubType"));
            } else if (typeToAdd.length() > 0) {
                if (levelToAdd.length() == 0) {
                    // Only a top-level condition can be added here.
                    Condition root = addCondition(typeToAdd, locale);
                    if (root != null) {
                        query.setCondition(root);
                    }
                }
            }
        }

        // Check to see if a user changed the action to return item type from count to other types in agg queries 
        if (ModuleItemModalEditor.Mode.edit == mode) {
            Collection<Aggregation> tempAggregations = query.getAggregations();
            Collection<Aggregation> originAggregations = getOriginalDefinition().getAggregations();
            // Only need to check if original query has one aggregation.
            if (originAggregations.size() == 1) {
                for (Aggregation aggregation : originAggregations) {
                    if (checkReturnItemTypeChanged(aggregation, tempAggregations)) {
                        log.error(Constants.I18N.getString(locale, "queryReturnItemTypeChanged"));
                    }
                }
            }
        }

        super.handleSaveAction(actionContext);
    }

    /**
     * Makes a fresh condition of the requested kind. A comparison starts with equals, and an
     * is-subtype starts with the first sub-type, if any. Returns null only for an is-subtype
     * without sub-types; an unknown kind throws IllegalStateException.
     */
    private Condition addCondition(String conditionType, @NotNull Locale locale) {
        if (CONDITION_IS_SUB_TYPE.equals(conditionType) && !hasSubTypes(selectedType)) {
            log.error(Constants.I18N.getString(locale, "badAddConditionNoSubType"));
            return null;
        } else if (CONDITION_COMPARISON.equals(conditionType)) {
            ConditionComparisonImpl cond = new ConditionComparisonImpl();
            cond.setOperator(ComparisonOperator.equals);
            return cond;
        } else if (CONDITION_IS_NULL.equals(conditionType)) {
            return new ConditionIsNullImpl();
        } else if (CONDITION_IS_SUB_TYPE.equals(conditionType)) {
            ConditionIsSubTypeImpl conditionsIsSubType = new ConditionIsSubTypeImpl();
            String typeName = getInitialSubTypeName(selectedType);
            if (typeName != null) {
                conditionsIsSubType.setTypeName(typeName);
            }
            return conditionsIsSubType;
        } else if (CONDITION_NOT.equals(conditionType)) {
            return new ConditionNotImpl();
        } else if (CONDITION_AND.equals(conditionType)) {
            return new ConditionsAndImpl();
        } else if (CONDITION_OR.equals(conditionType)) {
            return new ConditionsOrImpl();
        } else {
            throw new IllegalStateException("Unexpected typeToAdd: " + conditionType);
        }
    }

    /**
     * Returns true if the type name is a valid subtype of objectType
     *
     * @param objectType    The selected object type.
     * @param fqTypeName    A data object type name to validate.
     * @return true if the type name is a valid subtype of objectType
     */
    private boolean isValidSubType(Type objectType, String fqTypeName) {
        // Compares qualified names against the cached sub-types of objectType; an empty or null
        // list yields false.
        Collection<Type> types = getAllSubTypes(objectType);
        if (types != null) {
            for (Type myType : types) {
                if (myType.getQualifiedName().equals(fqTypeName)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Get the Type Selector dialog appropriate to the current selected object type.
     *
     * @return The Type Selector dialog, or null if no type is selected.
     */
    @Nullable
    private ItemTypeSelector getSubTypeSelector() {
        // Creates and registers a new selector on every call. Its filter reads selectedType when
        // filtering and accepts only valid sub-types of that type.
        if (selectedType != null) {
            typeSelectorDialog = new ItemTypeSelector(path, typeAttrs, new Filter<Type>() {
                @Override
                public boolean accept(Type type) {
                    return isValidSubType(selectedType, type.getQualifiedName());
                }
            });
            addComponent(typeSelectorDialog);
            return typeSelectorDialog;
        }
        return null;
    }

    /**
     * Return the full name of the first valid subType for an object type.
     *
     * @param objectType    Input object type
     * @return  Name of a valid sub type, or null if no sub type exists.
     */
    @Nullable
    private String getInitialSubTypeName(@NotNull Type objectType) {
        // Returns the first sub-type in the cached list's order, which follows namespace order and
        // then registry order.
        Collection<Type> types = getAllSubTypes(objectType);
        if (types != null) {
            Iterator<Type> typeIterator = types.iterator();
            if (typeIterator.hasNext()) {
                Type type = typeIterator.next();
                return type.getQualifiedName();
            }
        }
        return null;
    }

    /**
     * Builds the condition named by one type key, taking its level from the key:
     * "expression_type_0_1" gives "_0_1". Groups and NOT pull their children from the following
     * keys. A pending add at this level appends a new child, and a pending wrap at this level puts
     * the result inside a new parent. An unknown kind yields null.
     */
    private Condition loadCondition(ComponentContext componentContext, String conditionTypeKey, QueryEntity query) {
        if (conditionTypeKey == null) {
            return null;
        }

        Object condition = null;
        String conditionType = componentContext.getParameter(conditionTypeKey);
        String levelToAdd = componentContext.getParameter(LEVEL_TO_ADD);
        String levelToWrap = componentContext.getParameter(LEVEL_TO_WRAP);
        String typeToAdd = componentContext.getParameter(TYPE_TO_ADD);
        assert typeToAdd != null : "invalid assumption that typeToAdd parameter is always set";
        String level = extractLevel(EXPRESSION + TYPE, conditionTypeKey);
        Locale locale = componentContext.getLocale();

        if (CONDITION_AND.equals(conditionType)) {
            condition = new ConditionsAndImpl();
            // Children are loaded only while keys remain; loadChildrenConditions stops at the
            // first key outside this condition's prefix and pushes it back.
            if (haveMoreParameters()) {
                loadChildrenConditions(componentContext, (Condition) condition, conditionTypeKey, query);
            }

            if (typeToAdd.length() > 0) {
                if (level.equals(levelToAdd)) {
                    Condition childCondition = addCondition(typeToAdd, locale);
                    if (childCondition != null) {
                        ((Conditions) condition).addCondition(childCondition);
                    }
                }
            }
        } else if (CONDITION_OR.equals(conditionType)) {
            condition = new ConditionsOrImpl();
            if (haveMoreParameters()) {
                loadChildrenConditions(componentContext, (Condition) condition, conditionTypeKey, query);
            }
            if (typeToAdd.length() > 0) {
                if (level.equals(levelToAdd)) {
                    Condition childCondition = addCondition(typeToAdd, locale);
                    if (childCondition != null) {
                        ((Conditions) condition).addCondition(childCondition);
                    }
                }
            }
        } else if (CONDITION_COMPARISON.equals(conditionType)) {
            condition = loadComparisonCondition(query, level, componentContext);
        } else if (CONDITION_NOT.equals(conditionType)) {
            condition = new ConditionNotImpl();
            if (haveMoreParameters()) {
                loadChildrenConditions(componentContext, (Condition) condition, conditionTypeKey, query);
            }
            if (typeToAdd.length() > 0) {
                if (level.equals(levelToAdd)) {
                    Condition childCondition = addCondition(typeToAdd, locale);
                    if (childCondition != null) {
                        ((ConditionNotImpl) condition).setCondition(childCondition);
                    }
                }
            }
        } else if (CONDITION_IS_NULL.equals(conditionType)) {
            ConditionIsNullImpl cis = new ConditionIsNullImpl();
            String isSetType = componentContext.getParameter(EXPRESSION + IS_SET_TYPE + level);
            if (TYPE_PATH.equals(isSetType)) {
                String lhsPath = componentContext.getParameter("expression" + IS_SET_PATH + level);
                assert lhsPath != null : "The path should not be null";
                cis.setObject(new DataPath(lhsPath));
            } else if (TYPE_PARAM.equals(isSetType)) {
                String param = EXPRESSION + IS_SET_PARAM + level;
                String paramName = componentContext.getParameter(param);
                // A disabled select is not submitted, so a missing name falls back to the first
                // parameter; "{host}" is stripped to "host".
                if (paramName == null) {
                    paramName = query.getFirstParameter().getName();
                } else if (paramName.startsWith("{")) {
                    paramName = paramName.substring(1, paramName.indexOf('}'));
                }
                String param_path = EXPRESSION + IS_SET_PARAM_PATH + level;
                String paramPath = componentContext.getParameter(param_path);
                // An empty path below the parameter is stored as no path.
                Path dataPath = paramPath != null && paramPath.length() != 0 ? new DataPath(paramPath) : null;
                cis.setObject(new ParameterReferenceImpl(paramName, dataPath));
            }
            condition = cis;
        } else if (CONDITION_IS_SUB_TYPE.equals(conditionType)) {
            ConditionIsSubTypeImpl cist = new ConditionIsSubTypeImpl();
            // A missing or invalid sub-type name is replaced by the first valid one; with none,
            // the type name stays unset.
            String name = StringUtils.trimToNull(componentContext.getParameter(EXPRESSION + IS_SUB_TYPE_TYPE + level));
            if (name == null || !isValidSubType(selectedType, name)) {
                name = getInitialSubTypeName(selectedType);
            }
            if (name != null) {
                cist.setTypeName(name);
            }

            condition = cist;
        }

        // Wrapping: a new NOT takes this condition as its child, and a new AND or OR takes it as
        // its first child. For any other kind the condition is returned unwrapped.
        if (condition != null && typeToAdd.length() > 0 && level.equals(levelToWrap)) {
            Condition parentCondition = addCondition(typeToAdd, locale);
            if (parentCondition != null) {
                if (CONDITION_NOT.equals(typeToAdd)) {
                    ((ConditionNotImpl) parentCondition).setCondition((Condition) condition);
                    condition = parentCondition;
                } else if (CONDITION_AND.equals(typeToAdd) || CONDITION_OR.equals(typeToAdd)) {
                    ((Conditions) parentCondition).addCondition((Condition) condition);
                    condition = parentCondition;
                }
            }
        }

        return (Condition) condition;
    }

    /**
     * Reads one comparison back from its level's fields. The operator field must be present for
     * valueOf to succeed. A side whose kind is missing, or a parameter side when the parameters
     * editor has no inputs, is left unset.
     */
    private ConditionComparison loadComparisonCondition(QueryEntity query, String level, ComponentContext componentContext) {
        ConditionComparisonImpl cc = new ConditionComparisonImpl();
        String operatorString = componentContext.getParameter(EXPRESSION + OPERATOR + level);
        ComparisonOperator operator = ComparisonOperator.valueOf(operatorString);
        assert operator != null;
        cc.setOperator(operator);

        if (operatorSupportsCaseSensitivity(operator)) {
            cc.setCaseInsensitive(componentContext.getParameter(EXPRESSION + CASE_INSENSITIVE + level) != null);
        }

        String lhsTypeParam = componentContext.getParameter(EXPRESSION + LHS_TYPE + level);
        if (TYPE_PATH.equals(lhsTypeParam)) {
            String lhsPath = componentContext.getParameter(EXPRESSION + LHS_PATH + level);
            assert lhsPath != null : "The path should not be null";
            cc.setLHS(new DataPath(lhsPath));
        } else if (TYPE_VALUE.equals(lhsTypeParam)) {
            // A literal is trimmed, and a missing value becomes the empty string.
            cc.setLHS(StringUtils.trimToEmpty(componentContext.getParameter(EXPRESSION + LHS_VALUE + level)));
        } else if (TYPE_PARAM.equals(lhsTypeParam)) {
            if (!parametersEditor.getTypedInputs().isEmpty()) {
                cc.setLHS(getComparisonParamValue(componentContext, level, query, /* isRHS= */ false));
            }
        }

        String rhsTypeParam = componentContext.getParameter(EXPRESSION + RHS_TYPE + level);
        if (TYPE_PATH.equals(rhsTypeParam)) {
            String rhsPath = componentContext.getParameter(EXPRESSION + RHS_PATH + level);
            assert rhsPath != null : "The path should not be null";
            cc.setRHS(new DataPath(rhsPath));
        } else if (TYPE_VALUE.equals(rhsTypeParam)) {
            cc.setRHS(StringUtils.trimToEmpty(componentContext.getParameter(EXPRESSION + RHS_VALUE + level)));
        } else if (TYPE_PARAM.equals(rhsTypeParam)) {
            if (!parametersEditor.getTypedInputs().isEmpty()) {
                cc.setRHS(getComparisonParamValue(componentContext, level, query, /* isRHS= */ true));
            }
        }
        return cc;
    }

    /**
     * Builds a parameter operand for one side. A missing select falls back to the first parameter.
     * A "{...}" value is cut at the first '}', which must be present, and an empty path becomes
     * null.
     */
    private static ParameterReference getComparisonParamValue(ComponentContext componentContext, String level, QueryEntity query, boolean isRHS) {
        String param = EXPRESSION + (isRHS ? RHS_PARAM : LHS_PARAM) + level;
        String paramName = componentContext.getParameter(param);
        if (paramName == null) {
            paramName = query.getFirstParameter().getName();
        } else if (paramName.startsWith("{")) {
            paramName = paramName.substring(1, paramName.indexOf('}'));
        }
        String param_path = EXPRESSION + (isRHS ? RHS_PARAM_PATH : LHS_PARAM_PATH) + level;
        String paramPath = componentContext.getParameter(param_path);
        return new ParameterReferenceImpl(paramName, paramPath != null && paramPath.length() != 0 ? new DataPath(paramPath) : null);
    }

    /**
     * Attaches the following keys as children of parentCondition. A key outside the parent's
     * prefix ends the group and is pushed back. A direct child is loaded and added, or set for a
     * NOT. A deeper key is pushed back and handled recursively under the last child loaded. For an
     * AND at "_0" with a comparison at "_0_0" and a NOT at "_0_1" holding "_0_1_0", both children
     * attach and the NOT takes its own child.
     */
    private void loadChildrenConditions(ComponentContext componentContext, Condition parentCondition, String parentTypeKey, QueryEntity query) {
        String lastTypeKey = null;
        Condition lastCondition = null;

        while (haveMoreParameters()) {
            String typeKey = nextParameter();
            if (!typeKey.startsWith(parentTypeKey)) {
                nextTypeKey = typeKey;
                return;
            }

            if (isDirectDescendant(parentTypeKey, typeKey)) {
                Condition condition = loadCondition(componentContext, typeKey, query);
                if (parentCondition instanceof Conditions) {
                    ((Conditions) parentCondition).addCondition(condition);
                } else if (parentCondition instanceof ConditionNotImpl) {
                    ((ConditionNotImpl) parentCondition).setCondition(condition);
                }
                lastCondition = condition;
            } else {
                nextTypeKey = typeKey;
                loadChildrenConditions(componentContext, lastCondition, lastTypeKey, query);
            }

            lastTypeKey = typeKey;
        }
        // The iterator is exhausted, so there is no pushed-back key left to keep.
        nextTypeKey = null;
    }

    /**
     * True while a parked key or an unread iterator key remains.
     */
    private boolean haveMoreParameters() {
        return (nextTypeKey != null) || expressionsParamsIterator.hasNext();
    }

    /**
     * A parked key is returned before the iterator advances, so a key read too early is not lost.
     */
    private String nextParameter() {
        if (nextTypeKey != null) {
            String tmp = nextTypeKey;
            nextTypeKey = null;
            return tmp;
        } else {
            return expressionsParamsIterator.next();
        }
    }

    /**
     * Strips the prefix; "expression_type_0_1" with prefix "expression_type" gives "_0_1", which
     * matches the level the client puts in LEVEL_TO_ADD.
     */
    private static String extractLevel(String prefix, String compoundName) {
        return compoundName.substring(prefix.length());
    }

    /**
     * Counts the underscores after the parent key. For parent "expression_type_0",
     * "expression_type_0_1" leaves "_1" (one, so a direct child), while "expression_type_0_1_0"
     * leaves "_1_0" (two). Callers check the prefix first.
     */
    private static boolean isDirectDescendant(String parentKey, String childKey) {
        String countChildrenText = childKey.substring(parentKey.length());
        int childCount = 0;
        for (int i = 0; i < countChildrenText.length(); ++i) {
            if (countChildrenText.charAt(i) == '_') {
                ++childCount;
            }
        }

        return childCount == 1;
    }

    /**
     * True when any new aggregation differs in type from the old one and either of the two is
     * count. An old count against a new max gives true; sum against max gives false; an empty new
     * list gives false.
     */
    private static boolean checkReturnItemTypeChanged(Aggregation aggregation, Collection<Aggregation> newAggregations) {
        boolean isChanged = false;
        AggregationType oldType = aggregation.getAggregationType(); 
        for (Aggregation newAggregation : newAggregations) {
            AggregationType newType = newAggregation.getAggregationType();
            if (!oldType.equals(newType)) {
                if (oldType.equals(AggregationType.count) || newType.equals(AggregationType.count)) {
                    isChanged = true;
                    break;
                }
            }
        }
        return isChanged;
    }

    /**
     * Created and registered on first use, so queries that never show order-by rows do not carry
     * the extra tree.
     */
    private Tree getSortableTree() {
        if (sortableTree == null) {
            sortableTree = new Tree(path, SORTABLE_TREE_ID, new SortableDataPropertyTreeModel(this, true));
            sortableTree.setTreeNodeRenderer(new FilterableTreeContainer.NameRenderer());
            addComponent(sortableTree);
        }
        return sortableTree;
    }

    /** @return {@inheritDoc} */
    @Override
    protected boolean allowsTest(RenderContext renderContext) {
        // Testing also needs a browser above the IE6 CSS level, in addition to the edit checks.
        return (renderContext.getUserAgent().getCssLevel() != UserAgent.CssLevel.ie6) && allowEditOrTest();
    }

    /**
     * Length of "expression_type_", which is 16, so the suffix of "expression_type_0_1" is "0_1".
     */
    private final static int EXPRESSION_TYPE_LENGTH = (EXPRESSION + TYPE + '_').length();

    /**
     * Scans the submitted parameter names once. It counts aggregation type fields and order-by
     * path fields, and keeps the condition type keys sorted in tree order: a parent before its
     * children, siblings by numeric index. That order is what the condition walk in
     * handleSaveAction relies on.
     */
    static class ParameterCounts {
        private int numAggregates;
        private int numOrderBys;

        private List<String> expressions;
        private List<ExpressionType> expressionTypes = new ArrayList<ExpressionType>();

        ParameterCounts(Set<String> keys) {
            for (String key : keys) {
                if (key.startsWith(AGGREGATE + "_type_")) {
                    ++numAggregates;
                } else if (key.startsWith(ORDER_BY_PATH)) {
                    ++numOrderBys;
                } else if (key.startsWith(EXPRESSION + TYPE)) {
                    processExpressionType(key);
                }
            }

            // Only the keys are kept, in sorted order, for the iterator handed to
            // handleSaveAction.
            expressions = new ArrayList<String>(expressionTypes.size());
            for (ExpressionType expressionType : expressionTypes) {
                expressions.add(expressionType.getKey());
            }
        }

        /**
         * Parses the suffix into numbers, e.g. "0_1" into [0, 1]; a non-numeric token throws
         * NumberFormatException. It then inserts after the leading run of entries it sorts after,
         * which keeps the list sorted as an insertion sort.
         */
        private void processExpressionType(String key) {
            String suffix = key.substring(EXPRESSION_TYPE_LENGTH);
            String[] tokens = suffix.split("_");
            int[] indexes = new int[tokens.length];

            for (int i = 0; i < tokens.length; ++i) {
                String token = tokens[i];
                indexes[i] = Integer.valueOf(token);
            }

            int insertionIndex = 0;
            for (int i = 0; i < expressionTypes.size(); ++i) {
                ExpressionType type = expressionTypes.get(i);
                if (isAfter(indexes, type)) {
                    insertionIndex = i + 1;
                } else {
                    break;
                }
            }

            expressionTypes.add(insertionIndex, new ExpressionType(key, indexes));
        }

        /**
         * Compares index arrays number by number, with a longer array placed after its own prefix.
         * [0, 1] is after [0]; [0, 1] is not after [0, 10]; [0, 2] is after [0, 1, 5]; equal
         * arrays are not after each other. Numeric comparison puts "_0_10" after "_0_9", unlike
         * string order.
         */
        private static boolean isAfter(int[] indexes, ExpressionType expressionType) {
            int[] etIndexes = expressionType.getIndexes();
            final int etNumIndexes = etIndexes.length;
            final boolean moreThanEt = indexes.length > etNumIndexes;

            for (int i = 0; i < indexes.length; ++i) {
                if (i >= etNumIndexes) {
                    return moreThanEt;
                }
                int index = indexes[i];
                int etIndex = etIndexes[i];
                if (index < etIndex) {
                    return false;
                } else if (index > etIndex) {
                    return true;
                }
            }

            return moreThanEt;
        }

        private int getNumAggregates() {
            return numAggregates;
        }

        private int getNumOrderBys() {
            return numOrderBys;
        }

        /**
         * Each call gives a fresh iterator over the sorted keys; handleSaveAction stores it in
         * expressionsParamsIterator.
         */
        Iterator<String> getExpressionsIterator() {
            return expressions.iterator();
        }
    }

    /**
     * Pairs a condition type key with its parsed level numbers; the array is stored as given and
     * compared by isAfter.
     */
    private static class ExpressionType {
        private final String key;
        private final int[] indexes;

        private ExpressionType(String key, int[] indexes) {
            this.key = key;
            this.indexes = indexes;
        }

        private String getKey() {
            return key;
        }

        private int[] getIndexes() {
            return indexes;
        }
    }

}
