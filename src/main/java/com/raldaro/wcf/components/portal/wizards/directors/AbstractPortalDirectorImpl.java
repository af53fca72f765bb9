/*
 * Provides the shared start of the create-report and create-portal wizards. The constructor
 * captures the invoking view and copies its relevant context values. getFirstPanel then loads the
 * wizard query from the global settings, keeps only data object values and shows the option panel.
 * Subclasses reach later steps through getSelectAppObjectPanel and getSelectInputsPanel, which
 * build each panel once and share generatedView and context with it; the app object panel relies
 * on getFirstPanel having loaded the query. finish resets the generated view's context when the
 * first option was picked, and getGeneratedView may only be read once done is true.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.wizards.panels.ReportOptionPanel;
import com.raldaro.wcf.components.portal.wizards.panels.SelectAppObjectPanel;
import com.raldaro.wcf.components.portal.wizards.panels.SelectObjectsPanel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.frames.CreatePortalDirector;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides common logic for creating either a report or a portal.
 *
 */
public abstract class AbstractPortalDirectorImpl implements CreatePortalDirector {
    private static final Log LOG = LogFactory.getLog(AbstractPortalDirectorImpl.class);
    /**
     * Path handed to the selection panels.
     */
    protected final String wizardPath;
    protected CompositeView generatedView;
    // the view of the component the wizard was invoked from
    protected View inputView;
    protected ReportOptionPanel optionPanel;
    protected SelectObjectsPanel selectObjects;
    /**
     * Values carried over from the invoking component; filtered down to data objects when the
     * first panel is built.
     */
    protected Context context = new SimpleContext();
    /**
     * Nothing in this class sets it; getGeneratedView asserts it.
     */
    protected boolean done;
    protected SelectAppObjectPanel selectAppObject;
    /**
     * Loaded once in getFirstPanel; null when the setting is missing, the query is not found, or
     * the query takes parameters.
     */
    private QueryEntity portalWizardQuery;
    /**
     * Passed to the option, app object and input panels; when true it also turns off direct copy
     * in getSelectInputsPanel.
     */
    protected boolean createPortal;
    /**
     * true if the input view is a portal or a report builder, in which case the user may directly copy its
     * configuration and bindings
     */
    protected boolean enableDirectCopy = false;

    protected AbstractPortalDirectorImpl(@NotNull final String wizardPath, @NotNull final CompositeView generatedView,
            @Nullable final ViewComponent viewComponent) {
        this.wizardPath = wizardPath;
        this.generatedView = generatedView;
        // Without a view component, or when it has no view, inputView stays null and the context
        // stays empty.
        if (viewComponent != null) {
            inputView = viewComponent.getView();
            if (inputView != null) {
                final String inputViewId = inputView.getComponentId();
                enableDirectCopy = "wcf.portal".equals(inputViewId) || "wcf.report-builder"
                        .equals(inputViewId);
                // copy the input component's context values for its declared inputs and context keys, except the
                // time range
                final Context ctx = viewComponent.getContext();
                final Set<String> inputKeys = inputView.getContextInputs().keySet();
                final Set<String> ctxKeys = inputView.getContext().keySet();
                for (final Map.Entry<String, Object> entry : ctx.entrySet()) {
                    final String key = entry.getKey();
                    // Example: with context {timeRange, a, b}, declared input a and view context
                    // key c, only a is copied.
                    if (!key.equals("timeRange") && (inputKeys.contains(key) || ctxKeys.contains(key))) {
                        context.put(key, entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    @NotNull
    public WizardPanel getFirstPanel(@NotNull final ComponentContext componentContext, @NotNull final String path) {
        // Built once; later calls return the same panel and neither reload the query nor refilter
        // the context.
        if (optionPanel == null) {
            portalWizardQuery = getWizardQuery(componentContext);
            // keep only data object values in the context
            filterContext();
            optionPanel = new ReportOptionPanel(context, portalWizardQuery, createPortal, inputView);
        }
        return optionPanel;
    }

    @Override
    public void restart() {
        // nothing to be done
    }

    @Override
    public String finish(@NotNull final ActionContext actionContext, @NotNull final WizardPanel current)
            throws IOException {
        // Choosing the first option on the option panel clears all context values and context
        // inputs of the generated view.
        if ((current == optionPanel) && ReportOptionPanel.OPTIONS[0].equals(optionPanel.getOption())) {
            // remove context values and context inputs
            generatedView.getContext().clear();
            generatedView.getContextInputs().clear();
        }
        // we have to reset the default time range here again since the above code may have removed it
        generatedView.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        return null;
    }

    @Override
    @NotNull
    public CompositeView getGeneratedView() {
        // Valid only after done is set; with assertions disabled it returns the view regardless.
        assert done : "This method can only be invoked after the wizard has finished";
        return generatedView;
    }

    protected void filterContext() {
        // Removing through the iterator lets entries be dropped while the values are being walked.
        for (final Iterator<Object> iterator = context.values().iterator(); iterator.hasNext(); ) {
            if (!isDataObject(iterator.next())) {
                iterator.remove();
            }
        }
    }

    protected static boolean isDataObject(final Object value) {
        // A list counts when its elements' common type is a data object type, and a single value
        // counts only when it is a DataObject; null and all other values give false.
        if (value instanceof List) {
            return TypeSupport.isDataObject(TypeSupport.getCommonType((List<?>) value));
        } else {
            if (value instanceof DataObject) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Nullable
    private static QueryEntity getWizardQuery(@NotNull final ComponentContext componentContext) {
        // Returns null, after logging, when the option is missing, the query is not found, or the
        // query has parameters; an unresolvable results type is only logged, and the query is
        // still returned.
        final CustomSettings settings = CustomSettings.getGlobalSettings();
        final String queryId = settings.getOption("report_wizard_query_id");
        if (queryId != null) {
            try {
                final QueryEntity queryEntity = ModuleManager.getQuery(queryId);
                {
                    // resolve the results type here so an unknown type is reported up front
                    try {
                        queryEntity.getResultsType();
                    } catch (final DataSourceException e) {
                        final Locale locale = componentContext.getLocale();
                        LOG.error("the report wizard query, \"" + queryEntity.getDisplayName(locale)
                                + "\" has an unknown return type");
                    }
                }
                if (!queryEntity.getParameters().isEmpty()) {
                    final Locale locale = componentContext.getLocale();
                    LOG.error(
                            "the report wizard query, \"" + queryEntity.getDisplayName(locale) + "\" has parameters"
                                    + " which is not allowed");
                    return null;
                }
                return queryEntity;
            } catch (final DefinitionNotFoundException e) {
                LOG.error("the report wizard query was not found, id=" + queryId + "msg: " + e.getMessage());
                return null;
            }
        } else {
            LOG.error("the 'reportWizardQueryId' option is missing from the global settings");
            return null;
        }
    }

    @NotNull
    protected WizardPanel getSelectAppObjectPanel() {
        // Uses portalWizardQuery, so getFirstPanel must have run first, or the panel receives
        // null.
        if (selectAppObject == null) {
            selectAppObject = new SelectAppObjectPanel(wizardPath, generatedView, portalWizardQuery, createPortal);
        }
        return selectAppObject;
    }

    @NotNull
    protected WizardPanel getSelectInputsPanel(@NotNull final Locale locale) {
        // Built once; direct copy is offered only when the input view is a portal or report
        // builder and a report, not a portal, is being created.
        if (selectObjects == null) {
            assert inputView != null : "Incorrect assumption the inputView has been initialized";
            selectObjects =
                    new SelectObjectsPanel(wizardPath, generatedView, inputView, context, locale, createPortal,
                            enableDirectCopy && !createPortal);
        }
        return selectObjects;
    }
}
