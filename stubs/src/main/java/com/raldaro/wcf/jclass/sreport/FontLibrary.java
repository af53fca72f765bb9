// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the font registry. This stand-in writes with the PDF standard fonts, so the
// name maps and the fallback lists given here are kept and not otherwise used.
package com.raldaro.wcf.jclass.sreport;

import com.raldaro.wcf.jclass.util.SettableListResourceBundle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FontLibrary {
    static boolean suppressErrorMessages;
    static final List<Object> fontMaps = new ArrayList<Object>();

    private FontLibrary() {
    }

    public static void setSuppressErrorMessages(boolean suppress) {
        suppressErrorMessages = suppress;
    }

    public static void addStockFontNameMapBundle(SettableListResourceBundle bundle, int position) {
        fontMaps.add(bundle);
    }

    public static void addFontMaptoList(Map<String, List<String>> map, int position, boolean last) {
        fontMaps.add(map);
    }

    public static void addFontListForCharacterRange(String font, List<CharacterRange> ranges, List<String> fonts,
                                                    boolean substitute) {
        fontMaps.add(fonts);
    }
}
