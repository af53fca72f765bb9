/*
 * Renders the metric list component as a PDF table. It refreshes the component's configuration
 * first, emitting an error or empty renderer when that fails or yields no rows. It then splits the
 * frame width into label, optional sparkline, value and severity icon columns, and fills one table
 * row per MetricItem in list order.
 */
package com.raldaro.wcf.components.severity.metriclist;

import com.raldaro.wcf.components.renderer.other.TimePlotRenderer;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTableStyle;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.awt.Image;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFMetricsList extends BasePDFDelegate<MetricsListComponent> {
  private static final Log LOG = LogFactory.getLog(PDFMetricsList.class);

  public PDFMetricsList(@NotNull MetricsListComponent viewComponent, @NotNull ChildPDFComponent container) {
    super(viewComponent, container);
  }

  @Override
  public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {

    try {
      viewComponent.refreshConfig(pdfContext);
    }
    catch (RuntimeValueException rve) {
      outputErrorRenderer(pdfContext,rve,false);
      return;
    }

    if (viewComponent.getMetricItems().isEmpty()) {
      outputNullRenderer(pdfContext,false);
      return;
    }
    JCFrame start_frame = pdfContext.getPDFCurrentFrame();
    JCTextStyle normal = pdfContext.getThemeStyle(pdfContext.getPDFTextStyle(), "standard-component");

    // Width arithmetic below works on a clone, so the frame's own column width measure is not
    // changed.
    JCUnit.Measure frame_width = (JCUnit.Measure)start_frame.getColumnWidth().clone();
    frame_width.subtract(normal.getLeftIndent());
    frame_width.subtract(normal.getRightIndent());

    boolean showHist = viewComponent.showHistory();
    int columns = showHist ? 4 : 3;

    // Reserves 4 points of spacing per column before dividing the rest.
    frame_width.subtract(new JCUnit.Measure(JCUnit.POINTS, columns * 4.0D));

    JCUnit.Measure[] col_widths = new JCUnit.Measure[columns];
    // The severity icon column is fixed at 17 points and always last.
    col_widths[columns - 1] = new JCUnit.Measure(JCUnit.POINTS, 17.0D);
    frame_width.subtract(col_widths[columns - 1]);
    int sparklineWidth = 100;
    // With history on, the sparkline column takes 0.4 of the remaining width R; then 0.6R is split
    // so the value column gets 0.2R and the label 0.4R. For R of 500 points that gives 200, 100
    // and 200, with a 190 point sparkline.
    if (showHist) {
        frame_width.multiply(0.4D);
        col_widths[1] = (JCUnit.Measure)frame_width.clone();
        sparklineWidth = (int)col_widths[1].getAs(JCUnit.POINTS) - 10;
        frame_width.multiply(1.5D);
    }

    // Without history this gives the value column R/3 and the label 2R/3.
    frame_width.divide(3.0D);
    // Index columns-2 is the value column: 1 without history and 2 with it.
    col_widths[(columns - 2)] = (JCUnit.Measure)frame_width.clone();

    frame_width.multiply(2.0D);
    col_widths[0] = (JCUnit.Measure)frame_width.clone();

    JCDocument pdf_doc = pdfContext.getPDFOut();
    JCPageTable table = new JCPageTable(pdf_doc, col_widths, JCTableStyle.STYLE_0);

    int rowIndex = 0;
    for(MetricsListComponent.MetricItem metricItem : viewComponent.getMetricItems()) {
      int column = 0;
      // The running column counter lets the value and icon cells shift left when the sparkline
      // column is absent.
      JCFrame cell0 = table.getCellFrame(rowIndex, column++);
      RenderPDFContext c0context = pdfContext.create(cell0);
      metricItem.getLabel(pdfContext,viewComponent.grouping).renderPDF(c0context);

      if(viewComponent.showHistory()) {
        JCFrame cell1 = table.getCellFrame(rowIndex, column++);
        RenderPDFContext c1context = pdfContext.create(cell1);
        DataObject metric = metricItem.getMetric();
        // Rows without a resolved metric leave the sparkline cell empty.
        if(metric != null) {
          final DataRenderer dr = TimePlotRenderer.getInstance(sparklineWidth, 18, true, "property");
          dr.renderPDF(c1context, metric);
        }
      }

      JCFrame cell2 = table.getCellFrame(rowIndex, column++);
      RenderPDFContext c2context = pdfContext.create(cell2);
      metricItem.getValue().renderPDF(c2context);

      JCFrame cell3 = table.getCellFrame(rowIndex,column);
      Image icon = metricItem.getSeverity().getIcon(pdfContext);
      cell3.embedImage(normal, icon);
      rowIndex++;
    }

    // The table is emitted only after every row is filled.
    pdfContext.renderTable(table);

  }
}
