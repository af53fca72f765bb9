/*
 * Defines a script function: a SCRIPT-type function with a script type and function inputs kept by
 * the superclass, read and written as XML through the JiBX runtime. getDependencies adds usages
 * found in the script to the inherited dependencies. loadProperties wraps the inherited copy in
 * the pre and post hooks. Unmarshalling reads the type attribute before the inherited attributes,
 * then the inherited body and an optional inputs element holding zero or more FunctionInput
 * elements; marshalling writes in the same order.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.function.FunctionInput;
import com.raldaro.wcf.core.module.function.Script;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.script.ScriptType;

import java.util.Collection;
import java.util.Iterator;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of {@link Script}
 */
public class ScriptImpl
        extends AbstractScriptFunction
        implements Script, IUnmarshallable, IMarshallable
{

    /**
     * Resolved once at class load and passed to the superclass together with FunctionType.SCRIPT.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("ScriptFunction");

    public ScriptImpl()
    {
        super(FunctionType.SCRIPT, TYPE);
    }

    public Collection<ModuleItemUsage> getDependencies()
    {
        // findDependenciesFromScript adds to the same collection the superclass built, and that
        // collection is returned.
        final Collection<ModuleItemUsage> dependencies = super.getDependencies();
        findDependenciesFromScript(dependencies);
        return dependencies;
    }

    public void loadProperties(Definition definition)
    {
        // There are no fields of its own to copy, so only the hooks surround the inherited copy.
        preLoadProperties();
        super.loadProperties(definition);
        postLoadProperties();
    }

    // JiBX generated marshalling/unmarshalling code
    // =============================================

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    public static ScriptImpl JiBX_module_newinstance_9_0(ScriptImpl obj, UnmarshallingContext ictx)
            throws JiBXException
    {
        // Reuses a given instance; otherwise creates one.
        if (obj == null)
        {
            obj = new ScriptImpl();
        }
        return obj;
    }

    public static ScriptImpl JiBX_module_unmarshalAttr_9_0(ScriptImpl obj, UnmarshallingContext ictx)
            throws JiBXException
    {
        ictx.pushTrackedObject(obj);
        // A missing type attribute leaves scriptType null. Any text that is not exactly the name
        // of a ScriptType constant (case-sensitive) makes valueOf throw IllegalArgumentException.
        String attrValue = ictx.attributeText(null, "type");
        obj.scriptType = attrValue == null ? null : ScriptType.valueOf(attrValue);
        // Inherited attributes are read after type, the same order marshalAttr writes them.
        AbstractFunction.JiBX_module_unmarshalAttr_6_0(obj, ictx);
        ictx.popObject();
        return obj;
    }

    public static ScriptImpl JiBX_module_unmarshal_9_0(ScriptImpl obj, UnmarshallingContext ictx)
            throws JiBXException
    {
        ictx.pushObject(obj);
        AbstractFunction.JiBX_module_unmarshal_6_0(obj, ictx);
        // The inputs wrapper is optional; when it is absent, inputs are left as they were.
        if (ictx.isAt(null, "inputs"))
        {
            ictx.parsePastStartTag(null, "inputs");
            // Each FunctionInput element is appended through addInput until the next element is
            // not one, so an empty wrapper yields no inputs.
            while (ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").
                    isPresent(ictx))
            {
                obj.addInput(ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").
                        unmarshal(null, ictx));
            }
            ictx.parsePastCurrentEndTag(null, "inputs");
        }
        ictx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.function.impl.ScriptImpl";
    }

    public void unmarshal(IUnmarshallingContext ictx)
            throws JiBXException
    {
        // Instance entry point that delegates to the unmarshaller registered under this class's
        // name.
        ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.ScriptImpl").unmarshal(this, ictx);
    }

    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.function.impl.ScriptImpl";
    }

    public static void JiBX_module_marshalAttr_9_0(ScriptImpl obj, MarshallingContext ictx)
            throws JiBXException
    {
        ictx.pushObject(obj);
        // Written as text that ScriptType.valueOf reads back in unmarshalAttr.
        ictx.attribute(0, "type", obj.scriptType.toString());
        AbstractFunction.JiBX_module_marshalAttr_6_0(obj, ictx);
        ictx.popObject();
    }

    public static void JiBX_module_marshal_9_0(ScriptImpl obj, MarshallingContext ictx)
            throws JiBXException
    {
        ictx.pushObject(obj);
        AbstractFunction.JiBX_module_marshal_6_0(obj, ictx);
        MarshallingContext context;
        FunctionInput input;
        // The wrapper is written only when hasInputs reports inputs; unmarshalling accepts
        // documents with or without it.
        if (obj.hasInputs())
        {
            context = ictx.startTag(0, "inputs");
            for (Iterator iterator = obj.iterateInputs(); iterator.hasNext();)
            {
                input = (FunctionInput)iterator.next();
                ictx.getMarshaller("com.raldaro.wcf.core.module.function.FunctionInput").
                        marshal(input, ictx);
            }
            context.endTag(0, "inputs");
        }
        ictx.popObject();
    }

    public void marshal(IMarshallingContext ictx)
            throws JiBXException
    {
        ictx.getMarshaller("com.raldaro.wcf.core.module.function.impl.ScriptImpl").marshal(this, ictx);
    }

}
