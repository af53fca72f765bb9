/*
 * Renders a wrapper container into PDF by passing each nested view component, in the order
 * getComponents returns them, to the base container's nested renderer. The wrapper adds no layout
 * of its own.
 */
package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * PDF renderer for the portlet and metrics wrappers (wcf.portlet-wrapper, wcf.metrics-wrapper):
 * the wrapped view prints through its own PDF output.
 */
public class PDFWrapper extends BasePDFContainer<BaseContainerViewComponent> {

    public PDFWrapper(@NotNull BaseContainerViewComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        // An EndOfFrameException or IOException from one nested component leaves the loop, so the
        // components after it are not rendered in this call.
        for (ViewComponent nested : viewComponent.getComponents()) {
            renderNestedComponent(pdfContext, nested, false);
        }
    }
}
