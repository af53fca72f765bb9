/*
 * Configuration-time logic for a tree table component: it checks the component's configuration and
 * flow for conflicting or missing settings, and it derives the type metadata of the selection
 * context keys the component generates. validate collects localized messages in a local list and
 * appends them to the caller's list only at the end. The group and column id check gates the
 * sort-column and column-order checks. The generated metadata merges the display type with the
 * types of the selectable configured child entries into one common type.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.components.table2.AbstractTableCustomLogic;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTableCustomLogic extends AbstractTableCustomLogic {
    @Override
    protected boolean isSingleSelection(@NotNull View view,
            @NotNull ConfigDataObject configDataObject) {
        // Single selection is implied only when the flow defines a "nodeSelection" action; a view
        // without a flow gives false.
        Flow flow = view.getFlow();
        return flow != null && flow.getAction("nodeSelection") != null;
    }

    public void validate(@NotNull ComponentEntity componentEntity,
            @NotNull List<String> errors,
            @NotNull ComponentContext componentContext,
            @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider) {
        ConfigDataObject cdo = componentEntity.getConfiguration();
        // This check writes straight into the caller's errors, so its messages come before every
        // message gathered in errorsList below.
        validateSingleSelectionProperty(cdo, errors, componentContext);

        // Runs before the id checks, so those checks see the configuration after missing ids have
        // been filled in.
        PortletUtils.assignMissingIds(cdo);

        List<String> errorsList = new ArrayList<>();
        Locale locale = componentContext.getLocale();

        validateGroupAndColumnIds(cdo, errorsList, locale);

        // Sort column ids are compared against the known column ids only when the group and column
        // id check added no message.
        if (errorsList.isEmpty()) {
            Set<String> columnIds = getColumnIds(cdo);
            validateSortColumnIds(cdo, errorsList, componentContext, columnIds);

        }

        // Also skipped once any earlier check in errorsList has failed, so one bad id yields only
        // its own message.
        if (errorsList.isEmpty()) {
            validateColumnOrders(cdo, errorsList, componentContext);
        }

        Flow flow = componentEntity.getFlow();

        if (flow != null) {
            validateFlow(flow, errorsList, componentContext);
        }

        validateExplicitChildren(componentEntity, componentContext, errorsList);

        I18n i18n = componentInfo.getI18n();
        // With legacy auto-discovery off, at least one explicit child type entry is required.
        if (!cdo.getBoolean("childrenNodeAutoDiscoveryLegacy")) {
            List<ConfigDataObject> selectedTypes = cdo.getList("dataTypeChildren");

            if (selectedTypes.isEmpty()) {
                String message = i18n.getString(componentContext.getLocale(), "dataTypeChildrenMustBeSet");
                errorsList.add(message);
            }
        }

        ConfigDataObject mSelect = cdo.getDataObject("multipleSelection");

        if (mSelect != null) {

            TreeSelectionModel.SubBranchAutoSelection subBranchAutoSelection =
                    (TreeSelectionModel.SubBranchAutoSelection) mSelect.getEnum("subBranchAutoSelection");

            // Any sub-branch auto-selection mode other than disabled conflicts with a "firstItem"
            // auto-select policy and needs the "allTree" search depth; each conflict adds its own
            // message.
            if (subBranchAutoSelection != TreeSelectionModel.SubBranchAutoSelection.disabled) {
                ConfigDataObject sSelect = cdo.getDataObject("selectionConfiguration");

                if (sSelect != null) {
                    String asPolicy = sSelect.getEnumValue("autoSelectPolicy");

                    if ("firstItem".equals(asPolicy)) {

                        String message = i18n.getString(componentContext.getLocale(), "autoSelectPolicyShouldNotBeOn");
                        errorsList.add(message);
                    }
                }

                String searchDepthPolicy = cdo.getEnumValue("searchDepthPolicy");

                if (!"allTree".equals(searchDepthPolicy)) {
                    String message = i18n.getString(componentContext.getLocale(), "searchDepthPolicyShouldBeAllTree");
                    errorsList.add(message);
                }

            }

        }


        // Messages keep the order in which the checks ran.
        errors.addAll(errorsList);

    }

    /**
     * Adds at most one message, because the loop stops at the first repeated type: A, B, A reports
     * at the third entry, and A, A, B, B still reports once. Types are compared through the
     * HashSet, so two entries with a null type also count as duplicates.
     */
    private void validateExplicitChildren(@NotNull ComponentEntity componentEntity,
            @NotNull ComponentContext componentContext, @NotNull List<String> errorsList) {
        ConfigDataObject cdo = componentEntity.getConfiguration();
        List<ConfigDataObject> explicitChildren = cdo.getList("dataTypeChildren");
        Set<Type> keySet = new HashSet<>();

        for (ConfigDataObject configDataObject : explicitChildren) {
            Type type = (Type) configDataObject.get("type");

            if (keySet.contains(type)) {
                I18n i18n = componentInfo.getI18n();
                String message = i18n.getString(componentContext.getLocale(), "duplicatesInDataChildren");
                errorsList.add(message);
                break;
            } else {
                keySet.add(type);
            }
        }
    }

    protected void validateFlow(Flow flow, List<String> errors,
            ComponentContext componentContext) {
        // Defining both the single "nodeSelection" and the multiple "nodesSelection" action is
        // rejected.
        if (isActionDefined(flow, "nodeSelection") && isActionDefined(flow,
                "nodesSelection")) {

            String message = TABLE_I18N.getString(componentContext.getLocale(), "onlySingleOrMultiSelectionDefined");
            errors.add(message);
        }
    }

    @Nullable
    public ValueMetaData getGeneratedContextKeyMetaData(@Nullable String viewName,
            @NotNull String contextKey,
            @NotNull ComponentEntity component,
            @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider,
            @NotNull ComponentContext componentContext) {
        // Only the three selection keys get metadata; any other key yields null.
        if ("selectedNode".equals(contextKey) || "selectedNodes".equals(
                contextKey) || "parentsOfSelectedNode".equals(contextKey)) {
            ConfigDataObject cdo = component.getConfiguration();
            Set<Type> commonTypes = new HashSet<>();
            Type displayType = (Type) cdo.get("displayType");

            commonTypes.add(displayType);

            List<ConfigDataObject> typesConfig = cdo.getList("dataTypeChildren");

            for (ConfigDataObject config : typesConfig) {
                Type type = (Type) config.get("type");

                // Children whose type is assignable to the display type add nothing new; if
                // isSelectable is absent or not a Boolean, the child counts as selectable.
                if (!TypeSupport.isAssignableFrom(displayType, type)) {
                    // label-only children explicitly marked as not selectable don't contribute to the type
                    ConfigDataObject labelOnlyObject = config.getDataObject("labelOnlyConfiguration");
                    if (labelOnlyObject != null) {
                        Object isSelectable = labelOnlyObject.get("isSelectable");
                        if (isSelectable instanceof Boolean && !((Boolean) isSelectable)) {
                            continue;
                        }
                    }
                    commonTypes.add(type);
                }
            }

            // Example: display type T with non-assignable child types U and V gives the common
            // type of {T, U, V}; a set holding only T gives T's common type.
            Type type = TypeSupport.getCommonType(commonTypes);

            // The TriState argument is FALSE only for selectedNode and TRUE for selectedNodes and
            // parentsOfSelectedNode.
            if ("selectedNode".equals(contextKey)) {
                return new ValueMetaDataImpl(type, TriState.FALSE);
            } else {
                return new ValueMetaDataImpl(type, TriState.TRUE);
            }
        }
        return null;
    }
}
