/*
 * A tree-table view component whose cells change only through per-column editor reactions or the
 * package-level store and validate calls, never through rendered controls, selection or form
 * processing. handleAction prepares an edit: it finds the node named by the request and publishes
 * its data object and the column path into the view's generated "editObject" and "editPath"
 * context entries. It then returns the column's editor reaction. store and validate work on the
 * row's writable data object at the column path and report problems as ErrorMessage entries
 * instead of throwing. CustomLogic checks that each column has a path or a value and that paths
 * fit the display type.
 */
package com.raldaro.wcf.components.table2.bean.treetable;

import com.raldaro.wcf.components.table2.treetable.TreeConfigTreeTableModel;
import com.raldaro.wcf.components.table2.treetable.TreeTableCustomLogic;
import com.raldaro.wcf.components.table2.treetable.TreeTableViewComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BeanCellInputTreeTable extends TreeTableViewComponent {

    public BeanCellInputTreeTable(BaseViewComponent.Builder builder) {
        super(builder);
    }

    protected void initComponentContext(@NotNull ComponentContext componentContext) {
    }

    @Override
    protected TreeConfigTreeTableModel createTableModel() {
        // handleAction, store and validate cast getOriginalModel() back to this type, so the model
        // created here must stay a BCInputTreeTableModel.
        return new BCInputTreeTableModel(this);
    }

    /**
     * Holds the table-state lock for the whole dispatch. Boolean.valueOf gives true only for
     * "true" in any letter case, so an absent "customAction" falls through. Filter flow actions
     * are handled on their own path. Every other request must carry a "nodeId" and a numeric
     * "columnIndex"; otherwise parseInt throws NumberFormatException. The result is null for a
     * column with no editor reaction.
     */
    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        synchronized (getTableState()) {
            boolean isCustomAction = Boolean.valueOf(actionContext.getParameter("customAction"));
            if (isCustomAction) {
                //custom action from template; this case can happen if we are in a batch mode configuration
                return super.handleAction(actionContext, action);
            }


            String actionName = actionContext.getParameter("FLOW_ACTION");
            if ("filterFlowAction".equals(actionName)) {
                return handleFilterFlowAction(actionContext);
            }

            BCInputTreeTableModel model = (BCInputTreeTableModel) getOriginalModel();

            String nodeId = actionContext.getParameter("nodeId");
            assert nodeId != null;
            Object node = model.getNode(nodeId);
            assert node != null;

            Object dObj = model.getNodeDataObject(node);

            // Both entries are stored before the reaction is returned, so whoever runs the
            // reaction can already read the edited object and its path.
            String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "editObject");
            actionContext.getContext().put(contextKey, dObj);

            int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
            String path = model.getPath(columnIndex);

            contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "editPath");
            actionContext.getContext().put(contextKey, path);

            ConfigDataObject config = model.getColumns().get(columnIndex);
            return (Reaction) config.get("editorReaction");

        }

    }

    public boolean shouldCreateControl(@NotNull ComponentContext componentContext, @NotNull String actionName, int row, int column) {
        //never render a control for a bean tree table; always render read only values
        return false;
    }

    @Nullable
    protected Reaction handleSelectionAction(@NotNull ActionContext actionContext) {
        return null;
    }


    @Nullable
    public Boolean isSingleSelection() {
        //there's never any selection
        return null;
    }

    @Nullable
    public Object getValueFromSource(@NotNull ComponentContext componentContext) {
        return null;
    }


    public boolean isAllowImpliciteSubmitButton() {
        return false;
    }

    /**
     * Form input is ignored; edited values reach rows through store.
     */
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
    }

    /**
     * Writes the value, null included, into the row object at the column path. An unwritable row,
     * or a column without a path, adds an ErrorMessage and writes nothing; nothing is thrown.
     */
    void store(@Nullable Object value, @NotNull Object node, int column, @NotNull List<StatusMessage> messages) {

        BCInputTreeTableModel model = (BCInputTreeTableModel) getOriginalModel();

        WritableDataObject rowDO = model.getWritableRowDataObject(node);
        if (rowDO == null) {
            messages.add(new ErrorMessage("failed to look up writable dataobject from table model"));
            return;
        }

        String path = model.getPath(column);

        if (path != null) {
            rowDO.set(path, value);
        } else {
            messages.add(new ErrorMessage("editable value is not set for column " + column));
        }
    }

    /**
     * Validates the row's value at the column path against the given time range and appends any
     * returned messages. Cells that are not inline editable, and columns without a path, are
     * skipped silently; only an unwritable row produces an error here.
     */
    void validate(@NotNull Object node, int column, @NotNull SpecificTimeRange range, @NotNull List<StatusMessage> messages, @NotNull ComponentContext componentContext) {
        BCInputTreeTableModel model = (BCInputTreeTableModel) getOriginalModel();

        WritableDataObject rowDO = model.getWritableRowDataObject(node);
        if (rowDO == null) {
            messages.add(new ErrorMessage("failed to look up writable dataobject from table model"));
            return;
        }

        //only do validation for the editable value at the given column
        if (model.isInlineEditable(componentContext, node, column)) {
            String path = model.getPath(column);


            if (path != null) {
                List<StatusMessage> errors = rowDO.validate(path, range);
                if (errors != null && !errors.isEmpty()) {
                    messages.addAll(errors);
                }
            }
        }

    }

    /**
     * Configuration checks run in order: the inherited tree-table checks, then path validity, then
     * the path-or-value rule. Each check appends localized messages to errors rather than stopping
     * at the first failure.
     */
    public static class CustomLogic extends TreeTableCustomLogic {
        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
            super.validate(componentEntity, errors, componentContext, provider);
            validatePaths(componentEntity, errors, componentContext);

            Locale locale = componentContext.getLocale();

            //verify that every column either has a value or a path
            ConfigDataObject config = componentEntity.getConfiguration();

            List<ConfigDataObject> cols = config.getList("columns");
            // A column with neither setting is reported by its trimmed id. trimToEmpty turns a
            // missing id into an empty string, so the message still formats.
            for (ConfigDataObject col : cols) {
                if (!col.isSet("path") && !col.isSet("value")) {
                    errors.add(TABLE_I18N.getString(locale, "pathOrValue", new Object[]{StringUtils.trimToEmpty(col.getString("id"))}));
                }
            }
        }

        protected void validateFlow(@NotNull Flow flow, @NotNull List<String> errors, @NotNull ComponentContext componentContext) {
            //nothing to validate
        }

        /**
         * Configuration checks always treat this table as single-selection.
         */
        @Override
        protected boolean isSingleSelection(@NotNull View view, @NotNull ConfigDataObject root) {
            return true;
        }


        /**
         * Runs only when a "displayType" is configured, and casts it to SimpleType, so the display
         * type must be one. Each column path is checked against that type, and columns without a
         * path are skipped. A failing path is reported with the path, the type's localized name
         * and the first two entries of the display-type info.
         */
        private static void validatePaths(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext) {

            //paths on the columns
            ConfigDataObject config = componentEntity.getConfiguration();


            Type type = (Type) config.get("displayType");
            if (type != null) {
                Locale locale = componentContext.getLocale();

                List<ConfigDataObject> cols = config.getList("columns");
                for (ConfigDataObject col : cols) {
                    String pathToValue = col.getString("path");
                    //check if the path is valid
                    if (pathToValue != null && !TypeSupport.isPathValid((SimpleType) type, pathToValue)) {
                        String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, type, TriState.FALSE);
                        errors.add(TABLE_I18N.getString(locale, "pathNotValid", new Object[]{pathToValue, type.getName(locale), typeInfo[0], typeInfo[1]}));
                    }
                }
            }


        }


    }

}
