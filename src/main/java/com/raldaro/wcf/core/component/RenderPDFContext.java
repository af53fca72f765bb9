package com.raldaro.wcf.core.component;

import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCFlowListener;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPage;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Font;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the PDF document, current frame, styles and table-of-contents state used while rendering
 * one report.
 */
public interface RenderPDFContext extends ComponentContext {

  /**
   * Each create overload returns a derived context. The frame and style arguments must be
   * non-null.
   */
  @NotNull
  RenderPDFContext create();

  @NotNull
  RenderPDFContext create(@NotNull JCFrame frame);

  @NotNull
  RenderPDFContext create(@NotNull JCTextStyle textStyle, @NotNull JCDrawStyle drawStyle);

  @NotNull
  JCDocument getPDFOut();

  /**
   * May throw IOException, so callers cannot treat writing as infallible.
   */
  void writeDocument() throws IOException;

  boolean isRenderingFlow();

  void setRenderingFlow(boolean renderingFlow);

  @NotNull
  JCFlow getPDFDocumentFlow();

  @NotNull
  JCFrame getPDFCurrentFrame();

  void setPDFCurrentFrame(@NotNull JCFrame currentFrame);

  /**
   * The result is never null. Check it before embedding content that may not fit.
   */
  @NotNull
  JCUnit.Dimension getCurrentFreeSpace();

  @NotNull
  JCTextStyle getPDFTextStyle();

  void setPDFTextStyle(@NotNull JCTextStyle textStyle);

  /**
   * The theme name must be non-null, and the style returned is never null.
   */
  @NotNull
  JCTextStyle getPDFTextStyle(@NotNull String themeName);


  @NotNull
  JCDrawStyle getPDFDrawStyle();

  void setPDFDrawStyle(@NotNull JCDrawStyle drawStyle);

  @NotNull
  JCDrawStyle getPDFDrawStyle(@NotNull String themeName);

  boolean shouldRenderPDFBorder();

  void setRenderPDFBorder(boolean b);

  @NotNull
  String getPDFTitle();

  void setPDFTitle(@NotNull String title);

  /**
   * A plain int, not an enum, so callers must pass values the implementation understands.
   */
  int getPDFEmbedAlignment();

  void setPDFEmbedAlignment(int embedAlignment);

  /**
   * Initializes this context for the specified set of flowable objects. If showTOC is true, one or more
   * additional flowable objects for a table of contents will be inserted at the start of the document.
   * All additional objects requested during rendering, such as from embedded reports, will be inserted
   * after the initial set of objects. It is the caller's responsibility to not insert those additional
   * objects into the set of objects that result in the table of contents.
   */
  void initDocument(@NotNull List<JCPage> initialRenderObjects, boolean showTOC);

  /**
   * Configures the object ID's that will result in front matter. The linear set of front-matter class
   * instances associated with the front matter must have the same ID as the corresponding flowable
   * object, at the same linear location.
   */
  void startFrontMatter(List<JCPage> frontMatterObjects, JCFlowListener pdfTOCTextListener, boolean showTOC);

  /**
   * startFrontMatter and endFrontMatter bracket this state. Pass the same showTOC value to both.
   */
  boolean inFrontMatter();

  void endFrontMatter(boolean showTOC);

  /**
   * Lets a page break requested now be applied later instead of immediately.
   */
  boolean hasPendingNewPage();

  void setPendingNewPage(boolean set);

  void renderError(@NotNull String m);

  /**
   * Rendering calls that declare EndOfFrameException must catch it or pass it on. renderError and
   * renderPasteComponent do not declare it.
   */
  void renderText(@NotNull String value) throws EndOfFrameException;

  /**
   * Returns the frame in use after the line break, which callers may need if it changed.
   */
  JCFrame renderNewLine();

  void renderTable(@NotNull JCPageTable t) throws EndOfFrameException;

  void renderEmbedImage(@NotNull final Image image) throws EndOfFrameException;

  void renderEmbedImage(@NotNull final Image image, @NotNull final JCUnit.Dimension d)
          throws EndOfFrameException;

  void renderEmbedComponent(@NotNull JComponent component) throws EndOfFrameException;

  /**
   * Places the component at a given point instead of in the flow, so it declares no
   * EndOfFrameException.
   */
  void renderPasteComponent(@NotNull JComponent component, JCUnit.Point location);

  void renderEmbedFillRect(@NotNull JCUnit.Dimension size) throws EndOfFrameException;

  @NotNull
  JCTextStyle getPublicThemeStyle(@NotNull JCTextStyle base, @NotNull String viewId);

  @NotNull
  JCTextStyle getThemeStyle(@NotNull JCTextStyle base, @NotNull String viewId);

  /**
   * The variant may be null. The two-argument overload takes no variant at all.
   */
  @NotNull
  JCTextStyle getThemeStyle(@NotNull JCTextStyle base, @NotNull String viewId, @Nullable String variant);

  @NotNull
  JCDrawStyle getPublicThemeDrawStyle(@NotNull JCDrawStyle base, @NotNull String viewId);

  @NotNull
  JCDrawStyle getThemeDrawStyle(@NotNull JCDrawStyle base, @NotNull String viewId);

  @NotNull
  JCDrawStyle getThemeDrawStyle(@NotNull JCDrawStyle base, @NotNull String viewId, @Nullable String variant);

  @NotNull
  Rectangle2D getStringBounds(@NotNull String txt);

  double getAscenderHeight(@NotNull Font f);

  double getFontLeading(@NotNull Font f);

  /**
   * Returns null when the image cannot be loaded, so callers must check the result.
   */
  @Nullable
  ImageIcon loadImage(@NotNull String uri);

  /**
   * Null when no RenderConfig has been set. setRenderConfig accepts null too.
   */
  @Nullable
  RenderConfig getRenderConfig();

  void setRenderConfig(@Nullable RenderConfig renderConfig);

  /**
   * Configures the builder objects with the desired configuration parameters.
   */
  void enableTableOfContents(@NotNull String title, @Nullable List<JCPage> ignoreAsDetail);

  boolean hasTableOfContents();

  /**
   * Each call is expected to yield an ID for a new location in the document.
   */
  String generateLocationID();

  /**
   * Configures an entry with the specified key and title, at the specified level, for the table of
   * contents. The level should correspond to a position in the report hierarchy. The toc can only be
   * fully built after having determined the level for all of the configured entries; therefore, this
   * method must be called before rendering the report.
   */
  void addToCEntry(String key, int level, String title);

  /**
   * Sets the maximum number of nested views to consider when building the toc. Other views within
   * the nested layers are included only if they have content.
   */
  void setToCMaxDepth(int depth);
}
