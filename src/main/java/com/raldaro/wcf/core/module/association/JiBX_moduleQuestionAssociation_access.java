/*
 * Reads and writes a QuestionAssociation as a "question-association" element via the JiBX runtime.
 * The class holds no state: every call works through the context it is given, cast to the
 * runtime's concrete UnmarshallingContext or MarshallingContext, which is the type the
 * BaseAssociation helpers are passed.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleQuestionAssociation_access implements IUnmarshaller,
		IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		return ctx.isAt(null, "question-association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			// Creation goes through BaseAssociation rather than a constructor, and the result is
			// cast to QuestionAssociation.
			obj = (QuestionAssociation) BaseAssociation.JiBX_module_newinstance_6_0( null,
					(UnmarshallingContext) ictx);
		}
		QuestionAssociation se = (QuestionAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "question-association");
		se = (QuestionAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0( se, ctx);
		// Skips past the start tag once its attributes have been read, leaving the parser at the
		// element's content.
		ctx.parsePastStartTag(null, "question-association");
		se = (QuestionAssociation) BaseAssociation.JiBX_module_unmarshal_6_0( se, ctx);
		ctx.parsePastCurrentEndTag(null, "question-association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		// Pushed before the start tag is written and popped only after endTag, so it brackets the
		// whole element.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		QuestionAssociation se = (QuestionAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.startTagAttributes( 0, "question-association");
		BaseAssociation.JiBX_module_marshalAttr_6_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		BaseAssociation.JiBX_module_marshal_6_0( se, ctx);
		ctx.endTag(0, "question-association");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// Accepts TagAssociation as well as the base names, like the action and tab handlers.
		return uri.equals("com.raldaro.wcf.core.module.association.QuestionAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.TagAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
