// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): writes laid-out pages as a PDF through Apache PDFBox: text with the standard
// fonts, lines, rectangles and images; a frame that draws itself is drawn into an image first.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

final class PdfWriter {

    private static final ThreadLocal<Map<String, Integer>> LOCATIONS = new ThreadLocal<Map<String, Integer>>();

    private final PDDocument pdf;
    private final Map<BufferedImage, PDImageXObject> images = new IdentityHashMap<BufferedImage, PDImageXObject>();
    private PDPageContentStream cs;
    private double pageHeight;
    private int pageNumber;
    private int sectionCount;

    private PdfWriter(PDDocument pdf) {
        this.pdf = pdf;
    }

    static Integer pageOf(JCDocument doc, String location) {
        Map<String, Integer> map = LOCATIONS.get();
        return map == null ? null : map.get(location);
    }

    static void write(List<JCPage> pages, int frontCount, Map<String, JCPage> locations, boolean compressed,
                      OutputStream out) throws IOException {
        Map<String, Integer> numbers = new HashMap<String, Integer>();
        for (Map.Entry<String, JCPage> e : locations.entrySet()) {
            int index = pages.indexOf(e.getValue());
            if (index >= 0) {
                numbers.put(e.getKey(), index < frontCount ? index + 1 : index - frontCount + 1);
            }
        }
        LOCATIONS.set(numbers);
        PDDocument pdf = new PDDocument();
        try {
            PdfWriter writer = new PdfWriter(pdf);
            for (int i = 0; i < pages.size(); i++) {
                boolean front = i < frontCount;
                writer.pageNumber = front ? i + 1 : i - frontCount + 1;
                writer.sectionCount = front ? frontCount : pages.size() - frontCount;
                writer.writePage(pages.get(i), compressed);
            }
            if (pages.isEmpty()) {
                pdf.addPage(new PDPage(PDRectangle.LETTER));
            }
            pdf.save(out);
        } finally {
            pdf.close();
            LOCATIONS.remove();
        }
    }

    private void writePage(JCPage page, boolean compressed) throws IOException {
        double w = page.getSize().widthPoints();
        pageHeight = page.getSize().heightPoints();
        PDPage pdPage = new PDPage(new PDRectangle((float) w, (float) pageHeight));
        pdf.addPage(pdPage);
        cs = new PDPageContentStream(pdf, pdPage, PDPageContentStream.AppendMode.OVERWRITE, compressed);
        try {
            if (page.color != null) {
                rect(0, 0, w, pageHeight, null, page.color, 0);
            }
            double ox = page.getLocation().xPoints();
            double oy = page.getLocation().yPoints();
            for (JCFrame frame : page.getFrameList()) {
                writeFrame(frame, ox, oy);
            }
        } finally {
            cs.close();
        }
    }

    private void writeFrame(JCFrame frame, double px, double py) throws IOException {
        double ox = px + frame.location.xPoints();
        double oy = py + frame.location.yPoints();
        double w = frame.size.widthPoints();
        double h = frame.size.heightPoints();
        if (frame.color != null) {
            rect(ox, oy, w, h, null, frame.color, 0);
        }
        if (frame.drawsItself() && w >= 1 && h >= 1) {
            BufferedImage img = new BufferedImage((int) Math.ceil(w * 2), (int) Math.ceil(h * 2), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.scale(2, 2);
            frame.draw(g);
            g.dispose();
            image(img, ox, oy, w, h);
        }
        for (JCFrame.Op op : frame.ops) {
            switch (op.kind) {
                case 0:
                    text(op.textStyle, op.text, ox + op.x, oy + op.y, op.h);
                    break;
                case 1:
                    text(op.textStyle, op.macro.evaluate(pageNumber, sectionCount), ox + op.x, oy + op.y, op.h);
                    break;
                case 2:
                    line(ox + op.x, oy + op.y, ox + op.x + op.w, oy + op.y + op.h, op.stroke, op.lineWidth);
                    break;
                case 3:
                    rect(ox + op.x, oy + op.y, op.w, op.h, op.stroke, op.fill, op.lineWidth);
                    break;
                case 5:
                    circle(ox + op.x, oy + op.y, op.w / 2, op.fill);
                    break;
                default:
                    image(op.image, ox + op.x, oy + op.y, op.w, op.h);
                    break;
            }
        }
        for (JCFrame child : frame.frameList) {
            writeFrame(child, ox, oy);
        }
    }

    private float py(double y) {
        return (float) (pageHeight - y);
    }

    private void text(JCTextStyle style, String text, double x, double y, double lineHeight) throws IOException {
        String s = PdfFonts.printable(text);
        if (s.length() == 0) {
            return;
        }
        double size = style.getPointSize();
        double width = PdfFonts.width(style, s);
        if (style.getBackground() != null) {
            rect(x, y, width, lineHeight, null, style.getBackground(), 0);
        }
        double baseline = y + size * 0.95 + (lineHeight - size * 1.2 * style.getLineSpacing()) / 2;
        cs.beginText();
        cs.setFont(PdfFonts.font(style), (float) size);
        cs.setNonStrokingColor(style.getColor() == null ? Color.black : style.getColor());
        cs.newLineAtOffset((float) x, py(baseline));
        cs.showText(s);
        cs.endText();
        if (style.getUnderlining() != 0) {
            line(x, baseline + size * 0.1, x + width, baseline + size * 0.1, style.getColor(), size / 15);
        }
    }

    private void line(double x1, double y1, double x2, double y2, Color color, double width) throws IOException {
        if (color == null) {
            return;
        }
        cs.setStrokingColor(color);
        cs.setLineWidth((float) width);
        cs.moveTo((float) x1, py(y1));
        cs.lineTo((float) x2, py(y2));
        cs.stroke();
    }

    private void rect(double x, double y, double w, double h, Color stroke, Color fill, double width)
            throws IOException {
        if (fill != null && fill.getAlpha() > 0) {
            cs.setNonStrokingColor(fill);
            cs.addRect((float) x, py(y + h), (float) w, (float) h);
            cs.fill();
        }
        if (stroke != null) {
            cs.setStrokingColor(stroke);
            cs.setLineWidth((float) width);
            cs.addRect((float) x, py(y + h), (float) w, (float) h);
            cs.stroke();
        }
    }

    private void circle(double x, double y, double r, Color fill) throws IOException {
        if (fill == null) {
            return;
        }
        double k = 0.5523 * r;
        float cx = (float) (x + r);
        float cy = py(y + r);
        cs.setNonStrokingColor(fill);
        cs.moveTo(cx + (float) r, cy);
        cs.curveTo(cx + (float) r, cy + (float) k, cx + (float) k, cy + (float) r, cx, cy + (float) r);
        cs.curveTo(cx - (float) k, cy + (float) r, cx - (float) r, cy + (float) k, cx - (float) r, cy);
        cs.curveTo(cx - (float) r, cy - (float) k, cx - (float) k, cy - (float) r, cx, cy - (float) r);
        cs.curveTo(cx + (float) k, cy - (float) r, cx + (float) r, cy - (float) k, cx + (float) r, cy);
        cs.fill();
    }

    private void image(BufferedImage img, double x, double y, double w, double h) throws IOException {
        PDImageXObject xo = images.get(img);
        if (xo == null) {
            xo = LosslessFactory.createFromImage(pdf, img);
            images.put(img, xo);
        }
        cs.drawImage(xo, (float) x, py(y + h), (float) w, (float) h);
    }
}
