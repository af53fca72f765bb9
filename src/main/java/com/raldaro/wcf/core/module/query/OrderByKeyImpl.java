/*
 * A sort key made of a path and a direction, with the direction kept as a boolean and parsed from
 * text by its first letter. equals and hashCode both use the path and the direction. The JiBX
 * helpers read a "path" attribute and an optional "order" attribute into an instance. When
 * writing, they emit the path and the order as "asc" or "desc".
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.data.query.OrderByKey;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of the OrderBy key
 */

public final class OrderByKeyImpl
    implements OrderByKey
{

// constants ------------------------------------------------------------

    public static final String ORDER_ASCENDING = "asc";
    public static final String ORDER_DESCENDING = "desc";

// data members ---------------------------------------------------------

    private String path;
    /**
     * Starts as false, which means ascending, until setOrder sees a leading 'd' or 'D'.
     */
    private boolean isDescending;

// constructors ---------------------------------------------------------

    /**
     * Required no-arg constructor for JiBX
     */
    public OrderByKeyImpl()
    { // empty
    }// OrderByKeyImpl

    public OrderByKeyImpl(@NotNull String path, @NotNull String order)
    {
        this.path = path;
        // Routed through setOrder so that the direction text is parsed the same way as in the JiBX
        // path.
        setOrder(order);
    }// OrderByKeyImpl

// access ---------------------------------------------------------------

    @NotNull
    public String getPath()
    {
        return path;
    }// getPath

    public void setPath(@NotNull String path)
    {
        this.path = path;
    }// setPath

    public boolean isDescending()
    {
        return isDescending;
    }// isDescending

    private String getOrder()
    {
        // Always yields one of the two constants, never null.
        return isDescending ? ORDER_DESCENDING : ORDER_ASCENDING;
    }// getOrder

    public void setOrder(@NotNull String order)
    {
        // Only the first character is checked: "desc", "Down" or "d" give descending, while "asc"
        // or "x" give ascending; an empty string leaves the current direction unchanged.
        if (order.length() > 0) {
            char c = order.charAt(0);
            isDescending =
                (c == 'd')
                || (c == 'D');
        }// if
    }// setOrder

// Object methods -------------------------------------------------------

    public boolean equals(Object object)
    {
        boolean equals;

        equals = object instanceof OrderByKeyImpl;
        if (equals) {
            OrderByKeyImpl rhs = (OrderByKeyImpl) object;
            // Both fields must match, and the path comparison treats two null paths as equal.
            equals = (isDescending == rhs.isDescending)
                && ((path == null) ? (rhs.path == null) : path.equals(rhs.path));
        }// if

        return equals;
    }// equals

    public int hashCode()
    {
        int result;
        result = (path != null ? path.hashCode() : 0);
        // For example, a null path with descending order hashes to 31 * 0 + 1 = 1.
        result = 31 * result + (isDescending ? 1 : 0);
        return result;
    }// hashCode

	/**
	 * Lists the five binding factories whose mappings use this class.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
	
	public static OrderByKeyImpl JiBX_configTypes_newinstance_1_0(OrderByKeyImpl inst, UnmarshallingContext ctx) throws JiBXException {
		return (inst!=null)?inst:new OrderByKeyImpl();
	}
	
	public static OrderByKeyImpl JiBX_configTypes_unmarshalAttr_1_0(OrderByKeyImpl inst, UnmarshallingContext ctx) throws JiBXException {
		// The path is read with no default; the order is read with a null default so that its
		// absence can be detected below.
		ctx.pushTrackedObject(inst);
		inst.path = ctx.attributeText(null, "path");
		String value;
		value = ctx.attributeText(null, "order", null);
		// the order attribute is optional; keep the default when it is missing
		if (value != null) {
			inst.setOrder(value);
		}
		ctx.popObject();
		return inst;
	}
	
	/**
	 * Reports true when either attribute is present on the current tag, even if the other is
	 * missing.
	 */
	public static boolean JiBX_configTypes_attrTest_1_0(UnmarshallingContext ctx) throws JiBXException {
		return ctx.hasAttribute(null, "path")
			|| ctx.hasAttribute(null, "order");
	}
	
	public static void JiBX_module_marshalAttr_1_0(OrderByKeyImpl obj, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(obj);
		ctx.attribute(0, "path", obj.path);
		// Because getOrder never returns null, the order attribute is always written, as "asc" or
		// "desc".
		String order = obj.getOrder();
		if (order != null) {
			ctx.attribute(0, "order", obj.getOrder());
		}
		ctx.popObject();
	}
}
