/*
 * Converts TaskImpl to and from a "task" XML element with the JiBX runtime. Unmarshalling creates
 * an instance when none is passed in. It then reads attributes while positioned at the start tag,
 * moves past the tag to read child content, and finally consumes the end tag. Marshalling mirrors
 * this order, writing attributes before closing the start content, and brackets the work with a
 * namespace push and pop. isExtension accepts the TaskImpl and BaseEntity mapping names.
 */
package com.raldaro.wcf.core.module.task;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleTaskImpl_access implements IUnmarshaller,IMarshaller
{

	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "task");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException
	{
		if(obj == null) {
			obj = TaskImpl.JiBX_module_newinstance_7_0(null, (UnmarshallingContext)ictx);
		}
		final TaskImpl task = (TaskImpl)obj;
		((UnmarshallingContext)ictx).parseToStartTag(null, "task");
		// Attributes have to be read before parsePastStartTag, because after that call the context
		// is positioned inside the element's content.
		final TaskImpl attributed = TaskImpl.JiBX_module_unmarshalAttr_7_0(task, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastStartTag(null, "task");
		final TaskImpl result = TaskImpl.JiBX_module_unmarshal_7_0(attributed, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "task");
		return result;
	}

	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException
	{
		mctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		TaskImpl task = (TaskImpl)obj;
		((MarshallingContext)mctx).startTagAttributes(0, "task");
		TaskImpl.JiBX_module_marshalAttr_7_0(task, (MarshallingContext)mctx);
		((MarshallingContext)mctx).closeStartContent();
		TaskImpl.JiBX_module_marshal_7_0(task, (MarshallingContext)mctx);
		((MarshallingContext)mctx).endTag(0, "task");
		mctx.popNamespaces();
	}

	public final boolean isExtension(String mapping) {
		return
			mapping.equals("com.raldaro.wcf.core.module.task.TaskImpl") ||
			mapping.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}

}
