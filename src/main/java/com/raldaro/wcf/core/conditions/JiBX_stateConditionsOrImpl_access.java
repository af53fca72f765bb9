/*
 * Reads and writes a ConditionsOrImpl as an unqualified <or> element through the JiBX runtime.
 * isPresent tells the caller whether the parser is at that element. unmarshal steps past the start
 * tag, fills the object from the element content, then steps past the end tag. marshal pushes a
 * namespace set, writes the start tag, the content and the end tag, then pops the set, so the push
 * and pop must stay paired.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateConditionsOrImpl_access implements IUnmarshaller, IMarshaller
{
	public final boolean isPresent( IUnmarshallingContext ctx )
		throws JiBXException
	{
		return ctx.isAt( null, "or" );
	}
	
	public final Object unmarshal( Object obj, IUnmarshallingContext ictx )
		throws JiBXException
	{

		ConditionsOrImpl target = null;
		UnmarshallingContext ctx = ( UnmarshallingContext )ictx;
		// A null obj means there is no object to fill, so a new instance is made; otherwise the
		// caller's object is filled and returned.
		if( obj == null ) {
			target = ( ConditionsOrImpl )ConditionsOrImpl.JiBX_configTypes_newinstance_2_0( null, ctx );
		} else {
			target = ( ConditionsOrImpl )obj;
		}
		ctx.parsePastStartTag( null, "or" );
		target = ( ConditionsOrImpl )ConditionsOrImpl.JiBX_configTypes_unmarshal_2_0( target, ctx );
		ctx.parsePastCurrentEndTag( null, "or" );
		return target;
	}
	
	public final void marshal( Object obj, IMarshallingContext ctx )
		throws JiBXException
	{
		ctx.pushNamespaces( "com.raldaro.wcf.core.settings.JiBX_stateFactory" );
		ConditionsOrImpl target = ( ConditionsOrImpl )obj;
		( ( MarshallingContext )ctx ).startTag( 0, "or" );
		ConditionsOrImpl.JiBX_module_marshal_2_0( target, ( MarshallingContext )ctx );
		( ( MarshallingContext )ctx ).endTag( 0, "or" );
		ctx.popNamespaces();
	}
	
	public final boolean isExtension( String uri )
	{
		// Answers true for exactly two mapping names and false for every other uri.
		return uri.equals( "com.raldaro.wcf.core.conditions.ConditionsOrImpl" ) ||
			uri.equals( "com.raldaro.wcf.data.query.Condition" );
	}
}
