/*
 * Validates a table component's configuration by appending localized messages to the caller's
 * error list, and treats a view as single-selection only when its flow defines a row selection
 * action. validate runs the checks in a fixed order and gates the later ones on earlier success.
 * validateFlow rejects pairs of flow actions that cannot both be defined.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TableCustomLogic extends AbstractTableCustomLogic {
   /**
    * The selection property check writes straight into errors, while later checks collect into
    * localErrors, which is appended at the end. Ids are assigned before the id checks run. The
    * sort-id checks run only when the group and column ids pass, and the column-order check runs
    * only when no local error exists yet. The flow and drop-down checks always run.
    * componentEntity must be a View or the cast fails.
    */
   public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
      ConfigDataObject root = componentEntity.getConfiguration();
      validateSingleSelectionProperty(root, errors, componentContext);
      PortletUtils.assignMissingIds(root);
      List<String> localErrors = new ArrayList<>();
      Locale locale = componentContext.getLocale();
      validateGroupAndColumnIds(root, localErrors, locale);
      if (localErrors.isEmpty()) {
         // The set of column ids gathered here is the reference that both sort-id checks compare
         // against.
         Set<String> columnIds = getColumnIds(root);
         validateSelectorColumnSortIds(root, componentContext, localErrors, columnIds);
         validateSortColumnIds(root, localErrors, componentContext, columnIds);
      }
      if (localErrors.isEmpty()) {
         validateColumnOrders(root, localErrors, componentContext);
      }
      Flow flow = componentEntity.getFlow();
      if (flow != null) {
         validateFlow(flow, localErrors, componentContext);
      }
      validateDropDownModeConfiguration((View) componentEntity, root, componentContext, localErrors);
      errors.addAll(localErrors);
   }

   @Override
   protected boolean isSingleSelection(@NotNull View view, @NotNull ConfigDataObject root) {
      Flow flow = view.getFlow();
      // Returns false when the view has no flow at all.
      return flow != null && flow.getAction("rowSelection") != null;
   }

   /**
    * Checks each sort id of the optional selector column configuration against the known column
    * ids and adds one message for each unknown id, with "selector" naming where it occurred; a
    * repeated unknown id is reported each time. If the configuration is absent, nothing is
    * checked.
    */
   private static void validateSelectorColumnSortIds(@NotNull ConfigDataObject root, @NotNull ComponentContext componentContext, @NotNull List<String> errors, @NotNull Set<String> columnIds) {
      ConfigDataObject cdo = root.getDataObject("selectorColumnConfiguration");
      if (cdo != null) {
         List<String> sortColumnsIds = cdo.getList("sortColumnIds");
         for (String columnId : sortColumnsIds) {
            if (!columnIds.contains(columnId)) {
               String string = TABLE_I18N.getString(componentContext.getLocale(), "invalidSortColumnId", new Object[]{columnId, "selector"});
               errors.add(string);
            }
         }
      }
   }

   /**
    * Checks two conflicting action pairs, single versus multi row selection and cell versus row
    * dwell, and adds one message for each pair where both actions are defined.
    */
   protected void validateFlow(@NotNull Flow flow, @NotNull List<String> errors, @NotNull ComponentContext componentContext) {
      if (isActionDefined(flow, "rowSelection") && isActionDefined(flow, "rowsSelection")) {
         String string = TABLE_I18N.getString(componentContext.getLocale(), "onlySingleOrMultiSelectionDefined");
         errors.add(string);
      }
      if (isActionDefined(flow, "dwell") && isActionDefined(flow, "rowDwell")) {
         String string = TABLE_I18N.getString(componentContext.getLocale(), "onlyRowDwellorCellDwell");
         errors.add(string);
      }
   }
}
