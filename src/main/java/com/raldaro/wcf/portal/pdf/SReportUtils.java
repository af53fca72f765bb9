/*
 * Static helpers for the report library. They map alignment keywords to the library's integer
 * codes, build blank page templates by paper name and orientation, and put a background colour and
 * a vertically centred image on a page. Blank templates are cached in one synchronized map shared
 * by every caller, keyed by PageSize.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPage;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

public class SReportUtils {

    /**
     * Keys are lowercase keywords and lookups are case-sensitive.
     */
    protected static Map<String, Integer> horizontalAlignments = new HashMap<String, Integer>();

    static {
        horizontalAlignments.put("left", 2);
        horizontalAlignments.put("right", 3);
        horizontalAlignments.put("center", 4);
        horizontalAlignments.put("justify", 5);
    }

    /**
     * Fixed frame name used to find and remove an earlier background frame before a new one is
     * added.
     */
    protected static final String BACKGROUND_FRAME = "background";

    protected static Map<String, Integer> verticalAlignments = new HashMap<String, Integer>();

    static {
        verticalAlignments.put("top", 2);
        verticalAlignments.put("middle", 3);
        verticalAlignments.put("bottom", 4);
        verticalAlignments.put("baseline", 1);
    }

    private SReportUtils() {
    }

    /**
     * Returns 1 for null or unknown input. For example, center gives 4, but Center gives 1 because
     * the lookup is case-sensitive.
     */
    public static int getTextAlignment(final String alignment) {
        if (alignment == null) {
            return 1;
        }
        Integer align = horizontalAlignments.get(alignment);
        if (align == null) {
            return 1;
        } else {
            return align;
        }
    }

    /**
     * Unknown or null input gives 1, the same code as baseline, so the two cannot be told apart
     * from the result.
     */
    public static int getVerticalAlignment(final String alignment) {
        if (alignment == null) {
            return 1;
        }
        Integer align = verticalAlignments.get(alignment);
        if (align == null) {
            return 1;
        } else {
            return align;
        }
    }

    /**
     * Cache key for blank templates. A null name is stored as the empty string so equals and
     * hashCode never fail on it, and orientation must be non-null for hashCode.
     */
    public static class PageSize {

        protected String pageName;
        protected ReportEnums.Orientation orientation;

        public PageSize(String name, @NotNull ReportEnums.Orientation orient) {
            pageName = name != null ? name : "";
            orientation = orient;
        }

        public String getName() {
            return pageName;
        }

        public void setName(String name) {
            pageName = name != null ? name : "";
        }

        public ReportEnums.Orientation getOrientation() {
            return orientation;
        }

        public void setOrientation(@NotNull ReportEnums.Orientation orient) {
            orientation = orient;
        }

        @Override
        public int hashCode() {
            return 29 * pageName.hashCode() + orientation.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PageSize)) {
                return false;
            }
            PageSize other = (PageSize) obj;
            return this.pageName.equals(other.pageName) && this.orientation == other.orientation;
        }
    }

    /**
     * Shared across threads; together with putIfAbsent below, concurrent builders of the same key
     * end up returning one instance.
     */
    public final static Map<PageSize, JCPage> blankPages = Collections.synchronizedMap(new HashMap<PageSize, JCPage>());

    public static JCPage generateBlankTemplate(final String page_size, final ReportEnums.Orientation orientation) {
        PageSize id_obj = new PageSize(page_size, orientation);
        if (blankPages.containsKey(id_obj)) {
            return blankPages.get(id_obj);
        }
        JCUnit units = JCUnit.INCHES;
        double short_side;
        double long_side;
        // Null or unknown names fall back to 8.5 × 11 inches, but the cache key and the page name
        // still use the string as given.
        if ("BLANK_8p5X11".equals(page_size)) {
            short_side = 8.5;
            long_side = 11.0;
        } else if ("BLANK_A4".equals(page_size)) {
            units = JCUnit.CM;
            short_side = 21.0;
            long_side = 29.7;
        } else if ("BLANK_8p5X14".equals(page_size)) {
            short_side = 8.5;
            long_side = 14.0;
        } else if ("BLANK_A3".equals(page_size)) {
            units = JCUnit.CM;
            short_side = 29.7;
            long_side = 42.0;
        } else if ("BLANK_11X17".equals(page_size)) {
            short_side = 11.0;
            long_side = 17.0;
        } else if ("BLANK_A5".equals(page_size)) {
            units = JCUnit.CM;
            short_side = 14.8;
            long_side = 21.0;
        } else {
            short_side = 8.5;
            long_side = 11.0;
        }
        JCUnit.Point origin = new JCUnit.Point(units, 0.0, 0.0);
        JCUnit.Dimension size;
        // Any orientation other than portrait swaps the sides. For example, BLANK_A4 in landscape
        // is 29.7 × 21.0 cm.
        if (ReportEnums.Orientation.portrait == orientation) {
            size = new JCUnit.Dimension(units, short_side, long_side);
        } else {
            size = new JCUnit.Dimension(units, long_side, short_side);
        }
        JCPage template = new JCPage(page_size + '-' + orientation, origin, size);
        // The template flows into itself for both page and section, so every following page
        // repeats it.
        template.setFlowSectionTemplate(template);
        template.setFlowPageTemplate(template);
        template.setPageType(1);
        JCPage existing = blankPages.putIfAbsent(id_obj, template);
        return existing != null ? existing : template;
    }

    /**
     * Takes colour and image from the portal-contents theme style; when that style is absent, the
     * page is left unchanged.
     */
    public static void setPageBackground(final JCPage page, final RenderPDFContext pdfContext) {
        final ThemeObject bg = pdfContext.getTheme().get("/theme/public/style[@name=\"portal-contents\"]");
        if (bg == null) {
            return;
        }
        Color bg_colour = bg.getColor("background-color");
        final String image_name = bg.getString("background-image");
        ImageIcon bg_image = null;
        if (image_name != null) {
            bg_image = pdfContext.loadImage(image_name);
        }
        setPageBackground(page, bg_colour, bg_image);
    }

    /**
     * The colour is set on the page directly. An image replaces any earlier background frame with
     * a full-page frame placed first in the frame list.
     */
    public static void setPageBackground(final JCPage page, final Color backgroundColor,
            final ImageIcon backgroundImage) {
        if (backgroundColor != null) {
            page.setColor(backgroundColor);
        }
        if (backgroundImage != null) {
            List<JCFrame> frameList = page.getFrameList();
            frameList.removeIf(f -> BACKGROUND_FRAME.equals(f.getName()));
            JCUnit.Point origin = (JCUnit.Point) page.getLocation().clone();
            JCUnit.Dimension size = (JCUnit.Dimension) page.getSize().clone();
            JCFrame background = new JCFrame(BACKGROUND_FRAME, page.getDocument(), origin, size);

            // centre the image vertically on the page
            int height = backgroundImage.getIconHeight();
            JCUnit.Dimension image_size = (JCUnit.Dimension) size.clone();
            // The icon's pixel height is used directly as a height in points.
            image_size.setHeight(new JCUnit.Measure(JCUnit.POINTS, height));

            // Example: a 792pt page and a 200-pixel image give (792 − 200) / 2 = 296pt. The Y
            // value is set absolutely, not offset from the page origin, and an image taller than
            // the page gives a negative value.
            double v_pos = (size.getHeight().getAs(JCUnit.POINTS) - height) / 2.0;
            JCUnit.Point image_loc = (JCUnit.Point) origin.clone();
            image_loc.setY(new JCUnit.Measure(JCUnit.POINTS, v_pos));
            background.pasteImage(backgroundImage.getImage(), image_size, image_loc);
            frameList.add(0, background);
        }
    }
}
