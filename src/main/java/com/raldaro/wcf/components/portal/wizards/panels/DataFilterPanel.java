package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.data.CollapsibleListDataFilter;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilter;
import com.raldaro.wcf.portal.filterquery.AdvancedFilterQueryModel;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Last step of the add-view wizard for a list: the rules that filter and order the objects of
 * the list, with a preview. Objects with names may also be picked one by one.
 */
public class DataFilterPanel extends AbstractPreviewPanel {
    private static final String ID = "wcf.dataFilter";

    private final EmbeddedQueryRuntimeValue eqrv;
    private final AdvancedFilterQueryModel filterQueryModel = new AdvancedFilterQueryModel();
    private final AdvancedFilter filter;

    public DataFilterPanel(@NotNull String wizardPath, @NotNull EmbeddedQueryRuntimeValue eqrv, @NotNull Type type, @NotNull View view) {
        super(ID, wizardPath, view, false);
        this.eqrv = eqrv;
        FilterQuery filterQuery = eqrv.getQuery();
        filterQuery.setSelectionType(type);
        filterQueryModel.setFilterQuery(filterQuery);
        filterQueryModel.setDataType(type);
        filter = type.findProperty("name") != null ? new CollapsibleListDataFilter(path, filterQueryModel, eqrv)
                : new AdvancedFilter(path, filterQueryModel);
        addComponent(filter);
    }

    /** The rules of the request go into the list's query. */
    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        filter.processFields(componentContext);
        eqrv.setQuery(filterQueryModel.getFilterQuery());
        return true;
    }

    @Override
    public void renderLeftPanel(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"west\" style=\"width: 45%; overflow: auto\">");
        filter.render(renderContext);
        out.append("</div>");
    }

    @Override
    protected void processField(@NotNull ActionContext actionContext, @NotNull String fieldName, @Nullable String fieldValue) {
        // the rules are taken from the filter's form in processInput
    }
}
