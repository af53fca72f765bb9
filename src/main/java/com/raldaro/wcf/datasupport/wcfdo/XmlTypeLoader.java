/*
 * Reads a types.xml resource through JiBX and builds a namespace of types from it. A constructor
 * or static factory fixes the namespace name, the class loader, the file path and the localized
 * string source. loadTypes then hands this instance to the unmarshaller. The unmarshal hook calls
 * addType for each StdType element, and the first call creates the namespace and registers it with
 * TypeRegistry. Types built with createType share this loader's namespace name, strings and class
 * loader.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

@SuppressWarnings({"deprecation"})
public class XmlTypeLoader implements IUnmarshallable, TypeLoader {
    private static final Log LOG = LogFactory.getLog(XmlTypeLoader.class);
    public static final String NAMESPACE_PATH = "META-INF/wcf-namespace/";
    private String namespaceName;
    private ClassLoader classLoader;
    private StdNamespace namespace;
    private StringLoader stringLoader;
    private String filename;
    // BindingDirectory reads this static list to find the binding factory class for XmlTypeLoader,
    // so renaming or removing it breaks getFactory in loadTypes.
    public static final String JiBX_bindingList = "|com.raldaro.wcf.datasupport.wcfdo.JiBX_standardFactory|";

    public XmlTypeLoader(@NotNull String namespaceName, @NotNull ClassLoader classLoader) {
        // With a namespace name of "core", the file read is
        // "META-INF/wcf-datasource/core/types.xml", and strings load from the same base path.
        this(namespaceName, "META-INF/wcf-datasource/" + namespaceName, classLoader);
    }

    private XmlTypeLoader(@NotNull String namespaceName, @NotNull String basePath, @NotNull ClassLoader classLoader) {
        this.namespaceName = namespaceName;
        this.classLoader = classLoader;
        filename = basePath + "/types.xml";
        stringLoader = LocaleBundle.getInstance(basePath, classLoader);
    }

    public static Namespace loadTypes(@NotNull String namespaceName, @NotNull ClassLoader classLoader) {
        return new XmlTypeLoader(namespaceName, classLoader).loadTypes();
    }

    /**
     * Loads a namespace definition.
     * Namespace definition resources have the same name format as the namespace, but prefixed with {@link #NAMESPACE_PATH}.
     *
     * @param namespaceName name of the namespace to load definitions for.
     * @param classLoader classLoader to use for resource lookup.
     * @return the namespace with its types loaded.
     */
    public static Namespace loadNamespace(@NotNull String namespaceName, @NotNull ClassLoader classLoader) {
        // Dots become folders, so "a.b" reads "META-INF/wcf-namespace/a/b/types.xml".
        String basePath = NAMESPACE_PATH + namespaceName.replace('.', '/');
        return new XmlTypeLoader(namespaceName, basePath, classLoader).loadTypes();
    }

    @NotNull
    public Namespace getNamespace() {
        // The assert runs only when assertions are enabled; otherwise this returns null if no type
        // has been added yet.
        assert (namespace != null) : "namespace: " + namespaceName + " has not been created yet";
        return namespace;
    }

    public StringLoader getStringLoader() {
        return stringLoader;
    }

    public Namespace loadTypes() {
        InputStream is = classLoader.getResourceAsStream(filename);
        if (is == null) {
            LOG.error("Can not find types definition file: " + filename);
        } else {
            IBindingFactory factory;
            IUnmarshallingContext uctx;
            try {
                // A binding lookup failure is a setup error and is thrown unchecked, while parse
                // errors below are only logged.
                factory = BindingDirectory.getFactory(this.getClass());
                uctx = factory.createUnmarshallingContext();
            } catch (JiBXException e) {
                throw new IllegalStateException("Error getting binding factory", e);
            }
            try {
                uctx.setDocument(is, filename, "UTF-8");
                // Types added before a parse error stay in the namespace, which is already
                // registered with TypeRegistry.
                unmarshal(uctx);
            } catch (JiBXException e) {
                LOG.error("Error loading types definition from: " + filename, e);
            } finally {
                // The stream is closed whether parsing succeeds or fails.
                IOUtils.closeQuietly(is);
            }
        }
        // Null when the file is missing or contains no types, because the namespace is only
        // created in addType.
        return namespace;
    }

    protected void addType(StdType type) {
        // The namespace is created lazily and registered once, so every later type joins that same
        // registered instance.
        if (namespace == null) {
            namespace = new StdNamespace(namespaceName, stringLoader, classLoader);
            TypeRegistry.addNamespace(namespace);
        }
        namespace.addType(type);
    }

    @NotNull
    public StdType createType(@NotNull String name, @NotNull StdType superType, @Nullable String instanceClassName) {
        // The subtype is placed in this loader's namespace and shares its string loader and class
        // loader.
        return superType.subtype(name, namespaceName, instanceClassName, stringLoader, classLoader);
    }

    // Leaves every field null. loadTypes passes its own configured instance to the unmarshaller,
    // so the hook below calls this only when it is given no loader.
    public XmlTypeLoader() {
    }

    // JiBX binding hooks
    public static XmlTypeLoader JiBX_standard_newinstance_1_0(XmlTypeLoader loader, UnmarshallingContext context)
            throws JiBXException {
        if (loader == null) {
            loader = new XmlTypeLoader();
        }
        return loader;
    }

    public static XmlTypeLoader JiBX_standard_unmarshal_1_0(XmlTypeLoader loader, UnmarshallingContext context)
            throws JiBXException {
        // The loader is pushed as the tracked object before its children are read and popped after
        // them; the calls must stay paired to keep the context stack balanced.
        context.pushTrackedObject(loader);
        // Keeps reading while the next element is a StdType, so an empty document adds nothing and
        // leaves the namespace null.
        while (context.getUnmarshaller("com.raldaro.wcf.datasupport.wcfdo.StdType").isPresent(context)) {
            loader.addType((StdType) context
                    .getUnmarshaller("com.raldaro.wcf.datasupport.wcfdo.StdType").unmarshal(null, context));
        }
        context.popObject();
        return loader;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader";
    }

    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        // Passing this keeps the name, class loader and strings set by the constructor instead of
        // starting from a fresh instance.
        context.getUnmarshaller("com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader").unmarshal(this, context);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader";
    }
}
