/*
 * Holds a context that a component or renderer declares it generates, filled by JiBX through
 * either a component or a renderer binding. In the component binding, the attribute pass reads the
 * output key, for-input, list and component-determined-type. The content pass then reads an
 * optional type element and calls validate. The check ties the component-determined flag to the
 * presence of a type and requires absolute from-property paths. The renderer attribute pass sets
 * only the output key and list, so for that binding validate always takes the branch that requires
 * a type.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ContextType;
import com.raldaro.wcf.core.component.GeneratedContext;
import com.raldaro.wcf.data.wcfdo.TriState;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class GeneratedContextImpl implements GeneratedContext, IUnmarshallable {
    private static final Log LOG = LogFactory.getLog(GeneratedContextImpl.class);

    private String outputKey;
    private ForInput forInput;
    /**
     * A TriState rather than a boolean, produced by TriState.deserializeTriState from the list
     * attribute.
     */
    private TriState list;
    private boolean componentDeterminedType;
    private ContextTypeImpl type;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|com.raldaro.wcf.core.component.info.JiBX_rendererFactory|";

    public String getOutputKey() {
        return outputKey;
    }

    public ForInput getForInput() {
        return forInput;
    }

    public TriState getList() {
        return list;
    }

    public boolean isComponentDeterminedType() {
        return componentDeterminedType;
    }

    public ContextType getType() {
        return type;
    }

    /**
     * Either the type is component determined and no type element is given, or a type element is
     * required. Declared from-properties must be absolute: "root/a" passes, while "a/b" fails.
     */
    private void validate() throws JiBXException {
        // For example, component-determined-type="true" together with a static type element throws
        // at once. Leaving the flag false and giving no type element fails in the else branch
        // instead.
        if (componentDeterminedType) {
            if (type != null) {
                throw new JiBXException("Invalid runtime context \"" + outputKey + "\", type is component determined and declared explicitly");
            }
        } else {
            if (type == null) {
                throw new JiBXException("Invalid runtime context \"" + outputKey + "\", type must be specified since it is not component determined");
            }

            // An unqualified static type is logged and given the "wcf:" prefix instead of failing
            // the load.
            if (!type.validateStaticType()) {
                LOG.warn("Static type \"" + type.getStaticType() + "\" of generated context \"" + outputKey + "\" is not fully qualified");
                type.fixUnqualifiedName();
            }

            // Each path here has already passed the ContextTypeImpl check for at least two XPath
            // tokens. This loop adds the absolute-path rule on top of it.
            final Set<String> fromProperties = type.getFromProperties();
            if (!fromProperties.isEmpty()) {
                for (String s : fromProperties) {
                    // A plain, case-sensitive prefix test, so "/root/a" and "Root/a" are rejected
                    // just as "a/b" is.
                    if (!s.startsWith("root/")) {
                        throw new JiBXException("From-property for generated context must be an absolute path");
                    }
                }
            }
        }
    }

//////////// JiBX-generated XML Serialization code below ////////////

    public static GeneratedContextImpl JiBX_component_newinstance_1_0(GeneratedContextImpl context, UnmarshallingContext ctx) throws JiBXException {
        if(context == null) {
            context = new GeneratedContextImpl();
        }

        return context;
    }

    public static GeneratedContextImpl JiBX_component_unmarshalAttr_1_0(GeneratedContextImpl context, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(context);
        // The two-argument attributeText makes output-key required, as in the renderer binding
        // below.
        context.outputKey = ctx.attributeText((String)null, "output-key");

        // An absent for-input leaves forInput null, and the old value "false" also yields null.
        String text = ctx.attributeText((String)null, "for-input", (String)null);
        context.forInput = text == null ? null : ForInputSerializer.deserialize(text);

        // The default "false" means an absent attribute still yields a TriState, so list is never
        // null here.
        text = ctx.attributeText((String)null, "list", "false");
        context.list = text == null ? null : TriState.deserializeTriState(text);

        // Defaults to false when absent, which sends validate down the branch that requires a type
        // element.
        context.componentDeterminedType = ctx.attributeBoolean((String)null, "component-determined-type", false);
        ctx.popObject();

        return context;
    }

    public static GeneratedContextImpl JiBX_component_unmarshal_1_0(GeneratedContextImpl context, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(context);
        ContextTypeImpl typeImpl;
        // isPresent tests whether the next element is one that the ContextTypeImpl unmarshaller
        // accepts. If it is not, type stays null, and validate rejects the context unless its type
        // is component determined.
        if(ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.ContextTypeImpl").isPresent(ctx)) {
            ContextTypeImpl currentType = context.type;
            typeImpl = (ContextTypeImpl)ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.ContextTypeImpl").unmarshal(currentType, ctx);
        } else {
            typeImpl = null;
        }

        context.type = typeImpl;
        ctx.popObject();

        // Runs after popObject, once the type has been attached, because validate inspects and may
        // rewrite it.
        context.validate();

        return context;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.GeneratedContextImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.component.info.GeneratedContextImpl";
    }

    /**
     * This binding reads neither for-input nor component-determined-type, so forInput stays null
     * and componentDeterminedType stays false.
     */
    public static GeneratedContextImpl JiBX_renderer_unmarshalAttr_1_0(GeneratedContextImpl context, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(context);
        context.outputKey = ctx.attributeText((String)null, "output-key");

        // Uses the same "false" default as the component binding, so list is set even when the
        // attribute is absent.
        String text = ctx.attributeText((String)null, "list", "false");
        context.list = text == null ? null : TriState.deserializeTriState(text);

        ctx.popObject();

        return context;
    }
}
