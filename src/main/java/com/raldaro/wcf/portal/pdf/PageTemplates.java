package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.types.PageNumber;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFlowEvent;
import com.raldaro.wcf.jclass.sreport.JCFlowListener;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPage;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.sreport.JCUnit.Margins;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.pdf.ReportEnums.Orientation;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Manages the PDF report page templates, including their header, footer and body frames,
* and renders the header and footer components onto each page.
*/
public class PageTemplates {

    private static final Log LOG = LogFactory.getLog(PageTemplates.class);
    /**
     * Looked up once when the class loads and shared by all instances.
     */
    private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);

    // used in NewPageListener#pageBegin() via renderHeaderFooter()
    protected ViewComponent header;
    protected ViewComponent footer;
    protected Orientation orientation;
    protected String pageSize;
    protected double viewSpacing;
    protected Margins margins;
    protected boolean isFront;
    /**
     * createTemplate may lower this and footerHeight below their measured values.
     */
    private double headerHeight;                   // Measured in points
    private double footerHeight;                   // Measured in points
    protected Date currentTime;
    protected String reportTitle = "";

    private boolean hasFoundFirst;
    // see selectNextTemplate()
    protected ViewComponent initialHeader;   // these should be the actual initial components used
    protected ViewComponent initialFooter;   // these should be the actual initial components used
    protected ViewComponent topLevelHeader;
    protected ViewComponent topLevelFooter;
    private boolean hasRenderedFirst;
    private RenderPDFContext cachedContext;
    private ChildPDFComponent cachedContainer;

    /** The template currently in use. */
    private JCPage currentTemplate;

    protected Color backgroundColor;
    protected ImageIcon backgroundImage;

    /**
     * Keys are geometry names from getTemplateName, page names, and the keys "firstDocumentPage"
     * and "lastTopLevelPage". Several keys can map to the same template.
     */
    protected Map<String, JCPage> templateMap;

    /**
     * Create the page templates from the report settings.
     *
     * @param pdfContext the context we are creating this for.
     * @param theSettings the report settings to use.
     */
    public PageTemplates(@NotNull final RenderPDFContext pdfContext, @NotNull final CustomSettings theSettings) {
        templateMap = new HashMap<String, JCPage>();

        // Page size, orientation and margins all depend on the user locale as well as on the
        // settings.
        Locale locale = pdfContext.getUserLocale();
        pageSize = PDFRenderUtils.getPageSize(locale, theSettings);
        orientation = PDFRenderUtils.getPageOrientation(locale, theSettings);
        margins = PDFRenderUtils.getPageMargins(locale, theSettings);

        // get theme background
        ThemeObject bg = pdfContext.getTheme().get("/theme/public/style[@name=\"portal-contents\"]");
        // With no theme style there is no background colour or image. The image is loaded only
        // when the style names one.
        if (bg != null) {
            backgroundColor = bg.getColor("background-color");
            String image_name = bg.getString("background-image");
            if (image_name != null) {
                backgroundImage = pdfContext.loadImage(image_name);
            }
        }

        // The time is taken once, so every page's time macro shows the same instant.
        currentTime = pdfContext.getTimestamp().getTime();
    }

    @Nullable
    public ViewComponent getHeader() {
        return header;
    }

    public void setHeader(@Nullable final ViewComponent theHeader) {
        header = theHeader;
        // The height is measured now and feeds getTemplateName and createTemplate, so the header
        // must be set before templates for it are created. A null header counts as 0 pts.
        headerHeight = (theHeader == null) ? 0 : getHeight(theHeader);
    }

    @Nullable
    public ViewComponent getTopLevelHeader() {
        return topLevelHeader;
    }

    public void setTopLevelHeader(@Nullable final ViewComponent theHeader) {
        topLevelHeader = theHeader;
    }

    public void setBackgroundColor(final Color bgColour) {
        backgroundColor = bgColour;
    }

    public void setBackgroundImage(final ImageIcon background) {
        backgroundImage = background;
    }

    @Nullable
    public ViewComponent getFooter() {
        return footer;
    }

    public void setFooter(@Nullable final ViewComponent theFooter) {
        footer = theFooter;
        // As with the header, a null footer counts as 0 pts and the footer must be set before its
        // templates are made.
        footerHeight = (theFooter == null) ? 0 : getHeight(theFooter);
    }

    @Nullable
    public ViewComponent getTopLevelFooter() {
        return topLevelFooter;
    }

    public void setTopLevelFooter(@Nullable final ViewComponent theFooter) {
        topLevelFooter = theFooter;
    }

    @NotNull
    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(@NotNull final Orientation theOrient) {
        orientation = theOrient;
    }

    @NotNull
    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(@NotNull final String size) {
        pageSize = size;
    }

    @NotNull
    public Margins getPageMargins() {
        return margins;
    }

    public void setPageMargins(@NotNull final Margins theMargins) {
        margins = theMargins;
    }

    public double getViewSpacing() {
       return viewSpacing;
    }

    public void setViewSpacing(final double space) {
       viewSpacing = space;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(final String title) {
      // Null or empty titles become "", so the title macro is never null.
      if (StringUtils.isEmpty(title)) {
          reportTitle = "";
      } else {
          reportTitle = title;
      }
    }

    public boolean isFrontMatter() {
        return isFront;
    }

    public void setFrontMatter() {
        isFront = true;
    }

    /**
     * Add a template to the system.
     *
     * @param the_template the template to use.
     * @param pageName the name of the page - if provided, also set as a templateMap key.
     * @param label the template label - always set as a templateMap key.
     * @param topLevel if true, the template is for a top-level view.
     */
    public void addTemplate(@NotNull final JCPage the_template, @Nullable final String pageName,
                            @NotNull final String label, final boolean topLevel) {
        // The first template ever added is flagged as first and becomes current.
        // selectNextTemplate falls back to the current template.
        if (templateMap.isEmpty()) {
            the_template.setFirstTemplate(true);
            currentTemplate = the_template;
        }
        templateMap.put(label, the_template);
        if (pageName != null) {
            templateMap.put(pageName, the_template);
        } else {
            // Only the first unnamed template is kept as "firstDocumentPage". Every unnamed
            // top-level template replaces "lastTopLevelPage".
            if (!templateMap.containsKey("firstDocumentPage")) {
                templateMap.put("firstDocumentPage", the_template);
            }
            if (topLevel) {
                templateMap.put("lastTopLevelPage", the_template);
            }
        }
   }

    @Nullable
    public JCPage getTemplate(@NotNull final String templateName) {
        return templateMap.get(templateName);
    }

    @NotNull
    public Map<String, JCPage> getTemplateMap() {
        return templateMap;
    }

    /**
     * Records the header and footer in use when the first printable view is found.
     */
    public void foundPrintableView() {

        // remember the initial header and footer
        if (!hasFoundFirst) {
            // Only the first call records. Later header or footer changes leave the initial pair
            // untouched.
            initialHeader = header;
            initialFooter = footer;
        }

        hasFoundFirst = true;
    }

    /**
     * Create a template of the specified orientation.
     *
     * @param localOrientation the view orientation to use.
     * @param topLevel if true, the template is for a top-level view.
     * @return the generated page template.
     */
    @NotNull
    public JCPage createTemplate(@NotNull final Orientation localOrientation, final boolean topLevel) {
        return createTemplate(localOrientation, null, topLevel);
    }

    /**
     * Create a template of the specified orientation.
     *
     * @param localOrientation the view orientation to use.
     * @param pageName the name of the page we are generating.
     * @param topLevel if true, the template is for a top-level view.
     * @return the generated page template.
     */
    @NotNull
    public JCPage createTemplate(@NotNull final Orientation localOrientation, @Nullable final String pageName,
                                 final boolean topLevel) {
        // A named page is created only once, and later calls return the stored template. A null
        // pageName never matches, because addTemplate stores no null key.
        if (templateMap.containsKey(pageName)) {
            return templateMap.get(pageName);
        }

        Orientation use_orientation = orientation;
        if (localOrientation != Orientation.current) {
            use_orientation = localOrientation;
        }

        assert use_orientation != null;
        // The name uses the header and footer heights as they stand before the limit below may
        // reduce them. The new template is stored under this name at the end.
        String name = getTemplateName(use_orientation);

        JCPage temp;
        try {
            if (!templateMap.containsKey(name)) {
                JCPage base = SReportUtils.generateBlankTemplate(pageSize, use_orientation);

                // The base is cloned so the frames and background set below do not alter the
                // stored template it came from.
                temp = (JCPage) base.clone();
            } else {
                temp = (JCPage) templateMap.get(name).clone();
            }
        } catch (CloneNotSupportedException cnse) {
            LOG.error(LogUtils.addViewAndUserToMessage("Cannot clone page + \"" + name + "\""), cnse);

            // try again with a fresh blank template
            SReportUtils.blankPages.clear();
            temp = SReportUtils.generateBlankTemplate(pageSize, use_orientation);
        }

        // Margins are converted to points because every frame coordinate below is in points.
        final double topM = margins.getTop().getAs(JCUnit.POINTS);
        final double bottomM = margins.getBottom().getAs(JCUnit.POINTS);
        final double leftM = margins.getLeft().getAs(JCUnit.POINTS);
        final double rightM = margins.getRight().getAs(JCUnit.POINTS);

        final double page_height = temp.getPageSize().getHeight();
        final double width = temp.getPageSize().getWidth() - leftM - rightM;

        // 3 frames - header, footer and body
        List<JCFrame> frames = new ArrayList<JCFrame>(3);
        JCFrame headerFrame = null;

        // The body starts as the page height inside the top and bottom margins, e.g. 842 - 36 - 36
        // = 770 pt. The header and footer limit is half of this less twice the view spacing: with
        // 10 pt spacing, 385 - 20 = 365 pt.
        double body_height = page_height - topM - bottomM;

        // Create Header and Footer
        //
        // Header and footer together may take no more than half of the body height, less twice the view spacing
        final double minBH = ((body_height * 0.5) - (viewSpacing * 2));

        // Only components that are set add to the height. A null header or footer contributes
        // nothing.
        double hf_height = 0.0;
        if (header != null) {
            hf_height = headerHeight;
        }
        if (footer != null) {
            hf_height += footerHeight;
        }

        // We only need to modify the height if our headers and footers exceed the limit
        if (hf_height > minBH) {

            // Each of header and footer above 72 pts keeps 72 pts; otherwise the one above 72 pts
            // gets whatever the other leaves.

            if ((headerHeight > 72) && (footerHeight > 72)) {
                // allocate the remainder (minus the fixed 144 pts) in the same ratio
                // as the current header and footer heights

                final double extraForHH = (minBH - 144) * (headerHeight / hf_height);

                // Example with the 365 pt limit, header 200 and footer 250 (sum 450): extraForHH =
                // 221 * 200 / 450 ≈ 98.2, so the header becomes 170.2 and the footer 194.8,
                // summing to 365. These assignments overwrite the fields, so later template names
                // and templates use the reduced heights.
                headerHeight = (72 + extraForHH);
                footerHeight = (minBH - extraForHH - 72);

            } else if (headerHeight > 72) {
                // only the header exceeds 72 pts
                headerHeight = minBH - footerHeight;
            } else {
                // Here the header is at most 72 pts and keeps its height, and the footer takes the
                // rest of the limit. If the limit is below the header height, the footer height
                // becomes zero or negative and no footer frame is created.
                footerHeight = minBH - headerHeight;
            }
        }

        // Header
        if (headerHeight > 0) {
            // The body loses the header height plus one view-spacing gap between header and body.
            body_height -= headerHeight + viewSpacing;

            headerFrame = new JCFrame("header", makePoint(leftM, topM), makeDim(width, headerHeight));
            headerFrame.setHeaderFooterType(0);
            frames.add(headerFrame);
        }

        // Footer
        JCFrame footerFrame = null;
        if (footerHeight > 0) {
            body_height -= footerHeight + viewSpacing;

            // The footer is placed from the top of the page, e.g. 842 - 36 - 50 = 756 pt for a 50
            // pt footer.
            double top = page_height - bottomM - footerHeight;

            footerFrame = new JCFrame("footer", makePoint(leftM, top), makeDim(width, footerHeight));
            footerFrame.setHeaderFooterType(0);
            frames.add(footerFrame);
        }

        // This is checked only when assertions are enabled. Otherwise a non-positive body height
        // goes into the frame as it is.
        assert body_height > 0 : "The body height should always be positive";

        // The body starts below the header and its spacing gap, or at the top margin when there is
        // no header frame.
        double top = topM;
        if (headerHeight > 0) {
            top += headerHeight + viewSpacing;
        }

        JCFrame body = new JCFrame("body", makePoint(leftM, top), makeDim(width, body_height));
        frames.add(body);

        // Create template now
        temp.setFrameList(frames);

        // Only the body is a flow frame, so report content never flows into the header or footer.
        // Those are filled by renderHeaderFooter when each page begins.
        List<JCFrame> flow_frames = new ArrayList<JCFrame>(1);
        flow_frames.add(body);
        temp.setFlowFrameList(flow_frames);

        if (headerFrame != null) {
            List<JCFrame> header_frames = new ArrayList<JCFrame>(1);
            header_frames.add(headerFrame);
            temp.setHeaderFrameList(header_frames);
        }
        if (footerFrame != null) {
            List<JCFrame> footer_frames = new ArrayList<JCFrame>(1);
            footer_frames.add(footerFrame);
            temp.setFooterFrameList(footer_frames);
        }

        // The template names itself as the next page and section template, so overflow pages
        // repeat this layout until selectNextTemplate switches it.
        temp.setFlowPageTemplate(temp);
        temp.setFlowSectionTemplate(temp);

        SReportUtils.setPageBackground(temp, backgroundColor, backgroundImage);

        temp.setPageType(1);

        // A page name, when given, replaces the geometry name as the template's own name.
        temp.setName((pageName != null) ? pageName : name);

        // The template is registered under the geometry name, and under the page name if given.
        // Later calls with the same geometry clone it, and calls with the same page name return
        // it.
        addTemplate(temp, pageName, name, topLevel);

        return temp;
    }

    /**
     * Select the template for the specified child view, based on current orientation.
     * On the first call the initial header and footer are rendered on the current page.
     *
     * @param pdfContext the context we are making this for.
     * @param container the container we are working in.
     *
     * @throws IOException if there is an error.
     */
    public void selectNextTemplate(@NotNull final RenderPDFContext pdfContext, @NotNull
                ChildPDFComponent container) throws IOException {
        selectNextTemplate(pdfContext, Orientation.current, container);
    }

    /**
     * Select the template for the specified child view, based on current orientation.
     * On the first call the initial header and footer are rendered on the current page.
     *
     * @param pdfContext the context we are making this for.
     * @param vcOrientation the view orientation to use.
     * @param container the container we are working in.
     *
     * @throws IOException if there is an error.
     */
    public void selectNextTemplate(@NotNull final RenderPDFContext pdfContext,
                @NotNull final Orientation vcOrientation, @NotNull ChildPDFComponent container) throws IOException {
        // select the correct template, and render Header or Footer if needed
        Orientation use_orientation = orientation;
        if (vcOrientation != Orientation.current) {
            use_orientation = vcOrientation;
        }

        // The lookup uses the current header, footer, spacing, size and margins. If no such
        // template exists, the current one stays in use.
        JCPage next_template = templateMap.get(getTemplateName(use_orientation));

        if (next_template == null) {
            next_template = currentTemplate;
        }

        // These are kept for NewPageListener.pageBegin and renderFrame, which render later pages
        // with this context and container.
        cachedContext = pdfContext;
        cachedContainer = container;

        if (!hasRenderedFirst) {
            // The fields are assigned directly, not through the setters, so headerHeight and
            // footerHeight keep their current values. The initial pair is rendered once on the
            // current page.
            header = initialHeader;
            footer = initialFooter;
            renderHeaderFooter(pdfContext);

            hasRenderedFirst = true;
        }

        if (currentTemplate != next_template) {
            // a different template - use it for the following pages
            JCPage currentPage = pdfContext.getPDFDocumentFlow().getCurrentPage();
            currentPage.setFlowPageTemplate(next_template);
            currentTemplate = next_template;
        }
    }

    /**
     * This method is used to handle the Table of Contents page.
     *
     * It should be called before the table of contents is rendered.
     *
     * @param pdfContext the context we are making this for.
     * @param report the PDF report.
     */
    public void setToCContext(@NotNull final RenderPDFContext pdfContext, @NotNull PDFDelegate report) {
        cachedContext = pdfContext;
        // The report must also be a ChildPDFComponent, or this cast throws ClassCastException.
        cachedContainer = (ChildPDFComponent) report;

        // this means we may process the header more than once
        // but this is fine as it is overwritten on each occurrence
        hasRenderedFirst = false;
    }

    /**
     * Get the ViewComponent height.
     *
     * @param viewComponent the view component we are using.
     *
     * @return the height of the view component.
     */
    protected int getHeight(@NotNull final ViewComponent viewComponent) {
        int height = 0;
        View view = viewComponent.getView();
        if (view != null) {
            ConfigDataObject config = view.getConfiguration();
            if (config != null) {
                ComponentSizing sizing = (ComponentSizing) config.get("sizing");
                assert sizing != null : "The value of sizing should not be null";
                height = sizing.getPreferredHeight();
            }
        }
        // The height in the window size overrides the preferred height from the sizing
        final Length windowHeight = viewComponent.getWindowSize().getHeight();
        // A non-null window height always wins. With no view or configuration, the height is 0
        // unless the window gives one.
        if ((windowHeight != null) && (windowHeight.getValue() != height)) {
            height = windowHeight.getValue();
        }
        return height;
    }

    /**
     * Get the template name.
     *
     * @param orient the orientation to use.
     * @return return the template name.
     */
    @NotNull
    protected String getTemplateName(@NotNull final Orientation orient) {
        return "template-" + headerHeight
                + "-" + footerHeight
                + "-" + viewSpacing
                + "-" + pageSize + "-" + orient.name()
                + "-" + margins.toString();
    }

    /**
     * Render the header or footer for the specified page/view component.
     *
     * @param pdfContext the context we are using.
     */
    protected void renderHeaderFooter(final RenderPDFContext pdfContext) {
       // Use the current page
       JCPage page = pdfContext.getPDFDocumentFlow().getCurrentPage();
       renderHeaderFooter(pdfContext, page);
    }

    /**
     * Render the header or footer for the specified page/view component.
     *
     * @param pdfContext the context we are using.
     * @param page the page we are using.
     */
    protected void renderHeaderFooter(final RenderPDFContext pdfContext, final JCPage page) {
        if (header != null) {
            JCFrame header_frame = page.getHeaderFrame();
            if (header_frame == null) {
                // A missing header frame is logged and ends the method, so the footer is not
                // rendered on this page either.
                LOG.error(LogUtils.addViewAndUserToMessage("PageTemplate error:  Report uses header frame from a template "
                        + "that doesn't have one."));
                return;
            }

            RenderPDFContext headerContext = pdfContext.create(header_frame);
            headerContext.setPDFEmbedAlignment(6);

            // The component is sized to the frame width before its context is built.
            sizeToFrame(header, header_frame);

            // Each push is matched by the pop below. renderFrame pushes and pops the same
            // component again inside.
            headerContext.pushViewComponent(header);
            updateContext(headerContext, header);
            renderFrame(headerContext, header);
            headerContext.popViewComponent();
        }

        if (footer != null) {
            JCFrame footer_frame = page.getFooterFrame();
            if (footer_frame == null) {
                LOG.error(LogUtils.addViewAndUserToMessage("PageTemplate error:  Report uses footer frame from a template"
                        + " that doesn't have one."));
                return;
            }

            RenderPDFContext footerContext = pdfContext.create(footer_frame);
            footerContext.setPDFEmbedAlignment(7);

            sizeToFrame(footer, footer_frame);

            footerContext.pushViewComponent(footer);
            updateContext(footerContext, footer);
            renderFrame(footerContext, footer);
            footerContext.popViewComponent();
        }
    }

    /**
     * For a specified frame, set the width of a component (i.e. header &amp; footer) to match
     *
     * @param component the view component we are using.
     * @param frame the frame we are using.
     */
    protected void sizeToFrame(final ViewComponent component, final JCFrame frame) {
        // Update the ViewComponent width to match the frame
        final Size size = component.getSize();

        final double w = frame.getSize().getWidth().getAs(JCUnit.POINTS);
        // The frame width is truncated to whole points, e.g. 523.28 becomes 523. The component
        // keeps its own height.
        final Length width = new Length((int) w);
        Length height = size.getHeight();
        component.setSize(new Size(width, height));
    }

   /**
    * Put the macro values into the context and apply them to the component.
    *
    * @param pdfContext the context we are using.
    * @param component the view component we are using.
    */
   protected void updateContext(final RenderPDFContext pdfContext, final ViewComponent component) {
       final Context ctxt = pdfContext.getContext();
       // Front matter pages are numbered in roman numerals, all other pages in normal numbers.
       ctxt.put(ReportEnums.PAGE_NUMBER_KEY, isFront ? PageNumber.roman : PageNumber.normal);
       ctxt.put(ReportEnums.PAGE_COUNT_KEY, PageNumber.count);
       ctxt.put(ReportEnums.CURRENT_TIME_KEY, currentTime);
       ctxt.put(ReportEnums.REPORT_TITLE_KEY, reportTitle);
       ctxt.put(ReportEnums.APP_TITLE_KEY, BRANDING_SERVICE.getApplicationTitle(pdfContext.getLocale()));
       // A component is initialised with its first context. After that, only the context changes
       // are applied.
       if (component.isInitialized()) {
            component.applyContextChanges(pdfContext, null);
       } else {
            component.initContext(pdfContext);
       }
   }

   /**
    * Render a frame based on the current frame bounds.
    *
    * @param pdfContext the context we are using.
    * @param child the View Component to render in the frame.
    */
   protected void renderFrame(@NotNull final RenderPDFContext pdfContext, @NotNull final ViewComponent child) {
       pdfContext.pushViewComponent(child);
       final JCUnit.Dimension size = PDFRenderUtils.getSizeFromWindow(child, pdfContext);
       final JCFrame frame = pdfContext.getPDFCurrentFrame();
       final JCUnit.Point insert = new JCUnit.Point(JCUnit.POINTS);
       // The current frame's insertion point is reset before the child frame is made from it.
       frame.setInsertionPoint(insert);

       final JCFrame cf = PDFRenderUtils.createFrame(frame, child.getGuid(), insert, size);
       final RenderPDFContext frame_context = pdfContext.create(cf);
       // cachedContainer is whatever the last selectNextTemplate or setToCContext call stored.
       final PDFDelegate pdfChild = PDFDelegateFactory.create(cachedContainer, child);

       try {
           pdfChild.render(frame_context);
       } catch (EndOfFrameException eofe) {
           // Frame overflow and I/O failures are logged and replaced by a localised error message.
           // The exception does not propagate.
           LOG.warn(LogUtils.addViewAndUserToMessage("Error rendering: " + child.getGuid()), eofe);
           final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
           pdfContext.renderError(msg);
       } catch (IOException ioe) {
           LOG.warn(LogUtils.addViewAndUserToMessage("Error rendering: " + child.getGuid()), ioe);
           final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
           pdfContext.renderError(msg);
       }

       // The frame is completed after success or a caught failure alike.
       cf.complete();
       pdfContext.popViewComponent();
   }

   // ================================================================================================================
   // Helpers
   // ================================================================================================================
   protected static JCUnit.Point makePoint(double x, double y) {
       return new JCUnit.Point(JCUnit.POINTS, x, y);
   }
   protected static JCUnit.Dimension makeDim(double w, double h) {
       return new JCUnit.Dimension(JCUnit.POINTS, w, h);
   }

   // ================================================================================================================
   // NewPageListener
   // ================================================================================================================
   public static class NewPageListener implements JCFlowListener {
       /**
        * Renders the header and footer of every new page. All other flow events are ignored.
        */
       protected RenderPDFContext pdfContext;
       protected PageTemplates templates;

       /**
        * Create a new page listener to handle page contents.
        *
        * @param pdf the context we are using.
        * @param tmpl the page templates we are referencing.
        */
        public NewPageListener(RenderPDFContext pdf, PageTemplates tmpl) {
            pdfContext = pdf;
            templates = tmpl;
        }

        /**
         * Event thrown when a frame begins.
         *
         * @param event the flow event.
         */
        public void frameBegin(JCFlowEvent event) {
            // ignore
        }

        /**
         * Event thrown when a frame ends.
         *
         * @param event the flow event.
         */
        public void frameEnd(JCFlowEvent event) {
            // ignore
        }

        /**
         * Event thrown when a frame is complete.
         *
         * @param event the flow event.
         */
        public void frameComplete(JCFlowEvent event) {
            // ignore
        }

        /**
         * Event thrown when a page is beginning.
         *
         * @param event the flow event.
         */
        public void pageBegin(JCFlowEvent event) {
            RenderPDFContext use_context = pdfContext;
            // The context cached by selectNextTemplate or setToCContext takes precedence over the
            // one given at construction.
            if ((templates.cachedContext != null) && (templates.cachedContext != pdfContext)) {
                use_context = templates.cachedContext;
            }

            // The cast through Object lets the page area be used as a JCPage. It fails at run time
            // if the area is of another type.
            templates.renderHeaderFooter(use_context, (JCPage) (Object) event.getCurrentPageArea());
        }

        /**
         * Event thrown when a page is ending.
         *
         * @param event the flow event.
         */
        public void pageEnd(JCFlowEvent event) {
            // ignore
        }

        /**
         * Event thrown when a page is complete.
         *
         * @param event the flow event.
         */
        public void pageComplete(JCFlowEvent event) {
            // ignore
        }
    }
}
