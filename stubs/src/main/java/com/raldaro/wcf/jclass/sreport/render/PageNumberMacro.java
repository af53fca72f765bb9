// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the page number in digits.
package com.raldaro.wcf.jclass.sreport.render;

import com.raldaro.wcf.jclass.sreport.TextMacro;

public class PageNumberMacro implements TextMacro {
    public String evaluate(int pageNumber, int sectionPageCount) {
        return Integer.toString(pageNumber);
    }
}
