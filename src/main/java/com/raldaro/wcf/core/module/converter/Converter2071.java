/*
 * Rewrites the operator attribute of every comparison element below root from a symbol to the name
 * of the matching ComparisonOperator constant, so = becomes the name of equals and <= becomes the
 * name of lessOrEquals. convert returns true if any operator was rewritten.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.data.query.ComparisonOperator;

import java.util.List;

import org.jdom.Element;

public class Converter2071 extends BaseConverter {

    /**
     * The same attribute name is used to read and to write, so the rewrite replaces the symbol in
     * place.
     */
    private static final String ATTR_NAME = "operator";

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        List<Element> comparisons = getDescendantsList(root, "comparison");

        for (Element comparison : comparisons) {
            // A missing attribute gives null, which matches none of the symbols; values that
            // already hold a constant name match none either, so those comparisons are left as
            // they are.
            String operator = comparison.getAttributeValue(ATTR_NAME);
            if ("=".equals(operator)) {
                comparison.setAttribute(ATTR_NAME, ComparisonOperator.equals.name());
                changed = true;
                continue;
            }
            if ("!=".equals(operator)) {
                comparison.setAttribute(ATTR_NAME, ComparisonOperator.notEquals.name());
                changed = true;
                continue;
            }
            if (">".equals(operator)) {
                comparison.setAttribute(ATTR_NAME, ComparisonOperator.greater.name());
                changed = true;
                continue;
            }
            if (">=".equals(operator)) {
                comparison.setAttribute(ATTR_NAME, ComparisonOperator.greaterOrEquals.name());
                changed = true;
                continue;
            }
            if ("<".equals(operator)) {
                comparison.setAttribute(ATTR_NAME, ComparisonOperator.less.name());
                changed = true;
                continue;
            }
            if ("<=".equals(operator)) {
                comparison.setAttribute(ATTR_NAME, ComparisonOperator.lessOrEquals.name());
                changed = true;
            }
        }

        return changed;
    }
}
