/*
 * Maps each page-number style to the text macro that renders it, so callers pick a constant and
 * fetch its macro through getMacro.
 */
package com.raldaro.wcf.core.types;

import com.raldaro.wcf.jclass.sreport.TextMacro;
import com.raldaro.wcf.jclass.sreport.render.PageNumberMacro;
import com.raldaro.wcf.jclass.sreport.render.RomanPageMacro;
import com.raldaro.wcf.jclass.sreport.render.SectionPageCountMacro;

public enum PageNumber {

    /**
     * Each macro is built once when the enum loads, so every use of a constant shares that one
     * instance.
     */
    normal(new PageNumberMacro()), roman(new RomanPageMacro()), count(new SectionPageCountMacro());

    TextMacro macro;

    PageNumber(TextMacro macro) {
        this.macro = macro;
    }

    public TextMacro getMacro() {
        return macro;
    }

}
