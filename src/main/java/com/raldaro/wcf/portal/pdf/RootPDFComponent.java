/*
 * Lays out and renders a whole PDF for one view component from the root of the component tree.
 * renderPDF first builds the page templates for the main body, taken either from the view's
 * delegate or from a single default template, and uses them to initialise the document. It then
 * builds a separate set of front-matter templates for an optional title page, delegate-supplied
 * front matter and a table of contents. The delegate renders the body first. If any front matter
 * exists, the delegate renders again with the front-matter set swapped into currentPageDef,
 * between startFrontMatter and endFrontMatter on the context. The static helpers clone pages and
 * carve header, footer and title frames out of a page's first flow frame.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCFlowListener;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPage;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.sreport.render.RomanPageMacro;
import com.raldaro.wcf.portal.util.TitleStyle;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A ChildPDFComponent that sits at the root of the tree and initiates PDF generation. A large amount of the work
 * initiating the page layout occurs here.
 */
@SuppressWarnings({"PMD.GodClass", "PMD.UnusedFormalParameter"})
public class RootPDFComponent implements ChildPDFComponent {

    public final static String SINGLE_COMPONENT = "singleComponent";
    private static final Log LOG = LogFactory.getLog(RootPDFComponent.class);
    private final ViewComponent viewComponent;
    private final CustomSettings userSettings;
    // The template set for the current rendering phase: the body templates first, then the
    // front-matter templates before the second render call. It is null until renderPDF runs.
    private PageTemplates currentPageDef;

    public RootPDFComponent(@NotNull ViewComponent viewComponent, @NotNull CustomSettings userSettings) {
        this.viewComponent = viewComponent;
        this.userSettings = userSettings;
    }

    // Returns whichever template set renderPDF has made current, or null before rendering starts.
    public PageTemplates getTemplates() {
        return currentPageDef;
    }

    @Override
    public ChildPDFComponent getContainer() {
        // there is no container for this root component
        return null;
    }

    // An IOException is logged and rethrown. An EndOfFrameException is only logged, so rendering
    // stops where it was and the caller sees a normal return.
    public void renderPDF(@NotNull final RenderPDFContext pdfContext) throws IOException {
        try {
            pdfContext.setViewComponent(viewComponent);
            // 0. fetch the delegate associated with this view component
            final PDFDelegate pdfView = PDFDelegateFactory.create(this, viewComponent);

            // 1. create an initial PageTemplates for the document and collect initial page templates
            // The templates for the main document are created before those for the front matter (ToC, title page).
            currentPageDef = new PageTemplates(pdfContext, userSettings);
            setBackground(pdfContext, currentPageDef);
            // A true result means the delegate put its own templates into currentPageDef. The same
            // call is made later on the front-matter set.
            final boolean pages_provided = pdfView.initializePages(currentPageDef, true);
            // The value current means the templates keep their own orientation; any other value
            // overrides it.
            if (pdfView.getOrientation() != ReportEnums.Orientation.current) {
                currentPageDef.setOrientation(pdfView.getOrientation());
            }
            List<JCPage> pages;
            if (pages_provided) {
                pages = new ArrayList<JCPage>(currentPageDef.getTemplateMap().values());
            } else {
                // With no delegate templates, the set is rebuilt from scratch and anything
                // initializePages put on it is dropped. For that reason background and orientation
                // are applied again.
                currentPageDef = new PageTemplates(pdfContext, userSettings);
                setBackground(pdfContext, currentPageDef);
                if (pdfView.getOrientation() != ReportEnums.Orientation.current) {
                    currentPageDef.setOrientation(pdfView.getOrientation());
                }
                pages = new ArrayList<JCPage>();
                pages.add(currentPageDef.createTemplate(ReportEnums.Orientation.current, true));
            }
            currentPageDef.setReportTitle(viewComponent.getTitleText(pdfContext));
            // The document is initialised with the body templates only; front-matter templates are
            // handed over later through startFrontMatter.
            pdfContext.initDocument(pages, true);

            JCFlowListener listener;
            if (pages_provided) {
                // The listener is attached only when the delegate supplied templates; the single
                // default template gets none.
                currentPageDef.selectNextTemplate(pdfContext, this);
                listener = new PageTemplates.NewPageListener(pdfContext, currentPageDef);
                pdfContext.getPDFDocumentFlow().addFlowListener(listener);
            }

            // 2. create the 'front matter' pages for the front matter: title page, ToC (the main portion of the doc will
            // come in step 3)
            final PageTemplates frontMatterPages = new PageTemplates(pdfContext, userSettings);
            // The front-matter set shares the body's title and background but is flagged as front
            // matter, and it is kept separate from currentPageDef until the second render.
            frontMatterPages.setFrontMatter();
            frontMatterPages.setReportTitle(viewComponent.getTitleText(pdfContext));
            setBackground(pdfContext, frontMatterPages);

            boolean has_fm_content = false;
            boolean has_tp_content = false;

            // 2.1 create a "titlePage" template if there is a title page view, then collect the front matter templates
            final ViewComponent titleView = pdfView.getTitlePageView(pdfContext);
            if (titleView != null) {
                // The title page takes the body orientation, which at this point already includes
                // any override from the delegate.
                frontMatterPages.createTemplate(currentPageDef.getOrientation(), "titlePage", false);
                has_tp_content = true;
            }
            if (pdfView.initializePages(frontMatterPages, true)) {
                has_fm_content = true;
            }

            // Build the Table of Contents pages; if there is no usable custom page, a "ToC" template is created,
            // with simple header and footer frames when no top level header or footer is available.
            if (pdfView.hasTableOfContents()) {
                final List<JCPage> tocPages = new ArrayList<JCPage>();

                final String title = pdfView.getTableOfContentsTitle(pdfContext);

                // A delegate-supplied lastTopLevelPage template is reused as the ToC layout only
                // when it has at least one flow frame to hold the entries.
                JCPage base = frontMatterPages.getTemplate("lastTopLevelPage");
                // no usable custom page
                if (base == null || base.getFlowFrameList().isEmpty()) {
                    // The top-level header and footer are swapped in only while the ToC template
                    // is created, then the originals are restored so later templates in this set
                    // keep them.
                    final ViewComponent top_header = frontMatterPages.getTopLevelHeader();
                    final ViewComponent top_footer = frontMatterPages.getTopLevelFooter();
                    final ViewComponent orig_header = frontMatterPages.getHeader();
                    final ViewComponent orig_footer = frontMatterPages.getFooter();
                    frontMatterPages.setHeader(top_header);
                    frontMatterPages.setFooter(top_footer);
                    base = frontMatterPages.createTemplate(currentPageDef.getOrientation(), "ToC", false);
                    frontMatterPages.setHeader(orig_header);
                    frontMatterPages.setFooter(orig_footer);

                    // If either top-level part is missing, both a default header frame and a
                    // default footer frame are added to the ToC page.
                    if (top_header == null || top_footer == null) {
                        createDefaultHeaderFooter(pdfContext, base);
                    }
                }
                // The first clone carries the title and flows into the second, and the second
                // flows into itself. As a result every ToC page after the first uses the untitled
                // layout.
                JCPage tocPage1 = cloneTemplate(base);
                writeTitleInPage(pdfContext, tocPage1, title);
                tocPages.add(tocPage1);
                JCPage tocPage2 = cloneTemplate(base);
                tocPage1.setFlowPageTemplate(tocPage2);
                tocPages.add(tocPage2);
                tocPage2.setFlowPageTemplate(tocPage2);
                pdfContext.enableTableOfContents(title, tocPages);
            }

            // 3. Now collect the templates for the main body of the document, and write out all the pages
            pdfView.render(pdfContext);
            // The body was just rendered. Front matter is rendered only if there is a title page,
            // delegate front matter or a table of contents.
            if (has_tp_content || has_fm_content || pdfView.hasTableOfContents()) {
                pdfContext.setPendingNewPage(false);
                final List<JCPage> fmPages = new ArrayList<JCPage>(frontMatterPages.getTemplateMap().values());
                // Guarantees startFrontMatter gets at least one template by adding a default one
                // when the front-matter set is empty.
                if (fmPages.isEmpty()) {
                    fmPages.add(frontMatterPages.createTemplate(ReportEnums.Orientation.current, false));
                }
                // When the ToC is the only front matter apart from a possible title page, the set
                // is prepared for ToC output and uses the top-level header and footer.
                if (pdfView.hasTableOfContents() && !has_fm_content) {
                    // prepare this PageTemplates for the Table of Contents and use the top level header and footer
                    frontMatterPages.setToCContext(pdfContext, pdfView);

                    final ViewComponent top_header = frontMatterPages.getTopLevelHeader();
                    final ViewComponent top_footer = frontMatterPages.getTopLevelFooter();
                    frontMatterPages.setHeader(top_header);
                    frontMatterPages.setFooter(top_footer);
                }
                listener = new PageTemplates.NewPageListener(pdfContext, frontMatterPages);
                // True only when the ToC is the sole front matter. For example, a ToC with no
                // title page and no delegate front matter gives true, and endFrontMatter then
                // receives false.
                final boolean is_tp_last = pdfView.hasTableOfContents() && !has_fm_content && !has_tp_content;
                pdfContext.startFrontMatter(fmPages, listener, is_tp_last);
                if (titleView != null) {
                    // The title view renders into a child context over the current frame, with the
                    // view pushed and popped around it so the parent context's view is left as it
                    // was.
                    JCFrame frame = pdfContext.getPDFCurrentFrame();
                    final RenderPDFContext title_context = pdfContext.create(frame);
                    final PDFDelegate pdfTitle = PDFDelegateFactory.create(this, titleView);
                    title_context.pushViewComponent(titleView);
                    frontMatterPages.updateContext(title_context, titleView);
                    pdfTitle.render(title_context);
                    title_context.popViewComponent();
                    if (has_fm_content) {
                        // replace the page template of the current page with the first document page template, then force
                        // a new page
                        JCFlow flow = pdfContext.getPDFDocumentFlow();
                        // Switches the title page's follow-on templates to firstDocumentPage and
                        // forces a page break, so the delegate's front matter starts on a fresh
                        // page with its own layout.
                        JCPage tp = flow.getCurrentPage();
                        JCPage fp = frontMatterPages.getTemplate("firstDocumentPage");
                        tp.setFlowPageTemplate(fp);
                        tp.setFlowSectionTemplate(fp);
                        flow.newPage();
                    }
                }
                // From here getTemplates returns the front-matter set, which the delegate's second
                // render uses.
                currentPageDef = frontMatterPages;
                pdfView.render(pdfContext);
                // clean up
                currentPageDef.setHeader(currentPageDef.getTopLevelHeader());
                currentPageDef.setFooter(currentPageDef.getTopLevelFooter());
                pdfContext.endFrontMatter(!is_tp_last);
            }
        } catch (final IOException ioe) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error rendering PDF"), ioe);
            throw ioe;
        } catch (final EndOfFrameException eofe) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error rendering PDF"), eofe);
        }
    }

    // Clones the page and sets its page type to 1. If cloning fails, the source page itself is
    // returned, so callers then modify the original page.
    private static JCPage cloneTemplate(final JCPage source) {
        JCPage copy;
        try {
            copy = (JCPage) source.clone();
            copy.setPageType(1);
        } catch (CloneNotSupportedException cnse) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Unable to clone page; this is bad."), cnse);
            copy = source;
        }
        return copy;
    }

    // Places a 13pt header at the top of the flow frame and a 13pt footer whose top is at flow top
    // plus height minus 13. The flow is then moved down by 13 + 5 = 18pt and shortened by 2 × 18 =
    // 36pt. Example: a flow at 72pt with height 648pt gives a header at 72, a footer at 707 and a
    // flow from 90 to 702, leaving 5pt gaps at both edges.
    private static void createDefaultHeaderFooter(final RenderPDFContext pdfContext, final JCPage target) {
        JCDocument doc = pdfContext.getPDFOut();
        JCFrame flowFrame = (JCFrame) target.getFlowFrameList().get(0);
        JCUnit.Point origin = flowFrame.getLocation();
        JCUnit.Dimension size = flowFrame.getSize();
        // header and footer frames use a fixed 13pt line height
        JCUnit.Dimension hf_size = (JCUnit.Dimension) size.clone();
        JCUnit.Measure hfHeight = new JCUnit.Measure(JCUnit.POINTS, 13.0);
        hf_size.setHeight(hfHeight);
        JCUnit.Point h_origin = (JCUnit.Point) origin.clone();
        JCFrame header = new JCFrame("header", doc, h_origin, hf_size);
        target.getFrameList().add(header);
        target.getHeaderFrameList().add(header);
        JCUnit.Point f_origin = (JCUnit.Point) origin.clone();
        JCUnit.Measure f_top = f_origin.getY();
        f_top.add(size.getHeight());
        f_top.subtract(hfHeight);
        f_origin.setY(f_top);
        JCFrame footer = new JCFrame("footer", doc, f_origin, hf_size);
        target.getFrameList().add(footer);
        target.getFooterFrameList().add(footer);
        hfHeight.add(new JCUnit.Measure(JCUnit.POINTS, 5.0));
        JCUnit.Measure top = origin.getY();
        top.add(hfHeight);
        origin.setY(top);
        JCUnit.Measure height = size.getHeight();
        hfHeight.multiply(2.0);
        height.subtract(hfHeight);
        size.setHeight(height);
        flowFrame.computeEffectiveSize();
        JCTextStyle pn_style = (JCTextStyle) pdfContext.getPDFTextStyle().clone();
        // 4 is the code SReportUtils maps from center, so the page number is centred.
        pn_style.setAlignment(4);
        try {
            // The footer holds a Roman page-number macro instead of fixed text, so each page
            // prints its own number.
            footer.print(pn_style, new RomanPageMacro());
        } catch (EndOfFrameException eofe) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Page number did not fit: "), eofe);
        }
    }

    // Adds an 18pt title frame at the top of the flow frame, then moves the flow down and shortens
    // it by 1.5 × 18 = 27pt. Example: a flow at 72pt with height 648pt becomes a title at 72 and a
    // flow at 99 with height 621.
    private static void writeTitleInPage(final RenderPDFContext pdfContext, final JCPage target, final String title) {
        JCDocument doc = pdfContext.getPDFOut();
        JCFrame flowFrame = (JCFrame) target.getFlowFrameList().get(0);
        JCUnit.Point origin = flowFrame.getLocation();
        JCUnit.Dimension size = flowFrame.getSize();
        // the title frame uses a fixed 18pt line height
        JCUnit.Dimension ts = (JCUnit.Dimension) size.clone();
        JCUnit.Measure titleHeight = new JCUnit.Measure(JCUnit.POINTS, 18.0);
        ts.setHeight(titleHeight);
        JCUnit.Point tf_origin = (JCUnit.Point) origin.clone();
        JCFrame tf = new JCFrame("title", doc, tf_origin, ts);
        target.getFrameList().add(tf);
        // push the origin down 1.5 line height and the flow size down by 1.5 line height
        titleHeight.multiply(1.5);
        JCUnit.Measure frameHeight = size.getHeight();
        frameHeight.subtract(titleHeight);
        size.setHeight(frameHeight);
        JCUnit.Measure frameTop = origin.getY();
        frameTop.add(titleHeight);
        origin.setY(frameTop);
        flowFrame.computeEffectiveSize();

        // emit the title centered
        JCTextStyle style = pdfContext.getPDFTextStyle();
        JCTextStyle title_style = pdfContext.getPublicThemeStyle(style, TitleStyle.heading1.name());
        title_style.setAlignment(4);
        try {
            tf.print(title_style, title);
        } catch (EndOfFrameException eofe) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Table of Contents title did not fit: "), eofe);
        }
    }

    // Reads the background sub-object of the view configuration, where colour and image are
    // evaluated independently. A failed evaluation is logged and only that part is skipped;
    // missing configuration leaves the templates unchanged.
    private void setBackground(final RenderPDFContext pdfContext, final PageTemplates templates) {
        ConfigDataObject cdo = viewComponent.getConfiguration();
        if (cdo == null) {
            return;
        }
        ConfigDataObject bgConfig = cdo.getDataObject("background");
        if (bgConfig == null) {
            return;
        }
        Color c = null;
        try {
            c = PropertyAccessor.getColor(pdfContext, bgConfig, "color");
        } catch (RuntimeValueException rve) {
            LOG.warn("Error evaluating background colour", rve);
        }
        if (c != null) {
            templates.setBackgroundColor(c);
        }
        String url = null;
        try {
            url = PropertyAccessor.getImageUrl(pdfContext, bgConfig, "image");
        } catch (RuntimeValueException rve) {
            LOG.warn("Error evaluating background image", rve);
        }
        // An empty or null URL is skipped, and an image the context cannot load is ignored.
        if (!StringUtils.isEmpty(url)) {
            assert url != null;
            ImageIcon img = pdfContext.loadImage(url);
            if (img != null) {
                templates.setBackgroundImage(img);
            }
        }
    }

    @NotNull
    public CustomSettings getUserSettings() {
        return userSettings;
    }
}
