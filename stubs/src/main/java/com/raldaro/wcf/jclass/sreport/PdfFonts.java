// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the PDF standard fonts that text is measured and written with.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Font;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class PdfFonts {

    private PdfFonts() {
    }

    static PDType1Font font(JCTextStyle style) {
        String family = style.getFontFamily() == null ? "" : style.getFontFamily().toLowerCase();
        boolean bold = (style.getFontStyle() & Font.BOLD) != 0;
        boolean italic = (style.getFontStyle() & Font.ITALIC) != 0;
        if (family.contains("mono") || family.contains("courier")) {
            return bold ? (italic ? PDType1Font.COURIER_BOLD_OBLIQUE : PDType1Font.COURIER_BOLD)
                    : (italic ? PDType1Font.COURIER_OBLIQUE : PDType1Font.COURIER);
        }
        if (family.contains("times") || (family.contains("serif") && !family.contains("sans"))) {
            return bold ? (italic ? PDType1Font.TIMES_BOLD_ITALIC : PDType1Font.TIMES_BOLD)
                    : (italic ? PDType1Font.TIMES_ITALIC : PDType1Font.TIMES_ROMAN);
        }
        return bold ? (italic ? PDType1Font.HELVETICA_BOLD_OBLIQUE : PDType1Font.HELVETICA_BOLD)
                : (italic ? PDType1Font.HELVETICA_OBLIQUE : PDType1Font.HELVETICA);
    }

    /** The text with tabs as spaces and each character the standard fonts lack as '?'. */
    static String printable(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\t') {
                sb.append(' ');
            } else if (c < 32) {
                continue;
            } else if (c < 127) {
                sb.append(c);
            } else {
                try {
                    PDType1Font.HELVETICA.encode(String.valueOf(c));
                    sb.append(c);
                } catch (IllegalArgumentException | IOException e) {
                    sb.append('?');
                }
            }
        }
        return sb.toString();
    }

    /** Width of the text in points. */
    static double width(JCTextStyle style, String text) {
        try {
            return font(style).getStringWidth(printable(text)) / 1000.0 * style.getPointSize();
        } catch (IOException | IllegalArgumentException e) {
            return text.length() * style.getPointSize() * 0.5;
        }
    }
}
