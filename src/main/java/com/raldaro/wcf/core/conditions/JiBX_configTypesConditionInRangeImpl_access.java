/*
 * Reads an "in-range" element into a ConditionInRangeImpl. isPresent checks for that element at
 * the current position. unmarshal creates an instance if none is passed, moves past the start tag,
 * reads the child content and consumes the end tag, with no attribute step.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionInRangeImpl_access implements
		IUnmarshaller
{

	@Override
	public final boolean isPresent(IUnmarshallingContext context)
			throws JiBXException
	{
		return context.isAt((String) null, "in-range");
	}

	@Override
	public final Object unmarshal(Object target,
			IUnmarshallingContext context) throws JiBXException
	{
		if (target == null)
		{
			target =
					ConditionInRangeImpl.JiBX_configTypes_newinstance_1_0(null,
							(UnmarshallingContext) context);
		}

		// A supplied target is reused through a cast, so callers must pass a ConditionInRangeImpl
		// or null.
		ConditionInRangeImpl condition = (ConditionInRangeImpl) target;

		((UnmarshallingContext) context).parsePastStartTag((String) null,
				"in-range");
		condition =
				ConditionInRangeImpl.JiBX_configTypes_unmarshal_1_0(condition,
						(UnmarshallingContext) context);
		((UnmarshallingContext) context).parsePastCurrentEndTag((String) null,
				"in-range");

		return condition;
	}
}
