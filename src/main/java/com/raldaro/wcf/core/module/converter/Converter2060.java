/*
 * Makes no change to the document and always returns false.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2060 extends BaseConverter
{
    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        return false;
    }
}
