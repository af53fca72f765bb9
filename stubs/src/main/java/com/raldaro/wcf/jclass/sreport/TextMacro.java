// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): text that is known only when the page is written, such as a page number.
package com.raldaro.wcf.jclass.sreport;

public interface TextMacro {
    /** The text for the given page (1-based) of a section of the given number of pages. */
    String evaluate(int pageNumber, int sectionPageCount);
}
