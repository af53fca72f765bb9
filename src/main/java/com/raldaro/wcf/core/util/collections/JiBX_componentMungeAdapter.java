package com.raldaro.wcf.core.util.collections;

/**
 * Static helpers shared by the access classes. They cover list construction, abstract-type
 * construction, and content readers and writers for key lists, conditions and time ranges.
 */
@SuppressWarnings("all")
public abstract class JiBX_componentMungeAdapter
{
	/**
	 * Construct object for unmarshalling.
	 * 
	 * @param obj
	 * @param __uctx
	 * @return the given list, or a new one if none was given
	 * @exception JiBXException
	 */
	public static java.util.ArrayList JiBX_configTypes_newinstance_1_0(java.util.ArrayList obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		// A list passed in by the caller is reused, so unmarshalling appends to it. Only a null
		// argument creates a new empty list.
		if (obj == null) {
			obj = new java.util.ArrayList();
		}
		return obj;
	}
	
	/**
	 * Unmarshal object content.
	 * 
	 * @param obj
	 * @param __uctx
	 * @exception JiBXException
	 */
	public static java.util.ArrayList JiBX_configTypes_unmarshal_1_0(java.util.ArrayList obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		// Reads consecutive "key" elements with no namespace as OrderByKeyImpl items and appends
		// them. It stops at the first element that is not "key", so input with zero keys leaves
		// the list unchanged.
		com.raldaro.wcf.core.module.query.OrderByKeyImpl c0 = null;
		
		// The list stays tracked on the context while its children are read. It must be popped
		// before returning.
		__uctx.pushTrackedObject(obj);
		while (__uctx.isAt(null, "key")) {
			__uctx.parseToStartTag(null, "key");
			c0 = com.raldaro.wcf.core.module.query.OrderByKeyImpl.JiBX_configTypes_unmarshalAttr_1_0(com.raldaro.wcf.core.module.query.OrderByKeyImpl.JiBX_configTypes_newinstance_1_0(c0, __uctx), __uctx);
			__uctx.parsePastStartTag(null, "key");
			// Each key takes its data only from attributes. Any child content up to the closing
			// tag is skipped.
			__uctx.parsePastCurrentEndTag(null, "key");
			obj.add(c0);
			// Cleared so that every key passes null to newinstance instead of the object just
			// added to the list.
			c0 = null;
		}
		__uctx.popObject();
		return obj;
	}
	
	/**
	 * Unmarshal object content.
	 * 
	 * @param obj
	 * @param __uctx
	 * @exception JiBXException
	 */
	public static com.raldaro.wcf.data.query.Condition JiBX_configTypes_unmarshal_1_1(com.raldaro.wcf.data.query.Condition obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		
		// No content is read for a condition, so the object is returned as it was given.
		__uctx.pushTrackedObject(obj);
		__uctx.popObject();
		return obj;
	}
	
	/**
	 * Construct object for unmarshalling.
	 * 
	 * @param obj
	 * @param __uctx
	 * @return the given instance
	 * @exception JiBXException if no instance was given
	 */
	public static com.raldaro.wcf.core.component.TimeRange JiBX_configTypes_newinstance_1_3(com.raldaro.wcf.core.component.TimeRange obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		// TimeRange has no instance of its own to build. A null here means no concrete type was
		// resolved for the element.
		if (obj == null) {
			throw new org.jibx.runtime.JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.component.TimeRange");
		}
		return obj;
	}
	
	/**
	 * Test for specified object present.
	 * 
	 * @param __uctx
	 * @return <code>true</code> always
	 * @exception JiBXException on error
	 */
	public static boolean JiBX_configTypes_test_1_2(org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		// Always true, so any content guarded by this test is always attempted.
		return true;
	}
	
	/**
	 * Construct object for unmarshalling.
	 * 
	 * @param obj
	 * @param __uctx
	 * @return the given instance
	 * @exception JiBXException if no instance was given
	 */
	public static com.raldaro.wcf.data.query.Condition JiBX_configTypes_newinstance_1_2(com.raldaro.wcf.data.query.Condition obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		// Condition has no instance of its own to build. A null here means no concrete type was
		// resolved for the element.
		if (obj == null) {
			throw new org.jibx.runtime.JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.data.query.Condition");
		}
		return obj;
	}
	
	/**
	 * Marshal object content.
	 * 
	 * @param obj
	 * @param __mctx
	 * @exception JiBXException
	 */
	public static void JiBX_module_marshal_1_3(java.util.ArrayList obj, org.jibx.runtime.impl.MarshallingContext __mctx) throws org.jibx.runtime.JiBXException {
		
		// Each item is written as an empty element that carries only attributes. For example,
		// three items give three <key .../> tags.
		__mctx.pushObject(obj);
		for (int i0 = 0, a0 = obj.size(); i0 < a0; ++i0) {
			// Every list item must be an OrderByKeyImpl, and any other type fails this cast.
			com.raldaro.wcf.core.module.query.OrderByKeyImpl iv0 = (com.raldaro.wcf.core.module.query.OrderByKeyImpl)obj.get(i0);
			__mctx.startTagAttributes(0, "key");
			com.raldaro.wcf.core.module.query.OrderByKeyImpl.JiBX_module_marshalAttr_1_0(iv0, __mctx);
			__mctx.closeStartEmpty();
		}
		__mctx.popObject();
	}
	
	/**
	 * Marshal object content.
	 * 
	 * @param obj
	 * @param __mctx
	 * @exception JiBXException
	 */
	public static void JiBX_module_marshal_1_4(com.raldaro.wcf.data.query.Condition obj, org.jibx.runtime.impl.MarshallingContext __mctx) throws org.jibx.runtime.JiBXException {
		
		// A condition writes no content of its own here.
		__mctx.pushObject(obj);
		__mctx.popObject();
	}
	
	/**
	 * Marshal object content.
	 * 
	 * @param obj
	 * @param __mctx
	 * @exception JiBXException
	 */
	public static void JiBX_module_marshal_1_5(com.raldaro.wcf.core.component.TimeRange obj, org.jibx.runtime.impl.MarshallingContext __mctx) throws org.jibx.runtime.JiBXException {
		
		__mctx.pushObject(obj);
		__mctx.popObject();
	}
	
	/**
	 * Unmarshal object content.
	 * 
	 * @param obj
	 * @param __uctx
	 * @exception JiBXException
	 */
	public static com.raldaro.wcf.core.component.TimeRange JiBX_configTypes_unmarshal_1_2(com.raldaro.wcf.core.component.TimeRange obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		
		__uctx.pushTrackedObject(obj);
		__uctx.popObject();
		return obj;
	}
	
	/**
	 * Unmarshal object content.
	 * 
	 * @param obj
	 * @param __uctx
	 * @return the list with all unmarshalled child elements added
	 * @exception JiBXException
	 */
	public static java.util.ArrayList JiBX_module_unmarshal_1_5(java.util.ArrayList obj, org.jibx.runtime.impl.UnmarshallingContext __uctx) throws org.jibx.runtime.JiBXException {
		
		__uctx.pushTrackedObject(obj);
		// Reads child elements until the enclosing end tag, each through the mapping that its
		// element name resolves to. An empty parent adds nothing.
		while (!__uctx.isEnd()) {
			obj.add(__uctx.unmarshalElement());
		}
		__uctx.popObject();
		return obj;
	}
	
	/**
	 * Marshal object content.
	 * 
	 * @param obj
	 * @param __mctx
	 * @exception JiBXException
	 */
	public static void JiBX_module_marshal_1_6(java.util.ArrayList obj, org.jibx.runtime.impl.MarshallingContext __mctx) throws org.jibx.runtime.JiBXException {
		
		__mctx.pushObject(obj);
		for (int i0 = 0, a0 = obj.size(); i0 < a0; ++i0) {
			// Every item must implement IMarshallable and write itself. Any other type fails the
			// cast.
			org.jibx.runtime.IMarshallable iv0 = (org.jibx.runtime.IMarshallable)obj.get(i0);
			iv0.marshal(__mctx);
		}
		__mctx.popObject();
	}
}
