/*
 * Renders an HTML export page for a view. After an optional audit it writes a small table with the
 * view's description, a link to the view's XML data and a link to its XML schema, then refreshes
 * and renders an embedded large-data table. The data link carries the view's marshalled parameters
 * as a query string. The table is built once in the constructor on the view component's shared
 * table state, and getComponent hands it out by id. An inner subclass of the table gives each
 * column render config this delegate's fragment object cache.
 */
package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.util.ParametersUtils;
import com.raldaro.wcf.services.AuditService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxExport extends BaseAjaxDelegate<ExportViewComponent>
{
    private static final AuditService AUDIT_SERVICE = Registry.getInstance(AuditService.class);
    private static final Log LOG = LogFactory.getLog(AjaxExport.class);

    /**
     * Built once per delegate and rendered at the end of every renderComponent call.
     */
    private LargeDataTable table;

    public AjaxExport(@NotNull ExportViewComponent viewComponent, @NotNull Container container)
    {
        super(viewComponent, container);
        // The table shares viewComponent.tableState, so the refresh in renderComponent and the
        // sortable flag set below act on the same state that the view component holds.
        table = new ExportTable(path, "mainTable", viewComponent.tableState);
        table.getTableSupport().setContainerDivHeight("300px");
        table.getTableSupport().setContainerDivWidth("100%");
        viewComponent.tableState.setSortable(false);
    }

    @Override
    public Component getComponent(@NotNull String componentId)
    {
        // Lookups for the embedded table's id are answered here; any other id goes to the base
        // delegate.
        if (componentId.equals(table.getId())) { return table; }
        return super.getComponent(componentId);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
    {
        View view = viewComponent.getView();

        // The audit entry is written before any output, and it is kept even if the table refresh
        // below fails.
        if (viewComponent.tableModel.isAuditEnabled())
        {
            //Audit this view generation
            AUDIT_SERVICE.audit(renderContext.getUser(),
                    viewComponent.tableModel.getAuditMessage(renderContext),
                    view.getFullyQualifiedId(),
                    "export");
        }

        try
        {
            Writer out = renderContext.getOut();
            I18n i18n = getI18n();
            Locale locale = renderContext.getUserLocale();
            out.append("<table>");
            String description = viewComponent.tableModel.getDescription();

            if (description != null)
            {
                out.write("<tr><td><label>");
                out.write(i18n.getHtmlString(locale, "description"));
                out.write("</label></td><td>");
                // The description is HTML-escaped straight into the writer, while the localized
                // labels are written as returned by getHtmlString.
                StringEscapeUtils.escapeHtml(out, description);
                out.write("</td></tr>");
            }

            Context context = renderContext.getContext();
            Map<String, Object> paramsMap = ParametersUtils.marshalParameters(view, context);
            String contextPath = renderContext.getContextPath();

            out.write("<tr><td><label>");
            out.write(i18n.getHtmlString(locale, "labelForXMLData"));
            out.write("</label></td><td><a href=\"");
            out.write(contextPath);
            out.write("/xml/");
            out.write(view.getFullyQualifiedId());
            // A "?" is written only when there is at least one parameter, so a view with no
            // parameters links to a bare /xml/<id>.
            if (!paramsMap.isEmpty())
            {
                out.write("?");
            }
            boolean firstEntry = true;
            for (Map.Entry<String, Object> entry : paramsMap.entrySet())
            {
                Object v = entry.getValue();
                String key = entry.getKey();
                // Entries after the first are preceded by "&". For example, {a=1, b=[x, y]}
                // produces "?a=1&b=x&b=y".
                if (!firstEntry) {out.write("&");} else {firstEntry = false;}

                // A list value repeats its key once per element instead of joining the values into
                // one string.
                if (v instanceof List)
                {
                    boolean firstValue = true;
                    for (Object o : (List<?>)v)
                    {
                        if (!firstValue) {out.write("&");} else {firstValue = false;}
                        out.write(key);
                        out.write("=");
                        // Values are URL-encoded as UTF-8. Keys are written unencoded.
                        out.write(URLEncoder.encode(o.toString(), "UTF-8"));
                    }
                }
                else
                {
                    out.write(key);
                    out.write("=");
                    out.write(URLEncoder.encode(v.toString(), "UTF-8"));
                }
            }

            out.write("\">");
            out.write(i18n.getHtmlString(locale, "urlLabelForXMLData"));
            out.write("</a></td></tr>");

            //schema
            out.write("<tr><td><label>");
            out.write(i18n.getHtmlString(locale, "labelForXMLSchema"));
            out.write("</label></td><td><a href=\"");
            out.write(contextPath);
            out.write("/xml/");
            out.write(view.getFullyQualifiedId());
            // The same URL as the data link, with a bare _schema parameter in place of the view
            // parameters.
            out.write("?_schema\">");
            out.write(i18n.getHtmlString(locale, "urlLabelForXMLSchema"));
            out.write("</a></td></tr>");

            out.write("</table>");
            // The model is refreshed before rendering so the table shows current data. If the
            // refresh throws TableModelException, the table is not rendered, but the HTML already
            // written stays in the output and the error is only logged. IOException from the
            // writer propagates to the caller.
            table.getTableState().refreshModel(renderContext);
            table.render(renderContext);

        }
        catch (TableModelException e)
        {
            LOG.error("failed to refresh tableModel", e);
        }
    }

    /**
     * Declared as an inner (non-static) class so that createRenderConfig can reach the enclosing
     * delegate through AjaxExport.this.
     */
    private class ExportTable extends LargeDataTable
    {
        private ExportTable(String parentPath, @NotNull String id, @NotNull LargeDataTableState tableState)
        {
            super(parentPath, id, tableState);
        }

        @Override
        @NotNull
        protected RenderConfig createRenderConfig(
                @NotNull ComponentContext componentContext,
                int columnIndex,
                @Nullable DataRenderer dataRenderer) throws TableRenderConfigException
        {
            RenderConfig config = super.createRenderConfig(componentContext, columnIndex, dataRenderer);

            // Each column config gets the fragment object cache that the enclosing delegate
            // returns for the same component context.
            config.fragmentObjectCache(AjaxExport.this.getFragmentObjectCache(componentContext));
            return config;
        }
    }
}
