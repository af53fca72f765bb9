/*
 * Holds an ordered map of report parameters plus an optional user id, and converts the pair to and
 * from XML text through one shared JiBX serializer. marshal() writes this object into a string,
 * and the two unmarshal overloads read a string or reader back, returning an empty map when there
 * is no input. The static JiBX_ methods are the per-field hooks: one creates or reuses an
 * instance, others read or write the "user" attribute and the context map through the context's
 * LinkedHashMap marshaller and unmarshaller. The IMarshallable/IUnmarshallable methods hand this
 * object to whatever the context has registered under this class name.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.core.util.jibx.JiBXSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Simple XML map to store report parameters.
 */
public class ReportParams implements IUnmarshallable, IMarshallable {
    /**
     * One serializer shared by every instance, used by marshal() and both unmarshal overloads.
     */
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(ReportParams.class);

    /**
     * The map keeps parameters in insertion order; the marshal and unmarshal hooks cast this field
     * to LinkedHashMap, so storing any other Map type here makes them throw ClassCastException.
     */
    private Map<String, Object> context = new LinkedHashMap<>();
    /**
     * Stays null unless set or read from XML; a null value means no "user" attribute is written.
     */
    private String userId = null;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.JiBX_reportFactory|";


    /**
     * Returns the field itself, so entries a caller adds here are included by the next marshal().
     */
    @NotNull
    public Map<String, Object> getContext() {
        return context;
    }

    public String getUserId() { return userId; }

    public void setUserId(String id) { userId = id; }

    @NotNull
    public String marshal() throws JiBXException {
        StringWriter w = new StringWriter();
        SERIALIZER.store(this, w);
        return w.toString();
    }

    /**
     * Like unmarshal(String), but reads the input from a reader.
     */
    @NotNull
    public static Object unmarshal(@NotNull Reader reader) throws JiBXException, IOException {
        // The reader is copied to a string so both overloads share the empty-input check; it is
        // left open here.
        StringWriter writer = new StringWriter();
        IOUtils.copy(reader, writer);
        return unmarshal(writer.getBuffer().toString());
    }

    /**
     * The return type is Object because null or "" input yields an immutable empty Map instead of
     * whatever the serializer loads, so callers must check the type.
     */
    @NotNull
    public static Object unmarshal(@Nullable String xmlString) throws JiBXException {
        if (StringUtils.isEmpty(xmlString)) {
            return Collections.emptyMap();
        }
        Reader reader = new StringReader(xmlString);
        try {
            return SERIALIZER.load("Report params", reader);
        } finally {
            // Runs even when load throws, so the StringReader is always closed.
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Reuses the given object when there is one and creates a new instance only for null; ctx is
     * not used.
     */
    public static ReportParams JiBX_report_newinstance_1_0(ReportParams obj, org.jibx.runtime.impl.UnmarshallingContext ctx)
        throws org.jibx.runtime.JiBXException
    {
        if (obj == null) {
            obj = new ReportParams();}
        return obj;
    }
    
    /**
     * Reads the namespace-less "user" attribute; the null default leaves userId null when the
     * attribute is absent.
     */
    public static ReportParams JiBX_report_unmarshalAttr_1_0(ReportParams obj, org.jibx.runtime.impl.UnmarshallingContext ctx)
        throws org.jibx.runtime.JiBXException
    {
        ctx.pushTrackedObject(obj);
        obj.userId = ctx.attributeText(null, "user", null);
        ctx.popObject();
        return obj;
    }
    
    public static ReportParams JiBX_report_unmarshal_1_0(ReportParams obj, org.jibx.runtime.impl.UnmarshallingContext ctx)
        throws org.jibx.runtime.JiBXException
    {
        ctx.pushObject(obj);
        // Passes the existing map to the LinkedHashMap unmarshaller and stores whatever it
        // returns, so entries land in that map or in its replacement.
        LinkedHashMap context = (LinkedHashMap)obj.context;
        obj.context = (Map)((IUnmarshallingContext)ctx).getUnmarshaller("java.util.LinkedHashMap")
                .unmarshal(context, ctx);
        ctx.popObject();
        return obj;
    }
    
    @Override
    public void unmarshal(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
    {
        ctx.getUnmarshaller("com.raldaro.wcf.core.util.ReportParams").unmarshal(this, ctx);
    }
    
    public String JiBX_className() {
        return "com.raldaro.wcf.core.util.ReportParams";
    }

    @Override
    public java.lang.String JiBX_getName() { return "com.raldaro.wcf.core.util.ReportParams"; }
    
    public static void JiBX_report_marshalAttr_1_0(ReportParams obj,
        org.jibx.runtime.impl.MarshallingContext ctx)
        throws org.jibx.runtime.JiBXException
    {
        ctx.pushObject(obj);
        // Skipping the attribute for a null id means that reading the output back yields null
        // again.
        if (obj.userId != null) {
            ctx.attribute(0, "user", obj.userId);
        }
        ctx.popObject();
    }
    
    public static void JiBX_report_marshal_1_0(ReportParams obj, org.jibx.runtime.impl.MarshallingContext ctx)
        throws org.jibx.runtime.JiBXException
    {
        ctx.pushObject(obj);
        // The same LinkedHashMap cast as on the read side.
        LinkedHashMap context = (LinkedHashMap)obj.context;
        ((IMarshallingContext)ctx).getMarshaller("java.util.LinkedHashMap").marshal(context, ctx);
        ctx.popObject();
    }
    
    @Override
    public void marshal(org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
    {
        ctx.getMarshaller("com.raldaro.wcf.core.util.ReportParams").marshal(this, ctx);
    }

}
