/*
 * A string template runtime value whose text is rich text: it builds RichTextDataPoint tokens,
 * reports rich-text metadata and escapes its template only in HTML summaries. The static JiBX
 * methods map it to XML as a "value" element with xml:space="preserve" holding baseValue, then an
 * optional parameter list, then an optional "on-null" element wrapping another runtime value. The
 * instance marshal and unmarshal methods hand off to whatever (un)marshaller is registered under
 * this class name. Each static method pushes the instance onto the context stack and pops it
 * before returning, so the stack stays balanced across nested values.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RichTextTemplateRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A string template runtime value whose text is treated as RichText.
 * @see RichTextTemplateRuntimeValue the interface of the same scope.
 */
public class RichTextTemplateRuntimeValueImpl extends StringRuntimeValueImpl implements RichTextTemplateRuntimeValue,
    IUnmarshallable, IMarshallable
{
    /**
     * Pipe-delimited list of binding factory class names, with a pipe at each end, that the JiBX
     * runtime reads from this field.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    /**
     * Used by JiBX.
     */
    protected RichTextTemplateRuntimeValueImpl()
    {
        // Leaves baseValue, parameters and onNull unset; the JiBX unmarshal methods fill them
        // afterwards.
        super();
    }

    /**
     * Creates a new {@link RichTextTemplateRuntimeValue} using the given raw string value.
     * @param base non-null base template string.
     */
    public RichTextTemplateRuntimeValueImpl( @NotNull final String base )
    {
        super( base );
    }

    /**
     * Creates a new {@link RichTextTemplateRuntimeValue} using the given raw string value and renderer identifier.
     * @param base non-null base template string.
     * @param rendererId The renderer id.
     */
    public RichTextTemplateRuntimeValueImpl( @NotNull final String base, final String rendererId ) {
        super( base, rendererId );
    }

    /**
     * Select the proper class for serializing and rendering of rich-text.
     * @see StringRuntimeValueImpl#createDataPoint
     * @see RichTextDataPoint
     */
    @Override
    protected DataPoint createDataPoint( final String value, final DataRenderer renderer, final List<DataPoint> paramList ) {
        // Replaces the parent's data point so that rendering writes the text without HTML
        // escaping, while RichTextDataPoint still swaps any text containing "javascript:" for an
        // error message.
        return new RichTextDataPoint( value, renderer, paramList );
    }

    @NotNull
    @Override
    public ValueMetaData getMetaData( @NotNull final ComponentContext componentContext, @NotNull final ContextKeyMetaDataProvider provider, final boolean ignoreRenderer ) {
        // The type is always rich text; the context, provider and ignoreRenderer arguments do not
        // affect the result.
        return new ValueMetaDataImpl( TypeRegistry.WCF_RICH_TEXT );
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder( 256 );
        s.append( "RichTextTemplateRuntimeValue: value=" ).append( baseValue );
        // Parameters are appended after the value text, so the output reads
        // "RichTextTemplateRuntimeValue: value=..." followed by the parameter text.
        renderParametersAsText( s );

        return s.toString();
    }

    @Override
    public void renderLongHtmlSummary( @NotNull final Appendable out, @NotNull final Module currentModule, @NotNull final String actionPath, @NotNull ComponentContext componentContext )
        throws IOException {
        out.append( Constants.I18N.getHtmlString( componentContext.getLocale(), "richTextRV" ) );
        // The template is escaped here, unlike in RichTextDataPoint rendering, so the summary
        // shows the markup as source: "<b>x</b>" appears as "&lt;b&gt;x&lt;/b&gt;".
        out.append( " (" ).append( StringEscapeUtils.escapeHtml( baseValue ) ).append( ')' );
        renderParametersAsHTML( null, out, currentModule, actionPath, componentContext );
    }

    public static RichTextTemplateRuntimeValueImpl JiBX_configTypes_newinstance_4_0( RichTextTemplateRuntimeValueImpl instance,
        UnmarshallingContext context ) throws JiBXException {
        if ( instance == null ) {
            // A new instance is created only when JiBX passes none; an existing instance is reused
            // and returned unchanged.
            instance = new RichTextTemplateRuntimeValueImpl();
        }
        return instance;
    }

    public static RichTextTemplateRuntimeValueImpl JiBX_configTypes_unmarshalAttr_4_0( RichTextTemplateRuntimeValueImpl instance,
        UnmarshallingContext context ) throws JiBXException {
        context.pushTrackedObject( instance );
        // Attribute parsing is delegated to the base class reader while this instance is the
        // tracked current object.
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0( instance, context );
        context.popObject();
        return instance;
    }

    public static RichTextTemplateRuntimeValueImpl JiBX_configTypes_unmarshal_4_0( RichTextTemplateRuntimeValueImpl instance,
        UnmarshallingContext context ) throws JiBXException {
        context.pushObject( instance );
        context.parseToStartTag( null, "value" );
        String space = context.attributeText( "http://www.w3.org/XML/1998/namespace", "space" );
        // Any xml:space value other than "preserve" stops unmarshalling with an "Expected constant
        // value" error, which matches what the marshal method writes.
        if ( !space.equals( "preserve" ) ) {
            context.throwException( new StringBuffer( "Expected constant value \"preserve\", found \"" ).append( space )
                .append( "\"" ).toString() );
        }
        context.parsePastStartTag( null, "value" );
        // The content text is taken as-is, so leading and trailing whitespace in the template
        // survives the round trip.
        instance.baseValue = context.parseContentText();
        context.parsePastCurrentEndTag( null, "value" );
        List list;
        // When no list is present, parameters becomes null rather than an empty list; the marshal
        // method writes the list only when it is non-null, so null round-trips as null.
        if ( !context.getUnmarshaller( "java.util.List-1" ).isPresent( context ) ) {
            list = null;
        } else {
            // The current parameters object is passed in so the list unmarshaller can reuse it
            // instead of allocating.
            list = (List) context.getUnmarshaller( "java.util.List-1" ).unmarshal( instance.parameters, context );
        }
        instance.parameters = list;
        // The on-null element is optional; when it is present but empty, onNull is set to null.
        if ( context.isAt( null, "on-null" ) ) {
            context.parsePastStartTag( null, "on-null" );
            RuntimeValue value;
            if ( !context.getUnmarshaller( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ).isPresent( context ) ) {
                value = null;
            } else {
                BaseRuntimeValue onNull = (BaseRuntimeValue) instance.onNull;
                value = (RuntimeValue) context
                    .getUnmarshaller( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" )
                    .unmarshal( onNull, context );
            }
            instance.onNull = value;
            context.parsePastCurrentEndTag( null, "on-null" );
        }
        context.popObject();
        return instance;
    }

    @Override
    public void unmarshal( IUnmarshallingContext context ) throws JiBXException {
        // Looks up the unmarshaller registered under this class's fully qualified name and lets it
        // fill this instance.
        context.getUnmarshaller( "com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl" )
            .unmarshal( this, context );
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl";
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl";
    }

    public static void JiBX_module_marshalAttr_4_0( RichTextTemplateRuntimeValueImpl instance, MarshallingContext context )
        throws JiBXException {
        context.pushObject( instance );
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0( instance, context );
        context.popObject();
    }

    public static void JiBX_module_marshal_4_0( RichTextTemplateRuntimeValueImpl instance, MarshallingContext context )
        throws JiBXException {
        context.pushObject( instance );
        // Namespace index 1 carries the xml:space attribute and index 0 the default namespace for
        // the element.
        context.startTagAttributes( 0, "value" ).attribute( 1, "space", "preserve" ).closeStartContent()
            .content( instance.baseValue ).endTag( 0, "value" );
        if ( instance.parameters != null ) {
            context.getMarshaller( "java.util.List-1" ).marshal( instance.parameters, context );
        }
        // testOnNull alone decides whether the on-null element is written; a null onNull then
        // yields an empty element, which unmarshalling reads back as null.
        if ( instance.testOnNull() ) {
            MarshallingContext onNullContext = context.startTag( 0, "on-null" );
            if ( (BaseRuntimeValue) instance.onNull != null ) {
                BaseRuntimeValue onNull = (BaseRuntimeValue) instance.onNull;
                ((IAbstractMarshaller) context
                    .getMarshaller( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ))
                    .baseMarshal( onNull, context );
            }
            onNullContext.endTag( 0, "on-null" );
        }
        context.popObject();
    }

    @Override
    public void marshal( IMarshallingContext context ) throws JiBXException {
        // Looks up the marshaller registered under this class's fully qualified name and lets it
        // write this instance.
        context.getMarshaller( "com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl" )
            .marshal( this, context );
    }
}
