package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.jclass.sreport.JCUnit;

/**
 * Simple enum defining the units of a paper measure.
 */
public enum PaperUnit {
    points("pt", JCUnit.POINTS),
    /**
     * Pixels use the point unit, so 1 px measures as 1 pt.
     */
    pixels("px", JCUnit.POINTS),
    inches("in", JCUnit.INCHES),
    centimetres("cm", JCUnit.CM);

    private final String htmlSymbol;
    private final JCUnit pdfUnit;

    private PaperUnit(String symbol, JCUnit unit) {
        this.htmlSymbol = symbol;
        this.pdfUnit = unit;
    }

    @Override
    public String toString() {
        // Returns the HTML symbol, e.g. "cm" for centimetres.
        return htmlSymbol;
    }

    public JCUnit getUnit() {
        return pdfUnit;
    }

    /**
     * Utility methods to generate a Measure for this PaperUnit.
     *
     * @param quan the quantity
     * @return the measure in this unit
     */
    public JCUnit.Measure getMeasure(int quan){
        return getMeasure((double)quan);
    }

    /**
     * Utility methods to generate a Measure for this PaperUnit.
     *
     * @param quan the quantity
     * @return the measure in this unit
     */
    public JCUnit.Measure getMeasure(double quan){
        return new JCUnit.Measure(pdfUnit, quan);
    }
}
