/*
 * Qualifies type names with a datasource prefix and turns the datasource attributes of queries
 * into a datasource-root-reference. For each query child of the root, datasource-type and
 * datasource-id are removed. The type then prefixes the select attribute and the type-name of
 * nested parameter and is-sub-type elements. It also becomes the datasource-type of a root
 * reference, which either replaces the root's data-path or fills a new root. Derived queries get
 * only the type-name prefix, and it is always FOGLIGHT. Values that already start with "wcf:" are
 * never prefixed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class Converter3010 extends BaseConverter {
    /**
     * Prefix applied to type names inside derived queries, since no datasource-type is read for
     * them.
     */
    private static final String FOGLIGHT = "foglight-5";

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element query : new ArrayList<Element>(getChildren(root, "query"))) {
            changed = true;
            String dt = query.getAttributeValue("datasource-type");
            String di = query.getAttributeValue("datasource-id");
            // Both values are read before removal; they live on only in the root reference built
            // below.
            query.removeAttribute("datasource-type");
            query.removeAttribute("datasource-id");
            String selectValue = query.getAttributeValue("select");
            // With datasource-type "x", a select of "Host" becomes "x:Host". A select of
            // "wcf:Host", an empty select or a missing select is left as it is.
            if ((!StringUtils.isEmpty(selectValue)) && (!selectValue.startsWith("wcf:"))) {
                query.setAttribute("select", dt + ':' + selectValue);
            }
            for (Element parameter : getDescendantsList(query, "parameter")) {
                convertTypeName(parameter, dt);
            }
            for (Element condition : getDescendantsList(query, "is-sub-type")) {
                convertTypeName(condition, dt);
            }
            Element r = query.getChild("root");
            // Without a root child, a reference with no path is created, pointing at the
            // datasource as a whole.
            if (r == null) {
                r = new Element("root");
                r.addContent(createDataSourceRootReference(dt, di, null));
                query.addContent(r);
            } else {
                Element dp = r.getChild("data-path");
                // A root that has no data-path, such as one holding a parameter-reference, is left
                // untouched.
                if (dp != null) {
                    r.removeContent(dp);
                    String path = dp.getAttributeValue("path");
                    // trimToNull turns a blank or missing path into null, so no path attribute is
                    // written.
                    r.addContent(createDataSourceRootReference(dt, di, StringUtils.trimToNull(path)));
                }
            }
        }
        for (Element query : new ArrayList<Element>(getChildren(root, "derived-query"))) {
            for (Element parameter : getDescendantsList(query, "parameter")) {
                // Any parameter or is-sub-type in a derived query marks a change, even when its
                // name was already prefixed.
                changed = true;
                convertTypeName(parameter, FOGLIGHT);
            }
            for (Element condition : getDescendantsList(query, "is-sub-type")) {
                changed = true;
                convertTypeName(condition, FOGLIGHT);
            }
        }
        return changed;
    }

    private static void convertTypeName(Element element, String namespace) {
        String typeName = element.getAttributeValue("type-name");
        if ((!StringUtils.isEmpty(typeName)) && (!typeName.startsWith("wcf:"))) {
            element.setAttribute("type-name", namespace + ':' + typeName);
        }
    }

    private static Element createDataSourceRootReference(String dataSourceType, String dataSourceId, String path) {
        Element dsrr = new Element("datasource-root-reference");
        dsrr.setAttribute("datasource-type", dataSourceType);
        if (dataSourceId != null) {
            dsrr.setAttribute("datasource-id", dataSourceId);
        }
        if (path != null) {
            dsrr.setAttribute("path",path);
        }
        return dsrr;
    }

}
