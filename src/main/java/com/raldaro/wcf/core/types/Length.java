package com.raldaro.wcf.core.types;

import java.util.HashMap;
import java.util.Map;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Represents a length of some type of object.
 *
 */
public class Length implements IUnmarshallable, IMarshallable {

    /**
     * Represents the unit for a length.
     */
    public enum Unit {
        px("px"),
        pt("pt"),
        em("em"),
        percent("%");

        private final String symbol;

        Unit(String symbol) {
            this.symbol = symbol;
            UNITS.put(symbol, this);
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    /**
     * The value of the length.
     */
    private int value;

    /**
     * The unit for the length.
     */
    private Unit unit;

    /**
     * String representation of length.
     */
    private String string;

    /**
     * Look-up for the units.
     */
    private static final Map<String, Unit> UNITS = new HashMap<String, Unit>();

    /** Predefined constant for method. */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

    
    /**
     * Required for bean mapping.
     */
    protected Length() {
        this(0, null);
    }

    /**
     * Creates a length for the specified value using the default unit
     * 'px'.
     *
     * @param value the value
     */
    public Length(int value) {
        this(value, Unit.px);
    }

    /**
     * Creates a length with the specified value and unit.
     *
     * @param value the value
     * @param unit the unit
     */
    public Length(int value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Return the value component for the length.
     *
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * Return the unit for the length.
     *
     * @return the unit
     */
    public Unit getUnit() {
        return unit;
    }

    /**
     * Parses the length from a string argument. The
     * string argument must be an integer optionally followed
     * by a unit type, such as: "320px". An unknown unit
     * falls back to 'px'.
     *
     * @param str the string
     * @return the length
     */
    public static Length parseLength(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        int length = str.length();
        int curr = 0;
        if ('-' == str.charAt(curr)) {
            ++curr;
        }
        while (curr < length && Character.isDigit(str.charAt(curr))) {
            ++curr;
        }
        int val = Integer.parseInt(str.substring(0, curr));
        Unit un = deserializeUnit(str.substring(curr));
        if (un == null) {
            un = Unit.px;
        }
        return new Length(val, un);
    }

    /**
     * Returns a string representing this length.
     *
     * @return string
     */
    @Override
    public String toString() {
        if (string == null) {
            string = value + unit.toString();
        }
        return string;
    }

    /**
     * Called by the JiBX binding framework to serialize the unit.
     *
     * @param unit the unit to serialize
     * @return the string
     */
    public static String serializeUnit(Unit unit) {
        return unit.toString();
    }


    /**
     * Called by the JiBX binding framework to deserialize the unit.
     *
     * @param name the text representation of the unit
     * @return the unit
     */
    public static Unit deserializeUnit(String name) {
        if (UNITS.isEmpty()) {
            // lazy load of the look-up
            Unit.values(); // load enumeration
        }
        return (name == null) ? Unit.px : UNITS.get(name);
    }

    public static Length JiBX_configTypes_newinstance_1_0(Length inst, UnmarshallingContext ctx) throws JiBXException {
		
    	if(inst == null)
    		inst = new Length();
    	
    	return inst;
    }

    /**
     * Set value from attribute definition.
     *
     * @param inst value to be set
     * @param ictx unmarshalling context
     * @return unmarshalled value
     * @exception JiBXException on unmarshalling error
     */
	public static Length JiBX_configTypes_unmarshalAttr_1_0(Length inst, UnmarshallingContext ictx)
	throws JiBXException 
    {
		ictx.pushTrackedObject(inst);
		// unmarshal basic attribute "value"
		int int0 = ictx.attributeInt(null, "value");
		inst.value = int0;
		    
		// unmarshal basic attribute "unit"
		String obj0 = ictx.attributeText(null, "unit", "px");
		Length.Unit obj1;
		if (obj0 == null) {
		    obj1 = null;
		} else {
		    obj1 = deserializeUnit(obj0);
		}
		inst.unit = obj1;
		ictx.popObject();
		return inst;
	}

    public String JiBX_className() {
        return "com.raldaro.wcf.core.types.Length";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.types.Length").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.types.Length";    
    }
    
    /** Choice attribute test method for "<focus> [width]". */
	public static boolean JiBX_module_attrTest_1_0(UnmarshallingContext ctx) throws JiBXException 
    {
        if (ctx.hasAttribute(null, "width")) {
            return true;
        }
        if (ctx.hasAttribute(null, "width-unit")) {
            return true;
        }
        return false;
    }

    /** Choice attribute unmarshaller for "<focus> [width]". */
	public static Length JiBX_module_unmarshalAttr_1_0(Length inst, UnmarshallingContext ictx)
	throws JiBXException 
	{
		ictx.pushTrackedObject(inst);
		// unmarshal basic attribute "value"
		int int0 = ictx.attributeInt(null, "width");
		inst.value = int0;
	    
		// unmarshal basic attribute "unit"
		String obj0 = ictx.attributeText(null, "width-unit", "px");
		Length.Unit obj1;
		if (obj0 == null) {
		    obj1 = null;
		} else {
		    obj1 = deserializeUnit(obj0);
		}
		inst.unit = obj1;
		ictx.popObject();
		return inst;
	}
	
    /** Choice attribute test method for "<focus> [height]". */
	public static boolean JiBX_module_attrTest_1_1(UnmarshallingContext ctx) throws JiBXException 
    {
        if (ctx.hasAttribute(null, "height")) {
            return true;
        }
        if (ctx.hasAttribute(null, "height-unit")) {
            return true;
        }
        return false;
    }

    /** Choice attribute unmarshaller for "<focus> [height]". */
	public static Length JiBX_module_unmarshalAttr_1_1(Length inst, UnmarshallingContext ictx)
	throws JiBXException 
	{
		ictx.pushTrackedObject(inst);
		// unmarshal basic attribute "value"
		int int0 = ictx.attributeInt(null, "height");
		inst.value = int0;
		    
		// unmarshal basic attribute "unit"
		String obj0 = ictx.attributeText(null, "height-unit", "px");
		Length.Unit obj1;
		if (obj0 == null) {
		    obj1 = null;
		} else {
		    obj1 = deserializeUnit(obj0);
		}
		inst.unit = obj1;
		ictx.popObject();
		return inst;
	}
	
	/** Choice attribute marshaller for "<focus> [width]". */
	public static void JiBX_module_marshalAttr_1_1(Length inst, MarshallingContext octx) throws JiBXException {
		octx.pushObject(inst);
		org.jibx.runtime.impl.MarshallingContext ictx = (org.jibx.runtime.impl.MarshallingContext)octx;
		
		// marshal basic attribute "value"
		String obj0 = org.jibx.runtime.Utility.serializeInt(inst.value);
		ictx.attribute(0, "width", obj0);
		
		// marshalling for "unit" attribute enumeration object
	    if (inst.unit != null) {
	    		obj0 = Length.serializeUnit(inst.unit);
	        if (!org.jibx.runtime.Utility.isEqual(obj0, "px")){
	            ictx.attribute(0, "width-unit", obj0);
	        }
	    }
		octx.popObject();
	}
	
	/** Choice attribute marshaller for "<focus> [height]". */
	public static void JiBX_module_marshalAttr_1_2(Length inst, MarshallingContext octx) throws JiBXException {
		octx.pushObject(inst);
		org.jibx.runtime.impl.MarshallingContext ictx = (org.jibx.runtime.impl.MarshallingContext)octx;
		
		// marshal basic attribute "value"
		String obj0 = org.jibx.runtime.Utility.serializeInt(inst.value);
		ictx.attribute(0, "height", obj0);
		
		// marshalling for "unit" attribute enumeration object
	    if (inst.unit != null) {
	    		obj0 = Length.serializeUnit(inst.unit);
	        if (!org.jibx.runtime.Utility.isEqual(obj0, "px")){
	            ictx.attribute(0, "height-unit", obj0);
	        }
	    }
		octx.popObject();
	}
	
	/** Default attribute marshaller for "<focus>". */
	public static void JiBX_module_marshalAttr_1_3(Length inst, MarshallingContext octx) throws JiBXException {
		octx.pushObject(inst);
		org.jibx.runtime.impl.MarshallingContext ictx = (org.jibx.runtime.impl.MarshallingContext)octx;
		
		String obj0 = org.jibx.runtime.Utility.serializeInt(inst.value);
		ictx.attribute(0, "value", obj0);
		
		// marshalling for "unit" attribute enumeration object
	    if (inst.unit != null) {
	    		String obj1 = inst.unit.toString();
	        if (!org.jibx.runtime.Utility.isEqual(obj1, "px")){
	            ictx.attribute(0, "unit", obj1);
	        }
	    }
		octx.popObject();
	}

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.types.Length").marshal(this, ctx);
    }

}
