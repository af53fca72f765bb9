/*
 * Static helpers for PDF layout. They draw flowed section titles with an optional
 * table-of-contents entry and rule, and choose page size, orientation and margins from settings
 * and locale. They also move insertion points, create child frames, place text at a baseline, and
 * convert Length values into points. Others build border styles and detect whether a view,
 * directly or through iterators, is a report or a page decoration.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.util.TitleStyle;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PDFRenderUtils {
  private static final ReportEnums.Orientation DEFAULT_ORIENTATION = ReportEnums.Orientation.landscape;
  private final static String DEFAULT_SIZE_NOR_AMER = "BLANK_8p5X11";
  private final static String DEFAULT_SIZE_WORLD = "BLANK_A4";
  
  private PDFRenderUtils() {
  }
  
  /**
   * Runs only in flow mode with a non-empty title. It switches to the heading's themed text style
   * and starts a new line. Outside the front matter, when a table of contents exists, it marks a
   * location and records an entry at the heading's level. It then prints the title and restores
   * the original text style.
   */
  public static void drawPDFFlowedTitle(@NotNull RenderPDFContext pdfContext, @NotNull TitleStyle headingStyle) {
    if (pdfContext.isRenderingFlow() && !StringUtils.isEmpty(pdfContext.getPDFTitle())) {
      JCTextStyle style = pdfContext.getPDFTextStyle();
      JCTextStyle title_style = pdfContext.getPublicThemeStyle(style, headingStyle.name());
      JCFlow flow = pdfContext.getPDFDocumentFlow();
      flow.setCurrentTextStyle(title_style);
      flow.newLine();
      if (pdfContext.hasTableOfContents() && ! pdfContext.inFrontMatter()) {
        String location = pdfContext.generateLocationID();
        flow.markNextLocation(location);
        pdfContext.addToCEntry(pdfContext.getPDFTitle(), headingStyle.getLevel(),  location);
      }
      flow.print(pdfContext.getPDFTitle());
      // The theme style named after the heading supplies the width of the rule drawn under the
      // title.
      String stylePath = "/theme/public/style[@name=\"" + headingStyle.name() + "\"]"; //$NON-NLS-1$
      ThemeObject th_obj = pdfContext.getTheme().get(null, stylePath);
      assert th_obj != null : "Theme not found: " + headingStyle.name();
      Length w = th_obj.getLength("width");
      // A rule is drawn only for a positive width. Otherwise a blank line takes its place, and the
      // base draw style is restored after the rule.
      if ((w != null) && w.getValue() > 0) {
        JCDrawStyle base = pdfContext.getPDFDrawStyle();
        JCDrawStyle line_style = pdfContext.getThemeDrawStyle(base, "pageTitle", "wcf.page-title");
        flow.setCurrentDrawStyle(line_style);
        flow.hRule(w.getValue());
        flow.setCurrentDrawStyle(base);
      } else {
        flow.newLine();
      }
      
      flow.setCurrentTextStyle(style);
    }
  }
  
  /**
   * Height is point size times line spacing, plus the page-title line width twice. For example,
   * 14pt with spacing 1.2 and a 1pt line gives 16.8 + 2 = 18.8pt.
   */
  public static JCUnit.Measure getFlowedTitleHeight(@NotNull RenderPDFContext pdfContext, @NotNull String headingStyle) {
    JCTextStyle style = pdfContext.getPDFTextStyle();
    JCTextStyle title_style = pdfContext.getPublicThemeStyle(style, headingStyle);
    JCUnit.Measure height = new JCUnit.Measure(JCUnit.POINTS, title_style.getPointSize());
    height.multiply(title_style.getLineSpacing());
    
    JCDrawStyle base = pdfContext.getPDFDrawStyle();
    JCDrawStyle line_style = pdfContext.getThemeDrawStyle(base, "pageTitle", "wcf.page-title");
    height.add(line_style.getLineWidth());
    height.add(line_style.getLineWidth());
    
    return height;
  }
  
  /**
   * A "pageSize" option in settings wins. Otherwise a null locale, US, CA, MX or PH gives letter
   * size. A locale with no country gives letter for English or an empty language and A4 for other
   * languages. Any other country, such as DE, gives A4.
   */
  public static @NotNull
  String getPageSize(@Nullable Locale locale, @Nullable CustomSettings settings) {
    if (settings != null) {
      String page_size = (String)settings.getOptions().get("pageSize");
      if (page_size != null) return page_size; 
    }
    
    if (locale == null) {
      return DEFAULT_SIZE_NOR_AMER;
    }
    
    if (StringUtils.isEmpty(locale.getCountry())) {
      if (!StringUtils.isEmpty(locale.getLanguage()) && !"en".equals(locale.getLanguage())) {
        return DEFAULT_SIZE_WORLD;
      } else {
        return DEFAULT_SIZE_NOR_AMER;
      }
    } else {
      String country_code = locale.getCountry();
      if ("US".equals(country_code) || "CA".equals(country_code) || "MX".equals(country_code) || "PH".equals(country_code)) {
        return DEFAULT_SIZE_NOR_AMER;
      }
    }
    
    return DEFAULT_SIZE_WORLD;
  }
  
  /**
   * The "orientation" option must match an Orientation constant name, or valueOf throws
   * IllegalArgumentException. With no settings or no option, the result is landscape.
   */
  public static @NotNull
  ReportEnums.Orientation getPageOrientation(@Nullable Locale locale, @Nullable CustomSettings settings) { //NOSONAR
    if (settings == null) return DEFAULT_ORIENTATION;
    String orientation = (String)settings.getOptions().get("orientation");
    if (orientation != null) {
      return ReportEnums.Orientation.valueOf(orientation);
    }
    return DEFAULT_ORIENTATION;
  }
  
  public static @NotNull
  JCUnit.Margins getPageMargins(@Nullable Locale locale, @Nullable CustomSettings settings) {
    // Half-inch margins on every side for any arguments.
    return new JCUnit.Margins(JCUnit.INCHES, 0.5, 0.5 , 0.5, 0.5);
  }
  
  /**
   * Deltas are in points, and a zero delta leaves that axis alone. For example, (frame, 0, 12)
   * adds 12pt to y only.
   */
  public static void moveInsertionPoint(@NotNull JCFrame frame, double deltaX, double deltaY) {
    JCUnit.Point insertion = frame.getInsertionPoint();
    if (deltaX != 0) {
      JCUnit.Measure new_x = insertion.getX();
      new_x.add(new JCUnit.Measure(JCUnit.POINTS, deltaX));
      insertion.setX(new_x);
    }
    if (deltaY != 0) {
      JCUnit.Measure new_y = insertion.getY();
      new_y.add(new JCUnit.Measure(JCUnit.POINTS, deltaY));
      insertion.setY(new_y);
    }
    frame.setInsertionPoint(insertion);
  }
  
  public static @NotNull JCFrame createFrame(@NotNull JCFrame parentFrame, @NotNull String name, @NotNull JCUnit.Point location, @NotNull JCUnit.Dimension size) {
    // The location and size are cloned, so the new frame does not hold the caller's objects.
    JCUnit.Point loc = (JCUnit.Point)location.clone();
    JCUnit.Dimension dim = (JCUnit.Dimension)size.clone();
    JCDocument pdf_doc = parentFrame.getDocument();
    JCFrame child_frame = new JCFrame(name, pdf_doc, loc, dim);
    List<JCFrame> frame_list = parentFrame.getFrameList();
    // Adding the child to the parent's frame list attaches it to the parent.
    frame_list.add(child_frame);
    return child_frame;
  }
  
  /**
   * Changes the passed point. An x of 0 becomes the style's left indent plus 5pt. A y of 0 becomes
   * the frame's first-line offset for the style. The font's ascender height is then added, so y is
   * the baseline passed to print.
   */
  public static void printTextAt(@NotNull RenderPDFContext pdfContext, @NotNull JCFrame frame, @NotNull JCTextStyle style, @NotNull String text, @NotNull JCUnit.Point insert) {
    if (insert.x == 0) {
      JCUnit.Measure left = style.getLeftIndent();
      left.add(new JCUnit.Measure(JCUnit.POINTS, 5));
      insert.setX(left);
    }

    JCUnit.Measure baseline = insert
        .getY();
    if (insert.y == 0) {
      baseline = frame.getFirstLineOffset(style);
    }
    baseline.add(new JCUnit.Measure(JCUnit.POINTS, pdfContext.getAscenderHeight(style.getFont())));
    insert.setY(baseline);
    frame.print(style, text, insert);
  }

  /**
   * A null distance yields the whole parent distance. Percent yields that share of the parent, and
   * em multiplies by the font size. Any other unit's value is returned unchanged as points. For
   * example, 50% of 600pt is 300, and 2em at 12pt is 24.
   */
  public static double getInPoints(@NotNull JCTextStyle style, @Nullable Length distance, @NotNull JCUnit.Measure parentDist) {
    if (distance == null) return parentDist.getAs(JCUnit.POINTS);
    Length.Unit dist_unit = distance.getUnit();
    double dist_value = distance.getValue();
    if (dist_unit == Length.Unit.percent)
      return ((parentDist.getAs(JCUnit.POINTS) * dist_value) / 100);
    
    if (dist_unit == Length.Unit.em) {
      float font_size = style.getFont().getSize2D();
      return dist_value * font_size;
    } else 
      return dist_value;
  }

  /**
   * A null size or a missing width gives 0.
   */
  public static double getWidthPoints(@NotNull JCTextStyle style, @Nullable Size size, @NotNull JCUnit.Measure parentDist) {
    Length width_len = size != null ? size.getWidth() : null;
    double width = 0.0;
    if (width_len != null) width = getInPoints(style, width_len, parentDist);
    return width;
  }
  
  /**
   * A null size or a missing height gives 0.
   */
  public static double getHeightPoints(@NotNull JCTextStyle style, @Nullable Size size, @NotNull JCUnit.Measure parentDist) {
    Length height_len = size != null ? size.getHeight() : null;
    double height = 0.0;
    if (height_len != null) height = getInPoints(style, height_len, parentDist);
    return height;
  }

  public static @NotNull JCDrawStyle generateBorderStyle(@NotNull RenderPDFContext pdfContext, boolean renderBorder) {
    // When no border is wanted, BLANK is returned instead of a themed style.
    if (!renderBorder) return JCDrawStyle.BLANK;
    
    JCDrawStyle border = pdfContext.getPDFDrawStyle();
    border = pdfContext.getPublicThemeDrawStyle(border, "border");
    border.setLineType(2);
    return border;
  }
  
  /**
   * Width and height are measured against the current frame. A missing dimension resolves to the
   * full frame dimension through getInPoints.
   */
  public static @NotNull JCUnit.Dimension getSizeFromWindow(@NotNull ViewComponent viewComponent, 
                                                            @NotNull RenderPDFContext pdfContext) {
    JCFrame frame = pdfContext.getPDFCurrentFrame();
    JCTextStyle frame_style = pdfContext.getPDFTextStyle();
    Size window_size = viewComponent.getSize();
    Length window_width = window_size.getWidth();
    Length window_height = window_size.getHeight();
    double width = getInPoints(frame_style, window_width, frame.getSize().getWidth());
    double height = getInPoints(frame_style, window_height, frame.getSize().getHeight());
    return new JCUnit.Dimension(JCUnit.POINTS, width, height);
  }

  /**
   * Follows each wcf.iterator level through its iteratedView's view reference until a report or
   * report-builder appears. The result is false when a definition cannot be found or the chain
   * ends at another component.
   */
  public static boolean isReport(ViewComponent vc) {
    String id = vc.getView().getComponentId();
    if ("wcf.report".equals(id) || "wcf.report-builder".equals(id)) return true;
    ConfigDataObject config = vc.getConfiguration();
    while ("wcf.iterator".equals(id)) {
      ConfigDataObject iteratedView = config.getDataObject("iteratedView");
      assert iteratedView != null : "The iteratedView property is required";
      ViewReference ref = (ViewReference)iteratedView.get("view");
      assert ref != null : "The view property is required";
      try {
        View view = ref.getEntity();
        id = view.getComponentId();
        config = view.getConfiguration();
      } catch (DefinitionNotFoundException dnfe) {
        return false;
      }
      if ("wcf.report".equals(id) || "wcf.report-builder".equals(id)) return true;
    }
    return false;
  }
  
  /**
   * True only for page-break and title-page components.
   */
  public static boolean isPageDecoration(ViewComponent vc) {
    String id = vc.getView().getComponentId();
    return "wcf.page-break".equals(id) || "wcf.title-page".equals(id); 
  }
}
