/*
 * Renders a label view's content into a report frame for PDF output. The constructor names the
 * frame from the child and parent ids, keeps the alignment and runs setup. setup builds a 12-point
 * text style aligned from that same value and hands the content map from the view's client data to
 * ContentRenderer.flowContent before completing the frame. ContentRenderer dispatches on the
 * content map's type key: text, number and template content are printed as styled text, icons are
 * loaded from a registered namespace and placed by alignment, and the remaining types only log a
 * warning. renderContent draws text and icons onto a Graphics2D instead of flowing them into a
 * frame.
 */
package com.raldaro.forge.ui.views.atomic.topology.pdf;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabelFrame
        extends
        JCFrame {

    private static final Log LOG = LogFactory.getLog(LabelFrame.class);

    /**
     * Read by setup for the text style and passed to ContentRenderer for icon placement; null or
     * any value other than MIDDLE or END takes the default branch everywhere it is tested.
     */
    private String alignment;

    public LabelFrame(@NotNull String id, @NotNull String parentId, @NotNull View view, @NotNull JCDocument doc,
                      @NotNull JCUnit.Point loc, @NotNull JCUnit.Dimension dim, @Nullable String alignment) {
        super("label-" + id + "-" + parentId, doc, loc, dim);

        // Must be assigned before setup runs, because setup reads this field to choose the text
        // style's alignment.
        this.alignment = alignment;

        setup(view, doc, loc, dim);
    }

    public void setup(@NotNull View view, @NotNull JCDocument doc, @NotNull JCUnit.Point loc,
                      @NotNull JCUnit.Dimension bounds) {
        // The settings below are made on a clone of NORMAL rather than on NORMAL itself.
        JCTextStyle ts = (JCTextStyle) JCTextStyle.NORMAL.clone();
        ts.setName("Mystique");
        ts.setFontFamily("TrebuchetMS");
        ts.setPointSize(12.0);
        // MIDDLE and END each select their own alignment code; null or any other value gets the
        // remaining code.
        if ("MIDDLE".equals(this.alignment)) {
            ts.setAlignment(4);
        } else if ("END".equals(this.alignment)) {
            ts.setAlignment(3);
        } else {
            ts.setAlignment(2);
        }

        // The content sits two levels down, at client data, then data, then content; if any level
        // is missing, nothing is added and the frame is not completed.
        Map<String, ?> clientData = (Map<String, ?>) view.getClientData();
        if (clientData == null) {
            return;
        }

        Map<String, Object> data = (Map<String, Object>) clientData.get("data");
        if (data == null) {
            return;
        }

        Map<String, Object> content = (Map<String, Object>) data.get("content");
        if (content != null) {
            ContentRenderer.flowContent(content, this, bounds, alignment, ts, false);

            // complete() is called only after content has been flowed, so none of the early
            // returns above complete the frame.
            complete();
        }
    }

    public static class ContentRenderer {
        private ContentRenderer() {
        }

        /**
         * Flows one content map into frame with the given style. inTemplate is false for top-level
         * content and true for template arguments, and it switches icons from absolute pasting to
         * inline embedding. A missing or unknown type falls through every branch and adds nothing.
         */
        @SuppressWarnings("unchecked")
        public static void flowContent(@NotNull Map<String, Object> content, @NotNull JCFrame frame,
                                       @NotNull JCUnit.Dimension dim, @Nullable String alignment, @NotNull JCTextStyle ts,
                                       boolean inTemplate) {
            String type = (String) content.get("type");
            if ("text".equals(type)) {
                try {
                    frame.print(ts, (String) content.get("text"));
                } catch (EndOfFrameException eofe) {
                    // overflow is ignored
                }
            } else if ("image".equals(type)) {
                LOG.warn("Image output for PDF is not yet supported");
            } else if ("icon".equals(type)) {
                // size must be present as an Integer; unboxing a missing value throws
                // NullPointerException.
                int iconSize = (Integer) content.get("size");
                Image img = ContentRenderer.loadImageFromIconContent(content);
                if (img != null) {
                    if (!inTemplate) {
                        // Placement is in points relative to the frame. For a 100 by 40 frame and
                        // a 16-point icon, MIDDLE pastes at (42, 12), END pastes at (84, 24), and
                        // anything else pastes at the origin.
                        if ("MIDDLE".equals(alignment)) {
                            double wpad = (dim.getWidth().getAs(JCUnit.POINTS) - iconSize) / 2.0;
                            double hpad = (dim.getHeight().getAs(JCUnit.POINTS) - iconSize) / 2.0;
                            JCUnit.Point pastePos = new JCUnit.Point(JCUnit.POINTS, wpad, hpad);
                            frame.pasteImage(img, pastePos);
                        } else if ("END".equals(alignment)) {
                            double wpad = dim.getWidth().getAs(JCUnit.POINTS) - iconSize;
                            double hpad = dim.getHeight().getAs(JCUnit.POINTS) - iconSize;
                            JCUnit.Point pastePos = new JCUnit.Point(JCUnit.POINTS, wpad, hpad);
                            frame.pasteImage(img, pastePos);
                        } else {
                            frame.pasteImage(img, new JCUnit.Point(JCUnit.POINTS, 0.0, 0.0));
                        }
                    } else {
                        try {
                            // Inside a template the icon is embedded in the text flow, after an
                            // empty print, and fitted to an iconSize square; overflow here is
                            // logged rather than silently dropped.
                            frame.print(ts, "");
                            frame.embedFittedImage(ts, img, 7,
                                    new JCUnit.Dimension(JCUnit.POINTS, iconSize, iconSize), 4);
                        } catch (EndOfFrameException eofe) {
                            LOG.warn("Error embedding image " + content.get("name"), eofe);
                        }
                    }
                }
            } else if ("template".equals(type)) {
                // String tokens are printed literally, and Integer tokens index into args. For
                // example, tokens ["Load ", 0] print "Load " and then flow args[0] recursively
                // with inTemplate true. Tokens of any other type are skipped, and a template
                // nested as an argument recurses the same way.
                List<Object> tokens = (List<Object>) content.get("tokens");
                List<Object> args = (List<Object>) content.get("args");
                for (Object token : tokens) {
                    if (token instanceof Integer) {
                        ContentRenderer.flowContent((Map<String, Object>) args.get((Integer) token), frame, dim,
                                alignment, ts, true);
                    } else if (token instanceof String) {
                        try {
                            frame.print(ts, (String) token);
                        } catch (EndOfFrameException eofe) {
                            // overflow is ignored
                        }
                    }
                }
            } else if ("number".equals(type)) {
                String number = (String) content.get("number");
                // A missing decimal part becomes empty, so number "12" with decimal ".5" prints
                // "12.5" and without it prints "12"; the unit is printed as a separate call only
                // when it is non-empty.
                String decimal = (String) content.get("decimal");
                if (decimal == null) {
                    decimal = "";
                }
                String unit = (String) content.get("unit");

                try {
                    frame.print(ts, number + decimal);
                    if (unit != null && !unit.isEmpty()) {
                        frame.print(ts, unit);
                    }
                } catch (EndOfFrameException eofe) {
                    // overflow is ignored
                }
            } else if ("paletteSymbol".equals(type)) {
                LOG.warn("Palette symbol output for PDF is not yet supported");
            } else if ("list".equals(type)) {
                LOG.warn("List output for PDF is not yet supported");
            }
        }

        /**
         * Draws content directly onto a Graphics2D whose origin is the frame's top-left, measured
         * in points; only the text and icon types draw anything.
         */
        public static void renderContent(@NotNull Map<String, Object> content, @NotNull Graphics2D gc,
                                         @NotNull JCUnit.Dimension dim, @Nullable String alignment) {
            String type = (String) content.get("type");
            if ("text".equals(type)) {
                String text = (String) content.get("text");
                gc.setPaint(Color.black);
                Font font = new Font("TrebuchetMS", Font.PLAIN, 12);
                gc.setFont(font);
                FontMetrics fm = gc.getFontMetrics(font);
                // The measured width of the text sets the horizontal offset: in a 100-point frame,
                // a 30-point-wide string starts at 35 for MIDDLE and at 70 for END.
                Rectangle2D extent = fm.getStringBounds(text, gc);
                double wpad;
                if ("MIDDLE".equals(alignment)) {
                    wpad = (dim.getWidth().getAs(JCUnit.POINTS) - extent.getWidth()) / 2.0;
                } else if ("END".equals(alignment)) {
                    wpad = dim.getWidth().getAs(JCUnit.POINTS) - extent.getWidth();
                } else {
                    wpad = 0.0;
                }
                // Using the ascent as the baseline puts the top of the glyphs at y = 0.
                gc.drawString(text, Math.round(wpad), fm.getAscent());
            } else if ("image".equals(type)) {
                LOG.warn("Image frame rendering for PDF is not yet supported");
            } else if ("icon".equals(type)) {
                int iconSize = (Integer) content.get("size");
                Image img = ContentRenderer.loadImageFromIconContent(content);
                if (img != null) {
                    // Icons are offset horizontally only and always sit on the top edge, unlike
                    // flowContent, which also pads vertically.
                    if ("MIDDLE".equals(alignment)) {
                        double wpad = (dim.getWidth().getAs(JCUnit.POINTS) - iconSize) / 2.0;
                        gc.drawImage(img, (int) Math.round(wpad), 0, null, null);
                    } else if ("END".equals(alignment)) {
                        double wpad = dim.getWidth().getAs(JCUnit.POINTS) - iconSize;
                        gc.drawImage(img, (int) Math.round(wpad), 0, null, null);
                    } else {
                        gc.drawImage(img, 0, 0, null, null);
                    }
                }
            } else if ("template".equals(type)) {
                LOG.warn("template frame rendering not yet supported for pdf output");
            } else if ("number".equals(type)) {
                LOG.warn("number frame rendering not yet supported for pdf output");
            } else if ("paletteSymbol".equals(type)) {
                LOG.warn("palette symbol frame rendering not yet supported for pdf output");
            } else if ("list".equals(type)) {
                LOG.warn("list frame rendering not yet supported for pdf output");
            }
        }

        /**
         * Resolves the namespace by name and builds the resource path from the content's name,
         * locale, theme, state, size and extension, then reads the whole resource into an image.
         * Returns null when the namespace is not registered, or when reading throws IOException,
         * which is logged.
         */
        @Nullable
        public static Image loadImageFromIconContent(@NotNull Map<String, Object> content) {
            String namespaceName = (String) content.get("namespace");
            int iconSize = (Integer) content.get("size");
            EditableNamespace namespace = (EditableNamespace) NameRegistry.getObject(namespaceName);
            String resourceName = Icon.getIconPath((String) content.get("name"), (String) content.get("locale"),
                    (String) content.get("theme"), (String) content.get("state"), iconSize,
                    (String) content.get("extension"));
            Image img = null;
            if (namespace != null) {
                InputStream istream = null;
                try {
                    istream = namespace.getResourceStream(resourceName);
                    byte[] imageBytes = IOUtils.toByteArray(istream);
                    ImageIcon icon = new ImageIcon(imageBytes);
                    img = icon.getImage();
                } catch (IOException ioe) {
                    LOG.error("Error loading image \"" + resourceName + "\" from namespace \"" + namespaceName + "\".", ioe);
                } finally {
                    // Runs on both the success and failure paths; closeQuietly accepts the null
                    // stream left when getResourceStream throws.
                    IOUtils.closeQuietly(istream);
                }
            }
            return img;
        }
    }
}
