/*
 * Holds one comparison condition: a left side, an operator, a right side and a case-insensitive
 * flag, with sides that may be paths, parameter references or plain values. It can be built
 * directly, through the Builder, or by JiBX unmarshalling, and reports which parameters its sides
 * reference. equals accepts any ConditionComparison and compares through its getters, so instances
 * of other implementations with the same parts compare equal. XML reading takes "operator" and
 * "case-insensitive" as attributes and the two sides as nested content, read left then right.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.datasupport.util.DataPath;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public final class ConditionComparisonImpl
	implements
		ConditionComparison,
		Parameterizable,
		IUnmarshallable,
		IMarshallable
{
	/**
	 * Both sides start as empty strings, so getLHS and getRHS return non-null values even on a
	 * default-constructed instance.
	 */
	private Object lhs = "", rhs = "";
	@NotNull
	private ComparisonOperator operator;
	private boolean caseInsensitive;

	public static class Builder
	{
		/**
		 * build returns this same instance every time, so calling rhs or caseInsensitive after
		 * build changes the condition already returned.
		 */
		private final ConditionComparisonImpl condition = new ConditionComparisonImpl();

		public Builder(@NotNull String lhs, @NotNull ComparisonOperator operator)
		{
			// The builder always treats the left side as a data path, never as a plain value.
			condition.setLHS(new DataPath(lhs));
			condition.setOperator(operator);
		}
		public Builder rhs(@NotNull Object value)
		{
			condition.setRHS(value);
			return this;
		}
		public Builder caseInsensitive(boolean caseInsensitive)
		{
			condition.setCaseInsensitive(caseInsensitive);
			return this;
		}
		public ConditionComparison build()
		{
			return condition;
		}
	}

	public ConditionComparisonImpl()
	{
	}

	public ConditionComparisonImpl(@NotNull final Object lhs, @NotNull final ComparisonOperator operator,
		@NotNull final Object rhs)
	{
		this.lhs = lhs;
		this.operator = operator;
		this.rhs = rhs;
	}

	@Override
	public boolean isCaseInsensitive()
	{
		return caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive)
	{
		this.caseInsensitive = caseInsensitive;
	}

	@Override
	@NotNull
	public Object getLHS()
	{
		return lhs;
	}

	public void setLHS(@NotNull final Object lhs)
	{
		this.lhs = lhs;
	}

	@Deprecated
	@Nullable
	public String getLhsPath()
	{
		// Returns the text only when the side is a Path; for a plain value such as Integer 5 this
		// returns null, while getLhsValue returns "5".
		return toPathString(lhs);
	}

	@Deprecated
	@Nullable
	public String getLhsValue()
	{
		return toValueString(lhs);
	}

	@Override
	@NotNull
	public ComparisonOperator getOperator()
	{
		return operator;
	}

	public void setOperator(@NotNull final ComparisonOperator operator)
	{
		this.operator = operator;
	}

	@Override
	@NotNull
	public Object getRHS()
	{
		return rhs;
	}

	public void setRHS(@NotNull final Object rhs)
	{
		this.rhs = rhs;
	}

	@Deprecated
	@Nullable
	public String getRhsPath()
	{
		return toPathString(rhs);
	}

	@Deprecated
	@Nullable
	public String getRhsValue()
	{
		return toValueString(rhs);
	}

	@Override
	@NotNull
	public Set<String> getReferencedParameterNames()
	{
		// A set of at most two names; when both sides reference the same parameter, the name
		// appears once.
		final Set<String> names = new HashSet<String>();
		if (lhs instanceof ParameterReference)
			names.add(((ParameterReference)lhs).getParameterName());
		if (rhs instanceof ParameterReference)
			names.add(((ParameterReference)rhs).getParameterName());
		return names;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || !(o instanceof ConditionComparison))
			return false;

		ConditionComparison that = (ConditionComparison) o;

		// The flag is compared first, so conditions that differ only in case sensitivity are
		// unequal.
		if (isCaseInsensitive() != that.isCaseInsensitive())
			return false;
		// The operator must be set, since getOperator() is dereferenced here and in hashCode.
		return getLHS().equals(that.getLHS()) && getOperator().equals(that.getOperator())
			&& getRHS().equals(that.getRHS());
	}

	@Override
	public int hashCode()
	{
		int result = getLHS().hashCode();
		result = 31 * result + getOperator().hashCode();
		result = 31 * result + getRHS().hashCode();
		// The flag adds 1 or 0 last, matching the four parts that equals compares.
		result = 31 * result + (isCaseInsensitive() ? 1 : 0);
		return result;
	}

	@Nullable
	private static String toPathString(@Nullable Object value)
	{
		return value instanceof Path ? value.toString() : null;
	}

	@Nullable
	private static String toValueString(@NotNull Object value)
	{
		// The parameter is NotNull, since value.toString() is called for any non-Path value.
		return value instanceof Path ? null : value.toString();
	}

    /**
     * Reuses the instance JiBX passes in, creating one only when it passes null.
     */
    public static ConditionComparisonImpl JiBX_configTypes_newinstance_1_0(ConditionComparisonImpl a_instance, UnmarshallingContext ctx) throws
        JiBXException {
        if (a_instance == null) {
          a_instance = new com.raldaro.wcf.core.conditions.ConditionComparisonImpl();
        }
      return a_instance;
      }
    public static ConditionComparisonImpl JiBX_configTypes_unmarshalAttr_1_0(ConditionComparisonImpl a_instance, UnmarshallingContext
        ctx) throws
        JiBXException {
    ctx.pushTrackedObject(a_instance);

    String operatorName = ctx.attributeText(null, "operator");
    // The operator attribute is optional: when absent the operator stays null; otherwise valueOf
    // needs the exact constant name and throws IllegalArgumentException for anything else.
    a_instance.operator =  operatorName == null ? null : ComparisonOperator.valueOf(operatorName);
    // A missing "case-insensitive" attribute defaults to false.
    a_instance.caseInsensitive = ctx.attributeBoolean(null, "case-insensitive", false);

    ctx.popObject();
      return a_instance;
      }
    public static ConditionComparisonImpl JiBX_configTypes_unmarshal_1_0(ConditionComparisonImpl a_instance, UnmarshallingContext ctx) throws
        JiBXException {
    ctx.pushObject(a_instance);

    // The left and right sides use two separately registered Object unmarshallers, and the left
    // side must come first in the content; each receives the current side value so it can be
    // reused.
    a_instance.lhs = ((IUnmarshallingContext)ctx).getUnmarshaller("java.lang.Object-1").unmarshal((a_instance.lhs), ctx);

    a_instance.rhs = ((IUnmarshallingContext)ctx).getUnmarshaller("java.lang.Object-2").unmarshal((a_instance.rhs), ctx);

    ctx.popObject();
      return a_instance;
      }
    public String JiBX_className() {
        return "com.raldaro.wcf.core.conditions.ConditionComparisonImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller(this.JiBX_getName()).unmarshal(this, ctx);
      }
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.conditions.ConditionComparisonImpl";
      }
    public static void JiBX_module_marshalAttr_1_0(ConditionComparisonImpl a_instance, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(a_instance);

    // The operator is written unconditionally, so it must be non-null when marshalling.
    MarshallingContext a_factory = ctx.attribute(0, "operator", a_instance.operator.toString());

    boolean caseInsensitive = a_instance.caseInsensitive;
    // The attribute is written only when true; on reading, an absent attribute defaults to false,
    // so both values round-trip.
    if (caseInsensitive) {
        a_factory.attribute(0, "case-insensitive", Utility.serializeBoolean(caseInsensitive));
    }

    ctx.popObject();
      }
    public static void JiBX_module_marshal_1_0(ConditionComparisonImpl a_instance, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(a_instance);

    ((IMarshallingContext)ctx).getMarshaller("java.lang.Object-1").marshal((a_instance.lhs), ctx);

    ((IMarshallingContext)ctx).getMarshaller("java.lang.Object-2").marshal((a_instance.rhs), ctx);

    ctx.popObject();
      }
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller(this.JiBX_getName()).marshal(this, ctx);
      }
    /**
     * Lists every JiBX binding factory that maps this class.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
}
