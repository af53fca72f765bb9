// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the page number in lower-case roman numerals.
package com.raldaro.wcf.jclass.sreport.render;

import com.raldaro.wcf.jclass.sreport.TextMacro;

public class RomanPageMacro implements TextMacro {
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] DIGITS = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};

    public String evaluate(int pageNumber, int sectionPageCount) {
        StringBuilder sb = new StringBuilder();
        int n = pageNumber;
        for (int i = 0; i < VALUES.length; i++) {
            while (n >= VALUES[i]) {
                sb.append(DIGITS[i]);
                n -= VALUES[i];
            }
        }
        return sb.toString();
    }
}
