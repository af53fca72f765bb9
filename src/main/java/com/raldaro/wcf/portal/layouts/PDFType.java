package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFDelegate;
import com.raldaro.wcf.portal.pdf.PDFDelegateFactory;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * LayoutComponent PDF rendering class for TypeLayouts.
 *
 */
public class PDFType extends BasePDFContainer<TypeLayout> {

    /**
     * Constructor.
     *
     * @param viewComponent The View component we are rendering.
     * @param container     The PDF container of the component.
     */
    public PDFType(@NotNull TypeLayout viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    /**
     * renderComponent :
     * Render the component.
     *
     * @param pdfContext Context holding the rendering location information.
     */
    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        // With no current component nothing is rendered, and no error message is shown.
        ViewComponent current = viewComponent.getCurrentComponent();

        if (current != null) {
            renderNestedComponent(pdfContext, current, false);
        }
    }

    /**
     * renderPDFBorder :
     * Render the component border and title...
     *
     * @param pdfContext  Render context which details where to render the title into.
     * @param location    Location to render into...
     * @param measurement Size of place to render into...
     */
    @Override
    public void renderPDFBorder(RenderPDFContext pdfContext, JCFrame frame, JCUnit.Point location, JCUnit.Dimension measurement) {
        // delegate only when there is an active component
        ViewComponent current = viewComponent.getCurrentComponent();
        // Border and title come from the current component's delegate; with none nothing is drawn.
        if (current != null) {
            PDFDelegate pdfCurrent = PDFDelegateFactory.create(this, current);
            pdfCurrent.renderPDFBorder(pdfContext, frame, location, measurement);
        }
    }
}
