/*
 * Holds the types declared by one system module and loads them lazily from that module's types.xml
 * through the persistence service. The first access parses the file with StAX into TypeHolder
 * records, which getType converts into real types one at a time and getTypes converts all at once,
 * caching them in a concurrent map so later reads need no lock. addType, removeType and update
 * change that cache, and store writes the current types back to types.xml through JiBX in name
 * order. Writes to the holders and the cache happen under the object's monitor.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.type.ObjectHolder;
import com.raldaro.wcf.core.module.type.PropertyHolder;
import com.raldaro.wcf.core.module.type.TypeHolder;
import com.raldaro.wcf.core.module.type.ValueHolder;
import com.raldaro.wcf.core.util.ResourceBundle;
import com.raldaro.wcf.core.util.XMLStreamUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeLoader;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import static javax.xml.stream.XMLStreamConstants.CDATA;
import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class ModuleNamespace extends BaseDataObject implements Namespace, TypeLoader, IMarshallable {

    private static final Log LOG = LogFactory.getLog(ModuleNamespace.class);
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
    /**
     * The root types element must carry exactly this namespace URI, or checkNamespaceURI rejects
     * the whole file.
     */
    private static final String NAMESPACE_URI = "urn:quest-com:wcf-types-3-0";
    private static Comparator<Type> typeComparator;
    /**
     * Key for persistence, the resource bundle and the module lookup, built as "system:" plus
     * name; e.g. name "core" gives "system:core".
     */
    private final String groupName;
    private final String name;
    private final ClassLoader classLoader;
    /**
     * Resolves localized strings for types; it is passed to each holder when it becomes a type and
     * to subtype in createType.
     */
    private final StringLoader stringLoader;

    // Lazy loaded type map
    private Map<String, Type> types;

    // Type holders for unloaded types
    private Map<String, TypeHolder> holders;

    // Whether the unloaded type holders are being iterated. While iterating,
    // holders are looked up instead of removed.
    boolean iterated;

    public ModuleNamespace(@NotNull String name, @NotNull ClassLoader classLoader) {
        super(TypeRegistry.WCF_NAMESPACE, "types", "default", null, null);

        this.name = name;
        this.classLoader = classLoader;
        groupName = "system:" + name;
        stringLoader = ResourceBundle.getInstance(groupName);
    }

    @NotNull
    public static String nameForGroup(@NotNull String groupName) {
        // Make an assertion that the group name prefix is "system:"
        assert groupName.startsWith("system:") : "Only system modules can have types: " + groupName;
        // Returns everything after the first colon, e.g. "system:core" gives "core" and
        // "system:a:b" gives "a:b"; with assertions off, a name without a colon is returned whole,
        // because indexOf gives -1.
        return groupName.substring(groupName.indexOf(':') + 1);
    }

    // -------------------------------------------------------------------------
    // Named Overrides

    @Override
    @NotNull
    public String getUniqueId() {
        return name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        try {
            // The display name comes from the owning module, looked up by group name; a module
            // load failure becomes an unchecked IllegalStateException.
            return ModuleManager.getModule(groupName).getFullyQualifiedName(locale);
        } catch (ModuleOperationException e) {
            throw new IllegalStateException("Error loading module", e);
        }
    }

    @NotNull
    public String getDescription(@NotNull Locale locale) {
        try {
            String help = ModuleManager.getModule(groupName).getContextHelp(locale);
            // Missing context help is reported as an empty string, never null.
            return help != null ? help : "";
        } catch (ModuleOperationException e) {
            throw new IllegalStateException("Error loading module", e);
        }
    }

    // -------------------------------------------------------------------------
    // Namespace Overrides

    @Nullable
    public Type getType(@NotNull String typeName) {
        // The field is read once into a local so that a concurrent update() clearing it cannot
        // make tmp null midway; a null field triggers a full load.
        Map<String, Type> tmp = types;
        if (tmp == null) {
            tmp = loadTypes();
        }
        Type t = tmp.get(typeName);
        // A miss covers both a type whose holder has not yet been converted and an unknown name;
        // an unknown name finds no holder and returns null.
        if (t == null) {
            // Only if the type exists and has not been cached do we need to
            // grab the lock to lookup and cache the type.
            synchronized (this) {
                // Retrieve holder, removing if possible and convert holder to
                // type
                TypeHolder holder = iterated ? holders.get(typeName) : holders.remove(typeName);
                // Outside a getTypes loop, the holder is removed, so each name is converted at
                // most once; if that conversion fails, later lookups of the name return null.
                // During a getTypes loop, a re-entrant call on the same thread only reads the
                // holder, which leaves the loop's iterator over holders undisturbed.
                if (holder != null) {

                    try {
                        t = holder.createType(stringLoader);

                    } catch (DataSourceException e) {
                         LOG.error("failed to look up type: '" + typeName +"': " + e.toString());
                    }

                    if (t != null) {
                        // The type is cached under the requested name, so the next call for it is
                        // served without locking.
                        tmp.put(typeName, t);
                    }
                }
            }
        }
        return t;
    }

    @NotNull
    public Collection<Type> getTypes() {
        Map<String, Type> tmp = types;
        if (tmp == null) {
            tmp = loadTypes();
        }

        // Once holders is empty, every parsed type has been converted or dropped, so the cached
        // map is returned directly.
        if (!holders.isEmpty()) {
            synchronized (this) {
                // Set while looping so that any re-entrant getType on this thread reads holders
                // instead of removing from them, which would break this iterator.
                iterated = true;
                for (TypeHolder holder : holders.values()) {

                    // Skips holders whose type is already cached, e.g. one converted by a getType
                    // call made while this loop runs.
                    if (tmp.containsKey(holder.getName())) {
                        continue;
                    }

                    try {
                        // Gather the Standard Types in the ModuleNamespace
                        Type t = holder.createType(stringLoader);

                        // A Standard Type actually is created, not null
                        if (t != null) {
                            tmp.put(t.getName(), t);
                        }

                    } catch (DataSourceException e) {
                        LOG.error("failed to look up type: '" + holder.getName() + "': " + e.toString());
                    }

                }

                // Clearing after the loop also drops holders whose conversion failed, so those
                // names are not retried until update() forces a reload.
                holders.clear();
                iterated = false;
            }
        }

        // Returns a live view of the concurrent map, not a copy; get() and typeIterator copy it
        // before use.
        return tmp.values();
    }

    @NotNull
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    // -------------------------------------------------------------------------
    // BaseDataObject overrides

    @NotNull
    public Namespace getNamespace() {
        return this;
    }

    @NotNull
    public StdType createType(@NotNull String typeName, @NotNull StdType superType, @Nullable String instanceClassName) {
        // Builds a subtype of superType owned by this namespace's name and using this module's
        // string loader; it is not part of the namespace until addType is called.
        return superType.subtype(typeName, name, instanceClassName, stringLoader, ModuleNamespace.class.getClassLoader());
    }

    public void addType(@NotNull Type newType) {
        // Forces the lazy load so that the new type lands in the same map later reads use, and so
        // that holders exists for the removal below.
        Map<String, Type> tmp = types;
        if (tmp == null) {
            tmp = loadTypes();
        }

        String typeName = newType.getName();
        synchronized (this) {
            // The type exists in memory only; update() discards it unless store() has written it
            // to types.xml first.
            tmp.put(typeName, newType);

            // Remove the now redundant holder, if any.
            holders.remove(typeName);
        }
    }

    public void removeType(@NotNull String typeName) {
        Map<String, Type> tmp = types;
        if (tmp == null) {
            tmp = loadTypes();
        }
        synchronized (this) {
            // The name is removed from both maps so that a pending holder cannot recreate the
            // removed type on a later getType or getTypes.
            tmp.remove(typeName);
            holders.remove(typeName);
        }
    }

    public void store() throws IOException {
        // Store serialized namespace in module types.xml
        OutputStream os = null;
        try {
            // The stream comes from the persistence service for this module's group, so the file
            // written is the same one loadTypes reads.
            os = PERSISTENCE_SERVICE.store(groupName, "types.xml");
            IMarshallingContext ctx = getFactory().createMarshallingContext();

            ctx.setIndent(4);

            // JiBX calls back marshal(IMarshallingContext) on this root object, which writes the
            // types element with its types sorted by name.
            ctx.marshalDocument(this, "UTF-8", null, os);
            // Closed inside the try so that a failure to flush surfaces as an IOException; the
            // close in finally covers paths where marshalling throws first.
            os.close();
        } catch (JiBXException e) {
            throw new IOException("Error storing types", e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String propertyName = property.getName();
        // uniqueId is always the plain name, name is the plain name only when locale is null,
        // description uses Locale.ROOT when no locale is given, and any other property name
        // throws.
        if ("uniqueId".equals(propertyName)) {
            return name;
        } else if ("name".equals(propertyName)) {
            return locale == null ? name : getDisplayName(locale);
        } else if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        } else if ("types".equals(propertyName)) {
            // Copy list so we dont iterate over the contents of the original
            return new ArrayList<Type>(getTypes());
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName);
        }
    }

    /**
     * Discards the cached types so that they are reloaded from the module's
     * types.xml on next access.
     */
    synchronized void update() {
        // Only the cache reference is cleared; the next access calls loadTypes, which also
        // rebuilds holders from types.xml, so types added or removed in memory but not stored are
        // lost.
        types = null;
    }

    /**
     * Loads the types and populates the types map
     * with load types.
     */
    private synchronized Map<String, Type> loadTypes() {
        // Re-checked under the lock so that threads which all saw a null field load the file only
        // once.
        if (types != null) {
            return types;
        }
        // Get a list of xml types from the PERSISTENCE_SERVICE
        types = new ConcurrentHashMap<String, Type>();
        // Both maps are assigned before parsing, so a missing or bad file leaves an empty or
        // partly filled namespace rather than a null one, and the load is not retried.
        holders = new HashMap<String, TypeHolder>();
        InputStream is = null;
        XMLStreamReader sr = null;
        try {
            is = PERSISTENCE_SERVICE.get(groupName, "types.xml");
            sr = XMLStreamUtils.createXMLStreamReader(is);
            // For each element, add the type
            int event;
            // Each type element is consumed whole by loadType, so this loop sees only the root and
            // the top-level type elements.
            while ((event = sr.next()) != END_DOCUMENT) {
                if (event == START_ELEMENT) {
                    String n = sr.getLocalName();
                    if ("types".equals(n)) {
                        // A wrong namespace throws; the exception is caught below and logged, and
                        // the namespace is left with no types.
                        checkNamespaceURI(sr);
                    } else if ("type".equals(n)) {
                        TypeHolder th = loadType(sr, this);
                        holders.put(th.getName(), th);
                    } else {
                        // Check for xml schema compliance, we'll handle only our children
                        Location l = sr.getLocation();
                        LOG.warn("Unexpected element '" + n + "' found at [row,col]:[" + l.getLineNumber() + "," + l.getColumnNumber() + "]" + ", loading types from module: " + groupName);
                        // Parsing stops at the first unknown top-level element; holders already
                        // read are kept.
                        break;
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            // this error can be ignored since the file is optional.
        } catch (IOException e) {
            // Read and parse errors are logged, not thrown, so callers get whatever types were
            // read before the failure.
            LOG.warn("Error loading types from module: " + groupName, e);
        } catch (XMLStreamException e) {
            LOG.warn("Error loading types from module: " + groupName, e);
        } finally {
            IOUtils.closeQuietly(is);
            XMLStreamUtils.closeQuietly(sr);
        }

        return types;
    }

    private static void checkNamespaceURI(XMLStreamReader sr) throws XMLStreamException {
        String uri = sr.getNamespaceURI();
        if (!NAMESPACE_URI.equals(uri)) {
            throw new XMLStreamException("Unexpected namespace '" + uri + "' found, expecting: '" + NAMESPACE_URI + "'", sr.getLocation());
        }
    }

    /**
     * Loads a type holder from the stream reader
     */
    private static TypeHolder loadType(XMLStreamReader sr, Namespace namespace) throws XMLStreamException {
        // Get the type name
        String name = sr.getAttributeValue(null, "name");
        // A type without a name aborts the rest of the load, because the exception propagates out
        // of the loop in loadTypes.
        if (name == null) {
            throw new XMLStreamException("Missing required 'name' attribute", sr.getLocation());
        }

        String superTypeName = sr.getAttributeValue(null, "extends");
        String instanceClassName = sr.getAttributeValue(null, "instance-class");

        TypeHolder th = new TypeHolder(namespace, name, superTypeName, instanceClassName);

        // Get properties and annotations
        int event;
        // Reads child elements until this type's own end tag; each child loader consumes its whole
        // subtree, so the END_ELEMENT seen here is the one matching type, and text between
        // children is ignored.
        while ((event = sr.next()) != END_ELEMENT) {
            if (event == START_ELEMENT) {
                String n = sr.getLocalName();
                if ("annotation".equals(n)) {
                    th.addAnnotationProperty(loadProperty(sr));
                } else if ("set".equals(n)) {
                    th.addAnnotationValue(loadSet(sr, "annotation"));
                } else if ("property".equals(n)) {
                    th.addProperty(loadProperty(sr));
                } else if ("object".equals(n)) {
                    th.addInstance(loadObject(sr));
                } else {
                    throw new XMLStreamException("Unexpected element '" + n + "' found", sr.getLocation());
                }
            }
        }

        return th;
    }

    /**
     * Loads a property from the stream reader
     */
    private static PropertyHolder loadProperty(XMLStreamReader sr) throws XMLStreamException {
        // Get the name of the property
        String name = sr.getAttributeValue(null, "name");
        if (name == null) {
            throw new XMLStreamException("Missing required 'name' attribute", sr.getLocation());
        }

        // Check that we have a type specified
        String type = sr.getAttributeValue(null, "type");
        if (type == null) {
            throw new XMLStreamException("Missing required 'type' attribute", sr.getLocation());
        }

        // Only the exact string "true" sets a flag; a missing attribute or "TRUE" gives false.
        boolean many = "true".equals(sr.getAttributeValue(null, "is-many"));
        boolean reference = "true".equals(sr.getAttributeValue(null, "is-reference"));
        PropertyHolder ph = new PropertyHolder(name, type, many, reference);

        // Load default values and annotation sets
        int event;
        while ((event = sr.next()) != END_ELEMENT) {
            if (event == START_ELEMENT) {
                String n = sr.getLocalName();
                if ("default".equals(n)) {
                    ph.setDefaultValue(loadValue(sr));
                } else if ("set".equals(n)) {
                    ph.addAnnotationValue(loadSet(sr, "annotation"));
                } else {
                    throw new XMLStreamException("Unexpected element '" + n + "' found", sr.getLocation());
                }
            }
        }

        return ph;
    }

    /**
     * Loads a set of values from the stream reader
     */
    private static ValueHolder loadSet(XMLStreamReader sr, String attributeName) throws XMLStreamException {
        // Get the name of the value set
        String name = sr.getAttributeValue(null, attributeName);
        // attributeName selects which attribute names the set: annotation under type and property,
        // and property under object.
        if (name == null) {
            throw new XMLStreamException("Missing required '" + attributeName + "' attribute", sr.getLocation());
        }

        return new ValueHolder(name, loadValue(sr));
    }

    /**
     * Loads a value from the stream reader - a value can be an object, a list
     * or a string
     */
    private static Object loadValue(XMLStreamReader sr) throws XMLStreamException {
        // An empty element yields the empty string; otherwise the last text, object or list inside
        // wins, e.g. <default>5</default> gives "5" and a default wrapping a list element gives a
        // List.
        Object value = "";

        int event;
        while ((event = sr.next()) != END_ELEMENT) {
            // CDATA is kept even when it is only whitespace, unlike plain character data.
            if (event == CDATA) {
                value = sr.getText();
            } else if (event == CHARACTERS) {
                // We ignore ignorable space
                if (!sr.isWhiteSpace()) {
                    value = sr.getText();
                }
            } else if (event == START_ELEMENT) {
                String n = sr.getLocalName();
                if ("object".equals(n)) {
                    value = loadObject(sr);
                } else if ("list".equals(n)) {
                    value = loadList(sr);
                } else {
                    throw new XMLStreamException("Unexpected element '" + n + "' found", sr.getLocation());
                }
            }
        }

        return value;
    }

    /**
     * Loads an object from the stream reader
     */
    private static ObjectHolder loadObject(XMLStreamReader sr) throws XMLStreamException {
        // The type attribute is not checked, so an object without one gets a null type name.
        ObjectHolder oh = new ObjectHolder(sr.getAttributeValue(null, "type"));

        int event;
        while ((event = sr.next()) != END_ELEMENT) {
            if (event == START_ELEMENT) {
                String n = sr.getLocalName();
                if ("set".equals(n)) {
                    oh.addPropertyValue(loadSet(sr, "property"));
                } else {
                    throw new XMLStreamException("Unexpected element '" + n + "' found", sr.getLocation());
                }
            }
        }

        return oh;
    }

    /**
     * Loads list of values from the stream reader - values can be objects, lists
     * or strings.
     */
    private static List<Object> loadList(XMLStreamReader sr) throws XMLStreamException {
        List<Object> l = new ArrayList<Object>();

        int event;
        while ((event = sr.next()) != END_ELEMENT) {
            if (event == START_ELEMENT) {
                String n = sr.getLocalName();
                if ("item".equals(n)) {
                    // Each item is parsed as a full value, so items can be strings, objects or
                    // nested lists, and an empty item becomes the empty string.
                    l.add(loadValue(sr));
                } else {
                    throw new XMLStreamException("Unexpected element '" + n + "' found", sr.getLocation());
                }
            }
        }

        return l;
    }

    protected Iterator<Type> typeIterator() {
        // Sorting a copy by name makes store() write the types in a stable order that does not
        // depend on the hash order of the cache.
        List<Type> tmp = new ArrayList<Type>(getTypes());
        Collections.sort(tmp, getTypeComparator());
        return tmp.iterator();
    }

    // -------------------------------------------------------------------------
    // Static helper methods

    private static synchronized IBindingFactory getFactory() {
        try {
            // The binding factory is looked up once and cached in the static factory field; a
            // lookup failure becomes an unchecked IllegalStateException.
            if (factory == null) {
                factory = BindingDirectory.getFactory(ModuleNamespace.class);
            }
            return factory;
        } catch (JiBXException e) {
            throw new IllegalStateException("Error getting binding factory", e);
        }
    }

    private static synchronized Comparator<Type> getTypeComparator() {
        if (typeComparator == null) {
            typeComparator = new TypeComparator();
        }
        return typeComparator;
    }

    /**
     * Writes the children of the types element: every type, in name order, through the StdType
     * marshaller. Each type must be a StdType, since the cast throws ClassCastException otherwise.
     */
    public static void JiBX_moduleTypes_marshal_2_0(ModuleNamespace obj, MarshallingContext ctx) throws JiBXException
    {
        // Keeps the namespace on the context's object stack while its children are written;
        // popObject at the end restores the stack.
        ctx.pushObject(obj);
        Iterator<Type> iter = obj.typeIterator();
        while (iter.hasNext()) {
            StdType type = (StdType) iter.next();
            ctx.getMarshaller("com.raldaro.wcf.datasupport.wcfdo.StdType").marshal(type, ctx);
        }
        ctx.popObject();
    }
    
    public void marshal(IMarshallingContext ictx) 
        throws JiBXException {
        ictx.getMarshaller("com.raldaro.wcf.core.module.ModuleNamespace").marshal(this, ictx);
    }
    
    public String JiBX_getName() {
        // This is the same name that marshal looks up and that the access class's isExtension
        // accepts.
        return "com.raldaro.wcf.core.module.ModuleNamespace";
    }

    private static IBindingFactory factory;

    /**
     * Orders types by name.
     */
    private static class TypeComparator implements Comparator<Type> {

        public int compare(Type t1, Type t2) {
            // Uses plain String.compareTo, so the ordering is case-sensitive, with uppercase ASCII
            // names sorting before lowercase ones.
            return t1.getName().compareTo(t2.getName());
        }
    }

    public static final String JiBX_bindingList = "|com.raldaro.wcf.datasupport.wcfdo.JiBX_moduleTypesFactory|";
}
