/*
 * Reads an "is-null" element into a ConditionIsNullImpl, with no attribute step. After moving past
 * the start tag, it hands the content to the class's static unmarshal hook, which clears the
 * operand when no child is present, then it consumes the end tag.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionIsNullImpl_access implements
		IUnmarshaller
{

	@Override
	public final boolean isPresent(IUnmarshallingContext context)
			throws JiBXException
	{
		return context.isAt((String) null, "is-null");
	}

	@Override
	public final Object unmarshal(Object target,
			IUnmarshallingContext context) throws JiBXException
	{
		if (target == null)
		{
			target =
					ConditionIsNullImpl.JiBX_configTypes_newinstance_1_0(null,
							(UnmarshallingContext) context);
		}

		// A supplied target is reused through a cast, so callers must pass a ConditionIsNullImpl
		// or null.
		ConditionIsNullImpl condition = (ConditionIsNullImpl) target;

		((UnmarshallingContext) context).parsePastStartTag((String) null,
				"is-null");
		condition =
				ConditionIsNullImpl.JiBX_configTypes_unmarshal_1_0(condition,
						(UnmarshallingContext) context);
		((UnmarshallingContext) context).parsePastCurrentEndTag((String) null,
				"is-null");

		return condition;
	}
}
