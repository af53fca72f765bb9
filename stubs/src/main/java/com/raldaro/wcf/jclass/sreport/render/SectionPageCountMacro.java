// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the number of pages in the section.
package com.raldaro.wcf.jclass.sreport.render;

import com.raldaro.wcf.jclass.sreport.TextMacro;

public class SectionPageCountMacro implements TextMacro {
    public String evaluate(int pageNumber, int sectionPageCount) {
        return Integer.toString(sectionPageCount);
    }
}
