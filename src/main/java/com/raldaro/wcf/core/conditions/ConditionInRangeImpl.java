/*
 * Represents a test of one value against a range bounded by start and end, and reads and writes it
 * as XML through JiBX. Code can build an instance with the three-argument constructor, or with the
 * no-argument constructor followed by the setters. During unmarshalling, the newinstance method
 * supplies the object and the unmarshal method then fills value, start and end. The names of
 * parameters referenced by any of the three objects are gathered into one set. Equality and
 * hashing use the three getters, so all three must be set before either is used.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.query.ConditionInRange;
import com.raldaro.wcf.data.query.ParameterReference;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Tests value against the range from start to end. Each may be a ParameterReference or a literal.
 * Bound to XML through JiBX.
 */
public class ConditionInRangeImpl
	implements
		ConditionInRange,
		Parameterizable,
		IUnmarshallable,
		IMarshallable
{
	private static final Log LOG = LogFactory.getLog(ConditionInRangeImpl.class);

	/**
	 * All three are null on a default-constructed instance until set or unmarshalled; equals and
	 * hashCode then throw NullPointerException.
	 */
	private Object value, start, end;

	/**
	 * Leaves all three fields null; the JiBX newinstance method uses this constructor.
	 */
	public ConditionInRangeImpl()
	{
	}

	public ConditionInRangeImpl(@NotNull final Object value, @NotNull final Object start,
		@NotNull final Object end)
	{
		this.value = value;
		this.start = start;
		this.end = end;
	}

	@Override
	@NotNull
	public Object getValue()
	{
		return value;
	}

	public void setValue(@NotNull final Object value)
	{
		this.value = value;
	}

	@Override
	@NotNull
	public Object getStart()
	{
		return start;
	}

	public void setStart(@NotNull final Object start)
	{
		this.start = start;
	}

	@Override
	@NotNull
	public Object getEnd()
	{
		return end;
	}

	@Deprecated
	@NotNull
	public Object getLHS()
	{
		// Logs a warning on every call and returns the same object as getValue.
		LOG.warn("This method is deprecated, please use getValue");
		return value;
	}
	public void setEnd(@NotNull final Object end)
	{
		this.end = end;
	}

	@Override
	@NotNull
	public Set<String> getReferencedParameterNames()
	{
		// Parameter references in value, start and end are all reported.
		final Set<String> names = new HashSet<String>();
		// The set collapses duplicates, so start and end that both reference the parameter "from"
		// give a single entry.
		if (value instanceof ParameterReference)
			names.add(((ParameterReference)value).getParameterName());
		if (start instanceof ParameterReference)
			names.add(((ParameterReference)start).getParameterName());
		if (end instanceof ParameterReference)
			names.add(((ParameterReference)end).getParameterName());
		return names;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || !(o instanceof ConditionInRange))
			return false;

		ConditionInRange that = (ConditionInRange) o;

		// Any ConditionInRange implementation can be equal; it is compared through its getters.
		return getValue().equals(that.getValue()) && getStart().equals(that.getStart())
			&& getEnd().equals(that.getEnd());
	}

	@Override
	public int hashCode()
	{
		// Hashes value, start and end in that order with a multiplier of 31, reading the same
		// getters that equals compares.
		int result = getValue().hashCode();
		result = 31 * result + getStart().hashCode();
		result = 31 * result + getEnd().hashCode();
		return result;
	}

    public static ConditionInRangeImpl JiBX_configTypes_newinstance_1_0(ConditionInRangeImpl a_instance, UnmarshallingContext ctx) throws
        JiBXException {
        // If JiBX passes an existing object it is reused and returned unchanged; otherwise a new
        // empty instance is created.
        if (a_instance == null) {
          a_instance = new com.raldaro.wcf.core.conditions.ConditionInRangeImpl();
        }
      return a_instance;
      }
    public static ConditionInRangeImpl JiBX_configTypes_unmarshal_1_0(ConditionInRangeImpl a_instance, UnmarshallingContext ctx) throws
        JiBXException {
    // Makes the instance the context's current object while its children are read; the popObject
    // below must run to keep the context's stack balanced.
    ctx.pushTrackedObject(a_instance);

    // The Object-3, -4 and -5 mappings read value, start and end in that order. The marshal method
    // writes them in the same order, and the XML must follow it.
    a_instance.value = ((IUnmarshallingContext)ctx).getUnmarshaller("java.lang.Object-3").unmarshal((a_instance.value), ctx);

    // The current field value is passed in, so the unmarshaller receives any existing object along
    // with the context.
    a_instance.start = ((IUnmarshallingContext)ctx).getUnmarshaller("java.lang.Object-4").unmarshal((a_instance.start), ctx);

    a_instance.end = ((IUnmarshallingContext)ctx).getUnmarshaller("java.lang.Object-5").unmarshal((a_instance.end), ctx);

    ctx.popObject();
      return a_instance;
      }
    public String JiBX_className() {
        return "com.raldaro.wcf.core.conditions.ConditionInRangeImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Looks up the unmarshaller registered under this class name and passes it this instance
        // to fill.
        ctx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionInRangeImpl").unmarshal(this, ctx);
      }
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.conditions.ConditionInRangeImpl";
      }
    public static void JiBX_module_marshal_1_0(ConditionInRangeImpl a_instance, MarshallingContext ctx) throws JiBXException {
    // Nothing is checked for null here, so a field still null from the no-argument constructor is
    // handed to its marshaller as null.
    ctx.pushObject(a_instance);

    ((IMarshallingContext)ctx).getMarshaller("java.lang.Object-3").marshal((a_instance.value), ctx);

    ((IMarshallingContext)ctx).getMarshaller("java.lang.Object-4").marshal((a_instance.start), ctx);

    ((IMarshallingContext)ctx).getMarshaller("java.lang.Object-5").marshal((a_instance.end), ctx);

    ctx.popObject();
      }
    /**
     * Looks up the marshaller registered under this class name and passes it this instance,
     * mirroring unmarshal.
     */
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.conditions.ConditionInRangeImpl").marshal(this, ctx);
      }
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
}
