package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.module.view.impl.ViewForwardReference;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.TimeRangeManager;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.services.role.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The QueryFunctions function provides simple queries that have complex business logic for handling.
 *
 */
public class QueryFunctions {
    /**
     * static methods only
     */
    private QueryFunctions() {
    }

    /**
     * This returns the list returned by evaluating the query passed as the "query" argument.
     *
     * @param helper function helper object
     * @return the results of the query.
     * @throws DataSourceException if error while executing the query.
     */
    @Nullable
    public static List<?> evaluateRootQuery(@NotNull final FunctionHelper helper) throws DataSourceException {
        final Query query = (Query) helper.getArguments().get("query");
        return QueryManager.getResults(ContextManager.getContext(), query, helper.getSpecificTimeRange(), new ArrayList<String>());
    }

    /**
     * Determine if the view with the specified viewId is allowed for the current user.
     *
     * @param helper function helper object
     * @return <code>true</code> if the view is allowed for the user.
     * @throws DefinitionNotFoundException if the view definition cannot be found.
     */
    public static boolean isViewAllowed(@NotNull final FunctionHelper helper) throws DefinitionNotFoundException {
        final String viewId = (String) helper.getArguments().get("viewId");
        final View view = ModuleManager.getView(viewId);

        return view.isAllowed(helper.getUser(), helper.getUserModuleName());
    }

    /**
     * Get a list of the global time ranges that can be used in reports.
     *
     * @return list of time ranges to be added
     */
    public static List<TimeRange> getTimeRanges(@NotNull final FunctionHelper helper) {
        return TimeRangeManager.getGlobalTimeRanges();
    }

    /**
     * Returns a list of strings indicating the valid output formats based on the
     * component.
     *
     * @param helper function helper
     * @return a list of strings for the output formats
     */
    @NotNull
    public static List<String> getOutputFormats(@NotNull final FunctionHelper helper) throws DefinitionNotFoundException {
        final String viewId = (String) helper.getArguments().get("viewId");
        if (viewId == null) {
            throw new DefinitionNotFoundException("viewId parameter value is null");
        }

        final List<String> supportedList = new ArrayList<>();
        final ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(ModuleManager.getView(viewId).getComponentId());

        // Add all available options for exporting the component in different formats.
        final boolean supportsPDF = (componentInfo.getOutputClassName(OutputType.pdf) != null);
        if (supportsPDF) {
            supportedList.add("PDF");
        }

        final boolean supportsCSV = (componentInfo.getOutputClassName(OutputType.csv) != null);
        if (supportsCSV) {
            supportedList.add("CSV");
        }

        final boolean supportsExcel = (componentInfo.getOutputClassName(OutputType.excel) != null);
        if (supportsExcel) {
            supportedList.add("Excel");
        }

        final boolean supportsXml = (componentInfo.getOutputClassName(OutputType.xml) != null);
        if (supportsXml) {
            supportedList.add("XML");
        }

        return supportedList;
    }

    /**
     * Check if the view has the following characteristics; the view
     * has 'report' purpose; is NOT a forward reference view (old legacy
     * reports, DEPRESS and newReports views); is NOT deprecated;
     * is allowed for the user; and is preferred for the user.
     *
     * @param helper function helper
     * @return true if the view is valid for reports, otherwise false.
     */
    public static boolean isValidReportView(@NotNull final FunctionHelper helper) throws DefinitionNotFoundException {
        final String viewId = (String) helper.getArguments().get("viewId");
        final View view = ModuleManager.getView(viewId);
        final String user = helper.getUser();
        final String userModule = helper.getUserModuleName();

        boolean result = (view.hasPurpose(View.Purpose.report)
                && !(view instanceof ViewForwardReference)
                && !view.isDeprecated()
                && view.isAllowed(user, userModule)
                && view.isPreferred(user, userModule));

        if (result) {
            // Check if the view supports a given role.
            final String roleName = (String) helper.getArguments().get("roleName");
            if (roleName != null) {
                Set<String> relRoles = view.getRelevantRoles();
                if (relRoles.isEmpty()) {
                    Module module = view.getModule();
                    if (module != null) {
                        relRoles = module.getRelevantRoles();
                    }
                }
                result = relRoles.contains(roleName);
            }
        }

        return result;
    }

    /**
     * Return the preferred roles for the current user.
     *
     * @return The preferred roles for the current user.
     */
    @NotNull
    public static List<DataObject> getPreferredRoles(@NotNull final FunctionHelper helper) {
        Collection<Role> preferredRoles = CustomSettings.getPreferredRoles(helper.getUser(), helper.getUserModuleName());
        List<String> roleNames = new ArrayList<>();
        for (final Role role : preferredRoles) {
            roleNames.add(role.getName());
        }
        return ModuleUtils.getRoleDataObjects(roleNames, null, null);
    }

}
