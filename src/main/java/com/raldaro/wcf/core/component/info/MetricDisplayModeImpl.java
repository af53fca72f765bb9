package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.MetricDisplayMode;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Display mode of a metric, filled only from the attributes of a metric-display element. It has no
 * setters.
 */
class MetricDisplayModeImpl implements MetricDisplayMode, IUnmarshallable
{

	private String name;
	private String group;
	private int    order;
	/**
	 * -1 when the quick attribute is absent.
	 */
	private int	   quick;
	private String helperClassName;
	/**
	 * false when the list attribute is absent.
	 */
	private boolean listAllowed;
	private boolean disabledForReport;

	/**
	 * Returns the name.
	 * @return The name of the display mode.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the group.
	 * @return The group.
	 */
	public String getGroup()
	{
		return group;
	}
	
	/**
	 * Returns the order.
	 * @return the order of the displaymode.
	 */
	public int getOrder()
	{
		return order;
	}
	
	/**
	 * Returns the quick display.
	 * @return the quick display value, -1 if not specified.
	 */
	public int getQuick()
	{
		return quick;
	}
	
	/**
	 * Returns the helperClassName.
	 * @return Returns the name of the helper class.
	 */
	public String getHelperClassName()
	{
		return helperClassName;
	}

	/**
	 * Returns the listAllowed flag.  This flag says if a list of metrics is allowed.
	 * @return Returns the listAllowed.
	 */
	public boolean isListAllowed()
	{
		return listAllowed;
	}

	/**
	 * Returns the disabledForReport flag.
	 * @return the disabledForReport.
	 */
	public boolean isDisabledForReport()
	{
		return disabledForReport;
	}

	// factories
	public static MetricDisplayModeImpl JiBX_component_newinstance_1_0(MetricDisplayModeImpl dest, UnmarshallingContext ctx)
            throws JiBXException
    {
        // Reuses a caller-supplied instance, and creates one only for null.
        return dest==null ? new MetricDisplayModeImpl() : dest;
    }
	
    /**
     * mode, group, order and helper are read with no fallback value. Only quick, list and
     * disabled-for-report have defaults: -1, false and false.
     */
    public static MetricDisplayModeImpl JiBX_component_unmarshalAttr_1_0(MetricDisplayModeImpl newobj, UnmarshallingContext ctx)
            throws JiBXException
    {
        // The object stays on the context's stack while its attributes are read. The pop below
        // must stay paired with this push.
        ctx.pushTrackedObject(newobj);
        newobj.name = ctx.attributeText(null, "mode");
        newobj.group = ctx.attributeText(null, "group");
        newobj.order = ctx.attributeInt(null, "order");
        newobj.quick = ctx.attributeInt(null, "quick", -1);
        newobj.listAllowed = ctx.attributeBoolean(null, "list", false);
        newobj.disabledForReport = ctx.attributeBoolean(null, "disabled-for-report", false);
        newobj.helperClassName = ctx.attributeText(null, "helper");
        ctx.popObject();
        return newobj;
    }
    
    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.MetricDisplayModeImpl";
    }

    /**
     * Fills this instance through the unmarshaller registered under this class name.
     */
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.MetricDisplayModeImpl").unmarshal(this, ctx);
    }

    /**
     * Names the binding factory that this class belongs to.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|";
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.component.info.MetricDisplayModeImpl";
    } // end of JiBX_getName
}
