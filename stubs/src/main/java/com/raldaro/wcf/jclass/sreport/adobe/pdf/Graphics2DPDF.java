// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the PDF writer's switch for glyphs the font lacks. The stand-in always writes
// such a glyph as '?'.
package com.raldaro.wcf.jclass.sreport.adobe.pdf;

public class Graphics2DPDF {
    public static boolean substituteMissingGlyphs;

    private Graphics2DPDF() {
    }
}
