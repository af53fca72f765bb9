package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFDelegate;
import com.raldaro.wcf.portal.pdf.PDFDelegateFactory;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * LayoutComponent PDF rendering class for SwitchLayouts.
 *
 */
public class PDFSwitch extends BasePDFContainer<BaseSwitchableContainer<?>> {

    /**
     * Constructor.
     *
     * @param viewComponent The View component we are rendering.
     * @param container     The PDF container of the component.
     */
    public PDFSwitch(@NotNull BaseSwitchableContainer<?> viewComponent, @NotNull ChildPDFComponent container) {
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
        Locale locale = pdfContext.getLocale();
        I18n i18n = viewComponent.getI18n();

        // A missing input object is reported before a missing view; either case renders only an
        // error message and no child.
        if (viewComponent.currentObject == null) {
            String msg = i18n.getString(locale, "inputObjectNotSet");
            pdfContext.renderError(msg);
            return;
        }

        if (viewComponent.currentComponent == null) {
            pdfContext.renderError(viewComponent.getViewNotFoundMessage(locale));
            return;
        }

        // The child is rendered without its own border; renderPDFBorder delegates border and title
        // to the current component.
        renderNestedComponent(pdfContext, viewComponent.currentComponent, false);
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
        // With no current component no border or title is drawn.
        if (current != null) {
            PDFDelegate pdfCurrent = PDFDelegateFactory.create(this, current);
            pdfCurrent.renderPDFBorder(pdfContext, frame, location, measurement);
        }
    }
}
