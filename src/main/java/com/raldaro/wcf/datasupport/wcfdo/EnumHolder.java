/*
 * Holds a value and a name taken from the "value" and "name" attributes of an XML element by JiBX
 * unmarshalling hooks.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class EnumHolder {

    protected String value;
    protected String name;
    protected String code;

    public EnumHolder() {
        super();
    }

    public EnumHolder(final String value, final String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Reuses the holder it is given, or creates an empty one for the attribute step to fill.
     */
    public static EnumHolder JiBX_configTypes_newinstance_1_0(final EnumHolder hld, final UnmarshallingContext ctx)
            throws JiBXException {
        if (hld == null) {
            return new EnumHolder();
        } else {
            return hld;
        }
    }

    public static EnumHolder JiBX_configTypes_unmarshalAttr_1_0(final EnumHolder hld, final UnmarshallingContext ctx)
            throws JiBXException {
        // The push and pop keep the context's tracked-object stack balanced. The two-argument
        // attributeText throws JiBXException when an attribute is missing.
        ctx.pushTrackedObject(hld);
        hld.value = ctx.attributeText(null, "value");
        hld.name = ctx.attributeText(null, "name");
        ctx.popObject();
        return hld;
    }

}
