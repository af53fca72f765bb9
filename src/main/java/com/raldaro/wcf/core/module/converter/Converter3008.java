/*
 * Rewrites query and comparison data from attribute form into child elements, and fills missing
 * unit-mapping types from the foglight-units set. For each query child of the root, the root
 * attribute is removed and replaced by a root child. That child holds a parameter-reference when
 * the value has the braced parameter form, or a data-path otherwise. Each comparison's path or
 * value attributes, and their compared- counterparts, become child elements: a data-path, a
 * parameter-reference, or a whitespace-preserving string holding CDATA. PARAMETER_PATTERN serves
 * both query roots and comparison values.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.datasource.units.Unit;
import com.raldaro.wcf.datasource.units.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Namespace;

public class Converter3008 extends BaseConverter {
    /**
     * Matches a braced parameter name, optionally followed by a slash and a path.
     * "{host}/cpu/load" gives group 1 "host" and group 2 "cpu/load", and "{host}" gives "host"
     * with an empty group 2. The name cannot contain a closing brace.
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("^\\{([^}]+)\\}/?(.*)$");

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        Units units = Units.getUnits("foglight-units");
        if (units != null) {
            for (Element unitMapping : new ArrayList<Element>(getChildren(root, "unit-mapping"))) {
                String type = unitMapping.getAttributeValue("type");
                if (type == null) {
                    Unit unit = units.getUnit(unitMapping.getAttributeValue("unit"));
                    if (unit != null) {
                        type = unit.getType().getName();
                        unitMapping.setAttribute("datasource-type", "foglight-units");
                        unitMapping.setAttribute("type", type);

                        changed = true;
                    }
                }
            }
        }
        // Every query marks the document as changed, because its root attribute is removed
        // unconditionally, even when the attribute was absent.
        for (Element query : new ArrayList<Element>(getChildren(root, "query"))) {
            changed = true;
            // A missing root attribute becomes "", which matches neither branch below, so no root
            // child is added.
            String qr = StringUtils.defaultString(query.getAttributeValue("root"));
            query.removeAttribute("root");
            Matcher matcher = PARAMETER_PATTERN.matcher(qr);
            if (matcher.matches()) {
                Element r = new Element("root");
                r.addContent(createParameterReference(matcher));
                query.addContent(r);
            } else if (qr.length() > 0 && !"/".equals(qr)) {
                Element r = new Element("root");
                r.addContent(createPath(qr.charAt(0) == '/' ? qr.substring(1) : qr));
                query.addContent(r);
            }
        }

        // This pass never touches changed, so the result reflects only the unit and query passes.
        for (Element comparison : getDescendantsList(root, "comparison")) {
            // The value side is converted before the compared side, and both append children, so
            // its element comes first in the comparison.
            convert(comparison, "value", "path");
            convert(comparison, "compared-value", "compared-path");
        }

        return changed;
    }

    /**
     * path takes precedence over value. When both attributes are present, only the path is
     * converted and the value attribute stays on the element.
     */
    private static void convert(Element comparison, String valueName, String pathName) {
        String path = comparison.getAttributeValue(pathName);
        if (path != null) {
            comparison.removeAttribute(pathName);
            comparison.addContent(createPath(path));
        } else {
            String value = comparison.getAttributeValue(valueName);
            if (value != null) {
                comparison.removeAttribute(valueName);
                Matcher matcher = PARAMETER_PATTERN.matcher(value);
                if (matcher.matches()) {
                    comparison.addContent(createParameterReference(matcher));
                } else {
                    Element string = new Element("string");
                    // xml:space="preserve" keeps whitespace inside the value significant. An empty
                    // value yields a string element with no CDATA child.
                    string.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
                    if (value.length() > 0) {
                        string.addContent(new CDATA(value));
                    }
                    comparison.addContent(string);
                }
            } else {
                // Neither a path nor a value is present: insert a placeholder "error" string.
                Element string = new Element("string");
                string.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
                string.addContent(new CDATA("error"));
                comparison.addContent(string);
            }
        }
    }

    private static Element createParameterReference(Matcher matcher) {
        Element pr = new Element("parameter-reference");
        pr.setAttribute("parameter", matcher.group(1));
        String path = matcher.group(2);
        // The path attribute is written only for a non-empty remainder, so "{p}" and "{p}/" both
        // yield a reference without a path.
        if (StringUtils.isNotEmpty(path)) {
            pr.setAttribute("path", path);
        }
        return pr;
    }

    private static Element createPath(String path) {
        Element p = new Element("data-path");
        p.setAttribute("path", path);
        return p;
    }

}
