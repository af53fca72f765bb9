/*
 * Reads a "comparison" element into a ConditionComparisonImpl, and isPresent tests whether the
 * parser is at that element. Unmarshalling creates an instance when none is supplied, reads
 * attributes, then child content, then consumes the end tag.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionComparisonImpl_access implements IUnmarshaller
{

	@Override
	public final boolean isPresent(IUnmarshallingContext context)
			throws JiBXException
	{
		return context.isAt((String) null, "comparison");
	}

	@Override
	public final Object unmarshal(Object target,
			IUnmarshallingContext context) throws JiBXException
	{
		if (target == null)
		{
			target =
					ConditionComparisonImpl.JiBX_configTypes_newinstance_1_0(null,
							(UnmarshallingContext) context);
		}
		ConditionComparisonImpl condition = (ConditionComparisonImpl) target;

		((UnmarshallingContext) context).parseToStartTag((String) null,
				"comparison");
		condition =
				ConditionComparisonImpl.JiBX_configTypes_unmarshalAttr_1_0(condition,
						(UnmarshallingContext) context);

		((UnmarshallingContext) context).parsePastStartTag((String) null,
				"comparison");
		// Child content is read only after the start tag is consumed; the end tag is then
		// consumed, leaving the parser after the element.
		condition =
				ConditionComparisonImpl.JiBX_configTypes_unmarshal_1_0(condition,
						(UnmarshallingContext) context);

		((UnmarshallingContext) context).parsePastCurrentEndTag((String) null,
				"comparison");

		return condition;
	}
}
