/*
 * Draws a checkbox for a BooleanComponent into the current PDF frame, with its optional label
 * beside it. The box is a small square, crossed by two diagonal lines when the component reports
 * itself checked. A tab stop then moves the text position past the box, the label is rendered
 * through either its runtime data point or a renderer chosen for its value, and the line is ended.
 * The themed text style stays on the shared context for the whole sequence.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTab;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PDFCheckBox extends BasePDFDelegate<BooleanComponent>
{
    public PDFCheckBox(@NotNull BooleanComponent viewComponent, @NotNull ChildPDFComponent container)
    {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException
    {
        ConfigDataObject config = viewComponent.getConfiguration();
        // The themed style is set on the shared context while this component renders; the previous
        // style is restored afterwards.
        JCTextStyle previousStyle = pdfContext.getPDFTextStyle();
        JCTextStyle style = pdfContext.getPublicThemeStyle(previousStyle, "pdf-text");
        pdfContext.setPDFTextStyle(style);
        // The draw style is cloned, so drawing the box uses a separate copy of the context's draw
        // style.
        JCDrawStyle drawStyle = (JCDrawStyle) pdfContext.getPDFDrawStyle().clone();

        JCFrame jcFrame = pdfContext.getPDFCurrentFrame();
        JCTextStyle textStyle = pdfContext.getPDFTextStyle();

        // A 12-point tab is added to the style just set on the context, and the tab at 53 uses it
        // to move the text position past the box.
        JCTab tab = new JCTab(new JCUnit.Measure(JCUnit.POINTS, 12));
        textStyle.addTab(tab);

        jcFrame.drawRectangle(drawStyle, new JCUnit.Point(0,0), new JCUnit.Point(0.12,.12));
        if( viewComponent.isChecked(pdfContext) )
        {
            // The cross runs between points inset 0.02 from each corner of the 0.12 square, so its
            // ends stay inside the border: one stroke from (0.02,0.02) to (0.1,0.1), the other
            // from (0.1,0.02) to (0.02,0.1).
            jcFrame.drawLine( drawStyle, new JCUnit.Point(0.02,0.02), new JCUnit.Point(0.1,0.1));
            jcFrame.drawLine( drawStyle, new JCUnit.Point(0.1,0.02), new JCUnit.Point(0.02, 0.1));
        }
        jcFrame.tab(textStyle);

        Object label = config.get("label");
        if (label != null)
        {
            // A RuntimeValue label is resolved against the context into a DataPoint that renders
            // itself; any other label object gets a renderer looked up by its value.
            if (label instanceof RuntimeValue)
            {
                DataPoint dp = ((RuntimeValue) label).getDataPoint(pdfContext);
                dp.renderPDF(pdfContext);
            } else
            {
                DataRenderer renderer = RendererManager.getRenderer(label, pdfContext);
                renderer.renderPDF(pdfContext, label);
            }
            pdfContext.renderText(" ");
        }
        // The line is ended even when there is no label, so the next component starts on a fresh
        // line.
        pdfContext.getPDFCurrentFrame().newLine(textStyle);
        pdfContext.setPDFTextStyle(previousStyle);
    }
}
