/*
 * Renders table header cells and, on the last header level of a sortable column, appends sort
 * icons to the header value and attaches a click script that calls Table.sort with the column
 * index and table id. render chooses an error, null or content path like the cell renderer, but
 * runs updateRenderConfig on every path, which sets the tooltip rule, the alignment and, for
 * sortable headers, the click renderer. Whether a header is sortable comes from the table's column
 * index for the header id and the TableState. The inner SortIconRenderer produces output only for
 * HTML and AJAX: up and down icons, each visible only when its column and order are the current
 * sort, followed by a running-process icon.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringDataPoint;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.Constants;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default renderer for headers.
 *
 */
public class DefaultHeaderRenderer implements TableHeaderRenderer {

    /**
     * Attribute name/value pairs passed to RenderUtils.renderImage; each sort icon gets the class
     * pair and one of the two style pairs below.
     */
    protected static final String [] SORT_ICON_CLASS = {"class", "sortIcon"};
    protected static final String [][] BUSY_ICON_STYLE = {{"style", "display:none; vertical-align: middle"}};
    /**
     * STYLE_NON_VISIBLE and STYLE_VISIBLE are chosen per icon in renderSortIcon to show only the
     * icon for the active sort.
     */
    protected static final String [] STYLE_NON_VISIBLE = {"style", "display:none; vertical-align: middle"};
    protected static final String [] STYLE_VISIBLE = {"style", "vertical-align: middle"};
    protected static final String IMG_TITLE = "toggleSortOrder";

    /**
     * Source of the table id, the column index for each header id, and the TableState that holds
     * sort and alignment settings.
     */
    protected final Table table;

    public DefaultHeaderRenderer( @NotNull Table table ) {
        this.table = table;
    }

    public void render( @Nullable Object object, @NotNull Appendable out,
                        @NotNull RenderContext renderContext,
                        @NotNull String headerId, boolean lastHeaderLevel,
                        @NotNull RenderConfig renderConfig)
        throws IOException
    {

        if( object instanceof DataPoint ) {
            DataPoint dataPoint = (DataPoint) object;

            RuntimeValueException exception = dataPoint.getException();

            if( exception == null ) {
                if( dataPoint.isNull() == false ) {
                    updateRenderConfig( renderContext, dataPoint, headerId, lastHeaderLevel, renderConfig );
                    renderCellContent( out, dataPoint, renderContext, headerId, lastHeaderLevel, renderConfig );
                }
                else {
                    updateRenderConfig( renderContext, dataPoint, headerId, lastHeaderLevel, renderConfig );
                    // The data point is still passed to updateRenderConfig, so a null data point
                    // can enable tooltips the same way a filled one does.
                    outputNullValue( out, renderContext, renderConfig );
                }
            }
            else {
                // Null is passed instead of the failing data point, so error headers always get
                // the notooltip rule.
                updateRenderConfig( renderContext, null, headerId, lastHeaderLevel, renderConfig );
                // Headers pass -1 as the column argument to the shared TableUtils output, as they
                // have no single cell column.
                TableUtils.outputErrorRenderer( out, table, renderContext, exception, -1, renderConfig );
            }
        }
        else if( object != null ) {
            // Unlike plain objects in the cell renderer, plain header objects still get their
            // tooltip, alignment and click script set.
            updateRenderConfig( renderContext, null, headerId, lastHeaderLevel, renderConfig );
            renderCellContent( out, object, renderContext, headerId, lastHeaderLevel, renderConfig );
        }
        else {
            updateRenderConfig( renderContext, null, headerId, lastHeaderLevel, renderConfig );
            outputNullValue( out, renderContext, renderConfig );
        }

    }

    private void renderCellContent( @NotNull Appendable out, @NotNull Object value,
                                    @NotNull RenderContext renderContext, @NotNull String headerId,
                                    boolean lastHeaderLevel,
                                    @NotNull RenderConfig renderConfig ) throws IOException
    {
        // For a sortable last-level header, the value is swapped for a StringDataPoint with
        // pattern "{0}{1}", where {0} is the original value (wrapped in a SimpleDataPoint if it is
        // not already a data point) and {1} is a data point drawn by SortIconRenderer, so the
        // label comes first and the icons follow it.
        if( lastHeaderLevel && isSortable( headerId, renderContext ) ) {
            List<DataPoint> params = new ArrayList<DataPoint>();
            if( value instanceof DataPoint ) {
                params.add( (DataPoint) value );
            }
            else {
                params.add( new SimpleDataPoint( value ) );
            }
            params.add( new SimpleDataPoint( "sortIcons", new SortIconRenderer( headerId ) ) );
            value = new StringDataPoint( "{0}{1}", params );
        }

        // Data points, including the composite built above, render through renderAJAX, which
        // receives only the context and config and not out.
        if( value instanceof DataPoint ) {
            ((DataPoint)value).renderAJAX( renderContext, renderConfig );
        }
        else {
            // Non-data-point values are written between the ActionRendererUtils open and close
            // element calls driven by renderConfig.
            ActionRendererUtils.renderOpenElement( renderContext, renderConfig );
            Locale locale = renderContext.getLocale();
            // Unlike cell rendering, there is no Type or enum branch, so data objects always show
            // their time-range label.
            if( value instanceof DataObject ) {
                SpecificTimeRange specificTimeRange = TimeRangeUtils.getSpecificTimeRange( renderContext );
                out.append( StringEscapeUtils.escapeHtml( ((DataObject) value).getLabel( locale, specificTimeRange ) ) );
            }
            else if( value instanceof ConfigDataObject ) {
                out.append( StringEscapeUtils.escapeHtml( (((ConfigDataObject) value).getLabel( locale ) ) ) );
            }
            else if( value instanceof Color ) {
                RenderUtils.renderColorAsHTML( out, renderContext.getContextPath(), (Color) value );
            }
            else if( value instanceof HasHtmlLocalizedSummary ) {
                ((HasHtmlLocalizedSummary) value).renderShortHtmlSummary( out, locale );
            }
            else if( value instanceof HasLocalizedSummary ) {
                out.append( StringEscapeUtils.escapeHtml( ((HasLocalizedSummary) value).getShortSummary( locale ) ) );
            }
            else {
                out.append( StringEscapeUtils.escapeHtml( value.toString() ) );
            }
            ActionRendererUtils.renderCloseElement( renderContext, renderConfig );
        }
    }

    private void outputNullValue( @NotNull Appendable out, @NotNull RenderContext renderContext,
                                  @NotNull RenderConfig renderConfig ) throws IOException
    {
        // Uses -1 as the column, as in the error path.
        TableUtils.outputNullValue( out, table, renderContext, -1, renderConfig );
    }

    protected void updateRenderConfig( @NotNull ComponentContext componentContext, @Nullable DataPoint dataPoint,
                                       @NotNull String headerId, boolean lastHeaderLevel,
                                       @NotNull RenderConfig config )
    {
        // Same rule as for cells: tooltips only when a data point is present, its renderer draws
        // its own tooltip and the hook allows it; short-circuiting keeps getRenderer away from
        // null.
        boolean tooltip = dataPoint != null && dataPoint.getRenderer( componentContext ).rendersOwnTooltip( componentContext ) &&
                shouldRenderToolTip( componentContext, headerId, lastHeaderLevel );
        RenderConfig.RenderTooltipRule rule = tooltip
                ? RenderConfig.RenderTooltipRule.all
                : RenderConfig.RenderTooltipRule.notooltip;
        config.renderTooltip( rule );

        // Alignment is kept per header id rather than per column index.
        String align = table.getTableState().getHeaderHorizontalAlignment( headerId );
        if( align != null ) {
            HorizontalAlignment hAlign = HorizontalAlignment.valueOf( align );
            config.horizontalAlignmnent( hAlign );
        }

        // The click renderer is set only for sortable last-level headers; other headers leave the
        // config's click renderer as it was.
        if( lastHeaderLevel && isSortable( headerId, componentContext ) ) {
            int column = table.getColumnIndex( headerId, componentContext );
            config.clickRenderer(new OnClickScriptRenderer(column));
        }
    }

    /**
     * Always true here; subclasses can override it to suppress header tooltips.
     */
    protected boolean shouldRenderToolTip( @NotNull ComponentContext componentContext, @NotNull String headerId, boolean lastHeaderLevel ) {
        return true;
    }

    @NotNull
    protected String getTableId() {
        // Used by the inner click-script renderer to name the table in the generated call.
        return this.table.getId();
    }

    private boolean isSortable( @NotNull String headerId, @NotNull ComponentContext componentContext ) {
        // The selector column has its own sortable flag in TableState; any other negative index
        // counts as not sortable, and the remaining indexes read the column's sortable setting.
        int column = table.getColumnIndex( headerId, componentContext );

        if( column == TableState.SELECTOR_COLUMN_INDEX ) {
            return table.getTableState().isSelectorColumnSortable();
        }
        else {
            if( column < 0 ) {
                return false;
            }
            else {
                return table.getTableState().getColumns().get( column ).isSortable();
            }
        }
    }

    /**
     * Writes the onclick script for a sortable header; for example, column 3 of a table with id
     * "t1" gives "return Table.sort(3, 't1');".
     */
    private class OnClickScriptRenderer implements ActionScriptRenderer {

        private final int column;

        private OnClickScriptRenderer( int column ) {
            this.column = column;
        }

        public void render( @NotNull Appendable out ) throws IOException {
            out.append("return Table.sort(");
            out.append(String.valueOf(column));
            out.append(", '");
            out.append( getTableId() );
            out.append("');");
        }
    }

    /**
     * The DataRenderer methods here are mostly empty: text is "", PDF, Excel and XML output
     * nothing, and initialize and isInitialized return false. Only renderHTML and renderAJAX write
     * output, and they write the same markup.
     */
    protected class SortIconRenderer implements DataRenderer {

        protected final String headerId;

        public SortIconRenderer( @Nullable String headerId ) {
            this.headerId = headerId;
        }

        public void setConfiguration( @NotNull ConfigDataObject config, I18n i18n ) { }

        public boolean initialize( @NotNull ComponentContext componentContext ) {
            return false;
        }

        public boolean isInitialized() {
            return false;
        }

        @NotNull
        public String getRenderedText( @NotNull ComponentContext componentContext, @Nullable Object value ) {
            // The short overloads in this class forward with a null RenderConfig.
            return getRenderedText( componentContext, value, null );
        }

        @NotNull
        public String getRenderedText( @NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig ) {
            return "";
        }

        public void renderHTML( @NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value ) throws IOException {
            renderHTML( renderContext, out, value, null );
        }

        public void renderHTML( @NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value,
                                @Nullable RenderConfig renderConfig ) throws IOException
        {
            // The ascending icon is drawn first, then the descending one, then the running-process
            // icon for this table.
            String upIconPath = "/images/table/sortUp.gif";
            renderSortIcon(out, renderContext, upIconPath, SortOrder.ASCENDING );
            String downIconPath = "/images/table/sortDown.gif";
            renderSortIcon( out, renderContext, downIconPath, SortOrder.DESCENDING );
            TableUtils.renderRunningProcessIcon( out, renderContext, null, table.getId(), "8", "8", false );
        }

        protected void renderSortIcon( @NotNull Appendable out, @NotNull ComponentContext componentContext,
                                       @NotNull String iconPath, @Nullable SortOrder comparedSortOrder )
                throws IOException
        {
            // The column is looked up again for each icon, from the header id given at
            // construction.
            final int column = table.getColumnIndex( this.headerId, componentContext );

            // Two pairs, class then style; the static arrays are placed directly into attrs.
            final String[][] attrs = new String[2][2];

            attrs[0] = SORT_ICON_CLASS;

            // An icon is visible only when the state's sort column is this header's column and the
            // current order equals the icon's order; for example, with column 2 sorted ascending,
            // only the up icon in column 2's header shows and every other sort icon is hidden.
            if (table.getTableState().getSortColumn() == column && table.getTableState().getCurrentSortOrder() == comparedSortOrder) {
                attrs[1] = STYLE_VISIBLE;
            } else {
                attrs[1] = STYLE_NON_VISIBLE;
            }        

            // The image URL base is the context path followed by the theme's request URL, with the
            // icon path relative to it.
            String themePath = componentContext.getTheme().getRequestUrl();
            RenderUtils.renderImage( out, componentContext.getContextPath() + themePath, Constants.I18N, componentContext.getLocale(),
                                     iconPath, IMG_TITLE, null, String.valueOf( 7 ),
                                     String.valueOf( 4 ), attrs );
        }

        public void renderAJAX( @NotNull RenderContext renderContext, @Nullable Object value ) throws IOException {
            renderAJAX( renderContext, value, null );
        }

        public void renderAJAX( @NotNull RenderContext renderContext, @Nullable Object value, @Nullable RenderConfig renderConfig ) throws IOException {
            // AJAX rendering writes the same HTML to the render context's own output instead of
            // taking an Appendable.
            renderHTML( renderContext, renderContext.getOut(), value );
        }

        public void renderPDF( @NotNull RenderPDFContext pdfContext, @Nullable Object value ) throws IOException {
            renderPDF( pdfContext, value, null );
        }

        public void renderPDF( @NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig ) throws IOException {
        }

        public void renderExcel( @NotNull ExcelContext excelContext, Object value ) {
        }

        public void renderExcel( @NotNull ExcelContext excelContext, Object value, @Nullable RenderConfig renderConfig, int colspan, int rowspan ) {
        }

        public void renderXML( @NotNull XmlContext xmlContext, Object value ) throws IOException { }

        @NotNull
        public String getRenderedUnitText( @NotNull ComponentContext componentContext ) {
            return "";
        }

        public boolean rendersList( @NotNull ComponentContext componentContext ) {
            return false;
        }

        public boolean rendersOwnTooltip( @NotNull ComponentContext componentContext ) {
            return false;
        }

        @NotNull
        public String getId() {
            return "sortIconRenderer";
        }

        public void setId( @NotNull String id ) { }
    }
}
