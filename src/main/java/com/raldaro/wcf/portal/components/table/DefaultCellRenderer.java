/*
 * Renders one table cell as HTML, choosing a path by the value it is given: a data point carrying
 * an error, a data point holding null, a data point with a value, some other non-null object, or
 * null. For data points and null, updateRenderConfig first sets the tooltip rule, the column's
 * horizontal alignment and a per-cell prefix on the RenderConfig, and only then is the content or
 * null marker written. renderValue picks the output form from the value's runtime type. When a
 * table config reports that cell data is not ready, the table writes its own placeholder and no
 * value is rendered.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default table cell renderer.
 *
 */
public class DefaultCellRenderer implements TableCellRenderer {


    public void render(@NotNull Table table, @Nullable Object object,
                       @NotNull Appendable out, @NotNull RenderContext renderContext,
                       int row, int column,
                       @NotNull RenderConfig config) throws IOException {

        // Configs that are not a TableRenderConfig carry no readiness flag, so the cell is treated
        // as ready.
        boolean cellDataReady = true;
        if (config instanceof Table.TableRenderConfig) {
            cellDataReady = ((Table.TableRenderConfig) config).isCellDataReady();
        }

        if (cellDataReady) {

            if (object instanceof DataPoint) {
                DataPoint dataPoint = ((DataPoint) object);

                RuntimeValueException exception = dataPoint.getException();

                if (exception == null) {
                    if (dataPoint.isNull() == false) {
                        // The config is updated before the content is written, so the renderers
                        // that run next see this cell's tooltip rule, alignment and prefix.
                        updateRenderConfig(table, renderContext, dataPoint, row, column, config);
                        renderCellContent(out, dataPoint, renderContext, table, row, column, config);
                    }
                    else {
                        updateRenderConfig(table, renderContext, dataPoint, row, column, config);
                        outputNullValue(out, table, renderContext, row, column, config);
                    }
                }
                else {
                    // Null is passed instead of the failing data point, so updateRenderConfig
                    // always chooses the notooltip rule for error cells.
                    updateRenderConfig(table, renderContext, null, row, column, config);
                    TableUtils.outputErrorRenderer( out, table, renderContext, exception, column, config );
                }
            }
            else if (object != null) {
                // Plain non-null objects go straight to the content step without
                // updateRenderConfig, so the config keeps whatever tooltip, alignment and prefix
                // it already holds.
                renderCellContent(out, object, renderContext, table, row, column, config);
            }
            else {
                updateRenderConfig(table, renderContext, null, row, column, config);
                outputNullValue(out, table, renderContext, row, column, config);
            }
        }
        else {
            // The readiness check comes before any look at the value, so even a null or erroneous
            // value is replaced by the table's not-ready output.
            table.renderCellDataNotReady(renderContext, row, column);
        }
    }

    protected void renderValue(@NotNull Object value,
                               @NotNull RenderContext renderContext, @NotNull Appendable out,
                               @NotNull Table table,
                               int row, int column,
                               @NotNull RenderConfig renderConfig) throws IOException {

        Locale locale = renderContext.getLocale();

        // The branches form an else-if chain, so the first matching type wins; for example, a
        // value that is both a DataObject and a HasLocalizedSummary is shown by its DataObject
        // label.
        if (value instanceof Type) {
            Type type = (Type) value;
            String typeName = type.getName(locale);
            String namespaceName = type.getNamespace();
            Namespace namespace;
            namespace = TypeRegistry.getNamespace(namespaceName);
            // When the registry knows the namespace, its localized display name replaces the raw
            // name; otherwise the raw name is kept, giving text such as "ns:TypeName" before
            // escaping.
            if (namespace != null) {
                namespaceName = namespace.getDisplayName(locale);
            }
            out.append(StringEscapeUtils.escapeHtml(namespaceName + ':' +  typeName));
        }
        else if (value instanceof DataObject) {
            DataObject dataObject = (DataObject) value;
            String text;
            // Enum data objects show their localized enum name, while other data objects show a
            // label resolved for the time range held by the render context.
            if (dataObject.getType().isEnum()) {
                text = DataSourceTypeUtils.getEnumName(dataObject, locale);
            }
            else {
                SpecificTimeRange specificTimeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
                text = dataObject.getLabel(locale, specificTimeRange);
            }
            out.append(StringEscapeUtils.escapeHtml(text));
        }
        else if (value instanceof ConfigDataObject) {
            out.append(StringEscapeUtils.escapeHtml((((ConfigDataObject) value).getLabel(locale))));
        }
        else if (value instanceof Color) {
            // Colors are written by RenderUtils using the context path, not as escaped text.
            RenderUtils.renderColorAsHTML(out, renderContext.getContextPath(), (Color) value);
        }  
        else if (value instanceof DataPoint) {
            //dont escape
            if ((renderConfig instanceof Table.TableRenderConfig) && ((Table.TableRenderConfig) renderConfig).isRenderToAjax()) {
                ((DataPoint) value).renderAJAX(renderContext, renderConfig);
            }
            else {
                ((DataPoint) value).renderHTML(renderContext, out, renderConfig);
            }
        }
        else if (value instanceof HasHtmlLocalizedSummary) {
            ((HasHtmlLocalizedSummary)value).renderShortHtmlSummary(out, locale);
        }
        else if (value instanceof HasLocalizedSummary) {            
            // Plain summaries are HTML-escaped here, unlike the HasHtmlLocalizedSummary branch
            // above, which writes to out without escaping in this method.
            out.append(StringEscapeUtils.escapeHtml(((HasLocalizedSummary) value).getShortSummary(locale)));
        }
        else {
            // Any other value falls back to its escaped toString.
            out.append(StringEscapeUtils.escapeHtml(value.toString()));
        }          
    }

    protected void renderCellContent(@NotNull Appendable out, @NotNull Object value,
                                     @NotNull RenderContext renderContext, @NotNull Table table,
                                     int row, int column,
                                     @NotNull RenderConfig renderConfig) throws IOException {

        // Separate hook over renderValue, so subclasses can wrap or replace a cell's content
        // without changing dispatch.
        renderValue(value, renderContext, out, table, row, column, renderConfig);

    }

    protected void outputNullValue(@NotNull Appendable out, @NotNull Table table,
                                   @NotNull RenderContext renderContext, int row, int column,
                                   @NotNull RenderConfig renderConfig) throws IOException {

        // Null cells are written by the shared TableUtils output for this column.
        TableUtils.outputNullValue(out, table, renderContext, column, renderConfig);

    }



    protected void updateRenderConfig( @NotNull Table table, @NotNull RenderContext renderContext,
                                       @Nullable DataPoint dataPoint,
                                       int rowIndex, int columnIndex,
                                       @NotNull RenderConfig config ) {

        // The all rule is used only when a data point is present, its renderer draws its own
        // tooltip and shouldRenderToolTip allows it; the null check comes first, so getRenderer is
        // never called on null.
        RenderConfig.RenderTooltipRule rule;
        if( dataPoint != null
            && dataPoint.getRenderer( renderContext ).rendersOwnTooltip( renderContext )
            && shouldRenderToolTip( renderContext, rowIndex, columnIndex ) )
        {
            rule = RenderConfig.RenderTooltipRule.all;
        }
        else {
            rule = RenderConfig.RenderTooltipRule.notooltip;
        }

        config.renderTooltip( rule );

        String align = table.getTableState().getCellHorizontalAlignment( columnIndex );
        if( align != null ) {
            // Enum.valueOf requires the stored text to match a HorizontalAlignment constant name
            // exactly and throws IllegalArgumentException otherwise; with no stored alignment the
            // config is left unchanged.
            HorizontalAlignment hAlign = HorizontalAlignment.valueOf( align );
            config.horizontalAlignmnent( hAlign );
        }

        // Prefix built from table id, row and column, unique per cell.
        config.prefix( table.getId() + "_" + rowIndex + "_" + columnIndex );
    }

    /**
     * Always true here; subclasses can override it to suppress tooltips for chosen rows or
     * columns.
     */
    protected boolean shouldRenderToolTip( @NotNull RenderContext renderContext, int row, int column ) {

        return true;
    }


}
