/*
 * Lays out a report's nested view components in a PDF document flow and declares the page
 * templates those views need. initializePages walks the children first: each nested delegate may
 * create its own templates, and otherwise one template is created per printable child.
 * renderComponent later walks the same children, hands header and footer windows to the templates,
 * and places each printable view in the current frame with spacing and page breaks. Both methods
 * save the template's spacing, header and footer (initializePages also saves orientation, page
 * size and margins) and restore them before returning. A row buffer with used and stretchable
 * widths lets queued views be rendered side by side and stretched to the frame width.
 */
package com.raldaro.wcf.components.report;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFlowInfo;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.layouts.IteratorLayout;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFDelegate;
import com.raldaro.wcf.portal.pdf.PDFDelegateFactory;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;
import com.raldaro.wcf.portal.pdf.PageTemplates;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.util.TitleStyle;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPDFReport<T extends ViewComponent> extends BasePDFContainer<T> {

    private static final Log LOG = LogFactory.getLog(AbstractPDFReport.class);

    protected final String guid;
    /**
     * Gap in points between views, 9 unless the "spacing" configuration property is set; it is
     * also pushed into the page templates while this report renders or initializes pages.
     */
    protected double viewSpacing = 9.0;
    /**
     * Same gap as a points Measure, built once in the constructor; used both as the horizontal gap
     * between views on a line and as the vertical gap below a finished line.
     */
    protected JCUnit.Measure spacing;

    private static final String SPACING_PROPERTY = "spacing";
    private static final String TITLE_PAGE_PROPERTY_NAME = "titlePage";

    /**
     * Views queued for one horizontal row; layoutCurrentRow renders them and empties the list.
     */
    private List<RowEntry> currentRow = new ArrayList<RowEntry>();
    /**
     * Width in points of all queued views plus one spacing between each adjacent pair.
     */
    private JCUnit.Measure currentRowUsedWidth = new JCUnit.Measure(JCUnit.POINTS);
    /**
     * Sum of the widths of queued views whose width is not fixed; it is the denominator of the
     * stretch factor in layoutCurrentRow.
     */
    private JCUnit.Measure currentRowVariableWidth = new JCUnit.Measure(JCUnit.POINTS);
    private static final String MAX_TOC_DEPTH_PROPERTY = "maxTocDepth";
    /**
     * Values of zero or less leave the render context's table-of-contents depth untouched.
     */
    private int maxTocDepth = 0;

    private ReportEnums.Orientation orientation;

    /**
     * Reads spacing, table-of-contents depth and orientation once, so later configuration changes
     * are not seen; for example, a spacing of 12 gives viewSpacing 12.0 and a 12-point Measure.
     */
    protected AbstractPDFReport(@NotNull T viewComponent, @NotNull ChildPDFComponent container)
    {
        super(viewComponent, container);
        this.guid = viewComponent.getGuid();

        final ConfigDataObject config = viewComponent.getConfiguration();

        if (config.isSet(SPACING_PROPERTY))
            this.viewSpacing = config.getDouble(SPACING_PROPERTY);
        this.spacing = new JCUnit.Measure(JCUnit.POINTS, this.viewSpacing);
        this.maxTocDepth = config.getInt(MAX_TOC_DEPTH_PROPERTY);
        this.orientation = (ReportEnums.Orientation)config.getEnum("orientation");
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext)
            throws IOException, EndOfFrameException
    {
        // The templates belong to the root component and are shared with every nested report, so
        // the values changed below are saved here and restored at the end.
        PageTemplates templates = getRootComponent().getTemplates();

        double saved_spacing = templates.getViewSpacing();
        ViewComponent saved_header = templates.getHeader();
        ViewComponent saved_footer = templates.getFooter();

        // Only a positive depth overrides the context's existing limit.
        if (this.maxTocDepth > 0)
            pdfContext.setToCMaxDepth(this.maxTocDepth);

        templates.setViewSpacing(this.viewSpacing);
        // An existing report title wins, so the first report to set one keeps it for the nested
        // ones.
        if (StringUtils.isEmpty(templates.getReportTitle()))
            templates.setReportTitle(this.viewComponent.getTitleText(pdfContext));

        setupDefaultHF(templates);

        Collection<ViewComponent> vcs = this.viewComponent.getComponents();
        for (ViewComponent vc : vcs) {
            // Hidden views and page decorations never take space in the flow.
            if (vc.isHidden() || PDFRenderUtils.isPageDecoration(vc)) continue;

            final ConfigDataObject config = vc.getWindowConfiguration();
            ReportEnums.NewPage newPage = getNewPage(config);
            boolean show_border = doesShowBorder(config);

            // Header and footer windows go to the templates through setHeaderFooter and are
            // skipped for body rendering, whatever their front-matter flag.
            if (checkHeaderOrFooter(vc, templates, false))
                continue;

            // Views with nothing printable in the section now being rendered (front matter or
            // body) are skipped, so they cause no spacing or page break.
            boolean has_printable_views = hasPrintableViews(vc, templates.isFrontMatter());
            if (!has_printable_views)
                continue;

            if (pdfContext.isRenderingFlow()) {

                ReportEnums.Orientation winOrient = getOrientation(config);
                // The template is chosen for this window's orientation before any page break
                // below, so a new page uses that template.
                templates.selectNextTemplate(pdfContext, winOrient, this);

                // A pending break can also come from the previous view's endsPage, carried over at
                // the end of the loop.
                if (newPage.startsPage())
                    pdfContext.setPendingNewPage(true);

                // Render this view inline if this is a report component, has no title, and doesn't want a border.
                boolean renderReportInline = (PDFRenderUtils.isReport(vc)
                        && !vc.hasTitleInReport()
                        && !show_border);

                // Computed before any break; true when the insertion point is at the start of the
                // frame's first line.
                boolean on_new_page = isNewPage(pdfContext);

                // Queued row views are flushed before breaking so they stay on the old page; an
                // inline report keeps the flag pending instead of breaking here.
                if (pdfContext.hasPendingNewPage()) {
                    layoutCurrentRow(pdfContext);
                    if (!renderReportInline) {
                        pdfContext.getPDFDocumentFlow().newPage();
                        pdfContext.setPendingNewPage(false);
                        on_new_page = true;
                    }
                }

                if (!renderReportInline) {
                    // try to fit the view on the current page so there will
                    // not be a small gap between the last element and the
                    // end of the page
                    ensureSpaceForView(pdfContext, vc, on_new_page, show_border);
                }
                else {
                    // layout and render the current row of views
                    layoutCurrentRow(pdfContext);

                    // An inline report renders into the same flow without its own sizing or
                    // page-fit check.
                    renderNestedComponent(pdfContext, vc, show_border);
                }

                // carry a pending new page over to the next view
                pdfContext.setPendingNewPage(newPage.endsPage() || pdfContext.hasPendingNewPage());
            }
            else {
                // not rendering the flow: render the nested view directly
                renderNestedComponent(pdfContext, vc, show_border);
                // add space before rendering the next element
                addViewSpacing(pdfContext, this.spacing);
            }

        } // foreach vc in vcs

        // layout and render the current row of views
        layoutCurrentRow(pdfContext);

        // Restores the shared template values saved at the start; the report title set above is
        // not restored.
        templates.setViewSpacing(saved_spacing);
        templates.setHeader(saved_header);
        templates.setFooter(saved_footer);
    }

    /**
     * A subclass of AbstractPDFReport can override this to show a border around a view
     * that is part of a report.
     *
     * @return true if a border should be drawn around this component
     */
    protected boolean doesShowBorder(@Nullable ConfigDataObject config) {
        // Default draws no border for any view.
        return false;
    }

    /**
     * Hook called first in ensureSpaceForView, before the view's size is read; the default does
     * nothing.
     */
    protected void updateViewComponentWindowSize(@NotNull RenderPDFContext pdfContext, @NotNull ViewComponent vc) {
    }

    /**
     * True only when the insertion point is not below the frame's first line and is at x zero,
     * meaning nothing has been placed yet.
     */
    private static boolean isNewPage(RenderPDFContext pdfContext)
    {
        JCFlowInfo info = pdfContext.getPDFCurrentFrame().getFlowInfo();
        return (!info.insertion.getY().greaterThan(info.topOfFirstLine)
                        && info.insertion.getX().isZero());
    }

    /**
     * Decides whether the view fits beside the previous one and whether it fits on this page, then
     * renders it. For example, in a 500-point frame with the insertion at x 200 and spacing 9,
     * horizontal space is 291: a 300-point view moves to a new line, while a 250-point view is
     * placed at x 209.
     */
    private void ensureSpaceForView(RenderPDFContext pdfContext, ViewComponent vc, boolean isNewPage, boolean showBorder)
            throws IOException, EndOfFrameException
    {
        //try to get view dimensions from view configuration
        //sizing is usually not set for the window, but is set for the view

        //If the window's size is set, override the view's size with the window's size

        updateViewComponentWindowSize(pdfContext, vc);

        // Height comes from the view's own size, else the preferred height in its "sizing"
        // configuration, else (when still zero) the window size below.
        Size size = vc.getSize();
        double height = 0.0;
        if (size.getHeight() == null)
        {
            ConfigDataObject config = vc.getConfiguration();
            if (config != null)
            {
                ComponentSizing sizing = (ComponentSizing)config.get("sizing");
                assert sizing != null : "The value of sizing should not be null";
                height = sizing.getPreferredHeight().intValue();
            }
        }
        else
            height = size.getHeight().getValue();

        // Window-derived size, used as the fallback for both width and height when the
        // configuration gives zero.
        JCUnit.Dimension winSize = PDFRenderUtils.getSizeFromWindow(vc, pdfContext);

        // horizontal space
        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCUnit.Point insertion = frame.getInsertionPoint();

        JCUnit.Measure horz_space = frame.getSize().getWidth();
        JCUnit.Measure x = insertion.getX();
        // At x zero the view starts the line, so no horizontal space check or spacing is needed.
        boolean onLeft = x.isZero();
        if (!onLeft)
        {
            horz_space.subtract(insertion.getX());
            horz_space.subtract(this.spacing);
        }

        // A width of zero means the configuration gave none, so the window width is used.
        double width = size.getWidth() != null ? size.getWidth().getValue() : 0.0;
        if (width == 0.0) // Failed to get dimensions from configuration
            width = winSize.getWidth().getAs(JCUnit.POINTS);
        // A titled view always starts a new line; an untitled one does so only when it does not
        // fit in the remaining width.
        if (onLeft)
        {
            // nothing to do if at left
        }
        else if (vc.hasTitle() || horz_space.getAs(JCUnit.POINTS) < width)
        {
            // start a new line for a titled view or when the view doesn't fit
            pdfContext.renderNewLine();
            // renderNewLine moves the insertion point, so it is read again before spacing is
            // applied.
            insertion = frame.getInsertionPoint();
            JCUnit.Measure y = insertion.getY();
            // Vertical spacing is added only below an earlier line; at the top of the frame a
            // pending page break would leave an empty page, so it is cancelled.
            if (y.greaterThan(frame.getFlowInfo().topOfFirstLine))
            {
                y.add(this.spacing);
                insertion.setY(y);
            }
            else
                // no horizontal space on the current line
                // and it is page 1, line 1, so make sure any
                // other pending new pages are canceled
                pdfContext.setPendingNewPage(false);
        }
        else
        {
            // The view fits on this line, so it starts one spacing to the right of the previous
            // view.
            x.add(this.spacing);
            insertion.setX(x);
        }

        // vertical space
        if (height == 0.0)
            height = winSize.getHeight().getAs(JCUnit.POINTS);
        // A title rendered in the report adds its flowed height, so the fit check covers title
        // plus content.
        if (vc.hasTitleInReport())
        {
            TitleStyle heading_style = getTitleStyle(vc);
            JCUnit.Measure title_height = PDFRenderUtils.getFlowedTitleHeight(pdfContext, heading_style.name());
            height += title_height.getAs(JCUnit.POINTS);
        }
        // For example, a 400-point view with 300 points free forces a new page, unless the page is
        // already fresh, where a break would gain nothing.
        JCUnit.Dimension dim = pdfContext.getCurrentFreeSpace();
        if (height > dim.getHeight().getAs(JCUnit.POINTS))
        {
            // add a new page if height of the view is bigger than the available
            // line space
            if (!isNewPage)
            {
                pdfContext.getPDFDocumentFlow().newPage();
                pdfContext.setPendingNewPage(false);
            }
        }

        renderNestedComponent(pdfContext, vc, showBorder);
    }

    private void ensureSpaceForViewNew(RenderPDFContext pdfContext, ViewComponent vc, boolean isNewPage, boolean showBorder)
            throws IOException, EndOfFrameException
    {
        Size size = vc.getSize();
        ConfigDataObject config = vc.getConfiguration();

        ComponentSizing sizing = (config == null ? null : (ComponentSizing)config.get("sizing"));
        boolean wSpecified = (size.getWidth() != null);
        Length w = wSpecified ? size.getWidth() : new Length(sizing != null ? sizing.getPreferredWidth().intValue() : 0);
        boolean hSpecified = (size.getHeight() != null);
        Length h = hSpecified ? size.getHeight() : new Length(sizing != null ? sizing.getPreferredHeight().intValue() : 0);

        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCTextStyle style = pdfContext.getPDFTextStyle();

        double width = PDFRenderUtils.getInPoints(style, w, frame.getSize().getWidth());
        double height = PDFRenderUtils.getInPoints(style, h, frame.getSize().getHeight());
        JCUnit.Measure left = this.currentRowUsedWidth;
        if (!left.isZero())
        {
            // horizontal space
            JCUnit.Measure horz_space = frame.getSize().getWidth();

            horz_space.subtract(left);
            horz_space.subtract(this.spacing);

            if (vc.hasTitle() || horz_space.getAs(JCUnit.POINTS) < width)
                // need to layout and render the current row of views
                layoutCurrentRow(pdfContext);
        }

        // vertical space
        if (vc.hasTitle())
        {
            TitleStyle heading_style = getTitleStyle(vc);
            JCUnit.Measure title_height = PDFRenderUtils.getFlowedTitleHeight(pdfContext, heading_style.name());
            height += title_height.getAs(JCUnit.POINTS);
        }

        JCUnit.Dimension dim = pdfContext.getCurrentFreeSpace();
        double free = dim.getHeight().getAs(JCUnit.POINTS);
        if (h != null && height > free && !isNewPage)
        {
            // layout and render the current row of views
            layoutCurrentRow(pdfContext);

            // add a new page if height of the view is bigger than the available
            // line space
            pdfContext.getPDFDocumentFlow().newPage();
            pdfContext.setPendingNewPage(false);
        }

        // save the view information for laying out the row
        RowEntry re = new RowEntry(vc, width, wSpecified, height, hSpecified, showBorder);
        addToCurrentRow(re);
    }

    /**
     * Moves the insertion point down by the given spacing and writes it back to the frame; used
     * between views when the flow is not being rendered.
     */
    private static void addViewSpacing(RenderPDFContext pdfContext, JCUnit.Measure spacing)
    {
        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCUnit.Point insertion = frame.getInsertionPoint();

        JCUnit.Measure y = insertion.getY();
        y.add(spacing);
        insertion.setY(y);
        frame.setInsertionPoint(insertion);
    }

    /**
     * Renders the queued views side by side, stretching those without a fixed width to fill the
     * frame. For example, a 500-point frame holding a fixed 100-point view and a variable
     * 200-point view has 309 used (100 + 9 + 200), so the factor is 1 + 191/200 = 1.955 and the
     * variable view is drawn floor(391) = 391 wide, filling exactly 500.
     */
    private void layoutCurrentRow(@NotNull RenderPDFContext pdfContext)
            throws IOException, EndOfFrameException
    {
        // An empty row renders nothing and adds no new line or spacing.
        if (this.currentRow.isEmpty())
            // nothing in this row to layout and render
            return;

        JCFrame frame = pdfContext.getPDFCurrentFrame();
        double frame_width = frame.getSize().getWidth().getAs(JCUnit.POINTS);

        double variable = this.currentRowVariableWidth.getAs(JCUnit.POINTS);
        double used = this.currentRowUsedWidth.getAs(JCUnit.POINTS);

        // use the remaining frame width to decide how to stretch items in the row
        double factor = 1.0;
        // When every queued view has a fixed width the factor stays 1 and nothing stretches.
        if (variable > 0.0)
            factor += (frame_width - used) / variable;
        JCUnit.Point insertion = frame.getInsertionPoint();

        JCUnit.Measure y = insertion.getY();
        JCUnit.Measure max_y = insertion.getY();
        boolean first = true;
        for (RowEntry re : this.currentRow) {
            ViewComponent vc = re.getComponent();

            // stretch the width of the view components and then render them
            Size orig_size = null;
            // The stretched width is set on the view only while it renders; the original size is
            // restored right after.
            if (!re.isFixedWidth())
            {
                int width = (int)Math.floor(re.getWidth() * factor);
                orig_size = vc.getSize();
                Length tmp_width = new Length(width, Length.Unit.px);
                Size size = new Size(tmp_width, orig_size.getHeight());
                vc.setSize(size);
            }
            renderNestedComponent(pdfContext, re.getComponent(), re.isShowBorder());
            if (orig_size != null)
                vc.setSize(orig_size);

            // Tracks the lowest point any view reached, then resets y so every view in the row
            // starts at the same top.
            JCUnit.Measure curr_y = insertion.getY();
            if (curr_y.greaterThan(max_y))
                max_y = curr_y;
            insertion.setY(y);

            // increase the insertion point x position so that next
            // view gets placed to the right
            if (!first)
            {
                JCUnit.Measure x = insertion.getX();
                x.add(this.spacing);
                insertion.setX(x);
            }
            else
                first = false;
        } // foreach re in currentRow
        // After the row, the flow continues below the tallest view.
        insertion.setY(max_y);
        // Resetting the buffer keeps widths from one row out of the stretch factor of the next.
        this.currentRow.clear();
        this.currentRowUsedWidth = new JCUnit.Measure(JCUnit.POINTS);
        this.currentRowVariableWidth = new JCUnit.Measure(JCUnit.POINTS);

        // move to the next line, make sure it is on the next line before allowing render of next view component
        pdfContext.renderNewLine();

        // reseat the object var so it doesn't use the old value
        frame = pdfContext.getPDFCurrentFrame();
        insertion = frame.getInsertionPoint();
        y = insertion.getY();
        // Spacing goes below the row unless the new line is the first in the frame, which avoids a
        // gap at the top of a page.
        if (y.greaterThan(frame.getFlowInfo().topOfFirstLine))
        {
            y.add(this.spacing);
            insertion.setY(y);
        }
    }

    /**
     * Accumulates the row widths used for stretching; for example, adding a fixed 100-point view
     * to an empty row gives used 100 and variable 0, then a variable 200-point view gives used 309
     * and variable 200.
     */
    private void addToCurrentRow(RowEntry re)
    {
        if (!this.currentRow.isEmpty())
            // add spacing between this item and the previous one
            this.currentRowUsedWidth.add(this.spacing);

        JCUnit.Measure width = new JCUnit.Measure(JCUnit.POINTS, re.getWidth());
        this.currentRowUsedWidth.add(width);

        this.currentRow.add(re);
        if (!re.isFixedWidth())
            this.currentRowVariableWidth.add(width);
    }

//---------------------------------------------------------------------------------------------------------------- 
// Pages Details

    @Override
    public boolean initializePages(@NotNull PageTemplates templates, boolean topLevel)
    {
        // Saves every template value that this report or its configuration hooks may change, so
        // they can be restored after the children are processed.
        boolean createdPages = false;
        ReportEnums.Orientation old_orientation = templates.getOrientation();
        String old_page_size = templates.getPageSize();
        ViewComponent old_header = templates.getHeader();
        ViewComponent old_footer = templates.getFooter();
        double old_spacing = templates.getViewSpacing();
        JCUnit.Margins old_margins = templates.getPageMargins();

        final ConfigDataObject config = this.viewComponent.getConfiguration();
        // Without a configuration the templates keep the caller's spacing and orientation.
        if (config != null)
        {
            templates.setViewSpacing(config.getDouble(SPACING_PROPERTY));
            configureTemplate(templates, config);
        }

        setupDefaultHF(templates);

        Collection<ViewComponent> vcs = this.viewComponent.getComponents();
        for (ViewComponent vc : vcs) {
            if (vc.isHidden()) continue;

            // Header and footer windows are registered with the templates, passing topLevel
            // through, and never create pages themselves.
            if (!checkHeaderOrFooter(vc, templates, topLevel))
            {
                // see if any of the nested components create template pages
                PDFDelegate pdf_view = PDFDelegateFactory.create(this, vc);
                boolean new_pages = pdf_view.initializePages(templates, false);
                if (new_pages)
                    // nested component created its own pages so does the parent
                    createdPages = true;
                else {
                    // Otherwise one template is created for each printable child, in that window's
                    // orientation.
                    boolean has_printable_views = hasPrintableViews(vc, templates.isFrontMatter());
                    if (has_printable_views)
                    {
                        final ConfigDataObject winConfig = vc.getWindowConfiguration();
                        templates.createTemplate(getOrientation(winConfig), topLevel);
                        templates.foundPrintableView();

                        createdPages = true;
                    }                    
                }
            }

        }

        // Restores all saved values so settings for this report do not apply to templates created
        // after it.
        templates.setOrientation(old_orientation);
        templates.setPageSize(old_page_size);
        templates.setViewSpacing(old_spacing);
        templates.setHeader(old_header);
        templates.setFooter(old_footer);
        templates.setPageMargins(old_margins);
        return createdPages;
    }

    /**
     * Returns true for any header or footer window, so callers skip it as body content; it is
     * registered only when its front-matter flag matches the section the templates are in. A
     * window without configuration is treated as body.
     */
    private boolean checkHeaderOrFooter(@NotNull ViewComponent vc, @NotNull PageTemplates templates, boolean topLevel)
    {
        // check for header or footer
        Boolean isFront = false;
        ReportEnums.Function function = ReportEnums.Function.body;

        final ConfigDataObject winConfig = vc.getWindowConfiguration();
        if (winConfig != null)
        {
            isFront = winConfig.getBoolean("isFrontMatter");
            function = (ReportEnums.Function)winConfig.getEnum("function");
        }

        if (function == ReportEnums.Function.header
                || function == ReportEnums.Function.footer)
        {
            if (isFront.booleanValue() == templates.isFrontMatter())
                setHeaderFooter(templates, function, vc, topLevel);
            return true;
        }
        return false;
    }

    /**
     * An unset or "current" orientation keeps the template's present orientation.
     */
    protected void configureTemplate(@NotNull PageTemplates templates, @NotNull ConfigDataObject config) {
        ReportEnums.Orientation report_orientation = (ReportEnums.Orientation)config.getEnum("orientation");
        if (report_orientation != null && report_orientation != ReportEnums.Orientation.current)
            templates.setOrientation(report_orientation);
    }

    /**
     * Hook for installing default header and footer before children are processed; the default
     * does nothing.
     */
    protected void setupDefaultHF(@NotNull PageTemplates templates) {
    }


    /**
     * Hook that receives each matching header or footer window; the default ignores them.
     */
    protected void setHeaderFooter(@NotNull PageTemplates templates, @NotNull ReportEnums.Function function, @NotNull ViewComponent viewComponent, boolean topLevel)
    {
    }

    /**
     * Default gives every window the "current" orientation when its template is selected or
     * created.
     */
    @NotNull
    protected ReportEnums.Orientation getOrientation(ConfigDataObject winConfig)
    {
        return ReportEnums.Orientation.current;
    }

    @Override
    public boolean hasTableOfContents()
    {
        // A report without configuration has no table of contents.
        final ConfigDataObject config = this.viewComponent.getConfiguration();
        if (config != null)
            return config.getBoolean("tableOfContents");
        else
            return false;
    }

    @Override
    public ViewComponent getTitlePageView(RenderPDFContext pdfContext)
    {
        // The view for the title page is built from the entity referenced by the "titlePage"
        // property; it is null when the property is unset or its definition cannot be found, which
        // is logged as a warning.
        final ViewReference viewRef = (ViewReference) this.viewComponent.getConfiguration().get(TITLE_PAGE_PROPERTY_NAME);
        ViewComponent component = null;
        if (viewRef != null)
        {
            // A view has been selected as a title page view
            try
            {
                component = ((BaseViewComponent)this.viewComponent)
                        .createViewComponent(new SimpleWindow(viewRef.getEntity()), null, false);
            }
            catch (DefinitionNotFoundException dnfe)
            {
                LOG.warn("Title page view not found: \"" + viewRef.getViewId() + "\"");
                component = null;
            }
        }
        return component;
    }

    @Override
    @NotNull
    public String getTableOfContentsTitle(RenderPDFContext pdfContext)
    {
        final ConfigDataObject config = this.viewComponent.getConfiguration();
        // A configured title is evaluated against the render context; an empty result or an
        // evaluation error falls back to the localized default title.
        if (config != null && config.isSet("tableOfContentsTitle"))
        {
            try {
                String result = PropertyAccessor.getString(pdfContext, config, "tableOfContentsTitle");
                if (StringUtils.isNotEmpty(result))
                    return result;
            }
            catch (RuntimeValueException rve) {
                LOG.debug("Error evaluating Table of Contents title.", rve);
            }
        }

        return Constants.I18N.getString(pdfContext.getLocale(), "tableOfContentsTitle");
    }

    @Override
    @NotNull
    public ReportEnums.Orientation getOrientation()
    {
        return this.orientation;
    }

    // Returns true if the view component contains a view displayed in a print view
    public static boolean hasPrintableViews(ViewComponent vc, boolean matchFront)
    {
        // Reports are searched depth-first and stop at the first printable leaf; any other view is
        // a leaf.
        if (PDFRenderUtils.isReport(vc))
        {
            Collection<ViewComponent> children;
            // An iterator layout is examined through the children of its first view component.
            if ("wcf.iterator".equals(vc.getView().getComponentId()))
                children = ((IteratorLayout)vc).getFirstViewComponent().getComponents();
            else
                children = vc.getComponents();

            for (ViewComponent child : children) {
                if (child.isHidden()) continue;
                final ConfigDataObject config = child.getWindowConfiguration();
                ReportEnums.Function function = (config == null ? null : (ReportEnums.Function)config.getEnum("function"));
                // Header and footer children never count as printable; a child without a function
                // does.
                if (function != ReportEnums.Function.header
                        && function != ReportEnums.Function.footer)
                {
                    if (hasPrintableViews(child, matchFront))
                        // at least one view in this structure/subtree is printable
                        return true;
                }
            }

            return false;
        }
        else
        {
            // found a view
            final ConfigDataObject config = vc.getWindowConfiguration();
            // A leaf is printable when its front-matter flag matches the section asked for; a
            // missing window configuration counts as body.
            boolean isFront = false;
            if (config != null)
                isFront = config.getBoolean("isFrontMatter");
            return isFront == matchFront;
        }
    }

    private static ReportEnums.NewPage getNewPage(@Nullable ConfigDataObject config)
    {
        // No window configuration means no page break before or after the view.
        if (config == null)
            return ReportEnums.NewPage.none;

        return (ReportEnums.NewPage)config.getEnum("newPage");
    }

    /**
     * Queued view for row layout: its width and height in points, whether the width is fixed, and
     * whether to draw a border.
     */
    private static class RowEntry
    {
        private ViewComponent component;
        private double width;
        private boolean fixedWidth;
        private double height;
        private boolean showBorder;

        public RowEntry(ViewComponent vc, double w, boolean fixedW, double h, boolean fixedH, boolean border)
        {
            this.component = vc;
            this.width = w;
            this.fixedWidth = fixedW;
            this.height = h;
            this.showBorder = border;
        }

        public ViewComponent getComponent()
        {
            return this.component;
        }

        public double getWidth()
        {
            return this.width;
        }

        public boolean isFixedWidth()
        {
            return this.fixedWidth;
        }

        public double getHeight()
        {
            return this.height;
        }

        public boolean isShowBorder()
        {
            return this.showBorder;
        }

    } // inner class RowEntry
}
