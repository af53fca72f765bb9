/*
 * Wizard panel that runs the wizard query lazily, on the first render or input, stores each result
 * in a SimpleContext under the keys object1, object2 and so on, and shows them through a
 * SelectObjectsModel in a checkbox table with multi-selection. processInput reads the checked row
 * indexes and has the model write those rows into the generated view through updateReportalView.
 * It then replaces the default value of each of the generated view's context inputs with what
 * ComponentUtils.getObjectForContext returns for it. The model and objectCount are built once and
 * kept, so the query runs at most once per panel, and enableFinish reports whether that run
 * returned anything.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.wizards.models.SelectObjectsModel;
import com.raldaro.wcf.components.portal.wizards.models.TypeEntry;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel of the guided option: lists the application objects that the report wizard query
 * returns, and makes the checked ones inputs of the new portal or report.
 */
public class SelectAppObjectPanel extends AbstractContainer implements WizardPanel {
    private static final Log LOG = LogFactory.getLog(SelectAppObjectPanel.class);
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.selectAppObject";

    private final CompositeView generatedView;
    private final QueryEntity wizardQuery;
    private final boolean createPortal;
    private final Table objectsTable;
    /**
     * Null until the first getModel call, which builds it; reused after that.
     */
    private SelectObjectsModel model;
    /**
     * Counted up while the results are put into the context, so it stays 0 until getModel has run.
     */
    private int objectCount;

    public SelectAppObjectPanel(@NotNull String wizardPath, @NotNull CompositeView generatedView,
                                @Nullable QueryEntity wizardQuery, boolean createPortal) {
        super(ID, wizardPath);
        this.generatedView = generatedView;
        this.wizardQuery = wizardQuery;
        this.createPortal = createPortal;
        objectsTable = new Table(path, "objectsTable");
        // Mouse row selection is turned off; getModel turns the checkboxes on, so rows are chosen
        // by checking them.
        objectsTable.setOption("enableMouseRowSelection", "false");
        // The type column holds the whole entry, for the entry renderer to show its type.
        objectsTable.setColumnCellRenderer(3, new TypeEntry.TypeEntryRenderer(true, false, false));
        addComponent(objectsTable);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "selectAppObjectTitle"),
                I18N.getHtmlString(locale, (createPortal ? "portal" : "report") + ".selectAppObjectHelp"), "10", false);
        // Builds the model on the first render, which also runs the query, before the table
        // renders with that model.
        getModel(renderContext);
        out.append("<div class=\"border\" style=\"height: 31em; overflow: auto;\">");
        objectsTable.render(renderContext);
        out.append("</div>");
    }

    /**
     * The checked objects become inputs of the new view; one is needed. Each input's value refers to its object (a
     * data object runtime value, as the frame stores the inputs of the current objects), so a module is not written
     * into the user's module.
     */
    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        SelectObjectsModel objects = getModel(componentContext);
        Set<Integer> indexes = objectsTable.getTableState().getTableSelectionModel()
                .getSelectionIndexes(objects.getRowCount(componentContext), componentContext);
        if (indexes.isEmpty()) {
            return false;
        }
        // The chosen rows are written into the generated view by the model; the loop below then
        // rewrites the default values of the inputs.
        objects.updateReportalView(generatedView, indexes, true);
        // The loop covers every context input of the generated view, including any that were
        // present before this step.
        for (ContextInput input : generatedView.getContextInputs().values()) {
            input.setDefaultValue(ComponentUtils.getObjectForContext(input.getDefaultValue(), false));
        }
        return true;
    }

    /** Finish is offered once the query has given objects to choose from. */
    public boolean enableFinish() {
        // False when there is no wizard query, when the query failed or returned null or nothing,
        // and before getModel has run.
        return objectCount > 0;
    }

    @NotNull
    private SelectObjectsModel getModel(@NotNull ComponentContext componentContext) {
        if (model == null) {
            Context context = new SimpleContext();
            // objectCount is pre-incremented, so keys start at 1: three results become object1,
            // object2 and object3, and objectCount ends at 3.
            for (Object object : runQuery(componentContext)) {
                context.put("object" + ++objectCount, object);
            }
            model = new SelectObjectsModel(generatedView, context, componentContext.getLocale());
            TableState state = objectsTable.getTableState();
            state.setModel(model);
            // The table state gets this model once, with checkboxes and multi-selection on and
            // sorting off.
            state.setRefreshOnRender(false);
            state.setCheckboxVisible(true);
            state.setMultiSelection(true);
            state.setSortable(false);
        }
        return model;
    }

    @NotNull
    private List<?> runQuery(@NotNull ComponentContext componentContext) {
        // Without a query there are no objects, so the table is empty and enableFinish returns
        // false.
        if (wizardQuery == null) {
            return Collections.emptyList();
        }
        try {
            Object results = new QuerySelectionRuntimeValueImpl(wizardQuery.getFullyQualifiedId(), null, -1, null, false)
                    .getValue(componentContext);
            // A List result is used as it is, a single non-null result becomes a one-element list,
            // and null becomes an empty list.
            if (results instanceof List) {
                return (List<?>) results;
            }
            return results == null ? Collections.emptyList() : Collections.singletonList(results);
        } catch (RuntimeValueException e) {
            LOG.error("The report wizard query failed", e);
            return Collections.emptyList();
        }
    }
}
