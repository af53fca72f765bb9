/*
 * Holds a fixed template string as a runtime value and binds it to and from XML. Its base value
 * does not depend on the component context. The highest parameter reference is either the stored
 * maxParameterRef or is computed from the template text. The static JiBX methods read and write
 * the same sequence: a value element with xml:space set to preserve, an optional parameter list,
 * then an optional on-null wrapper. The instance unmarshal and marshal methods look up the handler
 * registered under this class name and pass themselves in.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IUnmarshallable;

/*
 String RV
 <value xml:space="preserve">{1}</value>
*/
public class StringRuntimeValueImpl extends BaseTemplateRuntimeValue implements StringRuntimeValue, IUnmarshallable,
        IMarshallable {

    /**
     * The template text; unmarshalling sets it directly from the value element's content.
     */
    protected String baseValue;

    /**
     * No-argument form, used when unmarshalling has to create a fresh instance.
     */
    protected StringRuntimeValueImpl() {
    }

    public StringRuntimeValueImpl(@NotNull final String base) {
        this(base, null);
    }

    /**
     * The single-argument constructor passes a null rendererId through here.
     */
    protected StringRuntimeValueImpl(@NotNull final String base, String rendererId) {
        this.baseValue = base;
        setRendererId(rendererId);
    }

    @Override
    @NotNull
    public String getValue() {
        return baseValue;
    }

    /**
     * Value for this RuntimeValue.
     *
     * @param baseValue value to set.
     */
    @Override
    public void setValue(@NotNull String baseValue) {
        this.baseValue = baseValue;
    }


    @Override
    public void accept(RuntimeValueVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns the stored template whatever the component context is.
     */
    @Override
    @NotNull
    protected String getBaseValueWorker(@NotNull ComponentContext componentContext) {
        return baseValue;
    }

    /**
     * A stored maxParameterRef, meaning anything other than MAX_REF_UNSET, takes priority;
     * otherwise the value is derived from the template text on each call and not stored.
     */
    @Override
    public int getMaxParameterReference(@NotNull ComponentContext componentContext) {
        if (maxParameterRef != MAX_REF_UNSET) {
            return maxParameterRef;
        }
        return getMaxParameterRef(baseValue);
    }

    /**
     * rendererId is included only when it is non-empty, and the parameters are appended after it.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(256);
        s.append("StringRuntimeValue: value=").append(baseValue);
        if (rendererId != null && rendererId.length() > 0) {
            s.append(", rendererId=").append(rendererId);
        }
        renderParametersAsText(s);
        return s.toString();
    }

    /**
     * HTML-escapes the template, puts the renderer details inside the parentheses and the
     * parameter listing after them.
     */
    @Override
    public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull final Module currentModule, @NotNull final String actionPath, @NotNull ComponentContext componentContext) throws IOException {
        out.append(Constants.I18N.getString(componentContext.getLocale(), "stringRV"));
        out.append(" (").append(StringEscapeUtils.escapeHtml(baseValue));
        renderRendererAsHTML(true, out, currentModule, actionPath, componentContext);
        out.append(')');
        renderParametersAsHTML(null, out, currentModule, actionPath, componentContext);
    }

    /**
     * @param locale locale to get rendering in.
     * @return String
     */
    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        // Wraps the raw template in double quotes, so {0} items becomes "{0} items", and the
        // result is the same for every locale.
        StringBuilder sb = new StringBuilder(64);
        sb.append('\"').append(baseValue).append('\"');
        return sb.toString();
    }

    /**
     * An exact class match is required, so a subclass instance never equals this class; base-class
     * state is compared before the template, and two null templates count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        StringRuntimeValueImpl rv = (StringRuntimeValueImpl) o;

        return baseValue != null ? baseValue.equals(rv.baseValue) : rv.baseValue == null;
    }

    /**
     * Combines the base-class hash with the template hash, using 0 for null, matching the fields
     * that equals compares.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (baseValue != null ? baseValue.hashCode() : 0);
        return result;
    }

	/**
	 * Pipe-delimited list of binding factory class names.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
	/**
	 * Reuses a supplied instance and otherwise creates one with the protected no-argument
	 * constructor.
	 */
	public static com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl JiBX_configTypes_newinstance_3_0(com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl obj, org.jibx.runtime.impl.UnmarshallingContext ctx
        ) throws org.jibx.runtime.JiBXException {
        if (obj == null) {
            obj = new com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl();
        }
        return obj;

    }

	/**
	 * Attributes come only from the BaseRuntimeValue part; this class reads none of its own.
	 */
	public static com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl JiBX_configTypes_unmarshalAttr_3_0(com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl obj, org.jibx.runtime.impl.UnmarshallingContext ctx
        ) throws org.jibx.runtime.JiBXException {
        ctx.pushTrackedObject(obj);
        com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(obj, ctx);
        ctx.popObject();
        return obj;
    }

	/**
	 * Reads the elements in the same order the marshal method writes them.
	 */
	public static com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl JiBX_configTypes_unmarshal_3_0(com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl obj, org.jibx.runtime.impl.UnmarshallingContext ctx
        ) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(obj);
        ctx.parseToStartTag(null, "value");
        String space = ctx.attributeText("http://www.w3.org/XML/1998/namespace", "space");
        // Any xml:space value other than preserve ends unmarshalling with an exception, and after
        // that the text content is read as it stands.
        if (!space.equals("preserve")) {
            ctx.throwException(new StringBuffer("Expected constant value \"preserve\", found \"").append(space).append("\"").toString());
        }
        ctx.parsePastStartTag(null, "value");
        obj.baseValue = ctx.parseContentText();
        ctx.parsePastCurrentEndTag(null, "value");
        
        java.util.List parameterList;
        // When no list element follows, parameters becomes null, which replaces any earlier list
        // on a reused instance.
        if (!ctx.getUnmarshaller("java.util.List-2").isPresent(ctx)) {
            parameterList = null;
        } else {
            parameterList = (java.util.List)ctx.getUnmarshaller("java.util.List-2").unmarshal(obj.parameters, ctx);
        }
        obj.parameters = parameterList;
        
        
        
        // The on-null wrapper is optional, and an empty wrapper sets onNull to null.
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");
            com.raldaro.wcf.core.module.runtimevalue.RuntimeValue onNullValue;
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(ctx)) {
                onNullValue = null;
            } else {
                com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue onNull = (com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue)obj.onNull;
                onNullValue = (com.raldaro.wcf.core.module.runtimevalue.RuntimeValue)ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").unmarshal(onNull, ctx);
            }
            obj.onNull = onNullValue;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        ctx.popObject();
        return obj;
    }

	@Override
	public void unmarshal(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // Delegates to the handler registered under this class name, with this instance as the
        // target.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl").unmarshal(this, ctx);
    }

	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl";
	}

	@Override
	public java.lang.String JiBX_getName() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl";
    }

	/**
	 * Writes only the BaseRuntimeValue attributes; this class adds none.
	 */
	public static void JiBX_module_marshalAttr_3_0(com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl obj, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(obj);
        com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue.JiBX_module_marshalAttr_1_0(obj, ctx);
        ctx.popObject();
    }

	public static void JiBX_module_marshal_3_0(com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl obj, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.pushObject(obj);
        // The value element always carries xml:space="preserve", which the unmarshaller requires
        // when reading it back.
        ctx.startTagAttributes(0, "value").attribute(1, "space", "preserve").closeStartContent()
                .content(obj.baseValue)
                .endTag(0, "value");
        // A null parameter list writes nothing, and that reads back as null.
        if (obj.parameters != null) {
            ctx.getMarshaller("java.util.List-2").marshal(obj.parameters, ctx);
        }
        
        // The on-null wrapper is written only when testOnNull() is true; with a null onNull the
        // wrapper is written empty.
        if (obj.testOnNull()) {
            org.jibx.runtime.impl.MarshallingContext ctx2 = ctx.startTag(0, "on-null");
            if ((com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue)obj.onNull != null) {
                com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue onNull = (com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue)obj.onNull;
                ((org.jibx.runtime.IAbstractMarshaller)ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")).baseMarshal(onNull, ctx);
            }
            ctx2.endTag(0, "on-null");
        }
        ctx.popObject();
    }

	/**
	 * Delegates to the marshaller registered under this class name, with this instance as the
	 * source.
	 */
	@Override
	public void marshal(org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl").marshal(this, ctx);
    }
}
