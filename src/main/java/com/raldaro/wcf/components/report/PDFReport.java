package com.raldaro.wcf.components.report;

import com.raldaro.wcf.components.reportbuilder.ReportBuilder;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PageTemplates;
import com.raldaro.wcf.portal.pdf.ReportEnums;

import org.jetbrains.annotations.NotNull;

/**
 * The PDF output of a report (wcf.report and wcf.report-builder): the report's header and footer
 * windows become the page templates' header and footer, those of the top-level report also the
 * document's top-level ones. The title page is the view the report's "titlePage" names, or else, in the report builder, its
 * own title page window while the builder shows it.
 */
public class PDFReport extends AbstractPDFReport<ViewComponent> {

    public PDFReport(@NotNull ViewComponent viewComponent, @NotNull ChildPDFComponent container)
    {
        super(viewComponent, container);
    }

    @Override
    protected void setHeaderFooter(@NotNull PageTemplates templates, @NotNull ReportEnums.Function function, @NotNull ViewComponent viewComponent, boolean topLevel)
    {
        if (function == ReportEnums.Function.header) {
            templates.setHeader(viewComponent);
            if (topLevel)
                templates.setTopLevelHeader(viewComponent);
        }
        else {
            templates.setFooter(viewComponent);
            if (topLevel)
                templates.setTopLevelFooter(viewComponent);
        }
    }

    @Override
    public ViewComponent getTitlePageView(RenderPDFContext pdfContext)
    {
        ViewComponent titlePage = super.getTitlePageView(pdfContext);
        if (titlePage == null && viewComponent instanceof ReportBuilder && ((ReportBuilder) viewComponent).showTitlePage())
            titlePage = ((ReportBuilder) viewComponent).getDecorationView(ReportEnums.Function.titlePage.name());
        return titlePage;
    }
}
