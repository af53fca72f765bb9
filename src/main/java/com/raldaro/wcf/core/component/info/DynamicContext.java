/*
 * Holds one dynamic context from the global descriptor, filled by JiBX in two passes: the
 * attribute pass sets the output key and two flags, then the content pass reads an optional
 * ContextTypeImpl and the property paths inside applicable-to. The content pass calls validate
 * last, after popObject, so the checks see the finished object. A JiBXException thrown here aborts
 * unmarshalling of the enclosing descriptor. Instances are read afterwards only through the
 * getters.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ContextType;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A dynamic context read from the global descriptor. Its type is optional, but at least one
 * applicable property path is required.
 */
class DynamicContext implements IUnmarshallable {
    private static final Log LOG = LogFactory.getLog(DynamicContext.class);

    private String outputKey;
    private ContextTypeImpl type;
    private boolean isList;
    private boolean componentDeterminedType;
    /**
     * A HashSet, so a path listed twice in applicable-to is stored once.
     */
    private final Set<String> applicablePropertyPaths = new HashSet<String>();
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|";

    public String getOutputKey() {
        return outputKey;
    }

    public ContextType getType() {
        return type;
    }

    public boolean isList() {
        return isList;
    }

    public boolean isComponentDeterminedType() {
        return componentDeterminedType;
    }

    /**
     * Returns the live set held by this context, not a copy.
     */
    public Set<String> getApplicablePropertyPaths() {
        return applicablePropertyPaths;
    }

    /**
     * Throws IllegalArgumentException, not JiBXException. String.split drops trailing empty
     * tokens, so "a/b" gives two tokens and passes, while "a" and "a/" give one and are rejected.
     */
    private void addPropertyPath(String path) {
        final String[] tokens = path.split("/");
        if (tokens.length <= 1) {
            throw new IllegalArgumentException("Dynamic context, key=" + outputKey + ", applicable property path should contain at least two tokens");
        }

        applicablePropertyPaths.add(path);
    }

    /**
     * An unqualified static type is logged and rewritten with the "wcf:" prefix rather than
     * rejected. An unknown type still throws from validateStaticType.
     */
    private void validate() throws JiBXException {
        // validateStaticType returns true for a type built from from-properties, so only an
        // unqualified static type reaches the rewrite. A static type missing from the registry
        // throws from inside that call.
        if (type != null && !type.validateStaticType()) {
            LOG.warn("Static type \"" + type.getStaticType() + "\" of dynamic context \"" + outputKey + "\" is not fully qualified");
            type.fixUnqualifiedName();
        }

        // Checked after the type fix, so a context with a valid type but no paths still fails
        // here.
        if (applicablePropertyPaths.isEmpty()) {
            throw new JiBXException("Invalid dynamic context \"" + outputKey + "\", at least one applicable-to property path must be set");
        }
    }

//////////// JiBX-generated XML Serialization code below ////////////

    public static DynamicContext JiBX_component_newinstance_1_0(DynamicContext context, UnmarshallingContext ctx) throws JiBXException {
        // JiBX passes null when it has no existing object, and the binding then gets a fresh
        // instance with an empty path set.
        if(context == null) {
            context = new DynamicContext();
        }

        return context;
    }

    public static DynamicContext JiBX_component_unmarshalAttr_1_0(DynamicContext context, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(context);
        // The two-argument attributeText makes output-key required, so a missing key fails the
        // parse. The boolean attributes below default to false when absent.
        context.outputKey = ctx.attributeText((String)null, "output-key");
        context.isList = ctx.attributeBoolean((String)null, "is-list", false);
        context.componentDeterminedType = ctx.attributeBoolean((String)null, "component-determined-type", false);
        ctx.popObject();

        return context;
    }

    public static DynamicContext JiBX_component_unmarshal_1_0(DynamicContext context, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(context);
        ContextTypeImpl typeImpl;
        // The type element, if present, must precede applicable-to.
        if(ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.ContextTypeImpl").isPresent(ctx)) {
            ContextTypeImpl currentType = context.type;
            // The current type is passed so that an existing ContextTypeImpl can be reused; its
            // newinstance method creates one when this is null.
            typeImpl = (ContextTypeImpl)ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.ContextTypeImpl").unmarshal(currentType, ctx);
        } else {
            typeImpl = null;
        }

        context.type = typeImpl;
        // Without an applicable-to element no paths are added, so validate rejects the context.
        if(ctx.isAt("urn:quest-com:wcf-component-2-0", "applicable-to")) {
            // Consumes the wrapper's start tag so that the loop sees the property children
            // directly.
            ctx.parsePastStartTag("urn:quest-com:wcf-component-2-0", "applicable-to");
            while(ctx.isAt("urn:quest-com:wcf-component-2-0", "property")) {

                ctx.parseToStartTag("urn:quest-com:wcf-component-2-0", "property");

                String path = ctx.attributeText((String)null, "path");

                ctx.parsePastStartTag("urn:quest-com:wcf-component-2-0", "property");
                ctx.parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "property");
                // The path is checked only after the property element has been fully consumed. A
                // path of one token then throws IllegalArgumentException instead of a
                // JiBXException.
                context.addPropertyPath(path);
            }

            ctx.parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "applicable-to");
        }
        ctx.popObject();

        context.validate();

        return context;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.DynamicContext";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.DynamicContext").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.component.info.DynamicContext";
    }

}
