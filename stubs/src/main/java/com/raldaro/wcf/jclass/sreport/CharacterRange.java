// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a range of Unicode code points.
package com.raldaro.wcf.jclass.sreport;

public class CharacterRange {
    final int first;
    final int last;

    public CharacterRange(int first, int last) {
        this.first = first;
        this.last = last;
    }
}
