/*
 * Holds one component action read from XML: its name, optional group, portal-action flag and the
 * generated context entries it declares, keyed by output key. Unmarshalling fills an instance in
 * two passes, first the attributes of the action element and then each nested generated-context
 * element, which addGeneratedContext stores. The accessors afterwards only read that state.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentAction;
import com.raldaro.wcf.core.component.GeneratedContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

class ComponentActionImpl implements ComponentAction, IUnmarshallable
{
    private String name;
    private String group;
    private boolean portalAction;

    /**
     * A LinkedHashMap keeps entries in the order they were read, so getGeneratedContext() returns
     * them in document order; a second entry with the same output key replaces the first but keeps
     * its position.
     */
    private final Map<String, GeneratedContext> generatedContext = new LinkedHashMap<String, GeneratedContext>();

    @NotNull
    @Override
    public String getName()
    {
        return name;
    }

    @Nullable
    @Override
    public String getGroup()
    {
        return group;
    }

    @Override
    public boolean isPortalAction()
    {
        return portalAction;
    }

    @NotNull
    @Override
    public GeneratedContext getGeneratedContext(@NotNull String outputKey)
    {
        // Plain map lookup, so an output key that no entry declared yields the map's null result.
        return generatedContext.get(outputKey);
    }

    @NotNull
    @Override
    public Collection<GeneratedContext> getGeneratedContext()
    {
        return generatedContext.values();
    }

    @NotNull
    protected Set<String> getGeneratedContextKeys()
    {
        // Returns the map's live key view, so it reflects entries added later.
        return generatedContext.keySet();
    }

    protected void addGeneratedContext(@NotNull GeneratedContextImpl generatedContext)
    {
        // Keyed by the entry's own output key, which is what the single-key getter looks up.
        this.generatedContext.put(generatedContext.getOutputKey(), generatedContext);
    }

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|";

    /**
     * Reuses the instance passed in and only creates one when none is given.
     */
    public static ComponentActionImpl JiBX_component_newinstance_1_0(ComponentActionImpl obj, UnmarshallingContext ctx) throws JiBXException
    {
        if (obj == null)
        {
            obj = new ComponentActionImpl();
        }

        return obj;
    }

    public static ComponentActionImpl JiBX_component_unmarshalAttr_1_0(ComponentActionImpl obj, UnmarshallingContext ctx) throws JiBXException
    {
        // Reads the three attributes of the action element: name is read without a default, while
        // group falls back to null and portal-action to false when absent.
        ctx.pushTrackedObject(obj);

        // extract simple name attribute (required)
        obj.name = ctx.attributeText(null, "name");

        // extract simple group attribute (optional)
        obj.group = ctx.attributeText(null, "group", null);

        // extract simple portal-action attribute (optional)
        obj.portalAction = ctx.attributeBoolean(null, "portal-action", false);

        ctx.popObject();

        return obj;
    }

    public static ComponentActionImpl JiBX_component_unmarshal_1_0(ComponentActionImpl obj, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        // Keeps consuming child elements while the next one is a generated-context element, so any
        // number, including none, may follow; each is unmarshalled into a new object and stored by
        // its output key.
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl").isPresent(ctx))
        {
            obj.addGeneratedContext(((GeneratedContextImpl) ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl").unmarshal(null, ctx)));
        }

        ctx.popObject();

        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.ComponentActionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // Delegates to the unmarshaller registered under this class name and passes this, so the
        // current instance's fields are filled rather than a new object.
        ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.ComponentActionImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.component.info.ComponentActionImpl";
    }
}
