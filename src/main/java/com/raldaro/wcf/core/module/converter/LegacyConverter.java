package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * Runs once for modules older than version 2-22. The steps that took such modules to 2-22 are not
 * part of this code base, so the document is left as it is and a warning tells that its older
 * elements were not converted; the stepwise converters then run from 2-22.
 */
public class LegacyConverter extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        warnings.add("Module version " + root.getAttributeValue("version")
                + " is older than 2-22; elements of that format were not converted");
        return false;
    }
}
