package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.theme.ThemeUtils;
import com.raldaro.wcf.jclass.sreport.CharacterRange;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.FontLibrary;
import com.raldaro.wcf.jclass.sreport.JCContentsList;
import com.raldaro.wcf.jclass.sreport.JCContentsListEntry;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCFlowListener;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPage;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.sreport.adobe.pdf.Graphics2DPDF;
import com.raldaro.wcf.jclass.util.SettableListResourceBundle;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Render context for PDF output. It lays out the output into a JCDocument,
 * rendering either into the document flow or into a current frame, and
 * keeps track of the text and draw styles currently used to format the output.
 */
public class RenderPDFContextImpl extends NonInteractiveRenderContext implements RenderPDFContext, Cloneable {
    protected JCDocument pdfDocument;
    protected JCFlow documentFlow;

    protected JCFrame currentFrame;

    protected boolean renderingFlow;

    protected JCTextStyle currentTextStyle;
    protected JCDrawStyle currentDrawStyle;
    protected boolean renderBorder;
    protected boolean renderTitle;
    protected String componentTitle;
    protected int embedAlignment;
    protected RenderConfig renderConfig;

    private static final Log LOG = LogFactory.getLog(RenderPDFContext.class);
    private static final int BUF_SIZE = 4096;

    private final OutputStream outputStream;
    private JCContentsList tableOfContents;
    private int locationIdCounter;

    private boolean flowEnded;
    private boolean inFrontMatter;
    private boolean pendingNewPage;

    private int maxLevel = 0;

    static {
        // Don't print font library error messages.
        FontLibrary.setSuppressErrorMessages(true);

        // Register the stock font name map and the font substitution lists
        SettableListResourceBundle defaultMap = new SettableListResourceBundle();
        FontLibrary.addStockFontNameMapBundle(defaultMap, 0);

        // Each generic or Arial name maps to a list of substitutes, which are tried in list order.
        Map<String, List<String>> genericFontMap = new HashMap<String, List<String>>();
        List<String> fontNames = new ArrayList<String>();
        fontNames.add("Arial");
        fontNames.add("ArialMT");
        fontNames.add("BitstreamVeraSans-Roman");
        fontNames.add("LucidaSans");
        fontNames.add("Helvetica");
        genericFontMap.put("SansSerif", fontNames);
        FontLibrary.addFontMaptoList(genericFontMap, 0, false);

        Map<String, List<String>> fontMap = new HashMap<String, List<String>>();
        List<String> fontNameList = new ArrayList<String>();
        fontNameList.add("Arial");
        fontNameList.add("ArialMT");
        fontNameList.add("BitstreamVeraSans-Roman");
        fontNameList.add("LucidaSans");
        fontNameList.add("Helvetica");
        fontMap.put("arial", fontNameList);
        FontLibrary.addFontMaptoList(fontMap, 0, false);

        fontMap = new HashMap<String, List<String>>();
        fontNameList = new ArrayList<String>();
        fontNameList.add("Arial-Italic");
        fontNameList.add("Arial-ItalicMT");
        fontNameList.add("BitstreamVeraSans-Oblique");
        fontNameList.add("LucidaSans-Italic");
        fontNameList.add("Helvetica-Italic");
        fontMap.put("arial-Italic", fontNameList);
        FontLibrary.addFontMaptoList(fontMap, 0, false);

        fontMap = new HashMap<String, List<String>>();
        fontNameList = new ArrayList<String>();
        fontNameList.add("Arial-Bold");
        fontNameList.add("Arial-BoldMT");
        fontNameList.add("BitstreamVeraSans-Bold");
        fontNameList.add("LucidaSans-Demi");
        fontNameList.add("Helvetica-Bold");
        fontMap.put("arial-Bold", fontNameList);
        FontLibrary.addFontMaptoList(fontMap, 0, false);

        fontMap = new HashMap<String, List<String>>();
        fontNameList = new ArrayList<String>();
        fontNameList.add("Arial-BoldItalic");
        fontNameList.add("Arial-BoldItalicMT");
        fontNameList.add("BitstreamVeraSans-BoldOblique");
        fontNameList.add("LucidaSans-DemiItalic");
        fontNameList.add("Helvetica-BoldItalic");
        fontMap.put("arial-BoldItalic", fontNameList);
        FontLibrary.addFontMaptoList(fontMap, 0, false);

        fontMap = new HashMap<String, List<String>>();
        fontNameList = new ArrayList<String>();
        fontNameList.add("CourierNewPSMT");
        fontNameList.add("Courier");
        fontNameList.add("BitstreamVeraSansMono-Roman");
        fontNameList.add("LucidaSansTypewriter");
        fontMap.put("Monospaced", fontNameList);
        FontLibrary.addFontMaptoList(fontMap, 0, true);

        // Unicode code point ranges that fall back to the listed fonts when the sansserif font
        // lacks their glyphs.
        List<CharacterRange> rangeList = new ArrayList<CharacterRange>();
        rangeList.add(new CharacterRange(0x4e00, 0x9fcf));
        rangeList.add(new CharacterRange(0x3400, 0x4dbf));
        List<String> gbFontList = new ArrayList<String>();
        gbFontList.add("SimSun");
        gbFontList.add("MS Gothic");
        FontLibrary.addFontListForCharacterRange("sansserif", rangeList, gbFontList, true);

        rangeList = new ArrayList<CharacterRange>();
        rangeList.add(new CharacterRange(0x3040, 0x309f));
        rangeList.add(new CharacterRange(0x30a0, 0x30ff));
        List<String> japaneseFontList = new ArrayList<String>();
        japaneseFontList.add("MS Gothic");
        japaneseFontList.add("MS PGothic");
        FontLibrary.addFontListForCharacterRange("sansserif", rangeList, japaneseFontList, true);

        rangeList = new ArrayList<CharacterRange>();
        rangeList.add(new CharacterRange(0xac00, 0xd7af));
        rangeList.add(new CharacterRange(0x1100, 0x11ff));
        List<String> koreanFontList = new ArrayList<String>();
        koreanFontList.add("Dotum");
        koreanFontList.add("Batang");
        FontLibrary.addFontListForCharacterRange("sansserif", rangeList, koreanFontList, true);

        // substitute glyphs that are missing from the selected font
        Graphics2DPDF.substituteMissingGlyphs = true;
    }


    public RenderPDFContextImpl(@NotNull HttpServletResponse response,
                                @NotNull PortalSession portalSession,
                                @Nullable ViewComponent viewComponent) {
        super(response, portalSession, viewComponent);
        currentTextStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
        currentDrawStyle = (JCDrawStyle) JCDrawStyle.BLANK.clone();
        renderBorder = false;
        renderTitle = false;
        componentTitle = null;
        embedAlignment = 0; // default
        renderConfig = null;
        // This context buffers the whole PDF in memory so that writeDocument() can send it with
        // its length.
        outputStream = new ByteArrayOutputStream();
    }

    public RenderPDFContextImpl(@NotNull PortalSession portalSession,
                                @NotNull OutputStream outputStream,
                                @Nullable ViewComponent viewComponent) {
        super(portalSession, viewComponent);
        currentTextStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
        currentDrawStyle = (JCDrawStyle) JCDrawStyle.BLANK.clone();
        renderBorder = false;
        renderTitle = false;
        componentTitle = null;
        embedAlignment = 0; // default
        renderConfig = null;
        // Output goes straight to the given stream. writeDocument() cannot be used with this
        // constructor; use completeDocument() instead.
        this.outputStream = outputStream;
    }

    @NotNull
    public RenderPDFContext create() {
        return (RenderPDFContext) clone();
    }

    @Override
    @NotNull
    public RenderPDFContext create(@NotNull JCTextStyle textStyle, @NotNull JCDrawStyle drawStyle) {
        RenderPDFContext copy = (RenderPDFContext) clone();
        copy.setPDFTextStyle(textStyle);
        copy.setPDFDrawStyle(drawStyle);
        // clone() resets renderingFlow to false, so the original's mode is copied back here. Plain
        // create() leaves the copy in frame mode.
        copy.setRenderingFlow(isRenderingFlow());
        return copy;
    }

    @Override
    @NotNull
    public RenderPDFContext create(@NotNull JCFrame frame) {
        RenderPDFContext copy = (RenderPDFContext) clone();
        // Setting the frame also puts the copy in frame mode, whatever mode this context was in.
        copy.setPDFCurrentFrame(frame);
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPrintFmt() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NotNull UserAgent getUserAgent() {
        return UserAgent.UNKNOWN;
    }

    /**
     * Return the PDF document used for the current view generation.
     *
     * @return the PDFDocument created for generating pages.
     */
    @Override
    public @NotNull JCDocument getPDFOut() {
        return pdfDocument;
    }

    /**
     * Determine whether rendering is currently being performed into the
     * document flow as opposed to the current frame.
     *
     * @return true if rendering is being performed into the document flow
     */
    @Override
    public boolean isRenderingFlow() {
        return renderingFlow;
    }

    /**
     * Directs rendering functions to either render to the current frame or the document's flow.
     * Setting this value to <code>true</code> makes them render to the flow instead of the current frame.
     *
     * @param toFlow - whether to render to the flow
     */
    @Override
    public void setRenderingFlow(boolean toFlow) {
        renderingFlow = toFlow;
    }

    /**
     * Return the document flow of the PDF document.
     *
     * @return the current document flow
     */
    @Override
    public @NotNull JCFlow getPDFDocumentFlow() {
        return documentFlow;
    }

    /**
     * Return the JCFrame being used as the currently rendering frame.
     * <p/>
     * If <code>isRenderingFlow()</code> is true, the document flow's current frame is returned.
     * Otherwise the frame last set as current is returned.
     *
     * @return the current target frame for rendering
     */
    @Override
    public @NotNull JCFrame getPDFCurrentFrame() {
        if (renderingFlow) {
            // if we've switched frames (page break) update the stored current frame so we can return the latest one if needed
            if (currentFrame != null) {
                currentFrame = documentFlow.getCurrentFrame();
            }
            return documentFlow.getCurrentFrame();
        } else {
            return currentFrame;
        }
    }

    /**
     * Set the current frame, used when rendering a frameset
     * to set the current rendering frame before rendering
     * the components in it. This resets isRenderingFlow() to false.
     *
     * @param frame the frame that is now the current.
     */
    @Override
    public void setPDFCurrentFrame(@NotNull JCFrame frame) {
        currentFrame = frame;
        renderingFlow = false;
    }

    /**
     * Return the amount of vertical space left in the current frame
     * (see <code>getPDFCurrentFrame()</code>).
     *
     * @return the frame's size with its height reduced to the free space below the insertion point
     */
    @Override
    @NotNull
    public JCUnit.Dimension getCurrentFreeSpace() {
        JCFrame current = getPDFCurrentFrame();
        JCUnit.Measure insert_y = current.getInsertionPoint().getY();
        // An insertion point at or above the top of the first line counts as zero. An empty frame
        // then reports its full height as free.
        if (!insert_y.greaterThan(current.getFlowInfo().topOfFirstLine)) // hacky formatting conditions
        {
            insert_y.distance = 0.0;
        }

        // A zero or negative offset is replaced by a fresh zero in the same units. Nothing below
        // can then turn a negative offset into more free space than the frame has.
        if (insert_y.isZero() || insert_y.isNegative()) {
            insert_y = new JCUnit.Measure(insert_y.units);
        }

        JCUnit.Measure free_space = current.getSize().getHeight();
        free_space.subtract(insert_y);
        // The width is the frame's own. Only the height is reduced to the free space. A frame
        // 700pt high with the insertion point at 200pt gives a height of 500pt.
        JCUnit.Dimension result = (JCUnit.Dimension) current.getSize().clone();
        result.setHeight(free_space);
        return result;
    }

    /**
     * Return the PDF text style currently used to render
     * text into this context. It can be modified in place and render
     * calls will use it as long as it is not replaced by another call to
     * <code>setPDFTextStyle()</code>.
     *
     * @return the current PDFTextStyle used for rendering.
     */
    @Override
    public @NotNull JCTextStyle getPDFTextStyle() {
        return currentTextStyle;
    }

    /**
     * Return the PDF text style for the given name. If no such style exists,
     * a warning is logged and a copy of the default style is registered under
     * that name and returned. If the name is blank, the default style is returned.
     *
     * @param name the name of the style requested
     * @return the requested style or a default one
     */
    @NotNull
    public JCTextStyle getPDFTextStyle(@NotNull String name) {
        JCTextStyle default_style = JCTextStyle.stringToStyle("default", pdfDocument);
        // A blank name returns the default style and registers nothing. Like every lookup here, it
        // needs the document from initDocument().
        if (name.trim().length() == 0) {
            LOG.warn("PDF output requested a named style with no name.");
            return default_style;
        }
        JCTextStyle style = JCTextStyle.stringToStyle(name, pdfDocument);
        // An unknown name gets a copy of the default style registered under it. Later lookups of
        // that name find the copy and do not warn again.
        if (style == null) {
            LOG.warn("PDF output requested a named style \"" + name + "\" that doesn't exist.");
            style = (JCTextStyle) default_style.clone();
            style.setNameAndScope(name, pdfDocument);
        }
        return style;
    }

    /**
     * Set the PDF text style to be used for rendering text using the
     * pdfRender calls, until replaced by the next call to
     * <code>setPDFTextStyle()</code>.
     *
     * @param style the style to use to render following text.
     */
    @Override
    public void setPDFTextStyle(@NotNull JCTextStyle style) {
        currentTextStyle = style;
    }

    /**
     * Return the PDF draw style currently used to render
     * lines onto this context. It can be modified in place and render
     * calls will use it as long as it is not replaced by another call to
     * <code>setPDFDrawStyle()</code>.
     *
     * @return the current PDFDrawStyle used for rendering.
     */
    @Override
    public @NotNull JCDrawStyle getPDFDrawStyle() {
        return currentDrawStyle;
    }

    /**
     * Return true if renderers should render a border in this context.
     *
     * @return true if in render border mode
     */
    @Override
    public boolean shouldRenderPDFBorder() {
        return renderBorder;
    }

    /**
     * Set whether renderers should render a border during their
     * rendering in this context.
     *
     * @param render true if the renderer should render a border.
     */
    @Override
    public void setRenderPDFBorder(boolean render) {
        renderBorder = render;
    }

    /**
     * Return the view's title.
     *
     * @return the currently set view component title
     */
    @Override
    public @NotNull String getPDFTitle() {
        return componentTitle;
    }

    /**
     * Set the view's title.
     *
     * @param title the new component title
     */
    @Override
    public void setPDFTitle(@NotNull String title) {
        componentTitle = title;
    }

    /**
     * Return the PDF draw style for the given name. If no such style exists,
     * a warning is logged and a copy of the default style is registered under
     * that name and returned. If the name is blank, the default style is returned.
     *
     * @param name the name of the style requested
     * @return the requested style or a default one
     */
    @NotNull
    public JCDrawStyle getPDFDrawStyle(@NotNull String name) {
        JCDrawStyle default_style = JCDrawStyle.stringToStyle("default", pdfDocument);
        if (name.trim().length() == 0) {
            LOG.warn("PDF output requested a named style with no name.");
            return default_style;
        }
        JCDrawStyle style = JCDrawStyle.stringToStyle(name, pdfDocument);
        if (style == null) {
            LOG.warn("PDF output requested a named style \"" + name + "\" that doesn't exist.");
            style = (JCDrawStyle) default_style.clone();
            style.setNameAndScope(name, pdfDocument);
        }
        return style;
    }

    /**
     * Set the PDF draw style to be used for rendering lines using the
     * pdfRender calls, until replaced by the next call to
     * <code>setPDFDrawStyle()</code>.
     *
     * @param style the style to use to render following line(s).
     */
    @Override
    public void setPDFDrawStyle(@NotNull JCDrawStyle style) {
        currentDrawStyle = style;
    }

    /**
     * Return the horizontal alignment used when embedding images.
     *
     * @return the alignment code on how to align an image horizontally.
     */
    @Override
    public int getPDFEmbedAlignment() {
        return embedAlignment;
    }

    /**
     * Set the horizontal alignment used when embedding images.
     *
     * @param alignment the alignment code the next image should be aligned to
     */
    @Override
    public void setPDFEmbedAlignment(int alignment) {
        embedAlignment = alignment;
    }

    /**
     * Output an error message into the current frame, or the flow's
     * current frame if no frame is set. This function uses the error
     * style to generate the text output into the PDF document.
     *
     * @param message the error message to output.
     */
    @Override
    public void renderError(@NotNull String message) {
        // Use an error style, not the currently active style
        JCTextStyle style = getPDFTextStyle("error");
        style.setWrapMode(JCTextStyle.WrapMode.NO_WRAP);
        // The choice here ignores renderingFlow. A set frame is used even in flow mode, and the
        // flow's frame only when none is set.
        JCFrame frame = (currentFrame == null) ? documentFlow.getCurrentFrame() : currentFrame;
        try {
            frame.print(style, message);
        } catch (EndOfFrameException eofe) {
            LOG.debug("No room in frame for non-wrapping text", eofe);
        }
    }

    private boolean isNoWrap() {
        // A missing config or an unset flag means text wraps.
        if (renderConfig != null) {
            Boolean noWrapBool = renderConfig.isNoWrapText();
            if (noWrapBool != null) {
                return noWrapBool;
            }
        }
        return false;
    }

    /**
     * Render a string into the current frame or flow
     * using the current text style.
     * <p/>
     * The <code>isRenderingFlow()</code> determines whether to try and render to the current frame or
     * the flow.
     *
     * @param message the text to display at the current location.
     */
    @Override
    public void renderText(@NotNull String message) throws EndOfFrameException {
        JCTextStyle style = currentTextStyle;
        if (isNoWrap()) {
            // No-wrap uses a clone, so the current style keeps its own wrap mode.
            style = (JCTextStyle) currentTextStyle.clone();
            style.setWrapMode(JCTextStyle.WrapMode.NO_WRAP);
        }
        if (renderingFlow) {
            // The flow's own text style is put back after printing. Only this message uses the
            // current or no-wrap style.
            JCTextStyle prev = documentFlow.getCurrentTextStyle();
            documentFlow.setCurrentTextStyle(style);
            documentFlow.print(message);
            documentFlow.setCurrentTextStyle(prev);
        } else {
            try {
                // In frame mode text that does not fit is logged and dropped. In flow mode
                // EndOfFrameException reaches the caller.
                currentFrame.print(style, message);
            } catch (EndOfFrameException eofe) {
                LOG.warn(LogUtils.addViewAndUserToMessage("Text \"" + message + "\" did not fit."));
            }
        }
    }

    /**
     * Render a new line  into the current frame or flow
     * using the current text style.
     * <p/>
     * The <code>isRenderingFlow()</code> determines whether to try and render to the current frame or
     * the flow.
     *
     * @return the current frame or flow
     */
    @Override
    public JCFrame renderNewLine() {
        JCTextStyle style = currentTextStyle;
        if (isNoWrap()) {
            style = (JCTextStyle) currentTextStyle.clone();
            style.setWrapMode(JCTextStyle.WrapMode.NO_WRAP);
        }
        return renderNewLine(style);
    }

    public JCFrame renderNewLine(JCTextStyle style) {
        if (renderingFlow) {
            JCTextStyle prev = documentFlow.getCurrentTextStyle();
            documentFlow.setCurrentTextStyle(style);
            documentFlow.newLine();
            documentFlow.setCurrentTextStyle(prev);
            return documentFlow.getCurrentFrame();
        } else {
            currentFrame.newLine(style);
            return currentFrame;
        }
    }

    /**
     * Render a table into the current frame or flow
     * using the current styles.
     * If the <code>isRenderingFlow()</code> is true, then attempt to render to the document's flow
     * otherwise the current frame.
     *
     * @param table the table to render at the current location.
     */
    @Override
    public void renderTable(@NotNull JCPageTable table) throws EndOfFrameException {
        if (renderingFlow) {
            // Unlike renderText, the flow's text style is left set to the current style after this
            // call.
            documentFlow.setCurrentTextStyle(currentTextStyle);
            documentFlow.print(table);
        } else {
            try {
                currentFrame.print(table);
            } catch (EndOfFrameException eofe) {
                LOG.warn(LogUtils.addViewAndUserToMessage("Table did not fit."));
            }
        }
    }

    /**
     * Render an image into the current frame or flow
     * using the current text style.
     * If the <code>isRenderingFlow()</code> is true, then attempt to render to the document's flow
     * otherwise the current frame.
     *
     * @param image the image to embed at the current location.
     */
    @Override
    public void renderEmbedImage(@NotNull Image image) throws EndOfFrameException {
        if (renderingFlow) {
            documentFlow.setCurrentTextStyle(currentTextStyle);
            documentFlow.embedImage(image, embedAlignment);
        } else {
            try {
                currentFrame.embedImage(currentTextStyle, image, embedAlignment);
            } catch (EndOfFrameException eofe) {
                LOG.info(LogUtils.addViewAndUserToMessage("Image did not fit."));
                Icon temp_icon = new ImageIcon(image);

                // The icon's pixel sizes are used directly as points.
                JCUnit.Dimension size = new JCUnit.Dimension(JCUnit.POINTS, temp_icon.getIconWidth(),
                        temp_icon.getIconHeight());
                JCUnit.Dimension frame_size = currentFrame.getSize();
                if (!size.getWidth().greaterThan(frame_size.getWidth())
                        && !size.getHeight().greaterThan(frame_size.getHeight())) {
                    currentFrame.pasteImage(image, currentFrame.getInsertionPoint());
                } else {
                    // A dimension larger than the frame is cut to the frame's size less 2 points.
                    // The image is then pasted at the frame's origin. In a 500x700 frame, a
                    // 600x300 image is pasted at 498x300.
                    if (size.getWidth().greaterThan(frame_size.getWidth())) {
                        size.width = frame_size.width - 2.0;
                    }
                    if (size.getHeight().greaterThan(frame_size.getHeight())) {
                        size.height = frame_size.height - 2.0;
                    }
                    currentFrame.pasteImage(image, size, new JCUnit.Point(JCUnit.POINTS));
                }
            }
        }
    }

    /**
     * Render an image into the current frame or flow
     * using the current text style.
     * If the <code>isRenderingFlow()</code> is true, then attempt to render to the document's flow
     * otherwise the current frame.
     *
     * @param image the image to embed at the current location.
     * @param size  the size at which to render the embedded image.
     */
    @Override
    public void renderEmbedImage(@NotNull Image image, @NotNull JCUnit.Dimension size) throws EndOfFrameException {
        if (renderingFlow) {
            documentFlow.setCurrentTextStyle(currentTextStyle);
            documentFlow.embedImage(image, embedAlignment, size);
        } else {
            try {
                currentFrame.embedImage(currentTextStyle, image, embedAlignment, size);
            } catch (EndOfFrameException eofe) {
                LOG.info(LogUtils.addViewAndUserToMessage("Image did not fit."));
                JCUnit.Dimension frame_size = currentFrame.getSize();
                if (!size.getWidth().greaterThan(frame_size.getWidth())
                        && !size.getHeight().greaterThan(frame_size.getHeight())) {
                    currentFrame.pasteImage(image, size, currentFrame.getInsertionPoint());
                } else {
                    // The caller's size object is changed in place here.
                    if (size.getWidth().greaterThan(frame_size.getWidth())) {
                        size.width = frame_size.width - 2.0;
                    }
                    if (size.getHeight().greaterThan(frame_size.getHeight())) {
                        size.height = frame_size.height - 2.0;
                    }
                    currentFrame.pasteImage(image, size, new JCUnit.Point(JCUnit.POINTS));
                }
            }
        }
    }

    /**
     * Render a component into the current frame or flow using the current text style.
     * If the <code>isRenderingFlow()</code> is true, attempt to render to the document's flow otherwise
     * the current frame.
     *
     * @param component the component to embed at the current location.
     * @throws com.raldaro.wcf.jclass.sreport.EndOfFrameException
     *          if the component does not fit
     */
    @Override
    public void renderEmbedComponent(@NotNull JComponent component) throws EndOfFrameException {
        if (renderingFlow) {
            // In both modes EndOfFrameException reaches the caller, and the flow's text style is
            // not changed.
            documentFlow.embedComponent(component, embedAlignment);
        } else {
            currentFrame.embedComponent(getPDFTextStyle(), component, embedAlignment);
        }
    }

    /**
     * Paste the given component into the current frame (or the document
     * flow's current frame) at the given point. This method does not try
     * to make sure the component fits in the frame, so the caller should
     * make sure the component will fit at the indicated point.
     *
     * @param component the component to paste.
     * @param insert    the point at which to draw the component into the PDF stream.
     */
    @Override
    public void renderPasteComponent(@NotNull JComponent component, JCUnit.Point insert) {
        JCFrame frame;
        if (renderingFlow) {
            frame = documentFlow.getCurrentFrame();
        } else {
            frame = currentFrame;
        }
        // Nothing checks that the component fits; the caller must make sure it does.
        frame.pasteComponent(component, insert);
    }

    /**
     * Fill a rectangle of the requested size with the current draw style
     * in the current frame or flow at the current insertion point, then
     * move the insertion point right by the rectangle's width. If the
     * rectangle is lower than the current line, it is centered vertically.
     *
     * @param rect the size of the area to add to the current frame/flow
     * @throws EndOfFrameException
     *                     if there is no room for the fill area
     */
    @Override
    public void renderEmbedFillRect(@NotNull JCUnit.Dimension rect) throws EndOfFrameException {
        JCFrame target_frame;
        if (renderingFlow) {
            target_frame = documentFlow.getCurrentFrame();
        } else {
            target_frame = currentFrame;
        }
        // Determine the line height, at least the point size of the current text style.
        JCUnit.Point insertion = target_frame.getInsertionPoint();
        JCUnit.Measure line_height = target_frame.getFlowInfo().height;
        // The line height is raised to at least the current point size. This covers an empty line
        // whose flow info has no height yet.
        JCUnit.Measure style_size = new JCUnit.Measure(JCUnit.POINTS, currentTextStyle.getPointSize());

        if (line_height.lessThan(style_size))
        {
            line_height = style_size;
        }

        JCUnit.Measure box_height = rect.getHeight();

        JCUnit.Measure y_offset = new JCUnit.Measure();
        // A box lower than the line is centred vertically. For a 14pt line and an 8pt box the
        // offset is 3pt. A box as high as the line or higher sits at the insertion point.
        if (box_height.lessThan(line_height)) // center it vertically in the line
        {
            y_offset.assign(line_height);
            y_offset.subtract(box_height);
            y_offset.divide(2.0);
        }
        // compute the top left corner of the fill region
        JCUnit.Point origin = (JCUnit.Point) insertion.clone();
        origin.getY().add(y_offset);

        target_frame.fillRectangle(currentDrawStyle, origin, rect);

        // move the insertion point past the filled area.
        insertion.getX().add(rect.getWidth());

        target_frame.setInsertionPoint(insertion);
    }

    /**
     * Complete this RenderPDFContext instance's JCDocument and write
     * it to the response output stream.
     * Neither the PDFContext, document nor output stream may be reused
     * after calling <code>writeDocument()</code>.
     * <p/>
     * This method is only valid if this context was created from a ServletResponse and not a generic OutputStream.
     *
     * @throws IOException - if writing to the response fails
     */
    @Override
    public void writeDocument() throws IOException {
        assert response != null : "RenderPDFContext.writeDocument() may only"
                + "be called from a context that provides a ServletResponse";
        completeDocument();
        response.setContentType("application/pdf");

        String fileName = ComponentUtils.getFilename(viewComponent);

        response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + ".pdf\"");
        // The cast holds only for the constructor taking a response, which buffers into a
        // ByteArrayOutputStream. Any other stream throws ClassCastException here. The assert above
        // only runs when assertions are enabled.
        byte[] outputBytes = ((ByteArrayOutputStream) outputStream).toByteArray();
        // The whole PDF is buffered, so its exact length can be sent before the body.
        response.setContentLength(outputBytes.length);
        OutputStream os = response.getOutputStream();
        try {
            os.write(outputBytes);
        } finally {
            // The response stream is closed even if the write fails.
            IOUtils.closeQuietly(os);
        }
    }

    public void completeDocument() {
        // startFrontMatter has already ended the main flow. This flag keeps it from being ended
        // twice. The front-matter flow is not ended here.
        if (!flowEnded) {
            documentFlow.endFlow();
        }
        pdfDocument.print();
    }

    @Override
    public final void initDocument(@NotNull List<JCPage> templates, boolean beginFlow) {
        // Every render call reads the document and flow created here, so this must run before any
        // rendering.
        pdfDocument = new JCDocument(outputStream, 0);
        pdfDocument.setTemplates(templates, false);
        // With debug logging on, the PDF is written uncompressed so its content can be read.
        if (LOG.isDebugEnabled()) {
            pdfDocument.setCompressed(false);
        }

        documentFlow = new JCFlow(pdfDocument);
        renderingFlow = beginFlow;
        // Starting with the flow's first frame lets getPDFCurrentFrame() keep it current across
        // page breaks.
        currentFrame = documentFlow.getCurrentFrame();

        populateStyles();
    }

    @Override
    public final void startFrontMatter(List<JCPage> fmTemplates, JCFlowListener listener, boolean renderToC) {

        // The main flow is ended before the front matter begins. From here on documentFlow refers
        // to the front-matter flow.
        documentFlow.endFlow();
        flowEnded = true;
        inFrontMatter = true;

        if (renderToC) {
            // With a table of contents, renderingFlow and currentFrame keep their earlier values.
            // The contents list may be null if enableTableOfContents() was not called.
            documentFlow = pdfDocument.beginFrontMatter(fmTemplates, listener, tableOfContents);
        } else {
            documentFlow = pdfDocument.beginFrontMatter(fmTemplates, listener);
            // Without a table of contents, rendering is sent into the front-matter flow and its
            // first frame.
            renderingFlow = true;
            currentFrame = documentFlow.getCurrentFrame();
        }

    }

    @Override
    public boolean inFrontMatter() {
        return inFrontMatter;
    }

    @Override
    public void endFrontMatter(boolean renderToC) {
        // render the contents list, if applicable
        if (renderToC && tableOfContents != null) {
            // The contents list is printed into the front-matter flow, so it must happen before
            // the front matter ends.
            documentFlow.print(tableOfContents);
        }
        pdfDocument.endFrontMatter();
    }

    @Override
    public boolean hasPendingNewPage() {
        return pendingNewPage;
    }

    @Override
    public void setPendingNewPage(boolean newPage) {
        pendingNewPage = newPage;
    }

    protected void populateStyles() {
        // The themed base text style becomes the "default" style and the current text style.
        JCTextStyle base_style = getPublicThemeStyle(JCTextStyle.NORMAL, "pdf-text");
        // "default" is registered first, because "error" and "title" are cloned from it and the
        // other lookups fall back to it.
        base_style.setNameAndScope("default", pdfDocument);
        currentTextStyle = base_style;

        // The error style is the default style in red.
        JCTextStyle style = (JCTextStyle) base_style.clone();
        style.setColor(Color.red);
        style.setNameAndScope("error", pdfDocument);

        style = (JCTextStyle) base_style.clone();
        style.setFontStyle(Font.BOLD);
        style.setNameAndScope("title", pdfDocument);

        // The themed base draw style becomes the "default" draw style and the current draw style.
        JCDrawStyle draw_style = getPublicThemeDrawStyle(JCDrawStyle.LINE, "pdf-text");
        draw_style.setNameAndScope("default", pdfDocument);
        currentDrawStyle = draw_style;

    }

    /**
     * Return the given JCTextStyle with the current theme's public style of the given name applied.
     *
     * @param style the original style to modify based on theme settings
     * @param name  which style from the theme to apply
     * @return the composed style
     */
    @Override
    public @NotNull JCTextStyle getPublicThemeStyle(@NotNull JCTextStyle style, @NotNull String name) {
        String stylePath = "/theme/public/style[@name=\"" + name + "\"]";
        return ThemeUtils.composeStyle(getTheme(), null, style, stylePath);
    }

    /**
     * Equivalent to calling <code>getThemeStyle(style, name, null)</code>.
     */
    @Override
    public @NotNull JCTextStyle getThemeStyle(@NotNull JCTextStyle style, @NotNull String name) {
        return getThemeStyle(style, name, null);
    }

    /**
     * Return the given JCTextStyle with the current theme's style of the given name applied.
     *
     * @param style     the original style to modify based on theme settings
     * @param name      which style from the theme to apply
     * @param component name of the theme component, or null
     * @return the composed style
     */
    public @NotNull JCTextStyle getThemeStyle(@NotNull JCTextStyle style, @NotNull String name, @Nullable String component) {
        String stylePath = "/theme/style[@name=\"" + name + "\"]";
        return ThemeUtils.composeStyle(getTheme(), component, style, stylePath);
    }

    /**
     * Return the given JCDrawStyle with the current theme's public style of the given name applied.
     *
     * @param style the original style to modify based on theme settings
     * @param name  which style from the theme to apply
     * @return the composed style
     */
    @Override
    public @NotNull JCDrawStyle getPublicThemeDrawStyle(@NotNull JCDrawStyle style, @NotNull String name) {
        String stylePath = "/theme/public/style[@name=\"" + name + "\"]";
        return ThemeUtils.composeDrawStyle(getTheme(), null, style, stylePath);
    }

    /**
     * Equivalent to calling <code>getThemeDrawStyle(style, name, null)</code>.
     *
     * @param style the original style to modify based on theme settings
     * @param name  which style from the theme to apply
     * @return the composed style
     */
    @Override
    public @NotNull JCDrawStyle getThemeDrawStyle(@NotNull JCDrawStyle style, @NotNull String name) {
        return getThemeDrawStyle(style, name, null);
    }

    /**
     * @param style     base style
     * @param name      name of theme style element
     * @param component name of theme "component" element
     * @return resolved style
     */
    @Override
    public @NotNull
    JCDrawStyle getThemeDrawStyle(@NotNull JCDrawStyle style, @NotNull String name, @Nullable String component) {
        String stylePath = "/theme/style[@name=\"" + name + "\"]";
        return ThemeUtils.composeDrawStyle(getTheme(), component, style, stylePath);
    }

    /**
     * Return the rectangular extent of the given string if it were
     * to be rendered using the current text style.
     *
     * @param str the string to size
     * @return the extent of the string rendered with the current style
     */
    @Override
    public @NotNull Rectangle2D getStringBounds(@NotNull String str) {
        return getStringBounds(currentTextStyle.getFont(), str);
    }

    protected @NotNull
    Rectangle2D getStringBounds(@NotNull Font font, @NotNull String str) {
        // An identity transform with fractional metrics on measures at the font's own size, with
        // no device scaling or pixel rounding.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, true);
        return font.getStringBounds(str, frc);
    }

    /**
     * A font's ascender height is the distance from the baseline to the
     * top of the capital letters:
     * "ABCDEFGHIJKLMNOPRSTUVWXYZ"
     *
     * @param font the font to compute the ascender height for
     * @return the ascender height in the given font
     */
    @Override
    public double getAscenderHeight(@NotNull Font font) {
        Rectangle2D bounds = getStringBounds(font, "ABCDEFGHIJKLMNOPRSTUVWXYZ");
        // String bounds are measured from the baseline, with negative y above it. Negating the top
        // edge gives the height above the baseline.
        return -bounds.getY();
    }

    /**
     * Compute and return the leading for the given font, which is
     * the space expected between two lines of text, from the font size
     * and the height of a sample of letters and digits.
     *
     * @param font the font to compute the font leading for.
     * @return the font leading in the given font
     */
    @Override
    public double getFontLeading(@NotNull Font font) {
        Rectangle2D bounds
                = getStringBounds(font, "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPrRsStTuUvVwWxXyYzZ0123456789");
        double min_height = bounds.getHeight();
        double font_height = font.getSize2D();
        // If the sample text is more than a point shorter than the font size, the leading is the
        // gap. For size 12 and sample height 10, the leading is 2.
        if ((min_height + 1.0) < font_height) {
            return font_height - min_height;
        } else {
            double max_leading = font_height * 0.2;
            // If the sample is within a point below the font size, one point is added to the gap.
            // For size 12 and sample height 11.5, the leading is 1.5.
            if (min_height < font_height) {
                return (font_height - min_height) + 1.0;
            } else {
                // If the sample is as tall as the font size or taller, the leading falls back to a
                // fifth of the size. For size 12 this is 2.4.
                return max_leading;
            }
        }
    }

    /**
     * Load the image at the given URL.
     *
     * @param url the absolute or relative URL for the image file.
     * @return the loaded image, or null if it was not found or could not be read
     */
    @Override
    public ImageIcon loadImage(@NotNull String url) {
        InputStream istream = null;
        try {
            istream = CustomURLHandler.openUrl(this, url);
            // A missing image is logged and returns null, and no exception is thrown. Read errors
            // also return null.
            if (istream == null) {
                LOG.warn("Image not found: " + url);
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUF_SIZE];
            int bytesRead;
            // The whole stream is read into memory, because ImageIcon is built from the complete
            // bytes.
            while ((bytesRead = istream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            return new ImageIcon(bos.toByteArray());
        } catch (IOException ioe) {
            LOG.warn("Error opening image: " + url, ioe);
            return null;
        } finally {
            IOUtils.closeQuietly(istream);
        }
    }

    @Override
    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    @Override
    public void setRenderConfig(RenderConfig config) {
        renderConfig = config;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Table of Contents Support
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void enableTableOfContents(@NotNull String title, @Nullable List<JCPage> tocTemplates) {
        // The list is bound to the current document, so this must run after initDocument(). Copies
        // made earlier do not see it.
        tableOfContents = new JCContentsList(title, pdfDocument, tocTemplates);
    }

    @Override
    public boolean hasTableOfContents() {
        return tableOfContents != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String generateLocationID() {
        // Ids start at "1". A clone copies the counter's value and then counts on its own, so ids
        // are unique only within one instance.
        locationIdCounter++;
        return Integer.toString(locationIdCounter);
    }

    @Override
    public void addToCEntry(String text, int level, String location) {
        // A zero maximum depth means no limit. This check runs before the null check below, so
        // entries deeper than the limit are dropped without error even when no table of contents
        // was enabled. With a maximum depth of 2, a level 3 entry is skipped.
        if ((maxLevel != 0) && (level > maxLevel)) {
            return;
        }

        // Levels passed in are 1-based and the contents list is 0-based, so a level 2 entry is
        // stored at depth 1.
        JCContentsListEntry entry = new JCContentsListEntry(level - 1, text, location);
        entry.setHyperlinkUsed(true);
        entry.setTagPrinted(false);

        if (tableOfContents == null) {
            throw new IllegalStateException("Table of contents used without being initialized.");
        } else {
            tableOfContents.add(entry);
        }
    }

    @Override
    public void setToCMaxDepth(int maxDepth) {
        maxLevel = maxDepth;
    }

    /**
     * Returns a shallow copy of this context. The copy shares the document,
     * flow, frame and styles of this context, but its border, title and
     * renderingFlow flags are reset to <code>false</code>.
     *
     * @return the copy, or null if cloning is not supported
     */
    @Override
    public Object clone() {
        try {
            Object result = super.clone();

            // The copy shares the document, flow, frame, styles and table of contents with this
            // context. Editing a style in place through the copy therefore changes this context
            // too. Only assigning a new style keeps the two apart.
            RenderPDFContextImpl impl = (RenderPDFContextImpl) result;
            impl.renderBorder = false;
            impl.renderTitle = false;
            // Every copy starts in frame mode. Callers that need the flow mode carried over must
            // set it again afterwards.
            impl.renderingFlow = false;

            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
