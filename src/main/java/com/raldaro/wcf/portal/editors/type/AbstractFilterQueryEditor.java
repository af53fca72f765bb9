/*
 * Edits a FilterQuery through an AdvancedFilter component whose model comes from the subclass.
 * setRenderData must run first: it replaces a null value with an empty FilterQuery, asks
 * createModel for a model, hands it the query and wraps it in a new AdvancedFilter. renderBody
 * then writes that filter's markup and a BaseAdvancedFilterForm script, or an error box when no
 * model was created. getValue copies the submitted fields into the model and returns its query.
 * getComponent lets requests aimed at the filter's id reach it.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilter;
import com.raldaro.wcf.portal.components.filter2.BaseAdvancedFilterModel;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data type editor for FilterQuery data.
 *
 */
public abstract class AbstractFilterQueryEditor extends
        AbstractTypeEditor<FilterQuery> {
    public static final String ID = "FilterQueryEditor";

    /**
     * Null until setRenderData gets a non-null model; while null, renderBody shows the error
     * message and getComponent defers every id to the superclass.
     */
    private AdvancedFilter advancedFilter;
    private BaseAdvancedFilterModel model;

    protected AbstractFilterQueryEditor() {
        super(ID);
    }

    @Override
    public Component getComponent(@NotNull String id) {
        // Only the filter's own id is answered here; every other id goes to the superclass.
        if (advancedFilter != null && id.equals(advancedFilter.getId())) {
            return advancedFilter;
        } else {
            return super.getComponent(id);
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext)
            throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        out.append("<div id=\"").append(guid).append("\" class=\"maximized\">");
        if (advancedFilter == null) {
            String themePath = renderContext.getTheme().getRequestUrl();
            String imageExt = renderContext.getUserAgent().getImageExt();
            RenderUtils.renderErrorContents(out,
                    renderContext.getContextPath(), themePath, imageExt,
                    locale, Collections
                            .singletonList(getNotDataForFilterErrorMessage(locale)));
            // The outer div is closed before the early return so the markup stays balanced.
            out.append("</div>");
            return;
        }

        // The inner div id is the filter guid plus "_filter", the same string later passed as
        // filterId in the script, so the two must stay in step.
        out.append("<div id=\"").append(advancedFilter.getGuid()).append("_filter\" ")
                .append("class=\"advancedSearch\" style=\"width: 68em\">");
        advancedFilter.render(renderContext);
        out.append("</div></div>");

        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("new BaseAdvancedFilterForm(")
                .append("Util.findAncestorWithClass(document.getElementById('")
                .append(guid).append("'), 'body'), '").append(path)
                .append("', '").append(path).append("', {");
        // The filter writes its validators between the braces of the form's fourth argument, which
        // were opened just before this call.
        advancedFilter.renderValidators(renderContext);
        scriptOut
                .append("}, {filterId: '").append(advancedFilter.getGuid()).append("_filter', isWizard: true});\n");
    }

    @NotNull
    protected abstract String getNotDataForFilterErrorMessage(@NotNull Locale locale);

    @Override
    public FilterQuery getValue(ComponentContext componentContext) {
        if (model != null) {
            // processFields runs before getFilterQuery so the submitted input is in the model
            // first; with no model the result is null.
            advancedFilter.processFields(componentContext);
            return model.getFilterQuery();
        }
        return null;
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext,
            Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);
        // A null value becomes an empty FilterQuery, so the model always receives a non-null
        // query.
        if (valueToRender == null) {
            this.valueToRender = new FilterQuery();
        }

        // Cleared on every call so a filter from an earlier call is not kept when createModel now
        // returns null.
        advancedFilter = null;

        FilterQuery sq = this.valueToRender;
        model = createModel(componentContext, valueMetaData);
        if (model != null) {
            model.setFilterQuery(sq);
            advancedFilter = new AdvancedFilter(path, model);
        }
    }

    /**
     * Returning null means no filter is built: renderBody then shows
     * getNotDataForFilterErrorMessage and getValue returns null.
     */
    @Nullable
    protected abstract BaseAdvancedFilterModel createModel(@NotNull ComponentContext componentContext, Object valueMetaData);
}
