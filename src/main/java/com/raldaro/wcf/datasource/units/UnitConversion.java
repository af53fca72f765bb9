/*
 * Holds one conversion rule read from XML: the name of a target unit and the name of a conversion
 * method. JiBX creates the instance and fills both fields from required attributes on the start
 * tag. Unit then copies the two names into a conversion data object.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class UnitConversion implements IUnmarshallable {
    protected String targetUnitName;
    protected String conversionMethodName;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";

    public String getTargetUnitName() {
        return targetUnitName;
    }

    public String getConversionMethodName() {
        return conversionMethodName;
    }

    public static UnitConversion JiBX_unit_binding_newinstance_1_0(UnitConversion inst,
                                                                   UnmarshallingContext ctx)
            throws JiBXException {
        // An instance supplied by the caller is reused; otherwise a new one is made.
        if (inst == null) {
            inst = new UnitConversion();
        }
        return inst;
    }

    public static UnitConversion JiBX_unit_binding_unmarshalAttr_1_0(UnitConversion inst,
                                                                     UnmarshallingContext ctx)
            throws JiBXException {
        // Reads only the two attributes between the push and pop of the tracked object. The caller
        // moves past the element's tags.
        ctx.pushTrackedObject(inst);
        inst.targetUnitName = ctx.attributeText(null, "target");
        inst.conversionMethodName = ctx.attributeText(null, "method");
        ctx.popObject();
        return inst;
    }


    public String JiBX_className() {
        return "com.raldaro.wcf.datasource.units.UnitConversion";
    }

    /**
     * Fills this object in place through the unmarshaller registered for the class name.
     */
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller( "com.raldaro.wcf.datasource.units.UnitConversion" ).unmarshal( this , ctx );
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.datasource.units.UnitConversion";
    }

}
