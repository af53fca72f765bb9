/*
 * Defines a function that runs a static Java method taking a FunctionHelper, chosen by className
 * and methodName. getFunctionMethod resolves the method by reflection through a class loader
 * picked from the module id, then caches it. The setters and loadProperties clear the cache so the
 * next call resolves it again. Lookup problems either throw FunctionInvocationException, when no
 * LogBuffer is given, or are written to the LogBuffer with a null return. The JiBX static methods
 * read and write the class-name and method-name attributes and an optional inputs element, and
 * delegate the shared attributes and content to AbstractFunction.
 */
package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.function.FunctionInput;
import com.raldaro.wcf.core.module.function.Java;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.services.JarService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.usage.Usage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JavaImpl
    extends AbstractFunctionWithInputs
    implements Java, IUnmarshallable, IMarshallable
{
    public static final Type TYPE = Metadata2NamespaceLoader.getType("JavaFunction");
    private static final Log LOG = LogFactory.getLog(Java.class);
    private static final JarService JAR_SERVICE = Registry.getInstance(JarService.class);

    /**
     * This loader is shared by all instances and is set only through setWebClassLoader. If it is
     * never set, lookups for system and user modules fall back to the system class loader with a
     * warning.
     */
    private static ClassLoader webClassLoader;
    private String className;
    private String methodName;
    /**
     * Caches the resolved method, with null meaning not yet resolved. setClassName, setMethodName
     * and loadProperties reset it to null.
     */
    private Method method;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    public JavaImpl()
    {
        super(FunctionType.JAVA, TYPE);
    }

    /**
     * Sets the class loader used for functions of the system and user modules.
     * 
     * @param webClassLoader a non-{@code null} class loader
     */
    public static void setWebClassLoader(@NotNull final ClassLoader webClassLoader)
    {
        JavaImpl.webClassLoader = webClassLoader;
    }

    @Override
    public String getClassName()
    {
        return className;
    }

    @Override
    public void setClassName(final String className)
    {
        this.className = className;
        // Clears the cached method so it is not used with the new class name.
        this.method = null;
    }

    @Override
    public String getMethodName()
    {
        return methodName;
    }

    @Override
    public void setMethodName(final String methodName)
    {
        this.methodName = methodName;
        this.method = null;
    }

    @Nullable
    @Override
    public Method getFunctionMethod(@Nullable final LogBuffer log, Locale locale)
        throws FunctionInvocationException
    {
        // Only a non-null result is kept. After a failed lookup that returned null through the
        // log, the next call searches again.
        if (method == null)
        {
            method = findFunctionMethod(log, locale);
        }
        return method;
    }

    @Nullable
    private Method findFunctionMethod(@Nullable final LogBuffer log, final Locale locale)
        throws FunctionInvocationException
    {
        final String moduleId = module.getFullyQualifiedId();
        ClassLoader loader;
        // For example, "system:wcf", "system:wcf_reports" and "user:abc" use the web loader, while
        // "system:other" uses the loader that JarService returns for that module.
        if ("system:wcf".equals(moduleId) ||
            moduleId.startsWith("system:wcf_") ||
            moduleId.startsWith("user:"))
        {
            loader = webClassLoader;
        }
        else
        {
            loader = JAR_SERVICE.getClassLoaderForModule(moduleId);
        }
        // The loader is null when the web loader was never set, or when JarService has no loader
        // for the module.
        if (loader == null)
        {
            LOG.warn("Class loader not found for module " + moduleId);
            loader = ClassLoader.getSystemClassLoader();
        }

        Class<?> c = null;
        try
        {
            // Passing true runs the class's static initializers when it loads.
            // ClassNotFoundException is absorbed here and leaves c null, and that case is handled
            // just below.
            c = Class.forName(className, true, loader);
        }
        catch (final ClassNotFoundException e)
        {
            // ignore
        }
        if (c == null)
        {
            // Without a log the problem is thrown. With a log it is reported as a localized
            // message and null is returned, which is the same pattern the checks below follow.
            if (log == null)
            {
                throw new FunctionInvocationException(
                    "class \"" + className + "\" not found for Java Function definition id=" +
                        getFullyQualifiedId());
            }
            else
            {
                log.error(Constants.I18N.getString(locale, "javaFunctionClassNotFound", className));
                return null;
            }
        }

        Method m;
        try
        {
            // getMethod finds only public methods, including inherited ones. The public-API
            // FunctionHelper signature is tried first, and the older core FunctionHelper signature
            // is accepted as a fallback with a warning.
            m = c.getMethod(methodName, FunctionHelper.class);
        }
        catch (final NoSuchMethodException e)
        {
            try
            {
                m = c.getMethod(methodName, com.raldaro.wcf.core.module.function.FunctionHelper.class);
                LOG.warn(
                    "The method \"" + methodName + "\" in class \"" + className + "\" " +
                        "refers to the deprecated class " +
                        "\"com.raldaro.wcf.core.module.function.FunctionHelper\" " +
                        "it should use \"com.raldaro.wcf.publicapi.code.FunctionHelper\" instead");
            }
            catch (final NoSuchMethodException e1)
            {
                if (log == null)
                {
                    throw new FunctionInvocationException("method \"" + methodName +
                        "\" not found that accepts a parameter of type FunctionHelper" +
                        " for Java Function definition id=" + getFullyQualifiedId() +
                        " using class=" + className, e);
                }
                else
                {
                    log.error(
                        Constants.I18N.getString(locale,
                            "javaFunctionMethodNotFound", className, methodName));
                    return null;
                }
            }

        }

        // With a log, both the static check and the void check run, so both problems can be
        // reported before null is returned. Without a log, the first failure throws.
        boolean methodErrorFound = false;
        final int modifiers = m.getModifiers();
        if (!Modifier.isStatic(modifiers))
        {
            if (log == null)
            {
                throw new FunctionInvocationException("the Java Function definition, id=" +
                    getFullyQualifiedId() +
                    " using class=" + className + " specifies a non-static method, \"" +
                    methodName + '"');
            }
            else
            {
                log.error(Constants.I18N.getString(locale,
                    "javaFunctionMethodNotStatic", methodName));
                methodErrorFound = true;
            }
        }

        final Class<?> returnType = m.getReturnType();
        // void.class.getName() is "void", so this matches methods with no return value.
        if ("void".equals(returnType.getName()))
        {
            if (log == null)
            {
                throw new FunctionInvocationException("the Java Function definition, id=" +
                    getFullyQualifiedId() +
                    " using class=" + className + " specifies a method, \"" + methodName +
                    "\" that returns void\"");
            }
            else
            {
                log.error(Constants.I18N.getString(locale,
                    "javaFunctionMethodReturnsVoid", methodName));
                methodErrorFound = true;
            }
        }

        if (methodErrorFound)
        {
            return null;
        }

        return m;
    }

    @Override
    public void loadProperties(final Definition definition)
    {
        preLoadProperties();
        super.loadProperties(definition);
        JavaImpl javaDefinition = (JavaImpl) definition;
        className = javaDefinition.className;
        methodName = javaDefinition.methodName;
        // className and methodName are copied straight into the fields, bypassing the setters, so
        // the cache has to be cleared here explicitly.
        method = null;
        postLoadProperties();
    }

    @Override
    public void checkEntityUsages(@NotNull final Entity entity,
        @Nullable final Entity replacementEntity,
        final Set<Usage> usageInfos)
    {
        // no possible usages
    }


    @Override
    protected Object get(@NotNull final Property property,
        @Nullable final Locale locale,
        final SpecificTimeRange specificTimeRange)
    {
        final String propertyName = property.getName();
        // Only className and methodName are answered here; every other property goes to the
        // superclass.
        if ("className".equals(propertyName))
        {
            return className;
        }
        if ("methodName".equals(propertyName))
        {
            return methodName;
        }

        return super.get(property, locale, specificTimeRange);
    }

    /**
     * JiBX instance factory: it reuses the object that is passed in, or creates an empty JavaImpl
     * when given null.
     */
    public static JavaImpl JiBX_module_newinstance_8_0(JavaImpl javaImpl, UnmarshallingContext context)
            throws JiBXException
    {
        if (javaImpl == null)
        {
            javaImpl = new JavaImpl();
        }
        
        return javaImpl;
    }

    public static JavaImpl JiBX_module_unmarshalAttr_8_0(JavaImpl javaImpl, UnmarshallingContext context)
            throws JiBXException
    {
        // The object is tracked while the base attributes from AbstractFunction are read, followed
        // by this class's two attributes, and it is popped again before returning.
        context.pushTrackedObject(javaImpl);
        AbstractFunction.JiBX_module_unmarshalAttr_6_0(javaImpl, context);
        javaImpl.className = context.attributeText(null, "class-name");
        javaImpl.methodName = context.attributeText(null, "method-name");
        
        context.popObject();
        return javaImpl;
    }

    public static JavaImpl JiBX_module_unmarshal_8_0(JavaImpl javaImpl, UnmarshallingContext context)
            throws JiBXException
    {
        context.pushObject(javaImpl);
        AbstractFunction.JiBX_module_unmarshal_6_0(javaImpl, context);
        
        // The inputs element is optional. Inside it, FunctionInput elements are read one by one
        // while the unmarshaller reports another is present, and each is added through addInput.
        if (context.isAt(null, "inputs"))
        {
            context.parsePastStartTag(null, "inputs");
            
            while (context.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").isPresent(context))
            {
                javaImpl.addInput((FunctionInput)context.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").unmarshal(null, context));
            }
            
            context.parsePastCurrentEndTag(null, "inputs");
        }
        context.popObject();
        return javaImpl;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.function.impl.JavaImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        // Looks up the unmarshaller registered in the context under this class's name and hands it
        // this object to fill.
        context.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.JavaImpl").unmarshal(this, context);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.function.impl.JavaImpl";
    }

    public static void JiBX_module_marshalAttr_8_0(JavaImpl javaImpl, MarshallingContext context)
            throws JiBXException
    {
        context.pushObject(javaImpl);
        AbstractFunction.JiBX_module_marshalAttr_6_0(javaImpl, context);
        
        // Writes this class's two attributes after the base attributes that AbstractFunction
        // writes.
        context.attribute(0, "class-name", javaImpl.className).attribute(0, "method-name", javaImpl.methodName);
        context.popObject();
    }

    public static void JiBX_module_marshal_8_0(JavaImpl javaImpl, MarshallingContext context) throws JiBXException {
        
        context.pushObject(javaImpl);
        AbstractFunction.JiBX_module_marshal_6_0(javaImpl, context);
        
        // The inputs element is written only when there are inputs, which matches the optional
        // read in JiBX_module_unmarshal_8_0. Each input is written in iteration order by the
        // FunctionInput marshaller.
        if (javaImpl.hasInputs())
        {
            MarshallingContext inputsTag = context.startTag(0, "inputs");
            Iterator iterator = javaImpl.iterateInputs();
            
            while (iterator.hasNext())
            {
                FunctionInput input = (FunctionInput)iterator.next();
                context.getMarshaller("com.raldaro.wcf.core.module.function.FunctionInput").marshal(input, context);
            }
            
            inputsTag.endTag(0, "inputs");
        }
        context.popObject();
    }

    @Override
    public void marshal(IMarshallingContext context) throws JiBXException {
        // Looks up the marshaller registered in the context under this class's name and hands it
        // this object to write.
        context.getMarshaller("com.raldaro.wcf.core.module.function.impl.JavaImpl").marshal(this, context);
    }
}
