/*
 * Holds one canonical-name string as a value object and moves it to and from XML as the "value"
 * attribute of an element. Equality, hash code and toString all delegate to that string, so two
 * instances with the same name are interchangeable as map keys. Reading works through the static
 * newinstance and unmarshalAttr helpers, which the access class in this package calls in that
 * order. Writing works through marshalAttr, reached via marshal and the marshaller that the
 * context has registered under this class's name.
 */
package com.raldaro.wcf.core.module.references.impl;

import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class AssociationCanonicalNameReferenceImpl implements AssociationCanonicalNameReference, IUnmarshallable, IMarshallable
{

	/**
	 * Set by the String constructor or by unmarshalAttr; it stays null after the no-argument
	 * constructor until an XML attribute has been read.
	 */
	private String canonicalName;

	/**
	 * Pipe-delimited list of binding factory class names, with a '|' at both ends.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";


	/**
	 * This method is expected to be used only for JIBX support
	 */
	public AssociationCanonicalNameReferenceImpl()
	{
	}


	public AssociationCanonicalNameReferenceImpl(@NotNull String canonicalName)
	{
		this.canonicalName = canonicalName;
	}


	@Override
	@NotNull
	public String getCanonicalName()
	{
		return canonicalName;
	}


	@Override
	public String toString()
	{
		return canonicalName;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// Comparing exact classes rather than using instanceof means a subclass instance is never
		// equal to this class, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass()) return false;

		AssociationCanonicalNameReferenceImpl other = (AssociationCanonicalNameReferenceImpl) obj;

		// The assert is checked only when assertions are enabled; with them off, a null name
		// reaches the next line and throws NullPointerException.
		assert canonicalName != null : "invalid assumption; canonicalName can not be null";

		return canonicalName.equals(other.canonicalName);
	}


	@Override
	public int hashCode()
	{
		assert canonicalName != null : "invalid assumption; canonicalName can not be null";

		return canonicalName.hashCode();
	}


	/**
	 * Reuses a caller-supplied instance and creates an empty one only when given null, so
	 * unmarshalling into an existing object keeps its identity.
	 */
	public static AssociationCanonicalNameReferenceImpl JiBX_configTypes_newinstance_1_0(AssociationCanonicalNameReferenceImpl target,
			UnmarshallingContext ctx) throws JiBXException
	{
		if (target == null)
		{
			target = new AssociationCanonicalNameReferenceImpl();
		}
		return target;
	}


	public static AssociationCanonicalNameReferenceImpl JiBX_configTypes_unmarshalAttr_1_0(AssociationCanonicalNameReferenceImpl target,
			UnmarshallingContext ctx) throws JiBXException
	{
		// The target stays pushed while its attribute is read so the context can track it, and the
		// pop that follows keeps the context's object stack balanced.
		ctx.pushTrackedObject(target);
		target.canonicalName = ctx.attributeText(null, "value");
		ctx.popObject();
		return target;
	}


	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
	{
		// Looks up the unmarshaller registered under this class's full name and lets it fill this
		// instance in place rather than creating a new one.
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl")
				.unmarshal(this, ctx);
	}


	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl";
	}


	public static void JiBX_module_marshalAttr_1_0(AssociationCanonicalNameReferenceImpl source, MarshallingContext ctx)
			throws JiBXException
	{
		ctx.pushObject(source);
		// Writes the name as the "value" attribute at namespace index 0, the same attribute that
		// unmarshalAttr reads back.
		ctx.attribute(0, "value", source.canonicalName);
		ctx.popObject();
	}


	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException
	{
		ctx.getMarshaller("com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl")
				.marshal(this, ctx);
	}
}
