/*
 * Holds a context type read from XML: either one static type name, or a set of property paths to
 * take the type from. The two unmarshal routines read the same structure under the component and
 * renderer namespaces: an optional static element and then any number of from-property elements.
 * Each path passes through addFromProperty, and validate runs once parsing ends, so a bad
 * combination fails while the XML is being read. Afterwards, validateStaticType checks the static
 * name against TypeRegistry, and fixUnqualifiedName can add the wcf prefix that the lookup
 * assumed.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ContextType;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.HashSet;
import java.util.Set;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of the ContextType, unmarshalled by JiBX.
 */
public class ContextTypeImpl implements ContextType, IUnmarshallable {

    private String staticType;
    /**
     * A set, so a path listed twice is kept once.
     */
    private final Set<String> fromProperties = new HashSet<String>();
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|com.raldaro.wcf.core.component.info.JiBX_rendererFactory|";

    public String getStaticType() {
        return staticType;
    }

    public Set<String> getFromProperties() {
        return fromProperties;
    }

    protected void addFromProperty(final String property) throws JiBXException {
        // The path is split with PathUtils.tokenizeXPath purely to count its tokens; the original
        // string, not the tokens, is stored.
        final XPathElement[] xPathElements = PathUtils.tokenizeXPath(property);
        // A path yielding one token or none is rejected and aborts unmarshalling.
        if (xPathElements.length <= 1) {
            throw new JiBXException("Property path should contain at least two tokens");
        }

        fromProperties.add(property);
    }

    protected void validate() throws JiBXException {
        // Exactly one form must be used: neither form set and both forms set each throw.
        if (staticType == null && fromProperties.isEmpty()) {
            throw new JiBXException("Invalid type, static or at least one from-property must be set");
        }

        if (staticType != null && !fromProperties.isEmpty()) {
            throw new JiBXException("Invalid type, static and from-property are both set");
        }
    }

    /**
     * Returns true for a null or namespace-qualified static type and false for an unqualified one.
     * Any name that TypeRegistry does not know throws, whether qualified or not.
     */
    boolean validateStaticType() throws JiBXException {
        boolean valid = true;

        if (staticType != null) {
            final String namespace;
            final String name;

            // Splits at the first colon only; for example, "ns:A:B" gives namespace "ns" and name
            // "A:B".
            final int i = staticType.indexOf(':');
            if (i != -1) {
                namespace = staticType.substring(0, i);
                name = staticType.substring(i + 1);
            } else {
                // The type is not namespace-qualified; look it up in the wcf namespace
                valid = false;

                namespace = "wcf";
                name = staticType;
            }

            if (TypeRegistry.getType(namespace, name) == null) {
                throw new JiBXException("Static type \"" + staticType + "\" is not a valid type");
            }
        }

        return valid;
    }

    void fixUnqualifiedName() {
        // Adds the same "wcf" namespace that validateStaticType used for its lookup of unqualified
        // names, so the stored name matches the type that was found.
        staticType = "wcf:" + staticType;
    }

//////////// JiBX-generated XML Serialization code below ////////////

    public static ContextTypeImpl JiBX_component_newinstance_1_0(ContextTypeImpl contextType, UnmarshallingContext ctx) throws JiBXException {
        // Reuses an existing instance when one is supplied, and creates one only when it is null.
        if(contextType == null) {
            contextType = new ContextTypeImpl();
        }

        return contextType;
    }

    public static ContextTypeImpl JiBX_component_unmarshal_1_0(ContextTypeImpl contextType, UnmarshallingContext ctx) throws JiBXException {
        // Pairs with popObject below. The static element is read at most once, because it is
        // checked with if rather than while.
        ctx.pushTrackedObject(contextType);
        if(((IUnmarshallingContext)ctx).isAt("urn:quest-com:wcf-component-2-0", "static")) {
            ctx.parseToStartTag("urn:quest-com:wcf-component-2-0", "static");
            contextType.staticType = ctx.attributeText((String)null, "type");
            ctx.parsePastStartTag("urn:quest-com:wcf-component-2-0", "static");
            ctx.parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "static");
        }

        while(((IUnmarshallingContext)ctx).isAt("urn:quest-com:wcf-component-2-0", "from-property")) {

            ctx.parseToStartTag("urn:quest-com:wcf-component-2-0", "from-property");

            // The attribute is read before moving past the start tag, because attributes belong to
            // the start tag.
            String path = ctx.attributeText((String)null, "path");

            ctx.parsePastStartTag("urn:quest-com:wcf-component-2-0", "from-property");
            ctx.parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "from-property");
            contextType.addFromProperty(path);
        }
        ctx.popObject();

        // Runs only after all child elements are consumed, so the check sees the complete static
        // and from-property state.
        contextType.validate();

        return contextType;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.ContextTypeImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.ContextTypeImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.component.info.ContextTypeImpl";
    }

    public static ContextTypeImpl JiBX_renderer_unmarshal_1_0(ContextTypeImpl contextType, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(contextType);
        // Same parsing sequence as the component variant, but it matches elements in the renderer
        // namespace.
        if(((IUnmarshallingContext)ctx).isAt("urn:quest-com:wcf-renderer-2-0", "static")) {
            ctx.parseToStartTag("urn:quest-com:wcf-renderer-2-0", "static");
            contextType.staticType = ctx.attributeText((String)null, "type");
            ctx.parsePastStartTag("urn:quest-com:wcf-renderer-2-0", "static");
            ctx.parsePastCurrentEndTag("urn:quest-com:wcf-renderer-2-0", "static");
        }

        while(((IUnmarshallingContext)ctx).isAt("urn:quest-com:wcf-renderer-2-0", "from-property")) {

            ctx.parseToStartTag("urn:quest-com:wcf-renderer-2-0", "from-property");

            String path = ctx.attributeText((String)null, "path");

            ctx.parsePastStartTag("urn:quest-com:wcf-renderer-2-0", "from-property");
            ctx.parsePastCurrentEndTag("urn:quest-com:wcf-renderer-2-0", "from-property");
            contextType.addFromProperty(path);
        }
        ctx.popObject();

        contextType.validate();

        return contextType;
    }
}
